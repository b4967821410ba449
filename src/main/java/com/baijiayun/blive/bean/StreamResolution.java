/*
 * Pairs a CDN name with its list of StreamCDNInfo entries. The constructor and setter keep the
 * given list reference rather than a copy, and that list may be null.
 */
package com.baijiayun.blive.bean;

import java.util.List;

public class StreamResolution {

    private String cdnName;

    private List<StreamCDNInfo> cdnList;

    public StreamResolution(String cdnName, List<StreamCDNInfo> cdnList) {
        this.cdnName = cdnName;
        this.cdnList = cdnList;
    }

    public String getCdnName() {
        return cdnName;
    }

    public void setCdnName(String cdnName) {
        this.cdnName = cdnName;
    }

    public List<StreamCDNInfo> getCdnList() {
        return cdnList;
    }

    public void setCdnList(List<StreamCDNInfo> cdnList) {
        this.cdnList = cdnList;
    }



}
