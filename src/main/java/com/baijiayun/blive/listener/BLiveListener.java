/*
 * Base class for room-event callbacks. A subclass overrides only the hooks it needs, because every
 * hook added here has an empty body. It also inherits the BRTCListenerEx callbacks, so one
 * listener object receives both sets of events.
 */
package com.baijiayun.blive.listener;

import com.baijiayun.blive.bean.MixSteamAddressBean;
import com.baijiayun.blive.bean.MixedNotification;
import com.baijiayun.blive.context.BLiveDef;

import org.brtc.sdk.BRTCListenerEx;

public abstract class BLiveListener extends BRTCListenerEx {

    public void onEnterBLiveRoom(long result) {

    }

    public void onMixStreamAdded(String taskId, MixSteamAddressBean mixSteamAddressBean) {

    }

    public void onMixStreamUpdate(String taskId, MixSteamAddressBean mixSteamAddressBean) {

    }

    public void onMixStreamRemoved(String taskId) {

    }

    public void onStartTranscode(String taskId) {

    }

    public void onStopTranscode(String taskId) {

    }

    public void onSwitchRole(BLiveDef.BLiveRoleType newRole) {

    }

    public void onMixedNotification(MixedNotification mixedNotification) {

    }

    public void onExitBLiveRoom(int reason) {

    }
}
