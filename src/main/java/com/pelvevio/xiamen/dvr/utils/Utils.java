package com.pelvevio.xiamen.dvr.utils;

import android.content.Context;

import java.util.Locale;

/**
 * Screen size in pixels and play times for the players.
 */
public class Utils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Seconds as "mm:ss", or "hh:mm:ss" from one hour on: 3725 gives "01:02:05".
     */
    public static String secToTime(int time) {
        int hour = time / 3600;
        int minute = (time % 3600) / 60;
        int second = time % 60;
        if (hour > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
        }
        return String.format(Locale.US, "%02d:%02d", minute, second);
    }
}
