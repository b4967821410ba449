package com.baijiayun.blive.network;

import com.baijiahulian.common.networkv2_ws.common.BJNetworkClient;
import com.baijiahulian.common.networkv2_ws.common.BJNetworkClientState;
import com.baijiahulian.common.networkv2_ws.common.IBJNetworkClient;
import com.baijiayun.blive.bean.Agent;
import com.baijiayun.blive.utils.BLiveLogger;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A WebSocket connection to one of a list of addresses. Subclasses get the client's callbacks
 * on the main thread and choose the backup address through backupIndex.
 */
public class WSServer implements IBJNetworkClient.Listener {

    protected final Gson gson = new Gson();
    protected final JsonParser jsonParser = new JsonParser();
    protected List<Agent> backupIpAddrs = new ArrayList<>();
    /// -1 until a backup address is chosen
    protected int backupIndex = -1;
    protected int reconnectCount = 0;

    private String clientName = "WSServer";
    private String address;
    private IBJNetworkClient client;

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /// connects to the backup address at backupIndex once one is chosen, else to the address set
    public void connect() {
        String url = address;
        if (backupIndex >= 0 && backupIndex < backupIpAddrs.size()) {
            url = backupIpAddrs.get(backupIndex).getUrl();
        }
        BLiveLogger.d(clientName, "connect " + url);
        if (client == null) {
            client = new BJNetworkClient(this);
        }
        client.connect(url);
    }

    public void disconnect() {
        if (client != null) {
            client.disconnect();
        }
    }

    public BJNetworkClientState getWSConnectionState() {
        return client == null ? BJNetworkClientState.Disconnected : client.getState();
    }

    protected void sendMessage(String message) {
        if (client == null || !client.sendMessage(message)) {
            BLiveLogger.d(clientName, "not sent: " + message);
        }
    }

    @Override
    public void onMessage(IBJNetworkClient client, String message) {
    }

    @Override
    public void onFailure(IBJNetworkClient client, Throwable t) {
        BLiveLogger.d(clientName, "failure: " + t);
    }

    @Override
    public void onStateChanged(IBJNetworkClient client, BJNetworkClientState newState) {
    }
}
