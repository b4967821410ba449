// Replaces the room messaging SDK's chat manager (the members the plug-in calls).
package com.baijiayun.brtm.viewmodels.interfaces;

import com.baijiayun.brtm.models.imodels.IUserModel;

public interface IBRTMChatManager {
    void registerChatEventListener(IBRTMChatEventListener listener);

    void sendMessage(String content);

    void sendMessage(IUserModel toUser, String content);
}
