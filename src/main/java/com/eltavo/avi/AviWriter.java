/*
 * Writes an AVI recording in three phases that must run in order: open truncates the file and
 * skips the fixed header region, the frame writers append chunks while writeIndexEntry records
 * each one, and finish appends the index and then writes the filled header over the skipped bytes.
 * The counters sit in state, the index in root, and the open file in static fields shared by every
 * instance. writeFile is a separate helper that writes a buffer to a file of its own.
 */
package com.eltavo.avi;

import android.util.Log;

import com.eltavo.log.Logger;

import java.io.File;
import java.io.RandomAccessFile;

public final class AviWriter {

    /**
     * None of these four is created here; open and the frame writers dereference them, so they
     * must be set before open.
     */
    public AviStructs.WriterState   state;
    /**
     * Scratch header for each chunk: a frame writer fills it, writes it, lets writeIndexEntry copy
     * it, then zeroes it.
     */
    public AviStructs.ChunkHeader   chunk;
    public AviStructs.AviRoot       root;
    public AviStructs.AviHeader     header;
	
    /**
     * Being static, file and raf are shared by all instances, so only one recording can be open at
     * a time.
     */
    private static File     file;
    private static File     outFile;
    private static RandomAccessFile     raf;
    private static RandomAccessFile     outRaf;
    
    /**
     * Replaces the file's contents with the first size bytes of buffer; returns 0 even when an
     * exception was caught and only printed.
     */
    public static int writeFile(String filename, byte[] buffer, int size) {
        try {
            outFile = new File(filename);
            outRaf = new RandomAccessFile(outFile, "rw");
            outRaf.write(buffer, 0, size);
            outRaf.setLength(size); // drops what an older, longer file of that name had beyond it
            outRaf.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return 0;
    }
    
    /**
     * Returns 0, or -1 if any step throws. It must come before any frame write, because the frame
     * writers write through raf at its current position.
     */
    public final int open(String filename) {
        try {
            int offset = AviStructs.AVI_HEADER_SIZE;

            file = new File(filename);
            raf = new RandomAccessFile(file, "rw");
            raf.setLength(0); // an older, longer file of that name must not stay behind the index
            
            Log.e("AviFile", "avi start");
            
            // Resetting both the count and the list keeps them equal, which writeIndex's loop
            // depends on.
            state.indexCount = 0;
            root.index.entries.clear();
            state.fileName = filename;
            
            state.videoFrames = 0;
            state.padding = 0;
            state.maxFrameSize = 0;
            
            state.audioBytes = 0;
            state.audioChunks = 0;
            state.bufferSize = 1024;
            
            // leave room for the header, which is written on finish
            Log.e("AviFile", "HeaderSize=" + offset);
            // Seeking past the end does not grow the file; the gap up to 332 appears when the
            // first chunk is written.
            raf.seek(offset);
            
            // 4 counts the 'movi' code that the movi LIST size includes.
            state.moviSize = 4;
            state.codec = 1; // MJPEG
            
            root.header = header;
            root.index.baseOffset = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
        
        return 0;
    }
    
    /**
     * Appends a '00dc' chunk: 8-byte header, then the first size bytes of frame, then zero bytes
     * up to a multiple of 4.
     */
    public final int writeVideoFrame(byte[] frame, int size) { 
        chunk.fourcc = fourcc("00dc");
        
        // Rounds up: 1001 becomes 1004 with 3 padding bytes, 1000 stays 1000 with no padding
        // array, and 0 gives an empty chunk.
        chunk.size = size + 3;
        
        chunk.size &= ~3; // pad to a multiple of 4
        
        byte[] padding = null;
        
        if (chunk.size > size) {
            padding = new byte[chunk.size - size]; 
        }
        
        try {
            raf.write(chunk.toBytes(), 0, 8);
            raf.write(frame, 0, size);
            
            if (padding != null) {
                raf.write(padding, 0, padding.length);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1; // no index entry for a chunk that is not in the file
        }
        
        // Must run before chunk is cleared, because writeIndexEntry copies its code and size.
        writeIndexEntry(1);
        
        if (state.maxFrameSize < chunk.size) {
            state.maxFrameSize = chunk.size;
        }
        
        state.videoFrames++;
        
        chunk.fourcc = 0;
        chunk.size = 0;
        
        return 0;
    }
    
    /**
     * totalTime is the recording length in microseconds, since rate becomes microSecPerFrame.
     * Returns false when closing the file or writing the header fails.
     */
    public final boolean finish(long totalTime, int width, int height) {
        
        int     frames = 0;
        int     rate = 0;
        int     offset = AviStructs.AVI_HEADER_SIZE;
        
        try {
            // With no chunks, or a zero length, the file is closed with no index and no header
            // written, and the call still returns true.
            if ((state.indexCount == 0) || (totalTime == 0)) {
                Logger.print(3, "Idxcnt:" + state.indexCount + ", rt:" + totalTime);
                raf.close();
                return true;
            } else {
                Log.e("AviFile", "end");
            }
            
            frames = state.videoFrames;
            // At least 1000, because rate / 1000 is a divisor below; a recording without video
            // frames counts as one. Example: 10,000,000 over 300 frames gives 33333.
            rate = (int) Math.max(1000, totalTime / Math.max(1, frames));
            
            Log.e("AviFile", "FRate:" + (1000000/rate) + "." + ((1000000/rate) % 100) + ", ARate:" + AviStructs.AUDIO_SAMPLING_RATE + "AudioIdx:" + state.audioChunks + ",IdxCnt:" + state.indexCount + ",MoviSize:" + state.moviSize);
            
            // The index goes right after the last chunk, so it must be written before the seek to
            // 0.
            writeIndex();
            
            raf.seek(0);
            
            AviStructs.ListHeader riffHeader = root.header.riffHeader;
            riffHeader.fourcc = fourcc("RIFF");
            // File length minus RIFF's own 8 bytes: chunk bytes (moviSize - 4), the 332-byte
            // header, the idx1 header and 16 bytes per entry. One 1000-byte frame gives 1008 + 332
            // + 8 + 16 - 8 = 1356.
            riffHeader.size = state.moviSize - 4 + offset + 8 + state.indexCount * 16 - 8;
            riffHeader.listType = fourcc("AVI ");
            
            AviStructs.ListHeader hdrlHeader = root.header.hdrlHeader;
            hdrlHeader.fourcc = fourcc("LIST");
            // Starts at 4 for 'hdrl'; avih adds 64 and the video list 124, giving 192, and audio
            // adds 100, giving 292.
            hdrlHeader.size = 4;
            hdrlHeader.listType = fourcc("hdrl");
            
            AviStructs.HdrlList hdrlList = root.header.hdrlList;
            hdrlList.avihHeader.fourcc = fourcc("avih");
            hdrlList.avihHeader.size = 0x38;
            hdrlList.avih.microSecPerFrame = rate;
            // Largest frame scaled to one second, plus a fixed 8000. Because rate is at least
            // 1000, rate / 1000 is at least 1: rate 33333 and a 50000-byte frame give 1000 * 50000
            // / 33 + 8000 = 1523151.
            hdrlList.avih.maxBytesPerSec = 8000 + 1000 * state.maxFrameSize / (rate / 1000);
            hdrlList.avih.paddingGranularity = 0;
            hdrlList.avih.flags = 0x10;
            // Each index entry is either audio or video, so this is the video frame count.
            hdrlList.avih.totalFrames = state.indexCount - state.audioChunks;
            hdrlList.avih.initialFrames = 0;
            if (state.audioChunks > 0) {
                hdrlList.avih.streams = 2;
            } else {
                hdrlList.avih.streams = 1;
            }
            
            hdrlList.avih.suggestedBufferSize =  
                (state.codec == 1) 
                ? hdrlList.avih.maxBytesPerSec
                : 1000000;
            
            hdrlList.avih.width = width;
            hdrlList.avih.height = height;
            hdrlHeader.size += 8 + hdrlList.avihHeader.size;
            
            AviStructs.VideoStreamList videoList = root.header.videoList;
            
            videoList.listHeader.fourcc = fourcc("LIST");
            videoList.listHeader.size = 0x74;
            videoList.listHeader.listType = fourcc("strl");
            
            videoList.strhHeader.fourcc = fourcc("strh");
            videoList.strhHeader.size = 0x38;
            
            videoList.streamHeader.streamType = fourcc("vids");
            
            // For codec 1, scale/rate makes each frame last rate microseconds. For codec 2, rate
            // 33333 gives 1000000000 / 33333 = 30000 over a scale of 1000, which is 30 frames per
            // second. Any other value leaves handler, rate and scale as they were.
            if (state.codec == 1) {
                videoList.streamHeader.handler = fourcc("MJPG");
                videoList.streamHeader.quality = 10000;
                videoList.streamHeader.rate = 1000000;
                videoList.streamHeader.scale = rate;
                videoList.streamHeader.sampleSize = 0;
                videoList.streamHeader.suggestedBufferSize = state.maxFrameSize * 1000 / (rate / 1000);
            } else if (state.codec == 2) {
                videoList.streamHeader.handler = fourcc("h264");
                videoList.streamHeader.quality = 0;
                videoList.streamHeader.rate = 1000 * 1000000/rate;
                videoList.streamHeader.scale = 1000;
                videoList.streamHeader.sampleSize = width * height;
                videoList.streamHeader.suggestedBufferSize = 1048576;
            }
            videoList.streamHeader.flags = 0;
            videoList.streamHeader.priority = 0;
            videoList.streamHeader.language = 0;
            
            videoList.streamHeader.initialFrames = 0; 
            if (state.audioChunks != 0) {
                videoList.streamHeader.initialFrames = 1;
            }
            videoList.streamHeader.start = 0;
            videoList.streamHeader.length = state.indexCount - state.audioChunks;
            
            videoList.streamHeader.frame.left = 0;
            videoList.streamHeader.frame.top = 0;
            // The cast keeps only the low 16 bits, so the rectangle matches only up to 32767.
            videoList.streamHeader.frame.right = (short) width;
            videoList.streamHeader.frame.bottom = (short) height;
            
            videoList.strfHeader.fourcc = fourcc("strf");
            videoList.strfHeader.size = 0x28;
            
            videoList.bitmapInfo.size = 0x28;
            videoList.bitmapInfo.width = width;
            videoList.bitmapInfo.height = height;
            videoList.bitmapInfo.planes = 1;
            videoList.bitmapInfo.bitCount = 0x18;
            videoList.bitmapInfo.compression = videoList.streamHeader.handler;
            // 24 bits is 3 bytes per pixel, so 640 by 480 gives 921600.
            videoList.bitmapInfo.imageSize = width * height * videoList.bitmapInfo.bitCount / 8;
            videoList.bitmapInfo.xPelsPerMeter = 0;
            videoList.bitmapInfo.yPelsPerMeter = 0;
            videoList.bitmapInfo.colorsUsed = 0;
            videoList.bitmapInfo.colorsImportant = 0;
            
            hdrlHeader.size += 8 + videoList.listHeader.size;
            
            if (state.audioChunks > 0) {
                AviStructs.AudioStreamList audioList = root.header.audioList;
                
                audioList.listHeader.fourcc = fourcc("LIST");
                audioList.listHeader.size = 0x5C;
                audioList.listHeader.listType = fourcc("strl");
                
                audioList.strhHeader.fourcc = fourcc("strh");
                audioList.strhHeader.size = 0x38;
                
                audioList.streamHeader.streamType = fourcc("auds");
                audioList.streamHeader.handler = 0;
                audioList.streamHeader.flags = 0;
                audioList.streamHeader.priority = 0;
                audioList.streamHeader.language = 0;
                audioList.streamHeader.initialFrames = 1;
                
                audioList.streamHeader.scale = 1;
                
                audioList.streamHeader.rate = AviStructs.AUDIO_SAMPLING_RATE;
                audioList.streamHeader.start = 0;
                
                // 2 bytes per mono 16-bit sample, so 16000 bytes give 8000 samples, one second.
                audioList.streamHeader.length = state.audioBytes / 2;
                audioList.streamHeader.suggestedBufferSize = AviStructs.AUDIO_SAMPLING_RATE;
                audioList.streamHeader.quality = 0;
                audioList.streamHeader.sampleSize = 2;
                
                audioList.streamHeader.frame.left = 0;
                audioList.streamHeader.frame.top = 0;
                audioList.streamHeader.frame.right = 0;
                audioList.streamHeader.frame.bottom = 0;
                
                audioList.strfHeader.fourcc = fourcc("strf");
                audioList.strfHeader.size = 0x10;
                
                audioList.waveFormat.formatTag = 1; // WAVE_FORMAT_PCM;
                audioList.waveFormat.channels = 1;
                audioList.waveFormat.samplesPerSec = AviStructs.AUDIO_SAMPLING_RATE;
                // 1 channel times 2 bytes, which makes avgBytesPerSec 8000 * 2 = 16000.
                audioList.waveFormat.blockAlign = (short) (audioList.waveFormat.channels * 2);
                audioList.waveFormat.avgBytesPerSec = AviStructs.AUDIO_SAMPLING_RATE * audioList.waveFormat.blockAlign;
                audioList.waveFormat.bitsPerSample = 16;
                
                hdrlHeader.size += 8 + audioList.listHeader.size;
            }
            
            // align Junk header size to the end before movi header
            if (state.audioChunks > 0) {
                root.header.junkHeader.fourcc = fourcc("JUNK");
                // With audio, 292 + 20 (RIFF header and hdrl code and size) + 8 (JUNK header) + 12
                // (movi header) = 332, so the JUNK body is 0 bytes plus padding.
                root.header.junkHeader.size = AviStructs.AVI_HEADER_SIZE - (hdrlHeader.size + 20 + 8 + 12) + state.padding;
            } else {
                root.header.audioList.listHeader.fourcc = fourcc("JUNK");
                // Without audio, the slot at 212 becomes JUNK of size 332 - (192 + 40) = 100. Its
                // body runs from 220 to 320, covering the rest of the slot and the unused JUNK
                // header, and ends where movi begins.
                root.header.audioList.listHeader.size = AviStructs.AVI_HEADER_SIZE - (hdrlHeader.size + 20 + 8 + 12) + state.padding;
            }
            
            root.header.moviHeader.fourcc = fourcc("LIST");
            root.header.moviHeader.size = state.moviSize;
            root.header.moviHeader.listType = fourcc("movi");
            
            Log.e("AviFile", "buffer:" + root.header.toBytes().length + ",size:" + AviStructs.AVI_HEADER_SIZE);
            raf.write(root.header.toBytes());
            
            raf.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Appends idx1 at the current position: an optional pad byte, an 8-byte header sized 16 per
     * entry, then the entries. Exceptions are only printed, so finish goes on to the header either
     * way.
     */
    private void writeIndex() {
        
        root.index.chunkHeader.fourcc = fourcc("idx1");
        root.index.chunkHeader.size = 16 * state.indexCount;
        
        try {
            // Puts the index at an even offset, padding an odd length with one 0x20 byte.
            if ((raf.length() % 2) == 1) {
                byte[] padding = new byte[1];
                padding[0] = 0x20;
                raf.write(padding);
            }
            
            raf.write(root.index.chunkHeader.toBytes(), 0, 8);
            
            for (int k = 0; k < state.indexCount; k++) {
                
                AviStructs.IndexEntry entry = (AviStructs.IndexEntry) root.index.entries.get(k);
                
                byte[] buffer = new byte[16];
                
                System.arraycopy(AviStructs.intToBytes(entry.chunkId), 0, buffer, 0, 4);
                System.arraycopy(AviStructs.intToBytes(entry.flags), 0, buffer, 4, 4);
                System.arraycopy(AviStructs.intToBytes(entry.offset), 0, buffer, 8, 4);
                System.arraycopy(AviStructs.intToBytes(entry.size), 0, buffer, 12, 4);
                
                raf.write(buffer, 0, 16);
            }
            
            // indexCount stays as it was, since finish still needs it for the header.
            root.index.entries.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends a '01wb' chunk holding the first size bytes of frame, with no padding; returns -1 if
     * writing throws.
     */
    public final int writeAudioFrame(byte[] frame, int size) {
        int align = 0;
        
        chunk.fourcc = fourcc("01wb");
        // With align 0, size & ~0 leaves size unchanged.
        chunk.size = size & ~align;
        try {
            raf.write(chunk.toBytes(), 0, 8);
            raf.write(frame, 0, size);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1; // no index entry for a chunk that is not in the file
        }
        
        // Any positive flag gives 0x10, so audio entries get the same flags as video entries.
        writeIndexEntry(3);
        state.audioBytes += chunk.size;
        state.audioChunks++;
        
        chunk.fourcc = 0;
        chunk.size = 0;
        
        return 0;
    }

    /**
     * Records the chunk just written, then moves moviSize past it: starting from 4, a 1000-byte
     * chunk gets offset 4 and moves moviSize to 1012. Always returns true.
     */
    private boolean writeIndexEntry(int flag) {
        AviStructs.IndexEntry entry = new AviStructs.IndexEntry();
        
        entry.chunkId = chunk.fourcc;
        entry.flags = (flag > 0) ? 0x10 : 0;
        entry.size = chunk.size;
        entry.offset = state.moviSize;
        
        root.index.entries.add(entry);
        state.indexCount++;
        state.moviSize += chunk.size + 8;
        
        return true;
    }

    /**
     * Loops from the last character down, so each earlier character ends up in a lower byte and
     * the first character lands in the lowest. Any length other than 4 gives 0, and each char
     * keeps only its low 8 bits.
     */
    private static int fourcc(String input) {
        int fourcc = 0;
        if (input.length() == 4) {
            for (int n = input.length() - 1; n >= 0; n--) {
                fourcc <<= 8;
                fourcc = fourcc + (input.charAt(n) & 0xFF);
            }
        }
        
        return fourcc;
    }
}
