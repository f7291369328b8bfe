package com.pelvevio.xiamen.dvr.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time texts: a play position and the phone's clock as sent to the camera.
 */
public class StringUtils {

    /**
     * Seconds as "mm:ss", or "hh:mm:ss" from one hour on: 75 gives "01:15".
     */
    public static String generateTime(int totalSeconds) {
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * The phone's current time as "yyyy-MM-dd HH:mm:ss", the form the camera clock is set with.
     */
    public static String getDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
