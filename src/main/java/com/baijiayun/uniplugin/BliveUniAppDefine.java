/*
 * Holds the fixed event-name strings, grouped by topic: role, mixed streams, remote users,
 * transcoding, audio and video availability, volume, connection state, errors and warnings, room
 * entry and exit, device readiness, first frames, screen capture and statistics. JS listeners
 * match the string values, not the Java names, so changing a value breaks any listener that uses
 * the old name.
 */
package com.baijiayun.uniplugin;

/**
 * 插件与通过事件的方式与js/ts交互的一些固定事件名称
 */
public class BliveUniAppDefine {
    /**********************Callback Event**********************/
    // ---- 参会者角色
    /**
     * 角色切换回调
     */
    public static final String EVENT_ON_SWITCH_ROLE = "onSwitchRole";

    // ---- blive事件
    public static final String EVENT_ON_MIXED_NOTIFICATION = "onMixedNotification";

    /**
     * 混合流视图添加
     */
    public static final String EVENT_ON_MIX_STREAM_ADDED = "onMixStreamAdded";
    /**
     * 混合流视图移除
     */
    public static final String EVENT_ON_MIX_STREAM_REMOVED = "onMixStreamRemoved";

    /**
     * 混合流视图更新
     */
    public static final String EVENT_ON_MIX_STREAM_UPDATE = "onMixStreamUpdate";

    /**
     * 用户进入了当前房间
     */
    public static final String EVENT_ON_REMOTE_USER_ENTER_ROOM = "onRemoteUserEnterRoom";

    /**
     * 用户离开了当前房间
     */
    public static final String EVENT_ON_REMOTE_USER_LEAVE_ROOM = "onRemoteUserLeaveRoom";
    /**
     * Transcode start and stop are reported under two separate names rather than one event with a
     * flag.
     */
    public static final String EVENT_ON_START_TRANSCODE = "onStartTranscode";
    public static final String EVENT_ON_STOP_TRANSCODE = "onStopTranscode";
    /**
     * Availability is reported under three distinct names, for video, audio and the sub stream.
     */
    public static final String EVENT_ON_USER_VIDEO_AVAILABLE = "onUserVideoAvailable";
    public static final String EVENT_ON_USER_AUDIO_AVAILABLE = "onUserAudioAvailable";
    public static final String EVENT_ON_USER_SUB_STREAM_AVAILABLE = "onUserSubStreamAvailable";

    /**
     * 用户语音音量回调
     */
    public static final String EVENT_ON_USER_VOICE_VOLUME = "onUserVoiceVolume";

    /**
     * 正在重试连接上一个房间
     */
    public static final String EVENT_ON_TRY_TO_RECONNECT = "onTryToReconnect";
    /**
     * "成功重新连接到上一个房间"
     */
    public static final String EVENT_ON_CONNECTION_RECOVERY = "onConnectionRecovery";
    /**
     * "连接丢失"
     */
    public static final String EVENT_ON_CONNECTION_LOST = "onConnectionLost";

    /**
     * onError and onWarning are generic names; the error codes in BliveUniAppError are plain ints
     * and have no event names of their own.
     */
    public static final String EVENT_ON_ERROR = "onError";

    public static final String EVENT_ON_WARNING = "onWarning";
    public static final String EVENT_ON_ENTER_ROOM = "onEnterRoom";

    /**
     * The BLive room has its own enter and exit names, separate from onEnterRoom and onExitRoom.
     */
    public static final String EVENT_ON_ENTER_BLIVE_ROOM = "onEnterBliveRoom";
    public static final String EVENT_ON_EXIT_ROOM = "onExitRoom";
    public static final String EVENT_ON_EXIT_BLIVE_ROOM = "onExitBliveRoom";
    public static final String EVENT_ON_SNAPSHOT_VIDEO = "onSnapshotVideo";
    public static final String EVENT_ON_CAMERA_DID_READY = "onCameraDidReady";
    public static final String EVENT_ON_MIC_DID_READY = "onMicDidReady";
    public static final String EVENT_ON_FIRST_AUDIO_FRAME = "onFirstAudioFrame";
    public static final String EVENT_ON_FIRST_VIDEO_FRAME = "onFirstVideoFrame";
    public static final String EVENT_ON_SEND_FIRST_LOCAL_AUDIO_FRAME = "onSendFirstLocalAudioFrame";
    public static final String EVENT_ON_SEND_FIRST_LOCAL_VIDEO_FRAME = "onSendFirstLocalVideoFrame";

    public static final String EVENT_ON_SCREEN_CAPTURE_PAUSED = "onScreenCapturePaused";
    public static final String EVENT_ON_SCREEN_CAPTURE_RESUMED = "onScreenCaptureResumed";
    public static final String EVENT_ON_SCREEN_CAPTURE_STARTED = "onScreenCaptureStarted";
    /**
     * The constant name spells STOPED, but the value sent is "onScreenCaptureStopped", and JS must
     * listen for that value.
     */
    public static final String EVENT_ON_SCREEN_CAPTURE_STOPED = "onScreenCaptureStopped";


    public static final String EVENT_ON_STATISTICS = "onStatistics";

}
