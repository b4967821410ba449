// Replaces the room messaging SDK's room client: one member's connection to the in-process RoomHub, answering on the main looper.
package com.baijiayun.brtm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baijiayun.brtm.context.BRTMConstants;
import com.baijiayun.brtm.context.BRTMError;
import com.baijiayun.brtm.listener.IBRTMUserListener;
import com.baijiayun.brtm.listener.defalutImpl.BRTMSimpleDocumentListener;
import com.baijiayun.brtm.listener.defalutImpl.BRTMSimpleRoomListener;
import com.baijiayun.brtm.models.BRTMConfig;
import com.baijiayun.brtm.models.BRTMUserInfo;
import com.baijiayun.brtm.models.chatresponse.IBRTMMessageModel;
import com.baijiayun.brtm.models.doc.BRTMDocModel;
import com.baijiayun.brtm.models.doc.BRTMDocumentModel;
import com.baijiayun.brtm.models.doc.BRTMResRoomPageChangeModel;
import com.baijiayun.brtm.models.imodels.IUserModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocAllModel;
import com.baijiayun.brtm.viewmodels.interfaces.IBRTMChatEventListener;
import com.baijiayun.brtm.viewmodels.interfaces.IBRTMChatManager;
import com.baijiayun.brtm.viewmodels.interfaces.IBRTMDocumentManager;
import com.baijiayun.brtm.viewmodels.interfaces.IBRTMOnlineUserManager;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

final class RoomClient implements IBRTMRoom, IBRTMChatManager, IBRTMDocumentManager, IBRTMOnlineUserManager {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<RoomDocument> documents = new ArrayList<>();
    private BRTMSimpleRoomListener roomListener = new BRTMSimpleRoomListener();
    private BRTMSimpleDocumentListener documentListener = new BRTMSimpleDocumentListener();
    private IBRTMUserListener userListener;
    private IBRTMChatEventListener chatListener;
    private RoomHub.Room room;
    private BRTMUserInfo user;
    private boolean documentServiceEnabled;
    private String whiteboardBackgroundUrl;
    private float whiteboardAspectRatio;

    RoomClient(Context context) {
        this.context = context;
    }

    Context getContext() {
        return context;
    }

    private void post(Runnable answer) {
        handler.post(answer);
    }

    private static BRTMError notInRoom() {
        return BRTMError.getNewError(RoomHub.ERR_NOT_IN_ROOM, "not in a room");
    }

    private BRTMError unknownUser(String userId) {
        return BRTMError.getNewError(RoomHub.ERR_UNKNOWN_USER, "user " + userId + " is not in room " + room.id);
    }

    @Override
    public void setRoomListener(BRTMSimpleRoomListener listener) {
        roomListener = listener;
    }

    @Override
    public void setUserListener(IBRTMUserListener listener) {
        userListener = listener;
    }

    @Override
    public void setDocumentListener(BRTMSimpleDocumentListener listener) {
        documentListener = listener;
    }

    @Override
    public void registerChatEventListener(IBRTMChatEventListener listener) {
        chatListener = listener;
    }

    @Override
    public IBRTMChatManager getChatManager() {
        return this;
    }

    @Override
    public IBRTMDocumentManager getDocumentManager() {
        return this;
    }

    @Override
    public IBRTMOnlineUserManager getOnlineUserManager() {
        return this;
    }

    // ---- members

    @Override
    public void joinRoomWithConfig(BRTMConfig config) {
        BRTMLogger.log("join room " + config.roomId + " as " + config.user);
        String reason = null;
        if (TextUtils.isEmpty(BRTMRoom.appId)) {
            reason = "app id is not set";
        } else if (TextUtils.isEmpty(config.signature)) {
            reason = "signature is empty";
        } else if (room != null) {
            reason = "already in room " + room.id;
        } else if ((room = RoomHub.enter(config.roomId, config.user.getUserId(), this)) == null) {
            reason = "user " + config.user.getUserId() + " is already in room " + config.roomId;
        }
        if (reason != null) {
            BRTMError error = BRTMError.getNewError(RoomHub.ERR_JOIN, reason);
            post(() -> roomListener.onError(error));
            return;
        }
        user = config.user;
        BRTMUserInfo joined = user;
        for (RoomClient member : room.members.values()) {
            if (member != this) {
                member.post(() -> {
                    if (member.userListener != null) {
                        member.userListener.onUserIn(joined);
                    }
                });
            }
        }
        List<IBRTMMessageModel> history = new ArrayList<>(room.chatHistory);
        post(() -> roomListener.onRoomJoined());
        post(() -> {
            if (chatListener != null) {
                chatListener.onGetMessageAll(history);
            }
        });
    }

    @Override
    public void leaveRoom() {
        if (room == null) {
            return;
        }
        BRTMLogger.log("leave room " + room.id + " as " + user);
        RoomHub.Room left = room;
        quit();
        announceUserOut(left, user);
        post(() -> roomListener.onLeaveRoom());
    }

    private void quit() {
        RoomHub.remove(room, user.getUserId());
        room = null;
        documentServiceEnabled = false;
    }

    private static void announceUserOut(RoomHub.Room room, IUserModel gone) {
        for (RoomClient member : room.members.values()) {
            member.post(() -> {
                if (member.userListener != null) {
                    member.userListener.onUserOut(gone);
                }
            });
        }
    }

    @Override
    public List<IUserModel> getOnlineUser() {
        List<IUserModel> users = new ArrayList<>();
        if (room != null) {
            for (RoomClient member : room.members.values()) {
                users.add(member.user);
            }
        }
        return users;
    }

    @Override
    public void loadMoreUser() {
        List<IUserModel> users = getOnlineUser();
        post(() -> {
            if (userListener != null) {
                userListener.onUserListUpdate(users);
            }
        });
    }

    @Override
    public BRTMError requestKickOutUser(String userId) {
        if (room == null) {
            return notInRoom();
        }
        if (user.getRole() != BRTMConstants.BRTMUserRole.TEACHER) {
            return BRTMError.getNewError(RoomHub.ERR_NO_PERMISSION, "only a teacher may kick out users");
        }
        RoomClient target = room.members.get(userId);
        if (target == null) {
            return unknownUser(userId);
        }
        RoomHub.Room from = room;
        target.quit();
        BRTMError notice = BRTMError.getNewError(RoomHub.ERR_KICKED_OUT, "kicked out of room " + from.id + " by " + user.getUserId());
        target.post(() -> {
            if (target.userListener != null) {
                target.userListener.onKickOut(notice);
            }
        });
        announceUserOut(from, target.user);
        return null;
    }

    // ---- signalling messages

    @Override
    public BRTMError sendMessage(String key, JsonElement payload, String toUserId) {
        if (room == null) {
            return notInRoom();
        }
        RoomClient to = room.members.get(toUserId);
        if (to == null) {
            return unknownUser(toUserId);
        }
        String from = user.getUserId();
        to.post(() -> to.roomListener.onMessageReceived(key, payload, from));
        return null;
    }

    @Override
    public BRTMError sendBroadcastMessage(String key, JsonElement payload, boolean withCache) {
        if (room == null) {
            return notInRoom();
        }
        if (withCache) {
            room.broadcastCache.put(key, payload);
        }
        for (RoomClient member : room.members.values()) {
            member.post(() -> member.roomListener.onBroadcastMessageReceived(key, payload));
        }
        return null;
    }

    @Override
    public void requestBroadcastMessageCache(String key) {
        JsonElement payload = room == null ? null : room.broadcastCache.get(key);
        if (payload != null) {
            post(() -> roomListener.onBroadcastMessageReceived(key, payload));
        }
    }

    @Override
    public void clearBroadcastMessageCache(String key) {
        if (room != null) {
            room.broadcastCache.remove(key);
        }
    }

    // ---- chat: public messages go to every member and into the history, private ones to both ends only

    @Override
    public void sendMessage(String content) {
        if (room == null) {
            return;
        }
        IBRTMMessageModel message = room.newMessage(user, null, content);
        room.chatHistory.add(message);
        for (RoomClient member : room.members.values()) {
            member.postChat(message);
        }
    }

    @Override
    public void sendMessage(IUserModel toUser, String content) {
        if (room == null) {
            return;
        }
        IBRTMMessageModel message = room.newMessage(user, toUser, content);
        postChat(message);
        RoomClient to = room.members.get(toUser.getUserId());
        if (to != null && to != this) {
            to.postChat(message);
        }
    }

    private void postChat(IBRTMMessageModel message) {
        post(() -> {
            if (chatListener != null) {
                chatListener.onReceiveMessage(message);
            }
        });
    }

    // ---- documents

    @Override
    public void enableDocumentService() {
        if (room == null) {
            post(() -> documentListener.onDocumentServiceEnable(false, "not in a room"));
            return;
        }
        documentServiceEnabled = true;
        String docId = room.currentDocId;
        int page = room.page(docId);
        BRTMResRoomDocAllModel all = new BRTMResRoomDocAllModel(docId, page, 0, room.pageId(docId, page), new ArrayList<>(room.documents));
        post(() -> documentListener.onDocumentServiceEnable(true, "enabled"));
        post(() -> documentListener.onAllDocumentsReceived(all));
    }

    @Override
    public void disableDocumentService() {
        documentServiceEnabled = false;
        post(() -> documentListener.onDocumentServiceEnable(false, "disabled"));
    }

    @Override
    public IBRTMDocument obtainDocument() {
        RoomDocument document = new RoomDocument(this);
        documents.add(document);
        return document;
    }

    void forget(RoomDocument document) {
        documents.remove(document);
    }

    int roomPage(String docId) {
        return room == null ? 0 : room.page(docId);
    }

    int pageCount(String docId) {
        return room == null ? 0 : room.pageCount(docId);
    }

    /** The whiteboard's pages take this client's background image and aspect ratio (width / height). */
    @Override
    public List<BRTMDocModel> getDocumentList(String docId) {
        List<BRTMDocModel> pages = new ArrayList<>();
        BRTMDocumentModel doc = room == null ? null : room.document(docId);
        if (doc == null || doc.pageList == null) {
            return pages;
        }
        boolean whiteboard = "0".equals(docId);
        for (int i = 0; i < doc.pageList.size(); i++) {
            BRTMDocumentModel.PageListItem item = doc.pageList.get(i);
            String url = whiteboard && whiteboardBackgroundUrl != null ? whiteboardBackgroundUrl : item.url;
            int height = whiteboard && whiteboardAspectRatio > 0 ? Math.round(item.width / whiteboardAspectRatio) : item.height;
            pages.add(new BRTMDocModel(docId, i, url, item.width, height));
        }
        return pages;
    }

    @Override
    public void setWhiteboardBackgroundImageUrl(String url) {
        whiteboardBackgroundUrl = url;
    }

    @Override
    public void setWhiteboardAspectRation(float ratio) {
        whiteboardAspectRatio = ratio;
    }

    /**
     * A move in sync becomes the room's page of that document: every member's copies follow and every
     * member with the document service on hears onPageSelected. Otherwise only the mover's copy moves.
     */
    BRTMError movePage(RoomDocument document, int page, boolean inSync) {
        if (room == null) {
            return notInRoom();
        }
        String docId = document.getDocumentId();
        int total = room.pageCount(docId);
        if (page < 0 || page >= total) {
            return BRTMError.getNewError(RoomHub.ERR_PAGE_RANGE, "page " + page + " is out of range [0, " + total + ") of document " + docId);
        }
        document.showPage(page);
        BRTMResRoomPageChangeModel change = new BRTMResRoomPageChangeModel(docId, page, 0, room.pageId(docId, page));
        if (!inSync) {
            postPageSelected(change);
            return null;
        }
        room.pages.put(docId, page);
        room.currentDocId = docId;
        for (RoomClient member : room.members.values()) {
            for (RoomDocument copy : member.documents) {
                if (copy.getDocumentId().equals(docId)) {
                    copy.showPage(page);
                }
            }
            member.postPageSelected(change);
        }
        return null;
    }

    private void postPageSelected(BRTMResRoomPageChangeModel change) {
        post(() -> {
            if (documentServiceEnabled) {
                documentListener.onPageSelected(change);
            }
        });
    }
}
