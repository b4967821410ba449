// Replaces the room messaging SDK's logger switch: when on, the replacement logs its room traffic.
package com.baijiayun.brtm;

import android.util.Log;

public final class BRTMLogger {
    public static boolean enableLog;

    private BRTMLogger() {
    }

    static void log(String message) {
        if (enableLog) {
            Log.i("BRTM", message);
        }
    }
}
