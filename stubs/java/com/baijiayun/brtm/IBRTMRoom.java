// Replaces the room messaging SDK's room interface (the members the plug-in calls).
package com.baijiayun.brtm;

import com.baijiayun.brtm.context.BRTMError;
import com.baijiayun.brtm.listener.IBRTMUserListener;
import com.baijiayun.brtm.listener.defalutImpl.BRTMSimpleDocumentListener;
import com.baijiayun.brtm.listener.defalutImpl.BRTMSimpleRoomListener;
import com.baijiayun.brtm.models.BRTMConfig;
import com.baijiayun.brtm.viewmodels.interfaces.IBRTMChatManager;
import com.baijiayun.brtm.viewmodels.interfaces.IBRTMDocumentManager;
import com.baijiayun.brtm.viewmodels.interfaces.IBRTMOnlineUserManager;
import com.google.gson.JsonElement;

/**
 * Room operations: join and leave, three listeners, three managers, direct and broadcast messages
 * with a broadcast cache, and the document service and documents.
 */
public interface IBRTMRoom {
    void setRoomListener(BRTMSimpleRoomListener listener);

    void setUserListener(IBRTMUserListener listener);

    void setDocumentListener(BRTMSimpleDocumentListener listener);

    void joinRoomWithConfig(BRTMConfig config);

    void leaveRoom();

    IBRTMChatManager getChatManager();

    IBRTMDocumentManager getDocumentManager();

    IBRTMOnlineUserManager getOnlineUserManager();

    BRTMError sendMessage(String key, JsonElement payload, String toUserId);

    BRTMError sendBroadcastMessage(String key, JsonElement payload, boolean withCache);

    void requestBroadcastMessageCache(String key);

    void clearBroadcastMessageCache(String key);

    void enableDocumentService();

    void disableDocumentService();

    IBRTMDocument obtainDocument();
}
