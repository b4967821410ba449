package com.baijiayun.blive.bean;

/**
 * One CDN address of a mix stream resolution.
 */
public class StreamCDNInfo {

    private String rtmpUrl;

    public String getRtmpUrl() {
        return rtmpUrl;
    }
}
