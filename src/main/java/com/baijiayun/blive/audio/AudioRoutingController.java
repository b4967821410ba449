/*
 * Tracks wired-headset, Bluetooth and SCO state and steers Android audio output among earpiece,
 * speaker, wired headset and Bluetooth SCO. initialize() snapshots device state, starts a worker
 * HandlerThread, registers a broadcast receiver and enters the start state. Broadcasts and
 * sendEvent calls become messages on that worker, where the current ControllerState (start, stop
 * or error, sharing ControllerBaseState) handles them. Each route switch records
 * curAudioChannelMode, asks the listener to update the audio mode, then toggles AudioManager
 * speaker and SCO. initialize must succeed before startMonitoring, stopMonitoring, setAudioRoute
 * or setAudioFocusState, because they use the handler it creates.
 */
package com.baijiayun.blive.audio;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Set;

/**
 * Monitoring the system audio routes and fix it as user sets.
 */
public class AudioRoutingController {
    public static final int AUDIO_DEVICE_EVENT_FALLBACK_TO_A2DP = 4;

    public static final int DEVICE_EVT_BT_OFF = 0;
    public static final int DEVICE_EVT_BT_RECONNECT = 1;

    /**
     * Output-device bit flags compared against the int that getCurrSystemRouting reads via
     * getDevicesForStream. The switch there matches whole values, so a mask with two bits set,
     * e.g. speaker plus wired headset 0x2|0x4 = 0x6, matches no case and maps to UNKNOWN.
     */
    public static final int DEVICE_OUT_EARPIECE = 0x1;
    public static final int DEVICE_OUT_SPEAKER = 0x2;
    public static final int DEVICE_OUT_WIRED_HEADSET = 0x4;
    public static final int DEVICE_OUT_WIRED_HEADPHONE = 0x8;
    public static final int DEVICE_OUT_BLUETOOTH_A2DP = 0x80;
    public static final int DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES = 0x100;
    public static final int DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER = 0x200;
    public static final int DEVICE_OUT_AUX_DIGITAL = 0x400;
    public static final int DEVICE_OUT_USB_DEVICE = 0x4000;
    public static final int DEVICE_OUT_USB_HEADSET = 0x4000000;


    /**
     * Public command and event codes become Message.what in sendEvent and are dispatched by the
     * current state's onEvent. They must stay distinct from the private EVT_ codes (1 to 9 and
     * 23), because all of them share one switch.
     */
    public static final int CMD_SET_DEFAULT_ROUTING = 10;
    public static final int CMD_FORCE_TO_SPEAKER = 11;
    public static final int CMD_MUTE_VIDEO_LOCAL = 12;
    public static final int CMD_MUTE_VIDEO_REMOTES = 13;
    public static final int CMD_MUTE_VIDEO_ALL = 14;
    public static final int CMD_START_BT_SCO = 15;
    public static final int CMD_FORCE_TO_A2DP = 16;
    public static final int EVT_CHANNEL_PROFILE = 20;
    public static final int EVT_ENGINE_ROLE_CHANGED = 21;

    /**
     * SCO progress values stored in mBtScoState by initialize, stopBtSco and the EVT_BT_SCO
     * handler, and printed by btStateAsString.
     */
    private static final int BT_SCO_STATE_CONNECTING = 0;
    private static final int BT_SCO_STATE_CONNECTED = 1;
    private static final int BT_SCO_STATE_DISCONNECTING = 2;
    private static final int BT_SCO_STATE_DISCONNECTED = 3;
    private static final String TAG = "AudioRoute";
    /**
     * Private event codes posted by the broadcast receiver through sendEvent, with the broadcast's
     * state extra as data1.
     */
    private static final int EVT_HEADSET = 1;
    private static final int EVT_BT_HEADSET = 2;
    private static final int EVT_BT_SCO = 3;

    private static final int EVT_USB = 4;
    private static final int EVT_USB_HEADSET = 5;
    private static final int EVT_HDMI = 6;
    private static final int EVT_BLUETOOTH_STATE_CHANGE = 7;
    private static final int EVT_BLUETOOTH_CONNECT_STATE_CHANGE = 8;
    private static final int EVT_BLUETOOTH_HEADSET_STATE_CHANGE = 9;
    public static final int EVT_PHONE_STATE_CHANGED = 22;
    private static final int EVT_BT_HEADSET_RECONNECT = 23;

    /**
     * A weak reference, so the controller does not keep the Context alive. initialize fails with
     * -1 once it is gone, and dispose then skips unregistering the receiver.
     */
    private final WeakReference<Context> mContext;
    /**
     * Only used to give each worker thread a distinguishable name.
     */
    private final Random random = new Random();
    /**
     * Wired headset snapshot from initialize and EVT_HEADSET. mHeadsetType is HEADSET or
     * HEADSET_ONLY and becomes the initial user route in startMonitoring when no Bluetooth headset
     * is present.
     */
    private boolean mIsWiredHeadsetPlugged = false;
    private AudioRoute mHeadsetType = AudioRoute.UNKNOWN;
    /**
     * Bluetooth headset availability, refreshed from the device inventory on SCO broadcasts and
     * from EVT_BT_HEADSET. startMonitoring gives it priority over a wired headset.
     */
    private boolean mIsBTHeadsetPlugged = false;
    /**
     * Set from the CMD_MUTE_VIDEO_* events in the base state's onEvent.
     */
    private boolean mMuteLocal;
    private boolean mMuteRemotes;
    private boolean mVideoDisabled = true;
    private AudioManager audioManager;
    /**
     * mUserRoute is the route asked for through setAudioRoute or startMonitoring. mActualRoute is
     * the last route reported through notifyAudioRoutingChanged and is used there to drop repeats.
     */
    private AudioRoute mUserRoute = AudioRoute.UNKNOWN;
    private AudioRoute mActualRoute = AudioRoute.UNKNOWN;
    /**
     * Starts as SPEAKERPHONE, so the start state's UNKNOWN branch only runs after
     * CMD_SET_DEFAULT_ROUTING stores a value that fromInt cannot match, e.g. 42.
     */
    private AudioRoute mDefaultRouting = AudioRoute.SPEAKERPHONE;
    /**
     * Written by EVT_ENGINE_ROLE_CHANGED in the base state.
     */
    private int mEngineRole = -1;
    private AudioRouteEventHandler mEventHandler;
    private int mDefaultSystemRouting = -1;
    /**
     * -1 until EVT_CHANNEL_PROFILE arrives. A profile of 1 makes an unknown default routing
     * SPEAKERPHONE, and any other value makes it EARPIECE.
     */
    private int mChannelProfile = -1;
    /**
     * Current state object. initialize sets it on the caller's thread. Later changes come from
     * setState, which runs in runnables posted to the worker.
     */
    private ControllerState mState;
    /**
     * True while the last EVT_PHONE_STATE_CHANGED carried a positive value. In the start state it
     * stops SCO broadcasts from re-applying routing.
     */
    private boolean mPhoneInCall = false;
    /**
     * Stored from CMD_FORCE_TO_A2DP and printed in the log.
     */
    private boolean mForceUseA2dp = false;
    private int mBtScoState = BT_SCO_STATE_DISCONNECTED;     // default state
    /**
     * Read by the stop state together with the live isBluetoothScoOn, and cleared there before SCO
     * is stopped.
     */
    private boolean mIsBTScoStarted = false;
    /**
     * One cached instance per state. changeState constructs each on first use and calls reset() on
     * later entries.
     */
    private ControllerStopState mStopState = null;
    private ControllerStartState mStartState = null;
    private ControllerErrorState mErrorState = null;

    /**
     * Created in initialize and queried for HEADSET, HEADSET_ONLY and HEADSET_BLUETOOTH
     * availability.
     */
    private AudioDeviceInventory mAudioDeviceInventory;

    /**
     * Starts at AUDIOFOCUS_GAIN. Any other value, including AUDIOFOCUS_GAIN_TRANSIENT, makes
     * sendEvent drop events.
     */
    private int audioFocusState = AudioManager.AUDIOFOCUS_GAIN;

    /**
     * Set by dispose before its final route switch. From then on notifyAudioRoutingChanged stops
     * reporting to the callback.
     */
    private boolean mDisposed = false;
    /**
     * Receives SCO, Bluetooth and headset-plug broadcasts. It carries its own registered flag, so
     * dispose unregisters it only once.
     */
    AudioManagerScoStateReceiver mScoStateReceiver = null;

    /**
     * Seeded by checkBluetoothConnectState and updated by connection events. resetAudioRouting,
     * headset unplug and focus regain use it to decide whether Bluetooth is chosen.
     */
    private boolean isBluetoothConnect = false;

    // 有线耳机是否接入
    private boolean isWireHeadsetOn = false;

    /**
     * Mode chosen by the last switchTo* call that got past its checks. Focus regain and SCO
     * connection replay it.
     */
    private AudioChannelMode curAudioChannelMode = AudioChannelMode.MODE_LOUDSPEAKER;

    /**
     * True from a successful initialize until dispose.
     */
    public boolean isInited() {
        return isInit;
    }

    /**
     * Guards dispose, startMonitoring and stopMonitoring, so they do nothing before initialize has
     * completed.
     */
    private boolean isInit = false;

    /**
     * Receives route changes from notifyAudioRoutingChanged, on the thread that produced the
     * change.
     */
    private AudioRouteStateCallback routeStateCallback;

    /**
     * Receives every log line and audio-mode request, and answers whether focus loss should reset
     * the mode.
     */
    private AudioRouteEvents eventListener;

    /**
     * Only stores the context and the listener. Nothing is registered or started until initialize.
     */
    public AudioRoutingController(@NonNull Context context, @NonNull AudioRouteEvents eventListener) {
        mContext = new WeakReference<Context>(context);
        this.eventListener = eventListener;
    }

    /**
     * initialize routing controller
     */

    public int initialize(AudioManager audioManager) {
        reportLog(AudioRouteLogLevel.INFO, "AudioRoutingController.initialize...");
        Context context = mContext.get();
        // Both early returns leave isInit false and create no thread or receiver, so a later
        // initialize can retry.
        if (context == null) {
            reportLog(AudioRouteLogLevel.ERROR, "context has been GCed");
            return -1;
        }

        if (audioManager == null) {
            reportLog(AudioRouteLogLevel.ERROR, "Initialized with null AudioManager");
            return -1;
        }

        this.audioManager = audioManager;

        // The worker's looper runs every route switch and state event posted through
        // mEventHandler.
        HandlerThread workerThread = new HandlerThread("AudioRoute_" + random.nextInt(1000));
        workerThread.start();
        mEventHandler = new AudioRouteEventHandler(workerThread.getLooper());

        // The device-change callback given below forwards the inventory's log lines to reportLog.
        mAudioDeviceInventory = new AudioDeviceInventoryMorHigher(context);

        mAudioDeviceInventory.setAudioDeviceChangeCallback(new AudioDeviceChangedCallbackImpl());
        mAudioDeviceInventory.initialize();
        // HEADSET is checked first, so when both types are reported the headset type is HEADSET.
        // When neither is reported, mHeadsetType stays UNKNOWN and the plugged flag stays false.
        if (mAudioDeviceInventory.isDeviceAvaliable(AudioRoute.HEADSET)) {
            mIsWiredHeadsetPlugged = true;
            mHeadsetType = AudioRoute.HEADSET;
        } else if (mAudioDeviceInventory.isDeviceAvaliable(AudioRoute.HEADSET_ONLY)) {
            mIsWiredHeadsetPlugged = true;
            mHeadsetType = AudioRoute.HEADSET_ONLY;
        }
        reportLog(AudioRouteLogLevel.INFO, "Headset setup: Plugged = " + mIsWiredHeadsetPlugged + " mHeadsetType " + mHeadsetType);

        mIsBTHeadsetPlugged = mAudioDeviceInventory.isDeviceAvaliable(AudioRoute.HEADSET_BLUETOOTH);
        reportLog(AudioRouteLogLevel.INFO, "BT Headset setup: Plugged = " + mIsBTHeadsetPlugged);

        // The SCO state is snapshotted from the system because no SCO broadcast has arrived yet.
        mBtScoState = audioManager.isBluetoothScoOn() ? BT_SCO_STATE_CONNECTED : BT_SCO_STATE_DISCONNECTED;
        reportLog(AudioRouteLogLevel.INFO, "initial Bluetooth SCO state " + ((mBtScoState == BT_SCO_STATE_CONNECTED) ? " enable " : " disable"));

        // These two flags are set before changeState(START), because the start state's constructor
        // calls resetAudioRouting at once and reads them.
        isBluetoothConnect = checkBluetoothConnectState();
        isWireHeadsetOn = audioManager.isWiredHeadsetOn();

        // An unregistered receiver with no handler gets its onReceive on the app's main thread.
        // sendEvent and post then move the work to the worker.
        mScoStateReceiver = new AudioManagerScoStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED); //监听蓝牙连接状态的变化
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);

        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug
        // state right away.
        context.registerReceiver(mScoStateReceiver, intentFilter);
        mScoStateReceiver.setRegistered(true);

        mDisposed = false;
        // The start state applies routing during construction, here on the caller's thread rather
        // than on the worker.
        mState = changeState(CONTROL_STATE.START);

        reportLog(AudioRouteLogLevel.INFO, "bluetooth connect : " + (isBluetoothConnect ? "Yes" : "No") + ", wired headset connect : " + (isWireHeadsetOn ? "Yes" : "No"));

        reportLog(AudioRouteLogLevel.INFO, "AudioRoutingController.initialize done");

        isInit = true;
        return 0;
    }

    /**
     * 去注册监听，释放一些资源
     */
    public void dispose() {
        // A second dispose, or one without a successful initialize, returns without touching
        // anything.
        if (mDisposed) {
            return;
        }

        if (!isInit) {
            return;
        }
        isInit = false;

        mDisposed = true;
        // Posts a switch for the current user route before the looper quits, so it still runs. An
        // UNKNOWN, USB, HDMI or AUX user route posts nothing.
        setAudioRoute(mUserRoute);

        if (mAudioDeviceInventory != null) {
            mAudioDeviceInventory.dispose();
        }

        // The registered flag prevents a second unregisterReceiver call, which would throw
        // IllegalArgumentException.
        if (mScoStateReceiver != null && mScoStateReceiver.getRegistered()) {
            Context context = mContext.get();

            if (context != null) {
                context.unregisterReceiver(mScoStateReceiver);
            }

            mScoStateReceiver.setRegistered(false);
        }

        // Quitting safely runs what is already posted, such as the route switch above, then ends
        // the worker thread. Runnables posted to mEventHandler after this are not run.
        mEventHandler.getLooper().quitSafely();
        reportLog(AudioRouteLogLevel.DEBUG, "dispose");
    }

    /**
     * start monitor audio route change, and set the initial user route
     */
    public void startMonitoring() {
        // Logs even when not initialized. The isInit check comes after the log.
        reportLog(AudioRouteLogLevel.DEBUG, "startMonitoring, current user route: " + mUserRoute + ", actual route: " + mActualRoute);

        if (!isInit) {
            return;
        }

        // The state change is posted, so it runs after events already queued. Right after
        // initialize the state is already START, and setState ignores the repeat request.
        mEventHandler.post(() -> {
            if (mState != null)
                mState.setState(CONTROL_STATE.START);
        });

        //set initial user route
        if (mIsBTHeadsetPlugged) {
            mUserRoute = AudioRoute.HEADSET_BLUETOOTH;
        } else if (mIsWiredHeadsetPlugged) {
            mUserRoute = mHeadsetType;
        } else {
            mUserRoute = mDefaultRouting;
        }
    }


    /**
     * stop monitor audio route change
     */
    public void stopMonitoring() {
        reportLog(AudioRouteLogLevel.DEBUG, "stopMonitoring, current user route: " + mUserRoute + ", actual route: " + mActualRoute);

        if (!isInit) return;

        // Entering the stop state stops Bluetooth SCO if it is active. Route handling then falls
        // back to the base state, apart from CMD_FORCE_TO_SPEAKER.
        mEventHandler.post(() -> {
            if (mState != null)
                mState.setState(CONTROL_STATE.STOP);
        });
    }


    /**
     * restore to user set route
     */
    public void setToUserRoute() {
        // Compares with the last reported route, which changes only through notifications. A
        // switch that took effect but was never reported is applied again.
        if (mUserRoute == AudioRoute.UNKNOWN) {
            return;
        }
        if (mActualRoute != mUserRoute) {
            reportLog(AudioRouteLogLevel.INFO, "Set current route (" + mActualRoute + ") to user route (" + mUserRoute + ")");
            setAudioRoute(mUserRoute);
        }
    }

    /**
     * send event to state handler
     */
    public void sendEvent(int evt, int data1) {

        // Events are dropped, not queued, while focus is not exactly AUDIOFOCUS_GAIN, so
        // broadcasts that arrive during a focus loss are lost.
        if (audioFocusState != AudioManager.AUDIOFOCUS_GAIN) {
            reportLog(AudioRouteLogLevel.WARNING, "sendEvent: audio focus is lost, need not change route!");
            return;
        }

        reportLog(AudioRouteLogLevel.DEBUG, "sendEvent: [" + evt + "], extra arg: " + data1);
        // Before initialize there is no handler, and events are logged and discarded. arg1 carries
        // data1 and arg2 is always 0.
        if (mEventHandler != null) {
            Message msg = mEventHandler.obtainMessage(evt, data1, 0);
            mEventHandler.sendMessage(msg);
        }
    }

    /**
     * state handler
     */
    private void handleEvent(Message msg) {
        // Runs on the worker thread. The event goes to whichever state object is current when the
        // message is handled.
        if (mState != null)
            mState.onEvent(msg.what, msg.arg1);
    }

    /*
     * 更新音频模式
     * */
    private void updateAudioMode() {
        // Called at the start of every switch, before any speaker or SCO toggle, so the mode
        // chosen by the listener is in place first.
        if (eventListener != null) {
            eventListener.updateAudioMode();
        }
    }

    /**
     * 通知外部输出日志
     */
    private void reportLog(AudioRouteLogLevel level, String msg) {
        if (eventListener != null) {
            eventListener.onAudioRouteLog(level, msg);
        }
    }

    /**
     * 获取 audiomanager
     */
    private AudioManager getAudioManager() {
        // Prefers the instance passed to initialize. It falls back to the system service from the
        // context, and returns null when both are unavailable.
        if (audioManager != null) {
            return audioManager;
        }

        if (mContext != null) {
            Context context = mContext.get();
            if (context != null) {
                return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * change controller state
     */
    private ControllerState changeState(CONTROL_STATE state) {
        // STOP and START reuse their cached objects. Every other value, ERROR and DEFAULT alike,
        // maps to the error state. First use runs a constructor and later uses run reset().
        if (state == CONTROL_STATE.STOP) {
            if (mStopState == null) {
                mStopState = new ControllerStopState();
            } else {
                mStopState.reset();
            }

            return mStopState;

        } else if (state == CONTROL_STATE.START) {
            if (mStartState == null) {
                mStartState = new ControllerStartState();
            } else {
                mStartState.reset();
            }

            return mStartState;
        } else {
            if (mErrorState == null) {
                mErrorState = new ControllerErrorState();
            } else {
                mErrorState.reset();
            }

            return mErrorState;
        }
    }

    /**
     * audio route changed
     */
    private void notifyAudioRoutingChanged(AudioRoute route) {
        reportLog(AudioRouteLogLevel.INFO, "Enter notifyAudioRoutingChanged: [" + route + "]");

        // After dispose the route is neither stored nor reported.
        if (mDisposed) {
            reportLog(AudioRouteLogLevel.WARNING, "notifyAudioRoutingChanged returned cause of disposed");
            return;
        }

        // A repeat is dropped, e.g. HEADSET reported twice calls the callback once. mActualRoute
        // is updated before the callback, so a callback that triggers another report of the same
        // route is ignored.
        if (route == mActualRoute) {
            reportLog(AudioRouteLogLevel.WARNING, "notifyAudioRoutingChanged: has notified, no need again");
            return;
        }

        mActualRoute = route;
        if (routeStateCallback != null) {
            routeStateCallback.onAudioRouteChanged(route);
        }
    }

    /**
     * 判断有没有权限使用 BLUETOOTH 或 BLUETOOTH_CONNECT
     */
    private boolean checkBluetoothPermission(Context context) {
        boolean hasBluetooth = false;
        boolean hasBluetoothConnect = false;
        // Either the legacy BLUETOOTH permission or BLUETOOTH_CONNECT is enough for the connection
        // query to go ahead.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
            hasBluetooth = true;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            hasBluetoothConnect = true;
        }

        return hasBluetooth || hasBluetoothConnect;
    }


    /**
     * 检测系统蓝牙的状态
     *
     * @return 返回是否连接蓝牙
     */
    private boolean checkBluetoothConnectState() {

        Context context = mContext.get();

        // Without permission the result is false, so routing starts as if no Bluetooth device were
        // connected.
        if (!checkBluetoothPermission(context)) {
            reportLog(AudioRouteLogLevel.WARNING, "Missing BLUETOOTH_CONNECT permission");
            return false;
        }

        reportLog(AudioRouteLogLevel.INFO, "checkBluetoothConnectState()");
        boolean result = false;
        // With no adapter the reflective call below throws, and the catch leaves the result false.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        try {
            // The adapter's connection state is reached through reflection. A missing method or a
            // failed invoke ends in the catch block.
            Method getConnectionState = BluetoothAdapter.class.getDeclaredMethod("getConnectionState");
            getConnectionState.setAccessible(true);
            int connectionState = (int) getConnectionState.invoke(bluetoothAdapter);
            reportLog(AudioRouteLogLevel.INFO, "bluetooth state: " + connectionState);

            if (connectionState == BluetoothAdapter.STATE_CONNECTED) {
                reportLog(AudioRouteLogLevel.INFO, "BluetoothAdapter.STATE_CONNECTED");

                // Each bonded device is checked, and the loop keeps going after a match so that
                // every device gets logged.
                Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
                reportLog(AudioRouteLogLevel.INFO, "devices:" + devices.size());

                for (BluetoothDevice device : devices) {
                    String deviceName = device.getName();

                    Method getBluetoothClass = BluetoothDevice.class.getDeclaredMethod("getBluetoothClass");
                    getBluetoothClass.setAccessible(true); // 如果存在private属性，保险起见
                    BluetoothClass bluetoothClass = (BluetoothClass) getBluetoothClass.invoke(device);
                    int deviceClass = bluetoothClass.getDeviceClass();
                    int majorDeviceClass = bluetoothClass.getMajorDeviceClass();

                    boolean isConnected = false;

                    Method method = BluetoothDevice.class.getDeclaredMethod("isConnected");
                    method.setAccessible(true); // 如果存在private属性，保险起见
                    isConnected = (boolean) method.invoke(device);

                    reportLog(AudioRouteLogLevel.INFO, "Found bluetooth device : " + deviceName + ", device class : " + deviceClass + ", major device class : " + majorDeviceClass +
                            ", connected: " + isConnected);

                    // A connected device counts when its major class is audio/video, or when the
                    // adapter reports the HEADSET or A2DP profile connected. The profile checks
                    // are adapter-wide, so once either profile is connected any connected bonded
                    // device counts.
                    boolean isAudioDeviceConnected = (isConnected && majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO);

                    if (isConnected) {
                        if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
                            reportLog(AudioRouteLogLevel.INFO, "BluetoothProfile.HEADSET connected");
                            isAudioDeviceConnected = true;
                        } else if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED) {
                            reportLog(AudioRouteLogLevel.INFO, "BluetoothProfile.A2DP connected");
                            isAudioDeviceConnected = true;
                        }
                    }


                    // Once set, the result stays true. E.g. a connected keyboard with no profile
                    // followed by a connected audio headset still gives true.
                    if (!result && isAudioDeviceConnected) {
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            // An exception partway through the loop keeps any true already found.
            reportLog(AudioRouteLogLevel.ERROR, "checkBluetoothConnectState() error: " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /*
     * reset audio mode
     * */
    private void resetMode() {

        // Used on permanent focus loss. It turns speaker and SCO off but leaves
        // curAudioChannelMode unchanged, so a later focus gain replays the earlier mode.
        AudioManager audioManager = getAudioManager();

        if (audioManager != null) {
            // 设置音频模式
            updateAudioMode();
            reportLog(AudioRouteLogLevel.INFO, "stop bluetooth and set speakerphoneon false");
            audioManager.setSpeakerphoneOn(false);
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
    }

    /**
     * 切换到听筒模式
     */
    private void switchToEarpieceMode() {
        reportLog(AudioRouteLogLevel.INFO, "switchToEarpieceMode, SDK_INT : " + Build.VERSION.SDK_INT);

        AudioManager audioManager = getAudioManager();

        if (audioManager != null) {
            // 设置音频模式
            curAudioChannelMode = AudioChannelMode.MODE_EARPHONE;
            updateAudioMode();

            reportLog(AudioRouteLogLevel.INFO, "switchToEarpieceMode api < 31");
            audioManager.setSpeakerphoneOn(false);
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
    }

    /**
     * 切换到外放模式
     */
    private void switchToLoudSpeakerMode() {
        reportLog(AudioRouteLogLevel.INFO, "switchToLoudSpeakerMode, SDK_INT : " + Build.VERSION.SDK_INT);
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {

            // 设置音频模式
            curAudioChannelMode = AudioChannelMode.MODE_LOUDSPEAKER;
            updateAudioMode();

            reportLog(AudioRouteLogLevel.INFO, "switchToLoudSpeakerMode api < 31");
            // SCO is stopped before the speaker is enabled, so output does not stay on the
            // Bluetooth link.
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(true);
        }
    }

    /**
     * 切换到有线耳机模式
     */
    private void switchToHeadsetMode() {
        reportLog(AudioRouteLogLevel.INFO, "switchToHeadsetMode, SDK_INT : " + Build.VERSION.SDK_INT);
        AudioManager audioManager = getAudioManager();

        if (audioManager != null) {

            // Without a wired headset it returns before recording MODE_HEADSET, so
            // curAudioChannelMode keeps the previous mode.
            if (!audioManager.isWiredHeadsetOn()) {
                reportLog(AudioRouteLogLevel.ERROR, "当前没有接入有线耳机");
                return;
            }

            // 设置音频模式
            curAudioChannelMode = AudioChannelMode.MODE_HEADSET;
            updateAudioMode();

            reportLog(AudioRouteLogLevel.INFO, "switchToHeadsetMode api < 31");

            audioManager.setSpeakerphoneOn(false);
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
    }

    /**
     * 切换到蓝牙模式
     */
    private void switchToBluetoothMode() {
        reportLog(AudioRouteLogLevel.INFO, "switchToBluetoothMode, SDK_INT : " + Build.VERSION.SDK_INT);
        AudioManager audioManager = getAudioManager();

        if (audioManager != null) {
            // 设置音频模式
            curAudioChannelMode = AudioChannelMode.MODE_BLUETOOTH;
            updateAudioMode();

            reportLog(AudioRouteLogLevel.INFO, "switchToBluetoothMode api < 31");

            // A failure to start SCO is logged and swallowed, so the caller cannot tell that it
            // failed.
            try {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                audioManager.setSpeakerphoneOn(false);

            } catch (Exception e) {
                reportLog(AudioRouteLogLevel.ERROR, "switchToBluetoothMode exception : " + e.getMessage());
            }
        }
    }

    /**
     * 只是用在日志上面
     */
    private String modeAsString(int mode) {
        // Turns AudioManager mode ints into log text. Other values print as "Unknown" followed by
        // the number.
        switch (mode) {
            case AudioManager.MODE_NORMAL:
                return "MODE_NORMAL";
            case AudioManager.MODE_RINGTONE:
                return "MODE_RINGTONE";
            case AudioManager.MODE_IN_CALL:
                return "MODE_IN_CALL";
            case AudioManager.MODE_IN_COMMUNICATION:
                return "MODE_IN_COMMUNICATION";
            default:
                return "Unknown " + mode;
        }
    }

    /**
     * 只是用在日志上面的
     */
    private String btStateAsString(int state) {
        // Log text for mBtScoState values.
        switch (state) {
            case BT_SCO_STATE_CONNECTING:
                return "SCO_CONNECTING";
            case BT_SCO_STATE_CONNECTED:
                return "SCO_CONNECTED";
            case BT_SCO_STATE_DISCONNECTING:
                return "SCO_DISCONNECTING";
            case BT_SCO_STATE_DISCONNECTED:
                return "SCO_DISCONNECTED";
            default:
                return "Unknown " + state;
        }
    }

    /**
     * 只是用在日志上面的
     */
    private String evtAsString(int evt) {
        // Log text for event codes. Codes without a case print as "evt" followed by the number.
        switch (evt) {
            case EVT_HEADSET:
                return "EVT_HEADSET";
            case EVT_BT_HEADSET:
                return "EVT_BT_HEADSET";
            case EVT_BT_SCO:
                return "EVT_BT_SCO";
            case EVT_USB:
                return "EVT_USB";
            case EVT_BT_HEADSET_RECONNECT:
                return "EVT_BT_HEADSET_RECONNECT";
            case CMD_SET_DEFAULT_ROUTING:
                return "CMD_SET_DEFAULT_ROUTING";
            case CMD_FORCE_TO_SPEAKER:
                return "CMD_FORCE_TO_SPEAKER";
            case CMD_FORCE_TO_A2DP:
                return "CMD_FORCE_TO_A2DP";
            case EVT_CHANNEL_PROFILE:
                return "EVT_CHANNEL_PROFILE";
            case EVT_PHONE_STATE_CHANGED:
                return "EVT_PHONE_STATE_CHANGED";
            case CMD_MUTE_VIDEO_ALL:
                return "CMD_MUTE_VIDEO_REMOTES";
            default:
                return "evt " + evt;
        }
    }

    /**
     * stop bt sco
     */
    private void doStopBTSco(AudioManager audioManager) {
        reportLog(AudioRouteLogLevel.INFO, "doStopBTSco " + Build.VERSION.SDK_INT + " sco on: " + audioManager.isBluetoothScoOn());
        // An exception from stopBluetoothSco is only printed, so the caller keeps going.
        try {
            audioManager.stopBluetoothSco();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stop bt sco
     */
    private void stopBtSco() {
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            int audioMode = audioManager.getMode();

            reportLog(AudioRouteLogLevel.INFO, "try to stopping bt sco " + audioMode + "[" + modeAsString(audioMode) + "] " +
                    mBtScoState + "[" + btStateAsString(mBtScoState) + "] sco on: " + audioManager.isBluetoothScoOn());

            // SCO that is already off is marked DISCONNECTED at once. Otherwise it is marked
            // DISCONNECTING until an EVT_BT_SCO broadcast updates it.
            if (!audioManager.isBluetoothScoOn()) {
                mBtScoState = BT_SCO_STATE_DISCONNECTED;
            } else {
                mBtScoState = BT_SCO_STATE_DISCONNECTING;
            }

            doStopBTSco(audioManager);
        }
    }

    /**
     * get system audio route
     */
    private AudioRoute getCurrSystemRouting() {
        AudioManager audioManager = getAudioManager();
        int routing = 0;

        try {
            // getDevicesForStream is called through reflection for STREAM_MUSIC. If the call
            // fails, routing stays 0, matches no case and yields UNKNOWN.
            Method m = AudioManager.class.getMethod("getDevicesForStream", int.class);
            routing = (int) m.invoke(audioManager, AudioManager.STREAM_MUSIC);
            reportLog(AudioRouteLogLevel.INFO, "System playout device: " + routing);


        } catch (Exception e) {
            reportLog(AudioRouteLogLevel.ERROR, "Error while getDevicesForStream: " + e);
        }

        switch (routing) {
            case DEVICE_OUT_WIRED_HEADSET:
                return AudioRoute.HEADSET;
            case DEVICE_OUT_SPEAKER:
                return AudioRoute.SPEAKERPHONE;
            case DEVICE_OUT_WIRED_HEADPHONE:
                return AudioRoute.HEADSET_ONLY;
            case DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES:
            case DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER:
            case DEVICE_OUT_BLUETOOTH_A2DP:
                return AudioRoute.HEADSET_BLUETOOTH;
            case DEVICE_OUT_AUX_DIGITAL:
                return AudioRoute.AUX_DIGITAL;
            case DEVICE_OUT_USB_DEVICE:
                return AudioRoute.USB_DEVICE;
            // A USB headset is reported as USB_DEVICE, not USB_HEADSET.
            case DEVICE_OUT_USB_HEADSET:
                return AudioRoute.USB_DEVICE;
            default:
                return AudioRoute.UNKNOWN;
        }

    }

    /**
     * Picks the route from the cached flags rather than live queries, in the order wired headset,
     * Bluetooth, speaker. It never chooses the earpiece.
     */
    private void resetAudioRouting() {


        if (isWireHeadsetOn) {
            switchToHeadsetMode();
        } else if (isBluetoothConnect) {
            switchToBluetoothMode();
        } else {
            switchToLoudSpeakerMode();
        }
    }


    /**
     * Maps AudioRoute int values to display names, e.g. 5 gives "HeadsetBluetooth". 7 (HDMI), 9
     * (AUX_DIGITAL) and anything unlisted give "Unknown".
     */
    public static String getAudioRouteDesc(int routing) {
        switch (routing) {
            case -1:
                return "Default";
            case 0:
                return "Headset";
            case 1:
                return "Earpiece";
            case 2:
                return "HeadsetOnly";
            case 3:
                return "Speakerphone";
            case 4:
                return "Loudspeaker";
            case 5:
                return "HeadsetBluetooth";
            case 6:
                return "USBDevice";
            case 8:
                return "USB_HEADSET";
            default:
                return "Unknown";
        }
    }

    /**
     * Asks AudioManager live, in priority order. The speaker wins over everything, e.g.
     * speakerphone on with a wired headset plugged gives SPEAKERPHONE. Then come SCO or A2DP, then
     * a wired headset, then the system device if it is USB or AUX. Everything else counts as the
     * earpiece.
     */
    public AudioRoute queryCurrentAudioRouting() {
        AudioManager audioManager = getAudioManager();

        if (audioManager == null) {
            return AudioRoute.UNKNOWN;
        }
        try {

            if (audioManager.isSpeakerphoneOn()) {
                return AudioRoute.SPEAKERPHONE;

            } else if (audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn()) {
                return AudioRoute.HEADSET_BLUETOOTH;

            } else {
                if (audioManager.isWiredHeadsetOn()) {
                    return AudioRoute.HEADSET;

                } else {
                    AudioRoute routing = getCurrSystemRouting();

                    if (routing == AudioRoute.AUX_DIGITAL || routing == AudioRoute.USB_DEVICE) {
                        return routing;
                    } else {
                        return AudioRoute.EARPIECE;
                    }
                }
            }
        } catch (Exception e) {
            // Any AudioManager exception turns into UNKNOWN rather than reaching the caller.
            reportLog(AudioRouteLogLevel.ERROR, "fatal error @queryCurrentAudioRouting: " + e);
            return AudioRoute.UNKNOWN;
        }
    }

    /**
     * Maps the device type and reports it. UNKNOWN results are reported too, because
     * notifyAudioRoutingChanged only drops routes equal to the last one. Unlike events, this
     * report is made on the caller's thread.
     */
    public void processAudioTrackRouteNotify(AudioDeviceInfo deviceInfo) {
        // deviceInfo must not be null.
        AudioRoute newRoute = audioDeviceToAudioRoute(deviceInfo.getType());
        reportLog(AudioRouteLogLevel.INFO, "processAudioTrackRouteNotify: " + newRoute);
        notifyAudioRoutingChanged(newRoute);
    }

    private AudioRoute audioDeviceToAudioRoute(int type) {
        // Wired headphones map to HEADSET, not HEADSET_ONLY. A2DP, USB and HDMI types become
        // UNKNOWN.
        switch (type) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return AudioRoute.HEADSET;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return AudioRoute.HEADSET_BLUETOOTH;
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return AudioRoute.EARPIECE;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return AudioRoute.SPEAKERPHONE;
            default:
                return AudioRoute.UNKNOWN;
        }
    }

    public AudioRoute getActualRoute() {
        return mActualRoute;
    }

    public AudioRoute getUserRoute() {
        return mUserRoute;
    }

    /**
     * The user route is stored whatever the value. Only headset, earpiece, speaker and Bluetooth
     * routes post a switch to the worker, and mEventHandler must already exist.
     */
    public void setAudioRoute(AudioRoute route) {
        mUserRoute = route;
        reportLog(AudioRouteLogLevel.DEBUG, "setAudioRoute: " + mUserRoute);

        if (route.ordinal() == AudioRoute.HEADSET.ordinal() ||
                (route.ordinal() == AudioRoute.HEADSET_ONLY.ordinal())) {
            mEventHandler.post(this::switchToHeadsetMode);

        } else if (route.ordinal() == AudioRoute.EARPIECE.ordinal()) {
            mEventHandler.post(this::switchToEarpieceMode);

        } else if (route.ordinal() == AudioRoute.LOUDSPEAKER.ordinal() ||
                (route.ordinal() == AudioRoute.SPEAKERPHONE.ordinal())) {
            mEventHandler.post(this::switchToLoudSpeakerMode);

        } else if (route.ordinal() == AudioRoute.HEADSET_BLUETOOTH.ordinal()) {
            mEventHandler.post(this::switchToBluetoothMode);
        }
    }

    public void setAudioRouteStateCallback(AudioRouteStateCallback routeStateCallback) {
        this.routeStateCallback = routeStateCallback;
    }

    public int getAudioFocusState() {
        return audioFocusState;
    }

    /**
     * This runs on the caller's thread. On a gain, the last applied mode is applied again on the
     * worker thread, like the switches posted by setAudioRoute. MODE_BLUETOOTH with no Bluetooth
     * device connected, and MODE_OFF, match no branch and change nothing. Transient losses only
     * store the state, which blocks sendEvent.
     */
    public void setAudioFocusState(int audioFocusState) {

        reportLog(AudioRouteLogLevel.INFO, "set audio focus state : " + audioFocusState);

        // Stored first, so sendEvent sees the new focus state even if the worker has not run the
        // posted switch yet.
        this.audioFocusState = audioFocusState;

        // AUDIOFOCUS_GAIN_TRANSIENT replays the mode here, but sendEvent keeps dropping events
        // until focus is exactly AUDIOFOCUS_GAIN.
        if (audioFocusState == AudioManager.AUDIOFOCUS_GAIN || audioFocusState == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
            //return a focus

            if (isBluetoothConnect && curAudioChannelMode == AudioChannelMode.MODE_BLUETOOTH) {
                mEventHandler.post(this::switchToBluetoothMode);
            } else if (curAudioChannelMode == AudioChannelMode.MODE_HEADSET) {
                mEventHandler.post(this::switchToHeadsetMode);

            } else if (curAudioChannelMode == AudioChannelMode.MODE_LOUDSPEAKER) {
                mEventHandler.post(this::switchToLoudSpeakerMode);

            } else if (curAudioChannelMode == AudioChannelMode.MODE_EARPHONE) {
                mEventHandler.post(this::switchToEarpieceMode);
            }
        } else if (audioFocusState == AudioManager.AUDIOFOCUS_LOSS) {

            //lost focus
            if (eventListener != null && eventListener.isAutoRequestAudioFocus()) {
                reportLog(AudioRouteLogLevel.INFO, "audio focus loss, reset audio mode");
                resetMode();
            }

        }
    }

    /**
     * Active state while monitoring. Construction and reset() both re-apply routing right away on
     * the thread that changed state.
     */
    private class ControllerStartState extends ControllerBaseState {

        public ControllerStartState() {
            super();

            resetImpl();
            reportLog(AudioRouteLogLevel.INFO, "Monitor start: default routing: " + mDefaultRouting);
        }

        private void resetImpl() {
            // 默认路由未知时按频道类型确定
            if (mDefaultRouting == AudioRoute.UNKNOWN) {
                if (mChannelProfile == 1) {
                    mDefaultRouting = AudioRoute.SPEAKERPHONE;
                } else {
                    mDefaultRouting = AudioRoute.EARPIECE;
                }
            }
            resetAudioRouting();
        }

        @Override
        public void reset() {
            resetImpl();
            reportLog(AudioRouteLogLevel.INFO, "Monitor reset: default routing: " + mDefaultRouting);
        }

        @Override
        public CONTROL_STATE getState() {
            return CONTROL_STATE.START;
        }

        @Override
        public void onEvent(int evt, int data1) {
            reportLog(AudioRouteLogLevel.DEBUG, "StartState: onEvent: " + evtAsString(evt) + ", info: " + data1);

            switch (evt) {
                // Unlike the base state, the headset type is not stored and no change is reported.
                // switchToHeadsetMode checks the live headset state itself.
                case EVT_HEADSET:
                    switchToHeadsetMode();
                    break;

                case EVT_BT_HEADSET:
                    // 蓝牙的逻辑在 EVT_BT_SCO 中处理
                    break;

                case EVT_BLUETOOTH_CONNECT_STATE_CHANGE:
                case EVT_BLUETOOTH_HEADSET_STATE_CHANGE: {

                    // Any other value, including STATE_CONNECTING (1) or -1 for a missing extra,
                    // is handled as a disconnect, and the route falls back.
                    if (data1 == BluetoothProfile.STATE_CONNECTED || data1 == BluetoothHeadset.STATE_CONNECTED) {

                        isBluetoothConnect = true;
                        switchToBluetoothMode();
                    } else {
                        isBluetoothConnect = false;
                        switchRouteAfterBluetoothDisconnected();
                    }

                    break;
                }
                case EVT_BLUETOOTH_STATE_CHANGE:
                    // 蓝牙开关被关闭
                    if (data1 == BluetoothAdapter.STATE_OFF) {
                        switchRouteAfterBluetoothDisconnected();
                    }
                    break;

                case EVT_USB:
                case EVT_USB_HEADSET:
                case EVT_HDMI: {
                    // USB and HDMI values are ignored here. Any other value re-applies the
                    // flag-based routing.
                    if (data1 == AudioRoute.USB_DEVICE.getValue() ||
                            data1 == AudioRoute.HDMI.getValue()) {
                        // skip
                    } else {
                        resetAudioRouting();
                    }
                    break;
                }
                case EVT_BT_SCO:
                    // A connect (1) marks SCO connected, and any other value marks it
                    // disconnecting, not disconnected. The state is recorded even during a phone
                    // call.
                    mBtScoState = (data1 == 1) ? BT_SCO_STATE_CONNECTED : BT_SCO_STATE_DISCONNECTING;

                    if (mPhoneInCall) break;
                    // On connect the current mode is applied again. E.g. in speaker mode
                    // switchToLoudSpeakerMode stops the SCO link that just came up.
                    if (data1 == 1) {
                        reportLog(AudioRouteLogLevel.INFO, "bluetooth sco connected");
                        if (curAudioChannelMode == AudioChannelMode.MODE_BLUETOOTH) {
                            switchToBluetoothMode();
                        } else if (curAudioChannelMode == AudioChannelMode.MODE_EARPHONE) {
                            switchToEarpieceMode();
                        } else if (curAudioChannelMode == AudioChannelMode.MODE_HEADSET) {
                            switchToHeadsetMode();
                        } else {
                            switchToLoudSpeakerMode();
                        }
                    } else if (data1 == 0) {
                        //连接断开
                        reportLog(AudioRouteLogLevel.INFO, "bluetooth sco disconnected");
                        // On disconnect SCO is started again only while Bluetooth is still
                        // connected and the mode is Bluetooth.
                        if (isBluetoothConnect) {
                            if (curAudioChannelMode == AudioChannelMode.MODE_BLUETOOTH) {
                                switchToBluetoothMode();
                            }
                        }
                    }
                    break;

                case EVT_PHONE_STATE_CHANGED: {
                    reportLog(AudioRouteLogLevel.INFO, "phone state changed: " + data1);
                    // Positive values mean in call. Only exactly 0 re-applies routing, so a
                    // negative value clears the flag without rerouting.
                    mPhoneInCall = (data1 > 0);
                    if (data1 == 0) {
                        resetAudioRouting();
                    }
                    break;
                }

                case EVT_ENGINE_ROLE_CHANGED:
                    break;

                case EVT_BT_HEADSET_RECONNECT:
                    break;

                case CMD_SET_DEFAULT_ROUTING:
                    // Stores the default without re-applying routing. It is read on the next
                    // start-state reset or startMonitoring.
                    mDefaultRouting = AudioRoute.fromInt(data1);

                    reportLog(AudioRouteLogLevel.INFO, "User set default routing to:" + mDefaultRouting);
                    break;

                // Ignored while started. Only the stop state acts on forcing the speaker.
                case CMD_FORCE_TO_SPEAKER:
                    break;

                default:
                    // The base handling covers channel profile, A2DP preference and the video mute
                    // flags.
                    super.onEvent(evt, data1);
            }
        }

        /**
         * Fallback after Bluetooth goes away: a wired headset checked live, then the earpiece if
         * the user chose it, otherwise the speaker.
         */
        private void switchRouteAfterBluetoothDisconnected() {
            AudioManager audioManager = getAudioManager();
            if (audioManager != null && audioManager.isWiredHeadsetOn()) {
                reportLog(AudioRouteLogLevel.DEBUG, "蓝牙BluetoothAdapter.STATE_OFF  关闭蓝牙的开关，使用有线耳机输出");

                switchToHeadsetMode();

            } else if (mUserRoute == AudioRoute.EARPIECE) {
                switchToEarpieceMode();
            } else {
                reportLog(AudioRouteLogLevel.DEBUG, "蓝牙BluetoothAdapter.STATE_OFF  关闭蓝牙的开关，使用外放输出");
                switchToLoudSpeakerMode();
            }
        }

    }

    /**
     * State while monitoring is stopped. Entering it, whether by construction or reset(), stops
     * Bluetooth SCO, and it overrides reset so that routing is not re-applied.
     */
    private class ControllerStopState extends ControllerBaseState {

        public ControllerStopState() {
            super();

            reportLog(AudioRouteLogLevel.INFO, "Monitor stopped");
            resetImpl();
        }

        @Override
        public CONTROL_STATE getState() {
            return CONTROL_STATE.STOP;
        }

        private void resetImpl() {
            AudioManager audioManager = getAudioManager();
            // stop BT SCO directly
            if (mIsBTScoStarted || (audioManager != null && audioManager.isBluetoothScoOn())) {
                mIsBTScoStarted = false;
                stopBtSco();
            }
        }

        @Override
        public void reset() {
            reportLog(AudioRouteLogLevel.INFO, "Monitor stop state, reset");
            resetImpl();
        }

        @Override
        public void onEvent(int evt, int data1) {
            reportLog(AudioRouteLogLevel.DEBUG, "StopState: onEvent: " + evtAsString(evt) + ", info: " + data1);

            try {

                // data1 of 1 turns the speaker on and any other value turns it off. The route is
                // then queried live and reported.
                if (evt == CMD_FORCE_TO_SPEAKER) {
                    AudioManager audioManager = getAudioManager();

                    if (audioManager != null) {
                        audioManager.setSpeakerphoneOn((data1 == 1));
                        notifyAudioRoutingChanged(queryCurrentAudioRouting());
                    }
                } else {
                    super.onEvent(evt, data1);
                }
            } catch (Exception e) {
                // Exceptions from AudioManager or from the base handling are logged instead of
                // ending the worker thread.
                reportLog(AudioRouteLogLevel.ERROR, "onEvent: Exception " + e);
            }
        }
    }

    /**
     * Entered for ERROR or DEFAULT requests. It keeps the base behaviour, so re-entering it
     * re-applies routing through the base reset.
     */
    private class ControllerErrorState extends ControllerBaseState {
        @Override
        public CONTROL_STATE getState() {
            return CONTROL_STATE.ERROR;
        }
    }


    /**
     * DEFAULT is the value the base class reports when a subclass does not override getState.
     */
    private enum CONTROL_STATE {
        START,
        STOP,
        ERROR,
        DEFAULT,
    }

    /**
     * Contract shared by the three states. mState points to one of them and receives every worker
     * event.
     */
    private interface ControllerState {
        void setState(CONTROL_STATE stat);

        void reset();

        CONTROL_STATE getState();

        void onEvent(int evt, int data);
    }

    private abstract class ControllerBaseState implements ControllerState {
        @Override
        public void setState(CONTROL_STATE stat) {
            // A request for the current state is a no-op, so posting START while started does not
            // reset routing.
            if (stat != getState()) {
                mState = changeState(stat);
            }
        }

        @Override
        public void reset() {
            // Full reroute from the cached wired and Bluetooth flags.
            resetAudioRouting();
        }

        @Override
        public CONTROL_STATE getState() {
            return CONTROL_STATE.DEFAULT;
        }

        @Override
        public void onEvent(int evt, int data1) {
            switch (evt) {
                case EVT_HEADSET:
                    // data1 is an AudioRoute value and negative means unplugged. E.g. 2 stores
                    // HEADSET_ONLY and reports it, while -1 stores UNKNOWN and reports the live
                    // route.
                    mHeadsetType = AudioRoute.fromInt(data1);
                    mIsWiredHeadsetPlugged = data1 >= 0;

                    AudioRoute route;
                    if (mIsWiredHeadsetPlugged) {
                        route = AudioRoute.fromInt(data1);
                    } else {
                        route = queryCurrentAudioRouting();
                    }

                    notifyAudioRoutingChanged(route);
                    break;

                case EVT_USB:
                case EVT_USB_HEADSET:
                case EVT_HDMI:
                    // USB and HDMI values are reported as they are. Any other value reports the
                    // live route from queryCurrentAudioRouting.
                    if (data1 == AudioRoute.USB_DEVICE.getValue() ||
                            data1 == AudioRoute.HDMI.getValue()) {
                        route = AudioRoute.fromInt(data1);
                    } else {
                        route = queryCurrentAudioRouting();
                    }

                    notifyAudioRoutingChanged(route);
                    break;

                case EVT_BT_HEADSET:
                    // Only 1 means plugged. Any other value reports the live route instead of
                    // Bluetooth.
                    mIsBTHeadsetPlugged = data1 == 1;

                    route = mIsBTHeadsetPlugged ? AudioRoute.HEADSET_BLUETOOTH : queryCurrentAudioRouting();
                    notifyAudioRoutingChanged(route);

                    break;

                case EVT_CHANNEL_PROFILE:
                    mChannelProfile = data1;
                    break;

                case EVT_ENGINE_ROLE_CHANGED:
                    mEngineRole = data1;
                    break;

                case EVT_PHONE_STATE_CHANGED:
                    mPhoneInCall = (data1 > 0);
                    break;

                case CMD_SET_DEFAULT_ROUTING:
                    mDefaultRouting = AudioRoute.fromInt(data1);

                    reportLog(AudioRouteLogLevel.INFO, "User set default routing to:" + mDefaultRouting);
                    break;

                case CMD_FORCE_TO_A2DP:
                    mForceUseA2dp = (data1 == 1);
                    reportLog(AudioRouteLogLevel.WARNING, "bluetooth protocol to: " + (mForceUseA2dp ? "a2dp" : "hfp"));
                    break;

                case CMD_MUTE_VIDEO_LOCAL:
                    mMuteLocal = (data1 > 0);
                    break;

                case CMD_MUTE_VIDEO_REMOTES:
                    mMuteRemotes = (data1 > 0);
                    break;

                case CMD_MUTE_VIDEO_ALL:
                    mVideoDisabled = (data1 > 0);
                    break;

                default:
                    // Unhandled codes are logged and otherwise ignored.
                    reportLog(AudioRouteLogLevel.WARNING, "Unexpected event: " + evtAsString(evt));
                    break;
            }

        }
    }

    /**
     * Bound to the worker looper from initialize. Every message is passed to handleEvent on that
     * thread.
     */
    private class AudioRouteEventHandler extends Handler {

        public AudioRouteEventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleEvent(msg);
        }
    }

    /**
     * Only onLog forwards anything, to reportLog. Device changes reach the controller through the
     * broadcast receiver.
     */
    private class AudioDeviceChangedCallbackImpl implements AudioDeviceChangedCallback {


        @Override
        public void onAudioDeviceChanged(boolean add, AudioRoute audioRoute) {

        }

        @Override
        public void onAudioDeviceEvent(int event) {

        }

        @Override
        public void onLog(AudioRouteLogLevel level, String msg) {
            reportLog(level, msg);
        }
    }

    private class AudioManagerScoStateReceiver extends BroadcastReceiver {

        private boolean isRegistered = false;

        @Override
        public void onReceive(Context context, Intent intent) {

            // Runs on the main thread. Everything except the plug handling goes through sendEvent,
            // so focus loss can drop it.
            String action = intent.getAction();

            reportLog(AudioRouteLogLevel.INFO, "BT AudioManagerScoStateReceiver onReceive action : " + action);

            if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                // -99 marks a missing extra. It prints as "SCO_UNKNOWN" and matches no branch
                // below.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -99);
                int prevState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -99);
                reportLog(AudioRouteLogLevel.INFO, "BT ACTION_SCO_AUDIO_STATE_UPDATED prev " + prevState + "[" + scoStateToString(prevState) + "], " +
                        "" + state + "[" + scoStateToString(state) + "]");

                if (state == AudioManager.SCO_AUDIO_STATE_ERROR) {
                    reportLog(AudioRouteLogLevel.ERROR, "Bluetooth SCO state error!");

                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    reportLog(AudioRouteLogLevel.INFO, "Bluetooth SCO state disconnected");

                    // The Bluetooth flag is refreshed here on the main thread before the event is
                    // posted, so it changes even when sendEvent drops the event.
                    mIsBTHeadsetPlugged = mAudioDeviceInventory.isDeviceAvaliable(AudioRoute.HEADSET_BLUETOOTH);
                    sendEvent(EVT_BT_SCO, 0);

                } else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    reportLog(AudioRouteLogLevel.INFO, "Bluetooth SCO state connected");

                    mIsBTHeadsetPlugged = mAudioDeviceInventory.isDeviceAvaliable(AudioRoute.HEADSET_BLUETOOTH);
                    sendEvent(EVT_BT_SCO, 1);

                } else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                    reportLog(AudioRouteLogLevel.INFO, "Bluetooth SCO state connecting...");
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                // -1 marks a missing extra. The start state only acts on STATE_OFF.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                reportLog(AudioRouteLogLevel.INFO, "Bluetooth state change, state : " + blueState);
                sendEvent(EVT_BLUETOOTH_STATE_CHANGE, blueState);


            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {

                // Both connection broadcasts go to one start-state branch, which treats every
                // value except STATE_CONNECTED as a disconnect.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                sendEvent(EVT_BLUETOOTH_CONNECT_STATE_CHANGE, blueState);

            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {

                int blueState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                sendEvent(EVT_BLUETOOTH_HEADSET_STATE_CHANGE, blueState);

            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // The plug state is posted straight to the worker and skips sendEvent. It is
                // therefore not blocked by focus and not seen by the states. 0 means unplugged, 1
                // means plugged, and -1 (missing) does nothing.
                final int state = intent.getIntExtra("state", -1);

                mEventHandler.post(() -> {
                        if (state == 0) {
                            reportLog(AudioRouteLogLevel.INFO, "有线耳机拔掉");
                            isWireHeadsetOn = false;

                            // After unplugging: Bluetooth if connected, then the earpiece if the
                            // user chose it, otherwise the speaker.
                            if (isBluetoothConnect) {
                                switchToBluetoothMode();
                            } else {
                                if (mUserRoute == AudioRoute.EARPIECE) {
                                    switchToEarpieceMode();
                                } else {
                                    switchToLoudSpeakerMode();
                                }
                            }

                        } else if (state == 1) {

                            // Skips repeated plug broadcasts. E.g. the sticky broadcast delivered
                            // at registration, with a headset already in, finds isWireHeadsetOn
                            // already true from initialize.
                            if (isWireHeadsetOn) {
                                reportLog(AudioRouteLogLevel.INFO, "有线耳机已经插入，不做调整");
                            } else {
                                reportLog(AudioRouteLogLevel.INFO, "有线耳机插入");
                                isWireHeadsetOn = true;

                                switchToHeadsetMode();
                            }

                        }
                    }
                );

            }
        }

        /**
         * Turns AudioManager SCO states into log text.
         */
        private String scoStateToString(int state) {
            switch (state) {
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    return "SCO_CONNECTED";
                case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                    return "SCO_CONNECTING";
                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                    return "SCO_DISCONNECTED";
                case AudioManager.SCO_AUDIO_STATE_ERROR:
                    return "SCO_ERROR";
                default:
                    return "SCO_UNKNOWN";
            }
        }

        /**
         * Set by initialize after registering and cleared by dispose after unregistering.
         */
        public boolean getRegistered() {
            return isRegistered;
        }

        public void setRegistered(boolean isRegistered) {
            this.isRegistered = isRegistered;
        }
    }

    //将指定route反映到数值上
    public enum AudioRoute {

        /**
         * The int values are what event data1, fromInt and getAudioRouteDesc use. They differ from
         * ordinals, e.g. UNKNOWN has ordinal 0 but value -1.
         */
        UNKNOWN(-1, "UNKNOWN"),
        HEADSET(0, "HEADSET"),


        EARPIECE(1, "EARPIECE"),
        HEADSET_ONLY(2, "HEADSET_ONLY"),

        //外放
        SPEAKERPHONE(3, "SPEAKERPHONE"),
        LOUDSPEAKER(4, "LOUDSPEAKER"),

        //本地蓝牙
        HEADSET_BLUETOOTH(5, "HEADSET_BLUETOOTH"),
        USB_DEVICE(6, "USB_DEVICE"),
        HDMI(7, "HDMI"),
        USB_HEADSET(8, "USB_HEADSET"),
        AUX_DIGITAL(9, "AUX_DIGITAL");


        private final int value;
        private final String name;

        AudioRoute(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * Linear search by value. Unmatched input such as 10 gives UNKNOWN, so event handlers
         * never receive null.
         */
        static AudioRoute fromInt(int value) {
            for (AudioRoute route : AudioRoute.values()) {
                if (route.getValue() == value) {
                    return route;
                }
            }
            return UNKNOWN;
        }


        @Override

        @NonNull
        public String toString() {
            // Returns the stored name, which appears in every route log line.
            return name;
        }
    }


    /**
     * Mode recorded by the switchTo* methods and replayed on focus regain and on SCO connection.
     */
    public enum AudioChannelMode {
        MODE_HEADSET,
        MODE_EARPHONE,
        MODE_LOUDSPEAKER,
        MODE_BLUETOOTH,
        MODE_OFF
    }

    /**
     * Severity passed with every line sent to onAudioRouteLog.
     */
    public enum AudioRouteLogLevel {
        INFO,
        DEBUG,
        WARNING,
        ERROR
    }

    /**
     * Called from notifyAudioRoutingChanged, on the worker thread for events and on the caller's
     * thread for processAudioTrackRouteNotify.
     */
    public interface AudioRouteStateCallback {
        void onAudioRouteChanged(AudioRoute route);
    }

    /**
     * updateAudioMode is called before each route switch, mostly on the worker. Log calls can come
     * from the caller's, main or worker thread.
     */
    public interface AudioRouteEvents {
        void updateAudioMode();

        void onAudioRouteLog(AudioRouteLogLevel level, String msg);

        /**
         * 是否自动管理焦点，由内部进行处理， 否则由外部提供的音频存在进行管理
         */
        boolean isAutoRequestAudioFocus();
    }


    /**
     * The controller sets the callback before calling initialize, queries availability by route,
     * and disposes the inventory in dispose.
     */
    public interface AudioDeviceInventory {
        void dispose();

        boolean isDeviceAvaliable(AudioRoute type);

        void initialize();

        void setAudioDeviceChangeCallback(AudioDeviceChangedCallback callback);
    }

    /**
     * Receives device changes, events and log lines from the inventory. The controller's
     * implementation only forwards the logs.
     */
    public interface AudioDeviceChangedCallback {
        void onAudioDeviceChanged(boolean add, AudioRoute audioRoute);

        void onAudioDeviceEvent(int event);

        void onLog(AudioRouteLogLevel level, String msg);
    }

}
