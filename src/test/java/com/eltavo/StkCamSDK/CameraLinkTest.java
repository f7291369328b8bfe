package com.eltavo.StkCamSDK;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The connect check of the STK path as startStk runs it: an open port lets avInitialize succeed,
 * a refused one makes it return AV_ER_NOT_INITIALIZED, which stops the start.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraLinkTest {

    @Test
    public void refusedConnectionStopsTheStart() throws Exception {
        int closedPort;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            IOCTLAPIs.IOCTL_ConnectUdp_ByAddress("127.0.0.1", String.valueOf(server.getLocalPort()), "");
            assertEquals(AVAPIs.AV_ER_NoERROR, AVAPIs.avInitialize());
            closedPort = server.getLocalPort();
        }
        IOCTLAPIs.IOCTL_ConnectUdp_ByAddress("127.0.0.1", String.valueOf(closedPort), "");
        assertEquals(AVAPIs.AV_ER_NOT_INITIALIZED, AVAPIs.avInitialize());
    }
}
