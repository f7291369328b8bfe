/*
 * Converts between big-endian bytes and int or short values, most significant byte at the lowest
 * index, with no bounds checks beyond Java's own array indexing.
 */
package com.eltavo.StkCamSDK;

/* 字节转换工具类 - 提供字节与基本类型之间的转换方法 */
public final class ByteUtils {

    // 将字节数组转换为int类型（大端序）
    public static final int readInt(byte[] data, int offset) {
        // Masking each byte with 255 stops sign extension, so bytes 0, 0, 1, 44 give 300.
        return (data[offset + 0] & 255) << 24
                | (data[offset + 1] & 255) << 16
                | (data[offset + 2] & 255) << 8
                | (data[offset + 3] & 255);
    }

    // 将int转换为4字节数组（大端序）
    public static final byte[] intToBytes(int value) {
        byte[] result = new byte[4];
        result[0] = (byte) ((value >> 24) & 255);
        result[1] = (byte) ((value >> 16) & 255);
        result[2] = (byte) ((value >> 8) & 255);
        result[3] = (byte) (value & 255);

        return result;
    }

    // 将字节数组转换为short类型（大端序）
    public static final short readShort(byte[] data, int offset) {
        // The cast back to short turns values of 32768 and above negative, so bytes 255, 254 give
        // -2.
        return (short) ((data[offset + 0] & 255) << 8
                | (data[offset + 1] & 255));
    }
}
