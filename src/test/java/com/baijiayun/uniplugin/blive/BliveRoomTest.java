/*
 * Drives BliveModule through a HostPage under Robolectric and checks the events it reports back to
 * the page. setUp starts an in-process LiveRoomServer, points the blive.host.url system property
 * at it, and only then creates the module's shared instance; tearDown destroys that instance and
 * stops the server. Each test calls module methods and waits for named events, whose names and
 * arguments the page records in order. The failure tests replace the host with a scripted token
 * API from tokenApi and count log lines to see how many connection tries were made.
 */
package com.baijiayun.uniplugin.blive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baijiayun.blive.context.BLive;
import com.baijiayun.standin.LiveRoomServer;
import com.baijiayun.uniplugin.BliveMixStreamViewComponent;
import com.baijiayun.uniplugin.HostPage;

import io.dcloud.feature.uniapp.dom.AbsAttr;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BliveRoomTest {
    /**
     * Mix-transcode settings written as relaxed JSON (unquoted keys, single quotes), which
     * JSON.parseObject accepts; customData 'cd' is what onMixedNotification later carries as its
     * second argument.
     */
    private static final String MIX = "{liveLayoutMode: 1, forceMix: true, customData: 'cd', layoutCanvasBean: {width: 640,"
            + " height: 360, isPortrait: false, fitMode: 0, layoutVideoBean: {useQp: false, bitrate: 800, fps: 15, gop: 2}}}";

    private LiveRoomServer server;
    private HostPage page;
    private BliveModule blive;

    @Before
    public void setUp() throws Exception {
        server = new LiveRoomServer();
        server.start();
        // tokenApi overwrites this property later in the tests that need a scripted token API; the
        // LiveRoomServer still runs and is shut down in tearDown.
        System.setProperty("blive.host.url", server.url());
        page = new HostPage();
        blive = page.module(BliveModule.class);
        blive.sharedInstance();
    }

    @After
    public void tearDown() throws Exception {
        blive.destroySharedInstance();
        server.shutdown();
    }

    /**
     * Role 1 is used in the anchor tests and 0 in the audience ones; roomId is spliced into the
     * text unescaped, so it must not contain a quote.
     */
    private static JSONObject enter(String roomId, int role) {
        return JSON.parseObject("{sdkAppId: 'app', userSig: 'sig', roomId: '" + roomId + "', userId: 'u1', roleType: " + role + "}");
    }

    /**
     * Points the SDK at a token API that answers its n-th request (from 1) with the agents list agents gives,
     * or with no token where that is null.
     */
    private static MockWebServer tokenApi(AtomicInteger tokens, IntFunction<String> agents) throws IOException {
        MockWebServer api = new MockWebServer();
        api.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any request other than a token request gets an empty default response, so it
                // never moves the counter.
                if (!request.getPath().startsWith("/room/token")) {
                    return new MockResponse();
                }
                // incrementAndGet makes the first token request n = 1, so a lambda like n < 4
                // answers requests 1 to 3 one way and request 4 the other.
                String list = agents.apply(tokens.incrementAndGet());
                // A null list gives data {} with no bt or services, which is the failing reply;
                // otherwise the collection address points back at this same mock server.
                String data = list == null ? "{}" : "{'bt': 't', 'services': {'collection': '" + api.url("/c/")
                        + "', 'agents': " + list + "}}";
                // Single quotes are swapped for double quotes last, so the body that is sent is
                // strict JSON.
                return new MockResponse().setBody(("{'code': 0, 'data': " + data + "}").replace('\'', '"'));
            }
        });
        api.start();
        System.setProperty("blive.host.url", api.url("/").toString());
        return api;
    }

    private Object await(String event) throws InterruptedException {
        // Waits up to 10 s; a null result means the event never came and fails with the event name
        // as the message.
        List<?> data = page.await(event, 10000);
        assertNotNull(event, data);
        // Gives the event's first argument, or null for an event sent with no arguments.
        return data.isEmpty() ? null : data.get(0);
    }

    @Test
    public void sharedInstanceIsTheEngineAndDestroyDropsItSilently() throws Exception {
        // Called before any room is entered, so the -1 error is the first onError of the test.
        page.module(BliveModule.class).stopMixTranscode("m");
        assertEquals(-1, page.last("onError").get(0));
        // The module's enablePureRtcMode must reach this same BLive object for the next assertion
        // to hold.
        BLive engine = BLive.sharedInstance(RuntimeEnvironment.getApplication());
        blive.enablePureRtcMode(true);
        assertTrue(engine.isPureWebrtc());
        blive.enterRoom(enter("r1", 1));
        await("onEnterRoom");

        blive.destroySharedInstance();
        // Lets posted work run before checking that destroying the instance sent no
        // onExitBliveRoom.
        HostPage.idle();
        assertFalse(page.names.contains("onExitBliveRoom"));
        blive.startMixTranscode(JSON.parseObject(MIX));
        // The second onError comes from startMixTranscode after the destroy and carries the same
        // -1 as the one before entering.
        assertEquals(2, page.names.stream().filter("onError"::equals).count());
        assertEquals(-1, page.last("onError").get(0));
        // After the destroy, sharedInstance builds a fresh engine, so pure RTC mode is back off.
        assertNotSame(engine, BLive.sharedInstance(RuntimeEnvironment.getApplication()));
        assertFalse(BLive.sharedInstance(RuntimeEnvironment.getApplication()).isPureWebrtc());
    }

    @Test
    public void anchorEntersThroughTheWholeQueueAndExits() throws Exception {
        blive.enterRoom(enter("r2", 1));
        assertTrue((Long) await("onEnterBliveRoom") >= 0);
        assertEquals(1, page.last("onSwitchRole").get(0));
        assertTrue((Long) page.last("onEnterRoom").get(0) >= 0);
        // Compares first positions in the recorded order: the RTC room's entry must come before
        // the live room's.
        assertTrue(page.names.indexOf("onEnterRoom") < page.names.indexOf("onEnterBliveRoom"));

        blive.exitRoom();
        // 6 is the exit reason of a plain exitRoom; it is followed by onExitRoom with 0.
        assertEquals(6, await("onExitBliveRoom"));
        assertEquals(0, await("onExitRoom"));
    }

    @Test
    public void enterRoomReportsTheFirstMissingParameter() {
        // A null parameter object is the first of five calls and gives the first of the five
        // errors.
        blive.enterRoom(null);
        String[] fields = {"sdkAppId", "userSig", "roomId", "userId"};
        JSONObject params = enter("r3", 1);
        for (String field : fields) {
            // All four fields are removed and then restored one at a time in list order, so call k
            // is missing field k and every field after it. The expected error is therefore the one
            // for the first field still missing: sdkAppId, then userSig, roomId and userId.
            params.remove(field);
        }
        for (String field : fields) {
            blive.enterRoom(params);
            params.put(field, "x");
        }
        HostPage.idle();
        assertEquals(5, page.names.size());
        // In call order: the null call gets -3316, and the calls missing sdkAppId, userSig, roomId
        // and userId get -3317, -3320, -3318 and -3319.
        int[] codes = {-3316, -3317, -3320, -3318, -3319};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("onError", page.names.get(i));
            assertEquals(codes[i], page.data.get(i).get(0));
        }
    }

    @Test
    public void audienceStayEndsOnExitAndOnEachServerPush() throws Exception {
        blive.enterRoom(enter("r4", 0));
        await("onEnterBliveRoom");
        blive.exitRoom();
        assertEquals(6, await("onExitBliveRoom"));
        HostPage.idle();
        // An audience entry never touches the RTC room, so no RTC enter, role or exit event is
        // recorded.
        assertNull(page.last("onEnterRoom"));
        assertNull(page.last("onSwitchRole"));
        assertNull(page.last("onExitRoom"));

        // Each entry is the tail of a method name plus optional params. Spliced in at the push
        // below, the first one gives {"jsonrpc": "2.0", "method": "kickOutUser", "params":
        // {"userId": "u1"}}.
        String[] pushes = {"kickOutUser\", \"params\": {\"userId\": \"u1\"}", "releaseRoom\", \"params\": {\"reason\": \"end\"}",
                "conflictLogin\""};
        // The exit reason the test expects for each push, in the same order as pushes.
        int[] reasons = {3, 1, 4};
        for (int i = 0; i < pushes.length; i++) {
            blive.enterRoom(enter("r4", 0));
            await("onEnterBliveRoom");
            // The test expects push to report 1 for room r4 while this client is in it.
            assertEquals(1, server.push("r4", "{\"jsonrpc\": \"2.0\", \"method\": \"" + pushes[i] + "}"));
            assertEquals(reasons[i], await("onExitBliveRoom"));
        }
        // After the three server-ended stays, the most recent error is -12.
        assertEquals(-12, page.last("onError").get(0));
        // a plain exit after those reports the default reason again
        blive.enterRoom(enter("r4", 0));
        await("onEnterBliveRoom");
        blive.exitRoom();
        assertEquals(6, await("onExitBliveRoom"));
    }

    @Test
    public void pureRtcModeEntersTheRtcRoomAlone() throws Exception {
        blive.enablePureRtcMode(true);
        blive.enterRoom(enter("r5", 0));
        // In pure RTC mode the RTC room's entry is the only entry event; its argument is a
        // non-negative Long.
        assertTrue((Long) await("onEnterRoom") >= 0);
        blive.exitRoom();
        assertEquals(0, await("onExitRoom"));
        assertEquals(6, await("onExitBliveRoom"));
        // The live room is never entered, yet the exit still reports onExitBliveRoom with the
        // default 6.
        assertNull(page.last("onEnterBliveRoom"));
        assertNull(page.last("onSwitchRole"));
    }

    @Test
    public void mixTranscodeRunsAndAudienceSwitchReplaysTheCachedStream() throws Exception {
        blive.enterRoom(enter("r6", 1));
        // The anchor's role switch to 1 is awaited before the live room entry.
        await("onSwitchRole");
        await("onEnterBliveRoom");
        JSONObject mix = JSON.parseObject(MIX);
        // Without these two keys the mix still starts, so the test expects both to be optional.
        mix.remove("liveLayoutMode");
        mix.remove("forceMix");
        blive.startMixTranscode(mix);
        Object mixId = await("onStartTranscode");
        // The notification carries the same id that onStartTranscode reported.
        assertEquals(mixId, await("onMixedNotification"));
        assertEquals("cd", page.last("onMixedNotification").get(1));

        // Switching the anchor to audience leaves the RTC room (onExitRoom 0) and replays the
        // running mix as exactly one onMixStreamAdded.
        blive.switchRole(0);
        assertEquals(0, await("onSwitchRole"));
        assertEquals(0, await("onExitRoom"));
        String added = (String) await("onMixStreamAdded");
        // onMixStreamAdded carries a JSON string, not an object, so it is parsed to read
        // mixStreamId.
        assertEquals(mixId, JSON.parseObject(added).getString("mixStreamId"));
        assertEquals(1, page.names.stream().filter("onMixStreamAdded"::equals).count());

        blive.stopMixTranscode((String) mixId);
        assertEquals(mixId, await("onStopTranscode"));
        assertEquals(mixId, await("onMixStreamRemoved"));
    }

    @Test
    public void mixedStreamPlaysIntoItsViewAndAnUnknownIdFails() throws Exception {
        blive.enterRoom(enter("r7", 0));
        await("onEnterBliveRoom");
        blive.startMixTranscode(JSON.parseObject(MIX));
        String mixId = JSON.parseObject((String) await("onMixStreamAdded")).getString("mixStreamId");
        AbsAttr attrs = new AbsAttr();
        attrs.put("viewId", "v7");
        // The component is registered under viewId v7, the id that playMixStream names below.
        BliveMixStreamViewComponent component = new BliveMixStreamViewComponent(page, new AbsVContainer(),
                new AbsComponentData(attrs));
        // Built like the player's log text: class simple name, '@', then identity hash in hex. A
        // match shows the player got the very view createView returned; it relies on that view
        // being a TextureRenderView.
        String view = "view=TextureRenderView@" + Integer.toHexString(System.identityHashCode(component.createView()));

        blive.playMixStream(JSON.parseObject("{viewId: 'v7', videoOn: true, mixStreamId: '" + mixId + "'}"));
        // Play and then stop leave the start line second to last and the stop line last under this
        // tag.
        blive.stopMixStream(mixId);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BLiveRtmpEngine");
        String start = logs.get(logs.size() - 2).msg;
        // audioOn is absent from the play call, so the log must show audio=false.
        assertTrue(start, start.startsWith("play start: taskId=" + mixId + ", index=0, url=rtmp://127.0.0.1/live/" + mixId));
        assertTrue(start, start.endsWith("audio=false, video=true, " + view));
        assertTrue(logs.get(logs.size() - 1).msg.startsWith("play stop (closed): taskId=" + mixId));

        blive.playMixStream(JSON.parseObject("{viewId: 'v7', videoOn: true, audioOn: true, mixStreamId: 'nope'}"));
        // A mix id that was never reported fails with -71 instead of playing.
        assertEquals(-71, page.last("onError").get(0));
        component.destroy();
    }

    /**
     * Three token replies without bt fail in a row; the fourth succeeds and resets the count, so the
     * refused room server address is tried four times (two connects each) before the entry ends.
     */
    @Test
    public void enterEndsOnTheFourthFailureInARow() throws Exception {
        int refused;
        // Binding port 0 takes a free port; closing it at once leaves a port where connections are
        // expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            refused = socket.getLocalPort();
        }
        AtomicInteger tokens = new AtomicInteger();
        // Requests 1 to 3 get the reply with no bt; request 4 lists one agent at the refused port.
        MockWebServer api = tokenApi(tokens, n -> n < 4 ? null : "[{'url': 'ws://127.0.0.1:" + refused + "/rs'}]");
        try {
            blive.enterRoom(enter("r8", 0));
            // The final entry result is -11 after up to 30 s, reached only after four token
            // requests.
            assertEquals(-11L, page.await("onEnterBliveRoom", 30000).get(0));
            assertEquals(4, tokens.get());
            assertEquals(3, page.names.stream().filter("onError"::equals).count());
            assertEquals(-5, page.last("onError").get(0));
            // Eight connect lines are four tries at two connects each.
            assertEquals(8, ShadowLog.getLogsForTag("RoomServer").stream().filter(l -> l.msg.startsWith("connect")).count());
        } finally {
            api.shutdown();
        }
    }

    /**
     * The first token reply has no room server address and the second a malformed one: each entry fails its
     * room server step four times in a row, and the malformed address never gets a login. A third entry, after
     * those failures, still has its four tries when the network is down.
     */
    @Test
    public void eachEntryTriesFourTimesWithoutAnAddressWithABadOneAndWithoutNetwork() throws Exception {
        AtomicInteger tokens = new AtomicInteger();
        // Request 1 lists no agents; every later one lists the address 'bad'.
        MockWebServer api = tokenApi(tokens, n -> n == 1 ? "[]" : "[{'url': 'bad'}]");
        try {
            blive.enterRoom(enter("r9", 0));
            assertEquals(-6L, page.await("onEnterBliveRoom", 30000).get(0));
            assertEquals(4, page.names.stream().filter("onError"::equals).count());
            assertEquals(-6, page.last("onError").get(0));
            // The second entry fetches one new token, which is why the count is 2 after two
            // entries.
            blive.enterRoom(enter("r9", 0));
            assertEquals(-48L, page.await("onEnterBliveRoom", 30000).get(0));
            assertEquals(2, tokens.get());
            assertEquals(4, ShadowLog.getLogsForTag("RoomServer").stream().filter(l -> l.msg.equals("connect bad")).count());
            // No login is sent to the malformed address.
            assertFalse(ShadowLog.getLogsForTag("BRoomServer").stream().anyMatch(l -> l.msg.contains("loginReq")));

            // Clearing the active network makes the shadow ConnectivityManager report no
            // connection for the third entry.
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            blive.enterRoom(enter("r9", 0));
            assertEquals(-1L, page.await("onEnterBliveRoom", 30000).get(0));
            // The count covers all three entries of this test, since the shadow log is not cleared
            // between them.
            assertEquals(6, ShadowLog.getLogsForTag("BLive").stream().filter(l -> l.msg.equals("TaskItemNetCheck")).count());
        } finally {
            api.shutdown();
        }
    }
}
