/*
 * Keeps a JSON-RPC session with the room server over the inherited websocket client, turning calls
 * into numbered requests and incoming frames into RxJava subject events. sendMessage holds back
 * every request except the login until a login reply arrives, and checkWaitingList then sends the
 * held ones. Replies go through judge so handleMessage sees them in send order, while id-less
 * server pushes go straight to handleMessage. handleMessage parses each frame by method, publishes
 * to the matching subject and reports selected actions. A heartbeat runs while connected, and
 * onFailure walks the backup addresses before passing the failure on.
 */
package com.baijiayun.blive.network;

import android.text.TextUtils;
import android.util.Log;

import com.baijiahulian.common.networkv2_ws.common.BJNetworkClientState;
import com.baijiahulian.common.networkv2_ws.common.IBJNetworkClient;
import com.baijiayun.blive.bean.Agent;
import com.baijiayun.blive.bean.BLiveActions;
import com.baijiayun.blive.bean.LoginReq;
import com.baijiayun.blive.bean.LoginRes;
import com.baijiayun.blive.bean.MixSteamAddressBean;
import com.baijiayun.blive.bean.MixedNotification;
import com.baijiayun.blive.bean.RpcReqModel;
import com.baijiayun.blive.bean.RpcResModel;
import com.baijiayun.blive.bean.User;
import com.baijiayun.blive.context.BLiveDef;
import com.baijiayun.blive.utils.BLiveLogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class RoomServer extends WSServer {

    /// json rpc key
    private static final String JSON_RPC = "jsonrpc";
    /**
     * The presence of ID is what onMessage uses to split replies from server pushes; METHOD is
     * read only from pushes, and PARAMS or RESULT from whichever shape the case expects.
     */
    private static final String ID = "id";
    private static final String METHOD = "method";
    private static final String PARAMS = "params";
    private static final String RESULT = "result";

    /// BLiveRoom 相关 key
    private static final String KICK_OUT = "kickOutUser";
    /**
     * Each name is a case label in handleMessage. Only login, switch role, start and stop
     * transcode, and the heartbeat are ever sent, so the other names can only arrive as id-less
     * pushes.
     */
    private static final String SWITCH_ROLE = "switchRole";
    private static final String USER_UPDATE = "userUpdate";
    private static final String RELEASE_ROOM = "releaseRoom";
    private static final String PULL_STREAM_AGAIN = "pullStreamAgain";

    /// 混流相关 key
    private static final String STREAM_ADDED = "streamAdded";
    private static final String STREAM_UPDATE = "streamUpdate";
    private static final String STREAM_REMOVED = "streamRemoved";

    /// 混流订阅端相关 key
    private static final String START_MIX_TRANSCODE = "startMixTranscode";
    private static final String STOP_MIX_TRANSCODE = "stopMixTranscode";
    private static final String MIX_NOTIFICATION = "mixedNotification";

    /// 与服务器交互的 key
    private static final String LOGIN_REQ = "loginReq";
    private static final String CONFLICT_LOGIN = "conflictLogin";

    /// 心跳
    private static final String TIMESTAMP = "timestamp";
    private static final String HEART_BEAT = "heartbeat";

    private static final String TAG = "BRoomServer";
    ///心跳周期
    private static final int HEART_PERIOD = 10;

    /**
     * Id of the last request sent. It is incremented before each send, so the first request after
     * construction gets 1. disconnect does not reset it.
     */
    private volatile long rpcId = 0;
    /// 请求队列，用于对应回包，保证回包顺序
    private final ConcurrentLinkedQueue<Task> workingQueue = new ConcurrentLinkedQueue<>();
    /// 缓存队列，用于缓存收到的回包
    private final HashMap<Long, Task> cacheQueue = new HashMap<>();
    /// 等待发送列表，未登录成功的时候调用的请求存放到这里
    private final List<Task> waitingList = new ArrayList<>();

    /**
     * Shared report sink: handleMessage and the request methods send action reports through it,
     * and the login reply stores its call id there.
     */
    private ReportManager reportManager = ReportManager.getInstance();


    /**
     * Builds the mix, notification, conflict, kick-out, release and pull-again subjects here. The
     * login, role, transcode and failure subjects are created by their getters on first use, which
     * is also how handleMessage reaches them.
     */
    public RoomServer() {
        setClientName("RoomServer");
        subjectOfMixAddressAdd = BehaviorSubject.create();
        subjectOfMixAddressUpdate = BehaviorSubject.create();
        subjectOfMixAddressRemove = BehaviorSubject.create();
        subjectMixedNotification = BehaviorSubject.create();
        subjectOfConflictLogin = PublishSubject.create();
        subjectOfKickOut = PublishSubject.create();
        subjectOfReleaseRoom = PublishSubject.create();
        subjectOfPullStreamAgain = PublishSubject.create();
    }

    /**
     * Every outgoing frame passes through here and is logged after being handed to the socket,
     * including heartbeats and held requests re-sent by checkWaitingList.
     */
    @Override
    protected void sendMessage(String message) {
        super.sendMessage(message);
        BLiveLogger.d(TAG, "req:" + message);
    }

    /// 不等待receive直接连续发送多条消息
    private void sendMessage(String method, JsonObject params) {
        // An empty login subject means no login reply yet. A failed login also stores a value, so
        // after any login reply, requests are sent directly.
        if (!LOGIN_REQ.equals(method) && getSubjectOfLogin().getValue() == null) {
            // The id stored with a held task is never used: checkWaitingList numbers each held
            // task afresh when it finally sends it.
            waitingList.add(new Task(rpcId, method, params));
            BLiveLogger.d(TAG, "rs state error");
            return;
        }

        // The queued task and the sent frame must share an id. For example, with rpcId 4 the
        // request goes out as id 5, and its reply must carry 5 to match the queue head.
        rpcId++;
        workingQueue.add(new Task(rpcId, method, params));
        RpcReqModel rpcReqModel = new RpcReqModel();
        rpcReqModel.setId(rpcId);
        rpcReqModel.setMethod(method);
        rpcReqModel.setParams(params);
        sendMessage(gson.toJson(rpcReqModel));
    }

    @Override
    public void onMessage(IBJNetworkClient client, String message) {
        super.onMessage(client, message);
        BLiveLogger.d(TAG, "res:" + message);
        String action = "";
        // A frame that does not parse as a JSON object throws here and is never dispatched.
        JsonObject jsonObject = jsonParser.parse(message).getAsJsonObject();
        // Frames without an id are server pushes. They skip the ordering queue, use id 0, and take
        // their method from the frame. A push without a method keeps the empty action, which no
        // case matches.
        if (!jsonObject.has(ID)) {
            if (jsonObject.has(METHOD))
                action = jsonObject.get(METHOD).getAsString();
            handleMessage(new Task(0, action, jsonObject));
        } else if (jsonObject.has(ID)) {
            // Frames with an id are replies. They carry no method, so judge must pair them with
            // the queued request. The id is read as an int, although requests are numbered with a
            // long.
            judge(new Task(jsonObject.get(ID).getAsInt(), jsonObject));
        }
    }

    ///在 onMessage 中调用，保证回调顺序
    private void judge(Task task) {
        if (task == null) {
            return;
        }

        // Replies are released strictly in send order. Example: requests 1, 2 and 3 are sent and
        // the replies arrive as 2, 3, 1. Replies 2 and 3 are cached; when 1 arrives it is handled,
        // then the loop drains 2 and 3 as each becomes the head. With an empty queue, as after
        // disconnect, the reply is dropped.
        Task head = workingQueue.peek();
        if (head != null) {
            if (head.id == task.id) {
                divideMessageThroughQueue(task);
                // Once the head is consumed, keep handling cached replies as long as the new
                // head's reply is already waiting.
                head = workingQueue.peek();
                while (!cacheQueue.isEmpty() && !workingQueue.isEmpty() && head != null && cacheQueue.containsKey(head.id)) {
                    long id = head.id;
                    divideMessageThroughQueue(cacheQueue.get(id));
                    cacheQueue.remove(id);
                    head = workingQueue.peek();
                }
            } else {
                // An early reply waits here until every earlier request has had its reply. A reply
                // whose id was never sent waits here as well.
                cacheQueue.put(task.id, task);
            }

        }
    }

    /// 补充method字段之后交由处理
    private void divideMessageThroughQueue(Task task) {
        // The head is removed before handling, so a reply that fails to handle cannot stall the
        // queue. Its method is copied onto the reply, which carries none of its own.
        Task requestTask = workingQueue.poll();
        if (requestTask != null) {
            task.method = requestTask.method;
        }

        // Exceptions from parsing or from subscribers are printed and swallowed, so the draining
        // loop in judge keeps going.
        try {
            handleMessage(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /// 将所有未发送成功的任务放到正常的队列中
    private void checkWaitingList() {
        // Runs only after a login reply. Held tasks go out in the order they were held, each with
        // a fresh id. They use the raw sendMessage so they cannot be held again, and the list is
        // emptied afterwards.
        for (Task task : waitingList) {
            rpcId++;
            workingQueue.add(new Task(rpcId, task.method, task.content));
            RpcReqModel rpcReqModel = new RpcReqModel();
            rpcReqModel.setId(rpcId);
            rpcReqModel.setMethod(task.method);
            rpcReqModel.setParams(task.content);
            sendMessage(gson.toJson(rpcReqModel));
        }
        waitingList.clear();
    }

    /// 根据method来做消息的分发
    private void handleMessage(Task task) {
        // reportInfo, action and status collect what is reported after the switch. A case that
        // leaves action empty sends no report.
        JsonObject reportInfo = new JsonObject();
        // The current time in milliseconds serves as the request id and as both times in the
        // report.
        long requestId = System.currentTimeMillis();
        String action = "";
        // Stays 2 for the mix-notification and start-transcode reports; stream added, updated,
        // removed and user update set it to 1.
        int status = 2; //请求、成功/失败
        switch (task.method) {
            case LOGIN_REQ:
                // The reply's result is parsed as LoginRes. A missing result counts as a failed
                // login.
                RpcResModel<LoginRes> loginRes = gson.fromJson(task.content, new TypeToken<RpcResModel<LoginRes>>() {
                }.getType());
                Log.i("login: ", task.content.toString());
                // A result with a nonzero code fails the login like an error reply. The call id is
                // still stored and the held requests are still sent.
                if (loginRes.getResult() != null) {
                    String callId = loginRes.getResult().getCallId();
                    if (null != callId) {
                        reportManager.setCallId(callId);
                    }
                    if (loginRes.getResult().getCode() == 0) {
                        BLiveLogger.d(TAG, "login success");
                        getSubjectOfLogin().onNext(true);
                    } else {
                        BLiveLogger.d(TAG, "login fail");
                        getSubjectOfLogin().onNext(false);
                    }
                } else {
                    BLiveLogger.d(TAG, "login fail");
                    getSubjectOfLogin().onNext(false);
                }
                // Subscribers reacting to the login value above can already send directly, so
                // their requests go out ahead of the held ones sent here.
                checkWaitingList();
                break;

            case MIX_NOTIFICATION:
                JsonObject mixNotificationParams;
                // get returns null for a missing params key, which skips the case. A params value
                // that is not an object throws.
                if (task.content.get(PARAMS) != null) {
                    mixNotificationParams = task.content.get(PARAMS).getAsJsonObject();
                    // Requires params.taskId; customData is null when it is absent or null.
                    if (mixNotificationParams.has("taskId") && mixNotificationParams.get("taskId") != null) {
                        JsonElement customData = mixNotificationParams.get("customData");
                        MixedNotification mixedNotification = new MixedNotification(mixNotificationParams.get("taskId").getAsString(),
                                customData == null || customData.isJsonNull() ? null : customData.getAsString());
                        subjectMixedNotification.onNext(mixedNotification);
                        reportInfo.addProperty("taskId", mixNotificationParams.get("taskId").getAsString());
                        action = MIX_NOTIFICATION;
                    }
                }
                break;

            case START_MIX_TRANSCODE:
                // Reply to startMixTranscode: the server's taskId is published and reported.
                // Without a result, nothing is emitted or reported.
                RpcResModel<MixSteamAddressBean> startBean = gson.fromJson(task.content, new TypeToken<RpcResModel<MixSteamAddressBean>>() {
                }.getType());
                if (startBean.getResult() != null) {
                    getSubjectOfStartMixTranscode().onNext(startBean.getResult().getTaskId());
                    reportInfo.addProperty("taskId", startBean.getResult().getTaskId());
                    action = "startMixTranscode";
                }
                break;

            case STOP_MIX_TRANSCODE:
                // Stop replies only publish the task id. The stop report was already sent when the
                // request went out.
                RpcResModel<MixSteamAddressBean> stopBean = gson.fromJson(task.content, new TypeToken<RpcResModel<MixSteamAddressBean>>() {
                }.getType());
                if (stopBean.getResult() != null) {
                    getSubjectOfStopMixTranscode().onNext(stopBean.getResult().getTaskId());
                }
                break;

            case KICK_OUT:
                // Kick-out push: params.userId is published as a string. A missing params or
                // userId ends the case silently.
                JsonObject kickOutJsonObject = task.content;
                JsonObject kickOutParams;
                if (kickOutJsonObject.has(PARAMS)) {
                    kickOutParams = kickOutJsonObject.get(PARAMS).getAsJsonObject();
                    if (kickOutParams != null && kickOutParams.has("userId")) {
                        String userId = kickOutParams.get("userId").getAsString();
                        getSubjectOfKickOut().onNext(userId);
                    }
                }
                break;

            case RELEASE_ROOM:
                JsonObject releaseRoomJSONObject = task.content;
                Log.i("releaseRoom", releaseRoomJSONObject.toString());
                JsonObject releaseParams;
                // Release push: params.reason is published as a string. A missing params or reason
                // ends the case silently.
                if (releaseRoomJSONObject.has(PARAMS)) {
                    releaseParams = releaseRoomJSONObject.get(PARAMS).getAsJsonObject();
                    if (releaseParams != null && releaseParams.has("reason")) {
                        String reason = releaseParams.get("reason").getAsString();
                        getSubjectOfReleaseRoom().onNext(reason);
                    }
                }
                break;

            case PULL_STREAM_AGAIN:
                Log.i(TAG, "handleMessage: pull stream again start..." + task.method + " " + task.toString());
                // Carries no payload: subscribers only learn that the server asked for the stream
                // to be pulled again.
                subjectOfPullStreamAgain.onNext(true);
                break;

            case CONFLICT_LOGIN:
                // Emits true without reading any of the frame's contents.
                subjectOfConflictLogin.onNext(true);
                break;

            case STREAM_ADDED:
                // Stream pushes share one shape, a MixSteamAddressBean under result. Added,
                // updated and removed each feed their own subject, so each subject keeps its own
                // latest bean.
                RpcResModel<MixSteamAddressBean> mixSteamAddressBean = gson.fromJson(task.content, new TypeToken<RpcResModel<MixSteamAddressBean>>() {
                }.getType());
                if (mixSteamAddressBean.getResult() != null) {
                    subjectOfMixAddressAdd.onNext(mixSteamAddressBean.getResult());
                    reportInfo.addProperty("taskId", mixSteamAddressBean.getResult().getTaskId());
                    action = "streamAdded";
                    status = 1;
                }
                break;

            case STREAM_UPDATE:
                RpcResModel<MixSteamAddressBean> updateBean = gson.fromJson(task.content, new TypeToken<RpcResModel<MixSteamAddressBean>>() {
                }.getType());
                if (updateBean.getResult() != null) {
                    subjectOfMixAddressUpdate.onNext(updateBean.getResult());
                    reportInfo.addProperty("taskId", updateBean.getResult().getTaskId());
                    action = "streamUpdate";
                    status = 1;
                }
                break;

            case SWITCH_ROLE:
                Log.i(TAG, "handleMessage: switch_role: " + task.content);
                // Only a result with code 0 is published. A nonzero code or a missing result is
                // dropped, with no report and no error.
                RpcResModel<User> userRpcResModel = gson.fromJson(task.content, new TypeToken<RpcResModel<User>>() {
                }.getType());
                if (userRpcResModel.getResult() != null) {
                    if (userRpcResModel.getResult().getCode() == 0) {
                        getSubjectOfSwitchRole().onNext(userRpcResModel.getResult());
                    }
                }
                break;

            case STREAM_REMOVED:
                RpcResModel<MixSteamAddressBean> removeBean = gson.fromJson(task.content, new TypeToken<RpcResModel<MixSteamAddressBean>>() {
                }.getType());
                if (removeBean.getResult() != null) {
                    subjectOfMixAddressRemove.onNext(removeBean.getResult());
                    reportInfo.addProperty("taskId", removeBean.getResult().getTaskId());
                    action = "streamRemove";
                    status = 1;
                }
                break;

            case USER_UPDATE:
                Log.i(TAG, "handleMessage: user_update: " + task.content);
                RpcResModel<User> userUpdate = gson.fromJson(task.content, new TypeToken<RpcResModel<User>>() {
                }.getType());
                // User updates are only reported, never published to a subject. Both userId and
                // roleType must be present for the report.
                User result = userUpdate.getResult();
                if (result != null && result.getUserId() != null && result.getRoleType() != null) {
                    reportInfo.addProperty("userId", result.getUserId());
                    reportInfo.addProperty("roleType", result.getRoleType().getType());
                    action = "userUpdate";
                    status = 1;
                }
                break;
        }

        //上报
        if (!action.isEmpty()) {
            reportManager.reportRetrofit("action", action,
                    requestId, BLiveActions.SUCCESS, requestId, requestId, "", BLiveActions.ERROR_CODE, reportInfo, status);
        }
    }

    /*------------------------------- 混流相关 -------------------------------*/
    private BehaviorSubject<MixSteamAddressBean> subjectOfMixAddressAdd;
    /**
     * These behavior subjects replay their latest value to each new subscriber, so a listener
     * attached after a stream event still gets it. The publish subjects below deliver only to
     * listeners already subscribed.
     */
    private BehaviorSubject<MixSteamAddressBean> subjectOfMixAddressUpdate;
    private BehaviorSubject<MixSteamAddressBean> subjectOfMixAddressRemove;
    private BehaviorSubject<MixedNotification> subjectMixedNotification;
    private PublishSubject<Boolean> subjectOfConflictLogin;
    private PublishSubject<String> subjectOfKickOut;
    private PublishSubject<String> subjectOfReleaseRoom;
    private PublishSubject<Boolean> subjectOfPullStreamAgain;

    public BehaviorSubject<MixSteamAddressBean> getSubjectOfMixAddressAdd() {
        return subjectOfMixAddressAdd;
    }

    public BehaviorSubject<MixSteamAddressBean> getSubjectOfMixAddressUpdate() {
        return subjectOfMixAddressUpdate;
    }

    public BehaviorSubject<MixSteamAddressBean> getSubjectOfMixAddressRemove() {
        return subjectOfMixAddressRemove;
    }

    public BehaviorSubject<MixedNotification> getSubjectOfMixedNotification() {
        return subjectMixedNotification;
    }

    public PublishSubject<Boolean> getSubjectOfConflictLogin() {
        return subjectOfConflictLogin;
    }

    /*------------------------------- 登录 -------------------------------*/
    private BehaviorSubject<Boolean> subjectOfLogin;

    /**
     * Serializes the request bean into a JsonObject and sends it as loginReq, the only method that
     * bypasses the holding list.
     */
    public void login(LoginReq loginReq) {
        sendMessage(LOGIN_REQ, jsonParser.parse(gson.toJson(loginReq)).getAsJsonObject());
    }

    /**
     * Holds no value until the first login reply; sendMessage reads that emptiness as not yet
     * logged in. The latest result is replayed to later subscribers.
     */
    public BehaviorSubject<Boolean> getSubjectOfLogin() {
        if (subjectOfLogin == null) {
            subjectOfLogin = BehaviorSubject.create();
        }
        return subjectOfLogin;
    }

    public PublishSubject<String> getSubjectOfKickOut() {
        return subjectOfKickOut;
    }

    public PublishSubject<String> getSubjectOfReleaseRoom() {
        return subjectOfReleaseRoom;
    }

    /*------------------------------- 切换角色 -------------------------------*/
    private PublishSubject<User> subjectOfSwitchRole;

    public PublishSubject<User> getSubjectOfSwitchRole() {
        if (subjectOfSwitchRole == null)
            subjectOfSwitchRole = PublishSubject.create();
        return subjectOfSwitchRole;
    }

    /*------------------------------- MixStreamID -------------------------------*/
    private PublishSubject<String> subjectOfStartMixTranscode;
    private PublishSubject<String> subjectOfStopMixTranscode;

    /**
     * Created on first call. Because handleMessage fetches these through the getters, the subject
     * exists whether or not anyone subscribed first.
     */
    public PublishSubject<String> getSubjectOfStartMixTranscode() {
        if (subjectOfStartMixTranscode == null)
            subjectOfStartMixTranscode = PublishSubject.create();
        return subjectOfStartMixTranscode;
    }

    public PublishSubject<String> getSubjectOfStopMixTranscode() {
        if (subjectOfStopMixTranscode == null)
            subjectOfStopMixTranscode = PublishSubject.create();
        return subjectOfStopMixTranscode;
    }

    public PublishSubject<Boolean> getSubjectOfPullStreamAgain() {
        if (subjectOfPullStreamAgain == null)
            subjectOfPullStreamAgain = PublishSubject.create();
        return subjectOfPullStreamAgain;
    }

    /*------------------------------- 其他请求 -------------------------------*/
    /// 开始混流
    public void startMixTranscode(BLiveDef.MixStreamParams mixStreamParams, String appId, String channelId) {
        // A missing or empty mixStreamId is sent as an empty taskId. The whole params object is
        // serialized again under layouts, next to the separate fields.
        JsonObject params = new JsonObject();
        params.addProperty("appId", appId);
        params.addProperty("roomId", channelId);
        params.addProperty("taskId", TextUtils.isEmpty(mixStreamParams.getMixStreamId()) ? "" : mixStreamParams.getMixStreamId());
        params.addProperty("customData", mixStreamParams.getCustomData());
        params.add("layouts", jsonParser.parse(gson.toJson(mixStreamParams)));

        // The report goes out right after sending, with status 2 and an empty info object, before
        // any reply arrives. handleMessage reports the reply again.
        long requestId = System.currentTimeMillis();
        sendMessage(START_MIX_TRANSCODE, params);
        JsonObject reportInfo = new JsonObject();
        reportManager.reportRetrofit("action", START_MIX_TRANSCODE,
                requestId, BLiveActions.SUCCESS, requestId, requestId, "", BLiveActions.ERROR_CODE, reportInfo, 2);
    }

    /// 停止混流
    public void stopMixTranscode(String taskId) {
        JsonObject params = new JsonObject();
        params.addProperty("taskId", taskId);
        // Asks the server to stop the task, with stop set to "all".
        params.addProperty("stop", "all");

        long requestId = System.currentTimeMillis();
        sendMessage(STOP_MIX_TRANSCODE, params);
        JsonObject reportInfo = new JsonObject();
        reportInfo.addProperty("taskId", taskId);
        reportManager.reportRetrofit("action", STOP_MIX_TRANSCODE,
                requestId, BLiveActions.SUCCESS, requestId, requestId, "", BLiveActions.ERROR_CODE, reportInfo, 2);
    }

    /// 切换角色
    public void switchRole(BLiveDef.BLiveRoleType roleType) {
        // The same object is sent and also used as report info, so the report carries the role
        // type.
        JsonObject param = new JsonObject();
        param.addProperty("roleType", roleType.getType());
        long requestId = System.currentTimeMillis();
        sendMessage(SWITCH_ROLE, param);
        reportManager.reportRetrofit("action", SWITCH_ROLE, requestId, BLiveActions.SUCCESS, requestId, requestId, "", BLiveActions.ERROR_CODE, param, 2);
    }

    /// 心跳
    private void requestHeart() {
        // Heartbeats go through the gated sendMessage, so before a login reply they are held like
        // other requests. Once sent, they take ids, and their replies pass through the ordering
        // queue but match no case in handleMessage.
        JsonObject params = new JsonObject();
        params.addProperty(TIMESTAMP, System.currentTimeMillis());
        sendMessage(HEART_BEAT, params);
    }

    /**
     * Subscription of the running heartbeat. It is set on Connected and disposed on any other
     * state.
     */
    private Disposable disposableOfHeartbeat;

    private Disposable subscribeHeartBeat() {
        // The first beat fires 10 seconds after subscribing and then every 10 seconds, on the main
        // thread. Ticks that arrive while the main thread is behind are dropped rather than
        // queued.
        return Flowable.interval(HEART_PERIOD, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> requestHeart());
    }

    /*------------------------------- 失败重连 -------------------------------*/
    private PublishSubject<Throwable> subjectOfFailure;

    /**
     * Emits the error once every backup address has failed too. With no backup addresses, the
     * first failure is passed on at once, because a count of 1 already exceeds 0.
     */
    public PublishSubject<Throwable> getSubjectOfFailure() {
        if (subjectOfFailure == null) {
            subjectOfFailure = PublishSubject.create();
        }
        return subjectOfFailure;
    }

    @Override
    public void onFailure(IBJNetworkClient client, Throwable t) {
        // Rotates to the next backup address and reconnects at once, with no delay. Starting from
        // -1, the first failure picks index 0; with 3 addresses the sequence is 0, 1, 2, and the
        // failure after the last one gives up.
        if (backupIpAddrs.size() > 0)
            backupIndex = (++backupIndex) % backupIpAddrs.size();
        // reconnectCount goes back to zero only through reset(); until then, failures from
        // separate connections add up toward the limit.
        reconnectCount++;
        // Once every backup address has failed too, hand the failure on.
        if (reconnectCount > backupIpAddrs.size()) {
            getSubjectOfFailure().onNext(t);
            return;
        }
        connect();
    }

    /*------------------------------- 备份地址管理 -------------------------------*/

    @Override
    public void onStateChanged(IBJNetworkClient client, BJNetworkClientState newState) {
        super.onStateChanged(client, newState);
        BLiveLogger.d(TAG, "onStateChanged:" + newState);
        if (newState == BJNetworkClientState.Connected) {
            // 开始发送心跳
            disposableOfHeartbeat = subscribeHeartBeat();
        } else {
            // Any state other than Connected stops the heartbeat, so beats are not sent while the
            // socket is down.
            if (disposableOfHeartbeat != null)
                disposableOfHeartbeat.dispose();
        }
    }

    /**
     * Copies the given list, so later changes by the caller don't shift the rotation; null becomes
     * an empty list. Only the index is reset here, not reconnectCount.
     */
    public void setBackupIpAddrs(List<Agent> ipAddrs) {
        if (ipAddrs != null)
            backupIpAddrs = new ArrayList<>(ipAddrs);
        else
            backupIpAddrs = new ArrayList<>();
        backupIndex = -1;
    }

    /// 初始化重连index
    public void reset() {
        // Setting -1 makes the next failure try index 0, and clearing the count restarts the
        // give-up limit.
        backupIndex = -1;
        reconnectCount = 0;
    }

    @Override
    public void disconnect() {
        // Clearing both queues discards pending requests and held replies, so a reply arriving
        // later finds no head and is dropped. rpcId and waitingList are kept.
        super.disconnect();
        workingQueue.clear();
        cacheQueue.clear();
    }

    /**
     * A request or an incoming frame. Requests and pushes get their method when created; replies
     * get it from the queue head in divideMessageThroughQueue. Pushes use id 0.
     */
    private static class Task {
        public long id;
        public String method;
        public JsonObject content;

        public Task(long id, JsonObject content) {
            this.id = id;
            this.content = content;
        }

        public Task(long id, String method, JsonObject content) {
            this.id = id;
            this.method = method;
            this.content = content;
        }
    }
}
