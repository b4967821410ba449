/*
 * Runs RoomServer against a MockWebServer connection upgraded to a WebSocket. The server side
 * queues each parsed request and can push replies or notifications back. Every RoomServer subject
 * writes a labelled entry into seen. The tests check four things: requests made before login are
 * held and sent after loginReq; ids count up from 1; replies reach their subjects in request-id
 * order even when they arrive out of order; and a failed login still lets the held requests go
 * out.
 */
package com.baijiayun.blive.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.baijiayun.blive.bean.LoginReq;
import com.baijiayun.blive.context.BLiveDef;
import com.baijiayun.uniplugin.HostPage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomServerTest {
    private final MockWebServer web = new MockWebServer();
    /**
     * Filled on the mock server's listener thread and polled by the test thread, so a blocking
     * queue hands requests across with a timeout.
     */
    private final BlockingQueue<JsonObject> requests = new LinkedBlockingQueue<>();
    private final List<String> seen = new ArrayList<>();
    private final RoomServer rs = new RoomServer();
    /**
     * Set by onOpen on the server's thread and read by reply on the test thread, hence volatile.
     */
    private volatile WebSocket socket;

    @Before
    public void setUp() throws Exception {
        // A single upgrade response is queued, so the mock server accepts one WebSocket
        // connection.
        web.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, okhttp3.Response response) {
                socket = webSocket;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                requests.add(JsonParser.parseString(text).getAsJsonObject());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the client's close handshake with code 1000, so disconnect in tearDown
                // completes.
                webSocket.close(1000, null);
            }
        }));
        web.start();
        // The address uses the port the mock server picked when it started.
        rs.setAddress("ws://127.0.0.1:" + web.getPort() + "/rs");
        rs.getSubjectOfLogin().subscribe(ok -> seen.add("login " + ok));
        rs.getSubjectOfSwitchRole().subscribe(user -> seen.add("role " + user.getRoleType().getType()));
        rs.getSubjectOfStopMixTranscode().subscribe(id -> seen.add("stop " + id));
        rs.getSubjectOfKickOut().subscribe(id -> seen.add("kick " + id));
        rs.getSubjectOfMixedNotification().subscribe(n -> seen.add("mixed " + n.getTaskId() + " " + n.getCustomData()));
        // Connects for every test; no request goes out until a test calls login.
        rs.connect();
    }

    @After
    public void tearDown() throws Exception {
        rs.disconnect();
        web.shutdown();
    }

    /** The next request the server got, checked for its id and method. */
    private void expectRequest(long id, String method) throws InterruptedException {
        // Waits up to 5 s; if nothing comes, the request is null and assertNotNull fails with the
        // method name as its message.
        JsonObject request = requests.poll(5, TimeUnit.SECONDS);
        assertNotNull(method, request);
        assertEquals(method, request.get("method").getAsString());
        assertEquals(id, request.get("id").getAsLong());
    }

    /** Sends the messages from the server, then runs the main looper until the client has seen the count. */
    private void reply(int count, String... messages) throws InterruptedException {
        for (String message : messages) {
            // Single quotes become double quotes, so a message can be written in Java without
            // escapes but cannot contain an apostrophe.
            socket.send(message.replace('\'', '"'));
        }
        long end = System.currentTimeMillis() + 5000;
        // The count is the total size of seen, not the number of new entries, and running out of
        // time does not fail here; the assertion that follows catches it.
        while (seen.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            HostPage.idle();
        }
    }

    private void login() {
        rs.login(new LoginReq("r@app", "u1", 1, "t", new BLiveDef.BLiveExtraParams()));
    }

    @Test
    public void requestsWaitForLoginAndRepliesAreHandledInRequestOrder() throws Exception {
        // Both calls come before login, so they are held and the first request the server sees is
        // loginReq with id 1.
        rs.switchRole(BLiveDef.BLiveRoleType.BLiveRoleAudience);
        rs.stopMixTranscode("m1");
        login();
        expectRequest(1, "loginReq");
        // A result with code 0 logs "login true", and the two held requests follow as ids 2 and 3.
        reply(1, "{'id': 1, 'result': {'code': 0, 'callId': 'c1'}}");
        expectRequest(2, "switchRole");
        expectRequest(3, "stopMixTranscode");
        rs.stopMixTranscode("m2");
        // Once logged in, a new request goes out straight away and takes the next id, 4.
        expectRequest(4, "stopMixTranscode");

        // Replies come back as 4, then 3, then a push, then 2, so ids 3 and 4 must wait for 2.
        reply(5, "{'id': 4, 'result': {'taskId': 'm2'}}", "{'id': 3, 'result': {'taskId': 'm1'}}",
                "{'method': 'kickOutUser', 'params': {'userId': 'u1'}}",
                "{'id': 2, 'result': {'userId': 'u1', 'roleType': 0, 'code': 0}}");
        // The kickOutUser push has no id and is handled on arrival, ahead of the replies; the role
        // and stop replies come in id order 2, 3, 4.
        assertEquals("[login true, kick u1, role 0, stop m1, stop m2]", seen.toString());
        reply(7, "{'method': 'mixedNotification', 'params': {'taskId': 'm3'}}",
                "{'method': 'mixedNotification', 'params': {'taskId': 'm4', 'customData': 'cd'}}");
        // A notification without customData yields null for it.
        assertEquals("[login true, kick u1, role 0, stop m1, stop m2, mixed m3 null, mixed m4 cd]", seen.toString());
    }

    @Test
    public void aFailedLoginStillSendsTheHeldRequests() throws Exception {
        rs.stopMixTranscode("m1");
        login();
        expectRequest(1, "loginReq");
        // An error reply to the login logs "login false", and the held request is still sent, as
        // id 2.
        reply(1, "{'id': 1, 'error': {'code': 403}}");
        expectRequest(2, "stopMixTranscode");
        assertEquals("[login false]", seen.toString());
    }

    @Test
    public void aLoginResultWithANonzeroCodeFailsTheLogin() throws Exception {
        login();
        expectRequest(1, "loginReq");
        // A result whose code is 1 counts as a failed login even without an error object; later
        // requests are still sent.
        reply(1, "{'id': 1, 'result': {'code': 1, 'callId': 'c1'}}");
        assertEquals("[login false]", seen.toString());
        rs.stopMixTranscode("m1");
        expectRequest(2, "stopMixTranscode");
    }
}
