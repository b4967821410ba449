// Replaces the room messaging SDK's document deleted notice.
package com.baijiayun.brtm.models.response;

public class BRTMResRoomDocDelModel {
    public String docId;
}
