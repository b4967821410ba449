package com.baijiayun.blive.bean;

import com.google.gson.JsonObject;

/**
 * Reply of the HTTP API: code 0 is a success, data carries the payload.
 */
public class ResponseModel {

    private int code = -1;
    private JsonObject data;

    public boolean isSuccess() {
        return code == 0;
    }

    public JsonObject getData() {
        return data;
    }
}
