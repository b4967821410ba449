package com.baijiayun.blive.context;

import android.content.Context;
import android.graphics.Bitmap;

import com.baijiayun.blive.listener.BLiveListener;
import com.baijiayun.blive.player.BLiveRtmpEventObserver;
import com.baijiayun.blive.player.BLiveView;

import org.brtc.sdk.BRTCAudioEffectManager;
import org.brtc.sdk.BRTCBeautyManager;
import org.brtc.sdk.BRTCDef;
import org.brtc.sdk.BRTCDeviceManager;
import org.brtc.sdk.BRTCListener;
import org.brtc.sdk.BRTCLogListener;
import org.brtc.sdk.BRTCVideoView;

/**
 * BLive 音视频直播接口
 */
public abstract class BLive {

    /**
     * 获取 BLive 单例对象
     *
     * @return BLive 单例
     */
    public static BLive sharedInstance(Context context) {
        // Every call is delegated to BLiveImpl2. How the context argument is kept is decided
        // there.
        return BLiveImpl2.sharedInstance(context);
    }

    /**
     * 销毁 BLive 单例对象
     */
    public static void destroySharedInstance() {
        BLiveImpl2.destroySharedInstance();
    }

    /**
     * 获取 SDK 版本信息
     *
     * @return 版本号
     */
    public static String getSDKVersion() {
        // Fixed string. Each new BLiveDef.BLiveExtraParams copies it into sdkVersion, so changing
        // it changes what every new BLiveParams carries.
        return "3.9.9";
    }

    /**
     * 设置 BLive 回调
     *
     * @param listener 回调句柄 {@link BLiveListener}
     */
    public abstract void setListener(BLiveListener listener);

    /**
     * 进入房间
     *
     * @param param 进入房间所用的相关参数信息 {@link BLiveDef.BLiveParams}
     */
    public abstract void enterRoom(BLiveDef.BLiveParams param);

    /**
     * 设置是否使用纯 WebRTC
     */
    public abstract void setPureWebrtc(boolean isPureWebrtc);

    /**
     * 是否使用纯 WebRTC
     */
    public abstract boolean isPureWebrtc();

    /**
     * 离开房间
     */
    public abstract void exitRoom();

    /**
     * 设置音频路由
     *
     * @param audioRoute 音频路由 {@link BRTCDef.BRTCAudioRoute}
     */
    public abstract void setAudioRoute(BRTCDef.BRTCAudioRoute audioRoute);

    /**
     * 设置重力感应模式
     *
     * @param mode 重力感应模式 {@link BRTCDef.BRTCGSensorMode}
     */
    public abstract void setGSensorMode(BRTCDef.BRTCGSensorMode mode);

    /**
     * 开启本地视频的预览画面
     *
     * @param frontCamera 前后摄像头
     * @param view        承载视频画面的控件 {@link BRTCVideoView}
     */
    public abstract void startLocalPreview(boolean frontCamera, BRTCVideoView view);

    /**
     * 关闭本地摄像头预览
     */
    public abstract void stopLocalPreview();

    /**
     * 设置本地画面的预览模式
     *
     * @param params 本地画面的参数相关信息 {@link BRTCDef.BRTCRenderParams}
     */
    public abstract void setLocalRenderParams(BRTCDef.BRTCRenderParams params);

    /**
     * 暂停/恢复推送本地视频
     *
     * @param mute true：暂停；false：恢复
     */
    public abstract BLiveError muteLocalVideo(boolean mute);

    /**
     * 暂停/恢复推送本地音频
     *
     * @param mute true：暂停；false：恢复
     */
    public abstract BLiveError muteLocalAudio(boolean mute);

    /**
     * 开始从本地采集声音
     */
    public abstract void startLocalAudio(BRTCDef.BRTCAudioQuality quality);

    /**
     * 停止从本地采集声音，对应 startLocalAudio
     */
    public abstract void stopLocalAudio();

    /**
     * 开始显示远端视频画面
     *
     * @param userId     对应主播的 userid
     * @param streamType 视频流类型
     * @param view       承载视频画面的控件 {@link BRTCVideoView}
     */
    public abstract BLiveError startRemoteView(String userId, BRTCDef.BRTCVideoStreamType streamType, BRTCVideoView view);

    /**
     * 更新远端用户的视频控件
     *
     * @param userId 对应主播的 userid
     * @param view   承载视频画面的控件 {@link BRTCVideoView}
     */
    public abstract void updateRemoteView(String userId, BRTCVideoView view, BRTCDef.BRTCVideoStreamType streamType);

    /**
     * 停止显示远端视频画面
     *
     * @param userId     停止观看用户的 ID
     * @param streamType 需要停止观看的视频流类型
     */
    public abstract void stopRemoteView(String userId, BRTCDef.BRTCVideoStreamType streamType);

    /**
     * 设置指定远端用户的图像渲染参数
     *
     * @param userId     希望设置的用户 userId
     * @param streamType 需要设置的视频流类型
     * @param params     target userId 对应的画面渲染参数 {@link BRTCDef.BRTCRenderParams}
     */
    public abstract void setRemoteRenderParams(String userId, BRTCDef.BRTCVideoStreamType streamType, BRTCDef.BRTCRenderParams params);

    /**
     * 屏蔽/恢复所有远端视频流
     *
     * @param mute true：屏蔽；false：开放
     */
    public abstract void muteAllRemoteVideoStreams(boolean mute);

    /**
     * 屏蔽/恢复所有远端音频
     *
     * @param mute true：屏蔽；false：开放
     */
    public abstract void muteAllRemoteAudio(boolean mute);

    /**
     * 屏蔽/恢复指定远端用户的音频
     *
     * @param userId 远端用户Id
     * @param mute   true：屏蔽；false：开放
     */
    public abstract void muteRemoteAudio(String userId, boolean mute);

    /**
     * 屏蔽/恢复指定远端用户的视频流
     *
     * @param userId     远端用户Id
     * @param streamType 视频流类型
     * @param mute       true：屏蔽；false：开放
     */
    public abstract void muteRemoteVideoStream(String userId, BRTCDef.BRTCVideoStreamType streamType, boolean mute);


    /**
     * 播放混合流
     */
    public abstract void playMixStream(BLiveView videoView, String mixStreamId, String url, boolean pull, boolean enableHW);

    /**
     * 播放混合流
     */
    public abstract void playMixStream(BLiveView videoView, String streamId, boolean pull, boolean enableHW);


    /**
     * 发起混合流
     */
    public abstract void startMixTranscode(BLiveDef.MixStreamParams params);

    /**
     * 结束混合流
     */
    public abstract void stopMixTranscode(String streamId);

    /**
     * 停止混合流
     */
    public abstract void stopMixStream(String mixStreamId, String url);

    /**
     * Single-argument overload of stopMixStream(String, String).
     */
    public abstract void stopMixStream(String mixStreamId);

    /**
     * 设置视频编码参数
     */
    public abstract void setVideoEncoderParam(BRTCDef.BRTCVideoEncParam param);

    /**
     * 设置网络流控相关参数
     *
     * @param params QoS控制参数，具体定义请参考 {@link BRTCDef.BRTCNetworkQosParam }
     */
    public abstract void setNetworkQosParam(BRTCDef.BRTCNetworkQosParam params);

    /**
     * 切换角色
     *
     * @param roleType BLiveRoleAnchor/BLiveRoleAudience
     */
    public abstract void switchRole(BLiveDef.BLiveRoleType roleType);

    /**
     * 开启/关闭小画面编码
     *
     * @param enable             是否开启小流编码器
     * @param smallVideoEncParam 小画面视频参数{@link BRTCDef.BRTCVideoEncParam}
     */
    public abstract int enableEncSmallVideoStream(boolean enable, BRTCDef.BRTCVideoEncParam smallVideoEncParam);

    /**
     * 切换观看指定远端用户的画面类型
     *
     * @param userId 远端用户Id
     * @param type   视频流类型
     */
    public abstract int setRemoteVideoStreamType(String userId, BRTCDef.BRTCVideoStreamType type);

    /**
     * 开始屏幕分享
     *
     * @param videoParam 视频质量参数 {@link BRTCDef.BRTCVideoEncParam}
     * @param shareParam 屏幕分享参数 {@link BRTCDef.BRTCScreenShareParams}
     */
    public abstract void startScreenCapture(int streamType, BRTCVideoView screen, BRTCDef.BRTCVideoEncParam videoParam, BRTCDef.BRTCScreenShareParams shareParam);

    /**
     * 设置系统音量类型
     *
     * @param type 音量类型 {@link BRTCDef.BRTCSystemVolumeType}
     */

    public abstract void setSystemVolumeType(BRTCDef.BRTCSystemVolumeType type);

    /**
     * 设置指定远端用户的播放音量
     *
     * @param userId 用户 ID
     * @param volume 音量大小
     */
    public abstract void setRemoteAudioVolume(String userId, int volume);


    /**
     * 【自定义消息】向当前房间里的所有用户广播自定义消息
     *
     * @param cmdID    接收方会通过其中的 cmdID 来识别这是否是由您发出的自定义消息
     * @param data     发送的数据
     * @param reliable 是否可靠发送
     * @param ordered  是否要求数据的接收顺序和发送顺序一致
     */
    public abstract boolean sendCustomCmdMsg(int cmdID, byte[] data, boolean reliable, boolean ordered);

    /**
     * 【SEI】向当前推流的视频流中加入 SEI 信息
     *
     * @param data        消息内容
     * @param repeatCount 发送次数
     */
    public abstract boolean sendSEIMsg(byte[] data, int repeatCount);

    /**
     * 【日志】设置是否在控制台输出日志
     *
     * @param enabled true：开启；false：关闭
     */
    public abstract void setConsoleEnabled(boolean enabled);

    /**
     * 【日志】设置日志存储路径
     *
     * @param sdkPath 文件路径
     */
    public abstract void setLogDirPath(String sdkPath);

    /**
     * 【日志】设置日志输出等级
     *
     * @param level 日志输出级别
     */
    public abstract void setLogLevel(BRTCDef.BRTCLogLevel level);

    /**
     * 【日志】接收日志信息回调
     *
     * @param callback {@link BRTCLogListener}
     */
    public abstract void setLogListener(BRTCLogListener callback);

    /**
     * 设置暂停推送本地视频时显示的图片
     */
    public abstract void setVideoMuteImage(Bitmap bitmap, int fps);

    /**
     * 设置水印
     */
    public abstract void setWatermark(Bitmap image, int streamType, float x, float y, float width);

    /**
     * Sets the rotation of the encoded stream. It is set apart from the mirror flag below and from
     * the preview parameters given to setLocalRenderParams.
     */
    public abstract void setVideoEncoderRotation(BRTCDef.BRTCVideoRotation rotation);

    /**
     * Mirror flag for the encoded output. It does not go through BRTCRenderParams, which covers
     * local and remote rendering.
     */
    public abstract void setVideoEncoderMirror(boolean mirror);

    /**
     * 【工具】获取美颜管理类接口
     *
     * @return 美颜管理类接口
     */
    public abstract BRTCBeautyManager getBeautyManager();

    /**
     * Device manager accessor, alongside getBeautyManager and getAudioEffectManager.
     */
    public abstract BRTCDeviceManager getDeviceManager();
    /**
     * 设置本地视频帧处理回调
     */

    public abstract int setLocalVideoProcessListener(int pixelFormat, int bufferType, BRTCListener.BRTCVideoFrameListener listener);


    /**
     * 【音频】开启音量大小回调
     *
     * @param interval 回调的触发间隔，单位为ms
     */
    public abstract void enableAudioVolumeEvaluation(int interval);

    /**
     * 【音频】调节采集音量
     *
     * @param recordingVolume 采集音量大小
     */
    public abstract void setAudioCaptureVolume(int recordingVolume);

    /**
     * Read counterpart of setAudioCaptureVolume.
     */
    public abstract int getAudioCaptureVolume();

    /**
     * 【音频】调节播放音量
     *
     * @param playoutVolume 播放音量大小
     */
    public abstract void setAudioPlayoutVolume(int playoutVolume);

    /**
     * Read counterpart of setAudioPlayoutVolume.
     */
    public abstract int getAudioPlayoutVolume();

    /**
     * 【音效】获取音效管理类接口
     *
     * @return BRTCAudioEffectManager BRTCAudioEffectManager类对象
     */
    public abstract BRTCAudioEffectManager getAudioEffectManager();

    /**
     * 【截图】对某一路(或本地)视频流进行截图
     */
    public abstract void snapShotVideo(String userId, BRTCDef.BRTCVideoStreamType streamType, BRTCListener.BRTCSnapShotListener callback);

    /**
     * Takes one string. Its format is left to the implementation.
     */
    public abstract void callExperimentalAPI(String jsonStr);

    /**
     * 设置自定义音频数据回调
     */
    public abstract void setAudioFrameListener(BRTCListener.BRTCAudioFrameListener callback);

    /**
     * 暂停屏幕分享
     */
    public abstract void pauseScreenCapture();

    /**
     * 恢复屏幕分享
     */
    public abstract void resumeScreenCapture();

    /**
     * 停止屏幕分享，对应 startScreenCapture
     */
    public abstract void stopScreenCapture();

    /**
     * Turns the audio route manager on or off. destroyAudioRouteManager is a separate call.
     */
    public abstract void enableAudioRouteManager(boolean enabled);
    public abstract void destroyAudioRouteManager();

    /**
     * Registers the observer for RTMP engine events, of type BLiveRtmpEventObserver.
     */
    public abstract void setRtmpEngineObserver(BLiveRtmpEventObserver observer);

    /**
     * Two independent flags that set whether remote audio and remote video are received by
     * default.
     */
    public abstract void setDefaultStreamRecvMode(boolean autoRecvAudio, boolean autoRecvVideo);
}
