/*
 * Drives MainActivity through the first-start consent dialog, the location and GPS prompts, the
 * periodic status updates against a StkCamera server, and the back-key exit. setUp binds a freshly
 * created ReceivedDvrDataService for each test. launch() builds the activity and keeps its
 * controller, so tearDown can pause, stop, close the video surface and destroy any activity a test
 * left alive, and then stop the service's receive work and the camera. The package-visible static
 * helpers set shared Android and SDK state. runUntil advances wall time and looper time together,
 * because camera traffic arrives on real threads.
 */
package com.pelvevio.xiamen.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.eltavo.StkCamSDK.IOCTLAPIs;
import com.eltavo.stkcamviewer.VideoView;
import com.eltavo.stubcam.StkCamera;
import com.pelvevio.xiamen.dvr.base.AppManager;
import com.pelvevio.xiamen.dvr.baseApplication.BaseApplication;
import com.pelvevio.xiamen.dvr.service.ReceivedDvrDataService;
import com.pelvevio.xiamen.dvr.utils.PrefUtils;

import java.io.File;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The launcher screen: first start prompts, the one-second status tick, double back to exit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ReceivedDvrDataService service;
    private StkCamera camera;
    private ActivityController<MainActivity> controller;
    /**
     * Its finish throws. Once registered with AppManager, it halts the exit sequence at the point
     * where all activities are finished, so the test process keeps running.
     */
    private final Activity stopper = new Activity() {
        @Override
        public void finish() {
            throw new IllegalStateException("exit path reached");
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = bindService();
    }

    @After
    public void tearDown() {
        // Unregistered every time, even in tests that never added it, so it cannot halt a later
        // test's exit path.
        AppManager.getAppManager().removeActivity(stopper);
        // isDestroyed skips activities a test already destroyed itself, as
        // firstStartShowsPolicyAndRemembersOk does.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop();
            // Called after stop and before destroy, the order in which Android reports the surface
            // gone.
            closeSurface(controller.get().videoView);
            controller.destroy();
        }
        if (camera != null) {
            // Only when a camera was started: the receive thread stops first, avapiStop runs only
            // if login succeeded (getResLogin() == 0), and the server stops last.
            service.stopRecThread();
            if (BaseApplication.getIntance().getResLogin() == 0) service.avapiStop();
            camera.stop();
        }
    }

    /** The app's service, created on the first bind as Android does. */
    static ReceivedDvrDataService bindService() {
        Application app = RuntimeEnvironment.getApplication();
        // Created before its binder is registered, so every bind made during the test receives
        // this instance.
        ReceivedDvrDataService service = Robolectric.buildService(ReceivedDvrDataService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReceivedDvrDataService.class), service.onBind(null));
        return service;
    }

    /** The stand-in STK camera on 127.0.0.1, a free TCP and UDP port, where the SDK connects. */
    static StkCamera stkCamera(File sd) throws Exception {
        StkCamera camera = new StkCamera(sd);
        IOCTLAPIs.m_ip = "127.0.0.1";
        // The value returned by start(0) becomes the SDK's TCP port.
        IOCTLAPIs.m_tcpport = String.valueOf(camera.start(0));
        // Port 0 gets a free UDP port from the OS; the socket is closed and only its number is
        // kept.
        try (DatagramSocket free = new DatagramSocket(0)) {
            IOCTLAPIs.m_udpport = String.valueOf(free.getLocalPort());
        }
        return camera;
    }

    /**
     * The window's surface goes as the screen stops, as Android reports it to the video view
     * (Robolectric makes no surface): its display and audio threads end.
     */
    static void closeSurface(VideoView video) {
        // A null view is ignored, so tearDown still works when no video view was found.
        if (video != null) video.surfaceDestroyed(video.getHolder());
    }

    /** The phone joined to the network ssid, or to none (null). */
    static void wifi(String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // "<unknown ssid>" is the text Android reports for the SSID when not connected.
        shadowOf(wm.getConnectionInfo()).setSSID(ssid == null ? "<unknown ssid>" : ssid);
        NetworkInfo net = ShadowNetworkInfo.newInstance(ssid == null ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, ssid == null ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        // When disconnected there is no active network at all, while the Wi-Fi entry by type stays
        // present but marked disconnected.
        shadowOf(cm).setActiveNetworkInfo(ssid == null ? null : net);
    }

    /** Lets the app run (real time and main looper together) until done, at most 10 s. */
    static void runUntil(Callable<Boolean> done) throws Exception {
        // The deadline is 10 s of wall time; each round adds 20 ms of sleep and 20 ms of looper
        // time, so there are at most about 500 rounds.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            // Checked before each wait, so a condition that is never met fails with "timed out"
            // instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static Dialog dialogWith(int viewId) {
        // Returns the first showing dialog whose layout contains viewId, or null when none does.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(viewId) != null) return d;
        }
        return null;
    }

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Drains work that setup posted, such as the first-start dialogs.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartShowsPolicyAndRemembersOk() throws Exception {
        // Permissions granted and GPS on, so the policy dialog is the only prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity a = launch();
        // The consent dialog is recognized by its tv_xieyi link.
        Dialog consent = dialogWith(R.id.tv_xieyi);
        assertEquals(a.getString(R.string.policy_app_text), ((TextView) consent.findViewById(R.id.show_dialog_alert_text)).getText().toString());

        consent.findViewById(R.id.tv_xieyi).performClick();
        Dialog policy = dialogWith(R.id.tv_content);
        assertEquals(a.getString(R.string.zhengce), ((TextView) policy.findViewById(R.id.tv_title)).getText().toString());
        // MainActivity.getString reads the asset stream; length > 100 keeps an empty asset from
        // making the equality pass trivially.
        String asset = MainActivity.getString(app.getAssets().open("yszc.txt"));
        assertTrue(asset.length() > 100);
        assertEquals(asset, ((TextView) policy.findViewById(R.id.tv_content)).getText().toString());
        policy.findViewById(R.id.close_dialog).performClick();
        assertFalse(policy.isShowing());

        consent.findViewById(R.id.btnOK).performClick();
        assertFalse(consent.isShowing());
        // OK stores start_policy as true, which the second launch reads and then shows no consent
        // dialog.
        assertTrue(PrefUtils.getBoolean(a, "start_policy", false));

        controller.pause().stop().destroy();
        // Clears the list of shown dialogs, so dialogWith sees only dialogs from the second
        // launch.
        ShadowDialog.reset();
        launch();
        assertNull(dialogWith(R.id.tv_xieyi));
    }

    @Test
    public void cancelLeavesPolicyToAskAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity a = launch();
        dialogWith(R.id.tv_xieyi).findViewById(R.id.btnCancel).performClick();
        assertNull(dialogWith(R.id.tv_xieyi));
        // Cancel closes the dialog without storing consent, so the next launch asks again.
        assertFalse(PrefUtils.getBoolean(a, "start_policy", false));
    }

    @Test
    public void asksForLocationAndTurningGpsOn() {
        // start_policy true skips the consent dialog, so the permission and GPS prompts come
        // first.
        PrefUtils.setBoolean(app, "start_policy", true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity a = launch();
        // No location permission was granted, so the activity requests both location permissions
        // with request code 102.
        IntentForResult permission = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, permission.intent.getAction());
        assertEquals(102, permission.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                permission.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        // The GPS prompt is found by its btnCancel, and its text must be open_gps_conf.
        Dialog gps = dialogWith(R.id.btnCancel);
        assertEquals(a.getString(R.string.open_gps_conf), ((TextView) gps.findViewById(R.id.show_dialog_alert_text)).getText().toString());
        gps.findViewById(R.id.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(887, settings.requestCode);

        // Even with RESULT_CANCELED the activity checks the provider again: while it is off the
        // dialog stays, and once it is on the dialog closes.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue("still off: asked again", gps.isShowing());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(gps.isShowing());
    }

    @Test
    public void tickShowsDateAndWifiAndFollowsTheCameraAway() throws Exception {
        PrefUtils.setBoolean(app, "start_policy", true);
        // The camera server and the SDK ports are set before launch.
        camera = stkCamera(tmp.newFolder("sd"));
        wifi("TOYOTA_DVR_STK");
        final MainActivity a = launch();
        final View video = a.findViewById(R.id.videoView);
        // Ready when the app has decided the camera is not Amba, the video view is shown and
        // frames have arrived.
        runUntil(() -> !BaseApplication.getIntance().getIsAmba() && video.isShown() && a.videoView.gVideoBuffer.GetSize() > 0);
        // Expected format: four-digit year/month/day, three spaces, then hours:minutes.
        assertTrue(text(a, R.id.real_time).matches("\\d{4}/\\d\\d/\\d\\d   \\d\\d:\\d\\d"));
        assertEquals(a.getString(R.string.wifi_connect_ok), text(a, R.id.wifi_status));

        // With Wi-Fi gone, the conditions show the app switching isAmba to true and hiding the
        // video view.
        wifi(null);
        runUntil(() -> BaseApplication.getIntance().getIsAmba() && !video.isShown());
        assertEquals(a.getString(R.string.wifi_connect_faile), text(a, R.id.wifi_status));

        wifi("TOYOTA_DVR_STK");
        runUntil(() -> !BaseApplication.getIntance().getIsAmba() && video.isShown());
        assertEquals(a.getString(R.string.wifi_connect_ok), text(a, R.id.wifi_status));
        // Clearing the buffer under vLock and then waiting for it to fill proves new frames
        // arrived after reconnecting, not just leftover ones.
        synchronized (a.videoView.vLock) {
            a.videoView.gVideoBuffer.ClearAllForVideo();
        }
        runUntil(() -> a.videoView.gVideoBuffer.GetSize() > 0);
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        PrefUtils.setBoolean(app, "start_policy", true);
        MainActivity a = launch();
        // The same ACTION_DOWN event is sent for both presses.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        a.dispatchKeyEvent(back);
        // The first press only toasts and does not finish the screen.
        assertEquals(a.getString(R.string.click_the_exit_program_again), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // A screen that refuses to close stops the exit path at finishAllActivity, before
        // killProcess and System.exit.
        AppManager.getAppManager().addActivity(stopper);
        try {
            a.dispatchKeyEvent(back);
            // Reached only if the second press did not go down the exit path.
            fail("no exit");
        } catch (IllegalStateException e) {
            assertEquals("exit path reached", e.getMessage());
        }
        // Before the sequence reached the throwing screen, this screen was already finishing and
        // its service connection had been unbound.
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(a.serviceConnection));
    }
}
