/*
 * Value holder for three host strings that Gson reads and writes.
 */
package com.baijiayun.blive.bean;

import com.google.gson.annotations.SerializedName;

public class DNSInfo {

    private String bjy;

    private String tc;

    /**
     * Gson writes this field under the key "ws1" and, when reading, also accepts "ws". If both
     * keys appear, the one Gson processes last wins.
     */
    @SerializedName(value = "ws1", alternate = "ws")
    private String ws;

    public String getBjy() {
        return bjy;
    }

    public void setBjy(String bjy) {
        this.bjy = bjy;
    }

    public String getTc() {
        return tc;
    }

    public void setTc(String tc) {
        this.tc = tc;
    }

    public DNSInfo(String bjy, String tc, String ws) {
        this.bjy = bjy;
        this.tc = tc;

        this.ws = ws;
    }

    public String getWs() {
        return ws;
    }

    public void setWs(String ws) {
        this.ws = ws;
    }
}
