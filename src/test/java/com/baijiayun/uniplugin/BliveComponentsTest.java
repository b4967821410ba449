/*
 * Builds each view component on a HostPage with attributes given as key-value pairs and checks
 * which FrameLayout it creates. A component with the same viewId gets the same view back,
 * destroying a component removes its store entry, and a view a module made earlier, for a preview,
 * a remote user, a mix stream or a document, is the one its component shows. Both stores are
 * singletons, so the @After method empties them after each test.
 */
package com.baijiayun.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.baijiayun.uniplugin.blive.BliveModule;

import io.dcloud.feature.uniapp.dom.AbsAttr;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The five view components: host views kept in and shared through the view stores. */
@RunWith(RobolectricTestRunner.class)
public class BliveComponentsTest {
    /**
     * A process-wide singleton, so its entries outlive a test unless clearStores empties them.
     */
    private final BliveUniAppViewStore store = BliveUniAppViewStore.getInstance();
    private HostPage page;

    @Before
    public void setUp() {
        page = new HostPage();
    }

    @After
    public void clearStores() {
        store.clearAll();
        BrtmDocViewStore.getInstance().setDocViewContainer(null);
    }

    @Test
    public void componentsShareHostViewsByIdAndDestroyClearsThem() {
        BliveLocalViewComponent local = new BliveLocalViewComponent(page, new AbsVContainer(), data());
        FrameLayout localView = local.createView();
        // A second local component returns the very same FrameLayout, since the store holds one
        // local view.
        assertSame(localView, new BliveLocalViewComponent(page, new AbsVContainer(), data()).createView());
        assertSame(localView, store.getLocalView().getView());

        BliveScreenViewComponent screen = new BliveScreenViewComponent(page, new AbsVContainer(), data());
        FrameLayout screenView = screen.createView();
        assertSame(screenView, new BliveScreenViewComponent(page, new AbsVContainer(), data()).createView());
        assertSame(screenView, store.getLocalScreenShareView().getView());

        // viewId comes before userId / mixStreamId.
        BliveRemoteViewComponent remote = new BliveRemoteViewComponent(page, new AbsVContainer(), data("viewId", "v1"));
        FrameLayout remoteView = remote.createView();
        // This component also names userId "bob", yet it gets the "v1" view because viewId is
        // checked first.
        assertSame(remoteView, new BliveRemoteViewComponent(page, new AbsVContainer(),
                data("viewId", "v1", "userId", "bob")).createView());
        // With only userId, the view is stored under "bob" and differs from the "v1" view.
        View bobView = new BliveRemoteViewComponent(page, new AbsVContainer(), data("userId", "bob")).createView();
        assertNotSame(remoteView, bobView);
        assertSame(bobView, store.findRemoteView("bob").getView());

        BliveMixStreamViewComponent mix = new BliveMixStreamViewComponent(page, new AbsVContainer(), data("viewId", "mv"));
        View mixView = mix.createView();
        assertSame(mixView, new BliveMixStreamViewComponent(page, new AbsVContainer(),
                data("viewId", "mv", "mixStreamId", "mix-1")).createView());
        // findMixStreamView returns the view itself, while the remote, local and screen entries
        // are unwrapped with getView().
        assertSame(mixView, store.findMixStreamView("mv"));

        BrtmDocViewComponent doc = new BrtmDocViewComponent(page, new AbsVContainer(), data("viewId", "42"));
        FrameLayout docView = doc.createView();
        // The numeric viewId string becomes the container's Android view id.
        assertEquals(42, docView.getId());
        assertSame(docView, BrtmDocViewStore.getInstance().getDocViewContainer());

        local.destroy();
        screen.destroy();
        remote.destroy();
        mix.destroy();
        doc.destroy();
        assertNull(store.getLocalView());
        assertNull(store.getLocalScreenShareView());
        assertNull(store.findRemoteView("v1"));
        // "bob" is still stored because only the "v1" component was destroyed.
        assertNotNull(store.findRemoteView("bob"));
        assertNull(store.findMixStreamView("mv"));
        assertNull(BrtmDocViewStore.getInstance().getDocViewContainer());
        // With the local entry gone, a new component creates a new view instead of reusing the old
        // one.
        assertNotSame(localView, new BliveLocalViewComponent(page, new AbsVContainer(), data()).createView());
    }

    @Test
    public void componentsShowViewsTheModulesMadeFirst() throws Exception {
        // Camera permission is granted before the local preview is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BliveModule live = page.module(BliveModule.class);
        live.startLocalPreview(json("isFrontCamera", true));
        live.startRemoteView(json("userId", "bob", "viewId", "v2", "streamType", 0));
        live.playMixStream(json("viewId", "mv2", "mixStreamId", "mix-9", "videoOn", true, "audioOn", true));
        // Each component returns the view the module had already put into the store, rather than
        // making its own.
        assertSame(store.getLocalView().getView(),
                new BliveLocalViewComponent(page, new AbsVContainer(), data()).createView());
        assertSame(store.findRemoteView("v2").getView(),
                new BliveRemoteViewComponent(page, new AbsVContainer(), data("viewId", "v2")).createView());
        assertSame(store.findMixStreamView("mv2"),
                new BliveMixStreamViewComponent(page, new AbsVContainer(), data("viewId", "mv2")).createView());

        // A document opened before the doc component exists goes into its container once created.
        BrtmModule brtm = page.module(BrtmModule.class);
        brtm.sharedInstance(json("appId", "components-app"));
        // The document service is enabled only after enterRoom, with an idle between them so the
        // room entry is handled first.
        brtm.callMethod(json("method", "enterRoom", "args", json("roomId", "components-room", "userSig", "s",
                "userInfo", json("userId", "t1", "role", 1))), null);
        HostPage.idle();
        brtm.callMethod(json("method", "enableDocumentService", "args", json("enable", true)), null);
        HostPage.idle();
        // page.last must hold an "onAllDocumentsReceived" event, showing the document list reached
        // the page.
        assertNotNull(page.last("onAllDocumentsReceived"));
        try {
            FrameLayout container = new BrtmDocViewComponent(page, new AbsVContainer(), data()).createView();
            // The container made after the document arrived holds exactly one child view.
            assertEquals(1, container.getChildCount());
        } finally {
            // Leaving the room and destroying the shared instance happen even when an assertion
            // fails, so later tests start without a room.
            brtm.callMethod(json("method", "exitRoom"), null);
            brtm.destroySharedInstance();
        }
    }

    /**
     * Arguments alternate key and value; an odd count would index past the end of the array.
     */
    private static AbsComponentData data(String... kv) {
        AbsAttr attrs = new AbsAttr();
        for (int i = 0; i < kv.length; i += 2) {
            attrs.put(kv[i], kv[i + 1]);
        }
        return new AbsComponentData(attrs);
    }

    /**
     * Keys are cast to String, while values keep their own types, such as booleans and nested
     * objects.
     */
    private static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }
}
