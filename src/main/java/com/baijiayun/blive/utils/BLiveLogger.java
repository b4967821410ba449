/*
 * Writes debug messages to Logcat under the tag "BLive" or a given tag, and logs a null message as
 * "null".
 */
package com.baijiayun.blive.utils;

import android.util.Log;

public class BLiveLogger {
    private static final String TAG = "BLive";

    public static void d(String message) {
        d(TAG, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
