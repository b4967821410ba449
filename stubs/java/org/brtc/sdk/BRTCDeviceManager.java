// Stand-in for the RTC engine: its device manager (camera side, audio route, volume type).
package org.brtc.sdk;

public class BRTCDeviceManager {
    private final BRTCEx engine;
    boolean frontCamera = true;
    private BRTCDef.BRTCAudioRoute audioRoute;
    private BRTCDef.BRTCSystemVolumeType systemVolumeType;

    BRTCDeviceManager(BRTCEx engine) {
        this.engine = engine;
    }

    public void switchCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
    }

    /**
     * The listener hears the new route through onAudioRouteChange.
     */
    public void setAudioRoute(BRTCDef.BRTCAudioRoute route) {
        audioRoute = route;
        engine.post(l -> l.onAudioRouteChange(route));
    }

    public void setSystemVolumeType(BRTCDef.BRTCSystemVolumeType type) {
        systemVolumeType = type;
    }
}
