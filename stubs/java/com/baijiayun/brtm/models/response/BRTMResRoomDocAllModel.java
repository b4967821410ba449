// Replaces the room messaging SDK's notice of all room documents: the room's current page and its document list.
package com.baijiayun.brtm.models.response;

import com.baijiayun.brtm.models.doc.BRTMDocumentModel;
import com.baijiayun.brtm.models.doc.BRTMResRoomPageChangeModel;

import java.util.List;

public class BRTMResRoomDocAllModel extends BRTMResRoomPageChangeModel {
    public List<BRTMDocumentModel> docList;

    public BRTMResRoomDocAllModel(String docId, int page, int step, int pageId, List<BRTMDocumentModel> docList) {
        super(docId, page, step, pageId);
        this.docList = docList;
    }
}
