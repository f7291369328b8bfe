/*
 * Opens a TCP connection to a camera at host and remotePort on a background ConnectThread while
 * the calling thread waits in closeStreams, then closes everything. connect uses mode 1, which
 * only checks that TCP connects. connectWithPorts uses mode 0, which also sends a fixed command,
 * listens on localPort for a UDP reply and then sends a closing message. The thread reports only
 * through the volatile state field, which closeStreams polls for up to 5 s, so both public methods
 * block their caller.
 */
package com.eltavo.StkCamSDK;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

// 连接管理类 - 用于建立与IP摄像头的连接
public final class CameraLink {

    private Socket socket;
    private String host;                          // 摄像头IP地址
    public int localPort = 15566;         // 本地端口
    public int remotePort = 5566;         // 远程端口
    public String key = "123456789ABCDEF0";
    public String info = "";
    /**
     * Written only by ConnectThread and polled by closeStreams on another thread, hence volatile;
     * mode 0 with no matching UDP reply leaves it at 0.
     */
    public volatile int state = 0;  // 连接状态: 0=未连接, 1=已连接, -1=失败
    private ConnectThread connectThread = null;

    // 等待连接线程给出结果(最多约5秒), 然后关闭全部连接
    private void closeStreams() {
        // Polls up to 100 times at 50 ms, about 5 s, and stops early once state is 1 or -1. It
        // then closes the UDP socket, output, input and TCP socket in that order. An exception
        // from any close ends the method, and later resources stay as they were.
        int i = 100;
        while (true) {
            try {
                if (i > 0 && this.state == 0) {
                    Thread.sleep(50);
                    i--;
                } else {
                    if (this.udpSocket != null) {
                        this.udpSocket.close();
                        this.udpSocket = null;
                    }
                    if (this.outputStream != null) {
                        this.outputStream.close();
                        this.outputStream = null;
                    }
                    if (this.inputStream != null) {
                        this.inputStream.close();
                        this.inputStream = null;
                    }
                    if (this.socket != null) {
                        this.socket.close();
                        this.socket = null;
                        return;
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    // 建立TCP连接
    private void connectToHost(int mode) {
        this.connectThread = new ConnectThread(mode);
        this.connectThread.start();
    }

    // TCP连接线程类
    private final class ConnectThread extends Thread {
        int mode = 0;

        public ConnectThread(int mode) {
            this.mode = mode;
        }

        @Override
        public final void run() {
            int i;
            boolean answered = false;
            try {
                // The connect may take up to 3 s and reads time out after 1 s; any failure sets
                // state to -1, which ends the wait in closeStreams at once.
                socket = new Socket();
                socket.setSoTimeout(1000);
                socket.connect(new InetSocketAddress(host, remotePort), 3000);
                outputStream = new DataOutputStream(socket.getOutputStream());
                inputStream = new DataInputStream(socket.getInputStream());
            } catch (Exception e) {
                e.printStackTrace();
                state = -1;
                return;
            }

            // 模式1只建立TCP连接
            if (mode == 1) {
                state = 1;
                return;
            } else {
                try {
                    // A failure to send the fixed seven-byte command or to bind localPort is only
                    // printed; a null udpSocket then skips the receive loop, leaving answered
                    // false.
                    outputStream.write(new byte[]{-1, 5, 0, 3, 1, 60, -50});
                    outputStream.flush();

                    // 创建UDP套接字接收连接响应
                    udpSocket = new DatagramSocket(localPort);
                    udpSocket.setSoTimeout(800);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (udpSocket != null) {
                    // Three receive attempts of up to 800 ms each, about 2.4 s in all; a match
                    // sets i to 0, and the i-- after it makes it -1, which ends the loop.
                    i = 3;
                } else {
                    i = 0;
                }

                while (i > 0) {
                    try {
                        byte[] buffer = new byte[32];
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        udpSocket.receive(packet);
                        // A datagram counts only if it has at least 4 bytes and starts with 112
                        // and 9; any other datagram or a timeout uses up an attempt.
                        if (packet.getLength() >= 4 && (buffer[0] & 255) == 112 && (buffer[1] & 255) == 9) {
                            answered = true;
                            i = 0;
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    i--;
                }
            }

            // Only mode 0 reaches here, and the five-byte message goes out whether or not a reply
            // matched.
            if (socket != null) {
                try {
                    outputStream.write(new byte[]{-1, 5, 0, 1, 0});
                    outputStream.flush();
                    Thread.sleep(500);
                } catch (IOException e3) {
                    e3.printStackTrace();
                } catch (InterruptedException e4) {
                    e4.printStackTrace();
                } catch (Exception e5) {
                    e5.printStackTrace();
                }
            }
            // 结束消息发出后才报告成功, closeStreams 才关闭连接
            if (answered) {
                state = 1;
            }
        }
    }

    private DatagramSocket udpSocket;
    private DataOutputStream outputStream;
    private DataInputStream inputStream;

    /**
     * parseInt throws NumberFormatException on a non-numeric port before any thread starts. Mode 1
     * sets state to 1 as soon as TCP connects, so closeStreams closes the new connection almost at
     * once, and state is the only result left.
     */
    public final void connect(String host, String remotePort) {
        this.host = host;
        this.remotePort = Integer.parseInt(remotePort);
        connectToHost(1);
        closeStreams();
    }

    /**
     * In the worst case the thread spends 3 s connecting, about 2.4 s on UDP and 0.5 s sleeping,
     * which is more than the 5 s that closeStreams waits.
     */
    public final void connectWithPorts(String host, String remotePort, String localPort) {
        this.host = host;
        this.remotePort = Integer.parseInt(remotePort);
        this.localPort = Integer.parseInt(localPort);
        connectToHost(0);
        closeStreams();
    }
}
