package com.baijiayun.uniplugin;

/**
 * 定义BRTC通话过程中的各种错误码
 */
public class BliveUniAppError {
    //-- BRTC错误码
    /**
     * 非法参数
     */
    public static final int BRTC_ERR_INVALID_PARAM = -1;
    /**
     * 摄像头权限未授权
     */
    public static final int BRTC_ERR_CAMERA_NOT_AUTHORIZED = -1314;
    /**
     * 麦克风权限未授权
     */
    public static final int BRTC_ERR_MIC_NOT_AUTHORIZED = -1317;
    /**
     * 进房参数为空
     */
    public static final int BRTC_ERR_ENTER_ROOM_PARAM_NULL = -3316;
    /**
     * AppId无效
     */
    public static final int BRTC_ERR_SDK_APPID_INVALID = -3317;
    /**
     * 房间号无效
     */
    public static final int BRTC_ERR_ROOM_ID_INVALID = -3318;
    /**
     * ”用户ID无效"
     */
    public static final int BRTC_ERR_USER_ID_INVALID = -3319;
    /**
     * "用户签名无效"
     */
    public static final int BRTC_ERR_USER_SIG_INVALID = -3320;
}
