package com.baijiayun.blive.player;

/**
 * Observer of the RTMP engine's events, registered through BLive.setRtmpEngineObserver.
 */
public interface BLiveRtmpEventObserver {
}
