// Stand-in for the RTC engine: its beauty manager, which stores the levels it is given.
package org.brtc.sdk;

public class BRTCBeautyManager {
    private float beautyLevel;
    private float whitenessLevel;

    public void setBeautyLevel(float level) {
        beautyLevel = level;
    }

    public void setWhitenessLevel(float level) {
        whitenessLevel = level;
    }
}
