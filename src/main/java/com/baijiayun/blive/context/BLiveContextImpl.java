/*
 * Connects a live-streaming session to three things: a room server, the BRTC real-time engine and
 * an RTMP player. It forwards all their events to one BLiveListener. Joining runs as a task queue
 * of four steps: a network check; a token request that returns the token, the agent list and
 * report settings; a room-server login over those agents; and, for anchors only, entry into the
 * BRTC room. Subscriptions made in the constructor keep a map of mix streams by task id, announce
 * those streams to audiences, and move the user between the BRTC room and mix-stream playback when
 * the role switches. setLiveParams must come before joining and before room-server events arrive,
 * because both read the params without a null check.
 */
package com.baijiayun.blive.context;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.baijiahulian.common.networkv2_ws.common.BJNetworkClientState;
import com.baijiayun.blive.R;
import com.baijiayun.blive.audio.AudioRouteManager;
import com.baijiayun.blive.bean.Agent;
import com.baijiayun.blive.bean.BLiveActions;
import com.baijiayun.blive.bean.LoginReq;
import com.baijiayun.blive.bean.MixSteamAddressBean;
import com.baijiayun.blive.bean.StreamCDNInfo;
import com.baijiayun.blive.bean.StreamResolution;
import com.baijiayun.blive.bean.User;
import com.baijiayun.blive.listener.BLiveListener;
import com.baijiayun.blive.network.ApiService;
import com.baijiayun.blive.network.ReportManager;
import com.baijiayun.blive.network.RetrofitManager;
import com.baijiayun.blive.network.RoomServer;
import com.baijiayun.blive.player.BLiveRtmpEngine;
import com.baijiayun.blive.player.BLiveView;
import com.baijiayun.blive.utils.BLiveLogger;
import com.baijiayun.blive.utils.SDKTaskQueue;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.brtc.sdk.BRTC;
import org.brtc.sdk.BRTCDef;
import org.brtc.sdk.BRTCListenerEx;
import org.brtc.sdk.model.output.BRTCStatistics;

/**
 * One instance owns the room server that its constructor creates and the subscriptions that
 * constructor makes. destroy() ends those subscriptions, and nothing here subscribes again.
 */
public class BLiveContextImpl implements BLiveContext {

    /**
     * One shared Gson instance does two jobs: it serializes the token request body and parses the
     * agents array from the token response.
     */
    private final Gson gson = new Gson();
    private Context context;
    private BLiveDef.BLiveParams bLiveParams;
    private SDKTaskQueue initiateTaskQueue;
    private RoomServer bRoomServer;
    /**
     * Empty until the token step succeeds. The room-server step then sends it inside the LoginReq.
     */
    private String token = "";
    /**
     * The token step replaces this list with the services.agents array. The room-server step uses
     * the first entry as the primary address and the whole list as backups. An empty list makes
     * that step fail with -6.
     */
    private List<Agent> agentsList = new ArrayList<>();
    private BLiveListener bLiveListener;
    /**
     * Only records the wanted state. onExitRoom applies it when the BRTC room is left, because
     * loginBRTCRoom turns the manager off for the time spent in the room.
     */
    private boolean isAudioRouteMgrEnabled;
    /**
     * Set true in onEnterRoom and false in onExitRoom. A switch to audience calls exitRoom only
     * while this is true.
     */
    private boolean isJoinWebRTCRoom = false;
    /**
     * Keyed by mix task id. Entries are stored for every role, so a later switch to audience can
     * announce them again. playMixStream picks its URL from here when the caller gives none.
     */
    private final Map<String, MixSteamAddressBean> streamMap = new HashMap<>();
    /**
     * Fetched with BLiveRtmpEngine.getInstance the first time it is needed. The pull-again handler
     * and stopMixStream do nothing while it is still null.
     */
    private BLiveRtmpEngine rtmpEngine;

    /**
     * Kept outside the composite so that each room-server step can dispose the previous failure
     * subscription before it subscribes again.
     */
    private Disposable subscriptionOfRoomServerFailure;
    /**
     * Holds the constructor's room-server subscriptions. destroy() disposes all of them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private static final String APP_ID = "app_id";
    /**
     * USER_ID, ROOM_ID and SIG are the keys of the JSON body that the token step posts.
     */
    private static final String USER_ID = "user_id";
    private static final String ROOM_ID = "room_id";
    private static final String SIG = "sig";
    /**
     * Both this key and SERVICES must be present in the token response data; otherwise the step
     * fails with -5.
     */
    private static final String TOKEN_ENV = "bt";
    /**
     * Keys read inside the services object: agents, the player report URL under collection, and an
     * optional report object.
     */
    private static final String SERVICES = "services";
    private static final String AGENTS = "agents";
    private static final String PLAYER_REPORT = "collection";
    private static final String REPORT = "report";
    /**
     * The report URL used when services has no collection entry. Its scheme and host also become
     * the report host.
     */
    private static final String REPORT_URL = "https://brtc-data-collection-test.baijiayun.com/collection/player/reports";
    /**
     * The thread count is applied only when it is positive. The log level is read from inside the
     * report object, not directly from services.
     */
    private static final String DECODE_THREAD_COUNT = "decode_thread_count";
    private static final String BLIVE_LOG_LEVEL = "blive_log_level";

    /**
     * These three keys take effect only when all are present. Even then, ip is kept only when
     * ip_accurate is true.
     */
    private static final String PUBLIC_IP_URL = "ip_url";
    private static final String PUBLIC_IP_ACCURATE = "ip_accurate";
    private static final String PUBLIC_IP = "ip";

    /**
     * Loaded from the private "brtc" preferences, key "kDeployType", defaulting to 0, and copied
     * into RetrofitManager.deployType at construction.
     */
    private int kDeployType = 0;
    /**
     * Stays empty until the token step receives an accurate IP. It is then passed to the engine's
     * report params and sent in the enterRoom report.
     */
    private String publicIP = "";

    /**
     * Shared singleton. The token step calls initReport on it; every reportRetrofit call in this
     * class goes through the same instance.
     */
    private ReportManager reportManager = ReportManager.getInstance();

    /**
     * Besides the subscriptions, it reads the deploy type and hands the context to
     * AudioRouteManager. Calling getRoomServer() here creates the room server, so its subjects
     * exist before any join task runs. Every handler runs on the main thread.
     */
    public BLiveContextImpl(Context context) {
        this.context = context;
        // The chained assignment sets both the static field and the instance field to the stored
        // value. A stored 2 gives 2 in both; a missing key gives 0.
        RetrofitManager.deployType = kDeployType = context.getSharedPreferences("brtc", Context.MODE_PRIVATE).getInt("kDeployType", 0);
        AudioRouteManager.getInstance().setContext(context);
        disposables.add(getRoomServer().getSubjectOfMixAddressAdd()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mixSteamAddressBean -> {
                    // The stream is cached before the role check, so anchors keep streams too and
                    // can announce them after switching to audience.
                    streamMap.put(mixSteamAddressBean.getTaskId(), mixSteamAddressBean);
                    // Only audiences are told. setHttpDnsInfo runs first so the engine already has
                    // the resolution list and timeout when the listener reacts to
                    // onMixStreamAdded.
                    if (bLiveListener != null && bLiveParams.getType() == BLiveDef.BLiveRoleType.BLiveRoleAudience) {
                        setHttpDnsInfo(mixSteamAddressBean);
                        bLiveListener.onMixStreamAdded(mixSteamAddressBean.getTaskId(), mixSteamAddressBean);
                    }
                }));

        disposables.add(getRoomServer().getSubjectOfMixAddressUpdate()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mixSteamAddressBean -> {
                    // Overwrites the cached entry with the same task id. Unlike the add handler,
                    // this pushes no resolution info to the engine.
                    streamMap.put(mixSteamAddressBean.getTaskId(), mixSteamAddressBean);
                    if (bLiveListener != null && bLiveParams.getType() == BLiveDef.BLiveRoleType.BLiveRoleAudience) {
                        bLiveListener.onMixStreamUpdate(mixSteamAddressBean.getTaskId(), mixSteamAddressBean);
                    }
                }));
        disposables.add(getRoomServer().getSubjectOfMixAddressRemove()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mixSteamAddressBean -> {
                    // The entry leaves the cache whatever the role; only audiences hear about the
                    // removal.
                    streamMap.remove(mixSteamAddressBean.getTaskId());
                    if (bLiveListener != null && bLiveParams.getType() == BLiveDef.BLiveRoleType.BLiveRoleAudience) {
                        bLiveListener.onMixStreamRemoved(mixSteamAddressBean.getTaskId());
                    }
                }));
        // Mixed notifications go to the listener for every role, with no role check.
        disposables.add(getRoomServer().getSubjectOfMixedNotification()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mixedNotification -> {
                    if (bLiveListener != null) {
                        bLiveListener.onMixedNotification(mixedNotification);
                    }
                }));
        disposables.add(getRoomServer().getSubjectOfSwitchRole()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> {
                    // The new role is stored in the params before anything else. Later queues,
                    // login requests and reports therefore carry the switched role.
                    bLiveParams.setType(user.getRoleType());

                    if (user.getRoleType() == BLiveDef.BLiveRoleType.BLiveRoleAudience) {
                        // Leaves the RTC room only if it was joined. The report uses the same
                        // instant for all three timestamps and gives ReJoined as the reason.
                        if (isJoinWebRTCRoom) {
                            BRTC.sharedInstance(this.context).exitRoom();
                            long exitRTCTimestamp = System.currentTimeMillis();
                            JsonObject data = new JsonObject();
                            data.addProperty("reason", BLiveDef.BLiveExitReason.ReJoined.name());
                            reportManager.reportRetrofit("sdkAction",
                                    "exitRtcRoom",
                                    exitRTCTimestamp,
                                    BLiveActions.SUCCESS,
                                    exitRTCTimestamp,
                                    exitRTCTimestamp,
                                    "",
                                    BLiveActions.ERROR_CODE,
                                    data,
                                    2
                            );
                        }
                        if (bLiveListener != null) {
                            bLiveListener.onSwitchRole(user.getRoleType());
                        }
                        // On becoming an audience, every cached mix stream is announced again as
                        // added, after the engine receives its resolution list and timeout.
                        if (!streamMap.isEmpty()) {
                            for (String mixStreamId : streamMap.keySet()) {
                                MixSteamAddressBean mixSteamAddressBean = streamMap.get(mixStreamId);
                                if (mixSteamAddressBean != null) {
                                    setHttpDnsInfo(mixSteamAddressBean);
                                    bLiveListener.onMixStreamAdded(mixSteamAddressBean.getTaskId(), mixSteamAddressBean);
                                }
                            }
                        }
                    } else {
                        // Switching away from audience first tells the listener that each cached
                        // mix stream is gone, then enters the BRTC room as this user. The cache is
                        // not cleared, so switching back to audience announces the streams again.
                        if (!streamMap.isEmpty()) {
                            for (String mixStreamId : streamMap.keySet()) {
                                MixSteamAddressBean mixSteamAddressBean = streamMap.get(mixStreamId);
                                if (mixSteamAddressBean != null) {
                                    bLiveListener.onMixStreamRemoved(mixSteamAddressBean.getTaskId());
                                }
                            }
                        }
                        // No task item is passed, so no queue step waits on this entry. The
                        // listener's onSwitchRole for this path fires from onEnterRoom with the
                        // user's role.
                        loginBRTCRoom(user, null);
                    }
                }));
        // Start and stop transcode events pass only the task id through, for any role.
        disposables.add(getRoomServer().getSubjectOfStartMixTranscode()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(taskId -> {
                    if (bLiveListener != null) {
                        bLiveListener.onStartTranscode(taskId);
                    }
                }));
        disposables.add(getRoomServer().getSubjectOfStopMixTranscode()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(taskId -> {
                    if (bLiveListener != null) {
                        bLiveListener.onStopTranscode(taskId);
                    }
                }));
        // Restarts playback by calling stopOrRestartAvStream with true and then with false, both
        // with an empty URL. It does nothing until an engine has been obtained.
        disposables.add(getRoomServer().getSubjectOfPullStreamAgain()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pullAgain -> {
                    Log.i("subscribe", "pullStreamAgain");
                    if (rtmpEngine != null) {
                        rtmpEngine.stopOrRestartAvStream(true, "");
                        rtmpEngine.stopOrRestartAvStream(false, "");
                    }
                }));
    }

    /**
     * Fetches the engine if needed and hands it the stream's resolution list and timeout. It is
     * called before every onMixStreamAdded, so playback started from that callback sees this info.
     */
    private final void setHttpDnsInfo(MixSteamAddressBean mixSteamAddressBean) {
        List<StreamResolution> streamResolutionList = mixSteamAddressBean.getStreamResolutionList();
        int timeout = mixSteamAddressBean.getTimeout();

        if (rtmpEngine == null) {
            rtmpEngine = BLiveRtmpEngine.getInstance(context);
        }
        rtmpEngine.setStreamAddedInfo(streamResolutionList, timeout);
    }

    /**
     * Toggles the AudioRouteManager singleton at once, whatever value isAudioRouteMgrEnabled
     * holds.
     */
    @Override
    public void enableAudioRouteManager(boolean isEnable) {
        if (isEnable) {
            AudioRouteManager.getInstance().enable();
        } else {
            AudioRouteManager.getInstance().disable();
        }
    }

    @Override
    public void disposeAudioRouteManager() {
        AudioRouteManager.getInstance().dispose();
    }

    /**
     * Takes effect only on the next onExitRoom, which passes this value to
     * enableAudioRouteManager.
     */
    @Override
    public void setAudioRouteManagerEnabled(boolean isEnable) {
        this.isAudioRouteMgrEnabled = isEnable;
    }

    /**
     * Enters the BRTC room using the live params. user is non-null only on a role switch and sets
     * the role that onEnterRoom reports. taskItem is non-null only when the queue runs this, and
     * the enter, error and connection-lost callbacks complete it.
     */
    private void loginBRTCRoom(User user, final TaskItemBRTCRoomServer taskItem) {
        // Audio routing stays off for the whole time in the RTC room; onExitRoom puts the recorded
        // setting back.
        enableAudioRouteManager(false);
        BRTCDef.BRTCParams params = new BRTCDef.BRTCParams(bLiveParams.getAppId(), bLiveParams.getRoomId(), bLiveParams.getUserId(), bLiveParams.getSig());
        // Captured before the listener and enterRoom calls, so the joinConsume value measures the
        // full join.
        final long enterRtcStart = System.currentTimeMillis();
        // Each call sets a new listener on the shared BRTC instance, replacing the last one. Its
        // callbacks therefore use this call's user and taskItem.
        BRTC.sharedInstance(this.context).setListener(new BRTCListenerEx() {
            @Override
            public void onRoomSynced(String roomId) {

            }

            @Override
            public void onUserListPageNotify(boolean hasMore) {

            }

            @Override
            public void onEnterRoom(long result) {
                long enterRTCTimestamp = System.currentTimeMillis();
                BLiveLogger.d("onEnterRoom");
                // Set before any notification, so isJoinWebRTCRoom() already returns true inside
                // the listener callbacks.
                isJoinWebRTCRoom = true;
                if (bLiveListener != null) {
                    // A role switch reports the user's role. A queue-driven join passes a null
                    // user and always reports the anchor role.
                    if (user != null) {
                        bLiveListener.onSwitchRole(user.getRoleType());
                    } else {
                        bLiveListener.onSwitchRole(BLiveDef.BLiveRoleType.BLiveRoleAnchor);
                    }
                }
                // Completes the queue's BRTC step successfully; room-switch entries have no task
                // to complete.
                if (taskItem != null) {
                    taskItem.setResult(true);
                }
                if (bLiveListener != null) {
                    bLiveListener.onEnterRoom(result);
                }
                JsonObject data = new JsonObject();
                // Elapsed milliseconds since the join started: with a start of 1000 and the
                // callback at 1350, joinConsume is 350.
                data.addProperty("joinConsume", enterRTCTimestamp - enterRtcStart);
                reportManager.reportRetrofit("sdkAction",
                        "enterRtcRoom",
                        enterRtcStart,
                        BLiveActions.SUCCESS,
                        enterRtcStart,
                        enterRTCTimestamp,
                        "",
                        BLiveActions.ERROR_CODE,
                        data,
                        2
                );
            }

            @Override
            public void onExitRoom(int reason) {
                BLiveLogger.d("onExitRoom");
                // Cleared so that a later switch to audience does not call exitRoom a second time.
                isJoinWebRTCRoom = false;
                if (bLiveListener != null) {
                    bLiveListener.onExitRoom(reason);
                }
                enableAudioRouteManager(isAudioRouteMgrEnabled);
            }

            @Override
            public void onControlStreamFailed(String userId, int streamType, int errCode, boolean enable) {

            }

            @Override
            public void onRemoteUserEnterRoom(String userId) {
                if (bLiveListener != null) {
                    bLiveListener.onRemoteUserEnterRoom(userId);
                }
            }

            @Override
            public void onRemoteUserLeaveRoom(String userId, int reason) {
                if (bLiveListener != null) {
                    bLiveListener.onRemoteUserLeaveRoom(userId, reason);
                }
            }

            @Override
            public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
                if (bLiveListener != null) {
                    bLiveListener.onFirstVideoFrame(userId, streamType, width, height);
                }
            }

            @Override
            public void onSendFirstLocalVideoFrame(int streamType) {
                if (bLiveListener != null) {
                    bLiveListener.onSendFirstLocalVideoFrame(streamType);
                }
            }

            @Override
            public void onSendFirstLocalAudioFrame() {
                if (bLiveListener != null) {
                    bLiveListener.onSendFirstLocalAudioFrame();
                }
            }

            @Override
            public void onFirstAudioFrame(String userId) {
                if (bLiveListener != null) {
                    bLiveListener.onFirstAudioFrame(userId);
                }
            }

            @Override
            public void onFirstVideoFrameDecoded(String userId, int streamType, int width, int height) {
                if (bLiveListener != null) {
                    bLiveListener.onFirstVideoFrameDecoded(userId, streamType, width, height);
                }
            }

            @Override
            public void onNetworkQuality(ArrayList<BRTCDef.BRTCNetworkQualityInfo> remoteQuality) {

            }

            @Override
            public void onUserAudioAvailable(String userId, boolean available) {
                if (bLiveListener != null) {
                    bLiveListener.onUserAudioAvailable(userId, available);
                }
            }

            @Override
            public void onUserVideoAvailable(String userId, boolean available) {
                if (bLiveListener != null) {
                    bLiveListener.onUserVideoAvailable(userId, available);
                }
            }

            @Override
            public void onUserSubStreamAvailable(String userId, boolean available) {
                if (bLiveListener != null) {
                    bLiveListener.onUserSubStreamAvailable(userId, available);
                }
            }

            @Override
            public void onRemoteVideoFallback(String userId, boolean fallback) {

            }

            @Override
            public void onLocalVideoFallback(boolean fallback) {
                if (bLiveListener != null) {
                    bLiveListener.onLocalVideoFallback(fallback);
                }
            }

            @Override
            public void onError(int errCode, String errMsg, Bundle extraInfo) {
                // The queue step fails with the engine's code and message whether or not a
                // listener is set. The exitRtcRoom report and the forwarding happen only when a
                // listener exists.
                if (taskItem != null) {
                    taskItem.setError(BLiveError.getNewError(errCode, errMsg));
                }
                if (bLiveListener != null) {
                    long exitRTCTimestamp = System.currentTimeMillis();
                    reportManager.reportRetrofit("sdkAction",
                            "exitRtcRoom",
                            exitRTCTimestamp,
                            BLiveActions.FAIL,
                            exitRTCTimestamp,
                            exitRTCTimestamp,
                            errMsg,
                            errCode,
                            null,
                            2
                    );
                    bLiveListener.onError(errCode, errMsg, extraInfo);
                }
            }

            @Override
            public void onConnectionLost() {
                // Fails the queue step with -70. The report is sent after the listener has been
                // told.
                if (taskItem != null) {
                    taskItem.setError(BLiveError.getNewError(-70));
                }
                if (bLiveListener != null) {
                    long exitRTCTimestamp = System.currentTimeMillis();
                    bLiveListener.onConnectionLost();
                    reportManager.reportRetrofit("sdkAction",
                            "exitRtcRoom",
                            exitRTCTimestamp,
                            BLiveActions.FAIL,
                            exitRTCTimestamp,
                            exitRTCTimestamp,
                            "rtc loss connection",
                            -70,
                            null,
                            2
                    );
                }
            }

            @Override
            public void onTryToReconnect() {
                if (bLiveListener != null) {
                    bLiveListener.onTryToReconnect();
                }
            }

            @Override
            public void onConnectionRecovery() {
                if (bLiveListener != null) {
                    bLiveListener.onConnectionRecovery();
                }
            }

            @Override
            public void onStatistics(BRTCStatistics statistics) {
                if (bLiveListener != null) {
                    bLiveListener.onStatistics(statistics);
                }
            }

            @Override
            public void onUserVoiceVolume(ArrayList<BRTCDef.BRTCVolumeInfo> userVolumes, int totalVolume) {
                if (bLiveListener != null) {
                    bLiveListener.onUserVoiceVolume(userVolumes, totalVolume);
                }
            }

            @Override
            public void onQueryUser(String roomId, String[] userIds, String[] userInfos) {

            }

            @Override
            public void onScreenCaptureStarted() {
                if (bLiveListener != null) {
                    bLiveListener.onScreenCaptureStarted();
                }
            }

            @Override
            public void onScreenCapturePaused() {
                if (bLiveListener != null) {
                    bLiveListener.onScreenCapturePaused();
                }
            }

            @Override
            public void onScreenCaptureResumed() {
                if (bLiveListener != null) {
                    bLiveListener.onScreenCaptureResumed();
                }
            }

            @Override
            public void onScreenCaptureStoped(int reason) {
                if (bLiveListener != null) {
                    bLiveListener.onScreenCaptureStoped(reason);
                }
            }

            @Override
            public void onRecvSEIMsg(String userId, byte[] data) {
                if (bLiveListener != null) {
                    bLiveListener.onRecvSEIMsg(userId, data);
                }
            }

            @Override
            public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
                if (bLiveListener != null) {
                    bLiveListener.onRecvCustomCmdMsg(userId, cmdID, seq, message);
                }
            }

            @Override
            public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {
                if (bLiveListener != null) {
                    bLiveListener.onMissCustomCmdMsg(userId, cmdID, errCode, missed);
                }
            }

            @Override
            public void onSwitchRole(int errCode, String errMsg) {
                if (bLiveListener != null) {
                    bLiveListener.onSwitchRole(errCode, errMsg);
                }
            }

            @Override
            public void onAudioRouteChange(BRTCDef.BRTCAudioRoute brtcAudioRoute) {
                if (bLiveListener != null) {
                    bLiveListener.onAudioRouteChange(brtcAudioRoute);
                }
            }

            @Override
            public void onCameraDidReady() {
                if (bLiveListener != null) {
                    bLiveListener.onCameraDidReady();
                }
            }

            @Override
            public void onMicDidReady() {
                if (bLiveListener != null) {
                    bLiveListener.onMicDidReady();
                }
            }

            @Override
            public void onAudioRecordSilencedNotify(boolean silenced) {
                if (bLiveListener != null) {
                    bLiveListener.onAudioRecordSilencedNotify(silenced);
                }
            }
        });
        BRTC.sharedInstance(this.context).enterRoom(params);
    }

    /**
     * Created lazily. The constructor already calls this, so later calls return the same server.
     */
    @Override
    public RoomServer getRoomServer() {
        if (bRoomServer == null) {
            bRoomServer = new RoomServer();
        }
        return bRoomServer;
    }

    @Override
    public ApiService getWebServer() {
        return RetrofitManager.getApiService();
    }

    /**
     * Replaces any earlier queue. The steps are added in the order network check, token, room
     * server, then BRTC for anchors only; audiences enter the RTC room only through a role switch.
     * bLiveParams must be set first.
     */
    @Override
    public SDKTaskQueue createRoomTaskQueue(SDKTaskQueue.BTaskQueueListener listener) {
        initiateTaskQueue = new SDKTaskQueue(listener);
        // Each item is built with a null item listener; results go back through setResult and
        // setError.
        initiateTaskQueue.addTaskItem(new TaskItemNetCheck(null));
        initiateTaskQueue.addTaskItem(new TaskItemRoomTokenEnter(null));
        initiateTaskQueue.addTaskItem(new TaskItemRoomServer(null));
        if (bLiveParams.getType() == BLiveDef.BLiveRoleType.BLiveRoleAnchor) {
            initiateTaskQueue.addTaskItem(new TaskItemBRTCRoomServer(null));
        }
        return initiateTaskQueue;
    }

    /**
     * Forwards the error code and message with null extra info; nothing happens when no listener
     * is set.
     */
    private void onBLiveError(BLiveError error) {
        if (bLiveListener != null) {
            bLiveListener.onError(error.getCode(), error.getMessage(), null);
        }
    }

    /**
     * A queue step that waits for a connected network, watched through ReactiveNetwork.
     */
    public class TaskItemNetCheck extends SDKTaskQueue.TaskItem<Boolean> {
        private Disposable connectivitySubscription;

        TaskItemNetCheck(SDKTaskQueue.BTaskItemListener listener) {
            super(listener);
        }

        @Override
        public void run() {
            BLiveLogger.d(getTaskName());
            // The subscription stays open after a result, until onCancel. States other than the
            // three checked, such as CONNECTING, do nothing, so the step waits for the next
            // emission.
            connectivitySubscription = ReactiveNetwork
                    .observeNetworkConnectivity(context)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(connectivity -> {
                        if (connectivity.state() == NetworkInfo.State.DISCONNECTED || connectivity.state() == NetworkInfo.State.UNKNOWN) {
                            // Fails with -1, putting the network type name into the localized
                            // message.
                            setError(BLiveError.getNewError(-1, context.getString(R.string.blive_live_network_failure, connectivity.typeName())));
                        } else if (connectivity.state() == NetworkInfo.State.CONNECTED) {
                            setResult(true);
                        }
                    });
        }

        @Override
        public void onCancel() {
            if (connectivitySubscription != null) {
                connectivitySubscription.dispose();
            }
        }

        @Override
        public String getTaskName() {
            return "TaskItemNetCheck";
        }
    }

    /**
     * A queue step that trades room id, user id and signature for a token and the service settings
     * used by the later steps.
     */
    public class TaskItemRoomTokenEnter extends SDKTaskQueue.TaskItem<Boolean> {
        private Disposable subscriptionOfRequest;

        TaskItemRoomTokenEnter(SDKTaskQueue.BTaskItemListener listener) {
            super(listener);
        }

        @Override
        public void run() {
            BLiveLogger.d(getTaskName());
            Map<String, Object> map = new HashMap<>();
            map.put(ROOM_ID, bLiveParams.getRoomId());
            map.put(USER_ID, bLiveParams.getUserId());
            map.put(SIG, bLiveParams.getSig());
            String json = gson.toJson(map);
            RequestBody requestBody = RequestBody
                    .create(MediaType.parse("application/json; charset=utf-8"), json);
            // The request runs on the io scheduler and its result is handled on the main thread;
            // onCancel disposes it.
            subscriptionOfRequest = getWebServer().getTokenBySign(requestBody)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(responModel -> {
                        // Outcomes: a failed response gives -15; missing data, bt or services
                        // gives -5; services without agents also gives -5. Each error is set on
                        // the task and also sent to the listener.
                        if (responModel.isSuccess()) {
                            JsonObject object = responModel.getData();
                            if (object == null || !object.has(TOKEN_ENV) || !object.has(SERVICES)) {
                                BLiveError error = BLiveError.getNewError(-5);
                                setError(error);
                                onBLiveError(error);
                                return;
                            }
                            token = object.get(TOKEN_ENV).getAsString();
                            JsonObject service = object.getAsJsonObject(SERVICES);
                            if (service.has(AGENTS)) {
                                String reportUrl = REPORT_URL;
                                if (service.has(PLAYER_REPORT)) {
                                    reportUrl = service.get(PLAYER_REPORT).getAsString();
                                }
                                String checkIpUrl = "";
                                // checkIpUrl stays empty unless all three IP keys exist. publicIP
                                // changes only when ip_accurate is true, so otherwise it keeps its
                                // earlier value.
                                if (service.has(PUBLIC_IP_URL) && service.has(PUBLIC_IP_ACCURATE) && service.has(PUBLIC_IP)) {
                                    checkIpUrl = service.get(PUBLIC_IP_URL).getAsString();
                                    if (service.get(PUBLIC_IP_ACCURATE).getAsBoolean()) {
                                        publicIP = service.get(PUBLIC_IP).getAsString();
                                    }
                                }
                                // Passes report settings to the engine singleton.
                                // getExtra().userNumber is read here, so the params must carry an
                                // extra object.
                                BLiveRtmpEngine.getInstance(context).setReportParams(bLiveParams.getAppId(),
                                        bLiveParams.getRoomId(),
                                        bLiveParams.getUserId(),
                                        bLiveParams.getExtra().userNumber,
                                        reportUrl,
                                        checkIpUrl,
                                        publicIP);
                                // A count of zero or less is ignored and the engine keeps its own
                                // setting.
                                if (service.has(DECODE_THREAD_COUNT)) {
                                    int count = service.get(DECODE_THREAD_COUNT).getAsInt();
                                    if (count > 0) {
                                        BLiveRtmpEngine.getInstance(context).setDecodeThreadCount(count);
                                    }
                                }
                                // The default level, DEBUG, holds unless report.blive_log_level is
                                // present.
                                int reportLevel = BLiveActions.BLIVE_LOG_LEVEL_DEBUG;

                                // keep only scheme and host: first '/' after "https://"
                                int endIndex = reportUrl.indexOf("/", 8);
                                String reportHostUrl = reportUrl.substring(0, endIndex);
                                JsonObject report;
                                // The log level changes only when a report object exists and holds
                                // blive_log_level.
                                if (service.has(REPORT)) {
                                    report = service.get(REPORT).getAsJsonObject();
                                    if (report.has(BLIVE_LOG_LEVEL)) {
                                        reportLevel = report.get(BLIVE_LOG_LEVEL).getAsInt();
                                    }
                                }
                                BLiveLogger.d("bLiveReport", "url: " + reportHostUrl + " level: " + reportLevel);
                                // Sets up the shared report manager with the room, user, numeric
                                // role type, report host and level. Later report calls go through
                                // this setup.
                                reportManager.initReport(
                                        bLiveParams.getRoomId(),
                                        bLiveParams.getAppId(),
                                        bLiveParams.getUserId(),
                                        bLiveParams.getExtra().userNumber,
                                        bLiveParams.getType().getType(),
                                        reportHostUrl,
                                        reportLevel,
                                        context
                                );
                                JsonArray jsonArray = service.get(AGENTS).getAsJsonArray();
                                // The TypeToken carries the generic List<Agent> type, so Gson
                                // builds Agent objects. The whole list is replaced.
                                agentsList = gson.fromJson(jsonArray.toString(), new TypeToken<List<Agent>>() {}.getType());
                                // The step succeeds only after the token, report settings and
                                // agents have all been applied.
                                setResult(true);
                            } else {
                                BLiveError error = BLiveError.getNewError(-5);
                                setError(error);
                                onBLiveError(error);
                            }
                        } else {
                            BLiveError error = BLiveError.getNewError(-15);
                            setError(error);
                            onBLiveError(error);
                        }
                    }, e -> {
                        // Failures of the request itself, such as network exceptions, become an
                        // error through getNewError(e), which is set on the task and sent to the
                        // listener.
                        setError(BLiveError.getNewError(e));
                        onBLiveError(BLiveError.getNewError(e));
                    });
        }

        @Override
        public void onCancel() {
            if (subscriptionOfRequest != null) {
                subscriptionOfRequest.dispose();
            }
        }

        @Override
        public String getTaskName() {
            return "TaskItemRoomTokenEnter";
        }
    }

    /**
     * A queue step that connects to the room server through the agents and logs in with the token.
     */
    public class TaskItemRoomServer extends SDKTaskQueue.TaskItem<Boolean> {
        private Disposable subscription;

        TaskItemRoomServer(SDKTaskQueue.BTaskItemListener listener) {
            super(listener);
        }

        @Override
        public void run() {
            BLiveLogger.d(getTaskName());
            RoomServer roomServer = getRoomServer();
            // Disconnects a live connection and resets the server, so a rerun of this step starts
            // from a fresh connection.
            if (roomServer.getWSConnectionState() == BJNetworkClientState.Connected) {
                roomServer.disconnect();
            }
            roomServer.reset();
            // Only one failure subscription stays active: the earlier one is disposed before the
            // new one is made.
            if (subscriptionOfRoomServerFailure != null) {
                subscriptionOfRoomServerFailure.dispose();
            }
            subscriptionOfRoomServerFailure = getRoomServer().getSubjectOfFailure()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(throwable -> {
                        BLiveError error = BLiveError.getNewError(throwable);
                        // An IOException becomes -11 with a fixed message; other throwables go
                        // through getNewError.
                        if (throwable instanceof IOException) {
                            error = new BLiveError(-11, "rs服务已断开，请确认网络连接，并尝试重连");
                        }
                        // When getQueue() returns null, the listener is called directly; the task
                        // error is set either way. Every failure is then reported as exitRoom with
                        // code -11 and the fixed message.
                        if (getQueue() == null) {
                            bLiveListener.onError(error.getCode(), error.getMessage(), null);
                        }
                        setError(error);
                        JsonObject data = new JsonObject();
                        long exitRoomTimestamp = System.currentTimeMillis();
                        data.addProperty("reason", BLiveDef.BLiveExitReason.SocketClose.name());
                        reportManager.reportRetrofit("sdkAction",
                                "exitRoom",
                                exitRoomTimestamp,
                                BLiveActions.FAIL,
                                exitRoomTimestamp,
                                exitRoomTimestamp,
                                "rs服务已断开，请确认网络连接，并尝试重连",
                                -11,
                                null,
                                2
                        );
                    });

            // With no agents, the listener gets -6, the step fails and no connection is attempted.
            if (agentsList.isEmpty()) {
                bLiveListener.onError(-6, "", null);
                setError(BLiveError.getNewError(-6));
                long enterRoomTimestamp = System.currentTimeMillis();
                reportManager.reportRetrofit("sdkAction",
                        "enterRoom",
                        enterRoomTimestamp,
                        BLiveActions.FAIL,
                        enterRoomTimestamp,
                        enterRoomTimestamp,
                        "agentsList empty",
                        -6,
                        null,
                        2
                );
                return;
            }
            // Only the first agent is checked for null. Its URL becomes the primary address and
            // the full list the backups.
            Agent agent = agentsList.get(0);
            if (agent == null) {
                bLiveListener.onError(-6, "", null);
                setError(BLiveError.getNewError(-6));
                long enterRoomTimestamp = System.currentTimeMillis();
                reportManager.reportRetrofit("sdkAction",
                        "enterRoom",
                        enterRoomTimestamp,
                        BLiveActions.FAIL,
                        enterRoomTimestamp,
                        enterRoomTimestamp,
                        "agentUrl empty",
                        -6,
                        null,
                        2
                );
                return;
            }
            roomServer.setAddress(agent.getUrl());
            roomServer.setBackupIpAddrs(agentsList);
            // If connect throws, the server is disconnected, the step fails with -48 and the
            // failure is reported. Unlike the -6 paths, the listener is not called directly here.
            try {
                roomServer.connect();
            } catch (Exception e) {
                BLiveLogger.d(e.getMessage());
                roomServer.disconnect();
                setError(BLiveError.getNewError(-48));
                e.printStackTrace();
                long enterRoomTimestamp = System.currentTimeMillis();
                reportManager.reportRetrofit("sdkAction",
                        "enterRoom",
                        enterRoomTimestamp,
                        BLiveActions.FAIL,
                        enterRoomTimestamp,
                        enterRoomTimestamp,
                        "host unknown",
                        -48,
                        null,
                        2
                );
                return;
            }

            // The login subject is subscribed before login() is sent. True completes the step;
            // false fails it with -7 and reports it.
            subscription = roomServer.getSubjectOfLogin()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(isSuccess -> {
                        if (isSuccess) {
                            setResult(true);
                        } else {
                            BLiveError error = BLiveError.getNewError(-7, "roomserver登录失败");
                            setError(error);
                            onBLiveError(error);
                            long enterRoomTimestamp = System.currentTimeMillis();
                            reportManager.reportRetrofit("sdkAction",
                                    "enterRoom",
                                    enterRoomTimestamp,
                                    BLiveActions.FAIL,
                                    enterRoomTimestamp,
                                    enterRoomTimestamp,
                                    "roomserver登录失败",
                                    -7,
                                    null,
                                    2
                            );
                        }
                    });

            // The room id sent is roomId and appId joined by '@': room "r1" in app "a1" becomes
            // "r1@a1".
            roomServer.login(new LoginReq(bLiveParams.getRoomId() + "@" + bLiveParams.getAppId(),
                    bLiveParams.getUserId(),
                    bLiveParams.getType().getType(),
                    token,
                    bLiveParams.getExtra()));
            // The enterRoom report is sent as soon as login is requested, before the login result
            // arrives. A WebView is built only to read its default user-agent string.
            JsonObject data = new JsonObject();
            data.addProperty("roleType", bLiveParams.getType().getType());
            data.addProperty("ua", new WebView(context).getSettings().getUserAgentString());
            data.addProperty("ip", publicIP);
            long enterRoomTimestamp = System.currentTimeMillis();
            reportManager.reportRetrofit("action",
                    "enterRoom",
                    enterRoomTimestamp,
                    BLiveActions.SUCCESS,
                    enterRoomTimestamp,
                    enterRoomTimestamp,
                    "",
                    BLiveActions.ERROR_CODE,
                    data,
                    2
            );
        }

        /**
         * Disposes only the login subscription; the failure subscription stays until this step
         * runs again.
         */
        @Override
        public void onCancel() {
            super.onCancel();
            if (subscription != null) {
                subscription.dispose();
            }
        }

        @Override
        public String getTaskName() {
            return "TaskItemRoomServer";
        }
    }

    /**
     * A queue step for anchors. It finishes only through the BRTC callbacks: onEnterRoom completes
     * it, while onError or onConnectionLost fails it.
     */
    public class TaskItemBRTCRoomServer extends SDKTaskQueue.TaskItem<Boolean> {

        TaskItemBRTCRoomServer(SDKTaskQueue.BTaskItemListener listener) {
            super(listener);
        }

        @Override
        public void run() {
            BLiveLogger.d(getTaskName());

            // A null user makes onEnterRoom report the anchor role; passing this task lets the
            // callbacks complete it.
            loginBRTCRoom(null, this);

        }

        /**
         * Cancelling does nothing; the listener set by loginBRTCRoom keeps its reference to this
         * task.
         */
        @Override
        public void onCancel() {
        }

        @Override
        public String getTaskName() {
            return "TaskItemBRTCRoomServer";
        }
    }

    @Override
    public void setBLiveListener(BLiveListener bLiveListener) {
        this.bLiveListener = bLiveListener;
    }

    @Override
    public void setLiveParams(BLiveDef.BLiveParams bLiveParams) {
        this.bLiveParams = bLiveParams;
    }

    @Override
    public BLiveDef.BLiveParams getLiveParams() {
        return this.bLiveParams;
    }

    /**
     * Tears the session down: it stops the queue, the network layer, the constructor
     * subscriptions, the room server connection and the engine, and clears the mix-stream cache.
     */
    @Override
    public void destroy() {
        if (initiateTaskQueue != null) {
            // A queue still in its Initial state was never started, so only a started queue is
            // stopped.
            if (initiateTaskQueue.getState() != SDKTaskQueue.TaskQueueState.Initial) {
                initiateTaskQueue.stop();
            }
        }
        initiateTaskQueue = null;
        RetrofitManager.destroy();
        // The constructor's subscriptions end here. Under RxJava, anything added to a disposed
        // CompositeDisposable is disposed at once, and nothing subscribes again.
        disposables.dispose();
        // The room server is disconnected but kept, so getRoomServer() returns the same object
        // afterwards.
        if (bRoomServer != null) {
            bRoomServer.disconnect();
        }
        if (rtmpEngine != null) {
            rtmpEngine.dispose();
        }
        streamMap.clear();
    }

    /**
     * Sends the mix parameters with the app id and the composite room id, roomId@appId, that login
     * also uses.
     */
    @Override
    public void startMixTranscode(BLiveDef.MixStreamParams mixStreamParams) {
        getRoomServer().startMixTranscode(mixStreamParams,
                this.bLiveParams.getAppId(),
                this.bLiveParams.getRoomId() + "@" + this.bLiveParams.getAppId());
    }

    @Override
    public void stopMixTranscode(String taskId) {
        getRoomServer().stopMixTranscode(taskId);
    }

    /**
     * Plays a mix stream on the given view. A non-empty url is used as given; otherwise a URL is
     * taken from the cached entry for taskId, with retryCount choosing which one.
     */
    private void playMixStream(final BLiveView bLiveView, final String taskId, String url, boolean isPlayAudio, boolean isPlayVideo, int retryCount) {
        MixSteamAddressBean mixSteamAddressBean = streamMap.get(taskId);
        // Fails with -71 only when there is no url and the cache holds no stream list for the
        // task. A url given without a cached entry is still played.
        if ((TextUtils.isEmpty(url)) && (mixSteamAddressBean == null || mixSteamAddressBean.getStreamList() == null || mixSteamAddressBean.getStreamList().isEmpty())) {
            onBLiveError(BLiveError.getNewError(-71, "合流地址出错"));
            return;
        }
        String rtmpUrl = url;
        // without an explicit url, pick one from the known mix stream addresses
        if (TextUtils.isEmpty(url)) {
            // Stores retryCount as the index and reduces it modulo the stream list size. With
            // retryCount 3 and two streams, cycle is 1, which picks the second resolution and then
            // that resolution's second CDN entry.
            mixSteamAddressBean.setIndex(retryCount);
            int cycle = mixSteamAddressBean.getIndex() % mixSteamAddressBean.getStreamList().size();
            StreamResolution resolution = mixSteamAddressBean.getStreamResolutionList().get(cycle);
            StreamCDNInfo streamCDNInfo = resolution.getCdnList().get(cycle);
            rtmpUrl = streamCDNInfo.getRtmpUrl();
        }
        if (rtmpEngine == null) {
            rtmpEngine = BLiveRtmpEngine.getInstance(context);
        }
        // Note the argument order: the engine takes isPlayVideo before isPlayAudio. The last
        // argument is always 0.
        rtmpEngine.playAV(taskId, rtmpUrl, isPlayVideo, isPlayAudio, bLiveView, 0);
    }

    @Override
    public void playMixStream(BLiveView bLiveView, String taskId, String url, boolean isPlayAudio, boolean isPlayVideo) {
        // The public overload always starts with retryCount 0. Without a url, that picks the first
        // resolution and its first CDN entry.
        playMixStream(bLiveView, taskId, url, isPlayAudio, isPlayVideo, 0);
    }

    /**
     * Closes playback by task id only; url is not used. Nothing happens before an engine exists.
     */
    @Override
    public void stopMixStream(String taskId, String url) {
        if (rtmpEngine != null) {
            rtmpEngine.playAVClose(taskId, 0);
        }
    }

    /**
     * Reflects the BRTC callbacks: true after onEnterRoom and until onExitRoom.
     */
    @Override
    public boolean isJoinWebRTCRoom() {
        return isJoinWebRTCRoom;
    }

}
