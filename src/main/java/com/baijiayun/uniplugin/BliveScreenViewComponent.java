/*
 * Provides the local screen-share preview by handing out a single BRTCAdaptCanvas held in
 * BliveUniAppViewStore's screen-share slot, which is separate from the camera slot. Host-view
 * creation reuses or creates that canvas, and destroy clears the slot.
 */
package com.baijiayun.uniplugin;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.dom.AbsAttr;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.brtc.sdk.adapter.BRTCAdaptCanvas;

/**
 * Blive 本地屏幕共享视图。 注意：
 * 结束前需要调用destroy清除屏幕共享视图缓存记录
 */
public class BliveScreenViewComponent extends UniComponent<FrameLayout> {
    private static final String TAG = "BliveSView";

    public BliveScreenViewComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        AbsAttr absAttr = basicComponentData.getAttrs();
        Log.d(TAG, "BliveScreenViewComponent: absAttr = " + absAttr);

    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        // Reusing the stored canvas keeps one screen-share view across component rebuilds; a new
        // one is made only when the slot is empty, and getView() must return a FrameLayout for the
        // cast.
        if (BliveUniAppViewStore.getInstance().getLocalScreenShareView() == null) {
            BRTCAdaptCanvas videoCanvas = new BRTCAdaptCanvas(context);
            BliveUniAppViewStore.getInstance().setLocalScreenShareView(videoCanvas);
        }
        // 自行记录，在销毁view的时候再处理。
        return (FrameLayout) BliveUniAppViewStore.getInstance().getLocalScreenShareView().getView();
    }

    @Override
    protected void onHostViewInitialized(FrameLayout view) {
        super.onHostViewInitialized(view);
        if (BliveUniAppViewStore.getInstance().getLocalScreenShareView() == null) {
            Log.w(TAG, "onHostViewInitialized but not found screen share view, should add it");
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // After this, the next screen-share component creates a fresh canvas.
        BliveUniAppViewStore.getInstance().setLocalScreenShareView(null);
    }
}
