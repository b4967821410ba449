// Replaces the room messaging SDK's user listener (the callbacks the plug-in overrides).
package com.baijiayun.brtm.listener;

import com.baijiayun.brtm.context.BRTMError;
import com.baijiayun.brtm.models.imodels.IUserModel;

import java.util.List;
import java.util.Map;

public interface IBRTMUserListener {
    void onResponseUserUpdateWithAuth(IUserModel user, Map<Integer, Boolean> auth);

    void onUserListUpdate(List<IUserModel> users);

    void onBlockUserListUpdate(List<IUserModel> users);

    void onUserIn(IUserModel user);

    void onUserOut(IUserModel user);

    void onSearchUserResult(List<IUserModel> users);

    void onKickOut(BRTMError error);
}
