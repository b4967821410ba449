// Stand-in for the RTC engine: the enums and parameter classes of its calls.
package org.brtc.sdk;

public class BRTCDef {

    public enum BRTCRoleType {
        BRTCRoleAnchor, BRTCRoleAudience
    }

    public enum BRTCVideoStreamType {
        BRTCVideoStreamTypeBig, BRTCVideoStreamTypeSmall, BRTCVideoStreamTypeSub
    }

    public enum BRTCAudioQuality {
        BRTCAudioQualitySpeech, BRTCAudioQualityDefault, BRTCAudioQualityMusic
    }

    public enum BRTCVideoResolutionMode {
        BRTCVideoResolutionModeAuto, BRTCVideoResolutionModePortrait, BRTCVideoResolutionModeLandscape
    }

    public enum BRTCVideoMirrorType {
        BRTCVideoMirrorTypeAuto, BRTCVideoMirrorTypeEnable, BRTCVideoMirrorTypeDisable
    }

    public enum BRTCVideoRotation {
        BRTCVideoRotation_0, BRTCVideoRotation_90, BRTCVideoRotation_180, BRTCVideoRotation_270
    }

    public enum BRTCVideoFillMode {
        BRTCVideoFillMode_Fill, BRTCVideoFillMode_Fit
    }

    public enum BRTCAudioRoute {
        BRTCAudioRouteSpeakerphone, BRTCAudioRouteEarpiece
    }

    public enum BRTCLogLevel {
        BRTCLogLevelDebug
    }

    /**
     * This enum and BRTCGSensorMode declare no constants here, so a caller can only pass null. The
     * real engine's versions list modes to choose from.
     */
    public enum BRTCSystemVolumeType {
    }

    public enum BRTCGSensorMode {
    }

    public static class BRTCParams {
        public String appId;
        public String roomId;
        public String userId;
        public String sign;
        public BRTCRoleType role;

        public BRTCParams(String appId, String roomId, String userId, String sign) {
            this.appId = appId;
            this.roomId = roomId;
            this.userId = userId;
            this.sign = sign;
        }

        public BRTCParams(String appId, String roomId, String userId, String sign, BRTCRoleType role) {
            this(appId, roomId, userId, sign);
            this.role = role;
        }
    }

    public static class BRTCVideoEncParam {
        public int width;
        public int height;
        public int fps;
        public int bandWidth;
        public BRTCVideoResolutionMode resolutionMode;
    }

    public static class BRTCRenderParams {
        public BRTCVideoMirrorType mirrorType;
        public BRTCVideoRotation rotation;
        public BRTCVideoFillMode fillMode;
    }

    public static class BRTCScreenShareParams {
    }

    public static class BRTCNetworkQosParam {
    }

    public static class BRTCNetworkQualityInfo {
    }

    public static class BRTCVolumeInfo {
        public String userId;
        public int volume;
    }
}
