/*
 * The caller sets id, method and params before the request is serialized, while jsonrpc stays
 * fixed at "2.0".
 */
package com.baijiayun.blive.bean;

import com.google.gson.JsonObject;

/**
 * A JSON-RPC request to the room server.
 */
public class RpcReqModel {

    private final String jsonrpc = "2.0";
    private long id;
    private String method;
    private JsonObject params;

    public void setId(long id) {
        this.id = id;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setParams(JsonObject params) {
        this.params = params;
    }
}
