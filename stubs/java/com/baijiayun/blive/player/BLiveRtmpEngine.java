// Stand-in for the native RTMP stream player: records which stream plays in which view, logs it and shows a plain frame; it decodes nothing and opens no connection.
package com.baijiayun.blive.player;

import android.content.Context;

import com.baijiayun.blive.bean.StreamResolution;
import com.baijiayun.blive.utils.BLiveLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one lazily created instance, ignoring the context it is given, and one record per task id
 * and index. It logs every call and plays nothing: starting a stream with video and a view only
 * asks that view to show its frame, and stopping one asks the view to clear it.
 * setStreamAddedInfo, setReportParams and setDecodeThreadCount only log their arguments, and the
 * observer passed to setRtmpEngineObserver is stored and logged but never called.
 */
public class BLiveRtmpEngine {
    private static final String TAG = "BLiveRtmpEngine";
    private static BLiveRtmpEngine instance;

    /**
     * Streams by task id and index, in the order they were started.
     */
    private final Map<String, Stream> streams = new LinkedHashMap<>();
    private BLiveRtmpEventObserver observer;

    private BLiveRtmpEngine() {
    }

    public static synchronized BLiveRtmpEngine getInstance(Context context) {
        if (instance == null) {
            instance = new BLiveRtmpEngine();
        }
        return instance;
    }

    public synchronized void setRtmpEngineObserver(BLiveRtmpEventObserver observer) {
        this.observer = observer;
        BLiveLogger.d(TAG, "setRtmpEngineObserver: " + observer);
    }

    public synchronized void setStreamAddedInfo(List<StreamResolution> resolutions, int timeout) {
        BLiveLogger.d(TAG, "setStreamAddedInfo: resolutions=" + (resolutions == null ? 0 : resolutions.size())
                + ", timeout=" + timeout);
    }

    public synchronized void setReportParams(String appId, String roomId, String userId, String userNumber,
                                             String reportUrl, String checkIpUrl, String publicIp) {
        BLiveLogger.d(TAG, "setReportParams: appId=" + appId + ", roomId=" + roomId + ", userId=" + userId
                + ", userNumber=" + userNumber + ", reportUrl=" + reportUrl + ", checkIpUrl=" + checkIpUrl
                + ", publicIp=" + publicIp);
    }

    public synchronized void setDecodeThreadCount(int count) {
        BLiveLogger.d(TAG, "setDecodeThreadCount: " + count);
    }

    /**
     * Plays url into view. A view shows one stream, so a stream already in that view, or under the
     * same task id and index, is closed first.
     */
    public synchronized void playAV(String taskId, String url, boolean audioOn, boolean videoOn, BLiveView view, int index) {
        close(key(taskId, index));
        Iterator<Stream> it = streams.values().iterator();
        while (it.hasNext()) {
            Stream other = it.next();
            if (view != null && other.view == view) {
                it.remove();
                stop(other, "replaced");
            }
        }
        Stream stream = new Stream(taskId, index, url, audioOn, videoOn, view);
        streams.put(key(taskId, index), stream);
        start(stream);
    }

    public synchronized void playAVClose(String taskId, int index) {
        if (!close(key(taskId, index))) {
            BLiveLogger.d(TAG, "playAVClose: no stream taskId=" + taskId + ", index=" + index);
        }
    }

    /**
     * stop true stops the streams of taskId (all streams for an empty id) and keeps them; stop false
     * starts the stopped ones again.
     */
    public synchronized void stopOrRestartAvStream(boolean stop, String taskId) {
        for (Stream stream : streams.values()) {
            if ((taskId == null || taskId.isEmpty() || taskId.equals(stream.taskId)) && stream.stopped != stop) {
                if (stop) {
                    stop(stream, "stopped");
                } else {
                    start(stream);
                }
            }
        }
    }

    public synchronized void dispose() {
        for (Stream stream : new ArrayList<>(streams.values())) {
            stop(stream, "disposed");
        }
        streams.clear();
        BLiveLogger.d(TAG, "dispose");
    }

    private boolean close(String key) {
        Stream stream = streams.remove(key);
        if (stream == null) {
            return false;
        }
        stop(stream, "closed");
        return true;
    }

    private void start(Stream stream) {
        stream.stopped = false;
        BLiveLogger.d(TAG, "play start: taskId=" + stream.taskId + ", index=" + stream.index + ", url=" + stream.url
                + ", audio=" + stream.audioOn + ", video=" + stream.videoOn + ", view=" + viewName(stream.view));
        if (stream.videoOn && stream.view != null) {
            stream.view.showStreamFrame(true);
        }
    }

    private void stop(Stream stream, String why) {
        stream.stopped = true;
        BLiveLogger.d(TAG, "play stop (" + why + "): taskId=" + stream.taskId + ", index=" + stream.index
                + ", url=" + stream.url + ", view=" + viewName(stream.view));
        if (stream.videoOn && stream.view != null) {
            stream.view.showStreamFrame(false);
        }
    }

    private static String key(String taskId, int index) {
        return taskId + "#" + index;
    }

    private static String viewName(BLiveView view) {
        return view == null ? "none" : view.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(view));
    }

    private static final class Stream {
        final String taskId;
        final int index;
        final String url;
        final boolean audioOn;
        final boolean videoOn;
        final BLiveView view;
        boolean stopped = true;

        Stream(String taskId, int index, String url, boolean audioOn, boolean videoOn, BLiveView view) {
            this.taskId = taskId;
            this.index = index;
            this.url = url;
            this.audioOn = audioOn;
            this.videoOn = videoOn;
            this.view = view;
        }
    }
}
