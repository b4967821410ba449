// Replaces the room messaging SDK's default room listener: every callback does nothing until overridden.
package com.baijiayun.brtm.listener.defalutImpl;

import com.baijiayun.brtm.context.BRTMError;
import com.google.gson.JsonElement;

public class BRTMSimpleRoomListener {
    public void onError(BRTMError error) {
    }

    public void onRoomJoined() {
    }

    public void onLeaveRoom() {
    }

    public void onBroadcastMessageReceived(String key, JsonElement payload) {
    }

    public void onMessageReceived(String key, Object payload, String fromUserId) {
    }
}
