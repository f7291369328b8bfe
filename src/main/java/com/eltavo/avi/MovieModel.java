/*
 * Plain data holders with public fields and no methods. A MovieInfo joins one video Track and one
 * audio Track with values that apply to the whole movie.
 */
package com.eltavo.avi;

import java.util.ArrayList;

/**
 * Holders MovFileWriter fills while it writes a MOV file and reads back in finish().
 */
public final class MovieModel {

    public static final class WriterOptions {
        public int chunkSize;
        public int paddingA;
        public int paddingB;
    }

    // one chunk of samples written by one writeSample call
    public static final class Sample {
        public int offset;
        public int size;
        public int sampleCount;
        public int keyFrame;
    }

    public static final class Track {
        /**
         * A raw list, so the compiler does not check its element type. entryCount is a separate
         * field, and no code here keeps it equal to entries.size().
         */
        public ArrayList entries = new ArrayList();
        public int entryCount;
        public int sampleCount;
        public int sampleSize;
        public int sampleDuration;
        public int timeScale;
        public int duration;
        public int createTime;
        public int trackId;
        public int keyFrameFlag;
        /**
         * Stored as short, so a width or height above 32767 turns negative.
         */
        public short width;
        public short height;
    }

    public static final class MovieInfo {
        public Track videoTrack;
        public Track audioTrack;
        public int container;
        public int videoCodec;
        public int audioCodec;
        public int flags;
        public int createTime;
        public int duration;
        public int timeScale;
        public int samplesPerChunk;
        public int audioBytes;
        /**
         * These are the only long fields, so offsets and sizes beyond Integer.MAX_VALUE fit here.
         */
        public long mdatOffset;
        public long movieSize;
    }
}
