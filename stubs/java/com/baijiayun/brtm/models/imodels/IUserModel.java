// Replaces the room messaging SDK's user model interface (the getters the plug-in reads).
package com.baijiayun.brtm.models.imodels;

import com.baijiayun.brtm.context.BRTMConstants;

public interface IUserModel {
    String getUserId();

    String getNumber();

    BRTMConstants.BRTMUserRole getRole();

    String getName();

    String getAvatar();

    BRTMConstants.BRTMEndPointType getEndType();
}
