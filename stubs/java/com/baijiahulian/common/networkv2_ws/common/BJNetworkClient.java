// Stand-in for the WebSocket client library the live SDK's WSServer drives: one WebSocket over OkHttp 3.
package com.baijiahulian.common.networkv2_ws.common;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Messages sent before the socket opens are queued by OkHttp and go out once it is open. Events
 * of a socket that has since been replaced or closed by disconnect() are dropped.
 */
public class BJNetworkClient implements IBJNetworkClient {

    private static final OkHttpClient HTTP = new OkHttpClient();

    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile WebSocket webSocket;
    private volatile BJNetworkClientState state = BJNetworkClientState.Disconnected;

    public BJNetworkClient(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void connect(String url) {
        disconnect();
        Request request = new Request.Builder().url(url).build();
        setState(BJNetworkClientState.Connecting);
        webSocket = HTTP.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                post(ws, () -> setState(BJNetworkClientState.Connected));
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                post(ws, () -> listener.onMessage(BJNetworkClient.this, text));
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
                lost(ws, new IOException("closed by server: " + code + " " + reason));
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                lost(ws, t);
            }
        });
    }

    @Override
    public void disconnect() {
        WebSocket ws = webSocket;
        webSocket = null;
        if (ws != null) {
            ws.close(1000, null);
        }
        setState(BJNetworkClientState.Disconnected);
    }

    @Override
    public boolean sendMessage(String message) {
        WebSocket ws = webSocket;
        return ws != null && ws.send(message);
    }

    @Override
    public BJNetworkClientState getState() {
        return state;
    }

    private void lost(WebSocket ws, Throwable t) {
        post(ws, () -> {
            webSocket = null;
            setState(BJNetworkClientState.Disconnected);
            listener.onFailure(this, t);
        });
    }

    /// runs the event on the main thread if ws is still this client's socket by then
    private void post(WebSocket ws, Runnable event) {
        mainHandler.post(() -> {
            if (ws == webSocket) {
                event.run();
            }
        });
    }

    private void setState(BJNetworkClientState newState) {
        if (state != newState) {
            state = newState;
            listener.onStateChanged(this, newState);
        }
    }
}
