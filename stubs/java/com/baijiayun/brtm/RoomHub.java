// Replaces the room messaging server: an in-process hub of rooms by id with their members, broadcast cache, chat history and documents.
package com.baijiayun.brtm;

import com.baijiayun.brtm.models.chatresponse.IBRTMMessageModel;
import com.baijiayun.brtm.models.doc.BRTMDocumentModel;
import com.baijiayun.brtm.models.imodels.IUserModel;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rooms live in one static map: the first entry creates a room and removing its last member drops
 * it, so a later entrant starts with a fresh cache, history, documents and pages. Each room reads
 * its documents from room_documents.json beside this class, rethrowing read errors unchecked. A
 * document's page defaults to 0, a page id falls back to the page index past the end of the id
 * list, and message ids count from 1 per room.
 */
final class RoomHub {
    static final int ERR_JOIN = 1001;
    static final int ERR_NOT_IN_ROOM = 1002;
    static final int ERR_UNKNOWN_USER = 1003;
    static final int ERR_NO_PERMISSION = 1004;
    static final int ERR_PAGE_RANGE = 1005;
    static final int ERR_KICKED_OUT = 1006;

    private static final Map<String, Room> rooms = new HashMap<>();

    private RoomHub() {
    }

    /** Adds a member, opening the room when it has none; null when the user id is already in the room. */
    static Room enter(String roomId, String userId, RoomClient client) {
        Room room = rooms.get(roomId);
        if (room == null) {
            room = new Room(roomId);
            rooms.put(roomId, room);
        }
        if (room.members.containsKey(userId)) {
            return null;
        }
        room.members.put(userId, client);
        return room;
    }

    /** Removes a member; a room is closed when its last member is gone. */
    static void remove(Room room, String userId) {
        room.members.remove(userId);
        if (room.members.isEmpty()) {
            rooms.remove(room.id);
        }
    }

    /** The documents a room holds from its start: the whiteboard "0" and what was uploaded before class. */
    private static List<BRTMDocumentModel> loadDocuments() {
        try (Reader reader = new InputStreamReader(RoomHub.class.getResourceAsStream("room_documents.json"), StandardCharsets.UTF_8)) {
            return new ArrayList<>(Arrays.asList(new Gson().fromJson(reader, BRTMDocumentModel[].class)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static final class Room {
        final String id;
        final Map<String, RoomClient> members = new LinkedHashMap<>();
        final Map<String, JsonElement> broadcastCache = new HashMap<>();
        final List<IBRTMMessageModel> chatHistory = new ArrayList<>();
        final List<BRTMDocumentModel> documents = loadDocuments();
        final Map<String, Integer> pages = new HashMap<>();
        String currentDocId = "0";
        private int messageCount;

        Room(String id) {
            this.id = id;
        }

        BRTMDocumentModel document(String docId) {
            for (BRTMDocumentModel doc : documents) {
                if (doc.id.equals(docId)) {
                    return doc;
                }
            }
            return null;
        }

        int pageCount(String docId) {
            BRTMDocumentModel doc = document(docId);
            return doc == null || doc.pageList == null ? 0 : doc.pageList.size();
        }

        int page(String docId) {
            Integer page = pages.get(docId);
            return page == null ? 0 : page;
        }

        int pageId(String docId, int page) {
            BRTMDocumentModel doc = document(docId);
            List<Integer> ids = doc == null || doc.pageInfoModel == null ? null : doc.pageInfoModel.pageIds;
            return ids != null && page < ids.size() ? ids.get(page) : page;
        }

        IBRTMMessageModel newMessage(IUserModel from, IUserModel to, String content) {
            return new Message(String.valueOf(++messageCount), content, from, to);
        }
    }

    static final class Message implements IBRTMMessageModel {
        private final String id;
        private final String content;
        private final Date timestamp = new Date();
        private final IUserModel from;
        private final IUserModel to;

        Message(String id, String content, IUserModel from, IUserModel to) {
            this.id = id;
            this.content = content;
            this.from = from;
            this.to = to;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getContent() {
            return content;
        }

        @Override
        public Date getTimestamp() {
            return timestamp;
        }

        @Override
        public boolean isPrivateChat() {
            return to != null;
        }

        @Override
        public IUserModel getFrom() {
            return from;
        }

        @Override
        public IUserModel getToUser() {
            return to;
        }
    }
}
