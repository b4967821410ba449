/*
 * Supplies the FrameLayout that shows one remote user's video, shared through BliveUniAppViewStore
 * under an id from the component attributes. The constructor chooses the id, initComponentHostView
 * reuses the cached BRTCVideoView for that id or creates a BRTCAdaptCanvas and caches it, and
 * destroy removes the entry.
 */
package com.baijiayun.uniplugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.dom.AbsAttr;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.brtc.sdk.BRTCVideoView;
import org.brtc.sdk.adapter.BRTCAdaptCanvas;

/**
 * Blive 远端流视图。 注意：需要指定视图【viewId】属性或【userId】属性,以便区分不同的远端流视图
 * 需要调用destroy清除远端流视图缓存记录
 */
public class BliveRemoteViewComponent extends UniComponent<FrameLayout> {
    private static final String TAG = "BliveRView";

    private BRTCVideoView brtcVideoView;
    private String id;

    public BliveRemoteViewComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        AbsAttr absAttr = basicComponentData.getAttrs();
        Log.d(TAG, "BliveRemoteViewComponent: absAttr = " + absAttr);
        // viewId takes precedence over userId; e.g. viewId "v1" with userId "42" caches under
        // "v1". With neither attribute, id is null and the canvas is not cached.
        Object viewId = absAttr.get("viewId");
        if (viewId != null) {
            id = viewId.toString();
        } else {
            Object userId = absAttr.get("userId");
            if (userId != null) {
                id = userId.toString();
            }
        }
    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        // 自行记录，在销毁view的时候再处理。
        BRTCVideoView foundView = BliveUniAppViewStore.getInstance().findRemoteView(id);
        // Reusing the cached view keeps the same native canvas when a component for the same id is
        // rebuilt.
        if (foundView != null) {
            brtcVideoView = foundView;
        } else {
            brtcVideoView = new BRTCAdaptCanvas(context);
            if (!TextUtils.isEmpty(id)) {
                BliveUniAppViewStore.getInstance().addRemoteView(id, brtcVideoView);
            }
        }

        // Returns the canvas's inner view, which the cast requires to be a FrameLayout.
        return (FrameLayout) brtcVideoView.getView();
    }

    @Override
    protected void onHostViewInitialized(FrameLayout view) {
        super.onHostViewInitialized(view);
        if (brtcVideoView == null) {
            Log.w(TAG, "onHostViewInitialized but not found remote view, should add it");
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Empty ids were never cached, so there is nothing to remove for them.
        if (!TextUtils.isEmpty(id)) {
            BliveUniAppViewStore.getInstance().removeRemoteView(id);
        }
    }
}
