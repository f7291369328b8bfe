/*
 * Runs MainActivity and ReceivedDvrDataService against an StkCamera whose card is a temporary
 * folder, with the phone on the STK Wi-Fi name. It checks photos, urgent clips and mic toggling
 * from the main screen, card formatting after a card error, rebuilt live video after the file
 * list, service settings calls, and thread shutdown on destroy. launch() binds the service and
 * waits for frames, while the last two tests drive the service without any screen. Settings
 * replies are collected as strings in got and consumed one at a time by expect().
 */
package com.pelvevio.xiamen.dvr;

import static com.pelvevio.xiamen.dvr.MainActivityTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.widget.ImageView;

import com.eltavo.stkcamviewer.ListFileActivity;
import com.eltavo.stkcamviewer.MediaBuffer;
import com.eltavo.stubcam.StkCamera;
import com.pelvevio.xiamen.dvr.baseApplication.BaseApplication;
import com.pelvevio.xiamen.dvr.service.ReceivedDvrDataService;
import com.pelvevio.xiamen.dvr.utils.IntenetUrl;
import com.pelvevio.xiamen.dvr.utils.PrefUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's STK jobs and the service's settings calls against the stand-in camera on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class MainStkJobsTest {

    /**
     * Gives each test a fresh folder for the card, so each test starts with its own files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The camera's card root: photos land under N and event clips under E.
     */
    private File sd;
    private StkCamera camera;
    private ReceivedDvrDataService svc;
    private ActivityController<MainActivity> controller;
    private MainActivity a;
    /**
     * Filled by the listener in the settings test, one string per report such as "rectime 180".
     */
    private final List<String> got = new ArrayList<String>();

    @Before
    public void cameraAndWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefUtils.setBoolean(app, "start_policy", true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sd = tmp.newFolder("sd");
        camera = MainActivityTest.stkCamera(sd);
        MainActivityTest.wifi("TOYOTA_DVR_STK");
        // Static fields can carry values from an earlier test, so they are reset. m_recstate
        // starts at 3, so a later wait for 1 passes only once this run's service has set it.
        ReceivedDvrDataService.m_bConnectedOK = false;
        ReceivedDvrDataService.m_recstate = 3;
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // Not destroyed: a service created on the Amba path and switched to STK cannot be
        // (see ReceivedDvrDataService.onDestroy); its STK link is stopped instead.
        if (svc != null) {
            // The recording thread is stopped for every service created; avapiStop runs only under
            // the login condition.
            svc.stopRecThread();
            if (BaseApplication.getIntance().getResLogin() == 0) svc.avapiStop();
        }
        camera.stop();
    }

    private void startService() {
        Application app = RuntimeEnvironment.getApplication();
        svc = Robolectric.buildService(ReceivedDvrDataService.class).create().get();
        // Registered before any activity is built, so a later bindService gets this service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReceivedDvrDataService.class), svc.onBind(null));
    }

    /**
     * The launcher screen; no Amba camera answers, so after 1 s it switches to STK. Returns once
     * live frames reach its VideoView.
     */
    private void launch() throws Exception {
        startService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        // The conditions are joined with &&, so videoView and its buffer are dereferenced only
        // once they are non-null.
        runUntil(() -> ReceivedDvrDataService.m_bConnectedOK && a.videoView != null && a.videoView.gVideoBuffer != null && a.videoView.gVideoBuffer.GetSize() > 0);
    }

    private boolean toast(int text) {
        return a.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    private String volumePref() {
        return PrefUtils.getString(a, "volume.off.on.pref.key", "");
    }

    /** Waits for the settings listener to report this, and takes it off the list. */
    private void expect(final String report) throws Exception {
        // List.remove returns true only when it took a match out, so each call consumes one
        // report. The "gsensor 1" from the set and the one from the get satisfy two separate
        // expects.
        runUntil(() -> got.remove(report));
    }

    @Test
    public void photoUrgentRecordingAndMicFromTheMainScreen() throws Exception {
        launch();
        // Waits for recording state 1 and "volume.on", so the mic click starts from on.
        runUntil(() -> ReceivedDvrDataService.m_recstate == 1 && "volume.on".equals(volumePref()));
        int photos = new File(sd, "N").list().length;
        a.findViewById(R.id.take_photo_vertical).performClick();
        runUntil(() -> toast(R.string.tip_snapshot_ok));
        assertEquals(photos + 1, new File(sd, "N").list().length);

        int events = new File(sd, "E").list().length;
        a.findViewById(R.id.urgent_record_vertical).performClick();
        // The urgent clip is confirmed by the title_file_locked toast and by one more file under
        // E.
        runUntil(() -> toast(R.string.title_file_locked));
        assertEquals(events + 1, new File(sd, "E").list().length);

        a.findViewById(R.id.setting_volume).performClick();
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        runUntil(() -> "volume.off".equals(volumePref()) && !loading.isShowing());
        ImageView mic = a.findViewById(R.id.setting_volume);
        // Compares pixels of the mic icon with the off drawable's decoded bitmap.
        assertTrue(((BitmapDrawable) mic.getDrawable()).getBitmap().sameAs(a.ReadBitMap(a, R.drawable.record_close_volume_vertical_)));
    }

    @Test
    public void cardErrorDialogFormatsTheCard() throws Exception {
        // Set before launch() so the fault is present from the first card check.
        camera.cardError = true;
        launch();
        runUntil(() -> MainAmbaJobsTest.dialogSaying(a.getString(R.string.tip_errorsd)) != null);
        Dialog tip = MainAmbaJobsTest.dialogSaying(a.getString(R.string.tip_errorsd));
        // OK on the tip starts formatting: the tip closes, a loading dialog opens, and the test
        // waits for both the toast and the dismissal.
        tip.findViewById(R.id.btnOK).performClick();
        assertFalse(tip.isShowing());
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        runUntil(() -> toast(R.string.tip_format_ok) && !loading.isShowing());
        // Formatting clears the camera's error flag and leaves N empty.
        assertFalse(camera.cardError);
        assertEquals(0, new File(sd, "N").list().length);
    }

    @Test
    public void leavingTheFileListBringsLiveViewBack() throws Exception {
        launch();
        a.findViewById(R.id.tf_file).performClick();
        IntentForResult list = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ListFileActivity.class.getName(), list.intent.getComponent().getClassName());
        // The file list is opened for a result with request code 3.
        assertEquals(3, list.requestCode);
        // Pauses and stops the main screen as when the list covers it; the buffer in use then is
        // kept for comparison.
        controller.pause().stop();
        final MediaBuffer before = a.videoView.gVideoBuffer;

        // Android delivers activity results before onResume, so the result goes first, then
        // restart and resume.
        shadowOf(a).receiveResult(list.intent, Activity.RESULT_OK, null);
        controller.restart().resume();
        // A different buffer object holding frames shows live view was rebuilt, not just resumed.
        runUntil(() -> a.videoView.gVideoBuffer != before && a.videoView.gVideoBuffer.GetSize() > 0);
    }

    @Test
    public void serviceSettingsCallsReportThroughTheLoadingListener() throws Exception {
        // Set before the service starts, so it works on STK without any activity.
        BaseApplication.getIntance().setIsAmba(false);
        startService();
        // Only the callbacks the checks need record a string; the rest stay empty.
        svc.setShowLoadingListener(new ReceivedDvrDataService.showLoadingListener() {
            public void dismissLoading() {
            }

            public void stkRecTime(int rectime) {
                got.add("rectime " + rectime);
            }

            public void stkGsensor(byte v) {
                got.add("gsensor " + v);
            }

            public void stkGetResolution(int resolution) {
                got.add("resolution " + resolution);
            }

            public void ispVersion(String ispVersion) {
                got.add("isp " + ispVersion);
            }

            public void stkStopCarRecTime(int rectime) {
                got.add("parking " + rectime);
            }

            public void updataPassWordDone() {
                got.add("ap set");
            }

            public void noSDCard(boolean nosd) {
            }

            public void setRecTimeFaile() {
                got.add("stop failed");
            }

            public void setFomSDStopFaile() {
            }

            public void ambaDataRece(int channelType, Object data, String... extra) {
            }
        });
        // Waits for recording state 1 and for the Wi-Fi name read from the camera before sending
        // settings.
        runUntil(() -> ReceivedDvrDataService.m_recstate == 1 && svc.m_wifi_ssid != null);

        // Each set is followed by its get, so the camera's reply confirms the stored value and not
        // just the request.
        svc.getDvrIspVersion();
        expect("isp 1.24r2");
        svc.setGSensor(IntenetUrl.SET_GSENSOR_HEIGHT);
        expect("gsensor 1");
        svc.getGSensor();
        expect("gsensor 1");
        svc.setStopCarRecordTime(IntenetUrl.SET_STOP_CAR_RECORD_TIME_120);
        expect("parking 120");
        svc.getStopCarRecordTime();
        expect("parking 120");

        svc.updataPassword("newpass99");
        expect("ap set");
        svc.getWifiInfo();
        // The password is confirmed by reading the Wi-Fi info back rather than through the
        // listener.
        runUntil(() -> "newpass99".equals(svc.m_wifi_password));
        svc.updataChannel(11);
        expect("ap set");
        svc.getWifiInfo();
        runUntil(() -> svc.m_wifichannel == 11);
        // Changing the channel leaves the new password in place.
        assertEquals("newpass99", svc.m_wifi_password);

        svc.setResolution(2);
        expect("resolution 2");
        // Resolution 2 also shows the setting_720 toast from the service's context.
        assertTrue(ShadowToast.showedToast(svc.getString(R.string.setting_720)));
        svc.setRecTime(180);
        expect("rectime 180");
        svc.getRecTime();
        expect("rectime 180");
        // No setting reported a stop failure at any point.
        assertFalse(got.contains("stop failed"));
    }

    @Test
    public void destroyingTheServiceEndsItsThreadsAndTimer() throws Exception {
        BaseApplication.getIntance().setIsAmba(false);
        // Snapshot of live threads before the service starts, so only threads started afterward
        // are counted.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        startService();
        svc.startVideoThread();
        runUntil(() -> ReceivedDvrDataService.m_bConnectedOK);
        List<Thread> threads = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // getEnclosingClass is the service only for Thread subclasses declared inside it, so
            // other threads are skipped; exactly two such threads must be running.
            if (!before.contains(t) && t.getClass().getEnclosingClass() == ReceivedDvrDataService.class) threads.add(t);
        }
        assertEquals(2, threads.size());
        ReceivedDvrDataService destroyed = svc;
        // Cleared so tearDown does not stop links already ended by onDestroy.
        svc = null; // stopped by onDestroy, not by tearDown
        destroyed.onDestroy();
        assertEquals(null, destroyed.timer);
        for (Thread t : threads) {
            // Each thread gets up to 3 s to end after onDestroy.
            t.join(3000);
            assertFalse(t.isAlive());
        }
    }
}
