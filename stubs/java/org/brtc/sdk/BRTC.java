// Stand-in for the RTC engine: the entry point that holds the one engine of the process.
package org.brtc.sdk;

import android.content.Context;

public abstract class BRTC {
    private static BRTCEx instance;

    public static synchronized BRTC sharedInstance(Context context) {
        if (instance == null) {
            instance = new BRTCEx();
        }
        return instance;
    }

    public static synchronized void destroySharedInstance() {
        if (instance != null) {
            instance.destroy();
            instance = null;
        }
    }

    public abstract void setListener(BRTCListener listener);

    public abstract void enterRoom(BRTCDef.BRTCParams params);

    public abstract void exitRoom();
}
