// Stand-in for the RTC engine: a video view backed by a FrameLayout.
package org.brtc.sdk.adapter;

import android.content.Context;
import android.widget.FrameLayout;

import org.brtc.sdk.BRTCVideoView;

public class BRTCAdaptCanvas implements BRTCVideoView {
    private final FrameLayout view;

    public BRTCAdaptCanvas(Context context) {
        view = new FrameLayout(context);
    }

    @Override
    public FrameLayout getView() {
        return view;
    }
}
