// Stand-in for the RTC engine: a view that a video stream is shown in.
package org.brtc.sdk;

import android.view.View;

public interface BRTCVideoView {
    View getView();
}
