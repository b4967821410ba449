/*
 * Immutable holder, with no getters, of the fields sent as the loginReq params; roleType is a
 * plain int, and extra carries BLiveDef's extra params object.
 */
package com.baijiayun.blive.bean;

import com.baijiayun.blive.context.BLiveDef;

/**
 * Params of the room server's loginReq. roomId is "roomId@appId".
 */
public class LoginReq {

    private final String roomId;
    private final String userId;
    private final int roleType;
    private final String token;
    private final BLiveDef.BLiveExtraParams extra;

    public LoginReq(String roomId, String userId, int roleType, String token, BLiveDef.BLiveExtraParams extra) {
        this.roomId = roomId;
        this.userId = userId;
        this.roleType = roleType;
        this.token = token;
        this.extra = extra;
    }
}
