package com.brisavio.remotecamera.connectivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.brisavio.stubcam.AmbaCamera;
import com.pelvevio.xiamen.dvr.utils.IntenetUrl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Amba jobs through the RemoteCam calls ReceivedDvrDataService makes, against the stand-in
 * camera on 127.0.0.1, with the event ids and param types the screens read.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteCamTest {

    static {
        System.setProperty("amba.camera.host", "127.0.0.1");
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AmbaCamera camera;
    private RemoteCam cam;
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

    @Before
    public void connect() throws Exception {
        camera = new AmbaCamera(tmp.newFolder("sd"), 8L << 20);
        camera.start(0, 0);
        cam = new RemoteCam(RuntimeEnvironment.getApplication());
        cam.setChannelListener(new IChannelListener() {
            @Override
            public void onChannelEvent(int eventID, Object eventParam, String... parms) {
                events.add(new Object[]{eventID, eventParam});
            }
        }).setConnectivity(RemoteCam.CAM_CONNECTIVITY_WIFI_WIFI).setWifiInfo("TOYOTA_DVR_1", "127.0.0.1");
        cam.setQuerySessionFlag(true);
        cam.setWifiIP("127.0.0.1", camera.cmdPort(), camera.dataPort());
        cam.startSession();
        assertTrue((Integer) await(23) > 0);
    }

    @After
    public void disconnect() {
        cam.reset();
        camera.stop();
    }

    /** The param of the next event with this id, skipping others; fails after 5 s. */
    private Object await(int id) throws InterruptedException {
        for (Object[] e; (e = events.poll(5, TimeUnit.SECONDS)) != null; ) {
            if ((Integer) e[0] == id) return e[1];
        }
        throw new AssertionError("no event " + id);
    }

    private JSONObject awaitText(int id) throws Exception {
        return new JSONObject((String) await(id));
    }

    private JSONArray list(String type) throws Exception {
        cam.getAmbaSDFileList(type);
        JSONObject reply = awaitText(268435458);
        assertEquals(268435458, reply.getInt("msg_id"));
        return reply.getJSONArray("listing");
    }

    @Test
    public void clockResolutionAndMic() throws Exception {
        cam.setAmbaSetting("camera_clock", "2030-01-02 03:04:05");
        JSONObject set = (JSONObject) await(12);
        assertEquals("camera_clock", set.getString("type"));
        cam.takePhoto();
        await(49);
        JSONArray photos = list("photo");
        assertTrue(photos.getJSONObject(photos.length() - 1).getString("starttime").startsWith("2030-01-02 03:0"));

        cam.setVideoResolution("video_resolution", "HDR 1920x1080 30P 16:9");
        assertEquals(0, ((JSONObject) await(12)).getInt("rval"));
        cam.getVideoResolution();
        assertEquals("HDR 1920x1080 30P 16:9", ((JSONObject) await(1)).getString("param"));
        cam.setMicphoneStatusset("micphone", "Off");
        assertEquals(2, ((JSONObject) await(12)).getInt("msg_id"));
        cam.getMicPhoneStatus();
        assertEquals("Off", ((JSONObject) await(1)).getString("param"));
        cam.setMicphoneStatusset("micphone", "Loud");
        assertEquals(-1, ((JSONObject) await(12)).getInt("rval"));
    }

    @Test
    public void photoUrgentAndCardState() throws Exception {
        int events0 = list("event").length();
        cam.takePhoto();
        JSONObject photo = awaitText(49);
        assertEquals(769, photo.getInt("msg_id"));
        assertEquals(0, photo.getInt("rval"));
        cam.urgentRecord();
        JSONObject urgent = awaitText(52);
        assertEquals(517, urgent.getInt("msg_id"));
        assertEquals(0, urgent.getInt("rval"));
        assertEquals(events0 + 1, list("event").length());

        camera.cardState = "write protect";
        cam.getAmbaSDStatus();
        JSONObject status = awaitText(56);
        assertEquals(268435463, status.getInt("msg_id"));
        assertEquals("write protect", status.getString("status"));
        assertEquals("/tmp/SD0/", cam.sdCardDirectory());
        cam.takePhoto();
        assertEquals(-1, awaitText(49).getInt("rval"));
    }

    @Test
    public void spaceCapacityAndListing() throws Exception {
        cam.getTotalDiskSpace();
        JSONObject total = awaitText(15);
        assertEquals(5, total.getInt("msg_id"));
        assertEquals(8 * 1024, total.getInt("param"));
        cam.getSDCapacity("event", "test");
        JSONObject capacity = awaitText(57);
        assertEquals(268435464, capacity.getInt("msg_id"));
        assertEquals((8L << 20) / 5, capacity.getLong("total"));
        assertEquals(capacity.getLong("total") - 4 * AmbaCamera.CLIP_RATE, capacity.getLong("free"));

        assertEquals(2, list("normal").length());
        assertTrue(list("event").getJSONObject(0).getString("filename").contains("_EVE_"));
        JSONObject photo = list("photo").getJSONObject(1);
        assertEquals(String.valueOf(1280 * 720 / 16), photo.getString("filesize"));
    }

    @Test
    public void downloadWithProgressThenCancel() throws Exception {
        JSONObject clip = list("normal").getJSONObject(1);
        String name = clip.getString("filename");
        cam.getFile(AmbaCamera.SD + "NORMAL/" + name);
        assertEquals(AmbaCamera.SD + "NORMAL/" + name, await(512));
        assertEquals(Integer.valueOf(clip.getString("filesize")), await(519));
        int progress;
        while ((progress = (Integer) await(513)) < 100) assertTrue(progress >= 0);
        File local = new File(Environment.getExternalStorageDirectory(), "DCIM/DVR/" + name);
        assertEquals(local.getPath(), await(514));
        assertArrayEquals(Files.readAllBytes(camera.file(AmbaCamera.SD + "NORMAL/" + name).toPath()),
                Files.readAllBytes(local.toPath()));

        camera.rate = 16 * 1024;
        cam.getFile(AmbaCamera.SD + "NORMAL/" + name);
        while ((Integer) await(513) < 5) ;
        cam.cancelGetFile(AmbaCamera.SD + "NORMAL/" + name);
        JSONObject cancel = awaitText(48);
        assertEquals(1287, cancel.getInt("msg_id"));
        assertEquals(0, cancel.getInt("rval"));
        Thread.sleep(200);
        for (Object[] e : events) assertFalse((Integer) e[0] == 514);
        assertTrue(local.length() < clip.getLong("filesize"));
    }

    @Test
    public void deleteOneThenMissing() throws Exception {
        String path = AmbaCamera.SD + "PHOTO/" + list("photo").getJSONObject(0).getString("filename");
        cam.deleteFile(path);
        JSONObject deleted = (JSONObject) await(6);
        assertEquals(1281, deleted.getInt("msg_id"));
        assertEquals(0, deleted.getInt("rval"));
        assertFalse(camera.file(path).exists());
        assertEquals(1, list("photo").length());
        cam.deleteFile(path);
        assertEquals(-1, ((JSONObject) await(6)).getInt("rval"));
    }

    @Test
    public void settingsRecordFirmwareAndLive() throws Exception {
        cam.setSetting("split_time=5min");
        await(12);
        cam.getSplitTime();
        assertEquals("5min", ((JSONObject) await(1)).getString("param"));
        cam.getSensitivity();
        assertEquals("Middle", ((JSONObject) await(1)).getString("param"));
        cam.getStartupRecordTime();
        assertEquals("startup_recordtime", ((JSONObject) await(1)).getString("type"));
        cam.getSettingOptions("sensitivity");
        assertEquals(3, awaitText(3).getJSONArray("options").length());
        cam.setPassword("abc");
        assertEquals(-1, ((JSONObject) await(12)).getInt("rval"));
        cam.setPassword("abcdefgh");
        assertEquals(0, ((JSONObject) await(12)).getInt("rval"));

        cam.startRecord();
        assertTrue(((String) await(51)).contains("\"msg_id\":7,\"type\":\"app_status\",\"param\":\"record\""));
        cam.appStatus();
        assertEquals("record", ((JSONObject) await(1)).getString("param"));
        cam.stopRecord();
        await(51);
        assertEquals(3, list("normal").length());

        File firmware = tmp.newFile("SOC_20240101_V2.0.bin");
        Files.write(firmware.toPath(), new byte[100000]);
        cam.putFile(firmware.getPath(), AmbaCamera.SD + "SOC_20240101_V2.0.bin");
        assertEquals(firmware.getPath(), await(514));
        cam.burnFW(AmbaCamera.SD + "SOC_20240101_V2.0.bin");
        assertEquals(0, awaitText(3).getInt("rval"));
        cam.getDeviceInfo("test");
        JSONObject info = (JSONObject) await(17);
        assertEquals(11, info.getInt("msg_id"));
        assertEquals("SOC_20240101_V2.0", info.getString("soc_fw_ver"));

        cam.startLiveStream();
        assertEquals(IntenetUrl.HOST_PATH_RTSP + "/live", await(1024));
        await(1025);
        assertTrue(camera.isLive());
        cam.stopLiveStream("test");
        await(3);
        assertFalse(camera.isLive());

        cam.formatSD("C:");
        assertEquals(4, awaitText(3).getInt("msg_id"));
        assertEquals(0, list("normal").length() + list("photo").length());
    }

    @Test
    public void anotherClientHoldsTheSession() throws Exception {
        cam.stopSession("test");
        assertEquals(0, await(24));
        try (Socket other = new Socket("127.0.0.1", camera.cmdPort())) {
            other.getOutputStream().write("{\"msg_id\":257,\"token\":0}".getBytes());
            InputStream in = other.getInputStream();
            byte[] reply = new byte[100];
            assertTrue(new String(reply, 0, in.read(reply)).contains("\"rval\":0"));
            cam.startSession();
            assertEquals(-3, await(23));
            assertTrue(new String(reply, 0, in.read(reply)).contains("query_session_holder"));
            cam.getVideoResolution();
            assertTrue(((String) await(129)).contains("-4"));
        }
    }

    @Test
    public void brokenChannelResetsAndReconnects() throws Exception {
        camera.stop();
        assertEquals(132, ((Integer) (events.poll(5, TimeUnit.SECONDS)[0])).intValue());
        cam.getVideoResolution();
        await(132);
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
            assertTrue(((String) await(40)).contains("query_session_holder"));
            cam.actionQuerySessionHolder();
            assertEquals(1793, awaitText(3).getInt("msg_id"));
        }
        assertNull(events.poll(100, TimeUnit.MILLISECONDS));
    }
}
