/*
 * Pins down the utility rules the file screens and the status tick rely on. The tests cover size
 * text parsing and formatting, recursive folder sizes, appending the error log, deep folder
 * deletion, time formatting and the network type codes, all run against Robolectric's external
 * storage and connectivity shadows.
 */
package com.pelvevio.xiamen.dvr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.pelvevio.xiamen.dvr.utils.FileSizeUtil;
import com.pelvevio.xiamen.dvr.utils.FileUtil;
import com.pelvevio.xiamen.dvr.utils.LinkWifi;
import com.pelvevio.xiamen.dvr.utils.StringUtils;
import com.pelvevio.xiamen.dvr.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Scanner;

/** Rules the file screens and the status tick rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    /** Amba sizes carry "    downed" once the phone holds the file; local labels carry a unit. */
    @Test
    public void sizeTexts() throws Exception {
        // replaceKB yields a long. 3000000000 is above Integer.MAX_VALUE, so the parse must not go
        // through int.
        assertEquals(123456L, FileSizeUtil.replaceKB("123456"));
        assertEquals(123456L, FileSizeUtil.replaceKB("123456    downed"));
        assertEquals(3000000000L, FileSizeUtil.replaceKB("3000000000"));
        // A unit label drops the fraction and the unit: 1.5MB gives 1, not a byte count.
        assertEquals(1L, FileSizeUtil.replaceKB("1.5MB"));
        // The unit steps by powers of 1024, and whole values carry no decimal: 1536 / 1024 =
        // 1.5KB, and 3 × 1024 × 1024 = 3MB.
        assertEquals("0B", FileSizeUtil.FormetFileSize(0));
        assertEquals("1.5KB", FileSizeUtil.FormetFileSize(1536));
        assertEquals("3MB", FileSizeUtil.FormetFileSize(3L * 1024 * 1024));
        // The count is recursive: 2048 bytes in sizes plus 1024 in sizes/inner make 3072, shown as
        // 3KB.
        File dir = new File(Environment.getExternalStorageDirectory(), "sizes/inner");
        dir.mkdirs();
        write(new File(dir, "a"), 1024);
        write(new File(dir.getParentFile(), "b"), 2048);
        assertEquals("3KB", FileSizeUtil.getAutoFileOrFilesSize(dir.getParent()));
    }

    @Test
    public void errorLogAppendsAndFolderDeleteIsDeep() throws Exception {
        // The second write appends to the same file rather than replacing it.
        FileUtil.saveContentToSdcard("errorlog.txt", "No Card\r\n");
        FileUtil.saveContentToSdcard("errorlog.txt", "Card Full\r\n");
        // With "\A" as the delimiter, the whole file is read back as a single token.
        Scanner s = new Scanner(new File(Environment.getExternalStorageDirectory(), "errorlog.txt")).useDelimiter("\\A");
        assertEquals("No Card\r\nCard Full\r\n", s.next());
        s.close();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/DVR/sub");
        dir.mkdirs();
        write(new File(dir, "x.mp4"), 10);
        // Deleting DCIM/DVR also removes the nested sub folder and its file, then the folder
        // itself.
        FileUtil.deleteFile(dir.getParentFile().getPath());
        assertEquals(false, dir.getParentFile().exists());
    }

    @Test
    public void timeTexts() {
        // The hour field only appears from one hour up: 75 s is 1 min 15 s, and 3725 s is 1 h 2
        // min 5 s.
        assertEquals("01:15", StringUtils.generateTime(75));
        assertEquals("01:02:05", StringUtils.generateTime(3725));
        assertEquals("00:59", Utils.secToTime(59));
        assertEquals("01:00:00", Utils.secToTime(3600));
    }

    /** MainActivity's tick reads 0 as mobile data (the 4G tip) and 1 as Wi-Fi. */
    @Test
    public void networkState() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(0, LinkWifi.getNetWorkState(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, LinkWifi.getNetWorkState(app));
        // With no active network the code is -1.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-1, LinkWifi.getNetWorkState(app));
    }

    /**
     * Writes a zero-filled file of exactly size bytes.
     */
    private static void write(File f, int size) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
    }
}
