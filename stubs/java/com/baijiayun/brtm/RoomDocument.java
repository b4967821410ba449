// Replaces the room messaging SDK's document: a page cursor on one room document, shown by a placeholder view.
package com.baijiayun.brtm;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baijiayun.brtm.context.BRTMError;

/**
 * Holds the document id and a zero-based page, asking RoomClient for page counts, moves and
 * cleanup; later page changes arrive through showPage, which relabels the view one-based, while
 * stepping passes page ±1 and the sync flag to movePage.
 */
final class RoomDocument implements IBRTMDocument {
    private final RoomClient client;
    private String docId = "";
    private int page;
    private boolean inSync = true;
    private boolean userScrollEnable = true;
    private TextView view;

    RoomDocument(RoomClient client) {
        this.client = client;
    }

    @Override
    public void init(String docId) {
        this.docId = docId;
        page = client.roomPage(docId);
        updateView();
    }

    @Override
    public String getDocumentId() {
        return docId;
    }

    /** A solid placeholder that names the document and its page. */
    @Override
    public View getView() {
        if (view == null) {
            view = new TextView(client.getContext());
            view.setBackgroundColor(Color.LTGRAY);
            view.setGravity(Gravity.CENTER);
            view.setEnabled(userScrollEnable);
            updateView();
        }
        return view;
    }

    @Override
    public void setActivated() {
        updateView();
    }

    @Override
    public void destroy() {
        client.forget(this);
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    public BRTMError goToPage(int index) {
        return client.movePage(this, index, inSync);
    }

    @Override
    public BRTMError pageStepForward() {
        return goToPage(page + 1);
    }

    @Override
    public BRTMError pageStepBackward() {
        return goToPage(page - 1);
    }

    @Override
    public int getCurrentPageIndex() {
        return page;
    }

    @Override
    public int getTotalPage() {
        return client.pageCount(docId);
    }

    @Override
    public void setPageChangeInSync(boolean inSync) {
        this.inSync = inSync;
    }

    @Override
    public void setUserScrollEnable(boolean enable) {
        userScrollEnable = enable;
        if (view != null) {
            view.setEnabled(enable);
        }
    }

    void showPage(int page) {
        this.page = page;
        updateView();
    }

    private void updateView() {
        if (view != null) {
            view.setText("document " + docId + "\npage " + (page + 1) + " / " + getTotalPage());
        }
    }
}
