package com.baijiayun.blive.context;

import com.baijiayun.blive.listener.BLiveListener;
import com.baijiayun.blive.network.ApiService;
import com.baijiayun.blive.network.RoomServer;
import com.baijiayun.blive.player.BLiveView;
import com.baijiayun.blive.utils.SDKTaskQueue;

/**
 * Context shared by the room logic. It holds the listener, the live parameters, the room and web
 * servers, and the mix stream operations.
 */
public interface BLiveContext {

    void destroy();

    void setAudioRouteManagerEnabled(boolean enabled);

    /**
     * The flag here is named close, unlike setAudioRouteManagerEnabled(enabled).
     */
    void enableAudioRouteManager(boolean close);

    void disposeAudioRouteManager();

    void setBLiveListener(BLiveListener listener);

    BLiveDef.BLiveParams getLiveParams();

    void setLiveParams(BLiveDef.BLiveParams params);

    boolean isJoinWebRTCRoom();

    SDKTaskQueue createRoomTaskQueue(SDKTaskQueue.BTaskQueueListener listener);

    RoomServer getRoomServer();

    ApiService getWebServer();

    /**
     * Takes a mix stream id and a TAG string, unlike the public BLive overloads that take room and
     * user ids or a stream id.
     */
    void playMixStream(BLiveView videoView, String mixStreamId,String TAG, boolean playAudioOnly, boolean enableHardwareDecode);

    void startMixTranscode(BLiveDef.MixStreamParams streamParams);

    void stopMixTranscode(String mixStreamId);

    /**
     * Takes the same mix stream id and TAG pair as playMixStream.
     */
    void stopMixStream(String mixStreamId, String TAG);
}
