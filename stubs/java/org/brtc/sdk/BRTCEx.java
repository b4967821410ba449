// Stand-in for the RTC engine: no media; it answers on the main looper from the calls it was given
// and from the remote users made to join its room.
package org.brtc.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.brtc.sdk.model.output.BRTCStatistics;

public class BRTCEx extends BRTC {
    private static final int STATISTICS_INTERVAL_MS = 2000;
    /** Placeholder colours of a view that shows a stream, and of one whose stream is muted or paused. */
    private static final int COLOR_SHOWN = Color.DKGRAY;
    private static final int COLOR_MUTED = Color.BLACK;
    private static final int BIG = BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig.ordinal();
    private static final int SMALL = BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeSmall.ordinal();
    /** The frame size every remote user's video stands in with. */
    private static final int REMOTE_WIDTH = 640;
    private static final int REMOTE_HEIGHT = 360;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BRTCDeviceManager deviceManager = new BRTCDeviceManager(this);
    private final BRTCBeautyManager beautyManager = new BRTCBeautyManager();
    private final BRTCAudioEffectManager audioEffectManager = new BRTCAudioEffectManager();
    /** Views by stream key (see key()); the local user's key has an empty user id. */
    private final Map<String, BRTCVideoView> views = new HashMap<>();
    private final Set<String> mutedVideo = new HashSet<>();
    private final Set<String> mutedRemoteAudio = new HashSet<>();
    private final Map<String, Integer> remoteVolumes = new HashMap<>();
    private final Map<String, BRTCDef.BRTCRenderParams> remoteRenderParams = new HashMap<>();
    private final Map<String, BRTCDef.BRTCVideoStreamType> remoteStreamTypes = new HashMap<>();
    /** Remote users present in the room, and those whose first audio frame has come. */
    private final Set<String> remoteUsers = new LinkedHashSet<>();
    private final Set<String> remoteAudioHeard = new HashSet<>();

    private BRTCListener listener;
    private BRTCDef.BRTCParams room;
    private boolean cameraOn;
    private boolean micOn;
    private boolean micMuted;
    private boolean allRemoteVideoMuted;
    private boolean allRemoteAudioMuted;
    private BRTCDef.BRTCAudioQuality audioQuality;
    private BRTCDef.BRTCVideoEncParam encParam;
    private BRTCDef.BRTCVideoEncParam smallEncParam;
    private BRTCDef.BRTCVideoEncParam screenEncParam;
    private BRTCDef.BRTCScreenShareParams screenShareParams;
    private String screenKey;
    private int screenType;
    private boolean screenPaused;
    private int captureVolume = 100;
    private int playoutVolume = 100;
    private int volumeIntervalMs;
    private long sendBytes;

    // Settings with no effect here, kept as given.
    private BRTCDef.BRTCRenderParams localRenderParams;
    private BRTCDef.BRTCNetworkQosParam qosParam;
    private BRTCDef.BRTCLogLevel logLevel;
    private BRTCDef.BRTCVideoRotation encoderRotation;
    private BRTCDef.BRTCGSensorMode gSensorMode;
    private BRTCLogListener logListener;
    private BRTCListener.BRTCVideoFrameListener videoFrameListener;
    private BRTCListener.BRTCAudioFrameListener audioFrameListener;
    private boolean consoleEnabled;
    private boolean encoderMirror;
    private boolean autoRecvAudio = true;
    private boolean autoRecvVideo = true;
    private String logDirPath;
    private String experimentalApi;
    private Bitmap muteImage;
    private Bitmap watermark;

    private final Runnable statisticsTask = new Runnable() {
        @Override
        public void run() {
            BRTCStatistics statistics = new BRTCStatistics();
            if (cameraOn) {
                addLocal(statistics, encParam, BIG);
                if (smallEncParam != null) {
                    addLocal(statistics, smallEncParam, SMALL);
                }
            }
            if (screenKey != null && !screenPaused) {
                addLocal(statistics, screenEncParam, screenType);
            }
            statistics.sendBytes = sendBytes;
            if (listener != null) {
                listener.onStatistics(statistics);
            }
            handler.postDelayed(this, STATISTICS_INTERVAL_MS);
        }
    };

    private final Runnable volumeTask = new Runnable() {
        @Override
        public void run() {
            BRTCDef.BRTCVolumeInfo info = new BRTCDef.BRTCVolumeInfo();
            info.userId = room != null ? room.userId : null;
            // The reported level is the capture volume setting, not a level measured from the
            // microphone as the real engine reports. For example, a captureVolume of 100 with the
            // microphone on and unmuted reports 100 at every interval, even in silence.
            info.volume = micOn && !micMuted ? captureVolume : 0;
            ArrayList<BRTCDef.BRTCVolumeInfo> volumes = new ArrayList<>();
            volumes.add(info);
            if (listener != null) {
                listener.onUserVoiceVolume(volumes, info.volume);
            }
            handler.postDelayed(this, volumeIntervalMs);
        }
    };

    BRTCEx() {
    }

    /** Calls the listener set at the time the main looper runs the call. */
    void post(Consumer<BRTCListener> call) {
        handler.post(() -> {
            if (listener != null) {
                call.accept(listener);
            }
        });
    }

    void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
        room = null;
    }

    private static String key(String userId, int streamType) {
        return (userId == null ? "" : userId) + "#" + streamType;
    }

    /** One local entry whose video values, and the bytes counted as sent, come from the encoder parameters. */
    private void addLocal(BRTCStatistics statistics, BRTCDef.BRTCVideoEncParam param, int streamType) {
        BRTCStatistics.BRTCLocalStatistics local = new BRTCStatistics.BRTCLocalStatistics();
        local.streamType = streamType;
        if (param != null) {
            local.width = param.width;
            local.height = param.height;
            local.frameRate = param.fps;
            local.videoBitrate = param.bandWidth;
            // Unlike the real engine, which measures the media it sends, this derives the
            // statistics from the encoder parameters the caller set. For example, a bandWidth of
            // 1000 adds 1000 * 2000 / 8 = 250000 to sendBytes for each counted stream on each
            // two-second tick.
            sendBytes += (long) param.bandWidth * STATISTICS_INTERVAL_MS / 8;
        }
        statistics.localArray.add(local);
    }

    private void show(String key, BRTCVideoView view) {
        hide(key);
        if (view != null) {
            views.put(key, view);
            paint(key);
        }
    }

    private void hide(String key) {
        BRTCVideoView view = views.remove(key);
        if (view != null) {
            view.getView().setBackground(null);
        }
    }

    /**
     * The real engine draws video frames into the view; here the view only gets a flat background
     * colour. It is COLOR_MUTED when the key is in mutedVideo, or when the key is remote (not
     * starting with "#") while all remote video is muted. Otherwise it is COLOR_SHOWN.
     */
    private void paint(String key) {
        BRTCVideoView view = views.get(key);
        if (view != null) {
            boolean muted = mutedVideo.contains(key) || (allRemoteVideoMuted && !key.startsWith("#"));
            view.getView().setBackgroundColor(muted ? COLOR_MUTED : COLOR_SHOWN);
        }
    }

    private void setMuted(String key, boolean mute) {
        if (mute) {
            mutedVideo.add(key);
        } else {
            mutedVideo.remove(key);
        }
        paint(key);
    }

    @Override
    public void setListener(BRTCListener listener) {
        this.listener = listener;
    }

    /**
     * Answers onEnterRoom with the elapsed milliseconds, or onError (codes as the plug-in's own
     * checks) when a parameter is empty. Local capture already running sends its first frames.
     */
    @Override
    public void enterRoom(BRTCDef.BRTCParams params) {
        // Unlike the real engine, this reaches no server and answers from the parameters alone.
        // The checks run appId, sign, roomId, userId in that order, so an empty appId gives -3317
        // even when sign is also empty.
        long start = SystemClock.elapsedRealtime();
        int error = TextUtils.isEmpty(params.appId) ? -3317 : TextUtils.isEmpty(params.sign) ? -3320
                : TextUtils.isEmpty(params.roomId) ? -3318 : TextUtils.isEmpty(params.userId) ? -3319 : 0;
        if (error != 0) {
            post(l -> l.onError(error, "enterRoom: empty parameter", null));
            return;
        }
        room = params;
        post(l -> l.onEnterRoom(SystemClock.elapsedRealtime() - start));
        for (String userId : remoteUsers) {
            announce(userId);
        }
        if (cameraOn) {
            post(l -> l.onSendFirstLocalVideoFrame(BIG));
        }
        if (micOn) {
            post(l -> l.onSendFirstLocalAudioFrame());
        }
        handler.removeCallbacks(statisticsTask);
        handler.postDelayed(statisticsTask, STATISTICS_INTERVAL_MS);
    }

    @Override
    public void exitRoom() {
        room = null;
        remoteAudioHeard.clear();
        sendBytes = 0;
        handler.removeCallbacks(statisticsTask);
        post(l -> l.onExitRoom(0));
    }

    public void startLocalAudio(BRTCDef.BRTCAudioQuality quality) {
        audioQuality = quality;
        micOn = true;
        post(BRTCListener::onMicDidReady);
        if (room != null) {
            post(BRTCListener::onSendFirstLocalAudioFrame);
        }
    }

    public void stopLocalAudio() {
        micOn = false;
    }

    public void muteLocalAudio(boolean mute) {
        micMuted = mute;
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        if (mute) {
            mutedRemoteAudio.add(userId);
        } else {
            mutedRemoteAudio.remove(userId);
        }
    }

    public void muteAllRemoteAudio(boolean mute) {
        allRemoteAudioMuted = mute;
    }

    public void setRemoteAudioVolume(String userId, int volume) {
        remoteVolumes.put(userId, volume);
    }

    public void setVideoEncoderParam(BRTCDef.BRTCVideoEncParam param) {
        encParam = param;
    }

    public void startLocalPreview(boolean frontCamera, BRTCVideoView view) {
        deviceManager.frontCamera = frontCamera;
        cameraOn = true;
        show(key(null, BIG), view);
        post(BRTCListener::onCameraDidReady);
        if (room != null) {
            post(l -> l.onSendFirstLocalVideoFrame(BIG));
        }
    }

    public void stopLocalPreview() {
        cameraOn = false;
        hide(key(null, BIG));
    }

    public void muteLocalVideo(boolean mute) {
        setMuted(key(null, BIG), mute);
    }

    public void setLocalRenderParams(BRTCDef.BRTCRenderParams params) {
        localRenderParams = params;
    }

    /** A present user's stream, in a room, sends its first video frame, and its first audio frame once. */
    public void startRemoteView(String userId, BRTCDef.BRTCVideoStreamType streamType, BRTCVideoView view) {
        show(key(userId, streamType.ordinal()), view);
        if (room != null && remoteUsers.contains(userId)) {
            // The first frame is reported at a fixed 640x360 for every stream type, not at the
            // size actually received as with the real engine.
            post(l -> l.onFirstVideoFrame(userId, streamType.ordinal(), REMOTE_WIDTH, REMOTE_HEIGHT));
            if (remoteAudioHeard.add(userId)) {
                post(l -> l.onFirstAudioFrame(userId));
            }
        }
    }

    public void updateRemoteView(String userId, BRTCDef.BRTCVideoStreamType streamType, BRTCVideoView view) {
        show(key(userId, streamType.ordinal()), view);
    }

    public void stopRemoteView(String userId, BRTCDef.BRTCVideoStreamType streamType) {
        hide(key(userId, streamType.ordinal()));
    }

    public void setRemoteRenderParams(String userId, BRTCDef.BRTCVideoStreamType streamType, BRTCDef.BRTCRenderParams params) {
        remoteRenderParams.put(key(userId, streamType.ordinal()), params);
    }

    public void muteRemoteVideoStream(String userId, BRTCDef.BRTCVideoStreamType streamType, boolean mute) {
        setMuted(key(userId, streamType.ordinal()), mute);
    }

    public void muteAllRemoteVideoStreams(boolean mute) {
        allRemoteVideoMuted = mute;
        for (String key : views.keySet()) {
            paint(key);
        }
    }

    public int enableEncSmallVideoStream(boolean enable, BRTCDef.BRTCVideoEncParam param) {
        smallEncParam = enable ? param : null;
        return 0;
    }

    public int setRemoteVideoStreamType(String userId, BRTCDef.BRTCVideoStreamType streamType) {
        remoteStreamTypes.put(userId, streamType);
        return 0;
    }

    public void setNetworkQosParam(BRTCDef.BRTCNetworkQosParam param) {
        qosParam = param;
    }

    /**
     * Draws the view that shows the stream (the local one for a null user id) into a bitmap of
     * its size, at least one pixel each way, or hands null when no view shows it.
     */
    public void snapShotVideo(String userId, BRTCDef.BRTCVideoStreamType streamType, BRTCListener.BRTCSnapShotListener listener) {
        // This draws the view, which here holds only its background colour, instead of grabbing a
        // video frame as the real engine does. The listener is called on the main looper, and a
        // null user id comes back unchanged for the local stream.
        handler.post(() -> {
            BRTCVideoView videoView = views.get(key(userId, streamType.ordinal()));
            Bitmap bitmap = null;
            if (videoView != null) {
                View view = videoView.getView();
                bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                        Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
            }
            listener.onSnapShotVideo(userId, bitmap);
        });
    }

    public BRTCDeviceManager getDeviceManager() {
        return deviceManager;
    }

    public BRTCBeautyManager getBeautyManager() {
        return beautyManager;
    }

    public BRTCAudioEffectManager getAudioEffectManager() {
        return audioEffectManager;
    }

    /**
     * Above 0, onUserVoiceVolume comes at that interval for the local user: the capture volume
     * while the microphone runs unmuted, else 0. 0 or less stops it.
     */
    public void enableAudioVolumeEvaluation(int intervalMs) {
        volumeIntervalMs = intervalMs;
        handler.removeCallbacks(volumeTask);
        if (intervalMs > 0) {
            handler.postDelayed(volumeTask, intervalMs);
        }
    }

    public int getAudioCaptureVolume() {
        return captureVolume;
    }

    public void setAudioCaptureVolume(int volume) {
        captureVolume = volume;
    }

    public int getAudioPlayoutVolume() {
        return playoutVolume;
    }

    public void setAudioPlayoutVolume(int volume) {
        playoutVolume = volume;
    }

    public void setConsoleEnabled(boolean enabled) {
        consoleEnabled = enabled;
    }

    public void setLogLevel(BRTCDef.BRTCLogLevel level) {
        logLevel = level;
    }

    public void setLogDirPath(String path) {
        logDirPath = path;
    }

    public void setLogListener(BRTCLogListener listener) {
        logListener = listener;
    }

    public void setVideoEncoderMirror(boolean mirror) {
        encoderMirror = mirror;
    }

    public void setVideoEncoderRotation(BRTCDef.BRTCVideoRotation rotation) {
        encoderRotation = rotation;
    }

    public void setVideoMuteImage(Bitmap image, int fps) {
        muteImage = image;
    }

    /**
     * The capture shows in the view and counts in the statistics under the given stream type;
     * pause, resume and stop answer only while a capture runs.
     */
    public void startScreenCapture(int streamType, BRTCVideoView view, BRTCDef.BRTCVideoEncParam param,
            BRTCDef.BRTCScreenShareParams shareParams) {
        if (screenKey != null) {
            hide(screenKey);
            mutedVideo.remove(screenKey);
        }
        screenType = streamType;
        screenKey = key(null, streamType);
        screenEncParam = param;
        screenShareParams = shareParams;
        screenPaused = false;
        show(screenKey, view);
        post(BRTCListener::onScreenCaptureStarted);
    }

    public void pauseScreenCapture() {
        if (screenKey != null && !screenPaused) {
            screenPaused = true;
            setMuted(screenKey, true);
            post(BRTCListener::onScreenCapturePaused);
        }
    }

    public void resumeScreenCapture() {
        if (screenKey != null && screenPaused) {
            screenPaused = false;
            setMuted(screenKey, false);
            post(BRTCListener::onScreenCaptureResumed);
        }
    }

    public void stopScreenCapture() {
        if (screenKey != null) {
            hide(screenKey);
            mutedVideo.remove(screenKey);
            screenKey = null;
            post(l -> l.onScreenCaptureStoped(0));
        }
    }

    /** Stand-in only: another user joins the room; in a room, the local user hears of it. */
    public void joinRemoteUser(String userId) {
        if (remoteUsers.add(userId) && room != null) {
            announce(userId);
        }
    }

    /** Stand-in only: a present user leaves the room; in a room, the local user hears of it. */
    public void leaveRemoteUser(String userId) {
        remoteAudioHeard.remove(userId);
        if (remoteUsers.remove(userId) && room != null) {
            post(l -> l.onUserVideoAvailable(userId, false));
            post(l -> l.onUserAudioAvailable(userId, false));
            post(l -> l.onRemoteUserLeaveRoom(userId, 0));
        }
    }

    private void announce(String userId) {
        post(l -> l.onRemoteUserEnterRoom(userId));
        post(l -> l.onUserVideoAvailable(userId, true));
        post(l -> l.onUserAudioAvailable(userId, true));
    }

    public void callExperimentalAPI(String json) {
        experimentalApi = json;
    }

    /** SEI rides on the camera's frames, so it goes out only in a room with the camera on. */
    public boolean sendSEIMsg(byte[] data, int repeatCount) {
        // Only the state is checked and nothing is sent, so no other client gets onRecvSEIMsg or
        // onRecvCustomCmdMsg as it would with the real engine.
        return room != null && cameraOn && data != null;
    }

    public boolean sendCustomCmdMsg(int cmdID, byte[] data, boolean reliable, boolean ordered) {
        return room != null && data != null;
    }

    public void setWatermark(Bitmap image, int streamType, float x, float y, float width) {
        watermark = image;
    }

    public int setLocalVideoProcessListener(int pixelFormat, int bufferType, BRTCListener.BRTCVideoFrameListener listener) {
        videoFrameListener = listener;
        return 0;
    }

    public void setGSensorMode(BRTCDef.BRTCGSensorMode mode) {
        gSensorMode = mode;
    }

    public void setDefaultStreamRecvMode(boolean autoRecvAudio, boolean autoRecvVideo) {
        this.autoRecvAudio = autoRecvAudio;
        this.autoRecvVideo = autoRecvVideo;
    }

    public void setAudioFrameListener(BRTCListener.BRTCAudioFrameListener listener) {
        audioFrameListener = listener;
    }
}
