package com.brisavio.remotecamera.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brisavio.stubcam.AmbaCamera;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The session rules the Amba jobs rest on, through RemoteCam against the stand-in camera on
 * 127.0.0.1: another client holds the session, a broken channel resets, the holder is asked.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteCamTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AmbaCamera camera;
    private RemoteCam cam;
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

    @Before
    public void connect() throws Exception {
        // Each test gets a fresh, empty folder from the TemporaryFolder rule, passed with 8L <<
        // 20, which is 8,388,608.
        camera = new AmbaCamera(tmp.newFolder("sd"), 8L << 20);
        // The ports are not fixed here; they are read back through cmdPort and dataPort below.
        camera.start(0, 0);
        cam = new RemoteCam(RuntimeEnvironment.getApplication());
        cam.setChannelListener(new IChannelListener() {
            @Override
            public void onChannelEvent(int eventID, Object eventParam, String... parms) {
                // Only the id and param are kept; the extra string arguments are dropped.
                events.add(new Object[]{eventID, eventParam});
            }
        }).setConnectivity(RemoteCam.CAM_CONNECTIVITY_WIFI_WIFI).setWifiInfo("TOYOTA_DVR_1", "127.0.0.1");
        cam.setQuerySessionFlag(true);
        // The address and both ports must be set before startSession, because the session is
        // opened on them.
        cam.setWifiIP("127.0.0.1", camera.cmdPort(), camera.dataPort());
        cam.startSession();
        // Blocks until event 23 arrives, and any event queued ahead of it is discarded.
        assertTrue((Integer) await(23) > 0);
    }

    @After
    public void disconnect() {
        cam.reset();
        camera.stop();
    }

    /** The param of the next event with this id, skipping others; fails after 5 s. */
    private Object await(int id) throws InterruptedException {
        // poll returns null once 5 s pass with nothing queued, which ends the loop and fails. Each
        // non-matching event restarts that 5 s wait.
        for (Object[] e; (e = events.poll(5, TimeUnit.SECONDS)) != null; ) {
            if ((Integer) e[0] == id) return e[1];
        }
        throw new AssertionError("no event " + id);
    }

    private JSONObject awaitText(int id) throws Exception {
        // Only for events whose param is a JSON string; any other param fails with
        // ClassCastException.
        return new JSONObject((String) await(id));
    }


    @Test
    public void anotherClientHoldsTheSession() throws Exception {
        cam.stopSession("test");
        assertEquals(0, await(24));
        // While no client holds a session, this raw socket sends its own request on the command
        // port, and the camera answers it with rval 0.
        try (Socket other = new Socket("127.0.0.1", camera.cmdPort())) {
            other.getOutputStream().write("{\"msg_id\":257,\"token\":0}".getBytes());
            InputStream in = other.getInputStream();
            byte[] reply = new byte[100];
            assertTrue(new String(reply, 0, in.read(reply)).contains("\"rval\":0"));
            cam.startSession();
            // Once the other socket holds the session, RemoteCam's start reports -3 on event 23,
            // and the camera sends the holder a query_session_holder message.
            assertEquals(-3, await(23));
            assertTrue(new String(reply, 0, in.read(reply)).contains("query_session_holder"));
            cam.getVideoResolution();
            // A command sent without a session ends in event 129, whose text contains -4.
            assertTrue(((String) await(129)).contains("-4"));
        }
    }

    @Test
    public void brokenChannelResetsAndReconnects() throws Exception {
        camera.stop();
        // The first event after the camera stops must be 132. It is read directly, without the
        // skipping that await does.
        assertEquals(132, ((Integer) (events.poll(5, TimeUnit.SECONDS)[0])).intValue());
        cam.getVideoResolution();
        await(132);
        // The new camera gets a new folder and new ports, so setWifiIP runs again, and reset
        // clears the broken channel before startSession.
        camera = new AmbaCamera(tmp.newFolder("sd2"), 8L << 20);
        camera.start(0, 0);
        cam.setWifiIP("127.0.0.1", camera.cmdPort(), camera.dataPort());
        cam.reset();
        cam.startSession();
        assertTrue((Integer) await(23) > 0);
        cam.getVideoResolution();
        assertEquals("1280x720 30P 16:9", ((JSONObject) await(1)).getString("param"));
    }

    @Test
    public void holderAnswersTheSessionQuery() throws Exception {
        try (Socket other = new Socket("127.0.0.1", camera.cmdPort())) {
            OutputStream out = other.getOutputStream();
            out.write("{\"msg_id\":257,\"token\":0}".getBytes());
            // Another client's request makes the camera ask this client, as holder, through event
            // 40.
            assertTrue(((String) await(40)).contains("query_session_holder"));
            cam.actionQuerySessionHolder();
            // The answer is seen coming back as event 3 with msg_id 1793.
            assertEquals(1793, awaitText(3).getInt("msg_id"));
        }
        // After the other socket closes, no further event may arrive within 100 ms.
        assertNull(events.poll(100, TimeUnit.MILLISECONDS));
    }
}
