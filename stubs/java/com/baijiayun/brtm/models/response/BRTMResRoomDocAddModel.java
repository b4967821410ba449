// Replaces the room messaging SDK's document added notice.
package com.baijiayun.brtm.models.response;

import com.baijiayun.brtm.models.doc.BRTMDocumentModel;

public class BRTMResRoomDocAddModel {
    public BRTMDocumentModel doc;
}
