/*
 * Builds request frames and decodes reply frames for camera control commands. Each nested message
 * class pairs a static parseContent, which returns a byte array with a 4-byte header and then the
 * payload, with an instance analyzeContent, which reads a reply from index 4 onward into public
 * fields. In the header, byte 1 holds the low byte of one of the integer codes below and byte 0
 * holds its high byte (0, or 0xff for codes of 0xff00 and above), so bytes 0–1 carry the code
 * big-endian; bytes 2–3 carry the payload length big-endian. The one piece of shared state is the
 * static apsetting_buffer: the access-point Get reply fills it and the Set request edits it and
 * sends it, so a Get reply must be decoded before a Set can send anything other than zeros. File
 * commands also look up the camera's file map through AVAPIs to choose their frame layout.
 */
package com.eltavo.StkCamSDK;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public class AVIOCTRLDEFs {
	/**
	 * Command codes written into request headers; only the low byte goes into byte 1, and the high
	 * byte decides whether byte 0 is 0 or 0xff.
	 */
	public static final int IOTYPE_USER_IPCAM_MCARD_STATUS_REQ = 0x0002;
	public static final int IOTYPE_USER_IPCAM_RECORD_LOCK_REQ = 0x0003;
	public static final int IOTYPE_USER_IPCAM_GET_RECSTATE_REQ = 0x0012;
	public static final int IOTYPE_USER_IPCAM_GET_RESOLUTION_REQ = 0x0014;
	public static final int IOTYPE_USER_IPCAM_GET_RECTIME_REQ = 0x0015;
	public static final int IOTYPE_USER_IPCAM_GET_MD_REQ = 0x0016;
	public static final int IOTYPE_USER_IPCAM_GET_FREQ_REQ = 0x001b;
	public static final int IOTYPE_USER_IPCAM_GET_IMAGESIZE_REQ = 0x0022;
	public static final int IOTYPE_USER_IPCAM_GET_WB_REQ = 0x0023;
	public static final int IOTYPE_USER_IPCAM_GET_BURST_REQ = 0x0024;
	public static final int IOTYPE_USER_IPCAM_GET_ESCSTATE_REQ = 0x0025;
	public static final int IOTYPE_USER_IPCAM_GET_EV_REQ = 0x0029;
	public static final int IOTYPE_USER_IPCAM_GET_DM_GAIN_REQ = 0x002a;
	public static final int IOTYPE_USER_IPCAM_GET_AUDIOREC_REQ = 0x002b;
	public static final int IOTYPE_USER_IPCAM_GET_MODE_REQ = 0x002c;
	public static final int IOTYPE_USER_IPCAM_GET_PARKING_CT_REQ = 0x002D;
	public static final int IOTYPE_USER_IPCAM_GET_GSENSOR_REQ = 0x0028;
	/**
	 * This code is above 0xff00, so its frame carries 0xff in byte 0 and 0x19 in byte 1, as
	 * SMsgAVIoctrlResetReq builds it.
	 */
	public static final int IOTYPE_USER_IPCAM_NVRAM_SETDEFAULT = 0xff19;
	public static final int IOTYPE_USER_IPCAM_GET_VERSION_REQ = 0x00a0;
	public static final int IOTYPE_USER_IPCAM_FILE_DELETE_REQ = 0x00a2;
	public static final int IOTYPE_USER_IPCAM_FILE_PROTECT_REQ = 0x00a3;
	public static final int IOTYPE_USER_IPCAM_FILE_UNPROTECT_REQ = 0x00a4;	
	
	/**
	 * Paired codes here equal their GET code plus 0x40. For example, reading the record time uses
	 * 0x15 and setting it uses 0x55; SET_REC pairs the same way with GET_RECSTATE.
	 */
	public static final int IOTYPE_USER_IPCAM_SET_RECTIME_REQ = 0x0055;
	public static final int IOTYPE_USER_IPCAM_SET_FMTSD_REQ = 0x005f;
	public static final int IOTYPE_USER_IPCAM_SET_SNAPSHOT_REQ = 0x0051;
	public static final int IOTYPE_USER_IPCAM_SET_RESOLUTION_REQ = 0x0054;
	public static final int IOTYPE_USER_IPCAM_SET_REC_REQ = 0x0052;
    public static final int IOTYPE_USER_IPCAM_SET_MD_REQ = 0x0056;
    public static final int IOTYPE_USER_IPCAM_SET_BURST_REQ = 0x0064;
    public static final int IOTYPE_USER_IPCAM_SET_FREQ_REQ = 0x005b;
    public static final int IOTYPE_USER_IPCAM_SET_DATETIME_REQ = 0x0053;
    public static final int IOTYPE_USER_IPCAM_SET_IMAGESIZE_REQ = 0x0062;
    public static final int IOTYPE_USER_IPCAM_SET_WB_REQ = 0x0063;
    public static final int IOTYPE_USER_IPCAM_SET_BURSTSHOT_REQ = 0x0059;    
	public static final int IOTYPE_USER_IPCAM_SET_EV_REQ = 0x0069;
	public static final int IOTYPE_USER_IPCAM_SET_DM_GAIN_REQ = 0x006a;
	public static final int IOTYPE_USER_IPCAM_SET_AUDIOREC_REQ = 0x006b;
	public static final int IOTYPE_USER_IPCAM_SET_MODE_REQ = 0x006c;
	public static final int IOTYPE_USER_IPCAM_SET_PARKING_CT_REQ = 0x006D;
	public static final int IOTYPE_USER_IPCAM_SET_GSENSOR_REQ = 0x0068;
	
	/**
	 * CUSTOM and both access-point codes are also above 0xff00, so their frames carry 0xff in byte
	 * 0.
	 */
	public static final int IOTYPE_USER_IPCAM_CUSTOM_REQ = 0xff28;
	public static final int IOTYPE_USER_IPCAM_GET_LINKSTATUS_REQ = 0x0008;
	
	public static final int IOTYPE_USER_IPCAM_SET_APSETTING_REQ = 0xff14;
	public static final int IOTYPE_USER_IPCAM_GET_APSETTING_REQ = 0xff13;
	/**
	 * Holds one 164-byte access-point record for the whole process.
	 * SMsgAVIoctrlApsettingGetReq.analyzeContent replaces it, or sets it to null on a short reply.
	 * SMsgAVIoctrlApsettingSetReq.parseContent edits it in place and copies it into the request.
	 */
	static public byte[] apsetting_buffer = null;
	
	/**
	 * Per-file record kept in the camera's file map. SMsgAVIoctrlFileCmdReq reads bFileNameLong
	 * and sKeyFlag from it to decide whether a file command carries an extra key byte.
	 */
	public static class SFileInfo extends Object{
		public String sFileName;
		public String sFilePath;
		public String sDateTime;
		public String sFileLengthTxt;
		public long nFileLength;				
		public boolean bFileNameLong;		
		public boolean bFileProtect;
		public byte sKeyFlag;
		public int bmpFileThumbStatus = 0;
	}
	
	
	/**
	 * Pairs a file name with its decoded thumbnail bitmap.
	 */
	public static class SThumbNail extends Object{
		public String sFileName;
		public Bitmap bmpThumbnail;
	}
	
	// struct SMsgAVIoctrlMcardStatusReq
	public static class SMsgAVIoctrlMcardStatusReq extends AVIoctrlMsg {
		public int card_status;
		public int card_capacity;
		
		/**
		 * Header-only request: code 0x0002 in bytes 0–1 and payload length 4−4 = 0 in bytes 2–3.
		 * The other parseContent methods follow this layout with their own sizes.
		 */
		public static byte[] parseContent() {
			byte[] content = new byte[4];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_MCARD_STATUS_REQ;			
			content[2] = (byte)(((4-4) & 0xff00) >> 8);
			content[3] = (byte)((4-4) & 0x00ff);
			return content;
		}

		/**
		 * Reads card capacity as a little-endian 16-bit value in bytes 4–5 and status from byte 8.
		 * Both fields are zeroed first, so a reply under nine bytes reports capacity 0 and status
		 * 0.
		 */
		public void analyzeContent(byte[] content) {
			card_status = 0;
			card_capacity = 0;
			
			try{	
				if (content.length < 9)
					return;
							
				// The short cast sign-extends bit 15. Bytes 0x10, 0x00 give 16, but 0x10, 0x80
				// give 0x8010, which becomes −32752 and so skips the status read.
				card_capacity = (short)((content[4] & 0x00ff) | ((content[5] & 0x00ff) << 8));

				// Status is taken only for a positive capacity; a zero or negative capacity leaves
				// it at 0.
				if ( card_capacity > 0 )
				{
					card_status = (int)(content[8] & 0xff);
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}		
	}
	
	// struct SMsgAVIoctrlRecordLockReq
	public static class SMsgAVIoctrlRecordLockReq extends AVIoctrlMsg{
		public int result;
		public String sLockedRecFileName;
		
		/**
		 * Header-only request carrying the record-lock code.
		 */
		public static byte[] parseContent() {
			byte[] content = new byte[4];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_LOCK_REQ;			
			content[2] = (byte)(((4-4) & 0xff00) >> 8);
			content[3] = (byte)((4-4) & 0x00ff);
			return content;
		}

		/**
		 * Byte 3 of the reply is taken as the payload length and must be at least 13, with the
		 * whole payload present. Byte 4 is the result and the remaining length−1 bytes are the
		 * locked file name. Example: byte 3 = 20 needs at least 24 bytes and yields a 19-byte name
		 * starting at index 5. Byte 3 is signed, so a length of 128 or more reads as negative and
		 * takes the −1 path.
		 */
		public void analyzeContent(byte[] content) {
			if ( content.length > 4 && content[3] >= 13 && content.length >= 4 + content[3] )
			{
				result = content[4];
				byte[] b_filename = new byte[content[3]-1];
				System.arraycopy(content, 4+1, b_filename, 0, content[3]-1);
				try {
					sLockedRecFileName = new String(b_filename, "ASCII");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else
			{
				// −1 marks a reply too short to decode; sLockedRecFileName keeps whatever value it
				// had before.
				result = -1;
			}
		}
	}
	
	// struct SMsgAVIoctrlRecstateGetReq
	public static class SMsgAVIoctrlRecstateGetReq extends AVIoctrlMsg {
		public int recstate;
		
		public static byte[] parseContent() {
			byte[] content = new byte[4];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_RECSTATE_REQ;			
			content[2] = (byte)(((4-4) & 0xff00) >> 8);
			content[3] = (byte)((4-4) & 0x00ff);
			return content;
		}

		/**
		 * Reads byte 5 as a signed value and passes over byte 4, so the reply needs at least six
		 * bytes.
		 */
		public void analyzeContent(byte[] content) {
			recstate = (int) content[5];
		}
	}
	
	// struct SMsgAVIoctrlRecstateCapabilityGetReq
	public static class SMsgAVIoctrlRecstateCapabilityGetReq extends AVIoctrlMsg {
		public int recstate;
		
		public String ResolutionCap;    	    // record resolution
		public String SnapshotCap;              // snapshot resolution
		public byte micCap;                     //mic on/off
		public byte AudiosampleCap;           //mic sample level 
		public byte MotiondetectCap;
		public byte GsensorCap;
		public byte GpsCap;
		/**
		 * Uses the same code as SMsgAVIoctrlRecstateGetReq but adds a one-byte payload of 1, so
		 * the length field reads 1. analyzeContent below expects a type-length-value list after
		 * the state byte.
		 */
		public static byte[] parseContent() {
			byte[] content = new byte[5];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_RECSTATE_REQ;			
			content[2] = (byte)(((5-4) & 0xff00) >> 8);
			content[3] = (byte)((5-4) & 0x00ff);
			content[4] = (byte)1;
			return content;
		}

		/**
		 * initCaps runs first, so its defaults stay in place on every early return and for each
		 * capability type the reply leaves out. recstate is not reset and keeps its previous value
		 * on an early return.
		 */
		public void analyzeContent(byte[] content) {
                initCaps();
		
                int Index;
                byte DataType=1;
                byte Len=1;
                String SubCaped="";                
                if(content.length<5)
                {
                	return;
                }
                // ContentLen counts the payload bytes after the 4-byte header and shrinks as each
                // byte is consumed.
                int ContentLen=content.length-4;
                int BufIndex=0;
                // the payload length field must announce more than two bytes
                if((ContentLen <= 0)||(ByteUtils.readShort(content, BufIndex+2)<3))
                {                  
                    return;
                }
                // Moves to index 5, skipping byte 4 and taking byte 5 as the recording state;
                // ContentLen then drops by those 2 bytes.
                BufIndex+=5;
				this.recstate = content[BufIndex];
				++BufIndex;
                ContentLen=ContentLen-2;                
                
                // Each entry is a type byte, a length byte, then the value bytes. Worked example,
                // with a length field of at least 3: the payload 00 01 | 01 03 01 02 03 | 03 01 00
                // gives recstate 1, then ResolutionCap "1,2,3" (ContentLen 8 → 6 ≥ 3, then 3),
                // then micCap 0, ending at ContentLen 0. Types this code does not know are skipped
                // by their length.
                while((ContentLen>=2)){//read DataType,Len,Value
                    DataType=(content[BufIndex]);
                    Len=content[BufIndex+1];                    
                    ContentLen-=2;
                    Index=BufIndex+2;
                    
                    if(DataType==1){//resolution
                        SubCaped="";
                        // When fewer bytes remain than Len announces, the list stays empty and the
                        // empty string replaces the default.
                        if(ContentLen>=Len){
                            // Values are signed bytes joined by commas, so a byte 0x80 appears as
                            // −128.
                            SubCaped+=(int)content[Index];
                            if(Len>1){
                                for(int i=1;i<Len;i++){
                                    SubCaped+=","+content[Index+i];
                                }
                            }
                        }
                        
                        this.ResolutionCap=SubCaped;
                    }else if(DataType==2){//jpg or snapshot   
                        SubCaped="";
                        if(ContentLen>=Len){
                            SubCaped+=(int)content[Index];
                            if(Len>1){
                                 for(int i=1;i<Len;i++){
                                     SubCaped+=","+content[Index+i];
                                 }
                            }
                        }
                        
                        this.SnapshotCap=SubCaped;
                    }
                    else if(DataType==3){//mic
                      // Single-value capabilities read only the first value byte whatever Len
                      // says; the advance below skips the rest.
                      this.micCap=content[Index];
                  }
                   else if(DataType==4){//Audiosample
                      this.AudiosampleCap=content[Index];
                  }
                    else if(DataType==5){//MotiondetectCap
                      this.MotiondetectCap=content[Index];
                  }
                    else if(DataType==6){//GsensorCap
                      this.GsensorCap=content[Index];
                  }
                    else if(DataType==7){//GpsCap
                      this.GpsCap=content[Index];
                  }
                    
                    // Len counts value bytes only, because the 2 bytes of type and length were
                    // already subtracted.
                    ContentLen=ContentLen-Len;
                    BufIndex+=2+Len;
                }
		}
        /**
         * Default capability set that analyzeContent applies first. The two lists use the same
         * comma-separated form the decoder builds.
         */
        public void initCaps(){
        	ResolutionCap="1,2,3";
        	SnapshotCap="12,8,1,2,20,3,0";
        	micCap=1;
        	AudiosampleCap=32;
        	MotiondetectCap=0;
        	GsensorCap=0;
        	GpsCap=0;
        }
	}
	
	// struct SMsgAVIoctrlResetReq
	public static class SMsgAVIoctrlResetReq extends AVIoctrlMsg {
		public int result;
		
		/**
		 * Frame for code 0xff19, with the 0xff high byte in byte 0 and no payload.
		 */
		public static byte[] parseContent() {
			byte[] content = new byte[4];
			content[0] = (byte) 0xff;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_NVRAM_SETDEFAULT;			
			content[2] = (byte)(((4-4) & 0xff00) >> 8);
			content[3] = (byte)((4-4) & 0x00ff);
			return content;
		}

		/**
		 * Byte 4 may be an ASCII digit or a raw value. Both '0' (0x30) and raw 0 give 0, and both
		 * '1' and raw 1 give 1. Any other byte is kept as its signed value, so 0x02 gives 2 and
		 * 0xfe gives −2. The set replies below decode the same way.
		 */
		public void analyzeContent(byte[] content) {
			if ( content[4] == '0' ) { // 0 : success
				result = 0;
			} else if ( content[4] == '1' ) { // 1 : fail
				result = 1;
			} else {
				result = content[4];
			}
		}
	}
	
	// struct SMsgAVIoctrlResolutionGetReq
	public static class SMsgAVIoctrlResolutionGetReq extends AVIoctrlMsg {
		public int resolution;
		
		public static byte[] parseContent() {
			byte[] content = new byte[4];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_RESOLUTION_REQ;			
			content[2] = (byte)(((4-4) & 0xff00) >> 8);
			content[3] = (byte)((4-4) & 0x00ff);
			return content;
		}

		/**
		 * The resolution index is byte 5 read as signed; like the other single-value getters
		 * without a length check, it needs a reply of at least six bytes.
		 */
		public void analyzeContent(byte[] content) {
			resolution = (int) content[5];
		}
	}
	
	// struct SMsgAVIoctrlResolutionSetReq
	public static class SMsgAVIoctrlResolutionSetReq extends AVIoctrlMsg {
		public int resolution;
		public int result;
		
		/**
		 * The value fills the single payload byte, keeping only its low 8 bits, so 300 would be
		 * sent as 44.
		 */
		public static byte[] parseContent(int resolution) {
			byte[] content = new byte[5];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_RESOLUTION_REQ;			
			content[2] = (byte)(((5-4) & 0xff00) >> 8);
			content[3] = (byte)((5-4) & 0x00ff);
			content[4] = (byte) resolution;
			return content;
		}

		public void analyzeContent(byte[] content) {
			if ( content[4] == '0' ) { // 0 : success
				result = 0;
			} else if ( content[4] == '1' ) { // 1 : fail
				result = 1;
			} else {
				result = content[4];
			}
		}
	}
	
	// struct SMsgAVIoctrlSetRecReq
	public static class SMsgAVIoctrlSetRecReq extends AVIoctrlMsg {
		public int result;
		
		/**
		 * rec is cut to its low byte in the same way.
		 */
		public static byte[] parseContent(int rec) {
			byte[] content = new byte[5];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_REC_REQ;			
			content[2] = (byte)(((5-4) & 0xff00) >> 8);
			content[3] = (byte)((5-4) & 0x00ff);
			content[4] = (byte) rec;
			return content;
		}

		public void analyzeContent(byte[] content) {
			if ( content[4] == '0' ) { // 0 : success
				result = 0;
			} else if ( content[4] == '1' ) { // 1 : fail
				result = 1;
			} else {
				result = content[4];
			}
		}
	}
	
	// struct SMsgAVIoctrlRectimeGetReq
	public static class SMsgAVIoctrlRectimeGetReq extends AVIoctrlMsg {
		public int rectime;
		
		public static byte[] parseContent() {
			byte[] content = new byte[4];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_RECTIME_REQ;			
			content[2] = (byte)(((4-4) & 0xff00) >> 8);
			content[3] = (byte)((4-4) & 0x00ff);
			return content;
		}

		/**
		 * Only a reply of exactly 7 bytes is decoded, as a big-endian unsigned 16-bit value in
		 * bytes 5–6: 0x01, 0x2c gives 256 + 44 = 300. Any other length yields the default 0x001e,
		 * which is 30.
		 */
		public void analyzeContent(byte[] content) {	
			if ( content.length == 7 ) {
				rectime = ( int ) content[5] & 0x00ff;
				rectime *= 0x0100;
				rectime += (( int ) content[6] & 0x00ff);
			} else {
				rectime = 0x001e;
			}
		}
	}
	
	// struct SMsgAVIoctrlRectimeSetReq
	public static class SMsgAVIoctrlRectimeSetReq extends AVIoctrlMsg {
		public int rectime;
		public int result;
		
		/**
		 * Sends rectime big-endian in two payload bytes, mirroring the getter: 300 becomes 0x01,
		 * 0x2c, and bits above the 16th are dropped.
		 */
		public static byte[] parseContent(int rectime) {
			byte[] content = new byte[6];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_RECTIME_REQ;			
			content[2] = (byte)(((6-4) & 0xff00) >> 8);
			content[3] = (byte)((6-4) & 0x00ff);
			content[4] = (byte)((rectime & 0xff00) >> 8);
			content[5] = (byte)(rectime & 0x00ff);
			return content;
		}

		public void analyzeContent(byte[] content) {
			if ( content[4] == '0' ) { // 0 : success
				result = 0;
			} else if ( content[4] == '1' ) { // 1 : fail
				result = 1;
			} else {
				result = content[4];
			}
		}
	}
	
	// struct SMsgAVIoctrlMdGetReq
	public static class SMsgAVIoctrlMdGetReq extends AVIoctrlMsg {
		public int mdswitch;
		
		public static byte[] parseContent() {
			byte[] content = new byte[4];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_MD_REQ;			
			content[2] = (byte)(((4-4) & 0xff00) >> 8);
			content[3] = (byte)((4-4) & 0x00ff);
			return content;
		}

		/**
		 * Only an 8-byte reply updates mdswitch; any other length leaves its previous value, which
		 * is 0 on a new object.
		 */
		public void analyzeContent(byte[] content) {	
			if ( content.length == 8 ) {
				mdswitch = (int) content[5];
			}
		}
	}
	
	// struct SMsgAVIoctrlMdSetReq
	public static class SMsgAVIoctrlMdSetReq extends AVIoctrlMsg {
		public int mdswitch;
		public int result;
		
		/**
		 * Three payload bytes: the switch value and then the fixed bytes 1 and 10, so the length
		 * field reads 3.
		 */
		public static byte[] parseContent(int md) {
			byte[] content = new byte[7];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_MD_REQ;			
			content[2] = (byte)(((7-4) & 0xff00) >> 8);
			content[3] = (byte)((7-4) & 0x00ff);
			content[4] = (byte) md;
			content[5] = (byte) 1;
			content[6] = (byte) 10;
			return content;
		}

		public void analyzeContent(byte[] content) {
			if ( content[4] == '0' ) { // 0 : success
				result = 0;
			} else if ( content[4] == '1' ) { // 1 : fail
				result = 1;
			} else {
				result = content[4];
			}
		}
	}	
	
	// struct SMsgAVIoctrlFileCmdReq
	public static class SMsgAVIoctrlFileCmdReq extends AVIoctrlMsg {
		public String sFileName;
		public int CmdType;
		public int result;
	
		/**
		 * Returns null for any command type other than delete, protect or unprotect. The file's
		 * entry in AVAPIs.m_camera.fileMap decides the layout, and a name missing from the map
		 * takes the short form. Each accepted code is below 0x100, so byte 0 stays 0.
		 */
		public static byte[] parseContent(String fileName, int CmdType) {
			byte[] content = null; 
			if ( CmdType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_DELETE_REQ || CmdType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_PROTECT_REQ || CmdType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_UNPROTECT_REQ )
			{
				AVIOCTRLDEFs.SFileInfo file = (AVIOCTRLDEFs.SFileInfo) AVAPIs.m_camera.fileMap.get(fileName);
				if ( file != null && file.bFileNameLong == true ) // long file names carry an extra key flag byte
				{
					// Long form: byte 3 counts the key byte plus the name. For "ABC.MP4" it is 8,
					// the frame is 12 bytes, and the name starts at index 5.
					content = new byte[fileName.length() + 4 + 1];
					content[0] = 0;				
					content[1] = (byte) CmdType;
					content[2] = 0;
					content[3] = (byte)(fileName.length()+1);
					content[4] = (byte) file.sKeyFlag;
					System.arraycopy(fileName.getBytes(), 0, content, 5, fileName.length());	
				}
				else
				{
					// Short form: byte 3 is the name length alone, for example 7 for "ABC.MP4" in
					// an 11-byte frame. In both forms byte 2 is written as 0, so only byte 3 holds
					// the length.
					content = new byte[fileName.length() + 4];
					content[0] = 0;				
					content[1] = (byte) CmdType;
					content[2] = 0;
					content[3] = (byte) fileName.length();
					System.arraycopy(fileName.getBytes(), 0, content, 4, fileName.length());
				}				
				return content;
			}
			return null;
		}

		public void analyzeContent(byte[] content) {
			if ( content[4] == '0' ) { // 0 : success
				result = 0;
			} else if ( content[4] == '1' ) { // 1 : fail
				result = 1;
			} else {
				result = content[4];
			}
		}
	}
	
	// struct SMsgAVIoctrlVersionGetReq
	public static class SMsgAVIoctrlVersionGetReq extends AVIoctrlMsg {
		public String versioninfo;
	
		public static byte[] parseContent() {
			byte[] content = new byte[4];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_VERSION_REQ;			
			content[2] = (byte)(((4-4) & 0xff00) >> 8);
			content[3] = (byte)((4-4) & 0x00ff);
			return content;
		}

		/**
		 * Two reply sizes are recognised, and any other size leaves versioninfo empty. The bytes
		 * decode with the platform default charset, and trailing zero bytes remain in the string
		 * as characters.
		 */
		public void analyzeContent(byte[] content) {
			versioninfo = "";
			
			if ( content.length == 32 )
			{
				// For a 32-byte reply, all 28 bytes from index 4 form the text.
				byte[] b_version = new byte[32-4];
				System.arraycopy(content, 4, b_version, 0, 32-4);
				versioninfo = new String(b_version);				
			}
			else if ( content.length == 21 )
			{
				// For a 21-byte reply, byte 4 must be 0 and the 16 bytes after it form the text; a
				// nonzero byte 4 leaves the string empty.
				if ( content[4]==0 )
				{
					byte[] b_version = new byte[21-5];
					System.arraycopy(content, 5, b_version, 0, 21-5);
					versioninfo = new String(b_version);
				}
			}
		}
	}
	
	// struct SMsgAVIoctrlFmtsdReq
	public static class SMsgAVIoctrlFmtsdReq extends AVIoctrlMsg {
		public int result;
		
		/**
		 * The payload is a single byte set to 1, so the length field reads 1.
		 */
		public static byte[] parseContent() {
			byte[] content = new byte[5];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_FMTSD_REQ;			
			content[2] = (byte)(((5-4) & 0xff00) >> 8);
			content[3] = (byte)((5-4) & 0x00ff);
			content[4] = 1;
			return content;
		}

		public void analyzeContent(byte[] content) {
			if ( content[4] == '0' ) { // 0 : success
				result = 0;
			} else if ( content[4] == '1' ) { // 1 : fail
				result = 1;
			} else {
				result = content[4];
			}
		}
	}
	
	// struct SMsgAVIoctrlSetSnapshotReq
	public static class SMsgAVIoctrlSetSnapshotReq extends AVIoctrlMsg {
		public int result;
		
		/**
		 * Header-only request; the reply's byte 4 is decoded as in the other set replies.
		 */
		public static byte[] parseContent() {
			byte[] content = new byte[4];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_SNAPSHOT_REQ;			
			content[2] = (byte)(((4-4) & 0xff00) >> 8);
			content[3] = (byte)((4-4) & 0x00ff);
			return content;
		}

		public void analyzeContent(byte[] content) {
			if ( content[4] == '0' ) { // 0 : success
				result = 0;
			} else if ( content[4] == '1' ) { // 1 : fail
				result = 1;
			} else {
				result = content[4];
			}
		}
	}
	
	// struct SMsgAVIoctrlGsensorGetReq
	public static class SMsgAVIoctrlGsensorGetReq extends AVIoctrlMsg {
		public int gsensor;
		
		public static byte[] parseContent() {
			byte[] content = new byte[4];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_GSENSOR_REQ;			
			content[2] = (byte)(((4-4) & 0xff00) >> 8);
			content[3] = (byte)((4-4) & 0x00ff);
			return content;
		}

		public void analyzeContent(byte[] content) {
			// A reply shorter than six bytes gives 0 here instead of being read at index 5.
			gsensor = (content.length >= 6) ? (int) content[5] : 0;
		}
	}
	
	// struct SMsgAVIoctrlGsensorSetReq
	public static class SMsgAVIoctrlGsensorSetReq extends AVIoctrlMsg {
		public int gsensor;
		public int result;
		
		public static byte[] parseContent(int gsensor) {
			byte[] content = new byte[5];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_GSENSOR_REQ;			
			content[2] = (byte)(((5-4) & 0xff00) >> 8);
			content[3] = (byte)((5-4) & 0x00ff);
			content[4] = (byte) gsensor; 
			return content;
		}

		public void analyzeContent(byte[] content) {
			if ( content[4] == '0' ) { // 0 : success
				result = 0;
			} else if ( content[4] == '1' ) { // 1 : fail
				result = 1;
			} else {
				result = content[4];
			}
		}
	}
	
	// struct SMsgAVIoctrlBurstGetReq
	public static class SMsgAVIoctrlBurstGetReq extends AVIoctrlMsg {
		public int burstnumber;
		
		public static byte[] parseContent() {
			byte[] content = new byte[4];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_BURST_REQ;			
			content[2] = (byte)(((4-4) & 0xff00) >> 8);
			content[3] = (byte)((4-4) & 0x00ff);
			return content;
		}

		/**
		 * Only a reply of exactly 6 bytes whose byte 4 is 0 is decoded. Byte 5 is read unsigned,
		 * so 0xff gives 255; anything else yields 1.
		 */
		public void analyzeContent(byte[] content) {	
			if ( content.length == 6 && content[4] == 0 ) {
				burstnumber = content[5] & 0xff;
			} else {
				burstnumber = 0x01;
			}			
		}
	}
	
	// struct SMsgAVIoctrlBurstSetReq
	public static class SMsgAVIoctrlBurstSetReq extends AVIoctrlMsg {
		public int burstnumber;
		public int result;
		
		public static byte[] parseContent(int burst) {
			byte[] content = new byte[5];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_BURST_REQ;			
			content[2] = (byte)(((5-4) & 0xff00) >> 8);
			content[3] = (byte)((5-4) & 0x00ff);
			// Only the low 8 bits of burst are sent, so 257 goes out as 1.
			content[4] = (byte)(burst & 0x00ff);
			return content;
		}

		public void analyzeContent(byte[] content) {
			if ( content[4] == '0' ) { // 0 : success
				result = 0;
			} else if ( content[4] == '1' ) { // 1 : fail
				result = 1;
			} else {
				result = content[4];
			}
		}
	}
	
	// struct SMsgAVIoctrlFreqGetReq
	public static class SMsgAVIoctrlFreqGetReq extends AVIoctrlMsg {
		public int frequency;
		
		public static byte[] parseContent() {
			byte[] content = new byte[4];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_FREQ_REQ;			
			content[2] = (byte)(((4-4) & 0xff00) >> 8);
			content[3] = (byte)((4-4) & 0x00ff);
			return content;
		}

		public void analyzeContent(byte[] content) {
			// Signed byte 5, as in the resolution getter.
			frequency = (int) content[5];
		}
	}
	
	// struct SMsgAVIoctrlFreqSetReq
	public static class SMsgAVIoctrlFreqSetReq extends AVIoctrlMsg {
		public int frequency;
		public int result;
		
		public static byte[] parseContent(int freq) {
			byte[] content = new byte[5];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_FREQ_REQ;			
			content[2] = (byte)(((5-4) & 0xff00) >> 8);
			content[3] = (byte)((5-4) & 0x00ff);
			content[4] = (byte) freq;
			return content;
		}

		public void analyzeContent(byte[] content) {
			if ( content[4] == '0' ) { // 0 : success
				result = 0;
			} else if ( content[4] == '1' ) { // 1 : fail
				result = 1;
			} else {
				result = content[4];
			}
		}
	}
	
	// struct SMsgAVIoctrlImagesizeGetReq
	public static class SMsgAVIoctrlImagesizeGetReq extends AVIoctrlMsg {
		public int imagesize;
		
		public static byte[] parseContent() {
			byte[] content = new byte[4];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_IMAGESIZE_REQ;			
			content[2] = (byte)(((4-4) & 0xff00) >> 8);
			content[3] = (byte)((4-4) & 0x00ff);
			return content;
		}

		public void analyzeContent(byte[] content) {
			// Signed byte 5; needs at least six bytes.
			imagesize = (int) content[5];
		}
	}
	
	// struct SMsgAVIoctrlImagesizeSetReq
	public static class SMsgAVIoctrlImagesizeSetReq extends AVIoctrlMsg {
		public int imagesize;
		public int result;
		
		public static byte[] parseContent(int imagesize) {
			byte[] content = new byte[5];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_IMAGESIZE_REQ;			
			content[2] = (byte)(((5-4) & 0xff00) >> 8);
			content[3] = (byte)((5-4) & 0x00ff);
			content[4] = (byte) imagesize;
			return content;
		}

		public void analyzeContent(byte[] content) {
			if ( content[4] == '0' ) { // 0 : success
				result = 0;
			} else if ( content[4] == '1' ) { // 1 : fail
				result = 1;
			} else {
				result = content[4];
			}
		}
	}
	
	// struct SMsgAVIoctrlWbGetReq
	public static class SMsgAVIoctrlWbGetReq extends AVIoctrlMsg {
		public int whitebalance;
		
		public static byte[] parseContent() {
			byte[] content = new byte[4];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_WB_REQ;			
			content[2] = (byte)(((4-4) & 0xff00) >> 8);
			content[3] = (byte)((4-4) & 0x00ff);
			return content;
		}

		public void analyzeContent(byte[] content) {
			// Signed byte 5; needs at least six bytes.
			whitebalance = (int) content[5];
		}
	}
	
	// struct SMsgAVIoctrlWbSetReq
	public static class SMsgAVIoctrlWbSetReq extends AVIoctrlMsg {
		public int whitebalance;
		public int result;
		
		public static byte[] parseContent(int wb) {
			byte[] content = new byte[5];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_WB_REQ;			
			content[2] = (byte)(((5-4) & 0xff00) >> 8);
			content[3] = (byte)((5-4) & 0x00ff);
			content[4] = (byte) wb;
			return content;
		}
		
		public void analyzeContent(byte[] content) {
			// 0 : success, 1 : fail, else error code
			if ( content[4] == '0' ) {
				result = 0;
			} else if ( content[4] == '1' ) {
				result = 1;
			} else {
				result = content[4];
			}
		}
	}
	
	// struct SMsgAVIoctrlSetBurstshotReq
	public static class SMsgAVIoctrlSetBurstshotReq extends AVIoctrlMsg {
		public int result;
		
		/**
		 * The burst-shot request carries a fixed payload byte of 1.
		 */
		public static byte[] parseContent() {
			byte[] content = new byte[5];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_BURSTSHOT_REQ;
			content[2] = (byte)(((5-4) & 0xff00) >> 8);
			content[3] = (byte)((5-4) & 0x00ff);
			content[4] = (byte)(1 & 0xff);
			return content;
		}

		public void analyzeContent(byte[] content) {
			// 0 : success, 1 : fail
			if ( content[4] == '0' ) {
				result = 0;
			} else if ( content[4] == '1' ) {
				result = 1;
			} else {
				result = content[4];
			}
		}
	}
	
	// struct SMsgAVIoctrlEscStateReq
	public static class SMsgAVIoctrlEscStateReq extends AVIoctrlMsg {
		public int batteryLevel;
		public int remainVideoSecond;
		public int remainPicNumber;
		
		public static byte[] parseContent() {
			byte[] content = new byte[4];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_ESCSTATE_REQ;			
			content[2] = (byte)(((4-4) & 0xff00) >> 8);
			content[3] = (byte)((4-4) & 0x00ff);
			return content;
		}

		/**
		 * Byte 5 is read outside the try, so the reply needs at least six bytes. ByteUtils.readInt
		 * then reads remaining video seconds at offset 6 and remaining pictures at offset 10. The
		 * offset-10 read runs first, so an exception there also skips the offset-6 read and both
		 * keep 0.
		 */
		public void analyzeContent(byte[] content) {
			batteryLevel = (int) content[5];
			remainVideoSecond = 0;
			remainPicNumber = 0;
			try {
				remainPicNumber = ByteUtils.readInt( content, 10 );
				remainVideoSecond =  ByteUtils.readInt( content, 6 );
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// struct SMsgAVIoctrlEvGetReq
	public static class SMsgAVIoctrlEvGetReq extends AVIoctrlMsg {
		public int ev;
		
		public static byte[] parseContent() {
			byte[] content = new byte[4];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_EV_REQ;			
			content[2] = (byte)(((4-4) & 0xff00) >> 8);
			content[3] = (byte)((4-4) & 0x00ff);
			return content;
		}

		public void analyzeContent(byte[] content) {
			// Signed byte 5, so negative steps survive as negative ints.
			ev = (int) content[5];
		}
	}
	
	// struct SMsgAVIoctrlEvSetReq
	public static class SMsgAVIoctrlEvSetReq extends AVIoctrlMsg {
		public int ev;
		public int result;
		
		public static byte[] parseContent(int ev) {
			byte[] content = new byte[5];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_EV_REQ;			
			content[2] = (byte)(((5-4) & 0xff00) >> 8);
			content[3] = (byte)((5-4) & 0x00ff);
			content[4] = (byte) ev;
			return content;
		}

		public void analyzeContent(byte[] content) {
			if ( content[4] == '0' ) { // 0 : success
				result = 0;
			} else if ( content[4] == '1' ) { // 1 : fail
				result = 1;
			} else {
				result = content[4];
			}
		}
	}
	
	// struct SMsgAVIoctrlDmGainGetReq
	public static class SMsgAVIoctrlDmGainGetReq extends AVIoctrlMsg {
		public int dm_gain;
		
		public static byte[] parseContent() {
			byte[] content = new byte[4];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_DM_GAIN_REQ;			
			content[2] = (byte)(((4-4) & 0xff00) >> 8);
			content[3] = (byte)((4-4) & 0x00ff);
			return content;
		}

		public void analyzeContent(byte[] content) {	
			dm_gain = (int) content[5];
		}
	}
	
	// struct SMsgAVIoctrlDmGainSetReq
	public static class SMsgAVIoctrlDmGainSetReq extends AVIoctrlMsg {
		public int	dm_gain;
		public int result;
		
		public static byte[] parseContent(int dm_gain) {
			byte[] content = new byte[5];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_DM_GAIN_REQ;			
			content[2] = (byte)(((5-4) & 0xff00) >> 8);
			content[3] = (byte)((5-4) & 0x00ff);
			// Only the low 8 bits of dm_gain are sent.
			content[4] = (byte)(dm_gain & 0x00ff);
			return content;
		}

		public void analyzeContent(byte[] content) {
			if ( content[4] == '0' ) { // 0 : success
				result = 0;
			} else if ( content[4] == '1' ) { // 1 : fail
				result = 1;
			} else {
				result = content[4];
			}
		}
	}
	
	// struct SMsgAVIoctrlAudioRecGetReq
	public static class SMsgAVIoctrlAudioRecGetReq extends AVIoctrlMsg {
		public int audio_record;
		
		public static byte[] parseContent() {
			byte[] content = new byte[4];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_AUDIOREC_REQ;
			content[2] = (byte)(((4-4) & 0xff00) >> 8);
			content[3] = (byte)((4-4) & 0x00ff);
			return content;
		}

		public void analyzeContent(byte[] content) {	
			// Signed byte 5; needs at least six bytes.
			audio_record = (int) content[5];
		}
	}
	
	// struct SMsgAVIoctrlAudioRecSetReq
	public static class SMsgAVIoctrlAudioRecSetReq extends AVIoctrlMsg {
		public int audio_record;
		public int result;
		
		public static byte[] parseContent(int audio) {
			byte[] content = new byte[5];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_AUDIOREC_REQ;
			content[2] = (byte)(((5-4) & 0xff00) >> 8);
			content[3] = (byte)((5-4) & 0x00ff);
			content[4] = (byte)audio;
			return content;
		}

		public void analyzeContent(byte[] content) {
			if ( content[4] == '0' ) { // 0 : success
				result = 0;
			} else if ( content[4] == '1' ) { // 1 : fail
				result = 1;
			} else {
				result = content[4];
			}
		}
	}
	
	// struct SMsgAVIoctrlModeGetReq
	public static class SMsgAVIoctrlModeGetReq extends AVIoctrlMsg {
		public int w_mode;
		
		public static byte[] parseContent() {
			byte[] content = new byte[4];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_MODE_REQ;			
			content[2] = (byte)(((4-4) & 0xff00) >> 8);
			content[3] = (byte)((4-4) & 0x00ff);
			return content;
		}

		public void analyzeContent(byte[] content) {
			// Signed byte 5; needs at least six bytes.
			w_mode = (int) content[5];
		}
	}
	
	// struct SMsgAVIoctrlModeSetReq
	public static class SMsgAVIoctrlModeSetReq extends AVIoctrlMsg {
		public int w_mode;
		public int result;
		
		public static byte[] parseContent(int w_mode) {
			byte[] content = new byte[5];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_MODE_REQ;
			content[2] = (byte)(((5-4) & 0xff00) >> 8);
			content[3] = (byte)((5-4) & 0x00ff);
			content[4] = (byte)w_mode;
			return content;
		}

		public void analyzeContent(byte[] content) {
			if ( content[4] == '0' ) { // 0 : success
				result = 0;
			} else if ( content[4] == '1' ) { // 1 : fail
				result = 1;
			} else {
				result = content[4];
			}
		}
	}
	
	// struct SMsgAVIoctrlParkingCTGetReq
	public static class SMsgAVIoctrlParkingCTGetReq extends AVIoctrlMsg {
		public int pct;
		
		public static byte[] parseContent() {
			byte[] content = new byte[4];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_PARKING_CT_REQ;			
			content[2] = (byte)(((4-4) & 0xff00) >> 8);
			content[3] = (byte)((4-4) & 0x00ff);
			return content;
		}

		public void analyzeContent(byte[] content) {	
			// As in the g-sensor getter, a reply under six bytes gives 0.
			pct = (content.length >= 6) ? (int) content[5] : 0;
		}
	}
	
	// struct SMsgAVIoctrlParkingCTSetReq
	public static class SMsgAVIoctrlParkingCTSetReq extends AVIoctrlMsg {
		public int pct;
		public int result;
		
		public static byte[] parseContent(int pct) {
			byte[] content = new byte[5];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_PARKING_CT_REQ;			
			content[2] = (byte)(((5-4) & 0xff00) >> 8);
			content[3] = (byte)((5-4) & 0x00ff);
			content[4] = (byte) pct;
			return content;
		}

		public void analyzeContent(byte[] content) {
			if ( content[4] == '0' ) { // 0 : success
				result = 0;
			} else if ( content[4] == '1' ) { // 1 : fail
				result = 1;
			} else {
				result = content[4];
			}
		}
	}
	
	// struct SMsgAVIoctrlDateTimeSetReq
	public static class SMsgAVIoctrlDateTimeSetReq extends AVIoctrlMsg {
		public int result;
		
		/**
		 * The seven payload bytes are the year, month, day, hour, minute and second. A null date
		 * means the current time. Each field comes from a deprecated java.util.Date getter, which
		 * uses the default time zone.
		 */
		public static byte[] parseContent(Date sysDate) {
			byte[] content = new byte[11];
			content[0] = (byte) 0;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_DATETIME_REQ;			
			content[2] = (byte)(((11-4) & 0xff00) >> 8);
			content[3] = (byte)((11-4) & 0x00ff);
			
			if ( sysDate == null )
				sysDate = new Date();
	
			// getYear counts from 1900, so adding 1900 gives the full year.
			int year = ((sysDate.getYear()+1900) & 0xffff);
			int mon = (sysDate.getMonth() & 0xff);
			int day = (sysDate.getDate() & 0xff);
			int hour = (sysDate.getHours() & 0xff);
			int minute = (sysDate.getMinutes() & 0xff);
			int second = (sysDate.getSeconds() & 0xff);
			
			// The byte order here is the reverse of the header's length field, which puts its high
			// byte first.
			content[4] = (byte)((year & 0x00ff));	//year, low byte first
			content[5] = (byte)((year & 0xff00) >> 8);

			content[5+1] = (byte)(((mon+1) & 0xff));	//mon(0~11)+1
			content[6+1] = (byte)((day & 0xff));		//day
			content[7+1] = (byte)((hour & 0xff));		//hour	
			content[8+1] = (byte)((minute & 0xff));		//minute
			content[9+1] = (byte)((second & 0xff));		//second

			return content;
		}

		public void analyzeContent(byte[] content) {
			if ( content[4] == '0' ) { // 0 : success
				result = 0;
			} else if ( content[4] == '1' ) { // 1 : fail
				result = 1;
			} else {
				result = content[4];
			}
		}
	}
	
	// struct SMsgAVIoctrlCustomReq
	public static class SMsgAVIoctrlCustomReq extends AVIoctrlMsg {
		public int result;
		public byte[] bufReq = null; //Request
		public byte[] bufResp = null; // Response
				
		/**
		 * The payload is a zero byte followed by the request bytes, so the length field is the
		 * request length + 1. A null request sends only the zero byte, with length 1.
		 */
		public static byte[] parseContent(byte[] content_req) {
			byte[] content = null;
			if ( content_req != null )
			{
				int content_size = content_req.length + 5; 
				int content_req_size = content_req.length;
				// A request of 65531 bytes or more would need a frame over 0xffff. Such a request
				// is cut to 65530 bytes, giving a 65535-byte frame with length field 65531, so a
				// 65531-byte request loses its last byte.
				if ( content_size > 0xffff )
				{
					content_req_size = 65530; // minus header size
					content_size = 0xffff;
				}
				content = new byte[content_size]; 
				content[0] = (byte) 0xff;
				content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_CUSTOM_REQ;			
				content[2] = (byte)(((content_req_size+1) & 0xff00) >> 8);
				content[3] = (byte)((content_req_size+1) & 0x00ff);
				content[4] = 0x00;
				System.arraycopy(content_req, 0, content, 5, content_req_size);
			}
			else
			{
				content = new byte[5]; 
				content[0] = (byte) 0xff;
				content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_CUSTOM_REQ;			
				content[2] = (byte)(((1) & 0xff00) >> 8);
				content[3] = (byte)((1) & 0x00ff);
				content[4] = 0x00;
			}
			return content;
		}

		/**
		 * Byte 4 is decoded like the other replies. Any bytes after it are copied into a new
		 * bufResp array, which is null when nothing follows. A null or header-only reply is
		 * reported as result 1.
		 */
		public void analyzeContent(byte[] content) {			
			if ( content != null && content.length > 4) {
				if ( content[4] == '0' ) { // 0 : success
					result = 0;
				} else if ( content[4] == '1' ) { // 1 : fail
					result = 1;
				} else {
					result = content[4];
				}
				
				if ( content.length > 5 )
				{
					bufResp = new byte[content.length-5];
					System.arraycopy(content, 5, bufResp, 0, content.length-5);
				}
				else
				{
					bufResp = null;
				}					
			}
			else {
				result = 1;
				bufResp = null;
			}			
		}
	}
	
	
	// struct SMsgAVIoctrlApsettingSetReq
	public static class SMsgAVIoctrlApsettingSetReq extends AVIoctrlMsg {
		public int result;
		
		/**
		 * The 164-byte payload is copied from apsetting_buffer, so an SMsgAVIoctrlApsettingGetReq
		 * reply must be decoded first; without a buffer of at least 164 bytes the payload stays
		 * all zeros. The edits below change the shared buffer itself, so they carry over to later
		 * calls. ssid and password must be non-null.
		 */
		public static byte[] parseContent(String ssid, String password, int channelnumber) {
			int content_size = 4 + 164; 
			byte[] content = new byte[content_size]; 
			content[0] = (byte) 0xff;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_APSETTING_REQ;			
			content[2] = (byte)(((content_size-4) & 0xff00) >> 8);
			content[3] = (byte)((content_size-4) & 0x00ff);
			
			if ( apsetting_buffer != null && apsetting_buffer.length >= 164 )
			{
				// The channel goes at buffer offset 162, which is frame index 166, the same byte
				// the Get reply reads.
				apsetting_buffer[162] = (byte)channelnumber;
				
				// An SSID of 4 to 31 characters replaces bytes 0–31, padded with zeros; any other
				// length leaves the stored SSID unchanged. Each char keeps only its low 8 bits.
				if ( ssid.length() >= 4 && ssid.length() < 32 )			
				{				
					for ( int i = 0; i < 32; ++ i )
					{
						if ( i < ssid.length() )
						{
							apsetting_buffer[i] = (byte)ssid.charAt(i);
						}
						else
						{
							apsetting_buffer[i] = 0;
						}
					}
				}
					
				// A password of 8 to 32 characters replaces bytes 32–63, padded with zeros; a
				// 32-character password fills the field with no zero byte after it. Any other
				// length leaves the stored password unchanged.
				if ( password.length() >= 8 && password.length() <= 32 )
				{
					for ( int i = 0; i < 32; ++ i )
					{
						if ( i < password.length() )
						{
							apsetting_buffer[32+i] = (byte)password.charAt(i);
						}
						else
						{
							apsetting_buffer[32+i] = 0;
						}
					}
				}
				System.arraycopy(apsetting_buffer, 0, content, 4, 164);
			}
			return content;
		}

		public void analyzeContent(byte[] content) {
			
			// 0x30 and 0x31 are the characters '0' and '1', decoded as in the other replies.
			if ( content[4] == 0x30 ) {
				result = 0;
			} else if ( content[4] == 0x31 ) {
				result = 1;
			} else {
				result = content[4];
			}			
		}
	}
	
	// struct SMsgAVIoctrlApsettingGetReq
	public static class SMsgAVIoctrlApsettingGetReq extends AVIoctrlMsg {
		public int channelnumber;
		public String sSSID;
		public String sPASSWORD;
		
		/**
		 * Header-only request; because the code is above 0xff00, byte 0 carries 0xff.
		 */
		public static byte[] parseContent() {
			int content_size = 4; 
			byte[] content = new byte[content_size]; 
			content[0] = (byte) 0xff;
			content[1] = (byte) AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_APSETTING_REQ;			
			content[2] = (byte)(((content_size-4) & 0xff00) >> 8);
			content[3] = (byte)((content_size-4) & 0x00ff);
			return content;
		}

		public void analyzeContent(byte[] content) {			
			// A full reply has the 4-byte header plus the 164-byte record, and the channel sits at
			// record offset 162.
			if ( content.length >= 168 ) {
				channelnumber = (int)content[166];
				
				// A fresh array replaces the shared buffer, so a later Set starts from this
				// reply's record.
				apsetting_buffer = new byte[164];
				System.arraycopy(content, 4, apsetting_buffer, 0, 164);

				// The SSID length is counted up to the first zero byte within the 32-byte field,
				// at most 32.
				int ssid_size = 0;
				for ( int i = 0; i < 32; ++i )
				{
					if ( apsetting_buffer[i] == 0 )
						break;
					ssid_size++;
				}

				// The password scan starts at record offset 32 and stops at the first zero or
				// after 128 bytes, so it ends by offset 159, inside the 164-byte record.
				int password_size = 0;
				for ( int i = 0; i < 128; ++i )
				{
					if ( apsetting_buffer[32+i] == 0 )
						break;
					password_size++;
				}				
				
				byte[] byte_ssid = new byte[ssid_size];
				System.arraycopy(apsetting_buffer, 0, byte_ssid, 0, ssid_size);
				
				byte[] byte_password = new byte[password_size];
				System.arraycopy(apsetting_buffer, 32, byte_password, 0, password_size);
				
				sSSID = "";
				sPASSWORD = "";	

				try {
					// Both fields decode as ASCII, and each starts as an empty string in case
					// decoding throws.
					sSSID = new String(byte_ssid, "ASCII");
					sPASSWORD = new String(byte_password, "ASCII");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
			else
			{
				// A short reply clears every field and drops the shared buffer, so a following Set
				// sends an all-zero payload.
				channelnumber = 0;	
				sSSID = "";
				sPASSWORD = "";	
				apsetting_buffer = null;
			}
		}
	}
 }
