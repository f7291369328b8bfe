package com.eltavo.stkcamviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eltavo.StkCamSDK.AVAPIs;
import com.eltavo.StkCamSDK.StkSdkTest;
import com.eltavo.stubcam.StkCamera;
import com.pelvevio.xiamen.dvr.R;
import com.pelvevio.xiamen.dvr.baseApplication.BaseApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** ListFileActivity and PlaybackActivity on the stand-in camera, through their own views. */
@RunWith(RobolectricTestRunner.class)
public class StkScreensTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StkCamera cam;
    private ActivityController<ListFileActivity> screen;
    private ListFileActivity list;
    private ListView rows;

    @Before
    public void openList() throws Exception {
        cam = StkSdkTest.startCamera(tmp.newFolder("sd"));
        BaseApplication.getIntance().setResLogin(0);
        // External storage reports 100,000 blocks total, free and available, so space queries do
        // not see a disk with no room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        AVAPIs.avMediaPause();    // MainActivity pauses the live view before it opens the list
        screen = Robolectric.buildActivity(ListFileActivity.class).setup();
        list = screen.get();
        rows = (ListView) list.findViewById(R.id.sd_file_list);
        waitUntil(() -> rows.getAdapter() != null && rows.getCount() == 2);    // the playback tab
    }

    @After
    public void close() {
        // Some tests destroy the list screen themselves, so close only tears it down if it is
        // still alive.
        if (!list.isDestroyed())
            screen.pause().stop().destroy();
        AVAPIs.avClientStop();
        cam.stop();
    }

    @Test
    public void tabsListTheCameraFilesAndADownloadLandsInDcim() throws Exception {
        list.findViewById(R.id.photo_file).performClick();
        // The camera's files split into 1 photo, 2 guard and 2 playback rows.
        assertEquals(1, rows.getCount());
        list.findViewById(R.id.guard_file).performClick();
        assertEquals(2, rows.getCount());
        list.findViewById(R.id.playback_file).performClick();
        assertEquals(2, rows.getCount());

        // Slowing the camera's reads to 150 ms keeps the download running while the tab is
        // switched below.
        cam.readDelayMs = 150;
        int row = largestRow();
        String name = title(row);
        menu(row, 1);    // Download
        TextView progressName = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.down_name);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.down_progress).isShown());
        list.findViewById(R.id.photo_file).performClick();    // another tab while it downloads
        File local = new File(Environment.getExternalStorageDirectory(), "DCIM/DVR/" + name);
        // Waits for the toast that names the file, which is shown when the download completes.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(name));
        assertEquals(name, progressName.getText().toString());    // set by the progress messages
        // The local copy in DCIM/DVR must match the camera's N folder byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(cam.sd, "N/" + name).toPath()), Files.readAllBytes(local.toPath()));
        list.findViewById(R.id.playback_file).performClick();
        // Back on the playback tab, the downloaded row is marked with the downed string.
        assertEquals(list.getString(R.string.downed), item(row).get("ItemDowned"));

        list.findViewById(R.id.btnBack).performClick();
        screen.pause().stop().destroy();
        boolean told = false;    // MainActivity resumes the live view on this broadcast
        for (Intent sent : shadowOf(list.getApplication()).getBroadcastIntents())
            told |= "out.of.file.list".equals(sent.getAction());
        // Leaving through btnBack must broadcast out.of.file.list.
        assertTrue(told);
    }

    @Test
    public void deleteOneBatchAndAFailedDelete() throws Exception {
        String first = title(0);
        menu(0, 3);    // Delete from camera
        // Menu entry 3 is delete, and the confirmation's OK starts it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        waitUntil(() -> rows.getCount() == 1);
        assertTrue(!new File(cam.sd, "N/" + first).exists());

        // the camera lost the last playback file: its delete fails and the row stays
        new File(cam.sd, "N/" + title(0)).delete();
        // The file was removed on the camera but its row is still in the list, so this delete
        // fails.
        menu(0, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(list.getString(R.string.delete_error)));
        assertEquals(1, rows.getCount());

        // batch: long press, select all, delete selected in the guard tab; the read-only file stays
        list.findViewById(R.id.guard_file).performClick();
        // A long press on row 0 enters selection mode, so that btnSelAll and btnDelSel act on the
        // guard rows.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        list.findViewById(R.id.btnSelAll).performClick();
        list.findViewById(R.id.btnDelSel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        waitUntil(() -> rows.getCount() == 1);
        // The R folder keeps its one file and E is emptied, even though both guard rows were
        // selected.
        assertEquals(1, new File(cam.sd, "R").list().length);
        assertEquals(0, new File(cam.sd, "E").list().length);
    }

    @Test
    public void pausingRightAfterResumingLetsTheThreadsEnd() throws Exception {
        // Each pair of start and stop must return within endsSoon's limit, even with no time
        // between them.
        endsSoon(() -> { list.startCmdThread(); list.stopCmdThread(); });
        Intent play = new Intent(list, PlaybackActivity.class).putExtra("play_filename", title(0));
        ActivityController<PlaybackActivity> player = Robolectric.buildActivity(PlaybackActivity.class, play).setup();
        PlaybackActivity p = player.get();
        endsSoon(() -> { p.startVideoThread(); p.stopVideoThread(); });
        Thread.sleep(2000);    // no surface yet: the display thread spins until it sees the stop
        // The display thread has been spinning without a surface for 2 s, and stopPlayback must
        // still end it.
        endsSoon(p.playbackView::stopPlayback);
        player.pause().stop().destroy();
    }

    // onPause's stop and join, run 20 times off the main thread so that a hang fails the test
    private static void endsSoon(Runnable stop) throws Exception {
        // Runs the stop 20 times on a separate thread, so a hang shows as a thread still alive
        // after 10 s.
        Thread t = new Thread(() -> { for (int i = 0; i < 20; i++) stop.run(); });
        t.start();
        t.join(10000);
        assertFalse(t.isAlive());
    }

    @Test
    public void dismissedDeleteConfirmationsLeaveNothingBehind() throws Exception {
        menu(0, 3);    // single delete, then Cancel
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        list.findViewById(R.id.guard_file).performClick();
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        list.findViewById(R.id.btnSelAll).performClick();
        list.findViewById(R.id.btnDelSel).performClick();
        // Dismissing with back, like Cancel, must leave the selected guard rows out of the next
        // delete.
        ShadowDialog.getLatestDialog().cancel();    // back instead of Cancel
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewById(R.id.playback_file).performClick();
        // A plain click selects only this row, because selection mode is still on from the long
        // press.
        rows.performItemClick(null, 0, 0);    // select the first playback row only
        list.findViewById(R.id.btnDelSel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        waitUntil(() -> rows.getCount() == 1);
        // E still has its file, so only the playback row was deleted.
        assertEquals(1, new File(cam.sd, "E").list().length);    // the guard file was not queued
    }

    @Test
    public void playbackPlaysPausesAndSeeks() throws Exception {
        int row = largestRow();
        menu(row, 0);    // Play
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(title(row), play.getStringExtra("play_filename"));
        ActivityController<PlaybackActivity> player = Robolectric.buildActivity(PlaybackActivity.class, play).setup();
        final PlaybackActivity p = player.get();
        SeekBar bar = (SeekBar) p.findViewById(R.id.seekPlayback);
        // The seek bar's maximum is 20 × FRAME_MS.
        assertEquals(20 * StkCamera.FRAME_MS, bar.getMax());
        // Display starts by calling surfaceCreated directly, with the view's own holder.
        p.playbackView.surfaceCreated(p.playbackView.getHolder());
        waitUntil(() -> p.cache_cur_sec > 0);

        tap(p);    // pause on the next frame, resume from there
        // The first tap has to take setPause to 2, after playback has moved past the position
        // recorded for the pause.
        waitUntil(() -> p.setPause == 2 && p.cache_cur_sec > p.sec_cache_for_Pause_in);
        tap(p);
        // The second tap sets setPause to 3 at once, and it returns to 0 once playback resumes.
        assertEquals(3, p.setPause);
        waitUntil(() -> p.setPause == 0);

        bar.setProgress(1500);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // Releasing the seek bar at 1500 stores 1500 as the target. The target goes back to 0 once
        // playback reaches at least 1500.
        assertEquals(1500, p.target_sec);
        waitUntil(() -> p.target_sec == 0 && p.cache_cur_sec >= 1500);
        player.pause().stop().destroy();
    }

    private void tap(PlaybackActivity p) {
        float x = p.playbackView.getWidth() / 2f, y = p.playbackView.getHeight() / 2f;
        // The tap is a single ACTION_UP at the centre of the playback view.
        p.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> item(int row) {
        // Each adapter item is a HashMap keyed by strings such as ItemTitle, ItemIntSize and
        // ItemDowned.
        return (HashMap<String, Object>) rows.getAdapter().getItem(row);
    }

    private String title(int row) {
        return item(row).get("ItemTitle").toString();
    }

    @SuppressWarnings("unchecked")
    private int largestRow() {
        long a = (Long) ((HashMap<String, Object>) rows.getAdapter().getItem(0)).get("ItemIntSize");
        long b = (Long) ((HashMap<String, Object>) rows.getAdapter().getItem(1)).get("ItemIntSize");
        // Only rows 0 and 1 are compared, and row 1 wins a tie.
        return a > b ? 0 : 1;
    }

    // a row's operation menu, then one of its entries
    private void menu(int row, int entry) {
        // Clicking a row opens its operation dialog, and entry is the position of an item in that
        // dialog's list.
        rows.performItemClick(null, row, row);
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView ops = (ListView) menu.findViewById(R.id.listview);
        ops.performItemClick(null, entry, entry);
        // Idling the main looper runs whatever the menu click posted before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // Checks up to 500 times with a 20 ms sleep, about 10 s plus the idle time. The main
        // looper is idled before each check, so posted UI updates are visible.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
