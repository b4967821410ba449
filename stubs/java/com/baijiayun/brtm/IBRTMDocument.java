// Replaces the room messaging SDK's document interface (the members the plug-in calls).
package com.baijiayun.brtm;

import android.view.View;

import com.baijiayun.brtm.context.BRTMError;

public interface IBRTMDocument {
    void init(String docId);

    String getDocumentId();

    View getView();

    void setActivated();

    void destroy();

    BRTMError goToPage(int index);

    BRTMError pageStepForward();

    BRTMError pageStepBackward();

    int getCurrentPageIndex();

    int getTotalPage();

    void setPageChangeInSync(boolean inSync);

    void setUserScrollEnable(boolean enable);
}
