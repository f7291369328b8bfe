/*
 * Runs MainActivity and ReceivedDvrDataService against an AmbaCamera listening on local ports 7878
 * and 8787, and checks what the main screen does once video is live. It covers setting the camera
 * clock, showing resolution and mic state, toggling the mic, saving photos and urgent clips,
 * reporting card faults and low event space, and switching between portrait and landscape layouts.
 * Each test first builds the camera with a card size and then calls launch(), which binds the
 * service and waits for the stream. Later checks wait through runUntil on preferences, texts,
 * toasts and dialogs, since the app answers from background work. tearDown undoes the fields in
 * the reverse of the order they were set.
 */
package com.pelvevio.xiamen.dvr;

import static com.pelvevio.xiamen.dvr.MainActivityTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisavio.streamview.AmbaStreamView;
import com.brisavio.stubcam.AmbaCamera;
import com.pelvevio.xiamen.dvr.baseApplication.BaseApplication;
import com.pelvevio.xiamen.dvr.service.ReceivedDvrDataService;
import com.pelvevio.xiamen.dvr.utils.PrefUtils;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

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
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's Amba jobs against the stand-in camera on 127.0.0.1:7878/8787: the phone on
 * the camera's Wi-Fi, the app's service connecting as MainActivity drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainAmbaJobsTest {

    /**
     * Gives each test a fresh folder for the camera's card, so files written by one test are gone
     * before the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by camera(...), which every test here calls before launch(); tearDown stops it without a
     * null check.
     */
    private AmbaCamera camera;
    /**
     * Set by launch(); stays null when a test fails before it, which is why tearDown checks the
     * service and the controller.
     */
    private ServiceController<ReceivedDvrDataService> service;
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void phoneOnCameraWifi() {
        // Sets everything up before any screen or service exists: start_policy stored as true,
        // both location permissions granted, GPS enabled, and the phone joined to the camera's
        // Wi-Fi name.
        Application app = RuntimeEnvironment.getApplication();
        PrefUtils.setBoolean(app, "start_policy", true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivityTest.wifi("TOYOTA_DVR_AMBA");
    }

    @After
    public void tearDown() {
        // Takes the activity through pause, stop and destroy first, then destroys the service,
        // then stops the camera.
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.destroy();
        camera.stop();
    }

    private void camera(long cardBytes) throws Exception {
        // The card size is in bytes: 8L << 20 is 8,388,608 bytes, and 640L << 10 is 655,360 bytes
        // for the low-space test.
        camera = new AmbaCamera(tmp.newFolder("sd"), cardBytes);
        camera.start(7878, 8787);
    }

    /** Starts the app's service and the launcher screen, and waits for the live stream. */
    private void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ReceivedDvrDataService.class).create();
        // Registered before the activity is built, so a bindService for ReceivedDvrDataService
        // made during setup gets this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReceivedDvrDataService.class), service.get().onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        // Returns once the camera reports a live stream; tests wait again for any state the app
        // fills in later.
        runUntil(() -> camera.isLive());
    }

    private String text(int id) {
        // The id must name a TextView in the layout now shown; after a rotation an id that is
        // absent makes findViewById return null and this throws.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String micPref() {
        // Holds "On" or "Off" once the app has written it; the empty default means it has not yet.
        return PrefUtils.getString(a, "amba.volume.off.on.pref.key", "");
    }

    private boolean shows(int imageId, int drawable) {
        ImageView image = a.findViewById(imageId);
        // Compares pixels, not drawable objects: the ImageView must hold a BitmapDrawable whose
        // bitmap equals the one ReadBitMap decodes for the resource.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(a.ReadBitMap(a, drawable));
    }

    private boolean toast(int text) {
        // Only the latest toast counts, so a toast already replaced by a later one no longer
        // matches.
        return a.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    /** The showing tip dialog with this text, or null. */
    static Dialog dialogSaying(String text) {
        // The list of shown dialogs keeps ones already dismissed, so isShowing filters them out.
        // contentEquals compares characters whatever CharSequence type the TextView holds. The
        // method is static because MainStkJobsTest calls it too.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.show_dialog_alert_text);
            if (d.isShowing() && t != null && text.contentEquals(t.getText())) return d;
        }
        return null;
    }

    /** One command to the camera on a connection of its own; its reply. */
    private static JSONObject ask(Socket s, String request) throws Exception {
        s.getOutputStream().write(request.getBytes("UTF-8"));
        InputStream in = s.getInputStream();
        StringBuilder reply = new StringBuilder();
        // Reads single bytes up to the first '}', so each reply must be one flat JSON object. The
        // loop consumes the closing brace, so it is appended again before parsing.
        for (int c = in.read(); c != '}'; c = in.read()) reply.append((char) c);
        return new JSONObject(reply.append('}').toString());
    }

    private void rotate(int orientation) {
        // Copies the current configuration so only the orientation differs. a is never reassigned,
        // so checks after the change go through the same activity object.
        Configuration c = new Configuration(a.getResources().getConfiguration());
        c.orientation = orientation;
        controller.configurationChange(c);
    }

    @Test
    public void connectSetsTheCameraClockAndShowsResolutionAndMic() throws Exception {
        camera(8L << 20);
        // Another client leaves the camera's clock in 2001.
        try (Socket s = new Socket("127.0.0.1", 7878)) {
            // Bounds each read to 3 s, so a camera that never replies fails the test with a
            // timeout instead of hanging it.
            s.setSoTimeout(3000);
            // The first reply's param is kept as the token and sent with the two later requests on
            // this socket.
            int token = ask(s, "{\"msg_id\":257,\"token\":0}").getInt("param");
            ask(s, "{\"msg_id\":2,\"token\":" + token + ",\"type\":\"camera_clock\",\"param\":\"2001-02-03 04:05:06\"}");
            ask(s, "{\"msg_id\":258,\"token\":" + token + "}");
        }
        // The camera clock is in epoch milliseconds; a value below 10^12 shows the earlier request
        // took effect, since the current time is well above that bound.
        assertTrue(camera.now() < 1000000000000L);

        launch();
        // Resolution text and mic preference both arrive after connect, so the test waits for the
        // pair in one condition.
        runUntil(() -> "720P".equals(text(R.id.resolution_status)) && "On".equals(micPref()));
        // After launch the camera clock must lie within 5,000 ms of the test's clock, which shows
        // the app set it on connecting.
        assertTrue(Math.abs(camera.now() - System.currentTimeMillis()) < 5000);
        assertTrue(shows(R.id.setting_volume, R.drawable.record_open_volume_vertical_));
    }

    @Test
    public void micButtonTurnsTheCameraMicOffAndOn() throws Exception {
        camera(8L << 20);
        launch();
        runUntil(() -> "On".equals(micPref()));
        a.findViewById(R.id.setting_volume).performClick();
        // Taken right after the click, so it is the loading dialog that the click opened; it must
        // close once the camera has answered.
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        runUntil(() -> "Off".equals(micPref()) && !loading.isShowing());
        // Checks the camera's own setting, not only the app's preference and icon.
        assertEquals("Off", camera.setting("micphone"));
        assertTrue(shows(R.id.setting_volume, R.drawable.record_close_volume_vertical_));

        a.findViewById(R.id.setting_volume).performClick();
        runUntil(() -> "On".equals(micPref()));
        assertEquals("On", camera.setting("micphone"));
    }

    @Test
    public void photoAndUrgentRecordingLandOnTheCard() throws Exception {
        camera(8L << 20);
        launch();
        File photos = camera.file(AmbaCamera.SD + "PHOTO/"), events = camera.file(AmbaCamera.SD + "EVENT/");
        // Counts are taken before the clicks, so files already on the card do not matter; each
        // click must add exactly one file.
        int photos0 = photos.list().length, events0 = events.list().length;
        a.findViewById(R.id.take_photo_vertical).performClick();
        runUntil(() -> toast(R.string.tip_snapshot_ok));
        assertEquals(photos0 + 1, photos.list().length);

        a.findViewById(R.id.urgent_record_vertical).performClick();
        runUntil(() -> toast(R.string.urgent_record_ok));
        assertEquals(events0 + 1, events.list().length);
    }

    @Test
    public void badCardShowsItsIconTipAndLogAndBlocksPhotos() throws Exception {
        camera(8L << 20);
        // Set before launch() so the fault is present from the app's first status read.
        camera.cardState = "write protect";
        launch();
        runUntil(() -> dialogSaying(a.getString(R.string.bad_card_tip)) != null);
        // The app keeps the camera's state string unchanged, while the error log spells it with
        // capitals.
        assertEquals("write protect", BaseApplication.getIntance().getAmbaSDStatus());
        assertTrue(shows(R.id.amba_app_status, R.drawable.carderror_vertical));
        File log = new File(Environment.getExternalStorageDirectory(), "errorlog.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("Write Protect"));

        a.findViewById(R.id.take_photo_vertical).performClick();
        // Checked right after the click with no wait, so the photo must be refused during the
        // click itself.
        assertTrue(toast(R.string.tip_sdwrerror));
    }

    /**
     * 20 % of 655,360 bytes is 131,072 bytes of event space.
     */
    @Test
    public void lowEventSpaceShowsTheWarning() throws Exception {
        // 640 KB: the sample event clip fills the 20 % event share.
        camera(640L << 10);
        launch();
        runUntil(() -> dialogSaying(a.getString(R.string.tip_event_full)) != null);
        // The card status stays "normal": the warning concerns event space, not a card fault.
        assertEquals("normal", BaseApplication.getIntance().getAmbaSDStatus());
    }

    @Test
    public void fullScreenRotatesToTheLandscapeLayoutAndBack() throws Exception {
        camera(8L << 20);
        launch();
        // The manifest's portrait, which Robolectric leaves unset (-1) until the app sets it.
        a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        toLandscape();
        // scroll_full exists only in the portrait layout, so its absence shows the landscape
        // layout is in place.
        assertNull(a.findViewById(R.id.scroll_full));
        AmbaStreamView view = a.findViewById(R.id.ambaView);
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
        runUntil(() -> "720P".equals(text(R.id.resolution_mode)));
        // Locks on the first landscape visit; the check at the second visit shows the lock is not
        // kept.
        a.findViewById(R.id.lock_layout).performClick();

        toPortrait();
        assertTrue(a.findViewById(R.id.scroll_full).isShown());
        view = a.findViewById(R.id.ambaView);
        assertTrue(view.isShown() && a.findViewById(R.id.amba_app_status).isShown());
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
        // Back in portrait, the stream and status icon show again and the no-data layout stays
        // hidden.
        assertEquals(View.GONE, a.findViewById(R.id.no_data_layout).getVisibility());
        runUntil(() -> "720P".equals(text(R.id.resolution_status)));

        // The second visit starts unlocked; bars shown when leaving come back shown.
        toLandscape();
        assertTrue(shows(R.id.lock_layout_image, R.drawable.unlock));
        View bars = a.findViewById(R.id.tip_layout), screen = a.findViewById(R.id.screen_full_layout);
        // The first click on the screen hides the tip bars and the second shows them again before
        // leaving, so they leave landscape shown.
        screen.performClick();
        assertEquals(View.GONE, bars.getVisibility());
        screen.performClick();
        toPortrait();
        // Advances the main looper 5 s in portrait, so delayed work posted during the earlier
        // landscape visit has run before the next visit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        toLandscape();
        // Looked up again after the new visit rather than reusing the object from the earlier one.
        bars = a.findViewById(R.id.tip_layout);
        a.findViewById(R.id.screen_full_layout).performClick();
        assertEquals(View.GONE, bars.getVisibility());
        a.findViewById(R.id.screen_full_layout).performClick();
        assertTrue(bars.isShown());
        // With no further clicks, 4 s of main-looper time is enough for the shown bars to hide by
        // themselves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, bars.getVisibility());
    }

    private void toLandscape() {
        // The click only requests landscape; rotate() then applies the matching configuration
        // change, since the request alone changes no configuration here.
        a.findViewById(R.id.scroll_full).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        rotate(Configuration.ORIENTATION_LANDSCAPE);
    }

    private void toPortrait() {
        // Mirrors toLandscape: left_layout requests portrait, then the configuration change is
        // applied.
        a.findViewById(R.id.left_layout).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        rotate(Configuration.ORIENTATION_PORTRAIT);
    }
}
