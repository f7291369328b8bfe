/*
 * Sends messages to Android's log under one fixed tag, with levels 1 to 4 meaning debug, info,
 * warn and error; other levels, or enabled left at its false default, log nothing.
 */
package com.eltavo.log;

import android.util.Log;

public final class Logger {
    
    public static boolean  enabled;
    
    public static void print(final int level, final String logStr) {
        if (!enabled) return;
        
        switch (level) {
        case 1: // Debug
            Log.d("STKCamSdk", logStr); break;
        case 2: // Info
            Log.i("STKCamSdk", logStr); break;
        case 3: // Warn
            Log.w("STKCamSdk", logStr); break;
        case 4: // Error
            Log.e("STKCamSdk", logStr); break;
        }
    }

}
