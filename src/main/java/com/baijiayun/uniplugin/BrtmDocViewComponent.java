/*
 * Creates a full-size FrameLayout as the container for the BRTM document view and publishes it
 * through BrtmDocViewStore, whose listener is told of each change. The container id can come from
 * the viewId attribute, and destroy withdraws the container only if it is still the registered
 * one.
 */
package com.baijiayun.uniplugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.dom.AbsAttr;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

/**
 * BRTM直播间文档视图。 可通过【viewId】属性指定文档容器视图的id
 * 销毁时清除文档视图容器缓存记录 [BrtmDocViewStore]
 */
public class BrtmDocViewComponent extends UniComponent<FrameLayout> {
    private static final String TAG = "BrtmDocView";
    private String id;

    public BrtmDocViewComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        AbsAttr absAttr = basicComponentData.getAttrs();
        Log.d(TAG, "BrtmDocViewComponent: absAttr = " + absAttr);
        Object viewId = absAttr.get("viewId");
        if (viewId != null) {
            id = viewId.toString();
        }
    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        // MATCH_PARENT in both directions makes the container fill whatever size the component
        // gives it.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout docContainer = new FrameLayout(context);
        docContainer.setLayoutParams(layoutParams);
        // viewId must be a decimal integer string: "1001" sets id 1001, while "doc" makes parseInt
        // throw NumberFormatException.
        if (!TextUtils.isEmpty(id)) {
            docContainer.setId(Integer.parseInt(id));
        }
        // Registering replaces any previous container and fires the change listener with the old
        // and new containers.
        BrtmDocViewStore.getInstance().setDocViewContainer(docContainer);
        return docContainer;
    }

    @Override
    protected void onHostViewInitialized(FrameLayout view) {
        super.onHostViewInitialized(view);

    }

    @Override
    public void destroy() {
        // The host view is read before super.destroy(), so the check below compares against the
        // container this component created.
        FrameLayout docContainer = getHostView();
        super.destroy();
        // Only this component's own container is cleared, so one registered by a newer component
        // stays. Clearing notifies the listener with a null new view.
        if (BrtmDocViewStore.getInstance().getDocViewContainer() == docContainer) {
            BrtmDocViewStore.getInstance().setDocViewContainer(null);
        }
    }
}
