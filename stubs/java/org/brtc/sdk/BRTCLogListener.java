// Stand-in for the RTC engine: the type of its log listener.
package org.brtc.sdk;

public interface BRTCLogListener {
}
