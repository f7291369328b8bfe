/*
 * Writes the app's error and info logs through android.util.Log.
 */
package com.pelvevio.xiamen.dvr.utils;

import android.util.Log;

/**
 * The app's log calls, passed on to android.util.Log.
 */
public class LogUtils {

    private static final String TAG = "DVR";

    public static void e(String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
