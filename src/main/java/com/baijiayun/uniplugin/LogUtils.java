package com.baijiayun.uniplugin;

import android.util.Log;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a log line to Logcat and, while the page is alive, hands it to JS as the global event
 * "onLog" in the {"data": [level, tag, message]} shape that the modules' sendEvent uses.
 */
public class LogUtils {
    public static final String EVENT_LOG = "onLog";

    public static void logToJs(String tag, int level, UniSDKInstance instance, String message) {
        Log.println(level, tag, message);
        if (instance != null && !instance.isDestroy()) {
            Map<String, Object> params = new HashMap<>();
            params.put("data", Arrays.asList(level, tag, message));
            instance.fireGlobalEventCallback(EVENT_LOG, params);
        }
    }
}
