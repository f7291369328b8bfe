/*
 * A static facade over a single CameraClient, m_camera, which avInitialize creates and configures
 * from the address and ports held in IOCTLAPIs. Most methods dereference m_camera with no null
 * check, so they need avInitialize first. Only the local picture and recording methods test for
 * null, and they then return 0 or false. The receive methods pop one item from a CameraClient
 * queue under that queue's lock and copy it into caller buffers. Video and audio frames also fill
 * 12 bytes of frame info: the type as 4 big-endian bytes, then the timestamp as 8.
 */
package com.eltavo.StkCamSDK;

import android.os.Handler;

import java.nio.ByteBuffer;

public class AVAPIs {
	/**
	 * Failures are negative codes in the -20000 range. Receive methods return these or a
	 * non-negative byte count.
	 */
	public final static int AV_ER_NoERROR 			= 0;
	public final static int AV_ER_INVALID_ARG       = -20000;
	public final static int AV_ER_BUFPARA_MAXSIZE_INSUFF = -20001;
	public final static int AV_ER_EXCEED_MAX_CHANNEL = -20002;
	public final static int AV_ER_MEM_INSUFF        = -20003;
	public final static int AV_ER_FAIL_CREATE_THREAD = -20004;
	public final static int AV_ER_EXCEED_MAX_ALARM  = -20005;
	public final static int AV_ER_EXCEED_MAX_SIZE   = -20006;
	public final static int AV_ER_SERV_NO_RESPONSE  = -20007;
	public final static int AV_ER_CLIENT_NO_AVLOGIN = -20008;
	public final static int AV_ER_WRONG_VIEWACCorPWD = -20009;
	public final static int AV_ER_INVALID_SID       = -20010;
	public final static int AV_ER_TIMEOUT           = -20011;
	public final static int AV_ER_DATA_NOREADY      = -20012;
	public final static int AV_ER_INCOMPLETE_FRAME  = -20013;
	public final static int AV_ER_LOSED_THIS_FRAME  = -20014;
	public final static int AV_ER_SESSION_CLOSE_BY_REMOTE = -20015;
	public final static int AV_ER_REMOTE_TIMEOUT_DISCONNECT = -20016;
	public final static int AV_ER_SERVER_EXIT         = -20017;
	public final static int AV_ER_CLIENT_EXIT       = -20018;
	public final static int AV_ER_NOT_INITIALIZED	= -20019;
	public final static int AV_ER_CLIENT_NOT_SUPPORT = -20020;
	public final static int AV_ER_SENDIOCTRL_ALREADY_CALLED = -20021;
	public final static int AV_ER_SENDIOCTRL_EXIT	  = -20022;
	public final static int AV_ER_FILENAME_INVALID	= -20101;
	public final static int AV_ER_PATH_NoEXIST		= -20102;
	public final static int AV_ER_DOWNLOAD_BUSY		= -20103;
	public final static int AV_ER_DOWNLOAD_NOSPACE	= -20104;
	public final static int AV_ER_LOCREC_ALREADY_RUN   = -21001;
	public final static int AV_ER_LOCREC_NOTYET_RUN   = -21002;	
	
	
	public static final int IOTYPE_INNER_SND_DATA_DELAY = 0x00FF;

	public static final int TIME_DELAY_DELTA = 1;
	public static final int TIME_DELAY_MIN = 4;
	public static final int TIME_DELAY_MAX = 500;
	public static final int TIME_DELAY_INITIAL = 0;
	public static final int TIME_SPAN_LOSED = 1000;

	public final static int AV_MEDIAFILE_TYPE_AVI                    = 0;
	public final static int AV_MEDIAFILE_TYPE_MP4                    = 1;

	public final static int AV_LINK_STATUS_NoERROR = 0;
	public final static int AV_LINK_STATUS_FAILED = 2;	
	/**
	 * 4 bytes of frame type plus an 8-byte timestamp, as written by avRecvAudioData and
	 * avRecvFrameData.
	 */
	public static final int FRAME_INFO_SIZE                                = 12;

	public static final int AV_MSG_FILELIST_READY                         = 0x2301;
	public static final int AV_MSG_FILETHUMBNAIL_ONE_READY         = 0x2302;
	public static final int AV_MSG_FILEDOWN_OK                         = 0x2303;
	public static final int AV_MSG_FILEDOWN_PROGRESS				= 0x2304;
	public static final int AV_MSG_FILEDOWN_ERROR					= 0x2305;

	/**
	 * Replaced on each avInitialize. Every method below acts on whichever client is current.
	 */
	public static CameraClient m_camera;	
	
	public static void avBindEvent(Handler hd)
	{
		m_camera.handler = hd;
	}	
	
	/**
	 * Refused with AV_ER_LOCREC_ALREADY_RUN while isRecording() is true. avStartLocalRecVideo follows
	 * the same rule, and avStopLocalRecVideo needs it true.
	 */
	public static int avCaptureLocalPicture(String pictureName)
	{
		if(m_camera != null)
		{
			if(m_camera.isRecording())
			{
				return AV_ER_LOCREC_ALREADY_RUN;
			}
			else
			{
				return m_camera.saveSnapshot(pictureName);
			}
		}
		
		// Without a client this returns 0, the same value as AV_ER_NoERROR.
		return 0;
	}	

	public static void avClearThumbFlag()
	{
		m_camera.resetThumbnails();
	}	
	
	public static void avClearThumbnail()
	{
		m_camera.clearPending();
	}	
	
	public static int avClientFileStart()
	{
		m_camera.startThumbnails();
		return 0;
	}	

	public static int avClientFileStop()
	{
		m_camera.stopThumbnails();
		return 0;
	}
	
	/**
	 * Disconnects, waits one second, then reconnects only if deinitialized is 0. After
	 * avDeInitialize sets it to 1, a reset only disconnects. An interrupted sleep is printed and
	 * the reset continues.
	 */
	public static void avClientReset()
	{
		// The stream is stopped before the command channel. avClientStop uses the same order.
		m_camera.stopStream();
		m_camera.stopCommand();
		
		try 
		{
			Thread.sleep(1000);
		} 
		catch (InterruptedException e1) 
		{
			e1.printStackTrace();
		}		
		
		if(m_camera.deinitialized == 0)
		{
			// It reads the current IOCTLAPIs values, so an address or port changed by a connect
			// call since avInitialize takes effect here.
			m_camera.configure(IOCTLAPIs.m_ip, IOCTLAPIs.m_tcpport, IOCTLAPIs.m_udpport);
			m_camera.startCommandThread();
			m_camera.startStream();			
		}
	}
	
	public static int avClientStart()
	{
		// The command thread is started before the stream, the reverse of the stop order.
		m_camera.startCommandThread();
		m_camera.startStream();
		return 0;
	}
	
	public static int avClientStop()
	{
		m_camera.stopStream();
		m_camera.stopCommand();
		return 0;
	}	
	
	public static int avDeInitialize() 
	{
		// Only the flag is set, and no stop call is made on the client.
		m_camera.deinitialized = 1;
		return 0;
	}

	public static int avDownloadFile(String strRemotePath)
	{
		return m_camera.startDownload(strRemotePath);
	}	
	
	public static void avGetFileList()
	{
		m_camera.startFileList();
	}	

	public static boolean avGetLocalRecStatus()
	{
		if(m_camera != null)
		{
			return m_camera.isRecording();
		}
		
		return false;
	}	
	
	public static void avGetThumbnail(String strFileName)
	{
		m_camera.addPendingThumb(strFileName);
	}	
	
	public static int avInitialize() 
	{
		// Any earlier client is replaced without any stop call on it.
		m_camera = new CameraClient();
		m_camera.configure(IOCTLAPIs.m_ip, 
							IOCTLAPIs.m_tcpport,
							IOCTLAPIs.m_udpport);
		
		// TcpOrUdp comes from the IOCTLAPIs connect calls, and -1 means the probe failed. The
		// client is created and configured even then, so m_camera is non-null after this call
		// whatever it returns.
		if(IOCTLAPIs.TcpOrUdp == -1)
			return AV_ER_NOT_INITIALIZED;

		return AV_ER_NoERROR;		
	}
	
	public static int avMediaPause()
	{
		m_camera.pauseStream();
		return AV_ER_NoERROR;		
	}	
	
	public static int avMediaResume()
	{
		m_camera.resumeStream();
		return AV_ER_NoERROR;		
	}	
	
	public static int avPlaybackStart(String strFilename, int seek)
	{
		int retErr = AV_ER_NoERROR;
		// Keepalive is paused before playback starts. avPlaybackStop resumes it before stopping
		// playback.
		m_camera.pauseKeepAlive();
		 
		retErr = m_camera.startPlayback(strFilename, seek);
		 
		return retErr; 	
	}	
	
	public static int avPlaybackStop()
	{
		m_camera.resumeKeepAlive();
		m_camera.stopPlayback();
		return 0;
	}
	
    /**
     * Pops the head frame under dataLock. The frame is discarded even when the buffers are
     * rejected. pLen must be strictly greater than the frame length, so equal is refused. Returns
     * the byte count, or AV_ER_DATA_NOREADY when the queue is empty.
     */
    public static int avRecvAudioData(int SID, byte[] zAudioBuf, int pLen, byte[] FrameInfo, int pFrmInfoBufSize, int[] pFrmNo)
    {
    	int nRet = 0;
    	FrameQueue.Frame data = null;
    	
		synchronized (m_camera.dataLock) 
		{
			// Peek and remove happen under one lock, so no other caller can take the same frame.
			// For a 100-byte frame, pLen 100 is refused and pLen 101 copies and returns 100.
			data = m_camera.dataQueue.peekHead();
			m_camera.dataQueue.removeHead();
		}
		
		if (data != null)
		{
			if (pLen <= data.length || pFrmInfoBufSize < AVAPIs.FRAME_INFO_SIZE)
			{
				nRet = AV_ER_BUFPARA_MAXSIZE_INSUFF;
			}
			else
			{
				// Big-endian type: 0x01020304 becomes bytes 01 02 03 04 in FrameInfo[0..3].
				FrameInfo[0] = (byte) ((data.type >> 24) & 0xff);
				FrameInfo[1] = (byte) ((data.type >> 16) & 0xff);
				FrameInfo[2] = (byte) ((data.type >> 8) & 0xff);
				FrameInfo[3] = (byte) (data.type & 0xff);
				
				// A new ByteBuffer is big-endian, so the timestamp lands high byte first in
				// FrameInfo[4..11].
				ByteBuffer buffer = ByteBuffer.allocate(8);
				buffer.putLong(data.timestamp);
				
				System.arraycopy(buffer.array(), 0, FrameInfo, 4, 8);
				nRet = data.length;
				System.arraycopy(data.data, 0, zAudioBuf, 0, data.length);
			}
		}
		else
		{
			nRet = AV_ER_DATA_NOREADY;
		}	
		
		return nRet;
    }	
	
    /**
     * Same contract as avRecvAudioData. snapshot is updated before the size check, so it
     * also holds frames rejected for size.
     */
    public static int avRecvFrameData(int avIndex, byte[] videoBuffer, int maxlen, 
	         byte[] frmInfoBuf, int nFrmInfoBufSize, int[] pFrmNo) 
    {
    	int nRet = 0;
    	FrameQueue.Frame data = null;
    	
		synchronized (m_camera.videoLock)
		{
			data = m_camera.videoQueue.peekHead();
			m_camera.videoQueue.removeHead();
		}
		
		if (data != null)
		{
			m_camera.snapshot = data;
			if (maxlen <= data.length  || nFrmInfoBufSize < AVAPIs.FRAME_INFO_SIZE)
			{
				nRet = AV_ER_BUFPARA_MAXSIZE_INSUFF;
			}
			else
			{
				frmInfoBuf[0] = (byte) ((data.type >> 24) & 0xff);
				frmInfoBuf[1] = (byte) ((data.type >> 16) & 0xff);
				frmInfoBuf[2] = (byte) ((data.type >> 8) & 0xff);
				frmInfoBuf[3] = (byte) (data.type & 0xff);
				
				ByteBuffer buffer = ByteBuffer.allocate(8);
				buffer.putLong(data.timestamp);
				
				System.arraycopy(buffer.array(), 0, frmInfoBuf, 4, 8);
				nRet = data.length;
				System.arraycopy(data.data, 0, videoBuffer, 0, data.length);
			}
		}
		else
		{
			nRet = AV_ER_DATA_NOREADY;
		}	
		
		return nRet;
    }
	
    public static int avRecvIOCtrl(int nAVIndex, int[] pIOCtrlType, byte[] pIOCtrlBuf, int nMaxBufSize, int nTimeout)
    {
    	int nRet = 0;
    	PacketQueue.IoCtrlPacket data = null;
    	
		synchronized (m_camera.recvLock) 
		{
			// When the queue is empty this returns AV_ER_SERV_NO_RESPONSE at once, without
			// waiting.
			data = m_camera.recvQueue.peek();
			m_camera.recvQueue.removeFirst();
		}
		
		if (data != null)
		{
			// An equal length is accepted here, unlike the frame receives: a 100-byte packet fits
			// nMaxBufSize 100. A refused packet has already been removed from the queue.
			if (nMaxBufSize < data.length)
			{
				nRet = AV_ER_BUFPARA_MAXSIZE_INSUFF;
			}
			else
			{
				System.arraycopy(data.buffer, 0, pIOCtrlBuf, 0, data.length);
				nRet = data.length;
				
				// The type is written only when the caller passes a non-empty array.
				if(pIOCtrlType.length > 0)
					pIOCtrlType[0] = data.type;
			}
		}
		else
		{
			nRet = AV_ER_SERV_NO_RESPONSE;
		}			
		
		return nRet;
    }	
		
    public static int avSendIOCtrl(int avIndex, int ioType, byte[] ioBuffer, int ioBuffSize) 
    {
    	int nRet = 0;
    	synchronized (m_camera.commandLock) 
    	{
    		// PacketQueue.add copies ioBuffSize bytes into a new packet, so the caller may reuse
    		// ioBuffer once this returns. The result is always 0.
    		m_camera.sendQueue.add(ioBuffer, ioBuffSize, ioType);
    	}
    	return nRet;
    }
	
	public static int avStartLocalRecVideo(String strFileName, int Format)
	{
		if(m_camera != null)
		{
			if(m_camera.isRecording())
			{
				return AV_ER_LOCREC_ALREADY_RUN;
			}
			else
			{
				return m_camera.startRecording(strFileName, Format);
			}
		}
		
		return 0;
	}	
	
	public static int avStopDownloadFile()
	{
		m_camera.stopDownload();
		return 0;
	}	
	
	public static void avStopGetFileList()
	{
		m_camera.stopFileList();
	}
	
	public static int avStopLocalRecVideo(int fileType)
	{
		if(m_camera != null)
		{
			if(m_camera.isRecording())
			{
				return m_camera.stopRecording(fileType);
			}
			else
			{
				return AV_ER_LOCREC_NOTYET_RUN;
			}
		}
		
		return 0;
	}		

	public final static int API_ER_ANDROID_NULL = -10000;
}
