// Stand-in for the RTC engine: its extra callbacks, each with an empty body.
package org.brtc.sdk;

public abstract class BRTCListenerEx extends BRTCListener {

    public void onRoomSynced(String roomId) {
    }

    public void onUserListPageNotify(boolean hasMore) {
    }

    public void onControlStreamFailed(String userId, int streamType, int errCode, boolean enable) {
    }

    public void onQueryUser(String roomId, String[] userIds, String[] userInfos) {
    }
}
