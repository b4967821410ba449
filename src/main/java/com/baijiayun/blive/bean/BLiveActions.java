/*
 * Holds the shared string names of actions, events and network types that the SDK exchanges, plus
 * integer result and log-level codes, all as compile-time constants. Several names resolve to the
 * same string, so code that matches on them sees them as one value.
 */
package com.baijiayun.blive.bean;

public final class BLiveActions {

    public static final String CREATE_PLAYER = "createPlayer";
    public static final String INIT_PLAYER = "initPlayer";
    public static final String START_PLAY = "startPlay";
    /**
     * Same value as START_PLAY, and SDK_STOP_PLAY equals STOP_PLAY. A switch therefore cannot list
     * both as separate case labels, because the Java compiler rejects duplicate constant labels.
     */
    public static final String SDK_START_PLAY = "startPlay";
    public static final String STOP_PLAY = "stopPlay";
    public static final String SDK_STOP_PLAY = "stopPlay";
    public static final String RESUME_PLAY = "resumePlay";
    public static final String MIXED_NOTIFICATION = "mixedNotification";
    public static final String RECV_STREAM_ADD = "streamAdded";
    public static final String RECV_STREAM_UPDATE = "streamUpdate";
    public static final String RECV_STREAM_REMOVE = "streamRemove";
    public static final String NETWORK_CHANGE = "networkChange";
    public static final String API_ACTION = "apiAction";
    public static final String SERVER_ACTION = "action";
    public static final String SDK_ACTION = "sdkAction";
    public static final String USER_UPDATE = "userUpdate";

    public static final int SUCCESS = 1;
    public static final int FAIL = 0;
    public static final int ERROR_CODE = 200;


    /**
     * The request and event forms share one string: START_MIX_STREAM_REQ equals START_MIXSTREAM,
     * and STOP_MIX_STREAM_REQ equals STOP_MIXSTREAM.
     */
    public static final String START_MIX_STREAM_REQ = "startMixTranscode";
    public static final String START_MIXSTREAM = "startMixTranscode";
    public static final String STOP_MIX_STREAM_REQ = "stopMixTranscode";
    public static final String STOP_MIXSTREAM = "stopMixTranscode";
    public static final String ENTER_BLIVE_ROOM = "enterRoom";
    public static final String EXIT_BLIVE_ROOM = "exitRoom";
    public static final String SWITCH_ROLE = "switchRole";
    public static final String ENTER_RTC_ROOM ="enterRtcRoom";
    public static final String EXIT_RTC_ROOM ="exitRtcRoom";
    public static final String SET_RTC_TYPE ="setRtcType";
    /**
     * sdk请求
     */
    public static final String ENTER_ROOM_REQ = "enterRoom";
    public static final String EXIT_ROOM = "exitRoom";
    public static final String LEAVEROOM_REQ = "leaveRoom";
    public static final String SWITCH_RELE_REQ = "switchRole";

    /**
     * ENTER_ROOM, ENTER_ROOM_REQ and ENTER_BLIVE_ROOM are all "enterRoom", and EXIT_ROOM equals
     * EXIT_BLIVE_ROOM, so these compare equal with equals().
     */
    public static final String ENTER_ROOM = "enterRoom";

    public static final String NET_UNKNOWN = "unknown";
    public static final String NET_2G = "2G";
    public static final String NET_3G = "3G";
    public static final String NET_4G = "4G";
    public static final String NET_5G = "5G";
    public static final String NET_WIFI = "wifi";



    // 日志等级
    public static final int BLIVE_LOG_LEVEL_DEBUG = 1;
    /**
     * VERBOSE is 0, below DEBUG at 1, so by number the order runs VERBOSE, DEBUG, INFO, WARN,
     * ERROR.
     */
    public static final int BLIVE_LOG_LEVEL_VERBOSE = 0;
    public static final int BLIVE_LOG_LEVEL_INFO = 2;
    public static final int BLIVE_LOG_LEVEL_WARN = 3;
    public static final int BLIVE_LOG_LEVEL_ERROR = 4;

    /**
     * Package access only, so code outside this package cannot create an instance.
     */
    BLiveActions() {
    }

}
