package com.baijiayun.blive.bean;

import com.baijiayun.blive.context.BLiveDef;

/**
 * Result of the switchRole reply and of the userUpdate push.
 */
public class User {

    private String userId;
    private BLiveDef.BLiveRoleType roleType;
    private int code;

    public String getUserId() {
        return userId;
    }

    public BLiveDef.BLiveRoleType getRoleType() {
        return roleType;
    }

    public int getCode() {
        return code;
    }
}
