/*
 * Process-wide holder of one AudioRoutingController with a set order of calls: setContext must
 * come first, enable() creates and initializes the controller when there is none and starts
 * monitoring, disable() stops monitoring but keeps the controller, and dispose() releases it so
 * the next enable() builds a new one. All instance methods lock the instance, and the monitoring
 * flag keeps start and stop from being issued twice. The events hook sends the controller's log
 * lines to BLiveLogger and declines automatic audio focus.
 */
package com.baijiayun.blive.audio;

import android.content.Context;
import android.media.AudioManager;

import com.baijiayun.blive.utils.BLiveLogger;

/**
 * One per process. Creates, starts, stops and disposes the AudioRoutingController, whose log
 * lines go to BLiveLogger.
 */
public class AudioRouteManager {
    private static final String TAG = "AudioRouteManager";
    private static AudioRouteManager instance;

    private Context context;
    private AudioRoutingController controller;
    /**
     * True only between a startMonitoring() and the matching disable() or dispose().
     */
    private boolean monitoring = false;

    private final AudioRoutingController.AudioRouteEvents events = new AudioRoutingController.AudioRouteEvents() {
        @Override
        public void updateAudioMode() {
        }

        @Override
        public void onAudioRouteLog(AudioRoutingController.AudioRouteLogLevel level, String msg) {
            BLiveLogger.d(TAG, level + " " + msg);
        }

        @Override
        public boolean isAutoRequestAudioFocus() {
            return false;
        }
    };

    private AudioRouteManager() {
    }

    public static synchronized AudioRouteManager getInstance() {
        if (instance == null) {
            instance = new AudioRouteManager();
        }
        return instance;
    }

    /**
     * The application context is kept, so the process-wide manager holds no shorter-lived one.
     */
    public synchronized void setContext(Context context) {
        // A null argument is ignored and keeps the earlier context; the given context is kept only
        // when it has no application context.
        if (context != null) {
            Context app = context.getApplicationContext();
            this.context = app != null ? app : context;
        }
    }

    /**
     * Creates and initializes the controller on the first call after construction or dispose, then
     * starts monitoring unless it already runs.
     */
    public synchronized void enable() {
        if (context == null) {
            BLiveLogger.d(TAG, "enable: no context set");
            return;
        }
        if (controller == null) {
            AudioRoutingController created = new AudioRoutingController(context, events);
            // A nonzero result from initialize drops the new controller, so the next enable()
            // tries again with a fresh one.
            if (created.initialize((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)) != 0) {
                return;
            }
            controller = created;
            monitoring = false;
        }
        if (!monitoring) {
            controller.startMonitoring();
            monitoring = true;
        }
    }

    public synchronized void disable() {
        if (controller != null && monitoring) {
            controller.stopMonitoring();
            monitoring = false;
        }
    }

    public synchronized void dispose() {
        if (controller != null) {
            controller.dispose();
            controller = null;
            monitoring = false;
        }
    }
}
