// Replaces the room messaging SDK's page change notice.
package com.baijiayun.brtm.models.doc;

public class BRTMResRoomPageChangeModel {
    public String docId;
    public int page;
    public int step;
    public int pageId;

    public BRTMResRoomPageChangeModel(String docId, int page, int step, int pageId) {
        this.docId = docId;
        this.page = page;
        this.step = step;
        this.pageId = pageId;
    }
}
