package com.pelvevio.xiamen.dvr.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files on external storage: deleting a folder, thumbnails in ThumbnailImage/ and appended text
 * logs.
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * Deletes a file, or a folder with everything inside it.
     */
    public static void deleteFile(String path) {
        deleteFile(new File(path));
    }

    private static void deleteFile(File file) {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteFile(f);
                }
            }
        }
        file.delete();
    }

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }

    /**
     * Saves the bitmap as ThumbnailImage/&lt;name&gt;.jpg on external storage.
     */
    public static void saveBitmapToSD(Bitmap bitmap, String name) {
        File dir = new File(Environment.getExternalStorageDirectory() + "/ThumbnailImage/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            LogUtils.e(TAG, "saveBitmapToSD: " + e);
        }
    }

    /**
     * Appends the text to the named file at the root of external storage.
     */
    public static void saveContentToSdcard(String fileName, String content) {
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), fileName), true)) {
            out.write(content.getBytes("UTF-8"));
        } catch (IOException e) {
            LogUtils.e(TAG, "saveContentToSdcard: " + e);
        }
    }
}
