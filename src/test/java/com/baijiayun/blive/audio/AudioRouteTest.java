/*
 * Robolectric tests of audio routing, all of them observed through log text rather than through
 * return values. Two tests drive the shared BLive instance: turning the route manager on and off,
 * destroying it, and switching it off while an RTC room is open. Their results are read from the
 * "AudioRouteManager" Logcat tag. The third test builds an AudioRoutingController directly and
 * collects its messages through the onAudioRouteLog callback. It then checks which route switch
 * follows each wired-headset, earpiece or Bluetooth event, and the speakerphone and SCO flags left
 * on the AudioManager.
 */
package com.baijiayun.blive.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.baijiayun.blive.audio.AudioRoutingController.AudioRoute;
import com.baijiayun.blive.context.BLive;
import com.baijiayun.blive.context.BLiveDef;
import com.baijiayun.uniplugin.HostPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AudioRouteTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * The controller's callback appends here while the test thread reads the list in await and
     * since, so a copy-on-write list lets readers iterate without a
     * ConcurrentModificationException.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Only the controller test assigns this field; tearDown disposes it only when it was set.
     */
    private AudioRoutingController controller;

    @Before
    public void setUp() {
        // Drops any shared BLive left from an earlier test, so BLive.sharedInstance(app) in each
        // test builds a fresh one.
        BLive.destroySharedInstance();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.dispose();
        }
        // The manager singleton is disposed after every test, whether or not that test turned it
        // on.
        AudioRouteManager.getInstance().dispose();
        BLive.destroySharedInstance();
    }

    /** Messages of the manager's log lines, level prefix dropped. */
    private static List<String> managerLog() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AudioRouteManager")) {
            // Keeps the text after the first space; a message with no space gives indexOf -1, so
            // substring(0) keeps the whole message.
            out.add(item.msg.substring(item.msg.indexOf(' ') + 1));
        }
        return out;
    }

    /** Waits up to 3 s until n lines of the log start with text as a whole word. */
    private static void await(Supplier<List<String>> lines, String text, int n) throws InterruptedException {
        // Polls for at most 3000 ms, re-reading the whole log on every pass.
        long end = System.currentTimeMillis() + 3000;
        int found = 0;
        while (System.currentTimeMillis() < end) {
            // Idles the host page on each pass, so work posted there can log before the lines are
            // counted.
            HostPage.idle();
            // The count is reset because each pass re-counts every line from the start.
            found = 0;
            for (String line : lines.get()) {
                // matches() anchors at the start, Pattern.quote makes the text literal, and \b
                // requires a word boundary right after it, so "evt 2" would not match a line "evt
                // 21".
                if (line.matches(Pattern.quote(text) + "\\b.*")) {
                    found++;
                }
            }
            // At least n matches are enough, so extra matching lines never fail the wait.
            if (found >= n) {
                return;
            }
            Thread.sleep(10);
        }
        // The failure message carries the count found and every line seen, to show what was logged
        // instead.
        throw new AssertionError("'" + text + "' seen " + found + " times, wanted " + n + ": " + lines.get());
    }

    @Test
    public void enableDisableDestroyRunTheController() throws Exception {
        ShadowAudioManager shadow = shadowOf(am);
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        // The wired headset is registered before the BLive instance exists, so the manager sees it
        // as plugged at setup.
        shadow.addOutputDevice(headset, false);
        BLive blive = BLive.sharedInstance(app);

        blive.enableAudioRouteManager(true);
        await(AudioRouteTest::managerLog, "Headset setup: Plugged = true mHeadsetType HEADSET", 1);
        await(AudioRouteTest::managerLog, "AudioRoutingController.initialize done", 1);
        await(AudioRouteTest::managerLog, "startMonitoring", 1);
        // Removing the device with notification on is what makes the manager log the removal.
        shadow.removeOutputDevice(headset, true);
        await(AudioRouteTest::managerLog, "audio device removed: HEADSET", 1);

        blive.enableAudioRouteManager(false);
        await(AudioRouteTest::managerLog, "Monitor stopped", 1);
        blive.destroyAudioRouteManager();
        await(AudioRouteTest::managerLog, "dispose", 1);
    }

    @Test
    public void rtcRoomTurnsTheManagerOffAndExitRestoresTheLastValue() throws Exception {
        BLive blive = BLive.sharedInstance(app);
        // Pure WebRTC is set before entering the room; this test expects entry in this mode to
        // stop the monitor.
        blive.setPureWebrtc(true);
        BLiveDef.BLiveParams params = new BLiveDef.BLiveParams("app", "room-a", "u1", "sig", BLiveDef.BLiveRoleType.BLiveRoleAnchor);
        blive.enableAudioRouteManager(true);
        blive.enterRoom(params);
        await(AudioRouteTest::managerLog, "Monitor stopped", 1);
        blive.exitRoom();
        await(AudioRouteTest::managerLog, "Monitor reset", 1);
        // A count of 2 is needed because enabling it before enterRoom already logged one
        // startMonitoring line.
        await(AudioRouteTest::managerLog, "startMonitoring", 2);

        // Last set to false: leaving the room does not start it again.
        blive.enableAudioRouteManager(false);
        blive.enterRoom(params);
        blive.exitRoom();
        // Checked at once without await: the total must stay at 2, so this enter and exit added no
        // startMonitoring line.
        assertEquals(2, managerLog().stream().filter(l -> l.startsWith("startMonitoring")).count());
    }

    /** Runs the action and returns the route switches the worker made for it. */
    private List<String> after(Runnable action) throws InterruptedException {
        // The log size before the action marks where this action's lines begin.
        int from = log.size();
        action.run();
        HostPage.idle();
        // Events and posted switches share the worker's queue: once this event is handled, the switch is done.
        controller.sendEvent(AudioRoutingController.EVT_ENGINE_ROLE_CHANGED, 0);
        // Waits for the handled line of the event just sent; per the comment above, any switch
        // posted earlier is done by then.
        await(() -> since(from), "StartState: onEvent: evt 21", 1);
        List<String> switches = new ArrayList<>();
        for (String line : since(from)) {
            // Only switch lines that mention SDK_INT count, and each one is cut to the text before
            // its first comma, leaving the name of the switch.
            if (line.startsWith("switchTo") && line.contains("SDK_INT")) {
                switches.add(line.substring(0, line.indexOf(',')));
            }
        }
        return switches;
    }

    private List<String> since(int from) {
        // Copies the list first, so the returned sublist is unaffected by lines added later.
        List<String> copy = new ArrayList<>(log);
        return copy.subList(from, copy.size());
    }

    private Runnable plug(int state) {
        // The headset-plug broadcast carries state 1 for plugged and 0 for unplugged.
        return () -> app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    private void assertRoute(boolean speaker, boolean sco) {
        // The labels name the flag that differs when an assertion fails.
        assertEquals("speakerphone", speaker, am.isSpeakerphoneOn());
        assertEquals("bluetooth sco", sco, am.isBluetoothScoOn());
    }

    @Test
    public void headsetPlugAndUnplugPickTheRoute() throws Exception {
        // The controller is built without BLive; its callbacks record log text only and never
        // request audio focus.
        controller = new AudioRoutingController(app, new AudioRoutingController.AudioRouteEvents() {
            @Override
            public void updateAudioMode() {
            }

            @Override
            public void onAudioRouteLog(AudioRoutingController.AudioRouteLogLevel level, String msg) {
                log.add(msg);
            }

            @Override
            public boolean isAutoRequestAudioFocus() {
                return false;
            }
        });
        // Requires a return of 0 from initialize before monitoring starts.
        assertEquals(0, controller.initialize(am));
        controller.startMonitoring();
        // Nothing plugged: the loudspeaker.
        assertRoute(true, false);

        // The AudioManager flag is set before the broadcast, because the controller checks it; the
        // last step shows a plug that is not confirmed leaves the route alone.
        am.setWiredHeadsetOn(true);
        assertEquals(Arrays.asList("switchToHeadsetMode"), after(plug(1)));
        assertRoute(false, false);
        // A repeated plug report changes nothing.
        assertEquals(Arrays.asList(), after(plug(1)));
        // The logged message says the wired headset is already in and nothing is adjusted.
        assertTrue(log.contains("有线耳机已经插入，不做调整"));

        // Unplugged with the default user route: back to the loudspeaker.
        am.setWiredHeadsetOn(false);
        assertEquals(Arrays.asList("switchToLoudSpeakerMode"), after(plug(0)));
        assertRoute(true, false);

        // The user chose the earpiece: unplugging returns to it.
        assertEquals(Arrays.asList("switchToEarpieceMode"), after(() -> controller.setAudioRoute(AudioRoute.EARPIECE)));
        am.setWiredHeadsetOn(true);
        assertEquals(Arrays.asList("switchToHeadsetMode"), after(plug(1)));
        am.setWiredHeadsetOn(false);
        assertEquals(Arrays.asList("switchToEarpieceMode"), after(plug(0)));
        assertRoute(false, false);

        // A Bluetooth headset connects: SCO on; plug a wired one over it, then unplug back to Bluetooth.
        Intent bt = new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothProfile.STATE_CONNECTED);
        // A connected-state Bluetooth broadcast switches to Bluetooth, which turns SCO on and the
        // speakerphone off.
        assertEquals(Arrays.asList("switchToBluetoothMode"), after(() -> app.sendBroadcast(bt)));
        assertRoute(false, true);
        am.setWiredHeadsetOn(true);
        assertEquals(Arrays.asList("switchToHeadsetMode"), after(plug(1)));
        assertRoute(false, false);
        am.setWiredHeadsetOn(false);
        // Unplugging goes back to Bluetooth, not to the earpiece the user picked earlier, since
        // Bluetooth is still connected.
        assertEquals(Arrays.asList("switchToBluetoothMode"), after(plug(0)));
        assertRoute(false, true);

        // A plug report the AudioManager does not confirm leaves the route alone.
        assertEquals(Arrays.asList("switchToHeadsetMode"), after(plug(1)));
        // A headset switch line is still logged, but the message says no wired headset is
        // connected, and SCO stays on.
        assertTrue(log.contains("当前没有接入有线耳机"));
        assertRoute(false, true);
    }
}
