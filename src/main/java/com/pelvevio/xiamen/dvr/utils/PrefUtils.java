/*
 * Reads and writes the app's settings through static calls, all kept in the private
 * SharedPreferences file "config".
 */
package com.pelvevio.xiamen.dvr.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file shared by every screen and the service.
 */
public class PrefUtils {

    private static final String PREF_NAME = "config";

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPref(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        // apply saves in the background, and a get right after it already returns the new value.
        getPref(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return getPref(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        getPref(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        // Throws ClassCastException if the key holds a value of another type.
        return getPref(context).getInt(key, defValue);
    }
}
