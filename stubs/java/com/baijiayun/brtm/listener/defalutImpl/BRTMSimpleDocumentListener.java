// Replaces the room messaging SDK's default document listener: every callback does nothing until overridden.
package com.baijiayun.brtm.listener.defalutImpl;

import com.baijiayun.brtm.models.doc.BRTMResRoomDocUpdateModel;
import com.baijiayun.brtm.models.doc.BRTMResRoomPageChangeModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocAddModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocAllModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocDelModel;

public class BRTMSimpleDocumentListener {
    public void onWhiteboardPageAdded() {
    }

    public void onWhiteboardPageDeleted() {
    }

    public void onDocumentServiceEnable(boolean enable, String message) {
    }

    public void onAllDocumentsReceived(BRTMResRoomDocAllModel model) {
    }

    public void onDocumentAdded(BRTMResRoomDocAddModel model) {
    }

    public void onDocumentDeleted(BRTMResRoomDocDelModel model) {
    }

    public void onDocumentUpdated(BRTMResRoomDocUpdateModel model) {
    }

    public void onPageSelected(BRTMResRoomPageChangeModel model) {
    }

    public void onDocumentListChanged(String docId) {
    }

    public void onDocumentTypeChanged(String docType) {
    }

    public void onSingleTapConfirmed() {
    }
}
