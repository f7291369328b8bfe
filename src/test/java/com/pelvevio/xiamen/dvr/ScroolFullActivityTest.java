/*
 * Runs the full-screen viewer under Robolectric against a camera that keeps its files in a
 * temporary sd folder, with the phone's Wi-Fi reporting the camera's SSID. open builds
 * ReceivedDvrDataService and registers its binder, so the activity's bindService reaches that
 * instance, and only then sets up the activity. close tears things down in the reverse order. The
 * tests check three things: toolbar toggling and the lock, the photo, urgent and mic buttons (seen
 * as new files under N and E and a flipped preference), and the screens that the local and camera
 * file buttons start.
 */
package com.pelvevio.xiamen.dvr;

import static com.pelvevio.xiamen.dvr.MainActivityTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.eltavo.stkcamviewer.ListFileActivity;
import com.eltavo.stubcam.StkCamera;
import com.pelvevio.xiamen.dvr.baseApplication.BaseApplication;
import com.pelvevio.xiamen.dvr.service.ReceivedDvrDataService;
import com.pelvevio.xiamen.dvr.utils.PrefUtils;

import java.io.File;
import java.time.Duration;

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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The STK full-screen view against the stand-in camera: toolbars, lock and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class ScroolFullActivityTest {

    /**
     * Each test gets a fresh folder that is deleted afterwards, so the file counts below start
     * from what this test's camera created.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File sd;
    private StkCamera camera;
    /**
     * Kept so close can destroy the service after the activity that is bound to it.
     */
    private ServiceController<ReceivedDvrDataService> service;
    private ActivityController<ScroolFullActivity> controller;
    private ScroolFullActivity a;

    @Before
    public void open() throws Exception {
        sd = tmp.newFolder("sd");
        camera = MainActivityTest.stkCamera(sd);
        MainActivityTest.wifi("TOYOTA_DVR_STK");
        // The flag is static and would carry over from an earlier test. It is reset so the
        // runUntil waits below only pass once this test's service connects.
        ReceivedDvrDataService.m_bConnectedOK = false;
        // The application-wide flag is set to false, the STK branch, which matches the STK camera
        // started above.
        BaseApplication.getIntance().setIsAmba(false);
        service = Robolectric.buildService(ReceivedDvrDataService.class).create();
        // Tells Robolectric to answer a bindService for this ComponentName with this service's
        // binder. Without it the activity's bind would not reach the built service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ReceivedDvrDataService.class), service.get().onBind(null));
        // setup drives the activity through create, start and resume, so its views and click
        // handlers are live before any test runs.
        controller = Robolectric.buildActivity(ScroolFullActivity.class).setup();
        a = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop();
        // The video surface is closed after the activity stops and before it is destroyed.
        MainActivityTest.closeSurface(a.videoView);
        controller.destroy();
        service.destroy();
        // The camera stops last, after the service and the activity that talk to it are gone.
        camera.stop();
    }

    /**
     * Compares the ImageView's current bitmap pixel by pixel with the activity's own ReadBitMap of
     * the resource. The cast throws if the image holds anything but a BitmapDrawable.
     */
    private boolean shows(int imageId, int drawable) {
        ImageView image = a.findViewById(imageId);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(a.ReadBitMap(a, drawable));
    }

    @Test
    public void tapTogglesTheBarsAndLockHoldsThem() {
        View top = a.findViewById(R.id.tip_layout);
        View bottom = a.findViewById(R.id.function_layout);
        View screen = a.findViewById(R.id.screen_full_layout);
        // Taps on the screen toggle both bars together: the first tap hides them and the second
        // shows them again.
        screen.performClick();
        assertFalse(top.isShown() || bottom.isShown());
        screen.performClick();
        assertTrue(top.isShown() && bottom.isShown());

        // Locking swaps the icon to the lock drawable. After that, neither a tap nor 5 s of idle
        // time hides the bars.
        a.findViewById(R.id.lock_layout).performClick();
        assertTrue(shows(R.id.lock_layout_image, R.drawable.lock));
        screen.performClick();
        // The main looper is paused, so delayed posts such as an auto-hide only run when its clock
        // is advanced like this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue("locked: bars stay", top.isShown() && bottom.isShown());

        // Unlocking restores the unlock icon and starts the auto-hide again: after 4 s with no tap
        // both bars are gone.
        a.findViewById(R.id.lock_layout).performClick();
        assertTrue(shows(R.id.lock_layout_image, R.drawable.unlock));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse("4 s later the bars hide", top.isShown() || bottom.isShown());
    }

    @Test
    public void photoUrgentAndMicReachTheCamera() throws Exception {
        // Waits for three things: the connection, some buffered video, and the volume preference
        // reading volume.on. Only then are the icon and the button presses checked.
        runUntil(() -> ReceivedDvrDataService.m_bConnectedOK && a.videoView.gVideoBuffer.GetSize() > 0
                && "volume.on".equals(PrefUtils.getString(a, "volume.off.on.pref.key", "")));
        assertTrue(shows(R.id.setting_volume_image, R.drawable.record_open_volume_vertical_));
        // Counts the photos first. A snapshot must show the snapshot-ok toast and add exactly one
        // file under N.
        int photos = new File(sd, "N").list().length;
        a.findViewById(R.id.take_photo_landspace).performClick();
        runUntil(() -> a.getString(R.string.tip_snapshot_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(photos + 1, new File(sd, "N").list().length);

        // The urgent button must add exactly one file under E and show the file-locked toast.
        int events = new File(sd, "E").list().length;
        a.findViewById(R.id.urgent_record_landspace).performClick();
        runUntil(() -> a.getString(R.string.title_file_locked).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(events + 1, new File(sd, "E").list().length);

        // The mic button shows a loading dialog until the camera answers. When it closes, the
        // preference has flipped to volume.off and the icon shows the closed microphone.
        a.findViewById(R.id.setting_volume).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        runUntil(() -> !loading.isShowing());
        assertEquals("volume.off", PrefUtils.getString(a, "volume.off.on.pref.key", ""));
        assertTrue(shows(R.id.setting_volume_image, R.drawable.record_close_volume_vertical_));
    }

    @Test
    public void localMediaAndCameraFilesOpenTheirScreens() throws Exception {
        // The local media button starts AmbaLocalFileActivity without waiting for any connection.
        a.findViewById(R.id.local_video_landspace).performClick();
        assertEquals(AmbaLocalFileActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The camera file button is pressed only after the connection. It starts ListFileActivity
        // for a result with request code 3.
        runUntil(() -> ReceivedDvrDataService.m_bConnectedOK);
        a.findViewById(R.id.sd_file_landspace).performClick();
        IntentForResult list = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ListFileActivity.class.getName(), list.intent.getComponent().getClassName());
        assertEquals(3, list.requestCode);
    }
}
