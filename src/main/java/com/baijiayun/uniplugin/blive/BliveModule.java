/*
 * Exposes the BLive live-streaming engine to uni-app JavaScript. Each JS-callable method reads its
 * arguments from a JSON object or a plain value, checks them, turns numbers into SDK enum values
 * and calls the engine held in bliveEngine. sharedInstance has to run first to create that engine.
 * enterRoom attaches bliveListener, and destroySharedInstance detaches it and drops the engine.
 * Video views come from the BliveUniAppViewStore singleton, which creates them on first use and
 * keeps them so later calls reuse the same view. Engine callbacks and many rejected arguments
 * travel back to JS as global events through sendEvent, often with payloads turned into JSON
 * strings by Gson.
 */
package com.baijiayun.uniplugin.blive;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baijiayun.blive.bean.MixSteamAddressBean;
import com.baijiayun.blive.bean.MixedNotification;
import com.baijiayun.blive.context.BLive;
import com.baijiayun.blive.context.BLiveDef;
import com.baijiayun.blive.listener.BLiveListener;
import com.baijiayun.blive.player.BLiveView;
import com.baijiayun.blive.player.TextureRenderView;
import com.baijiayun.uniplugin.BliveUniAppError;
import com.baijiayun.uniplugin.BliveUniAppViewStore;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.brtc.sdk.BRTCDef;
import org.brtc.sdk.BRTCDeviceManager;
import org.brtc.sdk.BRTCListener;
import org.brtc.sdk.BRTCVideoView;
import org.brtc.sdk.adapter.BRTCAdaptCanvas;
import org.brtc.sdk.model.output.BRTCStatistics;

/**
 * Methods annotated with UniJSMethod can be called from JavaScript, and with uiThread set to true
 * they run on the UI thread. The private methods are conversion helpers, and the anonymous
 * listener at the end carries engine events back out.
 */
public class BliveModule extends UniModule {
    /**
     * Calls coming in from JavaScript log under TAG. Most engine callbacks in bliveListener log
     * under CB_TAG, so logcat can filter the two directions apart.
     */
    private static final String TAG = "BliveModule";
    private static final String CB_TAG = "BliveCb";

    /**
     * Null until sharedInstance succeeds, and null again after destroySharedInstance. Every method
     * that reaches the engine checks it first, so a call made outside that window does nothing or
     * reports an error instead of throwing.
     */
    private BLive bliveEngine;

    private final boolean useOnline = true;

    /**
     * A single generator that every call to generateRandomUserNumber shares.
     */
    private final Random random = new Random();

    public BliveModule() {
        Log.i(TAG, "BliveModule ctor");
    }

    /**
     * Clamps the JS number into the ordinal range from BRTCVideoStreamTypeBig to
     * BRTCVideoStreamTypeSub before it indexes values(). A negative or too-large number therefore
     * picks the nearest end instead of throwing. A streamType missing from params is read with
     * getIntValue and arrives here as 0.
     */
    private BRTCDef.BRTCVideoStreamType getStreamTypeByInteger(int streamType) {
        int maxType = BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeSub.ordinal();
        int minType = BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig.ordinal();
        int validStreamType = Math.min(Math.max(streamType, minType), maxType);
        return BRTCDef.BRTCVideoStreamType.values()[validStreamType];
    }

    /**
     * Turns a snapshot into text that a JS event can carry: JPEG at quality 90, then Base64 with
     * the DEFAULT flags, which break the output into lines. A null bitmap gives an empty string,
     * so the snapshot event is still sent.
     */
    private String compressBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            byte[] byteArray = baos.toByteArray();
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        }
    }

    /**
     * Picks a six-digit number. nextInt(999999 - 100000 + 1) returns 0 to 899999, and adding
     * 100000 moves that to 100000 to 999999. The two AtomicIntegers are local and only hold the
     * bounds.
     */
    private String generateRandomUserNumber() {
        AtomicInteger minNumber = new AtomicInteger(100000);
        AtomicInteger maxNumber = new AtomicInteger(999999);
        return String.valueOf(random.nextInt(maxNumber.get() - minNumber.get() + 1) + minNumber.get());
    }

    /**
     * 创建BRTC实例（单例）
     */
    @UniJSMethod(uiThread = true)
    public void sharedInstance() {
        Log.i(TAG, "Create Blive sharedInstance");
        // Whether the returned engine is null decides whether every later call reaches the engine
        // at all. A failure here is only logged, and no event is sent to JS.
        bliveEngine = BLive.sharedInstance(mUniSDKInstance.getContext());
        if (bliveEngine != null) {
            Log.i(TAG, "Blive sharedInstance is created");
        } else {
            Log.i(TAG, "Failed to create Blive sharedInstance");
        }
    }

    /**
     * 销毁BRTC实例
     */
    @UniJSMethod(uiThread = true)
    public void destroySharedInstance() {
        if (bliveEngine == null) {
            Log.i(TAG, "destroySharedInstance: BRTC instance is null");
            return;
        }
        // The listener is detached before destroying, so no callback of the old engine reaches
        // sendEvent afterwards. The reference is then dropped, so later calls see a null engine.
        bliveEngine.setListener(null);
        BLive.destroySharedInstance();
        bliveEngine = null;
        Log.i(TAG, "destroySharedInstance: BRTC instance is destroyed");
    }

    /**
     * 启动 Pure RTC模式
     *
     * @param enable 是否启用
     */
    @UniJSMethod(uiThread = true)
    public void enablePureRtcMode(boolean enable) {
        Log.i(TAG, "setPureRtcMode: " + enable);
        // Without an engine the flag is only logged as a warning and is not kept for a later
        // sharedInstance, so JS must enable it after creating the engine.
        if (bliveEngine != null) {
            bliveEngine.setPureWebrtc(enable);
        } else {
            Log.w(TAG, "Blive engine has not been created");
        }
    }

    /**
     * 启动混流转码
     */
    @UniJSMethod(uiThread = true)
    public void startMixTranscode(JSONObject params) {
        Log.i(TAG, "startMixTranscode with param:" + params);
        // The checks run in this order and stop at the first failure: missing params gives -3316,
        // a missing engine gives -1, and a missing layoutCanvasBean or layoutVideoBean gives -3316
        // again.
        if (params == null) {
            sendEvent("onError", -3316, "startMixTranscode: param is null");
            return;
        }
        if (bliveEngine == null) {
            sendEvent("onError", -1, "startMixTranscode: Blive instance is null");
            return;
        }
        // mixStreamId and customData are passed on exactly as read, possibly null. Nothing here
        // checks them for emptiness.
        final String mixStreamId = params.getString("mixStreamId");
        final String customData = params.getString("customData");
        // 布局模式从 1 开始计数. A missing or smaller value gives the first mode, a larger one the last.
        BLiveDef.BLiveLayoutMode[] layoutModes = BLiveDef.BLiveLayoutMode.values();
        // Example with three layout modes: 0 or an absent key becomes 1 and picks index 0, 2 picks
        // index 1, and 7 is cut to 3 and picks index 2.
        BLiveDef.BLiveLayoutMode liveLayoutMode = layoutModes[Math.min(Math.max(params
                .getIntValue("liveLayoutMode"), 1), layoutModes.length) - 1];
        final boolean forceMix = params.getBooleanValue("forceMix");
        final JSONObject canvasObj = params.getJSONObject("layoutCanvasBean");
        if (canvasObj == null) {
            sendEvent("onError", -3316, "startMixTranscode: layoutCanvasBean is null");
            return;
        }
        // width and height are read as Integer objects and handed straight to the canvas
        // constructor, so JS must supply both.
        BLiveDef.MixLayoutCanvasBean layoutCanvasBean = new BLiveDef.MixLayoutCanvasBean(canvasObj.getInteger("width"),
                canvasObj.getInteger("height"));
        layoutCanvasBean.isPortrait = canvasObj.getBoolean("isPortrait");
        layoutCanvasBean.color = canvasObj.getString("color");
        // fitMode is used as a BLiveFitMode declaration index exactly as sent. It gets none of the
        // clamping that the layout mode gets, so it must already be a valid index.
        layoutCanvasBean.fitMode = BLiveDef.BLiveFitMode.values()[canvasObj.getInteger("fitMode")];
        final JSONObject videoObj = canvasObj.getJSONObject("layoutVideoBean");
        if (videoObj == null) {
            sendEvent("onError", -3316, "startMixTranscode: videoObject is null");
            return;
        }
        // The encoder settings sit inside layoutCanvasBean, not at the top level of params. They
        // end up attached to the canvas as its video field.
        BLiveDef.MixLayoutVideoBean layoutVideoBean = new BLiveDef.MixLayoutVideoBean();
        layoutVideoBean.useQp = videoObj.getBoolean("useQp");
        layoutVideoBean.codec = videoObj.getString("codec");
        layoutVideoBean.bitrate = videoObj.getInteger("bitrate");
        layoutVideoBean.fps = videoObj.getInteger("fps");
        layoutVideoBean.gop = videoObj.getInteger("gop");
        layoutCanvasBean.video = layoutVideoBean;
        // If the streamCellModel array is missing, the list stays empty and the empty list is
        // still passed to MixStreamParams.
        final JSONArray streamCellArray = params.getJSONArray("streamCellModel");
        final List<BLiveDef.MixStreamCellModel> streamCellModelArray = new ArrayList<BLiveDef.MixStreamCellModel>();
        if (streamCellArray != null) {
            for (int i = 0; i < streamCellArray.size(); i++) {
                // Each cell must carry a streamIdentifier object with a data object inside it,
                // because both are read without a null check. Only data.userId is copied from that
                // inner object.
                JSONObject streamCell = streamCellArray.getJSONObject(i);
                BLiveDef.MixStreamCellModel streamCellModel = new BLiveDef.MixStreamCellModel();
                streamCellModel.cellName = streamCell.getString("cellName");
                streamCellModel.x = streamCell.getInteger("x");
                streamCellModel.y = streamCell.getInteger("y");
                streamCellModel.width = streamCell.getInteger("width");
                streamCellModel.height = streamCell.getInteger("height");
                streamCellModel.zOrder = streamCell.getInteger("zOrder");
                // The same declaration-index rule as the canvas fitMode applies to each cell's
                // fitMode.
                streamCellModel.fitMode = BLiveDef.BLiveFitMode.values()[streamCell.getInteger("fitMode")];
                streamCellModel.color = streamCell.getString("color");
                final JSONObject streamIdentifierObj = streamCell.getJSONObject("streamIdentifier");
                BLiveDef.MixStreamCellModel.StreamIdentifierBean streamIdentifierBean =
                        new BLiveDef.MixStreamCellModel.StreamIdentifierBean();
                streamIdentifierBean.type = streamIdentifierObj.getString("type");
                JSONObject dataObj = streamIdentifierObj.getJSONObject("data");
                BLiveDef.MixStreamCellModel.StreamIdentifierBean.DataBean dataBean =
                        new BLiveDef.MixStreamCellModel.StreamIdentifierBean.DataBean();
                dataBean.userId = dataObj.getString("userId");
                streamIdentifierBean.data = dataBean;
                streamCellModel.streamIdentifier = streamIdentifierBean;
                streamCellModelArray.add(streamCellModel);
            }
        }
        // No result comes back from this call. In this class the mix and transcode callbacks of
        // bliveListener are the only route by which related events reach JS.
        BLiveDef.MixStreamParams mixParams = new BLiveDef.MixStreamParams(mixStreamId, customData,
                liveLayoutMode, forceMix, layoutCanvasBean, streamCellModelArray);
        Log.i(TAG, "startMixTranscode with params: " + mixParams);
        bliveEngine.startMixTranscode(mixParams);
    }

    /**
     * 停止混流转码
     *
     * @param mixStreamId 混流服务 ID
     */
    @UniJSMethod(uiThread = true)
    public void stopMixTranscode(String mixStreamId) {
        Log.i(TAG, "stopMixTranscode with param:" + mixStreamId);
        // A missing engine is reported with code -1, but an empty or null id is skipped without
        // any event.
        if (bliveEngine == null) {
            sendEvent("onError", -1, "stopMixTranscode: Blive instance is null");
            return;
        }
        if (!TextUtils.isEmpty(mixStreamId)) {
            bliveEngine.stopMixTranscode(mixStreamId);
        }
    }

    /**
     * 观众侧拉取混流及播放
     */
    @UniJSMethod(uiThread = true)
    public void playMixStream(JSONObject params) {
        Log.i(TAG, "playMixStream with param:" + params);
        if (params == null) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_INVALID_PARAM, "playMixStream: param is null");
            return;
        }
        // videoOn and audioOn are read as primitives, and a missing one is off, so the engine always
        // receives a definite on or off value.
        final String viewId = params.getString("viewId");
        final String mixStreamId = params.getString("mixStreamId");
        final boolean isVideoOn = params.getBooleanValue("videoOn");
        final boolean isAudioOn = params.getBooleanValue("audioOn");
        // viewId is checked before mixStreamId, so when both are empty only the viewId error is
        // sent.
        if (TextUtils.isEmpty(viewId)) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_INVALID_PARAM, "playMixStream: viewId is empty");
            return;
        }
        if (TextUtils.isEmpty(mixStreamId)) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_INVALID_PARAM, "playMixStream: mixStreamId is empty");
            return;
        }
        // Mix-stream views are looked up by viewId. The first call for an id creates a
        // TextureRenderView and registers it, and later calls with the same id reuse that view, so
        // JS should use one viewId per on-screen view.
        BLiveView bliveMixStreamView = BliveUniAppViewStore.getInstance().findMixStreamView(viewId);
        if (bliveMixStreamView == null) {
            Log.w(TAG, "playMixStream: Not found BliveMixStreamView with id: " + mixStreamId + ", create new one");
            bliveMixStreamView = new TextureRenderView(mUniSDKInstance.getContext());
            BliveUniAppViewStore.getInstance().addMixStreamView(viewId, bliveMixStreamView);
        }
        Log.i(TAG, "playMixStream: viewId=" + viewId + ", mixStreamId=" + mixStreamId
                + ", isVideoOn=" + isVideoOn
                + ", isAudioOn=" + isAudioOn);
        // The view is created and stored even when the engine is null, and in that case the call
        // ends with no event.
        if (bliveEngine != null) {
            bliveEngine.playMixStream(bliveMixStreamView, mixStreamId, isVideoOn, isAudioOn);
        }
    }

    /**
     * 停止拉取混流并取消播放
     *
     * @param mixStreamId 混流服务 ID
     */
    @UniJSMethod(uiThread = true)
    public void stopMixStream(String mixStreamId) {
        Log.i(TAG, "stopMixStream with param:" + mixStreamId);
        if (bliveEngine == null) {
            sendEvent("onError", -1, "stopMixStream: Blive instance is null");
            return;
        }
        // As in stopMixTranscode, an empty id is skipped silently after the engine check.
        if (!TextUtils.isEmpty(mixStreamId)) {
            bliveEngine.stopMixStream(mixStreamId);
        }
    }

    /**
     * 进入视频房间
     */
    @UniJSMethod(uiThread = true)
    public void enterRoom(JSONObject params) {
        Log.i(TAG, "enterRoom with param:" + params);
        // Each required field is checked in turn, and the first missing one ends the call with its
        // own error code. The order is params, sdkAppId, userSig, roomId, then userId.
        if (params == null) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_ENTER_ROOM_PARAM_NULL, "enterRoom: param is null");
            return;
        }
        final String sdkAppId = params.getString("sdkAppId");
        if (TextUtils.isEmpty(sdkAppId)) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_SDK_APPID_INVALID, "enterRoom: sdkAppId is empty");
            return;
        }

        final String userSig = params.getString("userSig");
        if (TextUtils.isEmpty(userSig)) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_USER_SIG_INVALID, "enterRoom: userSig is empty");
            return;
        }

        final String roomId = params.getString("roomId");
        if (TextUtils.isEmpty(roomId)) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_ROOM_ID_INVALID, "enterRoom: roomId is empty");
            return;
        }

        final String userId = params.getString("userId");
        if (TextUtils.isEmpty(userId)) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_USER_ID_INVALID, "enterRoom: userId is empty");
            return;
        }

        // roleType is clamped between the Audience and Anchor ordinals. A missing value reads as 0
        // and is raised to the Audience ordinal if that is larger.
        int maxType = BLiveDef.BLiveRoleType.BLiveRoleAnchor.ordinal();
        int minType = BLiveDef.BLiveRoleType.BLiveRoleAudience.ordinal();
        final int roleType = params.getIntValue("roleType");
        int validRoleType = Math.max(Math.min(roleType, maxType), minType);

        // If JS omits userNumber or sends it empty, a random six-digit number from
        // generateRandomUserNumber is used instead.
        String userNumber = params.getString("userNumber");
        if (TextUtils.isEmpty(userNumber)) {
            userNumber = generateRandomUserNumber();
        }

        // If the engine is null, a call that passed every check ends here without any event.
        if (bliveEngine != null) {
            // The listener is installed here and not in sharedInstance, so in this class engine
            // callbacks reach JS only after the first enterRoom. Logging is set to debug level
            // with console output and files under BrtcUniAppLog in the app's external files
            // directory.
            bliveEngine.setListener(bliveListener);
            bliveEngine.setLogLevel(BRTCDef.BRTCLogLevel.BRTCLogLevelDebug);
            bliveEngine.setLogDirPath(mUniSDKInstance.getContext().getExternalFilesDir(null).getAbsolutePath()
                    + "/BrtcUniAppLog");
            bliveEngine.setConsoleEnabled(true);
            // validRoleType indexes values() directly, which relies on the clamp above to keep it
            // between the two role ordinals.
            BLiveDef.BLiveParams bliveParams = new BLiveDef.BLiveParams(sdkAppId, roomId, userId, userSig,
                    BLiveDef.BLiveRoleType.values()[validRoleType]);
            BLiveDef.BLiveExtraParams extraParams = new BLiveDef.BLiveExtraParams();
            extraParams.userNumber = userNumber;
            bliveParams.setExtra(extraParams);
            bliveEngine.enterRoom(bliveParams);
        }
    }

    /**
     * 尝试退出当前视频房间
     */
    @UniJSMethod(uiThread = true)
    public void exitRoom() {
        // The listener is not removed here, so callbacks the engine sends after exiting still
        // reach JS.
        if (bliveEngine != null) {
            bliveEngine.exitRoom();
        }
    }

    /**
     * 更换当前的视频角色
     *
     * @param role 房间角色
     */
    @UniJSMethod(uiThread = true)
    public void switchRole(int role) {
        if (bliveEngine != null) {
            // Uses the same Audience-to-Anchor clamp as enterRoom, so any integer maps to a role
            // instead of going out of range.
            int maxType = BLiveDef.BLiveRoleType.BLiveRoleAnchor.ordinal();
            int minType = BLiveDef.BLiveRoleType.BLiveRoleAudience.ordinal();
            int validRole = Math.max(Math.min(role, maxType), minType);
            bliveEngine.switchRole(BLiveDef.BLiveRoleType.values()[validRole]);
        }
    }

    /**
     * 调用BRTC 实验性接口
     */
    @UniJSMethod(uiThread = true)
    public void callExperimentalAPI(JSONObject params) {
        if (params == null) {
            return;
        }
        Log.i(TAG, "callExperimentalAPI: " + params);
        if (bliveEngine != null) {
            // The whole params object is forwarded as its JSON text, so JS decides which keys the
            // engine sees. Null params return earlier without an event.
            bliveEngine.callExperimentalAPI(params.toString());
        }
    }

    private boolean hasMicrophonePermission(Context context) {
        // Only reads the current grant and never asks the user, so the app must obtain
        // RECORD_AUDIO before calling startLocalAudio.
        return (ContextCompat
                .checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED);
    }

    private boolean hasCameraPermission(Context context) {
        // Like the microphone check, this only reads the CAMERA grant and never requests it.
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * 启动本地视频预览
     */
    @UniJSMethod(uiThread = true)
    public void startLocalPreview(JSONObject params) {
        if (params == null) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_INVALID_PARAM, "startLocalPreview: param is null");
            return;
        }
        // The permission check comes before the engine check, so a missing camera grant is
        // reported even when no engine exists.
        if (!hasCameraPermission(mUniSDKInstance.getContext())) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_CAMERA_NOT_AUTHORIZED, "startLocalPreview: camera has no permission");
            return;
        }
        // isFrontCamera is read as a Boolean object and passed on unchanged, including when the
        // key is absent.
        final Boolean isFrontCamera = params.getBoolean("isFrontCamera");
        // The store keeps one local preview view. It is created on the first preview and reused by
        // every later one.
        BRTCVideoView localUniVideoView = BliveUniAppViewStore.getInstance().getLocalView();
        Log.i(TAG, "startLocalPreview(front: " + isFrontCamera + "), localUniVideoView=" + localUniVideoView);
        if (localUniVideoView == null) {
            localUniVideoView = new BRTCAdaptCanvas(mUniSDKInstance.getContext());
            BliveUniAppViewStore.getInstance().setLocalView(localUniVideoView);
        }
        if (bliveEngine != null) {
            bliveEngine.startLocalPreview(isFrontCamera, localUniVideoView);
        }
    }

    /**
     * 关闭本地视频预览
     */
    @UniJSMethod(uiThread = true)
    public void stopLocalPreview() {
        Log.i(TAG, "stopLocalPreview");
        if (bliveEngine != null) {
            bliveEngine.stopLocalPreview();
        }
    }

    /**
     * 切换前后摄像头
     *
     * @see org.brtc.sdk.BRTCDeviceManager#switchCamera(boolean)
     */
    @UniJSMethod(uiThread = true)
    public void switchCamera(boolean isFrontCamera) {
        Log.i(TAG, "switchCamera: isFrontCamera=" + isFrontCamera);
        if (bliveEngine != null) {
            // The device manager returned by the engine is null-checked here before switching
            // cameras.
            BRTCDeviceManager devManager = bliveEngine.getDeviceManager();
            if (devManager != null) {
                devManager.switchCamera(isFrontCamera);
            }
        }
    }

    /**
     * 开启本地语音采集
     *
     * @param quality BRTCAudioQuality （音频质量）
     */
    @UniJSMethod(uiThread = true)
    public void startLocalAudio(int quality) {
        Log.i(TAG, "startLocalAudio: quality=" + quality);
        // The microphone check runs before the engine check, so the permission error is sent even
        // without an engine.
        if (!hasMicrophonePermission(mUniSDKInstance.getContext())) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_MIC_NOT_AUTHORIZED, "startLocalAudio: microhone has no permission");
            return;
        }
        if (bliveEngine != null) {
            // quality is clamped between the Speech and Music ordinals, so a negative value
            // selects the Speech end and a large one the Music end.
            int maxType = BRTCDef.BRTCAudioQuality.BRTCAudioQualityMusic.ordinal();
            int minType = BRTCDef.BRTCAudioQuality.BRTCAudioQualitySpeech.ordinal();
            int validType = Math.max(Math.min(quality, maxType), minType);
            bliveEngine.startLocalAudio(BRTCDef.BRTCAudioQuality.values()[validType]);
        }
    }

    /**
     * 关闭本地语音采集
     */
    @UniJSMethod(uiThread = true)
    public void stopLocalAudio() {
        Log.i(TAG, "stopLocalAudio");
        if (bliveEngine != null) {
            bliveEngine.stopLocalAudio();
        }
    }

    /**
     * 静音/取消静音本地音频
     *
     * @param mute true 为静音
     */
    @UniJSMethod(uiThread = true)
    public void muteLocalAudio(boolean mute) {
        Log.i(TAG, "muteLocalAudio: mute=" + mute);
        if (bliveEngine != null) {
            bliveEngine.muteLocalAudio(mute);
        }
    }

    /**
     * 暂停/恢复本地视频
     *
     * @param mute true 为暂停
     */
    @UniJSMethod(uiThread = true)
    public void muteLocalVideo(boolean mute) {
        Log.i(TAG, "muteLocalVideo: mute=" + mute);
        if (bliveEngine != null) {
            bliveEngine.muteLocalVideo(mute);
        }
    }


    /**
     * 设置音频输出设备（耳机/扬声器）
     *
     * @param route BRTCAudioRoute 的序号
     * @see org.brtc.sdk.BRTCDeviceManager#setAudioRoute(BRTCDef.BRTCAudioRoute)
     */
    @UniJSMethod(uiThread = true)
    public void setAudioRoute(int route) {
        Log.i(TAG, "setAudioRoute: route=" + route);
        if (bliveEngine != null) {
            // route is used directly as a BRTCAudioRoute declaration index, without the clamping
            // that the other enum conversions get. The device manager is used without a null
            // check, so JS must pass a valid index.
            bliveEngine.getDeviceManager().setAudioRoute(BRTCDef.BRTCAudioRoute.values()[route]);
        }
    }

    /**
     * 显示远端用户的视频画面
     */
    @UniJSMethod(uiThread = true)
    public void startRemoteView(JSONObject params) {
        if (params == null) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_INVALID_PARAM, "startRemoteView: param is null");
            return;
        }
        // userId names the remote stream to render and is required. viewId is optional and only
        // changes which store key the view is found or kept under.
        final String remoteUserId = params.getString("userId");
        if (TextUtils.isEmpty(remoteUserId)) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_INVALID_PARAM, "startRemoteView: userId is empty");
            return;
        }
        // The view is looked up by userId first. If a viewId is given, a second lookup by viewId
        // replaces that result even when nothing is found. Example: a view stored under "u1" is
        // not reused when the call also sends viewId "v1" with no view yet, so a new view is
        // created under "v1".
        BRTCVideoView videoView = BliveUniAppViewStore.getInstance().findRemoteView(remoteUserId);
        final String viewId = params.getString("viewId");
        if (!TextUtils.isEmpty(viewId)) {
            videoView = BliveUniAppViewStore.getInstance().findRemoteView(viewId);
        }
        if (videoView == null) {
            videoView = new BRTCAdaptCanvas(mUniSDKInstance.getContext());
            // The new view is keyed by viewId when it is non-empty, otherwise by userId.
            BliveUniAppViewStore.getInstance().addRemoteView((!TextUtils.isEmpty(viewId) ? viewId : remoteUserId), videoView);
        }
        Log.i(TAG, "startRemoteView: userId=" + remoteUserId + ", videoView=" + videoView);
        // A missing streamType reads as 0 and is then clamped by getStreamTypeByInteger.
        final int streamType = params.getIntValue("streamType");

        if (bliveEngine != null) {
            // With a null engine, the view created above is still kept in the store.
            bliveEngine.startRemoteView(remoteUserId, getStreamTypeByInteger(streamType), videoView);
        }
    }

    /**
     * 停止显示远端视频画面
     */
    @UniJSMethod(uiThread = true)
    public void stopRemoteView(JSONObject params) {
        if (params == null) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_INVALID_PARAM, "stopRemoteView: param is null");
            return;
        }
        final String remoteUserId = params.getString("userId");
        // Only the engine is told to stop. The view stays in BliveUniAppViewStore and is found
        // again by the next startRemoteView with the same key.
        final int streamType = params.getIntValue("streamType");
        if (TextUtils.isEmpty(remoteUserId)) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_INVALID_PARAM, "stopRemoteView: userId is empty");
            return;
        }
        Log.i(TAG, "stopRemoteView: userId=" + remoteUserId + ", streamType=" + streamType);

        if (bliveEngine != null) {
            bliveEngine.stopRemoteView(remoteUserId, getStreamTypeByInteger(streamType));
        }
    }

    /**
     * 静音/取消静音远端用户的音频
     */
    @UniJSMethod(uiThread = true)
    public void muteRemoteAudio(JSONObject params) {
        if (params == null) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_INVALID_PARAM, "muteRemoteAudio: param is null");
            return;
        }
        final String userId = params.getString("userId");
        if (TextUtils.isEmpty(userId)) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_INVALID_PARAM, "muteRemoteAudio: userId is empty");
            return;
        }
        // A missing mute flag reads as false, which unmutes the user.
        final boolean mute = params.getBooleanValue("mute");
        Log.i(TAG, "muteRemoteAudio: userId=" + userId + ", mute=" + mute);
        if (bliveEngine != null) {
            bliveEngine.muteRemoteAudio(userId, mute);
        }
    }

    /**
     * 暂停/恢复远端用户的视频画面
     */
    @UniJSMethod(uiThread = true)
    public void muteRemoteVideoStream(JSONObject params) {
        if (params == null) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_INVALID_PARAM, "muteRemoteVideoStream: param is null");
            return;
        }
        final String userId = params.getString("userId");
        if (TextUtils.isEmpty(userId)) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_INVALID_PARAM, "muteRemoteVideoStream: userId is empty");
            return;
        }
        // Absent keys read as 0 and false: streamType goes to getStreamTypeByInteger as 0, and a
        // missing mute unmutes.
        final int streamType = params.getIntValue("streamType");
        final boolean mute = params.getBooleanValue("mute");
        Log.i(TAG, "muteRemoteVideoStream: userId=" + userId + ", streamType=" + streamType + ", mute=" + mute);
        if (bliveEngine != null) {
            bliveEngine.muteRemoteVideoStream(userId, getStreamTypeByInteger(streamType), mute);
        }
    }

    /**
     * 暂停/恢复播放所有远端用户的音频
     */
    @UniJSMethod(uiThread = true)
    public void muteAllRemoteAudio(boolean mute) {
        Log.i(TAG, "muteAllRemoteAudio: mute=" + mute);
        if (bliveEngine != null) {
            bliveEngine.muteAllRemoteAudio(mute);
        }
    }

    /**
     * 设置音量大小提示
     *
     * @param intervalMs 音量大小的回调间隔
     */
    @UniJSMethod(uiThread = true)
    public void enableAudioVolumeEvaluation(int intervalMs) {
        Log.i(TAG, "enableAudioVolumeEvaluation: interval=" + intervalMs);
        if (bliveEngine != null) {
            // The interval is passed through unchanged, with no range check in this method.
            bliveEngine.enableAudioVolumeEvaluation(intervalMs);
        }
    }


    /**
     * Builds an encoder setting from four required numbers. A missing key reads as 0, and a zero
     * in width, height, fps or bitrate makes the whole result null. Example: {videoWidth: 640,
     * videoHeight: 360, videoFps: 15} has no videoBitrate, so bandWidth is 0 and null is returned.
     */
    private BRTCDef.BRTCVideoEncParam jsonToVideoEncParam(JSONObject encObject) {
        if (encObject == null) {
            return null;
        }
        BRTCDef.BRTCVideoEncParam encParam = new BRTCDef.BRTCVideoEncParam();
        encParam.width = encObject.getIntValue("videoWidth");
        encParam.height = encObject.getIntValue("videoHeight");
        encParam.fps = encObject.getIntValue("videoFps");
        encParam.bandWidth = encObject.getIntValue("videoBitrate");
        // resolutionMode is optional. An absent key reads as 0, and the value is clamped between
        // the Auto and Landscape ordinals.
        final int resolutionMode = encObject.getIntValue("videoResolutionMode");
        int maxType = BRTCDef.BRTCVideoResolutionMode.BRTCVideoResolutionModeLandscape.ordinal();
        int minType = BRTCDef.BRTCVideoResolutionMode.BRTCVideoResolutionModeAuto.ordinal();
        encParam.resolutionMode =
                BRTCDef.BRTCVideoResolutionMode.values()[Math.max(Math.min(resolutionMode, maxType), minType)];
        if (encParam.width != 0 && encParam.height != 0 && encParam.fps != 0 && encParam.bandWidth != 0) {
            return encParam;
        } else {
            return null;
        }
    }

    /**
     * 设置视频编码器相关参数
     */
    @UniJSMethod(uiThread = true)
    public void setVideoEncoderParam(JSONObject params) {
        if (params == null) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_INVALID_PARAM, "setVideoEncoderParam: param is null");
            return;
        }
        BRTCDef.BRTCVideoEncParam encParam = jsonToVideoEncParam(params);
        // A null here means one of the four encoder numbers was missing or zero, and it is
        // reported as an invalid parameter.
        if (encParam == null) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_INVALID_PARAM, "setVideoEncoderParam: invalid param");
            return;
        }
        Log.i(TAG, "setVideoEncoderParam: encParam=" + encParam);
        if (bliveEngine != null) {
            bliveEngine.setVideoEncoderParam(encParam);
        }
    }

    /**
     * Only the exact values 0, 90, 180 and 270 select a rotation. Anything else, such as 45, -90
     * or 360, falls back to 0 degrees.
     */
    private BRTCDef.BRTCVideoRotation intToRotation(int degrees) {
        BRTCDef.BRTCVideoRotation rotation = BRTCDef.BRTCVideoRotation.BRTCVideoRotation_0;
        switch (degrees) {
            case 0:
                break;
            case 90:
                rotation = BRTCDef.BRTCVideoRotation.BRTCVideoRotation_90;
                break;
            case 180:
                rotation = BRTCDef.BRTCVideoRotation.BRTCVideoRotation_180;
                break;
            case 270:
                rotation = BRTCDef.BRTCVideoRotation.BRTCVideoRotation_270;
                break;
            default:
                break;
        }

        return rotation;
    }

    private BRTCDef.BRTCVideoMirrorType intToMirrorType(int mirrorType) {
        // Clamps between the Auto and Disable ordinals, so any integer selects a mirror type.
        int maxType = BRTCDef.BRTCVideoMirrorType.BRTCVideoMirrorTypeDisable.ordinal();
        int minType = BRTCDef.BRTCVideoMirrorType.BRTCVideoMirrorTypeAuto.ordinal();
        int value = Math.max(Math.min(mirrorType, maxType), minType);
        return BRTCDef.BRTCVideoMirrorType.values()[value];
    }

    /**
     * 设置本地画面的渲染参数
     */
    @UniJSMethod(uiThread = true)
    public void setLocalRenderParams(JSONObject params) {
        if (params == null) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_INVALID_PARAM, "setLocalRenderParams: param is null");
            return;
        }
        BRTCDef.BRTCRenderParams renderParams = new BRTCDef.BRTCRenderParams();
        // Absent keys read as 0: mirrorType then ends at Auto, rotation 0 means no rotation, and
        // fillMode 0 means Fill.
        renderParams.mirrorType = intToMirrorType(params.getIntValue("mirrorType"));
        renderParams.rotation = intToRotation(params.getIntValue("rotation"));
        // fillMode has only two outcomes. 0 gives Fill, and every other number, 1 or -1 alike,
        // gives Fit.
        renderParams.fillMode = (params.getIntValue("fillMode") == 0 ? BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill
                : BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit);
        Log.i(TAG, "setLocalRenderParams: renderParams=" + renderParams);
        if (bliveEngine != null) {
            bliveEngine.setLocalRenderParams(renderParams);
        }
    }

    /**
     * 设置远端画面的渲染参数
     */
    @UniJSMethod(uiThread = true)
    public void setRemoteRenderParams(JSONObject params) {
        if (params == null) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_INVALID_PARAM, "setRemoteRenderParams: param is null");
            return;
        }
        final String userId = params.getString("userId");
        if (TextUtils.isEmpty(userId)) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_INVALID_PARAM, "setRemoteRenderParams: userId is empty");
            return;
        }
        // Uses the same conversions as setLocalRenderParams, plus userId and a clamped streamType
        // to pick the remote stream.
        final int streamType = params.getIntValue("streamType");
        BRTCDef.BRTCRenderParams renderParams = new BRTCDef.BRTCRenderParams();
        renderParams.mirrorType = intToMirrorType(params.getIntValue("mirrorType"));
        renderParams.rotation = intToRotation(params.getIntValue("rotation"));
        renderParams.fillMode = (params.getIntValue("fillMode") == 0 ? BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill
                : BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit);
        Log.i(TAG,
                "setRemoteRenderParams: userId=" + userId + ", streamType=" + streamType + ", renderParams="
                        + renderParams);
        if (bliveEngine != null) {
            bliveEngine.setRemoteRenderParams(userId, getStreamTypeByInteger(streamType), renderParams);
        }
    }

    /**
     * 开始屏幕分享
     */
    @UniJSMethod(uiThread = true)
    public void startScreenCapture(JSONObject params) {
        if (params == null) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_INVALID_PARAM, "startScreenCapture: param is null");
            return;
        }
        // With a null engine nothing happens and no event is sent.
        if (bliveEngine != null) {
            BRTCDef.BRTCVideoEncParam videoEncParam = new BRTCDef.BRTCVideoEncParam();
            // The four encoder numbers count only as a set. If any one is missing, all four fall
            // back to 1280x720 at 10 fps with bandwidth 800. Example: width 1920 and height 1080
            // sent without fps give the defaults, not 1920x1080.
            if (params.getInteger("width") == null || params.getInteger("height") == null
                    || params.getInteger("fps") == null || params.getInteger("bitrate") == null) {
                videoEncParam.width = 1280;
                videoEncParam.height = 720;
                videoEncParam.fps = 10;
                videoEncParam.bandWidth = 800;
            } else {
                videoEncParam.width = params.getInteger("width");
                videoEncParam.height = params.getInteger("height");
                videoEncParam.fps = params.getInteger("fps");
                videoEncParam.bandWidth = params.getInteger("bitrate");
            }
            // streamType defaults to the Sub stream ordinal and is passed on as a raw int. It does
            // not go through the getStreamTypeByInteger clamp that the other stream calls use.
            final int streamType = (params.getInteger("streamType") == null) ?
                    BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeSub.ordinal() : params.getInteger("streamType");
            // screenShareParams is sent with its default field values, because nothing from params
            // is copied into it.
            BRTCDef.BRTCScreenShareParams screenShareParams = new BRTCDef.BRTCScreenShareParams();
            // As with the camera preview, the store keeps one screen-share view, created on first
            // use.
            BRTCVideoView localScreenShareView = BliveUniAppViewStore.getInstance().getLocalScreenShareView();
            if (localScreenShareView == null) {
                localScreenShareView = new BRTCAdaptCanvas(mUniSDKInstance.getContext());
                BliveUniAppViewStore.getInstance().setLocalScreenShareView(localScreenShareView);
            }
            bliveEngine.startScreenCapture(streamType, localScreenShareView, videoEncParam, screenShareParams);
        }
    }

    /**
     * 停止屏幕分享
     */
    @UniJSMethod(uiThread = true)
    public void stopScreenCapture() {
        Log.i(TAG, "stopScreenCapture");
        if (bliveEngine != null) {
            bliveEngine.stopScreenCapture();
        }
    }

    /**
     * 暂停屏幕分享
     */
    @UniJSMethod(uiThread = true)
    public void pauseScreenCapture() {
        Log.i(TAG, "pauseScreenCapture");
        if (bliveEngine != null) {
            bliveEngine.pauseScreenCapture();
        }
    }

    /**
     * 恢复屏幕分享
     */
    @UniJSMethod(uiThread = true)
    public void resumeScreenCapture() {
        Log.i(TAG, "resumeScreenCapture");
        if (bliveEngine != null) {
            bliveEngine.resumeScreenCapture();
        }
    }

    /**
     * 设置某个远端用户的播放音量
     */
    @UniJSMethod(uiThread = true)
    public void setRemoteAudioVolume(JSONObject params) {
        if (params == null) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_INVALID_PARAM, "setRemoteAudioVolume: param is null");
            return;
        }
        final String userId = params.getString("userId");
        if (TextUtils.isEmpty(userId)) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_INVALID_PARAM, "setRemoteAudioVolume: userId is empty");
            return;
        }
        // A missing volume reads as 0, and the value is not range-checked here.
        final int volume = params.getIntValue("volume");
        Log.i(TAG, "setRemoteAudioVolume: userId=" + userId + ", volume=" + volume);
        if (bliveEngine != null) {
            bliveEngine.setRemoteAudioVolume(userId, volume);
        }
    }

    /**
     * 设置当前 SDK 的播放音量
     */
    @UniJSMethod(uiThread = true)
    public void setAudioPlayoutVolume(int volume) {
        Log.i(TAG, "setAudioPlayoutVolume: volume=" + volume);
        if (bliveEngine != null) {
            bliveEngine.setAudioPlayoutVolume(volume);
        }
    }

    /**
     * 截图，结果以 Base64 编码的 JPEG 通过 onSnapshotVideo 回传
     *
     * @see org.brtc.sdk.BRTCListener.BRTCSnapShotListener#onSnapShotVideo(String, Bitmap)
     */
    @UniJSMethod(uiThread = true)
    public void snapshotVideo(JSONObject params) {
        if (params == null) {
            sendEvent("onError", BliveUniAppError.BRTC_ERR_INVALID_PARAM, "snapshotVideo: param is null");
            return;
        }
        // An empty userId is turned into null, so an empty string and an absent key reach
        // snapShotVideo in the same way.
        String userId = params.getString("userId");
        if (TextUtils.isEmpty(userId)) {
            userId = null;
        }
        final int streamType = params.getIntValue("streamType");
        if (bliveEngine != null) {
            Log.i(TAG, "snapshotVideo: userId=" + userId + ", streamType=" + streamType);
            // The result comes back later through the callback, which compresses the bitmap and
            // sends it as the only argument of onSnapshotVideo. The callback's own userId is not
            // forwarded, so the event does not say whose frame it holds.
            bliveEngine.snapShotVideo(userId, getStreamTypeByInteger(streamType),
                    new BRTCListener.BRTCSnapShotListener() {
                        @Override
                        public void onSnapShotVideo(String userId, Bitmap bitmap) {
                            BliveModule.this.sendEvent("onSnapshotVideo", BliveModule.this.compressBitmap(bitmap));
                        }
                    });
        }
    }

    /**
     * 设置美颜
     *
     * @param beautyStyle 0-100，按百分比传给美颜管理器
     */
    @UniJSMethod(uiThread = true)
    public void setBeautyLevel(int beautyStyle) {
        Log.i(TAG, "setBeautyLevel: beautyStyle=" + beautyStyle);
        if (bliveEngine != null) {
            // The integer percent becomes a fraction: 50 sends 0.5 and 100 sends 1.0. Nothing
            // clamps it here, so 150 sends 1.5.
            bliveEngine.getBeautyManager().setBeautyLevel((float) beautyStyle / 100);
        }
    }

    /**
     * 设置美白
     *
     * @param whitenessLevel 0-100，按百分比传给美颜管理器
     */
    @UniJSMethod(uiThread = true)
    public void setWhitenessLevel(int whitenessLevel) {
        Log.i(TAG, "setWhitenessLevel: whitenessLevel=" + whitenessLevel);
        if (bliveEngine != null) {
            // Uses the same percent-to-fraction division as setBeautyLevel, so 30 becomes 0.3.
            bliveEngine.getBeautyManager().setWhitenessLevel((float) whitenessLevel / 100);
        }
    }

    /**
     * 用于向js端回调消息
     *
     * @param eventName 回调方法
     * @param data      回传数据
     */
    public void sendEvent(String eventName, Object... data) {
        // Every event has the same shape: a map whose data key holds the arguments as a list, in
        // call order. Example: sendEvent("onError", -1, "msg") fires onError with {data: [-1,
        // "msg"]}, and an event with no arguments carries an empty list.
        List<Object> objData = Arrays.asList(data);
        Map<String, Object> params = new HashMap<>();
        params.put("data", objData);
        // Once the host instance is destroyed, events are dropped, so callbacks that arrive after
        // the page is gone do nothing.
        if (!mWXSDKInstance.isDestroy()) {
            mWXSDKInstance.fireGlobalEventCallback(eventName, params);
        }
    }

    /**
     * The module's only listener, attached in enterRoom and detached in destroySharedInstance.
     * Each callback forwards its arguments through sendEvent, turning SDK objects into plain
     * values or JSON strings. All callbacks except the statistics and volume ones also log.
     */
    private final BLiveListener bliveListener = new BLiveListener() {
        @Override
        public void onEnterBLiveRoom(long elapsed) {
            Log.i(CB_TAG, "onEnterBLiveRoom: " + elapsed);
            // The JS event name writes Blive with a lowercase l, unlike the callback name, so JS
            // must listen for onEnterBliveRoom and onExitBliveRoom.
            BliveModule.this.sendEvent("onEnterBliveRoom", elapsed);
        }

        @Override
        public void onExitBLiveRoom(int reason) {
            Log.i(CB_TAG, "onExitBLiveRoom: " + reason);
            BliveModule.this.sendEvent("onExitBliveRoom", reason);
        }

        @Override
        public void onSwitchRole(BLiveDef.BLiveRoleType bLiveRoleType) {
            Log.i(CB_TAG, "onSwitchRole: " + bLiveRoleType);
            // The role is sent as the value of getType(), not as the enum ordinal that switchRole
            // and enterRoom accept.
            BliveModule.this.sendEvent("onSwitchRole", bLiveRoleType.getType());
        }

        // bean must be non-null, because its getters are called directly. The scalar fields are
        // copied one by one, and the two lists are added only when non-null, with Gson reflection
        // serializing their elements. A null list means the key is absent in JS rather than null.
        private JsonObject convertMixSteamAddressBean(MixSteamAddressBean bean) {
            Gson gson = new Gson();
            JsonObject mixObj = new JsonObject();
            mixObj.addProperty("roomId", bean.getRoomId());
            mixObj.addProperty("taskId", bean.getTaskId());
            mixObj.addProperty("customData", bean.getCustomData());
            mixObj.addProperty("pull", bean.isPull());
            mixObj.addProperty("index", bean.getIndex());
            mixObj.addProperty("timeout", bean.getTimeout());
            if (bean.getStreamList() != null) {
                JsonArray streamList = gson.toJsonTree(bean.getStreamList()).getAsJsonArray();
                mixObj.add("streamList", streamList);
            }
            if (bean.getStreamResolutionList() != null) {
                JsonArray streamResolutionList = gson.toJsonTree(bean.getStreamResolutionList()).getAsJsonArray();
                mixObj.add("streamResolutionList", streamResolutionList);
            }
            return mixObj;
        }

        @Override
        public void onMixStreamAdded(String mixStreamId, MixSteamAddressBean mixSteamAddressBean) {
            Log.i(CB_TAG, "onMixStreamAdded: " + mixStreamId);
            // The payload is one JSON string shaped {"mixStreamId": ..., "mixStreamInfo": {...}},
            // so JS has to parse it before use.
            Gson gson = new Gson();
            JsonObject mixObj = new JsonObject();
            mixObj.addProperty("mixStreamId", mixStreamId);
            mixObj.add("mixStreamInfo", convertMixSteamAddressBean(mixSteamAddressBean));
            BliveModule.this.sendEvent("onMixStreamAdded", gson.toJson(mixObj));
        }

        @Override
        public void onMixStreamUpdate(String mixStreamId, MixSteamAddressBean mixSteamAddressBean) {
            Log.i(CB_TAG, "onMixStreamUpdate: " + mixStreamId);
            // Same payload shape as onMixStreamAdded, sent under the onMixStreamUpdate name.
            Gson gson = new Gson();
            JsonObject mixObj = new JsonObject();
            mixObj.addProperty("mixStreamId", mixStreamId);
            mixObj.add("mixStreamInfo", convertMixSteamAddressBean(mixSteamAddressBean));
            BliveModule.this.sendEvent("onMixStreamUpdate", gson.toJson(mixObj));
        }

        @Override
        public void onMixStreamRemoved(String mixStreamId) {
            Log.i(CB_TAG, "onMixStreamRemoved: " + mixStreamId);
            BliveModule.this.sendEvent("onMixStreamRemoved", mixStreamId);
        }

        @Override
        public void onMixedNotification(MixedNotification mixedNotification) {
            Log.i(CB_TAG, "onMixedNotification: " + (mixedNotification != null ? mixedNotification.getTaskId() : "null"));
            // The task id and the custom data go as two separate event arguments, not as JSON.
            BliveModule.this.sendEvent("onMixedNotification", mixedNotification.getTaskId(),
                    mixedNotification.getCustomData());
        }

        @Override
        public void onStartTranscode(String taskId) {
            Log.i(CB_TAG, "onStartTranscode: " + taskId);
            BliveModule.this.sendEvent("onStartTranscode", taskId);
        }

        @Override
        public void onStopTranscode(String taskId) {
            Log.i(CB_TAG, "onStopTranscode: " + taskId);
            BliveModule.this.sendEvent("onStopTranscode", taskId);
        }

        @Override
        public void onEnterRoom(long elapsed) {
            // onEnterRoom and onEnterBliveRoom are separate JS events, and each forwards its
            // elapsed value as given.
            Log.i(CB_TAG, "onEnterRoom: " + elapsed);
            BliveModule.this.sendEvent("onEnterRoom", elapsed);
        }

        @Override
        public void onExitRoom(int reason) {
            Log.i(CB_TAG, "onExitRoom: " + reason);
            BliveModule.this.sendEvent("onExitRoom", reason);
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Log.i(CB_TAG, "onRemoteUserEnterRoom: " + userId);
            BliveModule.this.sendEvent("onRemoteUserEnterRoom", userId);
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            Log.i(CB_TAG, "onRemoteUserLeaveRoom: " + userId + ", " + reason);
            // Two arguments in this order: userId, then the leave reason.
            BliveModule.this.sendEvent("onRemoteUserLeaveRoom", userId, reason);
        }

        @Override
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            Log.i(CB_TAG, "onFirstVideoFrame, userId: " + userId + ", streamType: " + streamType + ", width: " + width
                    + ", height: " + height);
            // Four arguments in the order userId, streamType, width, height.
            BliveModule.this.sendEvent("onFirstVideoFrame", userId, streamType, width, height);
        }

        @Override
        public void onSendFirstLocalVideoFrame(int streamType) {
            Log.i(CB_TAG, "onSendFirstLocalVideoFrame: " + streamType);
            BliveModule.this.sendEvent("onSendFirstLocalVideoFrame", streamType);
        }

        @Override
        public void onSendFirstLocalAudioFrame() {
            Log.i(CB_TAG, "onSendFirstLocalAudioFrame");
            BliveModule.this.sendEvent("onSendFirstLocalAudioFrame");
        }

        @Override
        public void onFirstAudioFrame(String userId) {
            Log.i(CB_TAG, "onFirstAudioFrame: " + userId);
            BliveModule.this.sendEvent("onFirstAudioFrame", userId);
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            Log.i(CB_TAG, "onUserAudioAvailable: " + userId + ", available=" + available);
            // Each availability event sends the userId and the new boolean state. Camera video and
            // the sub stream each have their own event below.
            BliveModule.this.sendEvent("onUserAudioAvailable", userId, available);
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            Log.i(CB_TAG, "onUserVideoAvailable: " + userId + ", available=" + available);
            BliveModule.this.sendEvent("onUserVideoAvailable", userId, available);
        }

        @Override
        public void onUserSubStreamAvailable(String userId, boolean available) {
            Log.i(CB_TAG, "onUserSubStreamAvailable: " + userId + ", available=" + available);
            BliveModule.this.sendEvent("onUserSubStreamAvailable", userId, available);
        }

        @Override
        public void onError(int errorCode, String errorMsg, Bundle extraInfo) {
            Log.e(TAG, "Blive onError: errorCode=" + errorCode + ", errorMessage=" + errorMsg);
            // JS receives two data items when there is no extra info and three when there is. The
            // third is the Bundle's toString text rather than structured data.
            if (extraInfo == null) {
                BliveModule.this.sendEvent("onError", errorCode, errorMsg);
            } else {
                BliveModule.this.sendEvent("onError", errorCode, errorMsg, extraInfo.toString());
            }
        }

        @Override
        public void onConnectionLost() {
            Log.i(CB_TAG, "onConnectionLost");
            // Loss, retry and recovery of the connection are three separate events without
            // arguments.
            BliveModule.this.sendEvent("onConnectionLost");
        }

        @Override
        public void onTryToReconnect() {
            Log.i(CB_TAG, "onTryToReconnect");
            BliveModule.this.sendEvent("onTryToReconnect");
        }

        @Override
        public void onConnectionRecovery() {
            Log.i(CB_TAG, "onConnectionRecovery");
            BliveModule.this.sendEvent("onConnectionRecovery");
        }

        @Override
        public void onStatistics(BRTCStatistics statistics) {
            // Null statistics send nothing. Otherwise the top-level counters, one object per local
            // stream and one per remote stream go into a single JSON string for onStatistics.
            if (statistics != null) {
                JsonObject statisticsObj = new JsonObject();
                statisticsObj.addProperty("appCpu", statistics.appCpu);
                statisticsObj.addProperty("rtt", statistics.rtt);
                statisticsObj.addProperty("upLoss", statistics.upLoss);
                statisticsObj.addProperty("downLoss", statistics.downLoss);
                statisticsObj.addProperty("sendBytes", statistics.sendBytes);
                statisticsObj.addProperty("receiveBytes", statistics.receiveBytes);
                JsonArray localArray = new JsonArray();
                JsonArray remoteArray = new JsonArray();
                for (BRTCStatistics.BRTCLocalStatistics local : statistics.localArray) {
                    JsonObject localObj = new JsonObject();
                    localObj.addProperty("width", local.width);
                    localObj.addProperty("height", local.height);
                    localObj.addProperty("frameRate", local.frameRate);
                    localObj.addProperty("videoBitrate", local.videoBitrate);
                    localObj.addProperty("audioSampleRate", local.audioSampleRate);
                    localObj.addProperty("audioBitrate", local.audioBitrate);
                    localObj.addProperty("streamType", local.streamType);
                    localArray.add(localObj);
                }
                // Remote entries carry userId and jitterBufferDelay on top of the fields the local
                // entries have.
                for (BRTCStatistics.BRTCRemoteStatistics remote : statistics.remoteArray) {
                    JsonObject remoteObj = new JsonObject();
                    remoteObj.addProperty("userId", remote.userId);
                    remoteObj.addProperty("width", remote.width);
                    remoteObj.addProperty("height", remote.height);
                    remoteObj.addProperty("frameRate", remote.frameRate);
                    remoteObj.addProperty("videoBitrate", remote.videoBitrate);
                    remoteObj.addProperty("audioSampleRate", remote.audioSampleRate);
                    remoteObj.addProperty("audioBitrate", remote.audioBitrate);
                    remoteObj.addProperty("jitterBufferDelay", remote.jitterBufferDelay);
                    remoteObj.addProperty("streamType", remote.streamType);
                    remoteArray.add(remoteObj);
                }
                statisticsObj.add("localArray", localArray);
                statisticsObj.add("remoteArray", remoteArray);
                Gson gson = new Gson();
                BliveModule.this.sendEvent("onStatistics", gson.toJson(statisticsObj));
            }
        }

        @Override
        public void onUserVoiceVolume(ArrayList<BRTCDef.BRTCVolumeInfo> userVolumes, int totalVolume) {
            // An empty volume list sends no event at all, even if totalVolume is non-zero.
            // Otherwise JS gets one JSON string with totalVolume and a userId and volume pair for
            // each entry.
            if (userVolumes.size() > 0) {
                JsonObject userVolumeObj = new JsonObject();
                JsonArray userVolumeArray = new JsonArray();
                for (BRTCDef.BRTCVolumeInfo volumeInfo : userVolumes) {
                    JsonObject volumeObj = new JsonObject();
                    volumeObj.addProperty("userId", volumeInfo.userId);
                    volumeObj.addProperty("volume", volumeInfo.volume);
                    userVolumeArray.add(volumeObj);
                }
                userVolumeObj.addProperty("totalVolume", totalVolume);
                userVolumeObj.add("userVolumes", userVolumeArray);
                Gson gson = new Gson();
                BliveModule.this.sendEvent("onUserVoiceVolume", gson.toJson(userVolumeObj));
            }
        }

        @Override
        public void onScreenCaptureStarted() {
            Log.i(CB_TAG, "onScreenCaptureStarted");
            BliveModule.this.sendEvent("onScreenCaptureStarted");
        }

        @Override
        public void onScreenCapturePaused() {
            Log.i(CB_TAG, "onScreenCapturePaused");
            BliveModule.this.sendEvent("onScreenCapturePaused");
        }

        @Override
        public void onScreenCaptureResumed() {
            Log.i(CB_TAG, "onScreenCaptureResumed");
            BliveModule.this.sendEvent("onScreenCaptureResumed");
        }

        @Override
        public void onScreenCaptureStoped(int reason) {
            Log.i(CB_TAG, "onScreenCaptureStoped: " + reason);
            // The SDK callback is spelled Stoped, but JS receives onScreenCaptureStopped with the
            // reason.
            BliveModule.this.sendEvent("onScreenCaptureStopped", reason);
        }

        @Override
        public void onCameraDidReady() {
            Log.i(CB_TAG, "onCameraDidReady");
            BliveModule.this.sendEvent("onCameraDidReady");
        }

        @Override
        public void onMicDidReady() {
            Log.i(CB_TAG, "onMicDidReady");
            BliveModule.this.sendEvent("onMicDidReady");
        }
    };
}
