// Replaces the room messaging SDK's entry point: holds the app id and creates room clients of the in-process RoomHub.
package com.baijiayun.brtm;

import android.content.Context;

public final class BRTMRoom {
    static String appId;

    private BRTMRoom() {
    }

    public static void setAppId(String appId) {
        BRTMRoom.appId = appId;
    }

    public static IBRTMRoom createInstance(Context context) {
        return new RoomClient(context);
    }
}
