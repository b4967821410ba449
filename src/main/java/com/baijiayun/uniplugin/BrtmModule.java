/*
 * Bridges a uni-app JS page to the BRTM room SDK. JS first calls sharedInstance to set the app id.
 * It then routes calls by name through callMethod to methods such as enterRoom, exitRoom, the
 * message senders and the page controls. Each call answers its JSCallback once: 0 for success, -1
 * for bad input or no room, -3 for a document not found, the SDK's own error code, or a boolean
 * for the chat calls. SDK callbacks reach JS as global events whose arguments sit in a "data"
 * list. enterRoom creates the room and wires the listeners through checkBRTMRoom, and exitRoom
 * tears them down. The listeners and the page methods share the room, its managers,
 * currentDocument and the document list, and the current document's view is shown in the
 * FrameLayout that BrtmDocViewStore holds.
 */
package com.baijiayun.uniplugin;

import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baijiayun.brtm.BRTMLogger;
import com.baijiayun.brtm.BRTMRoom;
import com.baijiayun.brtm.IBRTMDocument;
import com.baijiayun.brtm.IBRTMRoom;
import com.baijiayun.brtm.context.BRTMConstants;
import com.baijiayun.brtm.context.BRTMError;
import com.baijiayun.brtm.listener.IBRTMUserListener;
import com.baijiayun.brtm.listener.defalutImpl.BRTMSimpleDocumentListener;
import com.baijiayun.brtm.listener.defalutImpl.BRTMSimpleRoomListener;
import com.baijiayun.brtm.models.BRTMConfig;
import com.baijiayun.brtm.models.BRTMUserInfo;
import com.baijiayun.brtm.models.chatresponse.IBRTMMessageModel;
import com.baijiayun.brtm.models.doc.BRTMDocModel;
import com.baijiayun.brtm.models.doc.BRTMResRoomDocUpdateModel;
import com.baijiayun.brtm.models.doc.BRTMResRoomPageChangeModel;
import com.baijiayun.brtm.models.imodels.IUserModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocAddModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocAllModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocDelModel;
import com.baijiayun.brtm.viewmodels.interfaces.IBRTMChatEventListener;
import com.baijiayun.brtm.viewmodels.interfaces.IBRTMChatManager;
import com.baijiayun.brtm.viewmodels.interfaces.IBRTMDocumentManager;
import com.baijiayun.brtm.viewmodels.interfaces.IBRTMOnlineUserManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the view-store listener so that onDocViewChanged can move the current document's view
 * into a new container. sharedInstance registers the listener once the app id is accepted.
 */
public class BrtmModule extends UniModule implements BrtmDocViewStore.IDocViewChangeListener {
    private static final String SDK_VERSION = "1.1.0";
    /**
     * Empty until sharedInstance reads a non-empty "appId", which is then handed to
     * BRTMRoom.setAppId.
     */
    private String appId = "";
    private static final String TAG = "BrtmModule";
    /**
     * Each tag groups the log lines of one listener: room, user, chat and document callbacks.
     */
    private static final String CB_TAG = "BrtmCb";
    private static final String USER_CB_TAG = "BrtmUserCb";
    private static final String CHAT_CB_TAG = "BrtmChatCb";
    private static final String DOC_CB_TAG = "BrtmDocCb";

    public BrtmModule() {
        Log.i(TAG, "BrtmModule ctor");
    }

    private final Random random = new Random();

    /**
     * Returns a six-digit decimal string. nextInt(999999 - 100000 + 1) = nextInt(900000) yields
     * 0..899999, and adding 100000 gives 100000..999999. For example, a draw of 0 gives "100000"
     * and a draw of 899999 gives "999999".
     */
    private String generateRandomUserNumber() {
        AtomicInteger minValue = new AtomicInteger(100000); // 最小值，可以根据需要调整
        AtomicInteger maxValue = new AtomicInteger(999999); // 最大值，可以根据需要调整
        return String.valueOf(random.nextInt(maxValue.get() - minValue.get() + 1) + minValue.get());
    }

    /**
     * Null until checkBRTMRoom creates it during enterRoom. exitRoom and destroySharedInstance set
     * it back to null, so the next enterRoom builds a new room.
     */
    private IBRTMRoom brtmRoom;
    /**
     * Both managers are fetched from the room in checkBRTMRoom, and exitRoom sets them to null.
     * Chat calls and whiteboard settings return failure while they are null.
     */
    private IBRTMChatManager chatManager;
    private IBRTMDocumentManager brtmDocMgr;
    /**
     * The document whose view is in the container. Paging calls that pass no "docId" fall back to
     * it.
     */
    private IBRTMDocument currentDocument;
    /**
     * Holds whatever getDocumentList last returned for some doc id. processBroadcastMessage reads
     * it only to test for emptiness, as a sign that the manager knows the document.
     */
    private List<BRTMDocModel> docModelList;

    @UniJSMethod(uiThread = true)
    public void sharedInstance(JSONObject options) {
        LogUtils.logToJs(TAG, Log.INFO, mWXSDKInstance, "Create Brtm sharedInstance with param: " + options);

        if (options == null) {
            return;
        }
        appId = options.getString("appId");
        if (TextUtils.isEmpty(appId)) {
            LogUtils.logToJs(TAG, Log.ERROR, mWXSDKInstance, "Failed to create Brtm sharedInstance, appId is empty");
            return;
        }

        // The app id must be set before checkBRTMRoom calls BRTMRoom.createInstance. Logging is
        // switched on here for the SDK.
        BRTMRoom.setAppId(appId);
        BRTMLogger.enableLog = true;

        BrtmDocViewStore.getInstance().setDocViewChangeListener(this);
    }

    @UniJSMethod(uiThread = true)
    public void destroySharedInstance() {
        LogUtils.logToJs(TAG, Log.INFO, mWXSDKInstance, "Destroy Brtm sharedInstance");
        if (brtmRoom != null) {
            brtmRoom.leaveRoom();
            brtmRoom = null;
        }
    }

    /**
     * Dispatches by reflection to a method declared on this class, so the JS name must match
     * exactly, including case. getDeclaredMethod does not see inherited methods. When "args" is
     * present the target must take (JSONObject, JSCallback), otherwise only (JSCallback). On any
     * reflection failure the stack trace is printed and the callback resolves with -1.
     */
    @UniJSMethod(uiThread = true)
    public void callMethod(JSONObject options, JSCallback callback) {
        // options must be non-null. A null map throws here, before the try block, so the callback
        // never gets a result.
        String method = options.getString("method");
        JSONObject args = options.getJSONObject("args");
        LogUtils.logToJs(TAG, Log.INFO, mWXSDKInstance, "#-----> " + method + ", args: " + args);

        try {
            // The presence of "args" selects the overload. {"method":"exitRoom"} resolves to
            // exitRoom(JSCallback), while {"method":"gotoPage","args":{...}} resolves to
            // gotoPage(JSONObject, JSCallback). Sending args to "loadMoreUser" fails with
            // NoSuchMethodException and answers -1.
            if (args != null) {
                // 此处的 method 必须和定义的方法名完全一致，包括大小写
                Method m = this.getClass().getDeclaredMethod(method, JSONObject.class, JSCallback.class);
                m.invoke(this, args, callback);
            } else {
                Method m = this.getClass().getDeclaredMethod(method, JSCallback.class);
                m.invoke(this, callback);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            sendPromiseResult(callback, -1);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            sendPromiseResult(callback, -1);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            sendPromiseResult(callback, -1);
        }
    }

    /**
     * Wraps the varargs in a list under "data". For example, sendEvent("onError", 5, "msg") fires
     * global event "onError" with {"data":[5,"msg"]}, and sendEvent("onRoomJoined") sends an empty
     * list. Once the page instance is destroyed, the event is dropped without a log line.
     */
    public void sendEvent(String name, Object... args) {
        List<Object> arguments = Arrays.asList(args);
        Map<String, Object> params = new HashMap<>();
        params.put("data", arguments);

        if (!mWXSDKInstance.isDestroy()) {
            LogUtils.logToJs(TAG, Log.INFO, mWXSDKInstance, "<-----# " + name + ", args: " + arguments);
            mWXSDKInstance.fireGlobalEventCallback(name, params);
        }
    }

    /**
     * A null callback or a destroyed page instance drops the result. Every public JS method
     * funnels its answer through here.
     */
    private void sendPromiseResult(JSCallback callback, Object data) {
        if (callback != null && !mWXSDKInstance.isDestroy()) {
            callback.invoke(data);
        }
    }

    /**
     * Resolves with null. exitRoom uses it, so its promise carries no code.
     */
    private void sendPromiseResult(JSCallback callback) {
        sendPromiseResult(callback, null);
    }

    /**
     * Turns an SDK error into the numeric result. A null error or code 0 gives 0. Any other code
     * is returned as is and, when notifyError is set, also fires "onError" with code and message.
     * sendMessage passes true; kickOutUser and the page calls pass false.
     */
    private void sendPromiseResultByBRTMError(JSCallback callback, BRTMError error, boolean notifyError) {
        long code = 0;
        if (error != null && error.getCode() != 0) {
            code = error.getCode();
            if (notifyError) {
                sendEvent("onError", code, error.getMessage());
            }
        }

        sendPromiseResult(callback, code);
    }

    /**
     * Creates the room lazily from the page context. On every call, even when the room already
     * exists, it re-attaches the room, user and document listeners, refetches both managers and
     * re-applies the default whiteboard background. It returns false only when createInstance
     * yields null.
     */
    private boolean checkBRTMRoom() {
        if (brtmRoom == null) {
            brtmRoom = BRTMRoom.createInstance(mUniSDKInstance.getContext());
            if (brtmRoom == null) {
                return false;
            }
        }

        // Listeners must be attached before joinRoomWithConfig in enterRoom, or the join events
        // would not reach JS.
        brtmRoom.setRoomListener(brtmRoomListener);
        brtmRoom.setUserListener(userListener);
        chatManager = brtmRoom.getChatManager();
        if (chatManager != null) {
            chatManager.registerChatEventListener(chatEventListener);
        }
        brtmDocMgr = brtmRoom.getDocumentManager();
        brtmRoom.setDocumentListener(documentListener);

        if (brtmDocMgr != null) {
            // This default replaces any URL set earlier through setWhiteboardBackgroundImageUrl
            // each time enterRoom runs again.
            brtmDocMgr.setWhiteboardBackgroundImageUrl("https://downsdk.baijiayun.com/android/BRTM/wb2360x1630.png");
        }

        return brtmRoom != null;
    }

    /**
     * Holds every document obtained from the room here. clearDocumentList destroys each one
     * before emptying the list.
     */
    final private List<IBRTMDocument> brtmDocumentList = new ArrayList<>();
    private void clearDocumentList() {
        for (IBRTMDocument brtmDocument : brtmDocumentList) {
            brtmDocument.destroy();
        }
        brtmDocumentList.clear();
    }

    /**
     * Treats null and an empty list the same.
     */
    private static <V> boolean isEmptyList(final List<V> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Acts only on key "open_doc_id", compared without case, whose payload is the id of the
     * document to show. Other keys are ignored here but still forwarded to JS by the caller. The
     * caller enters only when brtmDocMgr and brtmRoom are non-null.
     */
    private void processBroadcastMessage(String key, JsonElement payload) {
        if (key.compareToIgnoreCase("open_doc_id") == 0) {
            String openDocId = payload.getAsString();
            if (TextUtils.isEmpty(openDocId)) {
                LogUtils.logToJs(TAG, Log.WARN, mWXSDKInstance, "onBroadcastMessageReceived but docId is empty");
                return;
            }
            // 不一定是本地 documentList 中的文档，可以是远端
            for (IBRTMDocument localDocument : brtmDocumentList) {
                if (localDocument.getDocumentId().compareToIgnoreCase(openDocId) == 0) {
                    LogUtils.logToJs(TAG, Log.INFO, mWXSDKInstance, "### Update currentDocument: " + localDocument.getDocumentId());
                    currentDocument = localDocument;
                    break;
                }
            }
            if (currentDocument != null &&
                    currentDocument.getDocumentId().compareToIgnoreCase(openDocId) == 0) {
                currentDocument.setActivated();
            } else {
                // not a local document: open it only if the document manager knows it
                if (brtmDocMgr != null) {
                    // An empty or null list means the manager does not know this id. The method
                    // then returns without switching documents or touching the view.
                    docModelList = brtmDocMgr.getDocumentList(openDocId);
                }
                if (isEmptyList(docModelList)) {
                    return;
                }

                // A fresh document is initialised with the broadcast id and kept in the list, so a
                // later broadcast of the same id reuses it and clearDocumentList destroys it.
                currentDocument = brtmRoom.obtainDocument();
                currentDocument.init(openDocId);
                brtmDocumentList.add(currentDocument);
                LogUtils.logToJs(TAG, Log.INFO, mWXSDKInstance, "### Add a document(" + currentDocument.getDocumentId() + ") to brtmDocumentList, current list size:" + brtmDocumentList.size());
            }

            // Both branches end with a non-null currentDocument, which onCurrentWhiteboardChange
            // requires.
            onCurrentWhiteboardChange();
        }
    }

    /**
     * Needs a non-null currentDocument. It empties the container and adds the document's view at
     * full size, then applies userScrollEnable, so the scroll setting follows every newly shown
     * document. With no container the view stays unattached, and onDocViewChanged adds it once a
     * container arrives.
     */
    private void onCurrentWhiteboardChange() {
        LogUtils.logToJs(TAG, Log.INFO, mWXSDKInstance, "### onCurrentWhiteboardChange, addView to container: " + currentDocument.getDocumentId() + ", current_page:" + currentDocument.getCurrentPageIndex());
        FrameLayout container = BrtmDocViewStore.getInstance().getDocViewContainer();
        if (container != null) {
            container.removeAllViews();
            container.addView(currentDocument.getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            LogUtils.logToJs(TAG, Log.ERROR, mWXSDKInstance, "!!! onCurrentWhiteboardChange, but whiteboardContainer is null");
        }
        currentDocument.setUserScrollEnable(userScrollEnable);
    }

    /**
     * Forwards room events to JS as events of the same name. The broadcast handler first lets
     * processBroadcastMessage switch documents.
     */
    private final BRTMSimpleRoomListener brtmRoomListener = new BRTMSimpleRoomListener() {
        @Override
        public void onError(BRTMError error) {
            Log.i(CB_TAG, "onError: " + error);
            if (error != null) {
                // A null error fires nothing.
                sendEvent("onError", error.getCode(), error.getMessage());
            }
        }

        @Override
        public void onRoomJoined() {
            Log.i(CB_TAG, "onRoomJoined");
            sendEvent("onRoomJoined");
        }

        @Override
        public void onLeaveRoom() {
            Log.i(CB_TAG, "onLeaveRoom");
            sendEvent("onLeaveRoom");
        }

        @Override
        public void onBroadcastMessageReceived(String key, JsonElement payload) {
            LogUtils.logToJs(CB_TAG, Log.INFO, mWXSDKInstance, "onBroadcastMessageReceived: " + key + ", " + payload);
            if (brtmDocMgr != null && brtmRoom != null) {
                processBroadcastMessage(key, payload);
            }

            // Gson serialises the payload to JSON text, so JS receives a string. A payload of
            // JsonPrimitive("abc") arrives as "\"abc\"", with the quotes.
            Gson gson = new Gson();
            String json = gson.toJson(payload);
            sendEvent("onBroadcastMessageReceived", key, json);
        }

        @Override
        public void onMessageReceived(String key, Object payload, String fromUserId) {
            Log.i(CB_TAG, "onMessageReceived: " + key + ", " + payload + ", " + fromUserId);
            // Payloads that are not JsonElement are only logged, never forwarded.
            if (payload instanceof JsonElement) {
                Gson gson = new Gson();
                String json = gson.toJson(payload);
                sendEvent("onMessageReceived", key, json, fromUserId);
            }
        }
    };

    /**
     * Only list updates, arrivals, departures and kick-outs reach JS. Auth updates, block lists
     * and search results are logged only.
     */
    private final IBRTMUserListener userListener = new IBRTMUserListener() {
        @Override
        public void onResponseUserUpdateWithAuth(IUserModel iUserModel, Map<Integer, Boolean> map) {
            Log.i(USER_CB_TAG, "onResponseUserUpdateWithAuth: " + iUserModel + ", " + map);
        }

        @Override
        public void onUserListUpdate(List<IUserModel> list) {
            Log.i(USER_CB_TAG, "onUserListUpdate: " + list);
            // 当已经登录的时候，在线用户信息有更新时，通知用户
            if (list != null && !list.isEmpty()) {
                JSONArray data = new JSONArray();
                for (IUserModel userInfo : list) {
                    data.add(BrtmDataModelConverter.userModelToJSONObject(userInfo));
                }
                sendEvent("onUserListUpdate", data);
            }
        }

        @Override
        public void onBlockUserListUpdate(List<IUserModel> list) {
            Log.i(USER_CB_TAG, "onBlockUserListUpdate: " + list);
        }

        @Override
        public void onUserIn(IUserModel iUserModel) {
            Log.i(USER_CB_TAG, "onUserIn: " + iUserModel);
            if (iUserModel != null) {
                sendEvent("onUserIn", BrtmDataModelConverter.userModelToJSONObject(iUserModel));
            }
        }

        @Override
        public void onUserOut(IUserModel iUserModel) {
            Log.i(USER_CB_TAG, "onUserOut: " + iUserModel);
            if (iUserModel != null) {
                sendEvent("onUserOut", BrtmDataModelConverter.userModelToJSONObject(iUserModel));
            }
        }

        @Override
        public void onSearchUserResult(List<IUserModel> list) {
            Log.i(USER_CB_TAG, "onSearchUserResult: " + list);
        }

        @Override
        public void onKickOut(BRTMError error) {
            Log.i(USER_CB_TAG, "onKickOut: " + error);
            if (error != null) {
                sendEvent("onKickOut", error.getCode(), error.getMessage());
            }
        }
    };

    /**
     * Each message model goes through BrtmDataModelConverter before it is sent. An empty history
     * is logged as a warning rather than sent as an empty array.
     */
    private final IBRTMChatEventListener chatEventListener = new IBRTMChatEventListener() {
        @Override
        public void onReceiveMessage(IBRTMMessageModel iBRTMMessageModel) {
            Log.i(CHAT_CB_TAG, "onReceiveMessage: " + (iBRTMMessageModel != null ? iBRTMMessageModel.getContent() : null));
            if (iBRTMMessageModel != null) {
                sendEvent("onReceiveChatMessage", BrtmDataModelConverter.messageModelToJSONObject(iBRTMMessageModel));
            } else {
                LogUtils.logToJs(CHAT_CB_TAG, Log.WARN, mWXSDKInstance, "Receive null message model");
            }
        }

        @Override
        public void onGetMessageAll(List<IBRTMMessageModel> list) {
            Log.i(CHAT_CB_TAG, "onGetMessageAll: " + (list != null ? list.size() : 0));
            if (list != null && !list.isEmpty()) {
                JSONArray data = new JSONArray();
                for (IBRTMMessageModel messageModel : list) {
                    data.add(BrtmDataModelConverter.messageModelToJSONObject(messageModel));
                }
                sendEvent("onGetAllChatMessage", data);
            } else {
                LogUtils.logToJs(CHAT_CB_TAG, Log.WARN, mWXSDKInstance, "Receive empty message list");
            }
        }
    };

    private final BRTMSimpleDocumentListener documentListener = new BRTMSimpleDocumentListener() {

        @Override
        public void onWhiteboardPageAdded() {
            // The model list is refreshed only while the shown document has id "0", the id
            // onDocumentDeleted falls back to. The event is forwarded in every case.
            if (brtmDocMgr != null && currentDocument != null && currentDocument.getDocumentId().equals("0")) {
                LogUtils.logToJs(DOC_CB_TAG, Log.INFO, mWXSDKInstance, "### onWhiteboardPageAdded: " + currentDocument.getDocumentId());
                docModelList = brtmDocMgr.getDocumentList("0");
            }
            sendEvent("onWhiteboardPageAdded");
        }

        @Override
        public void onWhiteboardPageDeleted() {
            if (brtmDocMgr != null && currentDocument != null && currentDocument.getDocumentId().equals("0")) {
                LogUtils.logToJs(DOC_CB_TAG, Log.INFO, mWXSDKInstance, "### onWhiteboardPageDeleted: " + currentDocument.getDocumentId());
                docModelList = brtmDocMgr.getDocumentList("0");
            }
            sendEvent("onWhiteboardPageDeleted");
        }

        @Override
        public void onDocumentServiceEnable(boolean enable, String message) {
            // Disabling drops currentDocument, so paging calls without a docId answer -3 and
            // onDocViewChanged adds no view. Documents stay in brtmDocumentList.
            if (!enable) {
                currentDocument = null;
            }
            Log.d(DOC_CB_TAG, "documentServiceEnable:" + enable);
            sendEvent("onDocumentServiceEnable", enable, message);
        }

        @Override
        public void onAllDocumentsReceived(BRTMResRoomDocAllModel model) {
            // model is dereferenced before any check, so it must be non-null.
            LogUtils.logToJs(DOC_CB_TAG, Log.INFO, mWXSDKInstance, "### onAllDocumentsReceived: " + model.docId);
            // Every earlier document is destroyed before the full list is rebuilt around
            // model.docId.
            clearDocumentList();
            if (brtmRoom != null && brtmDocMgr != null) {
                currentDocument = brtmRoom.obtainDocument();
                currentDocument.init(model.docId);
                brtmDocumentList.add(currentDocument);
                LogUtils.logToJs(DOC_CB_TAG, Log.INFO, mWXSDKInstance, "### Add a document(" + currentDocument.getDocumentId() + ") to brtmDocumentList, current list size:" + brtmDocumentList.size());

                docModelList = brtmDocMgr.getDocumentList(model.docId);
                onCurrentWhiteboardChange();

                // Asked after the first document is shown. If another document was opened earlier,
                // the cached "open_doc_id" broadcast comes back through onBroadcastMessageReceived
                // and switches to it.
                brtmRoom.requestBroadcastMessageCache("open_doc_id");

                sendEvent("onAllDocumentsReceived", BrtmDataModelConverter.resRoomDocAllModelToJSONObject(model));
            } else {
                LogUtils.logToJs(DOC_CB_TAG, Log.ERROR, mWXSDKInstance, "!!! onAllDocumentsReceived, but brtmRoom or brtmDocMgr is null");
            }
        }

        @Override
        public void onDocumentAdded(BRTMResRoomDocAddModel model) {
            // Only forwards the new document. A local IBRTMDocument is created later, when an
            // "open_doc_id" broadcast names it.
            if (model != null && model.doc != null) {
                LogUtils.logToJs(DOC_CB_TAG, Log.INFO, mWXSDKInstance, "### onDocumentAdded: " + model.doc.name + ", id:" + model.doc.id);
                sendEvent("onDocumentAdded", BrtmDataModelConverter.documentModelToJSONObject(model.doc));
            }
        }

        @Override
        public void onDocumentDeleted(BRTMResRoomDocDelModel model) {
            if (model == null) {
                return;
            }
            LogUtils.logToJs(DOC_CB_TAG, Log.INFO, mWXSDKInstance, "### onDocumentDeleted: " + model.docId);
            // Only deleting the shown document switches the view. The fallback is the first listed
            // document with id "0", or else a new "0" document. For example, with list [A, "0"]
            // and A shown, deleting A destroys it, leaves ["0"] and shows "0" at page 0.
            if (currentDocument != null && currentDocument.getDocumentId().equals(model.docId)) {
                currentDocument.destroy();
                brtmDocumentList.remove(currentDocument);
                LogUtils.logToJs(DOC_CB_TAG, Log.INFO, mWXSDKInstance, "### Remove a document(" + currentDocument.getDocumentId() + ") from brtmDocumentList, after remove, current list size:" + brtmDocumentList.size());
                currentDocument = null;
                for (IBRTMDocument brtmDocument0 : brtmDocumentList) {
                    if (brtmDocument0.getDocumentId().equals("0")) {
                        currentDocument = brtmDocument0;
                        break;
                    }
                }

                // if currentDocument is null, we should create a default
                if (currentDocument == null) {
                    if (brtmRoom != null) {
                        currentDocument = brtmRoom.obtainDocument();
                        currentDocument.init("0");
                        brtmDocumentList.add(currentDocument);
                        LogUtils.logToJs(DOC_CB_TAG, Log.INFO, mWXSDKInstance, "### Add a document(" + currentDocument.getDocumentId() + ") to brtmDocumentList, current list size:" + brtmDocumentList.size());
                    }
                }

                if (brtmDocMgr != null) {
                    docModelList = brtmDocMgr.getDocumentList(currentDocument.getDocumentId());
                }
                onCurrentWhiteboardChange();

                // The sync flag is applied before goToPage(0), so that call uses the current
                // setting.
                currentDocument.setPageChangeInSync(pageChangeSyncEnable);
                currentDocument.goToPage(0);
            }

            // Sent for every non-null model, whether or not the deleted document was shown.
            sendEvent("onDocumentDeleted", model.docId);
        }

        @Override
        public void onDocumentUpdated(BRTMResRoomDocUpdateModel model) {
            // model must be non-null; it is read without a check.
            LogUtils.logToJs(DOC_CB_TAG, Log.INFO, mWXSDKInstance, "### onDocumentUpdated: " + model.docId);
            sendEvent("onDocumentUpdated", model.docId, BrtmDataModelConverter.docExtraModelToJSONObject(model.docUpdateExtraModel));
        }

        @Override
        public void onPageSelected(BRTMResRoomPageChangeModel model) {
            LogUtils.logToJs(DOC_CB_TAG, Log.INFO, mWXSDKInstance, "### onPageSelected: " + model.docId + ", page:" + model.page + ", current_page:"
                    + (currentDocument != null ? currentDocument.getCurrentPageIndex() : -1));
            sendEvent("onPageSelected", BrtmDataModelConverter.roomPageChangeModelToJSONObject(model));
        }

        @Override
        public void onDocumentListChanged(String docId) {
            LogUtils.logToJs(DOC_CB_TAG, Log.INFO, mWXSDKInstance, "### onDocumentListChanged, docId: " + docId + ", current_page:"
                    + (currentDocument != null ? currentDocument.getCurrentPageIndex() : -1));
            sendEvent("onDocumentListChanged", docId);
        }

        @Override
        public void onDocumentTypeChanged(String docType) {
            LogUtils.logToJs(DOC_CB_TAG, Log.INFO, mWXSDKInstance, "### onDocumentTypeChanged: " + docType);
            // Unlike onCurrentWhiteboardChange, this path tolerates a null currentDocument by
            // leaving the container empty. It also does not re-apply userScrollEnable.
            FrameLayout container = BrtmDocViewStore.getInstance().getDocViewContainer();
            if (container != null) {
                container.removeAllViews();
                if (currentDocument != null) {
                    container.addView(currentDocument.getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                }
            } else {
                LogUtils.logToJs(TAG, Log.WARN, mWXSDKInstance, "!!! onDocumentTypeChanged, but whiteboardContainer is null");
            }

            sendEvent("onDocumentTypeChanged", docType);
        }

        @Override
        public void onSingleTapConfirmed() {
        }
    };

    /**
     * Returns -1 when params or userInfo are null, when roomId, userSig or userId is empty, or when
     * no room can be created. userName defaults to userId. A missing "role" reads as 0 through
     * getIntValue. The join outcome itself arrives later as onRoomJoined or onError events.
     */
    public void enterRoom(JSONObject enterRoomParam, JSCallback callback) {
        Log.i(TAG, "enterRoom with params: " + enterRoomParam);

        int result = -1;
        if (enterRoomParam == null) {
            sendPromiseResult(callback, result);
            return;
        }

        String roomId = enterRoomParam.getString("roomId");
        String signature = enterRoomParam.getString("userSig");
        JSONObject userInfo = enterRoomParam.getJSONObject("userInfo");
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(signature) || userInfo == null) {
            sendPromiseResult(callback, result);
            return;
        }
        String userId = userInfo.getString("userId");
        // The integer is mapped through BRTMUserRole.from; the valid values are set by the SDK.
        BRTMConstants.BRTMUserRole role = BRTMConstants.BRTMUserRole.from(userInfo.getIntValue("role"));
        String userName = userInfo.getString("userName");
        if (TextUtils.isEmpty(userId)) {
            sendPromiseResult(callback, result);
            return;
        }

        if (TextUtils.isEmpty(userName)) {
            userName = userId;
        }

        // A result of 0 means only that the join request was issued.
        if (checkBRTMRoom()) {
            BRTMUserInfo user = new BRTMUserInfo(userId, role, userName);
            BRTMConfig config = new BRTMConfig(roomId, user, signature);
            brtmRoom.joinRoomWithConfig(config);
            result = 0;
        }

        sendPromiseResult(callback, result);
    }

    /**
     * The order is: leave the room, drop the managers and currentDocument, empty the model list,
     * then destroy every document object. The callback always resolves with null.
     */
    public void exitRoom(JSCallback callback) {
        LogUtils.logToJs(TAG, Log.INFO, mWXSDKInstance, "exitRoom");

        if (brtmRoom != null) {
            brtmRoom.leaveRoom();
            brtmRoom = null;
        }
        brtmDocMgr = null;
        chatManager = null;
        currentDocument = null;
        if (docModelList != null)
            docModelList.clear();
        clearDocumentList();

        sendPromiseResult(callback);
    }

    public void enableDocumentService(JSONObject param, JSCallback callback) {
        int result = -1;
        if (param != null && brtmRoom != null) {
            // "enable" must be present, because the Boolean from getBoolean is unboxed here.
            boolean enable = param.getBoolean("enable");
            Log.i(TAG, "enableDocumentService: " + enable);
            if (enable) {
                brtmRoom.enableDocumentService();
            } else {
                brtmRoom.disableDocumentService();
            }
            result = 0;
        }

        sendPromiseResult(callback, result);
    }

    /**
     * msgContent is sent as a JSON string primitive to toUserId. A non-zero error code is both
     * returned and fired as "onError".
     */
    public void sendMessage(JSONObject param, JSCallback callback) {
        if (param != null && brtmRoom != null) {
            String key = param.getString("key");
            String msgContent = param.getString("msgContent");
            String toUserId = param.getString("toUserId");
            BRTMError error = brtmRoom.sendMessage(key, new JsonPrimitive(msgContent), toUserId);
            sendPromiseResultByBRTMError(callback, error, true);
        } else {
            sendPromiseResult(callback, -1);
        }
    }

    public void sendBroadcastMessage(JSONObject param, JSCallback callback) {
        if (param != null && brtmRoom != null) {
            String key = param.getString("key");
            String msgContent = param.getString("msgContent");
            // getBooleanValue reads a missing "withCache" as false.
            boolean withCache = param.getBooleanValue("withCache");
            BRTMError error = brtmRoom.sendBroadcastMessage(key, new JsonPrimitive(msgContent), withCache);
            sendPromiseResultByBRTMError(callback, error, true);
        } else {
            sendPromiseResult(callback, -1);
        }
    }

    public void requestBroadcastMessageCache(JSONObject params, JSCallback callback) {
        if (params != null && brtmRoom != null) {
            String cacheName = params.getString("cacheName");
            // 0 means the request was sent. Cached messages come back as
            // onBroadcastMessageReceived events.
            brtmRoom.requestBroadcastMessageCache(cacheName);
            sendPromiseResult(callback, 0);
        } else {
            sendPromiseResult(callback, -1);
        }
    }

    public void clearBroadcastMessageCache(JSONObject params, JSCallback callback) {
        if (params != null && brtmRoom != null) {
            String cacheName = params.getString("cacheName");
            brtmRoom.clearBroadcastMessageCache(cacheName);
            sendPromiseResult(callback, 0);
        } else {
            sendPromiseResult(callback, -1);
        }
    }

    /**
     * Answers true or false instead of a numeric code. Empty content, a null param or no chat
     * manager gives false.
     */
    public void sendPublicChatMessage(JSONObject param, JSCallback callback) {
        boolean result = false;
        if (param != null && chatManager != null) {
            String content = param.getString("content");
            if (!TextUtils.isEmpty(content)) {
                chatManager.sendMessage(content);
                result = true;
            }
        }
        sendPromiseResult(callback, result);
    }

    public void sendPrivateChatMessage(JSONObject param, JSCallback callback) {
        boolean result = false;
        if (param != null && chatManager != null && brtmRoom != null) {
            String toUser = param.getString("toUser");
            String content = param.getString("content");
            if (!TextUtils.isEmpty(toUser) && !TextUtils.isEmpty(content)) {
                // toUser is compared exactly with each online user's getNumber(). The first match
                // receives the message; with no match the result stays false.
                List<IUserModel> userList = brtmRoom.getOnlineUserManager().getOnlineUser();
                for (IUserModel userInfo : userList) {
                    if (userInfo.getNumber().equals(toUser)) {
                        chatManager.sendMessage(userInfo, content);
                        result = true;
                        break;
                    }
                }
            } else {
                sendPromiseResult(callback, false);
                return;
            }
        }
        sendPromiseResult(callback, result);
    }

    /**
     * New users arrive as onUserListUpdate events.
     */
    public void loadMoreUser(JSCallback callback) {
        if (brtmRoom != null) {
            brtmRoom.getOnlineUserManager().loadMoreUser();
        }
    }

    /**
     * Answers -1 for no room or an empty userId. Otherwise it returns the SDK's error code,
     * without an "onError" event.
     */
    public void kickOutUser(JSONObject param, JSCallback callback) {
        if (param == null || brtmRoom == null) {
            sendPromiseResult(callback, -1);
            return;
        }
        String kickOutUserId = param.getString("userId");
        if (TextUtils.isEmpty(kickOutUserId)) {
            sendPromiseResult(callback, -1);
            return;
        }
        BRTMError error = null;
        IBRTMOnlineUserManager userManager = brtmRoom.getOnlineUserManager();
        if (userManager != null) {
            error = userManager.requestKickOutUser(kickOutUserId);
        } else {
            error = BRTMError.getNewError(-1, "OnlineUserManager is null");
        }

        sendPromiseResultByBRTMError(callback, error, false);
    }

    /**
     * A null or empty docId returns currentDocument; otherwise the id is matched in
     * brtmDocumentList without case, and no match gives null. Each document returned gets the
     * current pageChangeSyncEnable first, so a change made by setPageChangeSyncEnable takes effect
     * on the next page call.
     */
    private IBRTMDocument getBrtmDocumentById(String docId) {
        IBRTMDocument result = null;
        if (!TextUtils.isEmpty(docId)) {
            for (IBRTMDocument brtmDocument : brtmDocumentList) {
                if (brtmDocument.getDocumentId().compareToIgnoreCase(docId) == 0) {
                    result = brtmDocument;
                    break;
                }
            }
        } else {
            result = currentDocument;
        }

        if (result != null) {
            result.setPageChangeInSync(pageChangeSyncEnable);
        }

        return result;
    }

    public void gotoPage(JSONObject param, JSCallback callback) {
        if (param != null && brtmRoom != null) {
            String docId = param.getString("docId");
            // getIntValue reads a missing "index" as 0, which goes to the first page.
            int index = param.getIntValue("index");
            // The -3 error is kept when no document matches. Callers pass notifyError false, so no
            // "onError" fires.
            BRTMError error = BRTMError.getNewError(-3, "Not found invalid BRTMDocument");
            IBRTMDocument document = getBrtmDocumentById(docId);
            if (document != null) {
                error = document.goToPage(index);
            }
            sendPromiseResultByBRTMError(callback, error, false);
        } else {
            sendPromiseResult(callback, -1);
        }
    }

    public void pageStepForward(JSONObject param, JSCallback callback) {
        if (param != null && brtmRoom != null) {
            String docId = param.getString("docId");
            BRTMError error = BRTMError.getNewError(-3, "Not found invalid BRTMDocument");
            IBRTMDocument document = getBrtmDocumentById(docId);
            if (document != null) {
                error = document.pageStepForward();
            }
            sendPromiseResultByBRTMError(callback, error, false);
        } else {
            sendPromiseResult(callback, -1);
        }
    }

    public void pageStepBackward(JSONObject param, JSCallback callback) {
        if (param != null && brtmRoom != null) {
            String docId = param.getString("docId");
            BRTMError error = BRTMError.getNewError(-3, "Not found invalid BRTMDocument");
            IBRTMDocument document = getBrtmDocumentById(docId);
            if (document != null) {
                error = document.pageStepBackward();
            }
            sendPromiseResultByBRTMError(callback, error, false);
        } else {
            sendPromiseResult(callback, -1);
        }
    }

    public void getCurrentPageIndex(JSONObject param, JSCallback callback) {
        if (param != null && brtmRoom != null) {
            String docId = param.getString("docId");
            IBRTMDocument document = getBrtmDocumentById(docId);
            if (document != null) {
                // Answers the page index itself, while a missing document gives -3 and a missing
                // param or room gives -1.
                sendPromiseResult(callback, document.getCurrentPageIndex());
            } else {
                sendPromiseResult(callback, -3);
            }
        } else {
            sendPromiseResult(callback, -1);
        }
    }

    public void getTotalPage(JSONObject param, JSCallback callback) {
        if (param != null && brtmRoom != null) {
            String docId = param.getString("docId");
            IBRTMDocument document = getBrtmDocumentById(docId);
            if (document != null) {
                sendPromiseResult(callback, document.getTotalPage());
            } else {
                sendPromiseResult(callback, -3);
            }
        } else {
            sendPromiseResult(callback, -1);
        }
    }

    public void gotoFirstPage(JSONObject param, JSCallback callback) {
        if (param != null && brtmRoom != null) {
            String docId = param.getString("docId");
            BRTMError error = BRTMError.getNewError(-3, "Not found invalid BRTMDocument");
            IBRTMDocument document = getBrtmDocumentById(docId);
            if (document != null) {
                error = document.goToPage(0);
            }
            sendPromiseResultByBRTMError(callback, error, false);
        } else {
            sendPromiseResult(callback, -1);
        }
    }

    public void gotoLastPage(JSONObject param, JSCallback callback) {
        if (param != null && brtmRoom != null) {
            String docId = param.getString("docId");
            BRTMError error = BRTMError.getNewError(-3, "Not found invalid BRTMDocument");
            IBRTMDocument document = getBrtmDocumentById(docId);
            if (document != null) {
                // The last index is total minus one. A total of 5 goes to page 4, and a total of 0
                // passes -1 on to goToPage.
                error = document.goToPage(document.getTotalPage() - 1);
            }
            sendPromiseResultByBRTMError(callback, error, false);
        } else {
            sendPromiseResult(callback, -1);
        }
    }

    /**
     * Stored only here. getBrtmDocumentById and onDocumentDeleted copy it into a document when
     * they touch it.
     */
    private boolean pageChangeSyncEnable = true;

    public void setPageChangeSyncEnable(JSONObject param, JSCallback callback) {
        if (param == null) {
            sendPromiseResult(callback, -1);
            return;
        }

        boolean enable = param.getBoolean("enable");
        LogUtils.logToJs(TAG, Log.INFO, mWXSDKInstance, "setPageChangeSyncEnable: " + enable);

        pageChangeSyncEnable = enable;
        sendPromiseResult(callback, 0);
    }

    /**
     * Applied only when onCurrentWhiteboardChange shows a document, so the document already shown
     * keeps its old setting until the next switch.
     */
    private boolean userScrollEnable = true;

    public void setUserScrollEnable(JSONObject param, JSCallback callback) {
        if (param == null) {
            sendPromiseResult(callback, -1);
            return;
        }

        boolean enable = param.getBoolean("enable");
        LogUtils.logToJs(TAG, Log.INFO, mWXSDKInstance, "userScrollEnable: " + enable);

        userScrollEnable = enable;
        sendPromiseResult(callback, 0);
    }

    public void setWhiteboardBackgroundImageUrl(JSONObject param, JSCallback callback) {
        int result = -1;
        // Needs a room that has been entered, since brtmDocMgr is set only by checkBRTMRoom, and a
        // non-empty "url".
        if (param == null || brtmDocMgr == null) {
            sendPromiseResult(callback, result);
            return;
        }

        String imageUrl = param.getString("url");
        Log.i(TAG, "setWhiteboardBackgroundImageUrl: " + imageUrl);
        if (TextUtils.isEmpty(imageUrl)) {
            sendPromiseResult(callback, result);
            return;
        }

        brtmDocMgr.setWhiteboardBackgroundImageUrl(imageUrl);
        result = 0;
        sendPromiseResult(callback, result);
    }

    public void setWhiteboardAspectRation(JSONObject param, JSCallback callback) {
        int result = -1;
        if (param == null || brtmDocMgr == null) {
            sendPromiseResult(callback, result);
            return;
        }

        // getFloatValue reads a missing "aspectRation" as 0, which is passed on to the manager
        // unchecked.
        float ration = param.getFloatValue("aspectRation");
        Log.i(TAG, "setWhiteboardAspectRation: " + ration);
        brtmDocMgr.setWhiteboardAspectRation(ration);
        result = 0;

        sendPromiseResult(callback, result);
    }

    /**
     * The view is added only to an empty new container, so a container that already holds a view
     * is left alone. When the container changes, the old one is emptied first, so the current
     * document's view can move to the new one.
     */
    @Override
    public void onDocViewChanged(FrameLayout oldContainer, FrameLayout newContainer) {
        LogUtils.logToJs(TAG, Log.INFO, mWXSDKInstance, "onDocViewChanged from " + oldContainer + " to " + newContainer);
        if (oldContainer != null && oldContainer != newContainer) {
            oldContainer.removeAllViews();
        }
        if (newContainer != null && newContainer.getChildCount() == 0 && currentDocument != null) {
            LogUtils.logToJs(TAG, Log.INFO, mWXSDKInstance, "Add current document view to new container");
            newContainer.addView(currentDocument.getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }
}
