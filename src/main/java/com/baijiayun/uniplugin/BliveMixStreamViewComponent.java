/*
 * Supplies a TextureView that renders one mixed stream, shared through BliveUniAppViewStore by an
 * id taken from the component attributes. The constructor picks the id, initComponentHostView
 * looks the id up or creates a TextureRenderView and caches it under that id, and destroy drops
 * the cache entry.
 */
package com.baijiayun.uniplugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;

import com.baijiayun.blive.player.BLiveView;
import com.baijiayun.blive.player.TextureRenderView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.dom.AbsAttr;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

/**
 * Blive 混合流视图。 注意：
 * 多个混合流，需要指定视图【viewId】属性或【mixStreamId】属性,以便区分不同的混和流视图
 * 需要调用destroy清除混合流视图缓存记录
 */
public class BliveMixStreamViewComponent extends UniComponent<TextureView> {
    private static final String TAG = "BliveRView";

    private BLiveView bliveView;
    private String id;

    public BliveMixStreamViewComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        AbsAttr absAttr = basicComponentData.getAttrs();
        Log.d(TAG, "BliveMixStreamViewComponent: absAttr = " + absAttr);
        // viewId wins over mixStreamId; with neither attribute, id stays null and the view is
        // never cached.
        Object viewId = absAttr.get("viewId");
        if (viewId != null) {
            id = viewId.toString();
        } else {
            Object mixStreamId = absAttr.get("mixStreamId");
            if (mixStreamId != null) {
                id = mixStreamId.toString();
            }
        }
    }

    @Override
    protected TextureView initComponentHostView(Context context) {
        // 自行记录，在销毁view的时候再处理。
        BLiveView foundView = BliveUniAppViewStore.getInstance().findMixStreamView(id);
        // A cache hit returns the stored view, so two components with the same id, e.g. "main",
        // get the same view object.
        if (foundView != null) {
            bliveView = foundView;
        } else {
            bliveView = new TextureRenderView(context);
            // Without an id the new view stays private to this component; the store would ignore
            // an empty key anyway.
            if (!TextUtils.isEmpty(id)) {
                BliveUniAppViewStore.getInstance().addMixStreamView(id, bliveView);
            }
        }

        // Any cached BLiveView must be a TextureView for this cast to succeed.
        return (TextureView) bliveView;
    }

    @Override
    protected void onHostViewInitialized(TextureView view) {
        super.onHostViewInitialized(view);
        if (bliveView == null) {
            Log.w(TAG, "onHostViewInitialized but not found this mixStream view, should add it");
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Once the entry is removed, the next component with this id creates a new view.
        if (!TextUtils.isEmpty(id)) {
            BliveUniAppViewStore.getInstance().removeMixStreamView(id);
        }
    }
}
