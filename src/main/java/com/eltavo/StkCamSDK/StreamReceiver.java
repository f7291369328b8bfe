/*
 * Receives UDP datagrams on a local port, each holding fragments tagged by a 16-bit flag. Flag
 * 28681 fragments are rebuilt in four slots and flag 28682 fragments in two buffers, both keyed by
 * frame number. assembleFrames splits each finished block into packets with 12-byte headers and
 * classifies them as JPEG, H.264 or type 3 data. It pushes them under the supplied locks into
 * videoQueue or dataQueue, and also into frameQueue while camera.recording is set. DispatchThread
 * drains frameQueue into the camera's AVI or MOV recorder. Both threads update camera.stallLevel
 * from idle timers.
 */
package com.eltavo.StkCamSDK;

import com.eltavo.log.Logger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

// 网络流接收器 - 负责接收UDP网络数据包并重组为完整的数据帧
public final class StreamReceiver {

    /**
     * Bound with a 3 s timeout; when pause or stop closes it from the caller's thread, a blocked
     * receive in ReceiveThread fails and the loop carries on.
     */
    private DatagramSocket receiveSocket;  // UDP套接字
    public int port = 15566;         // 本地监听端口
    public String key = "123456789ABCDEF0";
    public String remark = "";

    // 线程管理
    private ReceiveThread receiveThread = null;  // 数据包接收线程
    private DispatchThread dispatchThread = null;    // 帧分发线程

    /**
     * start creates it anew before the threads begin. ReceiveThread adds to it only while
     * recording and DispatchThread takes from its head, both holding queueLock.
     */
    public FrameQueue frameQueue;       // 待分发帧队列

    public Object queueLock = new Object();   // frameQueue 的锁

    public int bufferState;

    // 空闲计时
    public long queueIdleMs;        // 队列空闲时间

    /**
     * Grows in ReceiveThread only while recording is off, and resets when a frame passes the
     * sequence check in that state, so it measures time since the last delivered frame.
     */
    public long receiveIdleMs;      // 接收空闲时间

    // 分片重组槽位
    final int slotCount = 4;
    /**
     * slotSeq holds the frame number being built, with 0 marking a free slot, slotFill holds the
     * bytes received and slotCapacity the buffer length, which is reused when a new frame fits.
     * slotIndex is a shared loop cursor.
     */
    byte[][] slotBuffers = new byte[slotCount][];
    byte[] headerBuf = new byte[16];
    byte[] sideBuf = new byte[16];
    int slotIndex = 0;
    int[] slotFill = new int[slotCount];
    int[] slotSeq = new int[slotCount];
    int[] slotCapacity = new int[slotCount];
    int[] slotExpected = new int[slotCount];
    /**
     * -1 after start means non-key slices are rejected until a key frame arrives, unless a block
     * is numbered 0.
     */
    int lastSeq = -1;
    int videoBufSize = 50 * 1024;
    int audioBufSize = 50 * 1024;
    int frameReady = 0;
    int bufferUsed = 0;
    /**
     * Both keep their values between packets: a packet overwrites only what it recognises, and the
     * sequence check reads both afterwards.
     */
    public int frameType;   // 当前帧类型: 1=JPEG, 2=H.264, 3=另一路数据
    public int nalType;     // H.264 NAL类型标记: 37, 33, 39, 40

    // 双缓冲分片组装
    byte[] fragBuf1 = null;
    /**
     * Each buffer belongs to the frame number in its fragSeq, with 0 meaning free, and is
     * allocated at frameSize + 20 for every new frame.
     */
    int fragFill1 = 0;
    int fragSeq1 = 0;
    byte[] fragBuf2 = null;
    int fragFill2 = 0;
    int fragSeq2 = 0;

    private int startFlag = 0;
    private int initFlag = 0;

    public int syncCount = 0;
    public final int maxLevel = 15;
    public final int minLevel = 5;
    /**
     * Both counters rise together each time a busy 28681 slot is overwritten, and start resets
     * them.
     */
    public int dropCount = 0;           // 丢弃帧统计
    public int recoverCount = 0;

    public boolean running = true;
    
    /**
     * Supplies recording, ready, recordFileType and both recorders, and receives stallLevel, width
     * and height.
     */
    private CameraClient camera;        // 摄像头客户端

    public int frameCount = 0;
    private List pendingList = new ArrayList();
    public FrameQueue videoQueue;     // 视频帧队列
    public FrameQueue dataQueue;      // 类型3的数据队列
    public float frameRate;
    public float bitRate;
    public Object videoLock;  // 视频队列锁
    public Object dataLock;   // 数据队列锁
    /**
     * 构造函数 - 初始化网络流接收器
     * @param port 接收端口号
     * @param playQueue 视频帧队列
     * @param dataQueue 数据队列
     * @param videoLock 视频队列锁
     * @param dataLock 数据队列锁
     * @param camera 摄像头客户端
     */
    public StreamReceiver(int port, FrameQueue playQueue, FrameQueue dataQueue, Object videoLock, Object dataLock, CameraClient camera) {
        // Only stores references, so no socket or thread exists until start. Anything that reads
        // videoQueue or dataQueue must synchronize on these same lock objects, because
        // ReceiveThread adds to the queues while holding them.
        this.videoQueue = playQueue;
        this.dataQueue = dataQueue;
        this.port = port;
        this.initFlag = 1;
        this.camera = camera;
        this.running = Logger.enabled;
        this.videoLock = videoLock;
        this.dataLock = dataLock;
        Logger.print(4, "" + this.videoQueue);
    }

    /**
     * 创建UDP套接字
     * @return 0=成功, -1=失败
     */
    private int openSocket() {
        try {
            // Closing any earlier socket first keeps the port from still being bound when it is
            // opened again. The 3 s timeout makes receive return regularly even with no traffic.
            if (this.receiveSocket != null) {
                this.receiveSocket.close();
                this.receiveSocket = null;
            }
            this.receiveSocket = new DatagramSocket(this.port);
            this.receiveSocket.setSoTimeout(3000);
            this.receiveSocket.setReceiveBufferSize(261120); // 255 * 1024
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.print(3, e.getClass().toString());
            return -1;
        }
    }

    /**
     * 打开套接字, 重置状态并启动接收线程和分发线程
     */
    public final void start() {
        // Does nothing if the port cannot be bound. Otherwise it frees every slot and both 28682
        // buffers and clears the counters and lastSeq. It creates frameQueue before either thread
        // starts, so both threads see the same empty queue.
        if (openSocket() == 0) {
            this.bufferState = 0;
            this.startFlag = 0;
            for (this.slotIndex = 0; this.slotIndex < slotCount; this.slotIndex++) {
                this.slotBuffers[this.slotIndex] = null;
                this.slotFill[this.slotIndex] = 0;
                this.slotSeq[this.slotIndex] = 0;
                this.slotExpected[this.slotIndex] = 0;
                this.slotCapacity[this.slotIndex] = 0;
            }
            this.fragFill1 = 0;
            this.fragSeq1 = 0;
            this.fragFill2 = 0;
            this.fragSeq2 = 0;
            this.frameRate = 0.0F;
            this.bitRate = 0.0F;
            this.dropCount = 0;
            this.recoverCount = 0;
            this.lastSeq = -1;
            this.frameQueue = new FrameQueue();
            this.receiveThread = new ReceiveThread();
            this.receiveThread.start();
            this.dispatchThread = new DispatchThread();
            this.dispatchThread.start();
        }
    }

    /**
     * 暂停接收(关闭套接字)和分发
     */
    public final void pause() {
        // The fields are copied to locals so that a concurrent stop nulling them cannot fail
        // between the check and the call; a blocked receive throws, and the loop then sleeps in
        // its paused branch.
        ReceiveThread receiver = this.receiveThread;
        if (receiver != null) {
            receiver.pauseAndClose();
        }
        DispatchThread dispatcher = this.dispatchThread;
        if (dispatcher != null) {
            dispatcher.pauseLoop();
        }
    }

    /**
     * 重新打开套接字并恢复接收和分发
     */
    public final void resume() {
        ReceiveThread receiver = this.receiveThread;
        if (receiver != null) {
            // If binding fails, the exception is only printed and paused is still cleared.
            receiver.reopenSocket();
        }
        DispatchThread dispatcher = this.dispatchThread;
        if (dispatcher != null) {
            dispatcher.resumeLoop();
        }
    }

    /**
     * 关闭套接字并停止两个线程
     */
    public final void stop() {
        try {
            // Waits 1 s before closing the socket, then stops the receiver before the dispatcher.
            // For each thread, the cleared flag plus the interrupt end any sleep, the
            // InterruptedException is caught inside run, and join blocks until run returns.
            Thread.sleep(1000);
            if (this.receiveSocket != null) {
                this.receiveSocket.close();
                this.receiveSocket = null;
            }
        } catch (Exception e) {
            Logger.print(2, e.toString());
        }
        if (this.receiveThread != null) {
            this.receiveThread.stopLoop();
        }
        if (this.receiveThread != null) {
            try {
                this.receiveThread.interrupt();
                this.receiveThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.receiveThread = null;
        }
        if (this.dispatchThread != null) {
            this.dispatchThread.stopLoop();
        }
        if (this.dispatchThread != null) {
            try {
                this.dispatchThread.interrupt();
                this.dispatchThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.dispatchThread = null;
        }
    }

    // 数据包接收线程
    private final class ReceiveThread extends Thread {
        /**
         * Set by pause, resume and stop on the caller's thread and read by run each pass.
         */
        private boolean running = false;
        private boolean paused = false;
        private long elapsedMs = 0;
        /**
         * lastTickMs is not advanced while paused, so when recording is off the first pass after
         * resume adds the whole pause to receiveIdleMs.
         */
        private long lastTickMs = 0;

        /**
         * 构造函数
         */
        public ReceiveThread() {
            receiveIdleMs = 0L;
        }

        /**
         * 停止接收线程
         */
        public final void stopLoop() {
            this.running = false;
        }

        /**
         * 暂停接收并关闭Socket
         */
        public final void pauseAndClose() {
            this.paused = true;
            if (receiveSocket != null) {
                receiveSocket.close();
                receiveSocket = null;
            }
        }

        /**
         * 重新创建Socket并继续接收
         */
        public final void reopenSocket() {
            try {
                receiveSocket = new DatagramSocket(port);
                receiveSocket.setSoTimeout(3000);
                receiveSocket.setReceiveBufferSize(255 * 1024);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            this.paused = false;
        }

        /**
         * 将组装完成的数据块拆分成帧, 识别类型后放入各队列
         * @param data 完整帧数据缓冲区
         * @param dataLen 帧总大小
         * @param frameSeq 帧序号
         * @param type 帧类型：1=来自28681分片，3=来自28682分片
         */
        private void assembleFrames(byte[] data, int dataLen, int frameSeq, int type) {
            // 拆包成本地 mTempQueue
            FrameQueue mTempQueue = new FrameQueue();
            if (dataLen > data.length) {
                dataLen = data.length;
            }
            int len = 0;
            // Each packet in the block has a 12-byte header: bytes 2–3 hold 8, bytes 4–7 the
            // timestamp and bytes 8–11 the payload size. Parsing stops at the first invalid header
            // or once 12 or fewer bytes remain, and packets already found are kept. Example:
            // dataLen 1012 holding one 1000-byte payload passes, since 1000 ≤ 1012 − 12, and len
            // becomes 1012.
            while (len < dataLen) {
                int remaining = dataLen - len;
                if (remaining <= 12) {
                    break;
                }
                short frameHeader = ByteUtils.readShort(data, len + 2);
                int singleFrameSize = ByteUtils.readInt(data, len + 8);
                int frameTimestamp = ByteUtils.readInt(data, len + 4);

                if (frameHeader != 8 || singleFrameSize <= 0 || singleFrameSize >= dataLen || singleFrameSize > remaining - 12) {
                    break; // data ERROR x_x
                }

                byte[] dataPacket = new byte[singleFrameSize + 12];
                System.arraycopy(data, len, dataPacket, 0, singleFrameSize + 12);
                len += dataPacket.length;
                // 添加到临时队列(保留12字节头)
                if (type != 0) {
                    // Packets are copied whole, header included, and tagged with the caller's
                    // type; the calls in run pass only 1 or 3.
                    FrameQueue.Frame packetFrame = mTempQueue.new Frame(dataPacket.length, (long) frameTimestamp, type);
                    System.arraycopy(dataPacket, 0, packetFrame.data, 0, dataPacket.length);
                    mTempQueue.frames.add(packetFrame);
                }
            }
            // 帧头类型识别
            int frameCount = mTempQueue.count();
            for (int i = 0; i < frameCount; i++) {
                boolean inSequence = true;
                FrameQueue.Frame frameItem = mTempQueue.peekHead();
                mTempQueue.removeHead();
                byte[] framePacketData = frameItem.data;
                int size = frameItem.length;
                int packetType = frameItem.type;
                int tempLength = size - 12;

                // 设置帧类型和NAL标记; 无法识别时沿用上一帧的类型
                if (packetType == 3) {
                    StreamReceiver.this.frameType = packetType;
                } else if ((framePacketData[12] & 255) == 255 && (framePacketData[13] & 255) == 216) {
                    StreamReceiver.this.frameType = 1;
                } else if (framePacketData[12] == (byte) 0 && framePacketData[13] == (byte) 0 && framePacketData[14] == (byte) 0 && framePacketData[15] == (byte) 1) {
                    StreamReceiver.this.frameType = 2;
                    if ((framePacketData[16] & 31) == 5) {
                        StreamReceiver.this.nalType = 37;
                    } else if ((framePacketData[16] & 31) == 1) {
                        StreamReceiver.this.nalType = 33;
                    } else if ((framePacketData[16] & 31) == 7 && tempLength < 100) {
                        StreamReceiver.this.nalType = 39;
                    } else if ((framePacketData[16] & 31) == 8 && tempLength < 100) {
                        StreamReceiver.this.nalType = 40;
                    }
                }

                // H.264 帧序号校验: 丢弃不连续的非关键帧
                if (StreamReceiver.this.frameType == 2) {
                    if (StreamReceiver.this.nalType == 37) {
                        StreamReceiver.this.lastSeq = frameSeq;
                    } else if (StreamReceiver.this.nalType != 39 && StreamReceiver.this.frameType != 40 && StreamReceiver.this.nalType == 33) {
                        if (StreamReceiver.this.lastSeq + 1 != frameSeq) {
                            inSequence = false;
                        } else {
                            StreamReceiver.this.lastSeq++;
                        }
                    }
                }

                // Outside recording, each accepted frame resets the receive idle timer and clears
                // stallLevel; during recording only DispatchThread updates stallLevel.
                if (inSequence) {
                    if (StreamReceiver.this.camera.recording) {
                        // 放入待分发队列, 由分发线程消费
                        synchronized (StreamReceiver.this.queueLock) {
                            // Header bytes 4–7 read big-endian, the same value as
                            // ByteUtils.readInt(data, 4).
                            int timestamp = ((frameItem.data[4] & 255) << 24) | ((frameItem.data[5] & 255) << 16) | ((frameItem.data[6] & 255) << 8) | ((frameItem.data[7] & 255) << 0);
                            StreamReceiver.this.frameQueue.addFrame(frameItem.data, frameItem.length - 12, timestamp, StreamReceiver.this.frameType);
                        }
                    } else {
                        receiveIdleMs = 0;
                        StreamReceiver.this.camera.stallLevel = 0;
                    }

                    // 类型3进数据队列, 其余进视频队列
                    if (StreamReceiver.this.frameType == 3) {
                        synchronized (StreamReceiver.this.dataLock) {
                            int timestamp = ((frameItem.data[4] & 255) << 24) | ((frameItem.data[5] & 255) << 16) | ((frameItem.data[6] & 255) << 8) | ((frameItem.data[7] & 255) << 0);
                            StreamReceiver.this.dataQueue.addFrame(frameItem.data, frameItem.length - 12, timestamp, StreamReceiver.this.frameType);
                        }
                    } else {
                        synchronized (StreamReceiver.this.videoLock) {
                            // For a JPEG frame, up to three of the oldest waiting frames are
                            // dropped; with five waiting, two remain before the new frame is
                            // added.
                            if (StreamReceiver.this.frameType == 1 && StreamReceiver.this.videoQueue.count() > 1) {
                                // 清理播放队列
                                for (int i2 = 0; i2 < 3; i2++) {
                                    StreamReceiver.this.videoQueue.removeHead();
                                }
                            }
                            int timestamp = ((frameItem.data[4] & 255) << 24) | ((frameItem.data[5] & 255) << 16) | ((frameItem.data[6] & 255) << 8) | ((frameItem.data[7] & 255) << 0);
                            StreamReceiver.this.videoQueue.addFrame(frameItem.data, frameItem.length - 12, timestamp, StreamReceiver.this.frameType);
                            // JPEG帧: 解析宽高(高16位为宽, 低16位为高)
                            if (StreamReceiver.this.frameType == 1) {
                                // Example: a result of 83886800 is 1280 << 16 | 720, giving 1280
                                // by 720; the shift is arithmetic, so a width of 32768 or more
                                // comes out negative.
                                int frameSize = CameraClient.parseFrameSize(frameItem.data, frameItem.length);
                                StreamReceiver.this.camera.width = (~65535 & frameSize) >> 16;
                                StreamReceiver.this.camera.height = frameSize & 65535;
                            }
                        }
                    }
                }
            }
        }

        /**
         * 检查分片头中的偏移与长度是否位于收到的数据包和帧缓冲区范围内
         */
        private boolean fragmentFits(int offset, int count, int fragOffset, int fragLen, int frameSize) {
            // The payload starts 20 bytes past offset, so it must end within the count bytes
            // received, and fragOffset + fragLen must fit in a buffer of frameSize + 20. The
            // frameSize cap and the long sum prevent int overflow. Example: with count 1400 and
            // offset 0, a fragLen of 1380 passes and 1381 fails.
            return fragOffset >= 0 && fragLen >= 0 && frameSize > 0
                    && frameSize <= Integer.MAX_VALUE - 20
                    && offset + 20 <= count && fragLen <= count - offset - 20
                    && (long) fragOffset + fragLen <= (long) frameSize + 20;
        }

        /**
         * 接收线程主循环 - 接收UDP包并按分片组装帧
         */
        @Override
        public final void run() {
            // One buffer is reused for every datagram because each fragment is copied out before
            // the next receive; a larger datagram is truncated to fit.
            byte[] recvBuf = new byte[1500];  // MTU buffer
            this.lastTickMs = System.currentTimeMillis();
            this.running = true;

            int count = 0;
            while (this.running) {
                try {
                    if (this.paused) {
                        Thread.sleep(100);
                        continue;
                    }

                    DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
                    // Three seconds without data throws SocketTimeoutException, which is caught
                    // below, so the idle timer still advances.
                    receiveSocket.receive(packet);
                    count = packet.getLength();

                    // Fragments sit back to back: a 2-byte flag and a 2-byte size, then for the
                    // two known flags the length at 4, the offset in the frame at 8, the frame
                    // number at 12, the frame size at 16 and the payload from 20. Fragments with
                    // other flags are skipped by their size.
                    if (count >= 20) {
                        // 解析UDP包中的多个分片
                        int offset = 0;
                        while (offset < count) {
                            short flag = ByteUtils.readShort(recvBuf, offset);
                            short size = ByteUtils.readShort(recvBuf, offset + 2);
                            // readShort returns sizes of 32768 and above as negative, which ends
                            // parsing of this datagram.
                            if (size < 0) {
                                break;
                            }
                            if (flag == 28682) {
                                int fragOffset = ByteUtils.readInt(recvBuf, offset + 8);
                                int fragLen = ByteUtils.readInt(recvBuf, offset + 4);
                                int frameNum = ByteUtils.readInt(recvBuf, offset + 12);
                                int frameSize = ByteUtils.readInt(recvBuf, offset + 16);
                                // A fragment out of range is skipped by its size, and the rest of
                                // the datagram is still parsed.
                                if (!fragmentFits(offset, count, fragOffset, fragLen, frameSize)) {
                                    offset += (4 + size);
                                    continue;
                                }

                                // 双缓冲分片组装
                                if (frameNum == fragSeq1) {
                                    System.arraycopy(recvBuf, (offset) + 20, fragBuf1, fragOffset, fragLen);
                                    fragFill1 += fragLen;
                                    if (fragFill1 >= frameSize) {
                                        fragFill1 = 0; fragSeq1 = 0;
                                        assembleFrames(fragBuf1, frameSize, frameNum, 3);
                                    }
                                } else if (frameNum == fragSeq2) {
                                    System.arraycopy(recvBuf, (offset) + 20, fragBuf2, fragOffset, fragLen);
                                    fragFill2 += fragLen;
                                    if (fragFill2 >= frameSize) {
                                        fragFill2 = 0; fragSeq2 = 0;
                                        assembleFrames(fragBuf2, frameSize, frameNum, 3);
                                    }
                                } else {
                                    // 新帧，选择空槽或覆盖小帧
                                    if (fragSeq1 == 0) {
                                        fragSeq1 = frameNum; fragBuf1 = new byte[frameSize + 20];
                                        System.arraycopy(recvBuf, (offset) + 20, fragBuf1, fragOffset, fragLen);
                                        fragFill1 = fragLen;
                                        if (fragFill1 >= frameSize) { fragFill1 = 0; fragSeq1 = 0; assembleFrames(fragBuf1, frameSize, frameNum, 3); }
                                    } else if (fragSeq2 == 0) {
                                        fragSeq2 = frameNum; fragBuf2 = new byte[frameSize + 20];
                                        System.arraycopy(recvBuf, (offset) + 20, fragBuf2, fragOffset, fragLen);
                                        fragFill2 = fragLen;
                                        if (fragFill2 >= frameSize) { fragFill2 = 0; fragSeq2 = 0; assembleFrames(fragBuf2, frameSize, frameNum, 3); }
                                    } else {
                                        // 两槽都占用 → 覆盖小帧槽位
                                        if (fragFill2 > fragFill1) {
                                            fragSeq1 = frameNum; fragBuf1 = new byte[frameSize + 20];
                                            System.arraycopy(recvBuf, (offset) + 20, fragBuf1, fragOffset, fragLen);
                                            fragFill1 = fragLen;
                                        } else {
                                            fragSeq2 = frameNum; fragBuf2 = new byte[frameSize + 20];
                                            System.arraycopy(recvBuf, (offset) + 20, fragBuf2, fragOffset, fragLen);
                                            fragFill2 = fragLen;
                                        }
                                    }
                                }
                            } else if (flag == 28681) {
                                int fragOffset = ByteUtils.readInt(recvBuf, offset + 8);
                                int fragLen = ByteUtils.readInt(recvBuf, offset + 4);
                                int frameNum = ByteUtils.readInt(recvBuf, offset + 12);
                                int frameSize = ByteUtils.readInt(recvBuf, offset + 16);
                                if (!fragmentFits(offset, count, fragOffset, fragLen, frameSize)) {
                                    offset += (4 + size);
                                    continue;
                                }

                                // 多槽位分片组装
                                int assembled = 0;

                                // The first slot already building this frame number gets the
                                // fragment, and it is freed before assembleFrames once its byte
                                // count reaches frameSize.
                                slotIndex = 0;
                                while (slotIndex < slotCount) {
                                    if (frameNum == slotSeq[slotIndex]) {
                                        System.arraycopy(recvBuf, (offset) + 20, slotBuffers[slotIndex], fragOffset, fragLen);
                                        slotFill[slotIndex] += fragLen;
                                        if (slotFill[slotIndex] >= frameSize) {
                                            slotFill[slotIndex] = 0; slotSeq[slotIndex] = 0;
                                            assembleFrames(slotBuffers[slotIndex], frameSize, frameNum, 1);
                                        }
                                        assembled = 1;
                                        break;
                                    }
                                    slotIndex++;
                                }
                                if (assembled == 0) {
                                    // 找空槽
                                    int usedSlot = 0;
                                    slotIndex = 0;
                                    // Otherwise the first free slot starts the frame, and its
                                    // buffer is reallocated only if frameSize + 20 exceeds the
                                    // slot's capacity.
                                    while (slotIndex < slotCount) {
                                        if (slotSeq[slotIndex] == 0) {
                                            slotSeq[slotIndex] = frameNum;
                                            int newCap = frameSize + 20;
                                            if (newCap > slotCapacity[slotIndex]) { slotBuffers[slotIndex] = new byte[newCap]; slotCapacity[slotIndex] = newCap; }
                                            System.arraycopy(recvBuf, (offset) + 20, slotBuffers[slotIndex], fragOffset, fragLen);
                                            slotFill[slotIndex] = fragLen;
                                            if (slotFill[slotIndex] >= frameSize) { slotFill[slotIndex] = 0; slotSeq[slotIndex] = 0; assembleFrames(slotBuffers[slotIndex], frameSize, frameNum, 1); }
                                            else { slotExpected[slotIndex] = frameSize; }
                                            usedSlot = 1;
                                            break;
                                        }
                                        slotIndex++;
                                    }
                                    if (usedSlot == 0) {
                                        // 无空位 → 覆盖帧号最小的槽位
                                        int minSeq = slotSeq[0]; int minSlot = 0; slotIndex = 1;
                                        while (slotIndex < slotCount) { if (minSeq > slotSeq[slotIndex]) { minSeq = slotSeq[slotIndex]; minSlot = slotIndex; } slotIndex++; }
                                        slotSeq[minSlot] = frameNum;
                                        int newCap2 = frameSize + 20;
                                        if (newCap2 > slotCapacity[minSlot]) { slotBuffers[minSlot] = new byte[newCap2]; slotCapacity[minSlot] = newCap2; }
                                        System.arraycopy(recvBuf, (offset) + 20, slotBuffers[minSlot], fragOffset, fragLen);
                                        slotFill[minSlot] = fragLen; slotExpected[minSlot] = frameSize;
                                        dropCount++; recoverCount++;
                                    }
                                }
                            }
                            offset += (4 + size); // 4字节分片头 + 分片长度
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 连接超时检测
                if (!StreamReceiver.this.camera.recording) {
                    // Each pass adds the time since the previous pass, so one 3 s timeout alone
                    // lifts receiveIdleMs to about 3000 and stallLevel to 2; only a delivered
                    // frame brings both back to 0.
                    this.elapsedMs = System.currentTimeMillis() - this.lastTickMs;
                    this.lastTickMs = System.currentTimeMillis();
                    receiveIdleMs += this.elapsedMs;
                    if (receiveIdleMs > 1500 && receiveIdleMs < 3000) {
                        StreamReceiver.this.camera.stallLevel = 1;
                    } else if (receiveIdleMs >= 3000) {
                        StreamReceiver.this.camera.stallLevel = 2;
                    }
                }
            }
        }
    }

    /**
     * 分发线程 - 从待分发队列取帧交给摄像头客户端的录像器
     */
    private final class DispatchThread extends  Thread {
        private boolean running = false;
        private boolean paused = false;
        private long lastTickMs = 0;
        private long elapsedMs = 0;
        /**
         * 构造函数
         */
        public DispatchThread() {
            // Clears the shared queueIdleMs for the new thread.
            queueIdleMs = 0;
        }
        /**
         * 停止分发线程
         */
        public final void stopLoop() {
            this.running = false;
        }

        public final void pauseLoop() {
            this.paused = true;
        }

        public final void resumeLoop() {
            this.paused = false;
        }

        /**
         * 分发线程主循环 - 取帧分发; 队列空闲超过1.5秒时重复分发上一帧
         */
        @Override
        public final void run() {
            this.running = true;
            // lastFrame lasts across passes so it can be written again when the queue runs dry.
            FrameQueue.Frame lastFrame = null;
            this.lastTickMs = System.currentTimeMillis();
            while (this.running) {
                try {
                    // Elapsed time is measured on every pass, including the 100 ms sleeps, but it
                    // is added to queueIdleMs only when the queue is empty during recording.
                    this.elapsedMs = System.currentTimeMillis() - this.lastTickMs;
                    this.lastTickMs = System.currentTimeMillis();
                    if (this.paused || !StreamReceiver.this.camera.recording) {
                        Thread.sleep(100);
                    } else {
                        FrameQueue.Frame frame;
                        // Peek and remove run in one lock hold, so ReceiveThread cannot add
                        // between them; on an empty queue both do nothing and frame is null.
                        synchronized (StreamReceiver.this.queueLock) {
                            frame = StreamReceiver.this.frameQueue.peekHead();
                            StreamReceiver.this.frameQueue.removeHead();
                        }
                        if (frame == null) {
                            queueIdleMs += this.elapsedMs;
                            // After 1.5 s without frames, the last frame is written again on each
                            // pass, at roughly one copy every 30 ms.
                            if (queueIdleMs > 1500 && lastFrame != null) {
                                int tempFrameSize = lastFrame.length;
                                byte[] tempFrameData = new byte[tempFrameSize];
                                System.arraycopy(lastFrame.data, 0, tempFrameData, 0, lastFrame.length);
                                if (lastFrame.type == 3) {
                                    // recordFileType 0 selects aviRecorder; any other value
                                    // selects movRecorder, with 32 passed for type 3 frames and 16
                                    // for all others.
                                    if (StreamReceiver.this.camera.recordFileType == 0) {
                                        StreamReceiver.this.camera.aviRecorder.writeAudioFrame(tempFrameData, tempFrameSize);
                                    } else {
                                        StreamReceiver.this.camera.movRecorder.writeFrame(tempFrameData, tempFrameSize, 32);
                                    }
                                } else {
                                    if (StreamReceiver.this.camera.recordFileType == 0) {
                                        StreamReceiver.this.camera.aviRecorder.writeVideoFrame(tempFrameData, tempFrameSize);
                                    } else {
                                        StreamReceiver.this.camera.movRecorder.writeFrame(tempFrameData, tempFrameSize, 16);
                                    }
                                }
                                Thread.sleep(30);
                            }
                            // These thresholds, 1.8 s and 2.9 s, differ from the 1.5 s and 3 s
                            // that ReceiveThread uses outside recording.
                            if (queueIdleMs > 1800 && queueIdleMs < 2900) {
                                StreamReceiver.this.camera.stallLevel = 1;
                            } else if (queueIdleMs >= 2900) {
                                StreamReceiver.this.camera.stallLevel = 2;
                            }
                        }
                        else {
                            // The recorder gets a fresh copy, so lastFrame.data stays as it was
                            // received for later repeats.
                            queueIdleMs = 0;
                            lastFrame = frame;
                            StreamReceiver.this.camera.stallLevel = 0;

                            int tempFrameSize = lastFrame.length;
                            byte[] tempFrameData = new byte[tempFrameSize];
                            System.arraycopy(frame.data, 0, tempFrameData, 0, frame.length);
                            if (lastFrame.type == 3) {
                                if (StreamReceiver.this.camera.recordFileType == 0) {
                                    StreamReceiver.this.camera.aviRecorder.writeAudioFrame(tempFrameData, tempFrameSize);
                                } else {
                                    StreamReceiver.this.camera.movRecorder.writeFrame(tempFrameData, tempFrameSize, 32);
                                }
                            }
                            else {
                                if (StreamReceiver.this.camera.recordFileType == 0) {
                                    StreamReceiver.this.camera.aviRecorder.writeVideoFrame(tempFrameData, tempFrameSize);
                                } else {
                                    StreamReceiver.this.camera.movRecorder.writeFrame(tempFrameData, tempFrameSize, 16);
                                }
                            }
                        }
                        // Once ready is set, this pass clears it and recording, so later passes
                        // sleep and ReceiveThread stops feeding frameQueue.
                        if (StreamReceiver.this.camera.ready) {
                            StreamReceiver.this.camera.recording = false;
                            StreamReceiver.this.camera.ready = false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
