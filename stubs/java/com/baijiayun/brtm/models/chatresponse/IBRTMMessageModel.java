// Replaces the room messaging SDK's chat message model interface (the getters the plug-in reads).
package com.baijiayun.brtm.models.chatresponse;

import com.baijiayun.brtm.models.imodels.IUserModel;

import java.util.Date;

public interface IBRTMMessageModel {
    String getId();

    String getContent();

    Date getTimestamp();

    boolean isPrivateChat();

    IUserModel getFrom();

    IUserModel getToUser();
}
