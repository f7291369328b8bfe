/*
 * Runs the system settings screen over a thumbnail cache on Robolectric's mounted external
 * storage, holding one 1536-byte file in a subfolder. The screen must show the package's
 * versionName and "1.5KB". Confirming clear in the dialog empties the folder but keeps it, and the
 * size then reads "0B". A second clear with nothing left only toasts not_data_for_clear.
 */
package com.pelvevio.xiamen.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** System settings: the app version, the thumbnail cache size, clearing it. */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingTest {

    @Test
    public void showsVersionAndClearsThumbnailCache() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Any AsyncTask runs inline on the calling thread, so the size count and the clearing have
        // finished before the asserts read the text.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File thumbs = new File(Environment.getExternalStorageDirectory(), "ThumbnailImage");
        new File(thumbs, "sub").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(thumbs, "sub/clip01.jpg"));
        // 1536 bytes is 1.5 × 1024, which the screen must format as 1.5KB.
        out.write(new byte[1536]);
        out.close();

        SystemSettingActivity a = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
        String version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        assertEquals(version, ((TextView) a.findViewById(R.id.update_app)).getText().toString());
        TextView size = a.findViewById(R.id.cache_size);
        assertEquals("1.5KB", size.getText().toString());

        a.findViewById(R.id.clear_cache).performClick();
        // Clearing happens only after the dialog's own OK button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0B", size.getText().toString());
        // The folder itself survives the clear; only its contents, the sub folder included, are
        // gone.
        assertTrue(thumbs.isDirectory());
        assertEquals(0, thumbs.list().length);

        a.findViewById(R.id.clear_cache).performClick();
        assertEquals(a.getString(R.string.not_data_for_clear), ShadowToast.getTextOfLatestToast());
    }
}
