package com.brilatia.iotcam.util;

import android.util.Log;

/**
 * Logging helpers.
 */
public class Logger {

    private static final int MAX_LOG_LENGTH = 4000;

    /**
     * Logs a text longer than one logcat entry holds, in pieces of at most 4000 characters.
     */
    public static void debugEntire(String tag, String msg) {
        // Steps of 4000 characters, so a 9000-character text logs as 4000, 4000 and 1000. An empty
        // text logs nothing.
        for (int start = 0; start < msg.length(); start += MAX_LOG_LENGTH) {
            Log.d(tag, msg.substring(start, Math.min(msg.length(), start + MAX_LOG_LENGTH)));
        }
    }
}
