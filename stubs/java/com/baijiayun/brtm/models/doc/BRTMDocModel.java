// Replaces the room messaging SDK's page model: one page of a document.
package com.baijiayun.brtm.models.doc;

public class BRTMDocModel {
    public String docId;
    public int page;
    public String url;
    public int width;
    public int height;

    public BRTMDocModel(String docId, int page, String url, int width, int height) {
        this.docId = docId;
        this.page = page;
        this.url = url;
        this.width = width;
        this.height = height;
    }
}
