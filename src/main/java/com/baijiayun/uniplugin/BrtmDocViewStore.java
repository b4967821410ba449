/*
 * Holds the one current document container and tells a single registered listener about each
 * replacement.
 */
package com.baijiayun.uniplugin;

import android.widget.FrameLayout;

/**
 * BRTM直播间文档视图实例缓存
 */
public class BrtmDocViewStore {
    private static BrtmDocViewStore instance;

    public static BrtmDocViewStore getInstance() {
        if (instance == null) {
            synchronized (BrtmDocViewStore.class) {
                if (instance == null) {
                    instance = new BrtmDocViewStore();
                }
            }
        }
        return instance;
    }

    public interface IDocViewChangeListener {
        void onDocViewChanged(FrameLayout oldDocView, FrameLayout newDocView);
    }

    private IDocViewChangeListener docViewChangeListener;
    private FrameLayout docViewContainer;

    private BrtmDocViewStore() {
    }

    /**
     * Only one listener is kept: setting another replaces it, and null stops notifications.
     */
    public void setDocViewChangeListener(IDocViewChangeListener docViewChangeListener) {
        this.docViewChangeListener = docViewChangeListener;
    }

    public void setDocViewContainer(FrameLayout docViewContainer) {
        // The listener runs before the field changes, so it receives the previous container as
        // oldDocView; setting the same container again still notifies, with both arguments equal.
        if (this.docViewChangeListener != null) {
            this.docViewChangeListener.onDocViewChanged(this.docViewContainer, docViewContainer);
        }
        this.docViewContainer = docViewContainer;
    }

    public FrameLayout getDocViewContainer() {
        return this.docViewContainer;
    }

}
