// Stand-in for the WebSocket client library the live SDK's WSServer drives: the client and its listener.
package com.baijiahulian.common.networkv2_ws.common;

public interface IBJNetworkClient {

    /// callbacks, all on the main thread
    interface Listener {
        void onMessage(IBJNetworkClient client, String message);

        /// the connection could not be made or was lost; the client is Disconnected
        void onFailure(IBJNetworkClient client, Throwable t);

        void onStateChanged(IBJNetworkClient client, BJNetworkClientState newState);
    }

    /// closes any current connection and opens one to the ws:// or wss:// url
    void connect(String url);

    void disconnect();

    /// false when there is no connection to queue the message on
    boolean sendMessage(String message);

    BJNetworkClientState getState();
}
