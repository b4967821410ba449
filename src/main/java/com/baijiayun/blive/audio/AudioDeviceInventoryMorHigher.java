/*
 * Tracks which audio output routes are present on API 23 and later. initialize() fills a route set
 * from the current output devices and then registers for the platform's device callbacks; every
 * add or remove callback rereads all outputs and reports to the AudioDeviceChangedCallback only
 * the routes whose presence changed. isDeviceAvaliable answers from that set, and dispose()
 * unregisters and empties it. Each method that reads or writes the set holds the instance lock,
 * since callers and the callbacks touch it from different threads.
 */
package com.baijiayun.blive.audio;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.baijiayun.blive.audio.AudioRoutingController.AudioRoute;

import java.util.EnumSet;
import java.util.Set;

/**
 * Keeps the routes of the output devices present, through the platform's audio device callback
 * (API 23 and later). The callback runs on the main thread.
 */
@RequiresApi(Build.VERSION_CODES.M)
public class AudioDeviceInventoryMorHigher extends AudioDeviceCallback implements AudioRoutingController.AudioDeviceInventory {
    private final AudioManager audioManager;
    /**
     * An EnumSet holds each route once, so several devices mapping to one route collapse into a
     * single entry.
     */
    private final Set<AudioRoute> routes = EnumSet.noneOf(AudioRoute.class);
    /**
     * While null, both log lines and change reports are dropped; set it before initialize() to get
     * the initial device log.
     */
    private AudioRoutingController.AudioDeviceChangedCallback callback;

    public AudioDeviceInventoryMorHigher(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void setAudioDeviceChangeCallback(AudioRoutingController.AudioDeviceChangedCallback callback) {
        this.callback = callback;
    }

    @Override
    public synchronized void initialize() {
        // Clearing first keeps a repeated initialize() from leaving routes of devices that are
        // gone.
        routes.clear();
        routes.addAll(outputRoutes());
        log("output devices: " + routes);
        // Registering reports the devices present as added; they are in the record already.
        audioManager.registerAudioDeviceCallback(this, null);
    }

    @Override
    public synchronized boolean isDeviceAvaliable(AudioRoute type) {
        return routes.contains(type);
    }

    @Override
    public synchronized void dispose() {
        audioManager.unregisterAudioDeviceCallback(this);
        routes.clear();
    }

    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        // The device arrays are not used; update() reads the full output list instead.
        update();
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        update();
    }

    /**
     * Several devices can share a route, so the record is read again from the outputs present and
     * each route that came or went is reported.
     */
    private synchronized void update() {
        Set<AudioRoute> now = outputRoutes();
        // Copied before the set is cleared so the old state can be compared, e.g. before {HEADSET,
        // HEADSET_BLUETOOTH} and now {HEADSET_BLUETOOTH} gives one call
        // onAudioDeviceChanged(false, HEADSET); removing A2DP while SCO stays reports nothing.
        Set<AudioRoute> before = EnumSet.copyOf(routes);
        routes.clear();
        routes.addAll(now);
        // Going through every enum value reports the changes in declaration order, and routes with
        // no change give no call.
        for (AudioRoute route : AudioRoute.values()) {
            boolean added = now.contains(route);
            if (added != before.contains(route)) {
                log("audio device " + (added ? "added: " : "removed: ") + route);
                if (callback != null) {
                    callback.onAudioDeviceChanged(added, route);
                }
            }
        }
    }

    private Set<AudioRoute> outputRoutes() {
        Set<AudioRoute> found = EnumSet.noneOf(AudioRoute.class);
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            AudioRoute route = toRoute(device.getType());
            // Device types with no mapping are left out, so they never show up as added or
            // removed.
            if (route != AudioRoute.UNKNOWN) {
                found.add(route);
            }
        }
        return found;
    }

    /**
     * SCO and A2DP both map to HEADSET_BLUETOOTH, while wired headsets and wired headphones stay
     * separate routes.
     */
    private static AudioRoute toRoute(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return AudioRoute.HEADSET;
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return AudioRoute.HEADSET_ONLY;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return AudioRoute.HEADSET_BLUETOOTH;
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return AudioRoute.USB_DEVICE;
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return AudioRoute.USB_HEADSET;
            case AudioDeviceInfo.TYPE_HDMI:
                return AudioRoute.HDMI;
            default:
                return AudioRoute.UNKNOWN;
        }
    }

    private void log(String msg) {
        if (callback != null) {
            callback.onLog(AudioRoutingController.AudioRouteLogLevel.INFO, msg);
        }
    }
}
