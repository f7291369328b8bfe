/*
 * Exercises AmbaLocalFileActivity over files written to DCIM/<downpath> on shadowed external
 * storage. setUp grants storage permission, mounts storage, makes AsyncTasks run inline on the
 * calling thread, and writes two videos and three photos of 2048 zero bytes each. The tests drive
 * the screen through its file-menu dialog (menu, confirm) and row clicks, calling idle between
 * steps to drain the main looper. Where a test needs tasks held back or run on another thread, it
 * swaps the AsyncTask executor and then sets it back to inline.
 */
package com.pelvevio.xiamen.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvevio.xiamen.dvr.dao.VideoBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The phone-media screen over DCIM/<downpath>: list, open, delete one, batch-delete, delete all. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {

    /**
     * The download folder; "delete all" removes the folder itself, as the first test asserts.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runnable::run executes each AsyncTask's background work on the calling thread, so
        // listing finishes within setup and idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + app.getString(R.string.downpath));
        dir.mkdirs();
        for (String name : new String[]{"VID20240101_100000.mp4", "VID20240102_100000.mp4",
                "IMG20240101_100000.jpg", "IMG20240102_100000.jpg", "IMG20240103_100000.jpg"}) {
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            // Only names and existence matter here, except in rowBoundTwiceKeepsItsThumbnail,
            // which overwrites one photo with a real JPEG.
            out.write(new byte[2048]);
            out.close();
        }
    }

    @Test
    public void listsOpensAndDeletesPhoneMedia() throws Exception {
        AmbaLocalFileActivity a = Robolectric.buildActivity(AmbaLocalFileActivity.class).setup().get();
        idle();
        ListView list = a.findViewById(R.id.sd_file_list);
        // The screen opens on the videos tab, which shows 2 of the 5 files.
        assertEquals(2, list.getAdapter().getCount());
        // The later of the two video names comes first, so rows are ordered newest first.
        assertEquals("VID20240102_100000.mp4", ((VideoBean) list.getAdapter().getItem(0)).getDisplayName());

        // Open on row 0 starts VideoActivity with the file's absolute path.
        menu(list, 0, 0);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(dir, "VID20240102_100000.mp4").getAbsolutePath(), play.getStringExtra("videoPath"));

        // Delete asks for confirmation first; once confirmed, both the file and its row are gone.
        menu(list, 0, 1);
        confirm();
        assertFalse(new File(dir, "VID20240102_100000.mp4").exists());
        assertEquals(1, list.getAdapter().getCount());

        // The photos tab lists the 3 photos.
        a.findViewById(R.id.local_photo).performClick();
        assertEquals(3, list.getAdapter().getCount());
        menu(list, 0, 0);
        Intent view = shadowOf(a).getNextStartedActivity();
        // A photo opens through an ACTION_VIEW intent with an image type rather than through
        // VideoActivity.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());

        // The long click starts multi-select; rows 0 and 2, the newest and oldest photo, are then
        // toggled, and the asserts below show those two deleted and the middle one kept.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        click(list, 0);
        click(list, 2);
        a.findViewById(R.id.btnDelSel).performClick();
        // Batch delete runs on a real worker thread here, to check that the list stays consistent
        // while another thread deletes.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // Swapped in before OK is pressed, because pressing OK starts the delete task.
        ShadowPausedAsyncTask.overrideExecutor(worker);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnOK).performClick();
        worker.shutdown();
        // Waits up to 5 s for the delete task; a false result fails the test.
        assertTrue(worker.awaitTermination(5, TimeUnit.SECONDS));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the list view is told of every change the deleting thread makes before it sees it
        assertEquals(list.getAdapter().getCount(), list.getCount());
        // Delivers the UI work the delete task posted to the main looper.
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(new File(dir, "IMG20240102_100000.jpg").exists());
        assertFalse(new File(dir, "IMG20240103_100000.jpg").exists());
        assertFalse(new File(dir, "IMG20240101_100000.jpg").exists());

        // Cancel leaves multi-select, so the next row tap opens the file menu again.
        a.findViewById(R.id.btnCancel).performClick();
        // Delete all (action 2) removes the whole download folder, not only its files.
        menu(list, 0, 2);
        confirm();
        assertFalse(dir.exists());
        assertEquals(0, list.getAdapter().getCount());
    }

    /** The "local.in" extra MainFragment passes (1 = photos) chooses the first tab. */
    @Test
    public void localInExtraOpensOnPhotos() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AmbaLocalFileActivity.class).putExtra("local.in", 1);
        AmbaLocalFileActivity a = Robolectric.buildActivity(AmbaLocalFileActivity.class, intent).setup().get();
        idle();
        assertEquals(3, ((ListView) a.findViewById(R.id.sd_file_list)).getAdapter().getCount());
    }

    /** Copies kept in a subfolder of the download folder are listed too. */
    @Test
    public void listsFilesInSubfolders() throws Exception {
        // Files in a subfolder are counted in their tab: 2 + 1 videos and 3 + 1 photos.
        File sub = new File(dir, "2024");
        sub.mkdirs();
        new File(sub, "VID20240105_100000.mp4").createNewFile();
        new File(sub, "IMG20240105_100000.jpg").createNewFile();
        AmbaLocalFileActivity a = Robolectric.buildActivity(AmbaLocalFileActivity.class).setup().get();
        idle();
        ListView list = a.findViewById(R.id.sd_file_list);
        assertEquals(3, list.getAdapter().getCount());
        a.findViewById(R.id.local_photo).performClick();
        assertEquals(4, list.getAdapter().getCount());
    }

    /** Without mounted storage there is no folder to scan: the screen shows no data. */
    @Test
    public void unmountedStorageShowsNoData() {
        // Overrides the mounted state that setUp set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        AmbaLocalFileActivity a = Robolectric.buildActivity(AmbaLocalFileActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_data).getVisibility());
    }

    /** A row bound again before its first thumbnail is made still ends up showing the thumbnail. */
    @Test
    public void rowBoundTwiceKeepsItsThumbnail() throws Exception {
        // A real 90×60 JPEG replaces the zero-byte file so a thumbnail can be decoded;
        // try-with-resources closes it before the screen reads it.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "IMG20240103_100000.jpg"))) {
            Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // On the photos tab this photo is row 0, because it has the newest name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AmbaLocalFileActivity.class).putExtra("local.in", 1);
        ListView list = Robolectric.buildActivity(AmbaLocalFileActivity.class, intent).setup().get().findViewById(R.id.sd_file_list);
        idle();
        // as if the thumbnail were not made yet
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ThumbnailImage/IMG20240103_100000.jpg").delete());
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are only queued, so both binds happen before any thumbnail exists.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        View row = list.getAdapter().getView(0, null, list);
        // Binding the same row view again, as a recycling list does, queues a second task, two in
        // all.
        list.getAdapter().getView(0, row, list);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertEquals(2, tasks.size());
        // Runs the queued tasks in the order they were queued.
        tasks.forEach(Runnable::run);
        idle();
        ImageView image = row.findViewById(R.id.ItemImage);
        // Polls up to 500 times about 10 ms apart, roughly 5 s, until ImageLoader has no load
        // pending for the view.
        for (int i = 0; i < 500 && ImageLoader.getInstance().getLoadingUriForView(image) != null; i++) {
            idle();
            Thread.sleep(10);
        }
        // the photo's thumbnail is 90 px wide, the placeholder and fail image 64
        assertEquals(90, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    private static void click(ListView list, int pos) {
        // Builds a fresh row view for pos and passes pos as both the position and the id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    /** Taps a row, then the entry of the file menu (0 open, 1 delete, 2 delete all). */
    private static void menu(ListView list, int pos, int action) {
        click(list, pos);
        // The file menu is the latest AlertDialog; its listview rows are the actions.
        ListView items = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview);
        items.performItemClick(items.getAdapter().getView(action, null, items), action, action);
    }

    private static void confirm() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Drains the looper after OK so the deletion's UI updates are done before the asserts.
        d.findViewById(R.id.btnOK).performClick();
        idle();
    }

    private static void idle() {
        // Runs everything due now on the paused main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
