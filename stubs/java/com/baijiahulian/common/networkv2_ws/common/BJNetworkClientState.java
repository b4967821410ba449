// Stand-in for the WebSocket client library the live SDK's WSServer drives: the connection states.
package com.baijiahulian.common.networkv2_ws.common;

public enum BJNetworkClientState {
    Disconnected, Connecting, Connected
}
