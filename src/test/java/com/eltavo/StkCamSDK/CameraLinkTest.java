package com.eltavo.StkCamSDK;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The connect check of the STK path: an open port counts as connected, a closed one as failed. */
@RunWith(RobolectricTestRunner.class)
public class CameraLinkTest {

    @Test
    public void connectCheckTellsAnOpenPortFromAClosedOne() throws Exception {
        int closedPort;
        try (ServerSocket server = new ServerSocket(0)) {
            CameraLink link = new CameraLink();
            link.connect("127.0.0.1", String.valueOf(server.getLocalPort()));
            assertEquals(1, link.state);
            closedPort = server.getLocalPort();
        }
        CameraLink refused = new CameraLink();
        refused.connect("127.0.0.1", String.valueOf(closedPort));
        assertEquals(-1, refused.state);
    }
}
