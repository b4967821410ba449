/*
 * Keeps the native video views created by the uni-app components in one lazily created
 * process-wide instance, so a rebuilt component gets the same view back. It has one slot for the
 * local camera view, one for the local screen-share view, and id-keyed maps for remote and
 * mixed-stream views; components fill and clear these in initComponentHostView and destroy.
 */
package com.baijiayun.uniplugin;

import android.text.TextUtils;

import com.baijiayun.blive.player.BLiveView;

import java.util.HashMap;
import java.util.Map;

import org.brtc.sdk.BRTCVideoView;

/**
 * 视图实例缓存类.
 */
public class BliveUniAppViewStore {
    private static BliveUniAppViewStore instance;

    /**
     * The instance is created on the first call, and later calls return the same object.
     */
    public static BliveUniAppViewStore getInstance() {
        if (instance == null) {
            synchronized (BliveUniAppViewStore.class) {
                if (instance == null) {
                    instance = new BliveUniAppViewStore();
                }
            }
        }
        return instance;
    }

    private final Map<String, BRTCVideoView> remoteViews = new HashMap<>();
    private BRTCVideoView localView;
    private BRTCVideoView localScreenShareView;

    private final Map<String, BLiveView> mixStreamViews = new HashMap<>();

    private BliveUniAppViewStore() {
    }

    public BRTCVideoView getLocalView() {
        return localView;
    }

    public BRTCVideoView getLocalScreenShareView() {
        return localScreenShareView;
    }

    public void setLocalView(BRTCVideoView localView) {
        this.localView = localView;
    }

    public void setLocalScreenShareView(BRTCVideoView localScreenShareView) {
        this.localScreenShareView = localScreenShareView;
    }

    /**
     * Returns null for an unknown id, including null, because no empty or null key is ever stored.
     */
    public BRTCVideoView findRemoteView(String id) {
        return this.remoteViews.get(id);
    }

    public void addRemoteView(String id, BRTCVideoView brtcVideoView) {
        // Empty or null ids are ignored, so uncached views stay private to their component; a
        // repeated id replaces the earlier view.
        if (!TextUtils.isEmpty(id)) {
            this.remoteViews.put(id, brtcVideoView);
        }
    }

    public void removeRemoteView(String id) {
        if (!TextUtils.isEmpty(id)) {
            this.remoteViews.remove(id);
        }
    }

    public BLiveView findMixStreamView(String id) {
        return this.mixStreamViews.get(id);
    }

    public void addMixStreamView(String id, BLiveView liveView) {
        if (!TextUtils.isEmpty(id)) {
            this.mixStreamViews.put(id, liveView);
        }
    }

    public void removeMixStreamView(String id) {
        if (!TextUtils.isEmpty(id)) {
            this.mixStreamViews.remove(id);
        }
    }

    /**
     * Resets all four slots at once; the views are only dropped from the cache.
     */
    public void clearAll() {
        localView = null;
        localScreenShareView = null;
        remoteViews.clear();
        mixStreamViews.clear();
    }
}
