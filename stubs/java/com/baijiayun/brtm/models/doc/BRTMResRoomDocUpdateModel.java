// Replaces the room messaging SDK's document update notice.
package com.baijiayun.brtm.models.doc;

public class BRTMResRoomDocUpdateModel {
    public String docId;
    public BRTMDocExtraModel docUpdateExtraModel;
}
