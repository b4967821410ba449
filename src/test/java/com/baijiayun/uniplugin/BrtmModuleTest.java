/*
 * Drives BrtmModule the way JS does, through callMethod with a method name and an optional args
 * object, and checks both what reaches the callback and which global events each HostPage records.
 * Every member is a fresh module on its own page that gets an appId through sharedInstance;
 * members that enter the same room id see each other's messages, chat, presence and documents. The
 * call helper idles the main looper after each call, so posted events are recorded before any
 * assertion reads them. Teardown makes each member exit and empties the doc view store, so the
 * next test starts clean.
 */
package com.baijiayun.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.dom.AbsAttr;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The messaging module as JS drives it: each member is a module on its own host page, all in one hub. */
@RunWith(RobolectricTestRunner.class)
public class BrtmModuleTest {
    /**
     * Sentinel that tells a callback that never ran apart from one that ran with null: exitRoom
     * resolves null, while loadMoreUser never calls back at all.
     */
    private static final Object NONE = new Object();
    /**
     * Every module made by member(), joined or not, so teardown can call exitRoom on each of them.
     */
    private final List<BrtmModule> members = new ArrayList<>();

    @After
    public void exitAll() {
        for (BrtmModule m : members) {
            call(m, "exitRoom");
        }
        // Drops the singleton store's container, so a FrameLayout from a document test is not
        // reused by a later test.
        BrtmDocViewStore.getInstance().setDocViewContainer(null);
    }

    /**
     * Alternating key and value arguments, e.g. obj("userId", "u1", "role", 1) gives
     * {"userId":"u1","role":1}; an odd count throws at kv[i + 1], and a non-String key throws on
     * the cast.
     */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** A JS call through callMethod ("args" only when given); what reached the callback, or NONE. */
    private static Object call(BrtmModule m, String method, Object... args) {
        JSONObject options = obj("method", method);
        if (args.length > 0) {
            options.put("args", obj(args));
        }
        // A one-element array lets the lambda store the result; it stays NONE if the callback does
        // not run during the call or the idle.
        Object[] result = {NONE};
        m.callMethod(options, data -> result[0] = data);
        // Drains the main looper so results and events posted there arrive before this returns.
        HostPage.idle();
        return result[0];
    }

    /**
     * Casting to Number accepts any boxed numeric result; NONE throws ClassCastException and null
     * throws NullPointerException here.
     */
    private static int code(Object result) {
        return ((Number) result).intValue();
    }

    private static HostPage page(BrtmModule m) {
        // HostPage.module sets mWXSDKInstance to the page itself, so this cast holds for every
        // member.
        return (HostPage) m.mWXSDKInstance;
    }

    private static int count(BrtmModule m, String event) {
        return Collections.frequency(page(m).names, event);
    }

    /**
     * The first argument of the newest event of that name; it throws if no such event was
     * recorded, because last returns null.
     */
    private static JSONObject last(BrtmModule m, String event) {
        return (JSONObject) page(m).last(event).get(0);
    }

    /**
     * The module gets its appId through sharedInstance before any callMethod.
     */
    private BrtmModule member() throws Exception {
        BrtmModule m = new HostPage().module(BrtmModule.class);
        m.sharedInstance(obj("appId", "bt-app"));
        members.add(m);
        return m;
    }

    private static Object enter(BrtmModule m, String room, JSONObject userInfo) {
        return call(m, "enterRoom", "roomId", room, "userSig", "sig", "userInfo", userInfo);
    }

    /**
     * Asserts exactly one onRoomJoined, so it only fits a fresh member.
     */
    private BrtmModule join(String room, JSONObject userInfo) throws Exception {
        BrtmModule m = member();
        assertEquals(0, code(enter(m, room, userInfo)));
        assertEquals(1, count(m, "onRoomJoined"));
        return m;
    }

    /**
     * The name is derived from the id: "A" becomes "A-name".
     */
    private BrtmModule join(String room, String userId, int role) throws Exception {
        return join(room, obj("userId", userId, "role", role, "userName", userId + "-name"));
    }

    @Test
    public void enterRoomExitRoomAndDestroySharedInstance() throws Exception {
        BrtmModule m = member();
        JSONObject user = obj("userId", "u1", "role", 1);
        // Each of the three refusals lacks one required input: a roomId, then a userSig, then a
        // userId inside userInfo.
        assertEquals(-1, code(call(m, "enterRoom", "userSig", "sig", "userInfo", user)));
        assertEquals(-1, code(call(m, "enterRoom", "roomId", "bt-enter", "userInfo", user)));
        assertEquals(-1, code(enter(m, "bt-enter", obj("userName", "n"))));
        assertEquals(0, count(m, "onRoomJoined"));

        assertEquals(0, code(enter(m, "bt-enter", user)));
        assertEquals(1, count(m, "onRoomJoined"));
        // exitRoom resolves null, which is not NONE, so its callback did run.
        assertNull(call(m, "exitRoom"));
        assertEquals(1, count(m, "onLeaveRoom"));

        // exitRoom really left: the same user joins again, then destroySharedInstance leaves as well
        assertEquals(0, code(enter(m, "bt-enter", user)));
        assertEquals(2, count(m, "onRoomJoined"));
        // It is called directly rather than through call, so the looper is idled by hand.
        m.destroySharedInstance();
        HostPage.idle();
        assertEquals(2, count(m, "onLeaveRoom"));
        // Entering again after destroySharedInstance succeeds without a new sharedInstance call.
        assertEquals(0, code(enter(m, "bt-enter", user)));
        assertEquals(3, count(m, "onRoomJoined"));
        assertEquals(0, count(m, "onError"));
    }

    @Test
    public void messagesReachTheirTargetsAndTheCacheReplaysToTheAsker() throws Exception {
        BrtmModule a = join("bt-msg", "A", 1);
        BrtmModule b = join("bt-msg", "B", 0);

        assertEquals(0, code(call(a, "sendMessage", "key", "k", "msgContent", "hi", "toUserId", "B")));
        // The arguments are key, content and sender id; the content arrives JSON-encoded, so hi is
        // received as "hi" with quotes.
        assertEquals(Arrays.asList("k", "\"hi\"", "A"), page(b).last("onMessageReceived"));
        assertEquals(0, count(a, "onMessageReceived"));
        // An unknown target is both returned and raised as onError with 1003.
        assertEquals(1003, code(call(a, "sendMessage", "key", "k", "msgContent", "hi", "toUserId", "nobody")));
        assertEquals(1003, code(page(a).last("onError").get(0)));

        // A broadcast also reaches its sender, and withCache keeps it under its key for later
        // requests.
        assertEquals(0, code(call(a, "sendBroadcastMessage", "key", "notice", "msgContent", "x", "withCache", true)));
        assertEquals(Arrays.asList("notice", "\"x\""), page(a).last("onBroadcastMessageReceived"));
        assertEquals(Arrays.asList("notice", "\"x\""), page(b).last("onBroadcastMessageReceived"));
        // The replay goes only to the asker: B now has 2 broadcasts, while A keeps 1.
        assertEquals(0, code(call(b, "requestBroadcastMessageCache", "cacheName", "notice")));
        assertEquals(2, count(b, "onBroadcastMessageReceived"));
        assertEquals(1, count(a, "onBroadcastMessageReceived"));
        assertEquals(0, code(call(a, "clearBroadcastMessageCache", "cacheName", "notice")));
        // After the cache is cleared, a request still resolves 0 but delivers nothing.
        assertEquals(0, code(call(b, "requestBroadcastMessageCache", "cacheName", "notice")));
        assertEquals(2, count(b, "onBroadcastMessageReceived"));
    }

    @Test
    public void publicChatGoesToAllAndIntoHistoryPrivateChatToBothEnds() throws Exception {
        BrtmModule a = join("bt-chat", "A", 1);
        BrtmModule b = join("bt-chat", "B", 0);

        // Chat sends resolve a boolean rather than a numeric code.
        assertEquals(true, call(a, "sendPublicChatMessage", "content", "hello"));
        JSONObject pub = last(b, "onReceiveChatMessage");
        assertEquals("hello", pub.getString("content"));
        assertFalse(pub.getBooleanValue("isPrivate"));
        assertEquals("A", pub.getJSONObject("fromUser").getString("userId"));
        assertNull(pub.get("toUser"));
        // The sender also receives its own public chat message.
        assertEquals(1, count(a, "onReceiveChatMessage"));

        assertEquals(true, call(b, "sendPrivateChatMessage", "toUser", "A", "content", "psst"));
        JSONObject priv = last(a, "onReceiveChatMessage");
        assertEquals("psst", priv.getString("content"));
        assertTrue(priv.getBooleanValue("isPrivate"));
        assertEquals("B", priv.getJSONObject("fromUser").getString("userId"));
        assertEquals("A", priv.getJSONObject("toUser").getString("userId"));
        // B's count of 2 is the public message plus its own private one, so a private message
        // reaches both ends.
        assertEquals(2, count(b, "onReceiveChatMessage"));

        // what is refused resolves false and sends nothing
        assertEquals(false, call(b, "sendPrivateChatMessage", "toUser", "nobody", "content", "x"));
        assertEquals(false, call(b, "sendPrivateChatMessage", "toUser", "A", "content", ""));
        assertEquals(false, call(a, "sendPublicChatMessage", "content", ""));
        assertEquals(2, count(a, "onReceiveChatMessage"));

        // a late joiner gets the public history, not the private message
        BrtmModule c = join("bt-chat", "C", 0);
        // A member who joins later is sent the history as one onGetAllChatMessage event on
        // joining.
        JSONArray history = (JSONArray) page(c).last("onGetAllChatMessage").get(0);
        assertEquals(1, history.size());
        assertEquals("hello", history.getJSONObject(0).getString("content"));
        assertEquals(0, count(c, "onReceiveChatMessage"));
    }

    @Test
    public void usersComeGoAreListedAndOnlyATeacherKicks() throws Exception {
        BrtmModule a = join("bt-users", "A", 1);
        // B joins with only a userId, so its role and name take defaults.
        BrtmModule b = join("bt-users", obj("userId", "B"));

        // no role reads as student, no name as the user id
        JSONObject in = last(a, "onUserIn");
        assertEquals("B", in.getString("userId"));
        assertEquals("B", in.getString("userName"));
        assertEquals(0, in.getIntValue("role"));
        assertNull(call(b, "exitRoom"));
        assertEquals("B", last(a, "onUserOut").getString("userId"));
        // Rejoining with the same id raises a second onUserIn at A.
        assertEquals(0, code(enter(b, "bt-users", obj("userId", "B"))));
        assertEquals(2, count(a, "onUserIn"));

        // loadMoreUser never calls back; the list arrives as an onUserListUpdate event, in join
        // order.
        assertSame(NONE, call(a, "loadMoreUser"));
        JSONArray users = (JSONArray) page(a).last("onUserListUpdate").get(0);
        assertEquals(2, users.size());
        assertEquals("A", users.getJSONObject(0).getString("userId"));
        assertEquals(1, users.getJSONObject(0).getIntValue("role"));
        assertEquals("B", users.getJSONObject(1).getString("userId"));

        // refusals are returned, not raised as onError
        assertEquals(1004, code(call(b, "kickOutUser", "userId", "A")));
        assertEquals(1003, code(call(a, "kickOutUser", "userId", "nobody")));
        assertEquals(-1, code(call(a, "kickOutUser", "userId", "")));
        assertEquals(0, count(a, "onError") + count(b, "onError"));

        assertEquals(0, code(call(a, "kickOutUser", "userId", "B")));
        // The kicked member receives onKickOut with 1006; A's second onUserOut follows the earlier
        // exitRoom.
        assertEquals(1006, code(page(b).last("onKickOut").get(0)));
        assertEquals(2, count(a, "onUserOut"));
        assertEquals(0, count(a, "onKickOut"));
    }

    /**
     * The box must hold exactly one child, a TextView; the method returns its text.
     */
    private static String shown(FrameLayout box) {
        assertEquals(1, box.getChildCount());
        return ((TextView) box.getChildAt(0)).getText().toString();
    }

    @Test
    public void documentsOpenSwitchMovePagesAndTakeSettings() throws Exception {
        BrtmModule a = join("bt-docs", "A", 1);
        BrtmModule b = join("bt-docs", "B", 0);
        // The component lives on B's page; createView gives the box that the current document is
        // drawn into.
        BrtmDocViewComponent component = new BrtmDocViewComponent(page(b), new AbsVContainer(),
                new AbsComponentData(new AbsAttr()));
        FrameLayout box = component.createView();

        assertEquals(0, code(call(b, "enableDocumentService", "enable", true)));
        assertEquals(true, page(b).last("onDocumentServiceEnable").get(0));
        JSONObject all = last(b, "onAllDocumentsReceived");
        assertEquals("0", all.getString("docId"));
        assertEquals("0", all.getJSONArray("docList").getJSONObject(0).getString("id"));
        assertEquals("101", all.getJSONArray("docList").getJSONObject(1).getString("id"));
        // Turning documents on makes document "0" current, and its text starts the box.
        assertTrue(shown(box).startsWith("document 0\n"));

        // the teacher opens a document for all; a member who turns documents on later finds it in the cache
        assertEquals(0, code(call(a, "sendBroadcastMessage", "key", "open_doc_id", "msgContent", "101", "withCache", true)));
        assertTrue(shown(box).startsWith("document 101\n"));
        // the page is left and shown again: the current document moves to the new component's container
        component.destroy();
        box = new BrtmDocViewComponent(page(b), new AbsVContainer(), new AbsComponentData(new AbsAttr())).createView();
        assertTrue(shown(box).startsWith("document 101\n"));
        // An empty docId means the current document; 101 has 4 pages.
        assertEquals(4, code(call(b, "getTotalPage", "docId", "")));
        // A turns documents on only now and finds 101 through the cache, also with 4 pages.
        assertEquals(0, code(call(a, "enableDocumentService", "enable", true)));
        assertEquals(4, code(call(a, "getTotalPage", "docId", "")));

        // moves in sync reach every member
        assertEquals(0, code(call(b, "gotoPage", "docId", "101", "index", 2)));
        // A sees the move with pageId 3, while B's event carries page 2, the index that was
        // passed.
        assertEquals(3, last(a, "onPageSelected").getIntValue("pageId"));
        assertEquals(2, last(b, "onPageSelected").getIntValue("page"));
        assertEquals(2, code(call(a, "getCurrentPageIndex", "docId", "")));
        // Stepping forward from index 2 reaches 3; stepping again past the end gives 1005, as does
        // stepping back from the first page.
        assertEquals(0, code(call(b, "pageStepForward", "docId", "")));
        assertEquals(1005, code(call(b, "pageStepForward", "docId", "")));
        assertEquals(0, code(call(b, "gotoFirstPage", "docId", "101")));
        assertEquals(1005, code(call(b, "pageStepBackward", "docId", "")));
        assertEquals(0, code(call(b, "gotoLastPage", "docId", "")));
        assertEquals(3, last(a, "onPageSelected").getIntValue("page"));

        // An unknown docId gives -3 for moves and queries alike.
        assertEquals(-3, code(call(b, "gotoPage", "docId", "999", "index", 0)));
        assertEquals(-3, code(call(b, "getCurrentPageIndex", "docId", "999")));
        assertEquals(-3, code(call(b, "getTotalPage", "docId", "999")));

        // out of sync only the mover moves
        assertEquals(0, code(call(b, "setPageChangeSyncEnable", "enable", false)));
        assertEquals(0, code(call(b, "gotoPage", "docId", "", "index", 1)));
        assertEquals(1, code(call(b, "getCurrentPageIndex", "docId", "")));
        // With sync off, B is at 1 while A stays at 3.
        assertEquals(3, code(call(a, "getCurrentPageIndex", "docId", "")));

        // the scroll setting reaches the next document shown (B, joined last, fills the shared box last)
        assertEquals(0, code(call(b, "setUserScrollEnable", "enable", false)));
        // Document "0" has a single page, and its view in the box is disabled by the earlier
        // scroll setting.
        assertEquals(0, code(call(a, "sendBroadcastMessage", "key", "open_doc_id", "msgContent", "0", "withCache", false)));
        assertEquals(1, code(call(b, "getTotalPage", "docId", "")));
        assertFalse(box.getChildAt(0).isEnabled());

        // An empty url is refused with -1; a non-empty one is accepted.
        assertEquals(-1, code(call(b, "setWhiteboardBackgroundImageUrl", "url", "")));
        assertEquals(0, code(call(b, "setWhiteboardBackgroundImageUrl", "url", "https://example.invalid/bg.png")));
        assertEquals(0, code(call(b, "setWhiteboardAspectRation", "aspectRation", 1.5f)));

        // documents off and on again while the teacher moves a page: the move arrives before a document is current
        int moves = count(b, "onPageSelected");
        // None of the three calls idles, so they queue up and run in order: disable, A's move,
        // then enable, during the one idle below.
        b.callMethod(obj("method", "enableDocumentService", "args", obj("enable", false)), data -> { });
        a.callMethod(obj("method", "gotoPage", "args", obj("docId", "", "index", 0)), data -> { });
        b.callMethod(obj("method", "enableDocumentService", "args", obj("enable", true)), data -> { });
        HostPage.idle();
        // B still counts the move once, and the re-enable sends the document list a second time.
        assertEquals(moves + 1, count(b, "onPageSelected"));
        assertEquals(2, count(b, "onAllDocumentsReceived"));
    }

    @Test
    public void callsThatCannotBeServedResolveMinusOneOrFalseOrNothing() throws Exception {
        BrtmModule m = member();
        // Without entering a room, each of these resolves -1; docId is passed only so that "args"
        // is present.
        for (String method : new String[] {"sendMessage", "sendBroadcastMessage", "requestBroadcastMessageCache",
                "clearBroadcastMessageCache", "enableDocumentService", "kickOutUser", "gotoPage", "getTotalPage",
                "setWhiteboardBackgroundImageUrl", "setWhiteboardAspectRation"}) {
            assertEquals(method, -1, code(call(m, method, "docId", "0")));
        }
        assertEquals(false, call(m, "sendPublicChatMessage", "content", "hi"));
        assertEquals(false, call(m, "sendPrivateChatMessage", "toUser", "A", "content", "hi"));
        // loadMoreUser still never calls back, even outside a room.
        assertSame(NONE, call(m, "loadMoreUser"));
        // without "args" only a callback-only method is found; an unknown name resolves -1
        assertEquals(-1, code(call(m, "sendMessage")));
        assertEquals(-1, code(call(m, "noSuchMethod", "a", 1)));

        // a destroyed page gets neither events nor results
        BrtmModule a = join("bt-gone", "A", 1);
        BrtmModule b = join("bt-gone", "B", 0);
        // isDestroy now reports true for B's page.
        page(b).destroyed = true;
        int events = page(b).names.size();
        // B's own call gets no callback and records no event.
        assertSame(NONE, call(b, "sendBroadcastMessage", "key", "k", "msgContent", "x", "withCache", false));
        // A's send to B still resolves 0, yet B's page records nothing; the broadcast is counted
        // only at A.
        assertEquals(0, code(call(a, "sendMessage", "key", "k", "msgContent", "hi", "toUserId", "B")));
        assertEquals(events, page(b).names.size());
        assertEquals(1, count(a, "onBroadcastMessageReceived"));
    }
}
