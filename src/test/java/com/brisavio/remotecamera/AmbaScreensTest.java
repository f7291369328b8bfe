package com.brisavio.remotecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.brisavio.stubcam.AmbaCamera;
import com.pelvevio.xiamen.dvr.AmbaSDFileActivity;
import com.pelvevio.xiamen.dvr.R;
import com.pelvevio.xiamen.dvr.VideoActivity;
import com.pelvevio.xiamen.dvr.dao.AmbaMediaInfoBean;
import com.pelvevio.xiamen.dvr.service.ReceivedDvrDataService;
import com.pelvevio.xiamen.dvr.utils.IntenetUrl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Amba jobs through ReceivedDvrDataService and AmbaSDFileActivity as the app joins them, on
 * the camera Wi-Fi, against the stand-in camera on 127.0.0.1:7878/8787.
 */
@RunWith(RobolectricTestRunner.class)
public class AmbaScreensTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AmbaCamera camera;
    private ServiceController<ReceivedDvrDataService> service;
    private ReceivedDvrDataService svc;
    private ActivityController<AmbaSDFileActivity> controller;
    private AmbaSDFileActivity screen;
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

    @Before
    public void connect() throws Exception {
        assertEquals("127.0.0.1", IntenetUrl.HOST);
        Context app = RuntimeEnvironment.getApplication();
        // Marks the Wi-Fi network as connected, which is what LinkWifi.isWifiConn reads.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Gives the connection an SSID, which getSSIDByNetWorkId returns when no saved network has
        // the connection's id.
        shadowOf(info).setSSID("TOYOTA_DVR_01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Gives external storage 65536 blocks, half of them free and available, so free-space
        // checks have figures to read.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 16, 1 << 15, 1 << 15);
        // The card holds 8 MiB (8 << 20 = 8388608 bytes); serviceSettingsCalls checks its reported
        // capacity against this figure.
        camera = new AmbaCamera(tmp.newFolder("sd"), 8L << 20);
        camera.start(7878, 8787);
        service = Robolectric.buildService(ReceivedDvrDataService.class).create();
        svc = service.get();
        // Records every channel event as {channelType, param} for await to read.
        svc.setAmbaReturnMainListener(new ReceivedDvrDataService.ambaReturnMainListener() {
            @Override
            public void onChannelEvent(int channelType, Object param, String... begin) {
                events.add(new Object[]{channelType, param});
            }
        });
        svc.startSession();
        // The session is taken as open only once event 23 arrives carrying a positive integer.
        assertTrue((Integer) await(23) > 0);
        // Makes the screen's bindService get this running service's binder instead of starting a
        // second service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, ReceivedDvrDataService.class), svc.onBind(null));
    }

    @After
    public void disconnect() {
        // controller is set only by tests that opened the screen.
        if (controller != null) controller.pause().stop().destroy();
        service.destroy();
        camera.stop();
    }

    private Object await(int id) throws InterruptedException {
        // Each poll waits up to 5 s, and the wait starts again after every event that does not
        // match. Events with other ids are thrown away, so a later await cannot see them.
        for (Object[] e; (e = events.poll(5, TimeUnit.SECONDS)) != null; ) {
            if ((Integer) e[0] == id) return e[1];
        }
        throw new AssertionError("no event " + id);
    }

    private void waitUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Checks the condition first, then runs the main looper's posted work, so replies that
        // reach the UI thread are applied; gives up 5 s after the start.
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private ListView files() {
        return (ListView) screen.findViewById(R.id.sd_file_list);
    }

    private String name(int row) {
        return ((AmbaMediaInfoBean) files().getAdapter().getItem(row)).getFilename();
    }

    /** Opens the screen on its normal-recordings tab and waits for the listing. */
    private void open(final int rows) throws Exception {
        controller = Robolectric.buildActivity(AmbaSDFileActivity.class).setup();
        screen = controller.get();
        // A non-null adapter alone is not enough, because the listing arrives later; the row count
        // shows that the reply has been applied.
        waitUntil(() -> files().getAdapter() != null && files().getAdapter().getCount() == rows);
    }

    /** Taps a row, then an entry of its menu (normal tab: play, download, open, delete, delsd, delallsd). */
    private void menu(int row, int entry) {
        // Opens the row's menu dialog, picks the entry from that dialog's list, then idles so the
        // work the choice posts runs.
        files().performItemClick(null, row, row);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Entry 0 sorts names ascending and entry 1 descending, as the asserts in listByTypeThenSort
     * check.
     */
    private void sort(int entry) {
        screen.findViewById(R.id.btnSort).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, entry, entry);
    }

    private void ok() {
        // Confirms the newest dialog, then idles so the confirmed action runs.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listByTypeThenSort() throws Exception {
        open(2);
        // Drops the events from opening the screen, so the await below matches the guard tab's
        // reply.
        events.clear();
        screen.findViewById(R.id.guard_file).performClick();
        await(268435458);
        // the reply reaches the shown list only on the UI thread, with its notification
        assertEquals(files().getAdapter().getCount(), files().getCount());
        // The guard tab lists the single file whose name contains _EVE_.
        waitUntil(() -> files().getAdapter().getCount() == 1 && name(0).contains("_EVE_"));
        screen.findViewById(R.id.photo_file).performClick();
        // The photo tab lists two _PHO_ files.
        waitUntil(() -> files().getAdapter().getCount() == 2 && name(0).contains("_PHO_"));
        sort(1);
        assertTrue(name(0).compareTo(name(1)) > 0);
        sort(0);
        assertTrue(name(0).compareTo(name(1)) < 0);
    }

    @Test
    public void downloadWithProgressThenCancel() throws Exception {
        open(2);
        final File local = new File(Environment.getExternalStorageDirectory(), "DCIM/DVR/" + name(1));
        menu(1, 1);
        // Entry 1 downloads the file; event 513 must carry a non-negative integer.
        assertTrue((Integer) await(513) >= 0);
        // The row is marked as downloaded only after the copy is complete, and the next line
        // checks that the local length matches the camera's.
        waitUntil(() -> ((AmbaMediaInfoBean) files().getAdapter().getItem(1)).getFilesize().endsWith("Downloaded"));
        assertEquals(camera.file(AmbaCamera.SD + "NORMAL/" + name(1)).length(), local.length());

        // Slows the camera down, so that the next download is still running when it is cancelled.
        camera.rate = 16 * 1024;
        final File partial = new File(local.getParent(), name(0));
        events.clear();
        menu(0, 1);
        await(513);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.down_progress).isShown());
        // Cancelling from the progress dialog asks for confirmation first; once confirmed, event
        // 48 carries msg_id 1287 and the partial local file is removed.
        ShadowDialog.getLatestDialog().findViewById(R.id.down_btn_ok).performClick();
        ok();
        assertEquals(1287, new JSONObject((String) await(48)).getInt("msg_id"));
        waitUntil(() -> !partial.exists());

        menu(0, 1);
        await(513);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Cancels straight through the service while the screen's progress dialog is open; the
        // dialog must close once event 48 is handled on the UI thread.
        svc.cancelGetFile(AmbaCamera.SD + "NORMAL/" + name(0));
        await(48);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
    }

    @Test
    public void playRemoteAndLocalCopies() throws Exception {
        open(2);
        menu(0, 0);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        // Playing a camera file starts VideoActivity with the file's http URL under /SD0/NORMAL/.
        assertEquals("http://127.0.0.1/SD0/NORMAL/" + name(0), play.getStringExtra("videoPath"));

        final File local = new File(Environment.getExternalStorageDirectory(), "DCIM/DVR/" + name(0));
        menu(0, 1);
        waitUntil(() -> local.length() == camera.file(AmbaCamera.SD + "NORMAL/" + name(0)).length());
        waitUntil(() -> ((AmbaMediaInfoBean) files().getAdapter().getItem(0)).getFilesize().endsWith("Downloaded"));
        // Entry 2 plays the local copy, so the path passed on is the downloaded file's.
        menu(0, 2);
        assertEquals(local.getPath(), shadowOf(screen).getNextStartedActivity().getStringExtra("videoPath"));
        // Entry 4 deletes only the local copy and takes "Downloaded" off the row's size label.
        menu(0, 4);
        ok();
        assertFalse(local.exists());
        assertFalse(((AmbaMediaInfoBean) files().getAdapter().getItem(0)).getFilesize().contains("Downloaded"));

        menu(1, 1);
        waitUntil(() -> ((AmbaMediaInfoBean) files().getAdapter().getItem(1)).getFilesize().endsWith("Downloaded"));
        // Entry 5 also removes the local copy of row 1 and clears its label.
        menu(1, 5);
        ok();
        waitUntil(() -> !new File(local.getParent(), name(1)).exists()
                && !((AmbaMediaInfoBean) files().getAdapter().getItem(1)).getFilesize().contains("Downloaded"));
    }

    @Test
    public void deleteOnCameraOneThenBatch() throws Exception {
        open(2);
        String gone = name(0);
        // Entry 3 deletes the file on the camera card, leaving one row.
        menu(0, 3);
        ok();
        waitUntil(() -> files().getAdapter().getCount() == 1);
        assertFalse(camera.file(AmbaCamera.SD + "NORMAL/" + gone).exists());

        // With the card write protected, the camera answers a delete with rval -1 on event 6, and
        // the test restores the normal state afterwards.
        camera.cardState = "write protect";
        events.clear();
        menu(0, 3);
        ok();
        assertEquals(-1, ((JSONObject) await(6)).getInt("rval"));
        camera.cardState = "normal";

        // A long click turns on selection mode, which btnSelAll and btnDelSel need.
        files().getOnItemLongClickListener().onItemLongClick(files(), null, 0, 0);
        screen.findViewById(R.id.btnSelAll).performClick();
        // The batch delete is refused first, to show that a refusal leaves the selection ready for
        // the next try.
        camera.cardState = "write protect";
        screen.findViewById(R.id.btnDelSel).performClick();
        ok();
        assertEquals(-1, ((JSONObject) await(6)).getInt("rval"));
        camera.cardState = "normal";
        screen.findViewById(R.id.btnDelSel).performClick();
        // Backing out of the confirmation must delete nothing.
        ShadowDialog.getLatestDialog().onBackPressed();
        screen.findViewById(R.id.btnDelSel).performClick();
        ok();
        // Once every file is deleted the list is hidden, and the camera folder is empty.
        waitUntil(() -> files().getVisibility() != android.view.View.VISIBLE);
        assertEquals(0, camera.file(AmbaCamera.SD + "NORMAL/").list().length);
        // a refused delete does not stall the next batch, and nothing is deleted twice
        for (Object[] e; (e = events.poll(1, TimeUnit.SECONDS)) != null; ) {
            if ((Integer) e[0] == 6) assertEquals(0, ((JSONObject) e[1]).getInt("rval"));
        }
    }

    @Test
    public void serviceSettingsCalls() throws Exception {
        svc.ambaGetSDStatus();
        // Each service call is followed by an await for the event that carries its reply.
        assertEquals("normal", new JSONObject((String) await(56)).getString("status"));
        svc.formatAmbaSD();
        // After formatting, the reply carries msg_id 4 and the camera's PHOTO folder is empty.
        assertEquals(4, new JSONObject((String) await(3)).getInt("msg_id"));
        assertEquals(0, camera.file(AmbaCamera.SD + "PHOTO/").list().length);
        svc.setAmbaVideoResolution("video_resolution", "HDR 1920x1080 30P 16:9");
        assertEquals(0, ((JSONObject) await(12)).getInt("rval"));
        // The sensitivity set here is what getSensitivity reads back two calls later.
        svc.setSetting("sensitivity=High");
        await(12);
        svc.getSensitivity();
        assertEquals("High", ((JSONObject) await(1)).getString("param"));
        svc.getSplitTime();
        assertEquals("3min", ((JSONObject) await(1)).getString("param"));
        svc.getStartupRecordTime();
        assertEquals("60s", ((JSONObject) await(1)).getString("param"));
        svc.getSettingOptions("split_time");
        assertEquals(3, new JSONObject((String) await(3)).getJSONArray("options").length());
        svc.setPassword("newpass99");
        assertEquals(0, ((JSONObject) await(12)).getInt("rval"));
        svc.startRecord();
        assertTrue(((String) await(51)).contains("\"param\":\"record\""));
        svc.stopRecord();
        await(51);
        svc.getSDNormalCapacity("test");
        // Normal-recording capacity is 70% of the card: 8388608 * 70 / 100 = 5872025 bytes after
        // integer division.
        assertEquals((8L << 20) * 70 / 100, new JSONObject((String) await(57)).getLong("total"));

        File firmware = tmp.newFile("MCU_20240101_V2.0.bin");
        java.nio.file.Files.write(firmware.toPath(), new byte[50000]);
        // Uploads a 50000-byte file and waits for event 514 before flashing it.
        svc.putFile(firmware.getPath(), AmbaCamera.SD + firmware.getName());
        await(514);
        svc.burnFW(AmbaCamera.SD + firmware.getName());
        await(3);
        svc.getDeviceInfo("test");
        // The reported MCU firmware version equals the uploaded file's name without ".bin".
        assertEquals("MCU_20240101_V2.0", ((JSONObject) await(17)).getString("mcu_fw_ver"));
    }
}
