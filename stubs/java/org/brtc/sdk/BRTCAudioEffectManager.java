// Stand-in for the RTC engine: its audio effect manager, which the code only hands on.
package org.brtc.sdk;

public class BRTCAudioEffectManager {
}
