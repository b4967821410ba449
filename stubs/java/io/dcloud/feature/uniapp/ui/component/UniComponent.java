// Stand-in for the app host's component base: the host creates the host view, then destroys it.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

public abstract class UniComponent<T extends View> {
    private final UniSDKInstance instance;
    private T hostView;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        this.instance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    protected void onHostViewInitialized(T view) {
    }

    /** What the host does when the page shows the component. */
    public T createView() {
        hostView = initComponentHostView(instance.getContext());
        onHostViewInitialized(hostView);
        return hostView;
    }

    public T getHostView() {
        return hostView;
    }

    /** Takes the host view off the page. */
    public void destroy() {
        if (hostView != null && hostView.getParent() instanceof ViewGroup) {
            ((ViewGroup) hostView.getParent()).removeView(hostView);
        }
        hostView = null;
    }
}
