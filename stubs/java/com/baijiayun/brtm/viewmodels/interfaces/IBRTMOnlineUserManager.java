// Replaces the room messaging SDK's online user manager (the members the plug-in calls).
package com.baijiayun.brtm.viewmodels.interfaces;

import com.baijiayun.brtm.context.BRTMError;
import com.baijiayun.brtm.models.imodels.IUserModel;

import java.util.List;

public interface IBRTMOnlineUserManager {
    List<IUserModel> getOnlineUser();

    void loadMoreUser();

    BRTMError requestKickOutUser(String userId);
}
