/*
 * Keeps frames in arrival order in an untyped ArrayList. Frames are added at the tail, and a
 * caller takes the head with peekHead followed by removeHead. The class does no locking, so
 * callers that share a queue across threads synchronize on their own lock object.
 */
package com.eltavo.StkCamSDK;

import java.util.ArrayList;

/* 帧队列管理类 - 用于管理数据帧的队列 */
public final class FrameQueue {
    public ArrayList frames = null;  // 帧队列

    // 帧数据类 - 表示单个数据帧
    public final class Frame {
        public byte[] data = null;  // 帧数据
        public int length = 0;  // 数据长度
        public long timestamp = 0;  // 时间戳
        public int type = 0;  // 帧类型: 1=JPEG, 2=H.264, 3=另一路数据

        // 构造方法
        public Frame(int length, long timestamp, int type) {
            this.data = new byte[length];
            this.length = length;
            this.timestamp = timestamp;
            this.type = type;
        }
    }


    // 构造方法
    public FrameQueue() {
        this.frames = new ArrayList();
    }

    // 移除队列头部帧
    public final void removeHead() {
        if (this.frames.size() > 0) {
            this.frames.remove(0);
        }
    }

    // 添加帧到队列(跳过数据包的12字节头), 类型为0的帧不入队
    public final boolean addFrame(byte[] data, int dataLength, long timestamp, int frameType) {
        if (frameType != 0) {
            Frame frame = new Frame(dataLength, timestamp, frameType);
            // data must hold at least 12 + dataLength bytes; the method returns true even when a
            // type 0 frame is skipped.
            System.arraycopy(data, 12, frame.data, 0, dataLength);
            this.frames.add(frame);
        }
        return true;
    }

    // 查看队列头部帧
    public final Frame peekHead() {
        if (this.frames.size() > 0) {
            return (Frame) this.frames.get(0);
        }
        return null;
    }

    // 获取队列大小
    public final int count() {
        if (this.frames != null) {
            return this.frames.size();
        }
        return 0;
    }

}
