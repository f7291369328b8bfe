/*
 * Writes a QuickTime-style MOV file through one RandomAccessFile. open() writes the ftyp box, an
 * empty placeholder box and an mdat header whose size is left as zero. writeFrame() then appends
 * each non-empty frame straight into mdat and records its offset, size and sample count in
 * movieInfo. finish() patches the mdat size, builds the moov box with one trak per non-empty track
 * from those records, and closes the file. Calls must run as init(), open(), any number of
 * writeFrame(), then finish(); every box gets a zero size first and is patched later by seeking
 * back.
 */
package com.eltavo.avi;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class MovFileWriter {

    /**
     * Copied into options.chunkSize by open().
     */
    private final int bufferSize = 32768;

    /**
     * Static, like output and writeFailed, so every instance shares one stream, and a later open()
     * replaces the stream an earlier writer was using.
     */
    private static File outputFile;
    private static RandomAccessFile output;
    /**
     * Set when a write fails after open(), so that finish() reports the file as broken.
     */
    private static boolean writeFailed;

    /**
     * Created by init(); open() fills its chunk size and padding fields.
     */
    private MovieModel.WriterOptions options;
    /**
     * Holds the codec and container choices set in open(), the per-chunk entries appended by
     * writeSample(), and the header values finish() computes before writing moov.
     */
    private MovieModel.MovieInfo movieInfo; // movie header accumulator

    /**
     * Like the other write helpers, it prints an IOException and sets writeFailed instead of
     * throwing, so the box code keeps going and finish() reports the failure.
     */
    private static void writeByte(byte value) {
        byte[] hold = new byte[1];
        hold[0] = value;
        try {
            output.write(hold, 0, 1);
        } catch (IOException e) {
            e.printStackTrace();
            writeFailed = true;
        }
    }

    /**
     * Writes one complete trak box for type 1 (video) or 2 (audio), using the same numbering as
     * getTrack(). The layout is tkhd, then mdia holding mdhd, hdlr and minf, and minf holds the
     * media header, a data hdlr, dinf and stbl. Every variable-size box remembers its start,
     * writes a zero size and is patched by writeBoxSize() once its children are written, innermost
     * first. finish() only calls this for tracks with at least one entry.
     */
    private void writeTrack(int type) {
        try {
            // The trak size field starts here; writeBoxSize(trackStartPos) at the very end
            // measures from this position.
            long trackStartPos = output.getFilePointer();
            writeInt(0); //Track size. Update from current end
            writeString("trak");
            int flags = 0;
            {
                // The fixed size 92 matches the bytes written below: 44 up to the last reserved
                // word, 4 for the two shorts, 36 for the matrix and 8 for width and height.
                writeInt(92); //size
                writeString("tkhd"); //FOURCC
                // Written as one word, so the version byte is 0 and the low four flag bits are
                // set.
                flags = 0x0f;
                writeInt(flags);
                MovieModel.Track trk = getTrack(type);
                writeInt(trk.createTime); //modification
                writeInt(trk.createTime); //creation
                writeInt(trk.trackId); //track id
                writeInt(0);     //reserved
                int durationInMS;
                // Converts the track duration from its own timescale to milliseconds. finish()
                // sets 1,000,000 for video and 8000 for audio, so both take this branch:
                // 10,000,000 video ticks divided by 1000 give 10,000 ms, and 80,000 audio ticks
                // divided by 8 give 10,000 ms. The other branch serves timescales up to 1000 and
                // needs a nonzero timescale.
                if (1000 < trk.timeScale) {
                    durationInMS = trk.duration / (trk.timeScale / 1000);
                } else {
                    durationInMS = (1000 / trk.timeScale) * trk.duration;
                }
                writeInt(durationInMS);
                writeInt(0); //reserved
                writeInt(0); //reserved
                writeInt(0); //reserved
                //video
                if (type == 1) {
                    // This short is the track volume: 0 for video, 0x100 (1.0 in 8.8 fixed point)
                    // for sound.
                    writeShort((short) 0);
                } else {
                    writeShort((short) 0x100);//sound volume
                }
                writeShort((short) 0); //reserved
                //matrix
                writeInt(0x00010000);
                writeInt(0x0);
                writeInt(0x0);
                writeInt(0x0);
                writeInt(0x00010000);
                writeInt(0x0);
                writeInt(0x0);
                writeInt(0x0);
                // This ends the 3x3 identity matrix: the first two diagonal values are 1.0 in
                // 16.16 fixed point, and this last one is 1.0 in 2.30 fixed point.
                writeInt(0x40000000);
                //video and sound specific
                if (type == 1) {
                    // Width and height are 16.16 fixed point, so a width of 640 is written as 640
                    // * 0x10000.
                    writeInt((int) trk.width * 0x10000);
                    writeInt((int) trk.height * 0x10000);
                } else {
                    writeInt(0);
                    writeInt(0);
                }


            }
            /*                  mdia */
            try {
                // mdia starts here; its size is patched by writeBoxSize(mdiaStartPos) after mdhd,
                // hdlr and minf are written.
                long mdiaStartPos = output.getFilePointer();
                writeInt(0); //write mdia size
                writeString("mdia");

                //mdhd CHILD
                {
                    // 0x20 is 32 bytes: seven 4-byte words plus the two trailing shorts.
                    writeInt(0x20); //sizeof
                    writeString("mdhd");
                    writeInt(0x00); //flags
                    MovieModel.Track trk = getTrack(type);
                    writeInt(trk.createTime); //modification
                    writeInt(trk.createTime); //creation
                    // Media time counts in this track's own timescale, and the duration below is
                    // in the same units; finish() computes it as sampleCount * sampleDuration.
                    writeInt(trk.timeScale); //timescale
                    writeInt(trk.duration);
                    //10 bit (one for pad) (5 bits for each char)
                    short isoLangCode = 0;
                    writeShort(isoLangCode);
                    writeShort((short) 0); //quality.
                }

                // Media handler: vide for type 1, soun otherwise.
                writeHandler(type);

                //minf CHILD
                try {
                    // minf size is patched after the media header, data handler, dinf and stbl.
                    long minfstartpos = output.getFilePointer();
                    writeInt(0); //minf;
                    writeString("minf");
                    //vmhd CHILD
                    if (type == 1) { //Video header
                        // vmhd is 20 bytes: size, type, a flags word with value 1, then eight zero
                        // bytes of graphics mode and colour.
                        writeInt(0x14); //size
                        writeString("vmhd");
                        writeInt(0x01);
                        writeInt(0x00);
                        writeInt(0x00);
                    } else { //Sound header
                        // smhd is 16 bytes: size, type, flags word, then balance and a reserved
                        // short.
                        writeInt(0x10); //size
                        writeString("smhd");
                        writeInt(0x01); //flags
                        writeShort((short) 0); //balance
                        writeShort((short) 0); //reserved
                    }

                    // Passing 0 writes the data handler (dhlr with url ) that belongs inside minf,
                    // rather than a media handler.
                    writeHandler(0);

                    //dinf CHILD
                    try {
                        long dinfStartPos = output.getFilePointer();
                        {
                            writeInt(0); //write dinfsize.
                            writeString("dinf");

                            //dref CHILD
                            {
                                // 0x1c is 28 bytes: the 16-byte dref header plus its single
                                // 12-byte url entry, so this fixed size already covers the child.
                                writeInt(0x1c); //sizeof
                                writeString("dref");
                                writeInt(0); //fill version
                                writeInt(1); //entry count
                                //Sole child of dref
                                {
                                    writeInt(0x0c);
                                    writeString("url ");
                                    // Flag value 1 marks the media data as lying in this same
                                    // file, which is why the url entry carries no location string.
                                    writeInt(0x01); // fixed version and flags
                                }
                            }
                        }
                        writeBoxSize(dinfStartPos);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    /**
                     *      Sample Table Structure
                     */
                    try {
                        // stbl holds stsd, stts, the optional stss, stsc, stsz and stco, in that
                        // order; its size is patched after stco.
                        long stblSampleTable = output.getFilePointer();
                        {
                            writeInt(0); //write stblsize.
                            writeString("stbl");

                            //stsd CHILD - Sample Descriptions (codec types, initialisation etc.)
                            try {
                                long stsdSampleDesc = output.getFilePointer();
                                {
                                    writeInt(0); //size
                                    writeString("stsd");
                                    writeInt(0); //fill version
                                    writeInt(1); //entry count
                                    //sample entry
                                    try {
                                        if (type == 1) { //VIDEO
                                            long videoSampleStart = output.getFilePointer();

                                            byte[] compressorName = new byte[32];
                                            {
                                                writeInt(0); //size
                                                // videoCodec 1, which open() sets, picks the Motion
                                                // JPEG code; any other value writes avc1.
                                                writeString(movieInfo.videoCodec == 1 ? "mjpa" : "avc1"); //Motion JPEG or AVC
                                                writeInt(0); //reserved
                                                writeShort((short) 0);
                                                writeShort((short) 1); //data reference index
                                                writeInt(0); //version &revision
                                                // With container 1, as open() sets, three extra zero
                                                // words for vendor and quality are written, so the
                                                // sample entry layout depends on container.
                                                if (movieInfo.container == 1) {
                                                    writeInt(0); //Vendor
                                                    writeInt(0); //Temporal Quality
                                                    writeInt(0); // 4 Spatial Quality
                                                }
                                                //Width&Height
                                                MovieModel.Track trk = getTrack(type);
                                                writeShort(trk.width);
                                                writeShort(trk.height);
                                                // 0x480000 is 72.0 in 16.16 fixed point.
                                                writeInt(0x480000); //h res (72dpi)
                                                writeInt(0x480000); //v res (72dpi)
                                                writeInt(0); //data size (0)
                                                // Frame count per sample: each sample holds one
                                                // frame.
                                                writeShort((short) 0x1);
                                                // The 32-byte compressor name is a length-prefixed
                                                // string, so byte 0 holds the length 4; it stays all
                                                // zero unless the codec is AVC and container is 0.
                                                if (movieInfo.videoCodec == 2 && movieInfo.container == 0) {
                                                    compressorName[0] = 0x4;
                                                    compressorName[1] = 'h';
                                                    compressorName[2] = '2';
                                                    compressorName[3] = '6';
                                                    compressorName[4] = '4';
                                                }
                                                writeBytes(compressorName, 32); //Private Compressor
                                                writeShort((short) 24); //bit depth
                                                // 0xffff (-1) means no colour table follows.
                                                writeShort((short) 0xffff); //CLUT
                                                // For AVC an avcC box is appended inside the sample
                                                // entry; here it holds one byte after its header, so
                                                // its size is patched to 9.
                                                if (movieInfo.videoCodec == 2/*avc*/) {
                                                    //avcC
                                                    try {
                                                        long start = output.getFilePointer();
                                                        {
                                                            writeInt(0); //dummy size
                                                            writeString("avcC");
                                                            writeByte((byte) 0x1); //value
                                                        }
                                                        writeBoxSize(start);
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            } //write size
                                            // Patched after the optional avcC so the sample entry
                                            // size includes it.
                                            writeBoxSize(videoSampleStart);
                                        } else {
                                            long audioSampleStart = output.getFilePointer();
                                            {
                                                writeInt(0); //size
                                                // sowt marks little-endian signed 16-bit PCM,
                                                // consistent with the channel count 1 and sample
                                                // bits 16 below.
                                                writeString("sowt");
                                                writeInt(0);
                                                writeShort((short) 0);
                                                writeShort((short) 1); //data reference index
                                                writeShort((short) 0); //version
                                                writeShort((short) 0); //revision
                                                writeInt(0); //vendor
                                                writeShort((short) 1); //channel count
                                                writeShort((short) 16); //sample bits
                                                writeShort((short) 0);
                                                writeShort((short) 0);
                                                // The rate is 16.16 fixed point: this short is the
                                                // integer part and the zero short after it the
                                                // fraction, so 8000 Hz is written as 8000.0.
                                                writeShort((short) movieInfo.audioTrack.timeScale); //sample rate
                                                writeShort((short) 0);
                                            }
                                            //write size
                                            writeBoxSize(audioSampleStart);
                                        }

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                writeBoxSize(stsdSampleDesc);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            //stts CHILD - Time-To-Sample
                            {
                                //size
                                writeInt(0x18); //sizeof
                                // Fixed size 0x18 is 24 bytes: header, version word, entry count
                                // and one count/duration pair.
                                writeString("stts");
                                writeInt(0); //fill
                                writeInt(1); //entry count
                                //write single entry describing audio or video
                                MovieModel.Track trk = getTrack(type);
                                // A single stts entry says every sample lasts sampleDuration
                                // ticks; for video that is totalTime divided by the frame count,
                                // so frame times are treated as evenly spaced.
                                writeInt(trk.sampleCount); //sample count
                                writeInt(trk.sampleDuration); //sample dur
                            }

                            //stss CHILD Key frame indexes
                            if (type == 1 && movieInfo.videoTrack.keyFrameFlag > 0) {
                                // stss is only written for video that saw at least one key frame;
                                // without stss, readers treat every sample as a key frame.
                                try {
                                    long stssstartpos = output.getFilePointer();
                                    {
                                        writeInt(0); //size
                                        writeString("stss");
                                        writeInt(0); //fill verison
                                        long stsspos = output.getFilePointer(); //entry count, patched below

                                        MovieModel.Track trk = getTrack(type);
                                        writeInt(trk.entryCount);
                                        int cnt = 0;
                                        // Indices are 1-based entry numbers. For video each entry
                                        // is one sample, because open() sets the video sampleSize
                                        // to 0. Example: key frames at entries 0 and 30 write 1
                                        // and 31, and cnt 2 then replaces the placeholder count.
                                        for (int j = 0; j < trk.entryCount; j++) {
                                            if (((MovieModel.Sample) trk.entries.get(j)).keyFrame == 1) {
                                                writeInt(1 + j);
                                                cnt++;
                                            }
                                        }

                                        writeValueAt(stsspos, cnt);
                                        Log.e("MovFile", "error out");

                                    }
                                    writeBoxSize(stssstartpos);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }
                            //stsc
                            try {
                                long stscstartpos = output.getFilePointer();
                                {
                                    writeInt(0); //size
                                    writeString("stsc");
                                    writeInt(0); //fill verison
                                    // Position of the entry count, written over with cnt after the
                                    // loop.
                                    long stscpos = output.getFilePointer();
                                    MovieModel.Track trk = getTrack(type);

                                    writeInt(trk.entryCount);
                                    int cnt = 0;
                                    int oldChunk = -1;
                                    // Each entry from writeSample() is its own chunk, so a row is
                                    // written only when the samples-per-chunk value changes.
                                    // Chunks of 512, 512 and 256 samples give rows (1, 512, 1) and
                                    // (3, 256, 1), and the count is patched to 2.
                                    for (int j = 0; j < trk.entryCount; j++) {
                                        if (oldChunk != ((MovieModel.Sample) trk.entries.get(j)).sampleCount) {
                                            writeInt(1 + j);
                                            writeInt(((MovieModel.Sample) trk.entries.get(j)).sampleCount);
                                            writeInt(1);
                                            oldChunk = ((MovieModel.Sample) trk.entries.get(j)).sampleCount;
                                            cnt++;
                                        }
                                    }
                                    writeValueAt(stscpos, cnt);
                                }
                                writeBoxSize(stscstartpos);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            try {
                                // stsz lists per-sample sizes, derived as each chunk's byte size
                                // divided by its sample count.
                                long stszstartpos = output.getFilePointer();
                                {
                                    writeInt(0); //size
                                    writeString("stsz");
                                    writeInt(0); //fill verison
                                    MovieModel.Track trk = getTrack(type);
                                    boolean fixedSampleSize = true;
                                    int oldSize = -1;
                                    int totalSize = 0;
                                    // Checks whether every chunk has the same per-sample size and
                                    // sums the samples. Audio chunks of 1024 bytes with sampleSize
                                    // 2 give 512 samples of 2 bytes each; totalSize is a sample
                                    // count, not a byte count.
                                    for (int j = 0; j < trk.entryCount; j++) {
                                        int sizeNow = (int) ((MovieModel.Sample) trk.entries.get(j)).size / ((MovieModel.Sample) trk.entries.get(j)).sampleCount;
                                        if (oldSize != -1 && oldSize != sizeNow) {
                                            fixedSampleSize = false;
                                        }
                                        totalSize += ((MovieModel.Sample) trk.entries.get(j)).sampleCount;
                                        oldSize = sizeNow;
                                    }
                                    // Variable sizes: sample size 0 signals a table, followed by
                                    // the count and one size per entry; video frames of 5000, 4000
                                    // and 5000 bytes are written as those three values.
                                    if (!fixedSampleSize) {
                                        writeInt(0);
                                        writeInt(totalSize);
                                        for (int j = 0; j < trk.entryCount; j++) {
                                            writeInt((int) ((MovieModel.Sample) trk.entries.get(j)).size / ((MovieModel.Sample) trk.entries.get(j)).sampleCount);
                                        }
                                    } else {
                                        // Fixed size: one size and the total count, no table.
                                        // entries.get(0) exists because finish() only calls
                                        // writeTrack() for tracks with entryCount above 0.
                                        writeInt((int) ((MovieModel.Sample) trk.entries.get(0)).size / ((MovieModel.Sample) trk.entries.get(0)).sampleCount); //sample
                                        writeInt(totalSize); //count
                                    }
                                }
                                writeBoxSize(stszstartpos);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }


                            //stco
                            try {
                                // stco gives one 32-bit absolute file offset per chunk, taken from
                                // the positions writeSample() recorded before writing each chunk.
                                long stcostartpos = output.getFilePointer();
                                {
                                    writeInt(0); //size
                                    writeString("stco");
                                    writeInt(0); //fill verison
                                    MovieModel.Track trk = getTrack(type);

                                    writeInt(trk.entryCount); //count

                                    for (int j = 0; j < trk.entryCount; j++) {
                                        writeInt((int) ((MovieModel.Sample) trk.entries.get(j)).offset);
                                    }
                                }

                                writeBoxSize(stcostartpos);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Sizes close from the inside out: stbl here, then minf, mdia and trak,
                        // each measured from its own start to the current end.
                        writeBoxSize(stblSampleTable);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    writeBoxSize(minfstartpos);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                writeBoxSize(mdiaStartPos);
            } catch (IOException e) {
                e.printStackTrace();
            }
            writeBoxSize(trackStartPos);
        } catch (IOException e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Back-patches a box size: it remembers the current end, seeks to the box start, writes the
     * distance as a big-endian int and seeks back so writing continues at the end. The distance
     * includes the 4-byte size field itself: a box started at 100 with the pointer at 160 gets
     * size 60. The start must point at a zero placeholder written earlier, or four bytes of real
     * data are overwritten.
     */
    private static void writeBoxSize(long startpos) {
        try {
            long curpos = output.getFilePointer();
            Log.e("MovFile", "curpos:" + curpos);
            output.seek(startpos);

            writeInt((int) (curpos - startpos));

            output.seek(curpos);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like writeBoxSize() but writes a given value at the given position, used to replace
     * placeholder entry counts once the real count is known; the pointer returns to the end
     * afterwards.
     */
    private static void writeValueAt(long startpos, int value) {
        try {
            long curpos = output.getFilePointer();
            Log.e("MovFile", "curpos:" + curpos);
            output.seek(startpos);

            writeInt(value);

            output.seek(curpos);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes two big-endian bytes, high byte first; every multi-byte field in the boxes uses this
     * order.
     */
    private static void writeShort(short value) {
        byte[] hold = new byte[2];
        hold[0] = (byte) (value >>> 8);
        hold[1] = (byte) (value >>> 0);
        try {
            output.write(hold, 0, 2);
        } catch (IOException e) {
            e.printStackTrace();
            writeFailed = true;
        }
    }

    /**
     * Writes the first arrayLen bytes of the array, so the caller must supply at least that many.
     */
    private static void writeBytes(byte[] arrayOfByte, int arrayLen) {
        try {
            output.write(arrayOfByte, 0, arrayLen);
        } catch (IOException e) {
            e.printStackTrace();
            writeFailed = true;
        }
    }

    /**
     * Packs a four-character code into an int with the first character in the high byte, so
     * writeInt(fourCC("vide")) writes the same four bytes as writeString("vide"). Only the low
     * byte of each char is kept, and any string not exactly four long gives 0.
     */
    private static int fourCC(String code) {
        if (code.length() == 4) {
            int n = 0;
            for (int i = 0; i < code.length(); i++) {
                n = (n << 8) + (code.charAt(i) & 0xFF);
            }
            return n;
        }
        return 0;
    }

    /**
     * Writes a hdlr box. trackType 0 gives the data handler used inside minf; 1 gives the video
     * media handler and any other value the sound handler, so writeTrack() can pass its type
     * straight through.
     */
    private void writeHandler(int trackType) {
        try {
            long hdlrstartpos = output.getFilePointer();
            String hdlrName;
            int hAttr;
            int hHandler;
            if (trackType == 0) { //dataref
                hAttr = fourCC("dhlr");
                hHandler = fourCC("url ");
                hdlrName = "DataHandler";
            } else {
                // With container 1 the component type is written as 0; otherwise as mhlr.
                hAttr = movieInfo.container == 1 ? 0 : fourCC("mhlr");
                if (trackType == 1) { //Video
                    hHandler = fourCC("vide");
                    hdlrName = "VideoHandler";
                } else { //Sound handler
                    hHandler = fourCC("soun");
                    hdlrName = "SoundHandler";
                }
            }

            writeInt(0); //size
            writeString("hdlr");
            writeInt(0); //fill verison

            writeInt(hAttr); //component type
            writeInt(hHandler); //component subtype
            writeInt(0); //reservd
            writeInt(0); //reservd
            writeInt(0); //reservd
            /* Name of Handler */
            writeByte((byte) hdlrName.length());
            // The name is length-prefixed: one length byte, then the characters, so VideoHandler
            // takes 13 bytes.
            writeBytes(hdlrName.getBytes(), hdlrName.length());
            writeBoxSize(hdlrstartpos);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one chunk of media data to mdat and records it. The low 15 bits of key choose the
     * track, 2 for video and 3 for audio, and bit 0x8000 marks a video key frame. Returns false
     * without writing when len is 0 or the track number is unknown; otherwise returns true, even
     * when the write itself failed, in which case writeFailed is set.
     */
    private boolean writeSample(byte[] data, int len, int key) {
        int trackKey = key & 0x7fff;
        if (len == 0)
            return false;
        MovieModel.Track trk;
        if (trackKey == 2) { //video track
            trk = movieInfo.videoTrack;
        } else if (trackKey == 3) { //audio track
            trk = movieInfo.audioTrack;
        } else {
            return false;
        }
        int sampleCount = 1;
        // Audio has sampleSize 2 from open(), so a 1024-byte chunk holds 512 samples; video has
        // sampleSize 0 and counts one sample per chunk. A len smaller than sampleSize gives 0
        // samples.
        if (trk.sampleSize > 0) {
            sampleCount = len / trk.sampleSize;
        }
        try {
            MovieModel.Sample sample = new MovieModel.Sample();
            // Taken before the data is written, so it points at the chunk's first byte; stco later
            // stores it as an int.
            sample.offset = (int) output.getFilePointer();
            sample.sampleCount = sampleCount;
            sample.size = len;
            if (trackKey == 2) { //video
                if ((key & 0x8000) > 0)
                    sample.keyFrame = 1;
                else
                    sample.keyFrame = 0;
                // Any key frame sets keyFrameFlag, which decides whether writeTrack() writes an
                // stss box.
                if (sample.keyFrame == 1)
                    trk.keyFrameFlag = 1;
            }
            // entryCount counts chunks and sampleCount counts samples; finish() and writeTrack()
            // rely on both.
            trk.entryCount++;
            trk.sampleCount += sampleCount;
            trk.entries.add(sample);
            movieInfo.movieSize += len;
            output.write(data, 0, len);
        } catch (IOException e) {
            e.printStackTrace();
            writeFailed = true;
        }
        return true;
    }

    /**
     * Writes four big-endian bytes, high byte first.
     */
    private static void writeInt(int i) {
        byte[] hold = new byte[4];
        hold[0] = (byte) (i >>> 24);
        hold[1] = (byte) (i >>> 16);
        hold[2] = (byte) (i >>> 8);
        hold[3] = (byte) (i >>> 0);
        try {
            output.write(hold, 0, 4);
        } catch (IOException e) {
            e.printStackTrace();
            writeFailed = true;
        }
    }

    /**
     * Writes strheader.length() bytes of the default-charset encoding; for the ASCII codes used
     * here that is one byte per character, so four-character codes take four bytes.
     */
    private static void writeString(String strheader) {
        byte[] hold = strheader.getBytes();
        try {
            output.write(hold, 0, strheader.length());
        } catch (IOException e) {
            e.printStackTrace();
            writeFailed = true;
        }
    }

    /**
     * Maps 1 to the video track and 2 to the audio track, and returns null for anything else. This
     * numbering differs from writeSample(), which uses 2 for video and 3 for audio.
     */
    private MovieModel.Track getTrack(int trackType) {

        MovieModel.Track trackRet = null;

        if (trackType == 1)//videotrk
        {
            trackRet = movieInfo.videoTrack;
        } else if (trackType == 2)//audiotrk
        {
            trackRet = movieInfo.audioTrack;
        }

        return trackRet;
    }

    /**
     * Public entry for media data. Bit 0x10 of keyflags selects video, otherwise the data is
     * audio, and any nonzero low four bits mark a key frame: 0x11 is a video key frame, 0x10 a
     * video non-key frame, 0x00 audio. Always returns 0; whether writeSample() accepted the data
     * is not passed on.
     */
    public final int writeFrame(byte[] frame, int len, int keyflags) {

        int key = keyflags & 0xf;
        if ((keyflags & 0x10) > 0) {
            writeSample(frame, len, key > 0 ? 0x8002 : 2);    //video sample
        } else {
            writeSample(frame, len, key > 0 ? 0x8003 : 3);  //audio sample
            // Adds every audio len passed in; a zero len that writeSample() rejected adds nothing.
            movieInfo.audioBytes += len;
        }
        return 0;
    }

    /**
     * Must run before open(), which writes into options and movieInfo; calling it again discards
     * all recorded entries.
     */
    public final void init() {
        movieInfo = new MovieModel.MovieInfo();
        movieInfo.audioTrack = new MovieModel.Track();
        movieInfo.videoTrack = new MovieModel.Track();
        options = new MovieModel.WriterOptions();
    }

    /**
     * Completes the file. totalTime is in microseconds: the video timescale becomes 1,000,000 and
     * the movie duration totalTime / 1000 in a 1000-unit timescale. It derives track timings,
     * patches the mdat size, writes moov after the media data, closes the stream, and returns
     * false when any write failed or closing threw. width and height go into the video track
     * header and sample entry.
     */
    public final boolean finish(long totalTime, int width, int height) {
        // The divisors are kept at 1 or more, so a recording without video samples, or one stopped
        // within its first millisecond (totalTime 0), is still patched and closed.
        int nFrameRateQ100 = (int) (1000000 / Math.max(1, totalTime / Math.max(1, movieInfo.videoTrack.sampleCount)));
        // The logged frame value: 10,000,000 microseconds over 300 frames is 33,333 per frame, and
        // 1,000,000 / 33,333 gives 30. It is only logged.
        Log.e("MovFile", "FRate:" + nFrameRateQ100 + "." + (nFrameRateQ100 % 100) + ",ARate:" + 8000 + ",Audioidx " + movieInfo.audioTrack.sampleCount + ",VideoIdx:" + movieInfo.videoTrack.sampleCount + ",MovSize:" + movieInfo.movieSize);

        {
            // Seconds since 1904-01-01, as mvhd, tkhd and mdhd expect; 2082844800 s lie before 1970.
            movieInfo.createTime = (int) (System.currentTimeMillis() / 1000 + 2082844800L);

            // Milliseconds, matching the movie timescale 1000 set below before mvhd is written.
            movieInfo.duration = (int) (totalTime / 1000);

            movieInfo.videoTrack.width = (short) width;
            movieInfo.videoTrack.height = (short) height;

            movieInfo.videoTrack.timeScale = 1000000;
            // With timeScale 1,000,000 the inner divisor is 1, so this is totalTime /
            // sampleCount. For example 10,000,000 and 300 samples give 33,333 ticks per sample.
            movieInfo.videoTrack.sampleDuration = (int) (totalTime / (1000000 / movieInfo.videoTrack.timeScale) / Math.max(1, movieInfo.videoTrack.sampleCount));

            movieInfo.audioTrack.width = 0;
            movieInfo.audioTrack.height = 0;
            // One audio tick per PCM sample at 8000 Hz, so 80,000 audio samples give a duration of
            // 10 seconds.
            movieInfo.audioTrack.timeScale = 8000;
            movieInfo.audioTrack.sampleDuration = 1;

            //patch the mdat box size
            writeBoxSize(movieInfo.mdatOffset);

            long moovPos;
            try {
                // moov starts exactly where mdat ends, because the mdat size was just patched from
                // this same pointer position; nothing may be written between that patch and this
                // point.
                moovPos = output.getFilePointer();
                {
                    writeInt(0); //Movie box size will be inserted with back-patching
                    writeString("moov");
                    {
                        movieInfo.timeScale = 1000;

                        // generate global structure
                        if (movieInfo.videoTrack.entryCount > 0) {
                            // Duration in the track's own timescale: 300 frames of 33,333 ticks
                            // give 9,999,900 ticks.
                            movieInfo.videoTrack.duration = movieInfo.videoTrack.sampleCount * movieInfo.videoTrack.sampleDuration;
                            movieInfo.videoTrack.createTime = movieInfo.createTime;
                            // Video is track 1 and audio track 2, which is why mvhd's next track
                            // ID is 3.
                            movieInfo.videoTrack.trackId = 1;
                        }

                        if (movieInfo.audioTrack.entryCount > 0) {
                            movieInfo.audioTrack.duration = movieInfo.audioTrack.sampleCount * movieInfo.audioTrack.sampleDuration;
                            movieInfo.audioTrack.createTime = movieInfo.createTime;
                            movieInfo.audioTrack.trackId = 2;
                        }

                        //MOVIE HEADER
                        writeInt(0x6c);
                        // Size 0x6c is 108 bytes: seven words up to duration, the rate, volume and
                        // reserved short, two reserved words, the 36-byte matrix, six zero words
                        // and the next track ID.
                        writeString("mvhd");
                        writeInt(0); //fill bits;
                        writeInt(movieInfo.createTime); //create time
                        writeInt(movieInfo.createTime); //create time
                        writeInt(movieInfo.timeScale); //timescale
                        writeInt(movieInfo.duration); //duration
                        // 1.0 in 16.16 fixed point; the volume after it is 1.0 in 8.8.
                        writeInt(0x10000); //preferred rate
                        writeShort((short) 0x100); //preferred volume
                        writeShort((short) 0); //res
                        writeInt(0);
                        writeInt(0);
                        writeInt(0x00010000);
                        writeInt(0x0);
                        writeInt(0x0);
                        writeInt(0x0);
                        writeInt(0x00010000);
                        writeInt(0x0);
                        writeInt(0x0);
                        writeInt(0x0);
                        writeInt(0x40000000);
                        writeInt(0x0);
                        writeInt(0x0);
                        writeInt(0x0);
                        writeInt(0x0);
                        writeInt(0x0);
                        writeInt(0x0);
                        writeInt(3); //nextTrackID

                        // The video trak is written before the audio one; a track with no entries
                        // gets no trak at all.
                        if (movieInfo.videoTrack.entryCount > 0)
                            writeTrack(1);
                        if (movieInfo.audioTrack.entryCount > 0)
                            writeTrack(2);
                    }

                    writeBoxSize(moovPos);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            output.close();
            // writeFailed is set only by the write helpers and writeSample(); an IOException from
            // getFilePointer or seek in the box code is printed but does not change the result.
            return !writeFailed;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts a new file and must follow init(). It fixes the format choices, creates or truncates
     * the file, writes ftyp, an 8-byte placeholder box and an mdat header with a zero size, and
     * leaves the pointer at the start of mdat's data for writeFrame(). Returns false only when the
     * file cannot be opened.
     */
    public final boolean open(String filename) {
        options.chunkSize = bufferSize;
        options.paddingA = 0;
        options.paddingB = 0;
        // container 1 picks the free placeholder box, a zero hdlr component type and the longer
        // video sample entry; videoCodec 1 picks mjpa and leaves avc1 out of ftyp.
        movieInfo.container = 1;
        movieInfo.videoCodec = 1;
        movieInfo.flags = 1;
        movieInfo.audioCodec = 2;
        movieInfo.videoTrack.sampleSize = 0;
        // Each audio sample is 2 bytes (16-bit mono), so writeSample() divides audio chunk sizes
        // by 2; video sampleSize 0 means one sample per chunk.
        movieInfo.audioTrack.sampleSize = 2;
        try {
            outputFile = new File(filename);
            // Mode rw creates the file when it is missing; failure to open returns false before
            // anything is written.
            output = new RandomAccessFile(outputFile, "rw");
            writeFailed = false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        //File StartPos
        try {
            output.setLength(0); // an older, longer file of that name must not stay behind moov
            long pos = output.getFilePointer();
            Log.e("MovFile", "pos:" + pos);
            {
                writeInt(0); //box size :  will be inserted later
                writeString("ftyp");
                {
                    //ftyp
                    writeString("isom");
                    // Major brand isom and minor version 0x200, followed by the compatible brand
                    // list.
                    writeInt(0x200);
                    //compatible brands
                    writeString("isom");
                    writeString("iso2");
                    if (movieInfo.videoCodec == 2)
                        writeString("avc1");

                    {
                        writeString("mp41");
                    }

                }
            }
            // With videoCodec 1 the ftyp box is 28 bytes: 8 of header, 8 of major brand and
            // version, and three compatible brands.
            writeBoxSize(pos);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // prepare mdat
        writeInt(8);  //boxsize
        // An empty box of size 8, its header only: free for container 1, wide otherwise.
        writeString((movieInfo.container == 1 ? "free" : "wide"));
        try {
            // mdatOffset is the position of the mdat size field, which finish() patches with the
            // distance to the end of the last sample.
            movieInfo.mdatOffset = output.getFilePointer();
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeInt(0); //mdat size, patched in finish()
        // Everything writeFrame() writes from here on is the mdat payload, until finish() writes
        // moov.
        writeString("mdat");

        movieInfo.samplesPerChunk = 1024;

        return true;
    }

}
