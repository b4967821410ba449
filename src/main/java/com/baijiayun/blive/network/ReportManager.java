/*
 * getInstance() hands out one shared reporter. initReport() stores the room and user identity and
 * the level threshold and builds the full collection URL, then each reportRetrofit() call sends
 * one JSON object holding that identity and the event's fields as an asynchronous POST. A failed
 * post is only logged, and a response is closed unread. destory() clears the current instance's
 * URL, so code still holding it stops sending, and drops the shared instance.
 */
package com.baijiayun.blive.network;

import android.content.Context;

import com.baijiayun.blive.utils.BLiveLogger;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts the SDK's reports as JSON to the collection host given by initReport. Until then, and
 * after destory(), reports are dropped.
 */
public class ReportManager {

    private static final String TAG = "BLiveReport";
    /// path of the SDK reports on the collection host
    private static final String REPORT_PATH = "/collection/sdk/reports";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static ReportManager instance;

    private final OkHttpClient client = new OkHttpClient();
    private String reportUrl;
    private String roomId;
    private String appId;
    private String userId;
    private String userNumber;
    private int roleType;
    private int level;
    /**
     * Stays empty until setCallId() is called, and reports carry whatever value is current when
     * they are sent.
     */
    private String callId = "";

    public static synchronized ReportManager getInstance() {
        if (instance == null) {
            instance = new ReportManager();
        }
        return instance;
    }

    /// the instance stops reporting; the next getInstance() gives a new one
    public static synchronized void destory() {
        if (instance != null) {
            // Callers may still hold this instance, so clearing its URL makes their later reports
            // hit the null check and be dropped.
            instance.reportUrl = null;
            instance = null;
        }
    }

    /**
     * url is the scheme and host of the collector; reports of a level below the given one are
     * not sent.
     */
    public void initReport(String roomId, String appId, String userId, String userNumber, int roleType,
                           String url, int level, Context context) {
        this.roomId = roomId;
        this.appId = appId;
        this.userId = userId;
        this.userNumber = userNumber;
        this.roleType = roleType;
        this.level = level;
        // The path is appended as it stands, so url must not end with '/'; until this runs
        // reportUrl is null and nothing is sent.
        this.reportUrl = url + REPORT_PATH;
    }

    public void switchRole(int roleType) {
        this.roleType = roleType;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void reportRetrofit(String type, String action, long requestId, int success, long start, long end,
                               String message, int code, JsonObject data, int level) {
        // Read once into a local so that a destory() between the check and the request cannot
        // leave the request without a URL.
        String url = reportUrl;
        // For example, with a threshold of 2, a report of level 1 is dropped while levels 2 and
        // above are sent.
        if (url == null || level < this.level) {
            return;
        }
        JsonObject report = new JsonObject();
        report.addProperty("appId", appId);
        report.addProperty("roomId", roomId);
        report.addProperty("userId", userId);
        report.addProperty("userNumber", userNumber);
        report.addProperty("roleType", roleType);
        report.addProperty("callId", callId);
        report.addProperty("type", type);
        report.addProperty("action", action);
        report.addProperty("requestId", requestId);
        report.addProperty("success", success);
        report.addProperty("start", start);
        report.addProperty("end", end);
        report.addProperty("message", message);
        report.addProperty("code", code);
        // A null data is stored by Gson as JSON null, so the key is still present in the report.
        report.add("data", data);
        report.addProperty("level", level);
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(JSON, report.toString())).build();
        // enqueue runs the post on OkHttp's own threads
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                BLiveLogger.d(TAG, action + " not reported: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing the unread response frees its connection for later posts.
                response.close();
            }
        });
    }
}
