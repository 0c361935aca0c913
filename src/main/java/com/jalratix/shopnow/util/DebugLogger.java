/*
 * Logging stub: log() discards every message. The static block only queries external storage and
 * keeps no result.
 */
package com.jalratix.shopnow.util;

import android.os.Environment;

public class DebugLogger {
    static {
        Environment.getExternalStorageDirectory().getAbsolutePath();
        Environment.getExternalStorageState();
    }

    // Logging is disabled; messages are discarded
    public static void log(String Tag, String message) {
    }

}
