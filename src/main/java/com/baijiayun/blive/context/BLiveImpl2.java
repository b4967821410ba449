/*
 * Implements the live-room entry point as a process-wide singleton that owns one BLiveContext and
 * the shared BRTCEx engine. In pure-RTC mode, enterRoom joins the BRTC room directly. Otherwise it
 * runs the context's room task queue, whose listener counts failed tasks in a row, retries after a
 * growing delay, and gives up on some error codes or after more than three failures in a row,
 * reporting timing each time. Three room-server subjects (conflicting login, room release,
 * kick-out) set the exit reason and call exitRoom, which may leave the RTC room and then calls
 * release; release reports and announces the reason, disposes subscriptions and destroys the
 * context. Subject callbacks and the retry timer run on the Android main thread, and most
 * remaining methods forward to the BRTC engine, doing nothing or returning 0, false or null when
 * it is null.
 */
package com.baijiayun.blive.context;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.baijiayun.blive.bean.BLiveActions;
import com.baijiayun.blive.listener.BLiveListener;
import com.baijiayun.blive.network.ReportManager;
import com.baijiayun.blive.player.BLiveRtmpEngine;
import com.baijiayun.blive.player.BLiveRtmpEventObserver;
import com.baijiayun.blive.player.BLiveView;
import com.baijiayun.blive.utils.BLiveLogger;
import com.baijiayun.blive.utils.SDKTaskQueue;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.brtc.sdk.BRTC;
import org.brtc.sdk.BRTCAudioEffectManager;
import org.brtc.sdk.BRTCBeautyManager;
import org.brtc.sdk.BRTCDef;
import org.brtc.sdk.BRTCDeviceManager;
import org.brtc.sdk.BRTCEx;
import org.brtc.sdk.BRTCListener;
import org.brtc.sdk.BRTCLogListener;
import org.brtc.sdk.BRTCVideoView;

public class BLiveImpl2 extends BLive {

    private static final String TAG = "BLiveImpl2";
    /**
     * Instance returned by sharedInstance; destroySharedInstance clears it, so the next
     * sharedInstance call builds a fresh one.
     */
    private static BLiveImpl2 bliveInstance = null;

    /**
     * Held weakly; every use calls get(), which yields null once the Context has been collected,
     * and that null is then passed on as is.
     */
    private final WeakReference<Context> context;
    private BLiveContext bLiveContext;
    /**
     * Task queue built by each non-pure-RTC enterRoom; release stops it unless it is still in its
     * Initial state, then drops it, and the retry timer checks it for null before retrying.
     */
    private SDKTaskQueue launchQueue;
    /**
     * Read by release for the report and the listener. Server events overwrite it before exiting;
     * otherwise this default is reported. release puts the default back after reporting.
     */
    private BLiveDef.BLiveExitReason exitReason = BLiveDef.BLiveExitReason.SdkCloseSocket;
    /**
     * Subscription to the room-release subject made in initBliveContext; disposed and nulled by
     * release.
     */
    private Disposable disposableOfReleaseRoomReason;
    private Disposable disposableOfConflict;
    private Disposable disposableOfKickOut;
    /**
     * Pending delayed retry of the launch queue; replaced on each retry and disposed when entry
     * gives up or on release.
     */
    private Disposable subscriptionOfPauseTimer;
    private BLiveListener bLiveListener;
    private BRTCEx brtcEngine;
    /**
     * Failed tasks in a row during the current entry; more than 3 ends the entry attempt.
     */
    private int reconnectCount = 0;

    /**
     * When true, enterRoom skips the task queue, setListener targets the BRTC engine, and isAnchor
     * is always true.
     */
    private boolean isPureRtc = false;

    /**
     * Start time in milliseconds of the current non-pure-RTC entry; used as the report start time
     * and to compute joinConsume.
     */
    private long enterRoomTime = 0;
    /**
     * Remembered so a context created later, and exitBrtcRoom, can re-apply the caller's choice.
     */
    private boolean isAudioRouteMgrEnabled = false;

    /**
     * Lazily creates the singleton; while one exists, the Context passed on later calls is
     * ignored.
     */
    public static BLiveImpl2 sharedInstance(Context context) {
        if (bliveInstance == null) {
            synchronized (BLiveImpl2.class) {
                bliveInstance = new BLiveImpl2(context);
            }
        }
        return bliveInstance;
    }

    /**
     * Tears down the singleton by destroying its room state and the BRTC shared instance; the null
     * check is repeated inside the lock.
     */
    public static void destroySharedInstance() {
        Log.i(TAG, "destroySharedInstance");
        if (bliveInstance != null) {
            synchronized (BLiveImpl2.class) {
                if (bliveInstance != null) {
                    bliveInstance.destroy();
                    bliveInstance = null;
                }
            }
        }
    }

    /**
     * The engine is the BRTC shared instance cast to BRTCEx, and the room context is built at
     * once, so room-server events are observed from construction on.
     */
    public BLiveImpl2(Context context) {
        Log.i(TAG, "Init a new blive instance, ctx=" + context);
        this.context = new WeakReference<>(context);
        brtcEngine = (BRTCEx) BRTC.sharedInstance(this.context.get());
        initBliveContext(this.context.get());
    }

    /**
     * Builds the room context only when none exists (returns true at once otherwise) and
     * subscribes to the three room-server subjects; release disposes these subscriptions, so
     * rebuilding the context here renews them.
     */
    private boolean initBliveContext(Context context) {
        if (bLiveContext != null) {
            return true;
        }

        bLiveContext = new BLiveContextImpl(context);
        // Applies the flag set through enableAudioRouteManager before this context existed.
        bLiveContext.setAudioRouteManagerEnabled(isAudioRouteMgrEnabled);
        disposableOfConflict = bLiveContext.getRoomServer().getSubjectOfConflictLogin()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    // The reason is set before exitRoom because release reads it for the exit
                    // report and the onExitBLiveRoom callback.
                    exitReason = BLiveDef.BLiveExitReason.ReJoined;
                    if (bLiveListener != null) {
                        bLiveListener.onError(-12, "\u767b\u9646\u51b2\u7a81", null);
                    }
                    exitRoom();
                });

        disposableOfReleaseRoomReason = bLiveContext.getRoomServer().getSubjectOfReleaseRoom()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    // Room released by the server: recorded as RoomClose, then the same exit path
                    // as a user exit.
                    exitReason = BLiveDef.BLiveExitReason.RoomClose;
                    exitRoom();
                });

        disposableOfKickOut = bLiveContext.getRoomServer().getSubjectOfKickOut()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    // Removed by the server: recorded as Evicted before exiting.
                    exitReason = BLiveDef.BLiveExitReason.Evicted;
                    exitRoom();
                });

        // A listener set while no context existed was only stored in the field; it is handed to
        // the new context here.
        if (bLiveListener != null) {
            bLiveContext.setBLiveListener(bLiveListener);
        }

        return bLiveContext != null;
    }


    /**
     * release runs first, so the exit report and listener callback happen before the BRTC shared
     * instance is destroyed.
     */
    public void destroy() {
        Log.i(TAG, "Destroy Blive share instance");
        release(false);
        BRTC.destroySharedInstance();
    }

    /**
     * Shared teardown for exitRoom (fromExitRoom true) and destroy (false); the flag is only
     * logged.
     */
    private void release(boolean fromExitRoom) {
        Log.i(TAG, "release, fromExitRoom: " + fromExitRoom);

        JsonObject json = new JsonObject();
        json.addProperty("reason", exitReasonToString(exitReason));
        long current = System.currentTimeMillis();
        ReportManager.getInstance().reportRetrofit("sdkAction", "exitRoom", current, BLiveActions.SUCCESS, current, current, "", BLiveActions.ERROR_CODE, json, 2);

        // A queue still in its Initial state is not stopped, only dropped.
        if (launchQueue != null && launchQueue.getState() != SDKTaskQueue.TaskQueueState.Initial) {
            launchQueue.stop();
        }
        launchQueue = null;

        if (disposableOfConflict != null) {
            disposableOfConflict.dispose();
            disposableOfConflict = null;
        }

        if (disposableOfReleaseRoomReason != null) {
            disposableOfReleaseRoomReason.dispose();
            disposableOfReleaseRoomReason = null;
        }

        if (disposableOfKickOut != null) {
            disposableOfKickOut.dispose();
            disposableOfKickOut = null;
        }

        if (subscriptionOfPauseTimer != null) {
            subscriptionOfPauseTimer.dispose();
            subscriptionOfPauseTimer = null;
        }

        // The listener receives the numeric type of the reason that caused this exit.
        if (bLiveListener != null) {
            bLiveListener.onExitBLiveRoom(exitReason.getType());
        }
        // Reset so an exit without a server event reports SdkCloseSocket.
        exitReason = BLiveDef.BLiveExitReason.SdkCloseSocket;

        // Destroyed and nulled; the next enterRoom rebuilds it through initBliveContext.
        if (bLiveContext != null) {
            bLiveContext.destroy();
            bLiveContext = null;
        }
        ReportManager.destory();

    }

    /**
     * Gives the name sent as "reason" in exit reports; any value not listed maps to "None".
     */
    private String exitReasonToString(BLiveDef.BLiveExitReason reason) {
        switch (reason) {
            case SdkCloseSocket:
                return "SdkCloseSocket";

            case SocketClose:
                return "SocketClose";

            case RoomClose:
                return "RoomClose";

            case Evicted:
                return "Evicted";

            case ReJoined:
                return "ReJoined";

            case TokenExpire:
                return "TokenExpire";

            default:
                return "None";
        }
    }

    // Errors on which entering the room is given up without retrying
    private boolean isDirectQuitError(BLiveError err) {
        // Checked only for tasks that failed, so these codes end the entry even on the first
        // failure, before any retry.
        return err.getCode() == -41
                || err.getCode() == -65
                || err.getCode() == -24
                || err.getCode() == -23;
    }

    /**
     * Gate used by muteLocalAudio, startRemoteView and muteLocalVideo; pure-RTC mode counts as
     * anchor, matching enterRoom joining as BRTCRoleAnchor, and with no context the answer is
     * false.
     */
    private boolean isAnchor() {
        if (isPureRtc) {
            return true;
        }
        return bLiveContext != null && bLiveContext.getLiveParams().getType() == BLiveDef.BLiveRoleType.BLiveRoleAnchor;
    }

    @Override
    public void setListener(BLiveListener listener) {
        // Stored first so a context built later still receives it; in pure-RTC mode it goes to the
        // engine and not to the context.
        bLiveListener = listener;
        if (isPureRtc && brtcEngine != null) {
            brtcEngine.setListener(listener);
        } else if (bLiveContext != null) {
            bLiveContext.setBLiveListener(listener);
        }
    }

    @Override
    public void setRtmpEngineObserver(BLiveRtmpEventObserver observer) {
        // Forwards to the RTMP engine obtained with the current Context.
        BLiveRtmpEngine.getInstance(context.get()).setRtmpEngineObserver(observer);
    }

    @Override
    public void enterRoom(BLiveDef.BLiveParams params) {
        Log.i(TAG, "enterRoom with params: " + params.toString());

        // Needed after release, which nulls the context.
        if (bLiveContext == null) {
            if (initBliveContext(context.get()) == false) {
                Log.e(TAG, "Failed to enter room with null Blive context object!");
                return;
            }
        }

        // One options object serves every report of this entry; joinConsume and reconnect are
        // overwritten on each report.
        JsonObject enterOptions = new JsonObject();
        enterOptions.addProperty("version", BLive.getSDKVersion());
        enterOptions.addProperty("roleType", params.getType().getType());

        bLiveContext.setLiveParams(params);

        // Pure-RTC path: disables the audio route manager (exitBrtcRoom restores it), joins BRTC
        // as anchor with the app id, room, user and sig, and sends no entry reports or
        // onEnterBLiveRoom from here.
        if (isPureRtc) {
            bLiveContext.enableAudioRouteManager(false);
            if (brtcEngine != null) {
                BRTCDef.BRTCParams enterParams = new BRTCDef.BRTCParams(params.getAppId(), params.getRoomId(), params.getUserId(),
                        params.getSig(), BRTCDef.BRTCRoleType.BRTCRoleAnchor);
                brtcEngine.enterRoom(enterParams);
            }
            return;
        }

        // Timing and the failure counter restart for each entry.
        enterRoomTime = System.currentTimeMillis();
        reconnectCount = 0;
        launchQueue = bLiveContext.createRoomTaskQueue(new SDKTaskQueue.BTaskQueueListener() {
            @Override
            public void onTaskQueueShouldStart(SDKTaskQueue queue) {

            }

            // Called per task; returning true (a failed task) pauses the queue, and the queue
            // resumes through the retry timer or is stopped.
            @Override
            public boolean areYouNeedPauseTheTaskQueue(SDKTaskQueue queue, SDKTaskQueue.TaskItem task) {
                BLiveError err = task.getError();

                if (err != null) {
                    // Counts consecutive failures only. Each entry starts it at 0 and a task without
                    // an error resets it, so the limit applies to failures in a row, not across the
                    // whole entry.
                    reconnectCount++;
                    long current = System.currentTimeMillis();
                    enterOptions.addProperty("joinConsume", current - enterRoomTime);
                    enterOptions.addProperty("reconnect", reconnectCount);
                    ReportManager.getInstance().reportRetrofit("sdkAction", "enterRoom", enterRoomTime, BLiveActions.FAIL,
                            enterRoomTime, current, "", err.getCode(), enterOptions, 2);
                    // Example: failures 1, 2 and 3 in a row retry after 1, 2 and 3 seconds; the
                    // 4th makes reconnectCount 4, above 3, so the entry ends and onEnterBLiveRoom
                    // receives the error code.
                    if (reconnectCount > 3 || isDirectQuitError(err)) {
                        // The pending retry is cancelled so it cannot restart the stopped queue.
                        if (subscriptionOfPauseTimer != null) {
                            subscriptionOfPauseTimer.dispose();
                        }
                        if (bLiveListener != null) {
                            bLiveListener.onEnterBLiveRoom(err.getCode());
                        }
                        queue.stop();
                    } else {
                        // Retry after a delay that grows with each failed attempt
                        subscriptionOfPauseTimer = Observable.timer(reconnectCount, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(t -> {
                                    // release may have dropped the queue before the timer fired.
                                    if (launchQueue != null) {
                                        launchQueue.retry();
                                    }
                                });
                    }
                } else {
                    // A task without an error clears the run of failures.
                    reconnectCount = 0;
                }

                return err != null;
            }

            // Entry succeeded: the queue is stopped, onEnterBLiveRoom receives elapsed
            // milliseconds (entry started at t, finished at t+1500 gives 1500), and a success
            // report follows.
            @Override
            public void onTaskQueueFinished(SDKTaskQueue queue) {
                long current = System.currentTimeMillis();
                if (queue != null) {
                    queue.stop();
                }
                BLiveLogger.d("BLive enter success");
                if (bLiveListener != null) {
                    bLiveListener.onEnterBLiveRoom(current - enterRoomTime);
                }

                enterOptions.addProperty("joinConsume", current - enterRoomTime);
                ReportManager.getInstance().reportRetrofit("sdkAction", "enterRoom", enterRoomTime, BLiveActions.SUCCESS,
                        enterRoomTime, current, "", BLiveActions.ERROR_CODE, enterOptions, 2);
            }
        });

        if (launchQueue != null) {
            launchQueue.start();
        }
    }

    /**
     * Leaves the BRTC room and restores the audio route manager to the remembered flag, undoing
     * the disable made by pure-RTC enterRoom.
     */
    private void exitBrtcRoom() {
        if (brtcEngine != null) {
            brtcEngine.exitRoom();
            if (bLiveContext != null) {
                bLiveContext.enableAudioRouteManager(isAudioRouteMgrEnabled);
            }
        }
    }

    /**
     * Reports the API call, leaves the RTC room when in pure-RTC mode or when the context has
     * joined it, then releases all room state; server events reach this same path after setting
     * the exit reason.
     */
    @Override
    public void exitRoom() {
        Log.i(TAG, "exitRoom");

        JsonObject json = new JsonObject();
        long current = System.currentTimeMillis();
        ReportManager.getInstance().reportRetrofit("apiAction", "exitRoom", current, BLiveActions.SUCCESS, current, current, "", BLiveActions.ERROR_CODE, json, 2);

        // The exitRtcRoom report below sends this object with the reason added.
        json.addProperty("reason", exitReasonToString(exitReason));

        if (isPureRtc) {
            exitBrtcRoom();
        } else if (bLiveContext != null && bLiveContext.isJoinWebRTCRoom()) {
            ReportManager.getInstance().reportRetrofit("sdkAction", "exitRtcRoom", current, BLiveActions.SUCCESS, current, current, "", BLiveActions.ERROR_CODE, json, 2);
            exitBrtcRoom();
        }

        release(true);
    }

    /**
     * ReportManager is told the new role before the report and before the room server is asked to
     * switch.
     */
    @Override
    public void switchRole(BLiveDef.BLiveRoleType role) {
        ReportManager.getInstance().switchRole(role.getType());
        JsonObject json = new JsonObject();
        long current = System.currentTimeMillis();
        json.addProperty("roleType", role.getType());
        ReportManager.getInstance().reportRetrofit("apiAction", "switchRole", current, BLiveActions.SUCCESS, current, current, "", BLiveActions.ERROR_CODE, json, 2);

        if (bLiveContext != null && bLiveContext.getRoomServer() != null) {
            bLiveContext.getRoomServer().switchRole(role);
        } else {
            Log.e(TAG, "Object unavailable, failed to switch role");
        }
    }

    /**
     * Read by enterRoom, exitRoom, setListener and isAnchor, so it should be set before enterRoom.
     */
    @Override
    public void setPureWebrtc(boolean pureWebrtc) {
        this.isPureRtc = pureWebrtc;
    }

    @Override
    public boolean isPureWebrtc() {
        return isPureRtc;
    }

    /**
     * Reports the mix task id and layout, then forwards only when a room context exists.
     */
    @Override
    public void startMixTranscode(BLiveDef.MixStreamParams mixStreamParams) {
        JsonObject json = new JsonObject();
        long current = System.currentTimeMillis();
        json.addProperty("taskId", mixStreamParams.getMixStreamId());
        json.addProperty("mode", mixStreamParams.getMode().getLayout());
        ReportManager.getInstance().reportRetrofit("apiAction", "startMixTranscode", current, BLiveActions.SUCCESS, current, current, "", BLiveActions.ERROR_CODE, json, 2);

        if (bLiveContext != null) {
            bLiveContext.startMixTranscode(mixStreamParams);
        }
    }

    @Override
    public void stopMixTranscode(String mixStreamId) {
        JsonObject json = new JsonObject();
        long current = System.currentTimeMillis();
        json.addProperty("taskId", mixStreamId);
        ReportManager.getInstance().reportRetrofit("apiAction", "stopMixTranscode", current, BLiveActions.SUCCESS, current, current, "", BLiveActions.ERROR_CODE, json, 2);

        if (bLiveContext != null) {
            bLiveContext.stopMixTranscode(mixStreamId);
        }
    }

    @Override
    public void playMixStream(BLiveView view, String mixStreamId, String url, boolean focusVideo, boolean isMini) {
        // Silently ignored when there is no room context, as after release.
        if (bLiveContext != null) {
            bLiveContext.playMixStream(view, mixStreamId, url, focusVideo, isMini);
        }
    }

    @Override
    public void playMixStream(BLiveView view, String mixStreamId, boolean focusVideo, boolean isMini) {
        // An empty url is passed for the overload without one.
        this.playMixStream(view, mixStreamId, "", focusVideo, isMini);
    }

    @Override
    public void stopMixStream(String mixStreamId, String url) {
        // Silently ignored when there is no room context.
        if (bLiveContext != null) {
            bLiveContext.stopMixStream(mixStreamId, url);
        }
    }

    @Override
    public void stopMixStream(String mixStreamId) {
        // An empty url is passed for the overload without one.
        this.stopMixStream(mixStreamId, "");
    }


    //  ********************* Open API - brtc wrapper ********************
    @Override
    public void startLocalAudio(BRTCDef.BRTCAudioQuality quality) {
        if (brtcEngine != null) {
            brtcEngine.startLocalAudio(quality);
        }
    }

    @Override
    public void stopLocalAudio() {
        if (brtcEngine != null) {
            brtcEngine.stopLocalAudio();
        }
    }

    @Override
    public BLiveError muteLocalAudio(boolean mute) {
        // Non-anchors get error -72 and the engine is not touched; null signals no error, even
        // when the engine is null.
        if (!isAnchor()) {
            return BLiveError.getNewError(-72);
        }
        if (brtcEngine != null) {
            brtcEngine.muteLocalAudio(mute);
        }

        return null;
    }

    @Override
    public void muteRemoteAudio(String userId, boolean mute) {
        if (brtcEngine != null) {
            brtcEngine.muteRemoteAudio(userId, mute);
        }
    }

    @Override
    public void muteAllRemoteAudio(boolean mute) {
        if (brtcEngine != null) {
            brtcEngine.muteAllRemoteAudio(mute);
        }
    }

    @Override
    public void setRemoteAudioVolume(String userId, int volume) {
        if (brtcEngine != null) {
            brtcEngine.setRemoteAudioVolume(userId, volume);
        }
    }

    @Override
    public void setVideoEncoderParam(BRTCDef.BRTCVideoEncParam encParam) {
        if (brtcEngine != null) {
            brtcEngine.setVideoEncoderParam(encParam);
        }
    }

    @Override
    public void startLocalPreview(boolean frontCamera, BRTCVideoView view) {
        if (brtcEngine != null) {
            brtcEngine.startLocalPreview(frontCamera, view);
        }
    }

    @Override
    public void stopLocalPreview() {
        if (brtcEngine != null) {
            brtcEngine.stopLocalPreview();
        }
    }

    @Override
    public BLiveError startRemoteView(String userId, BRTCDef.BRTCVideoStreamType streamType, BRTCVideoView view) {
        // Same anchor gate as muteLocalAudio: error -72 for non-anchors, otherwise null.
        if (!isAnchor()) {
            return BLiveError.getNewError(-72);
        }

        if (brtcEngine != null) {
            brtcEngine.startRemoteView(userId, streamType, view);
        }
        return null;
    }

    @Override
    public void setLocalRenderParams(BRTCDef.BRTCRenderParams brtcRenderParams) {
        if (brtcEngine != null) {
            brtcEngine.setLocalRenderParams(brtcRenderParams);
        }
    }

    @Override
    public void setRemoteRenderParams(String userId, BRTCDef.BRTCVideoStreamType streamType, BRTCDef.BRTCRenderParams param) {
        if (brtcEngine != null) {
            brtcEngine.setRemoteRenderParams(userId, streamType, param);
        }
    }

    @Override
    public void updateRemoteView(String userId, BRTCVideoView view, BRTCDef.BRTCVideoStreamType streamType) {
        if (brtcEngine != null) {
            // The engine takes the stream type before the view, the reverse of this method's
            // parameters.
            brtcEngine.updateRemoteView(userId, streamType, view);
        }
    }

    @Override
    public void stopRemoteView(String userId, BRTCDef.BRTCVideoStreamType streamType) {
        if (brtcEngine != null) {
            brtcEngine.stopRemoteView(userId, streamType);
        }
    }

    @Override
    public BLiveError muteLocalVideo(boolean mute) {
        // Same anchor gate: error -72 for non-anchors, null otherwise.
        if (!isAnchor()) {
            return BLiveError.getNewError(-72);
        }
        if (brtcEngine != null) {
            brtcEngine.muteLocalVideo(mute);
        }

        return null;
    }

    @Override
    public void muteRemoteVideoStream(String userId, BRTCDef.BRTCVideoStreamType streamType, boolean mute) {
        if (brtcEngine != null) {
            brtcEngine.muteRemoteVideoStream(userId, streamType, mute);
        }
    }

    @Override
    public void muteAllRemoteVideoStreams(boolean mute) {
        if (brtcEngine != null) {
            brtcEngine.muteAllRemoteVideoStreams(mute);
        }
    }

    @Override
    public int enableEncSmallVideoStream(boolean enable, BRTCDef.BRTCVideoEncParam param) {
        if (brtcEngine != null) {
            // Returns the engine's result, or 0 when there is no engine.
            return brtcEngine.enableEncSmallVideoStream(enable, param);
        }
        return 0;
    }

    @Override
    public int setRemoteVideoStreamType(String userId, BRTCDef.BRTCVideoStreamType streamType) {
        if (brtcEngine != null) {
            return brtcEngine.setRemoteVideoStreamType(userId, streamType);
        }
        return 0;
    }

    @Override
    public void setNetworkQosParam(BRTCDef.BRTCNetworkQosParam param) {
        if (brtcEngine != null) {
            brtcEngine.setNetworkQosParam(param);
        }
    }

    @Override
    public void snapShotVideo(String userId, BRTCDef.BRTCVideoStreamType streamType, BRTCListener.BRTCSnapShotListener listener) {
        if (brtcEngine != null) {
            brtcEngine.snapShotVideo(userId, streamType, listener);
        }
    }

    @Override
    public void setAudioRoute(BRTCDef.BRTCAudioRoute route) {
        if (brtcEngine != null) {
            // Audio route is set on the engine's device manager, not the engine itself.
            brtcEngine.getDeviceManager().setAudioRoute(route);
        }
    }

    @Override
    public void setSystemVolumeType(BRTCDef.BRTCSystemVolumeType type) {
        if (brtcEngine != null) {
            brtcEngine.getDeviceManager().setSystemVolumeType(type);
        }
    }

    @Override
    public void enableAudioVolumeEvaluation(int intervalMs) {
        if (brtcEngine != null) {
            brtcEngine.enableAudioVolumeEvaluation(intervalMs);
        }
    }

    @Override
    public int getAudioCaptureVolume() {
        if (brtcEngine != null) {
            // Returns 0 when there is no engine.
            return brtcEngine.getAudioCaptureVolume();
        }
        return 0;
    }

    @Override
    public void setAudioCaptureVolume(int volume) {
        if (brtcEngine != null) {
            brtcEngine.setAudioCaptureVolume(volume);
        }
    }

    @Override
    public int getAudioPlayoutVolume() {
        if (brtcEngine != null) {
            return brtcEngine.getAudioPlayoutVolume();
        }
        return 0;
    }

    @Override
    public void setAudioPlayoutVolume(int volume) {
        if (brtcEngine != null) {
            brtcEngine.setAudioPlayoutVolume(volume);
        }
    }

    @Override
    public void setConsoleEnabled(boolean enabled) {
        if (brtcEngine != null) {
            brtcEngine.setConsoleEnabled(enabled);
        }
    }

    @Override
    public void setLogLevel(BRTCDef.BRTCLogLevel level) {
        if (brtcEngine != null) {
            brtcEngine.setLogLevel(level);
        }
    }

    @Override
    public void setLogDirPath(String pathDir) {
        if (brtcEngine != null) {
            brtcEngine.setLogDirPath(pathDir);
        }
    }

    @Override
    public void setLogListener(BRTCLogListener logListener) {
        if (brtcEngine != null) {
            brtcEngine.setLogListener(logListener);
        }
    }

    @Override
    public void setVideoEncoderMirror(boolean mirror) {
        if (brtcEngine != null) {
            brtcEngine.setVideoEncoderMirror(mirror);
        }
    }

    @Override
    public void setVideoEncoderRotation(BRTCDef.BRTCVideoRotation rotation) {
        if (brtcEngine != null) {
            brtcEngine.setVideoEncoderRotation(rotation);
        }
    }

    @Override
    public void setVideoMuteImage(Bitmap image, int fps) {
        if (brtcEngine != null) {
            brtcEngine.setVideoMuteImage(image, fps);
        }
    }

    @Override
    public void startScreenCapture(int type, BRTCVideoView view, BRTCDef.BRTCVideoEncParam param, BRTCDef.BRTCScreenShareParams shareParam) {

        if (brtcEngine != null) {
            brtcEngine.startScreenCapture(type, view, param, shareParam);
        }
    }

    @Override
    public void stopScreenCapture() {
        if (brtcEngine != null) {
            brtcEngine.stopScreenCapture();
        }
    }

    @Override
    public void pauseScreenCapture() {
        if (brtcEngine != null) {
            brtcEngine.pauseScreenCapture();
        }
    }

    @Override
    public void resumeScreenCapture() {
        if (brtcEngine != null) {
            brtcEngine.resumeScreenCapture();
        }
    }

    @Override
    public void callExperimentalAPI(String jsonStr) {
        if (brtcEngine != null) {
            brtcEngine.callExperimentalAPI(jsonStr);
        }
    }

    @Override
    public boolean sendSEIMsg(byte[] data, int repeatCount) {
        if (brtcEngine != null) {
            // Returns the engine's result, or false when there is no engine.
            return brtcEngine.sendSEIMsg(data, repeatCount);
        }
        return false;
    }

    @Override
    public boolean sendCustomCmdMsg(int cmdID, byte[] data, boolean reliable, boolean ordered) {
        if (brtcEngine != null) {
            return brtcEngine.sendCustomCmdMsg(cmdID, data, reliable, ordered);
        }
        return false;
    }

    @Override
    public BRTCBeautyManager getBeautyManager() {
        if (brtcEngine != null) {
            // Callers get null when there is no engine.
            return brtcEngine.getBeautyManager();
        }
        return null;
    }

    @Override
    public void setWatermark(Bitmap image, int streamType, float x, float y, float width) {
        if (brtcEngine != null) {
            brtcEngine.setWatermark(image, streamType, x, y, width);
        }
    }

    @Override
    public BRTCDeviceManager getDeviceManager() {
        if (brtcEngine != null) {
            return brtcEngine.getDeviceManager();
        }
        return null;
    }

    @Override
    public BRTCAudioEffectManager getAudioEffectManager() {
        if (brtcEngine != null) {
            return brtcEngine.getAudioEffectManager();
        }
        return null;
    }

    @Override
    public int setLocalVideoProcessListener(int pixelFormat, int bufferType, BRTCListener.BRTCVideoFrameListener listener) {
        if (brtcEngine != null) {
            return brtcEngine.setLocalVideoProcessListener(pixelFormat, bufferType, listener);
        }
        return 0;
    }

    @Override
    public void setGSensorMode(BRTCDef.BRTCGSensorMode mode) {
        if (brtcEngine != null) {
            brtcEngine.setGSensorMode(mode);
        }
    }

    @Override
    public void setDefaultStreamRecvMode(boolean autoRecvAudio, boolean autoRecvVideo) {
        if (brtcEngine != null) {
            brtcEngine.setDefaultStreamRecvMode(autoRecvAudio, autoRecvVideo);
        }
    }

    @Override
    public void setAudioFrameListener(BRTCListener.BRTCAudioFrameListener listener) {
        if (brtcEngine != null) {
            brtcEngine.setAudioFrameListener(listener);
        }
    }

    @Override
    public void enableAudioRouteManager(boolean enabled) {
        // Stored first so a context created later picks it up in initBliveContext; an existing
        // context gets both the setting and the immediate enable.
        this.isAudioRouteMgrEnabled = enabled;
        if (bLiveContext != null) {
            bLiveContext.setAudioRouteManagerEnabled(enabled);
            bLiveContext.enableAudioRouteManager(enabled);
        }
    }

    @Override
    public void destroyAudioRouteManager() {
        // Does nothing when no room context exists.
        if (bLiveContext != null) {
            bLiveContext.disposeAudioRouteManager();
        }
    }
}
