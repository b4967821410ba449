// Replaces the room messaging SDK's document manager (the members the plug-in calls).
package com.baijiayun.brtm.viewmodels.interfaces;

import com.baijiayun.brtm.models.doc.BRTMDocModel;

import java.util.List;

public interface IBRTMDocumentManager {
    List<BRTMDocModel> getDocumentList(String docId);

    void setWhiteboardBackgroundImageUrl(String url);

    void setWhiteboardAspectRation(float ratio);
}
