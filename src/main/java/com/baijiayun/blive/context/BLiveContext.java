/*
 * Declares the operations a BLive context provides: teardown, audio-route control, the listener
 * and room parameters, a task queue for room work, the room and web servers, and mix-stream play,
 * start and stop. The mix-stream methods take the same arguments as the public BLive ones, except
 * that playMixStream names its fourth argument playAudioOnly where BLive uses pull.
 */
package com.baijiayun.blive.context;

import com.baijiayun.blive.listener.BLiveListener;
import com.baijiayun.blive.network.ApiService;
import com.baijiayun.blive.network.RoomServer;
import com.baijiayun.blive.player.BLiveView;
import com.baijiayun.blive.utils.SDKTaskQueue;

public interface BLiveContext {

    void destroy();

    void setAudioRouteManagerEnabled(boolean enabled);

    void enableAudioRouteManager(boolean enabled);

    void disposeAudioRouteManager();

    void setBLiveListener(BLiveListener listener);

    BLiveDef.BLiveParams getLiveParams();

    void setLiveParams(BLiveDef.BLiveParams params);

    boolean isJoinWebRTCRoom();

    SDKTaskQueue createRoomTaskQueue(SDKTaskQueue.BTaskQueueListener listener);

    RoomServer getRoomServer();

    ApiService getWebServer();

    void playMixStream(BLiveView videoView, String mixStreamId,String url, boolean playAudioOnly, boolean enableHardwareDecode);

    void startMixTranscode(BLiveDef.MixStreamParams streamParams);

    void stopMixTranscode(String mixStreamId);

    void stopMixStream(String mixStreamId, String url);
}
