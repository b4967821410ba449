// Replaces the room messaging SDK's join configuration: room id, user and signature.
package com.baijiayun.brtm.models;

public class BRTMConfig {
    public final String roomId;
    public final BRTMUserInfo user;
    public final String signature;

    public BRTMConfig(String roomId, BRTMUserInfo user, String signature) {
        this.roomId = roomId;
        this.user = user;
        this.signature = signature;
    }
}
