package com.baijiayun.blive.bean;

/**
 * Result of the loginReq reply; code 0 is a successful login.
 */
public class LoginRes {

    private int code;
    private String callId;

    public int getCode() {
        return code;
    }

    public String getCallId() {
        return callId;
    }
}
