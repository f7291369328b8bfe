package com.brisavio.remotecamera.connectivity;

import com.pelvevio.xiamen.dvr.utils.LogUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The command channel over TCP to the camera's Wi-Fi address (port 7878).
 */
public class SCmdChannelWIFI extends SCmdChannel {

    private static final int CONNECT_TIMEOUT_MS = 3000;

    private String mHost;
    private int mPort;
    private Socket mSocket;

    public SCmdChannelWIFI(IChannelListener listener) {
        super(listener);
    }

    public void setIP(String host, int port) {
        mHost = host;
        mPort = port;
    }

    /**
     * Opens a new connection in place of any old one; blocks up to the connect timeout.
     */
    public boolean connect() {
        reset();
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT_MS);
            mSocket = socket;
            attach(socket.getInputStream(), socket.getOutputStream());
            return true;
        } catch (IOException e) {
            LogUtils.e("SCmdChannelWIFI", "connect " + mHost + ":" + mPort + " failed: " + e);
            return false;
        }
    }

    @Override
    public void reset() {
        super.reset();
        try {
            if (mSocket != null)
                mSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mSocket = null;
    }
}
