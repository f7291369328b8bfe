/*
 * Mutable records that mirror the fixed-size blocks of an AVI header region and its index, each
 * turning itself into little-endian bytes through intToBytes and shortToBytes. Container blocks
 * build their arrays by copying their children's toBytes output one after another, so
 * AviHeader.toBytes yields the whole header region as one array. AviWriter fills these fields once
 * recording ends and writes that array at the start of the file. FrameIndex collects the per-chunk
 * records, and WriterState holds the counters the writer's methods share.
 */
package com.eltavo.avi;

import java.util.ArrayList;

public final class AviStructs {
    
    /**
     * Byte length that AviHeader.toBytes fills exactly: 12 RIFF + 12 hdrl + 64 avih + 124 video
     * list + 100 audio list + 8 junk + 12 movi = 332. If a block's size changes, this must change
     * with it, or the copies into the array no longer fit.
     */
    public static final int AVI_HEADER_SIZE = 0x14c;
    /**
     * 8000 samples per second, used by finish for the audio stream rate, its buffer size and the
     * PCM format's sample and byte rates.
     */
    public static final int AUDIO_SAMPLING_RATE = 0x1f40;
    
    // chunk header 8 bytes
    public static final class ChunkHeader {
        /**
         * Packed with the first character in the lowest byte, as AviWriter.fourcc builds it, so
         * intToBytes writes the characters back in reading order.
         */
        public int fourcc;  // 4-chars in ASCII
        /**
         * Counts only the bytes after this 8-byte header.
         */
        public int size;    // data size
        
        public final byte[] toBytes() {
            byte[] result = new byte[8];
            
            System.arraycopy(intToBytes(fourcc), 0, result, 0, 4);
            System.arraycopy(intToBytes(size), 0, result, 4, 4);
            
            return result;
        }
    }
    
    // 12 bytes
    public static final class ListHeader {
        public int fourcc;     // 'LIST' or 'RIFF'
        public int size;
        /**
         * Second code, written after size; a list's size counts these 4 bytes plus its contents,
         * which is why finish starts the hdrl size at 4.
         */
        public int listType;
        
        public final byte[] toBytes() {
            byte[] result = new byte[12];
            
            System.arraycopy(intToBytes(fourcc), 0, result, 0, 4);
            System.arraycopy(intToBytes(size), 0, result, 4, 4);
            System.arraycopy(intToBytes(listType), 0, result, 8, 4);
            
            return result;
        }
    }
    
    /**
     * Video format body of the video stream's strf chunk; it serializes to 40 bytes, the 0x28 that
     * finish stores both here and as the strf size.
     */
    public static final class BitmapInfoHeader {
        public int  size;               // Size of the structure
        public int  width;              // Image width in pixels
        public int  height;             // Image height in pixels
        public short planes;            // Number of color planes
        public short bitCount;          // Number of bits per pixel
        public int  compression;        // Type of compression to use
        public int  imageSize;          // Size of image data in bytes
        public int  xPelsPerMeter;      // X pixels per meter
        public int  yPelsPerMeter;      // Y pixels per meter
        public int  colorsUsed;         // Number of colors used
        public int  colorsImportant;    // Number of important colors
        
        public final byte[] toBytes() {
            byte[] result = new byte[40];
            
            System.arraycopy(intToBytes(size), 0, result, 0, 4);
            System.arraycopy(intToBytes(width), 0, result, 4, 4);
            System.arraycopy(intToBytes(height), 0, result, 8, 4);
            System.arraycopy(shortToBytes(planes), 0, result, 12, 2);
            System.arraycopy(shortToBytes(bitCount), 0, result, 14, 2);
            System.arraycopy(intToBytes(compression), 0, result, 16, 4);
            System.arraycopy(intToBytes(imageSize), 0, result, 20, 4);
            System.arraycopy(intToBytes(xPelsPerMeter), 0, result, 24, 4);
            System.arraycopy(intToBytes(yPelsPerMeter), 0, result, 28, 4);
            System.arraycopy(intToBytes(colorsUsed), 0, result, 32, 4);
            System.arraycopy(intToBytes(colorsImportant), 0, result, 36, 4);
            
            return result;
        }
    }
    
    /**
     * PCM format body of the audio stream's strf chunk; its 16 bytes match the 0x10 that finish
     * gives that chunk.
     */
    public static final class WaveFormat {
        public short formatTag;
        public short channels;
        public int   samplesPerSec;
        public int   avgBytesPerSec;
        public short blockAlign;
        public short bitsPerSample;
        
        public final byte[] toBytes() {
            byte[] result = new byte[16];
            
            System.arraycopy(shortToBytes(formatTag), 0, result, 0, 2);
            System.arraycopy(shortToBytes(channels), 0, result, 2, 2);
            System.arraycopy(intToBytes(samplesPerSec), 0, result, 4, 4);
            System.arraycopy(intToBytes(avgBytesPerSec), 0, result, 8, 4);
            System.arraycopy(shortToBytes(blockAlign), 0, result, 12, 2);
            System.arraycopy(shortToBytes(bitsPerSample), 0, result, 14, 2);
            
            return result;
        }
    }
    
    /**
     * Four 16-bit values that StreamHeader writes inline as its last 8 bytes.
     */
    public static final class Rect2 {
        public short left;
        public short top;
        public short right;
        public short bottom;
    }
    
    /**
     * Used for both the video and the audio strh chunk: 48 bytes of fields plus the 8-byte
     * rectangle give 56, the 0x38 that finish stores as each strh size.
     */
    public static final class StreamHeader {
        public int   streamType;
        public int   handler;
        public int   flags;
        public short priority;
        public short language;
        public int   initialFrames;
        public int   scale;
        public int   rate;
        public int   start;
        public int   length;
        public int   suggestedBufferSize;
        public int   quality;
        public int   sampleSize;
        /**
         * Package-private, so AviWriter can set it; the constructor creates it so that toBytes can
         * read its four values.
         */
        Rect2 frame;
        
        public StreamHeader() {
           streamType = 0;
           handler = 0;
           flags = 0;
           priority = 0;
           language = 0;
           initialFrames = 0;
           scale = 0;
           rate = 0;
           start = 0;
           length = 0;
           suggestedBufferSize = 0;
           quality = 0;
           sampleSize = 0;
           frame = new Rect2();
        }
        
        /**
         * The two shorts share bytes 12 to 15, so later ints keep 4-byte offsets; the rectangle
         * fills bytes 48 to 55.
         */
        public final byte[] toBytes() {
            byte[] result = new byte[56];
            System.arraycopy(intToBytes(streamType), 0, result, 0, 4);
            System.arraycopy(intToBytes(handler), 0, result, 4, 4);
            System.arraycopy(intToBytes(flags), 0, result, 8, 4);
            System.arraycopy(shortToBytes(priority), 0, result, 12, 2);
            System.arraycopy(shortToBytes(language), 0, result, 14, 2);
            System.arraycopy(intToBytes(initialFrames), 0, result, 16, 4);
            System.arraycopy(intToBytes(scale), 0, result, 20, 4);
            System.arraycopy(intToBytes(rate), 0, result, 24, 4);
            System.arraycopy(intToBytes(start), 0, result, 28, 4);
            System.arraycopy(intToBytes(length), 0, result, 32, 4);
            System.arraycopy(intToBytes(suggestedBufferSize), 0, result, 36, 4);
            System.arraycopy(intToBytes(quality), 0, result, 40, 4);
            System.arraycopy(intToBytes(sampleSize), 0, result, 44, 4);
            
            Rect2 rect = frame;
            byte[] rectBytes = new byte[8];
            System.arraycopy(shortToBytes(rect.left), 0, rectBytes, 0, 2);
            System.arraycopy(shortToBytes(rect.top), 0, rectBytes, 2, 2);
            System.arraycopy(shortToBytes(rect.right), 0, rectBytes, 4, 2);
            System.arraycopy(shortToBytes(rect.bottom), 0, rectBytes, 6, 2);
            System.arraycopy(rectBytes, 0, result, 48, 8);
            
            return result;
        }
    }
    
    /**
     * Body of the avih chunk; its 56 bytes are the 0x38 that finish uses as that chunk's size.
     */
    public static final class AvihChunk {
        public int   microSecPerFrame;		// Microseconds before each frame shows (1000000/fps)
        public int   maxBytesPerSec;		// Approximate maximum data transmission rate
        public int   paddingGranularity;	// Pad to multiples, disabled when zero
        public int   flags;					// Header flags
        public int   totalFrames;			// No. of video frames in the file
        public int   initialFrames;			// No. of initial frames in interleaved files
        public int   streams;				// No. of streams in file
        public int   suggestedBufferSize;	// Suggested playback buffer size
        public int   width;					// Image width in pixels
        public int   height;				// Image height in pixels
        /**
         * toBytes reads all four slots at bytes 40 to 55, so the array needs at least length 4.
         */
        public int[] reserved;

        public AvihChunk() {
           reserved = new int[4];
        }
        
        public final byte[] toBytes() {
            byte[] result = new byte[56];
            System.arraycopy(intToBytes(microSecPerFrame), 0, result, 0, 4);
            System.arraycopy(intToBytes(maxBytesPerSec), 0, result, 4, 4);
            System.arraycopy(intToBytes(paddingGranularity), 0, result, 8, 4);
            System.arraycopy(intToBytes(flags), 0, result, 12, 4);
            System.arraycopy(intToBytes(totalFrames), 0, result, 16, 4);
            System.arraycopy(intToBytes(initialFrames), 0, result, 20, 4);
            System.arraycopy(intToBytes(streams), 0, result, 24, 4);
            System.arraycopy(intToBytes(suggestedBufferSize), 0, result, 28, 4);
            System.arraycopy(intToBytes(width), 0, result, 32, 4);
            System.arraycopy(intToBytes(height), 0, result, 36, 4);
            System.arraycopy(intToBytes(reserved[0]), 0, result, 40, 4);
            System.arraycopy(intToBytes(reserved[1]), 0, result, 44, 4);
            System.arraycopy(intToBytes(reserved[2]), 0, result, 48, 4);
            System.arraycopy(intToBytes(reserved[3]), 0, result, 52, 4);
            
            return result;
        }
    }
    
    /**
     * 12 + 8 + 56 + 8 + 16 = 100 bytes, of which the 92 after the LIST code and size are the 0x5C
     * that finish stores. With no audio, finish relabels this list header as JUNK and the rest
     * becomes filler.
     */
    public static final class AudioStreamList {
        public ListHeader listHeader;
        public ChunkHeader strhHeader;
        public StreamHeader streamHeader;
        public ChunkHeader strfHeader;
        public WaveFormat waveFormat;

        public AudioStreamList() {
           listHeader = new ListHeader();
           strhHeader = new ChunkHeader();
           streamHeader = new StreamHeader();
           strfHeader = new ChunkHeader();
           waveFormat = new WaveFormat();
        }
        
        /**
         * index marks where the next part goes; the five lengths add up to exactly 100.
         */
        public final byte[] toBytes() {
            byte[] result = new byte[100];
            int index = 0;
            
            System.arraycopy(listHeader.toBytes(), 0, result, index, listHeader.toBytes().length);
            index += listHeader.toBytes().length;
            
            System.arraycopy(strhHeader.toBytes(), 0, result, index, strhHeader.toBytes().length);
            index += strhHeader.toBytes().length;
            
            System.arraycopy(streamHeader.toBytes(), 0, result, index, streamHeader.toBytes().length);
            index += streamHeader.toBytes().length;
            
            System.arraycopy(strfHeader.toBytes(), 0, result, index, strfHeader.toBytes().length);
            index += strfHeader.toBytes().length;
            
            System.arraycopy(waveFormat.toBytes(), 0, result, index, waveFormat.toBytes().length);
            index += waveFormat.toBytes().length;
            
            return result;
        }
    }
    
    /**
     * 12 + 8 + 56 + 8 + 40 = 124 bytes; the 116 after the LIST code and size are the 0x74 that
     * finish stores as the list size.
     */
    public static final class VideoStreamList {
        public ListHeader listHeader;
        public ChunkHeader strhHeader;
        public StreamHeader streamHeader;
        public ChunkHeader strfHeader;
        public BitmapInfoHeader bitmapInfo;

        public VideoStreamList() {
           listHeader = new ListHeader();
           strhHeader = new ChunkHeader();
           streamHeader = new StreamHeader();
           strfHeader = new ChunkHeader();
           bitmapInfo = new BitmapInfoHeader();
        }
        
        public final byte[] toBytes() {
            byte[] result = new byte[124];
            int index = 0;
            
            System.arraycopy(listHeader.toBytes(), 0, result, index, listHeader.toBytes().length);
            index += listHeader.toBytes().length;
            
            System.arraycopy(strhHeader.toBytes(), 0, result, index, strhHeader.toBytes().length);
            index += strhHeader.toBytes().length;
            
            System.arraycopy(streamHeader.toBytes(), 0, result, index, streamHeader.toBytes().length);
            index += streamHeader.toBytes().length;
            
            System.arraycopy(strfHeader.toBytes(), 0, result, index, strfHeader.toBytes().length);
            index += strfHeader.toBytes().length;
            
            System.arraycopy(bitmapInfo.toBytes(), 0, result, index, bitmapInfo.toBytes().length);
            index += bitmapInfo.toBytes().length;
            
            return result;
        }
    }
    
    /**
     * Contents of the hdrl list after its type code: avih header and body, 8 + 56 = 64 bytes. The
     * hdrl LIST header itself sits in AviHeader.
     */
    public static final class HdrlList {
        public ChunkHeader avihHeader;
        public AvihChunk avih;
        
        public HdrlList() {
            avihHeader = new ChunkHeader();
            avih = new AvihChunk();
        }
        
        public final byte[] toBytes() {
            byte[] result = new byte[64];
            int index = 0;
            
            System.arraycopy(avihHeader.toBytes(), 0, result, index, avihHeader.toBytes().length);
            index += avihHeader.toBytes().length;
            
            System.arraycopy(avih.toBytes(), 0, result, index, avih.toBytes().length);
            index += avih.toBytes().length;
            
            return result;
        }
    }
    
    /**
     * Header region in file order. Every part has a fixed size, so every offset is fixed: the
     * audio list starts at byte 212 and the movi header at 320, and the parts end exactly at 332.
     */
    public static final class AviHeader {
        public ListHeader riffHeader;
        public ListHeader hdrlHeader;
        public HdrlList   hdrlList;
        public VideoStreamList videoList;
        public AudioStreamList audioList;
        public ChunkHeader junkHeader;
        public ListHeader  moviHeader;
        
        public AviHeader() {
            riffHeader = new ListHeader();
            hdrlHeader = new ListHeader();
            hdrlList = new HdrlList();
            videoList = new VideoStreamList();
            audioList = new AudioStreamList();
            junkHeader = new ChunkHeader();
            moviHeader = new ListHeader();
        }
        
        public final byte[] toBytes() {
            byte[] result = new byte[AVI_HEADER_SIZE];
            int index = 0;
            
            System.arraycopy(riffHeader.toBytes(), 0, result, index, riffHeader.toBytes().length);
            index += riffHeader.toBytes().length;
            
            System.arraycopy(hdrlHeader.toBytes(), 0, result, index, hdrlHeader.toBytes().length);
            index += hdrlHeader.toBytes().length;
            
            System.arraycopy(hdrlList.toBytes(), 0, result, index, hdrlList.toBytes().length);
            index += hdrlList.toBytes().length;
            
            System.arraycopy(videoList.toBytes(), 0, result, index, videoList.toBytes().length);
            index += videoList.toBytes().length;
            
            System.arraycopy(audioList.toBytes(), 0, result, index, audioList.toBytes().length);
            index += audioList.toBytes().length;
            
            System.arraycopy(junkHeader.toBytes(), 0, result, index, junkHeader.toBytes().length);
            index += junkHeader.toBytes().length;
            
            System.arraycopy(moviHeader.toBytes(), 0, result, index, moviHeader.toBytes().length);
            index += moviHeader.toBytes().length;
            
            return result;
        }
    }
    
    /**
     * One idx1 record, which writeIndex emits as four little-endian ints, 16 bytes per entry.
     */
    public static final class IndexEntry {
        public int chunkId;
        public int flags;
        /**
         * Copied from WriterState.moviSize before the chunk is counted, so it is measured from the
         * 'movi' code; the first chunk gets 4.
         */
        public int offset;
        public int size;

        public IndexEntry() {
           chunkId = 0;
           flags = 0;
           offset = 0;
           size = 0;
        }
    }
    
    /**
     * Grows by one entry per chunk written and is emptied by writeIndex and by AviWriter.open.
     */
    public static final class FrameIndex {
        public ChunkHeader chunkHeader;
        public int baseOffset;
        /**
         * Raw list; writeIndex casts each element to IndexEntry.
         */
        public ArrayList entries;

        public FrameIndex() {
           chunkHeader = new ChunkHeader();
           this.baseOffset = 0;
           entries = new ArrayList();
        }
    }
    
    /**
     * header stays null until AviWriter.open assigns the writer's header; finish fills it through
     * this reference.
     */
    public static final class AviRoot {
        public AviHeader header;
        public FrameIndex index;

        public AviRoot() {
           header = null;
           index = new FrameIndex();
        }
    }
    
    /**
     * open resets these, the frame writers and writeIndexEntry advance them, and finish turns them
     * into header values.
     */
    public static final class WriterState {
       public String fileName;
       public int    bufferSize;
       /**
        * Bytes in the movi list after its size field: it starts at 4 for the 'movi' code and grows
        * by each chunk's size plus 8, so it is also the next chunk's index offset.
        */
       public int    moviSize;
       /**
        * finish divides the recording length by it, counting 0 as 1.
        */
       public int    videoFrames;
       /**
        * Added to the JUNK size in finish.
        */
       public int    padding;
       /**
        * Largest video chunk size, padding included.
        */
       public int    maxFrameSize;
       /**
        * One per index entry, audio or video; finish takes the video count as this minus
        * audioChunks.
        */
       public int    indexCount;
       /**
        * finish uses MJPG values for 1 and h264 values for 2.
        */
       public byte   codec;
       /**
        * Sum of audio chunk sizes; finish halves it to count 16-bit samples.
        */
       public int    audioBytes;
       public int    audioChunks;
    }
    
    /**
     * Little-endian: 0x12345678 becomes 78 56 34 12, and each cast keeps only the low 8 bits.
     */
    public static final byte[] intToBytes(int value) {
        byte[] result = new byte[4];
        
        result[0] = (byte) (value);
        result[1] = (byte) (value >>> 8);
        result[2] = (byte) (value >>> 16);
        result[3] = (byte) (value >>> 24);
        
        return result;
    }
    
    /**
     * The short widens to int before the shift, and the byte cast drops the sign bits, so (short)
     * 0x8001 gives 01 80.
     */
    public static final byte[] shortToBytes(short value) {
        byte[] result = new byte[2];
        
        result[0] = (byte) (value);
        result[1] = (byte) (value >>> 8);
        
        return result;
    }
}
