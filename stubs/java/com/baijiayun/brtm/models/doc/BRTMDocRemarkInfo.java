// Replaces the room messaging SDK's page remark model.
package com.baijiayun.brtm.models.doc;

public class BRTMDocRemarkInfo {
    public String remark;
    public int page;
}
