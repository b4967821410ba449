// Replaces the room messaging SDK's user info; it is also the user model the hub hands out (number = user id).
package com.baijiayun.brtm.models;

import com.baijiayun.brtm.context.BRTMConstants;
import com.baijiayun.brtm.models.imodels.IUserModel;

public class BRTMUserInfo implements IUserModel {
    private final String userId;
    private final BRTMConstants.BRTMUserRole role;
    private final String userName;

    public BRTMUserInfo(String userId, BRTMConstants.BRTMUserRole role, String userName) {
        this.userId = userId;
        this.role = role;
        this.userName = userName;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getNumber() {
        return userId;
    }

    @Override
    public BRTMConstants.BRTMUserRole getRole() {
        return role;
    }

    @Override
    public String getName() {
        return userName;
    }

    @Override
    public String getAvatar() {
        return "";
    }

    @Override
    public BRTMConstants.BRTMEndPointType getEndType() {
        return BRTMConstants.BRTMEndPointType.ANDROID;
    }

    @Override
    public String toString() {
        return userId + "(" + userName + ", " + role + ")";
    }
}
