// Stand-in for the app host's page instance: the members the plug-in uses.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** The host's page decides when it is destroyed. */
    public boolean isDestroy() {
        return false;
    }

    /** Hands a global event to the page's JS; the host's page receives it. */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
    }
}
