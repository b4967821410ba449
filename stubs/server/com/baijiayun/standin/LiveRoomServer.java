// Stand-in for the live SDK's servers on loopback: token API, JSON-RPC room server over a WebSocket, report collector.
package com.baijiayun.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * One MockWebServer answers three paths: the token API, the room server's WebSocket and the
 * report collector. Room state (tokens given, clients logged in, running mixes) lives here, so
 * every reply is computed from the request and that state.
 */
public class LiveRoomServer {

    private static final String HOST = "127.0.0.1";
    /// ApiService.getTokenBySign
    private static final String TOKEN_PATH = "/room/token";
    private static final String ROOM_PATH = "/rs";
    /// the player's reports go to the collection URL itself, ReportManager's to its own path on that host
    private static final String REPORT_PATH = "/collection/";
    private static final int STREAM_TIMEOUT = 10;
    /// held so the level set below stays: MockWebServer would log every request at INFO
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    /// token -> {room_id, user_id} it was given for
    private final Map<String, String[]> tokens = new HashMap<>();
    /// login roomId ("roomId@appId") -> room
    private final Map<String, Room> rooms = new HashMap<>();
    private int callCount = 0;
    private int mixCount = 0;

    private static class Room {
        final Map<String, Session> users = new LinkedHashMap<>();
        /// taskId -> the stream object pushed as the result of streamAdded
        final Map<String, JsonObject> mixes = new LinkedHashMap<>();
    }

    private static class Session {
        WebSocket socket;
        String room;
        String userId;
    }

    public void start() throws IOException {
        MOCK_LOG.setLevel(Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith(ROOM_PATH) && "websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
                    return new MockResponse().withWebSocketUpgrade(new Connection());
                }
                if ("POST".equals(request.getMethod()) && path.startsWith(TOKEN_PATH)) {
                    return json(token(request.getBody().readUtf8()));
                }
                if ("POST".equals(request.getMethod()) && path.startsWith(REPORT_PATH)) {
                    logReport(request.getBody().readUtf8());
                    JsonObject ok = new JsonObject();
                    ok.addProperty("code", 0);
                    return json(ok);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName(HOST), 0);
    }

    /** Base HTTP URL for the host-URL setting, ending with '/'. */
    public String url() {
        return "http://" + HOST + ":" + server.getPort() + "/";
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /**
     * Sends a message to every client logged in to the room, given either as "roomId@appId" or as
     * the bare roomId. Returns how many clients it reached.
     */
    public synchronized int push(String roomId, String json) {
        int sent = 0;
        for (Map.Entry<String, Room> entry : rooms.entrySet()) {
            if (entry.getKey().equals(roomId) || entry.getKey().startsWith(roomId + "@")) {
                for (Session session : entry.getValue().users.values()) {
                    session.socket.send(json);
                    sent++;
                }
            }
        }
        return sent;
    }

    /*------------------------------- token API -------------------------------*/

    private synchronized JsonObject token(String body) {
        JsonObject request = parse(body);
        String roomId = string(request, "room_id");
        String userId = string(request, "user_id");
        JsonObject reply = new JsonObject();
        // Only the presence of sig is checked and its value is never verified, unlike a real
        // signing service. Any non-empty sig yields a fresh random token tied to room_id and
        // user_id.
        if (roomId.isEmpty() || userId.isEmpty() || string(request, "sig").isEmpty()) {
            reply.addProperty("code", 1);
            reply.addProperty("msg", "room_id, user_id and sig are required");
            return reply;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, new String[]{roomId, userId});
        JsonObject agent = new JsonObject();
        agent.addProperty("url", "ws://" + HOST + ":" + server.getPort() + ROOM_PATH);
        JsonArray agents = new JsonArray();
        agents.add(agent);
        JsonObject services = new JsonObject();
        services.add("agents", agents);
        services.addProperty("collection", url() + "collection/player/reports");
        JsonObject data = new JsonObject();
        data.addProperty("bt", token);
        data.add("services", services);
        reply.addProperty("code", 0);
        reply.addProperty("msg", "");
        reply.add("data", data);
        return reply;
    }

    /*------------------------------- report collector -------------------------------*/

    private void logReport(String body) {
        JsonElement element;
        try {
            element = JsonParser.parseString(body);
        } catch (RuntimeException e) {
            System.out.println("[LiveRoomServer] report (not JSON): " + body);
            return;
        }
        JsonArray reports = new JsonArray();
        if (element.isJsonArray()) {
            reports = element.getAsJsonArray();
        } else {
            reports.add(element);
        }
        for (JsonElement report : reports) {
            JsonObject r = report.isJsonObject() ? report.getAsJsonObject() : new JsonObject();
            System.out.println("[LiveRoomServer] report " + string(r, "type") + " " + string(r, "action")
                    + " room=" + string(r, "roomId") + " user=" + string(r, "userId") + " code=" + string(r, "code"));
        }
    }

    /*------------------------------- room server -------------------------------*/

    private class Connection extends WebSocketListener {
        private final Session session = new Session();

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            session.socket = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            handle(session, text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            leave(session);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            leave(session);
        }
    }

    private synchronized void handle(Session session, String text) {
        JsonObject request = parse(text);
        if (!request.has("id")) {
            return;
        }
        long id = request.get("id").getAsLong();
        String method = string(request, "method");
        JsonObject params = request.has("params") && request.get("params").isJsonObject()
                ? request.getAsJsonObject("params") : new JsonObject();
        if ("loginReq".equals(method)) {
            login(session, id, params);
        } else if ("heartbeat".equals(method)) {
            JsonObject result = new JsonObject();
            result.add("timestamp", params.get("timestamp"));
            reply(session, id, result);
        } else if (session.room == null) {
            error(session, id, 401, "not logged in");
        } else if ("startMixTranscode".equals(method)) {
            startMix(session, id, params);
        } else if ("stopMixTranscode".equals(method)) {
            stopMix(session, id, params);
        } else if ("switchRole".equals(method)) {
            int roleType = params.has("roleType") ? params.get("roleType").getAsInt() : -1;
            JsonObject result = new JsonObject();
            result.addProperty("userId", session.userId);
            result.addProperty("roleType", roleType);
            result.addProperty("code", roleType == 0 || roleType == 1 ? 0 : 1);
            reply(session, id, result);
        } else {
            error(session, id, -32601, "method not found: " + method);
        }
    }

    private void login(Session session, long id, JsonObject params) {
        String roomId = string(params, "roomId");
        String userId = string(params, "userId");
        String[] given = tokens.get(string(params, "token"));
        if (given == null || !given[1].equals(userId)
                || !(roomId.equals(given[0]) || roomId.startsWith(given[0] + "@"))) {
            error(session, id, 403, "token not valid for this room and user");
            return;
        }
        leave(session);
        Room room = rooms.get(roomId);
        if (room == null) {
            room = new Room();
            rooms.put(roomId, room);
        }
        Session old = room.users.put(userId, session);
        if (old != null && old != session) {
            old.room = null;
            JsonObject conflict = new JsonObject();
            conflict.addProperty("userId", userId);
            old.socket.send(push("conflictLogin", "params", conflict).toString());
        }
        session.room = roomId;
        session.userId = userId;
        JsonObject result = new JsonObject();
        result.addProperty("code", 0);
        result.addProperty("callId", "call-" + (++callCount));
        result.addProperty("userId", userId);
        reply(session, id, result);
        for (JsonObject stream : room.mixes.values()) {
            session.socket.send(push("streamAdded", "result", stream).toString());
        }
    }

    private void startMix(Session session, long id, JsonObject params) {
        Room room = rooms.get(session.room);
        String taskId = string(params, "taskId");
        if (taskId.isEmpty()) {
            taskId = "mix-" + (++mixCount);
        }
        String customData = string(params, "customData");
        String streamUrl = "rtmp://" + HOST + "/live/" + taskId;
        JsonObject stream = brief(session.room, taskId, customData);
        JsonArray streamList = new JsonArray();
        streamList.add(streamUrl);
        stream.add("streamList", streamList);
        JsonObject cdn = new JsonObject();
        cdn.addProperty("rtmpUrl", streamUrl);
        JsonArray cdnList = new JsonArray();
        cdnList.add(cdn);
        JsonObject resolution = new JsonObject();
        resolution.addProperty("cdnName", "origin");
        resolution.add("cdnList", cdnList);
        JsonArray resolutions = new JsonArray();
        resolutions.add(resolution);
        stream.add("streamResolutionList", resolutions);
        stream.addProperty("timeout", STREAM_TIMEOUT);
        boolean running = room.mixes.put(taskId, stream) != null;

        reply(session, id, brief(session.room, taskId, customData));
        if (running) {
            sendToRoom(room, push("streamUpdate", "result", stream));
        } else {
            sendToRoom(room, push("streamAdded", "result", stream));
            JsonObject notification = new JsonObject();
            notification.addProperty("taskId", taskId);
            notification.addProperty("customData", customData);
            sendToRoom(room, push("mixedNotification", "params", notification));
        }
    }

    private void stopMix(Session session, long id, JsonObject params) {
        Room room = rooms.get(session.room);
        String taskId = string(params, "taskId");
        JsonObject stream = room.mixes.remove(taskId);
        if (stream == null) {
            error(session, id, 404, "no running mix task " + taskId);
            return;
        }
        JsonObject removed = brief(session.room, taskId, string(stream, "customData"));
        reply(session, id, removed);
        sendToRoom(room, push("streamRemoved", "result", removed));
    }

    /// Drops the session from its room; the room goes once it has neither clients nor mixes.
    private synchronized void leave(Session session) {
        if (session.room == null) {
            return;
        }
        Room room = rooms.get(session.room);
        if (room != null && room.users.get(session.userId) == session) {
            room.users.remove(session.userId);
            if (room.users.isEmpty() && room.mixes.isEmpty()) {
                rooms.remove(session.room);
            }
        }
        session.room = null;
    }

    /*------------------------------- helpers -------------------------------*/

    private void sendToRoom(Room room, JsonObject message) {
        for (Session session : room.users.values()) {
            session.socket.send(message.toString());
        }
    }

    private static JsonObject brief(String roomId, String taskId, String customData) {
        JsonObject object = new JsonObject();
        object.addProperty("roomId", roomId);
        object.addProperty("taskId", taskId);
        object.addProperty("customData", customData);
        return object;
    }

    private static void reply(Session session, long id, JsonObject result) {
        JsonObject message = new JsonObject();
        message.addProperty("jsonrpc", "2.0");
        message.addProperty("id", id);
        message.add("result", result);
        session.socket.send(message.toString());
    }

    private static void error(Session session, long id, int code, String text) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", text);
        JsonObject message = new JsonObject();
        message.addProperty("jsonrpc", "2.0");
        message.addProperty("id", id);
        message.add("error", error);
        session.socket.send(message.toString());
    }

    /// A server push carries no id; its payload sits under "result" or "params" as RoomServer reads it.
    private static JsonObject push(String method, String key, JsonObject payload) {
        JsonObject message = new JsonObject();
        message.addProperty("jsonrpc", "2.0");
        message.addProperty("method", method);
        message.add(key, payload);
        return message;
    }

    private static MockResponse json(JsonObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    private static JsonObject parse(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
