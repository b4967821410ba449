/*
 * Provides the local camera preview for a uni-app component by handing out one shared
 * BRTCAdaptCanvas kept in BliveUniAppViewStore. Host-view creation reuses the stored canvas or
 * creates and stores one, and destroy empties that slot so the next component builds a new canvas.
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
 * Blive 本地流视图。 注意：
 * 结束前需要调用destroy清除本地流视图缓存记录
 */
public class BliveLocalViewComponent extends UniComponent<FrameLayout> {
    private static final String TAG = "BliveLView";

    public BliveLocalViewComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        AbsAttr absAttr = basicComponentData.getAttrs();
        Log.d(TAG, "BliveLocalViewComponent: absAttr = " + absAttr);

    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        // A canvas is created only when the store slot is empty, so a re-created component keeps
        // showing the same canvas; the cast assumes getView() returns a FrameLayout.
        if (BliveUniAppViewStore.getInstance().getLocalView() == null) {
            BRTCAdaptCanvas videoCanvas = new BRTCAdaptCanvas(context);
            BliveUniAppViewStore.getInstance().setLocalView(videoCanvas);
        }
        // 自行记录，在销毁view的时候再处理。
        return (FrameLayout) BliveUniAppViewStore.getInstance().getLocalView().getView();
    }

    @Override
    protected void onHostViewInitialized(FrameLayout view) {
        super.onHostViewInitialized(view);
        if (BliveUniAppViewStore.getInstance().getLocalView() == null) {
            Log.w(TAG, "onHostViewInitialized but not found local view, should add it");
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Empties the shared slot after the framework teardown, so the next initComponentHostView
        // creates a fresh canvas.
        BliveUniAppViewStore.getInstance().setLocalView(null);
    }
}
