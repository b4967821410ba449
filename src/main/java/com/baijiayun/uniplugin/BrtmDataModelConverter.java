/*
 * Turns BRTM model objects from the native SDK into fastjson JSONObjects for the uni-app side.
 * Each converter returns null for a null model, and the document converters nest:
 * resRoomDocAllModelToJSONObject calls documentModelToJSONObject for each document, and that in
 * turn calls the page-item, page-info, extra-info and remark converters. Lists are always emitted
 * as JSON arrays, empty when the source list is null, and several null strings are replaced by
 * defaults so JS sees a value.
 */
package com.baijiayun.uniplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baijiayun.brtm.models.chatresponse.IBRTMMessageModel;
import com.baijiayun.brtm.models.doc.BRTMDocExtraModel;
import com.baijiayun.brtm.models.doc.BRTMDocRemarkInfo;
import com.baijiayun.brtm.models.doc.BRTMDocumentModel;
import com.baijiayun.brtm.models.doc.BRTMResRoomPageChangeModel;
import com.baijiayun.brtm.models.imodels.IUserModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocAllModel;

/**
 * BRTM数据模型转换类，负责从原生得到的数据转换为uniapp端可识别的数据
 */
public class BrtmDataModelConverter {

    /**
     * A null user yields null, so message fields such as fromUser can be null in the output.
     */
    public static JSONObject userModelToJSONObject(IUserModel model) {
        if (model == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        result.put("userId", model.getUserId());
        result.put("userNumber", model.getNumber());
        // getRole() and getEndType() must be non-null here; only the values of their getRole() and
        // getType() are written, not the objects.
        result.put("role", model.getRole().getRole());
        result.put("userName", model.getName());
        result.put("userAvatar", model.getAvatar());
        result.put("endPointType", model.getEndType().getType());
        return result;
    }

    public static JSONObject messageModelToJSONObject(IBRTMMessageModel model) {
        if (model == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        result.put("id", model.getId());
        result.put("content", model.getContent());
        // The timestamp goes out as the number from getTime(), so it must be non-null.
        result.put("timestamp", model.getTimestamp().getTime());
        result.put("isPrivate", model.isPrivateChat());
        // Sender and recipient reuse userModelToJSONObject, so they share its keys.
        result.put("fromUser", userModelToJSONObject(model.getFrom()));
        result.put("toUser", userModelToJSONObject(model.getToUser()));

        return result;
    }

    public static JSONObject roomPageChangeModelToJSONObject(BRTMResRoomPageChangeModel model) {
        if (model == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        result.put("docId", model.docId);
        result.put("page", model.page);
        result.put("step", model.step);
        result.put("pageId", model.pageId);
        return result;
    }

    // =========================DocData
    public static JSONObject pageListItemToJSONObject(BRTMDocumentModel.PageListItem item) {
        if (item == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        result.put("width", item.width);
        result.put("height", item.height);
        // A null url becomes "", so every page entry has a string url.
        result.put("url", item.url == null ? "" : item.url);
        return result;
    }

    public static JSONObject docPageInfoModelToJSONObject(BRTMDocumentModel.BRTMDocPageInfoModel model) {
        if (model == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        result.put("totalPages", model.totalPages);
        result.put("urlPrefix", model.urlPrefix == null ? "" : model.urlPrefix);
        result.put("isDoc", model.isDoc);
        result.put("isH5Doc", model.isH5Doc);
        result.put("url", model.url == null ? "" : model.url);
        result.put("width", model.width);
        result.put("height", model.height);
        JSONArray pageIds = new JSONArray();
        // pageIds is always an array: a null source gives [], and {1,2} gives [1,2].
        if (model.pageIds != null) {
            for (int pageId : model.pageIds) {
                pageIds.add(pageId);
            }
        }
        result.put("pageIds", pageIds);
        return result;
    }

    public static JSONObject docExtraModelToJSONObject(BRTMDocExtraModel model) {
        if (model == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        result.put("visible", model.visible);
        // A null scrollTop or scrollLeft becomes the string "0", and a null scale becomes the
        // string "1.0"; non-null values pass through unchanged.
        result.put("scrollTop", model.scrollTop == null ? "0" : model.scrollTop);
        result.put("scrollLeft", model.scrollLeft == null ? "0" : model.scrollLeft);
        result.put("page", model.page);
        result.put("step", model.step);
        result.put("x", model.x);
        result.put("y", model.y);
        result.put("fullscreen", model.fullscreen);
        result.put("fitWay", model.fitWay);
        result.put("scale", model.scale == null ? "1.0" : model.scale);

        return result;
    }

    public static JSONObject docRemarkInfoToJSONObject(BRTMDocRemarkInfo info) {
        if (info == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        result.put("remark", info.remark);
        result.put("page", info.page);

        return result;
    }

    public static JSONObject documentModelToJSONObject(BRTMDocumentModel model) {
        if (model == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        result.put("id", model.id);
        result.put("number", model.number);
        result.put("ext", model.ext);
        result.put("name", model.name);
        result.put("size", model.size);
        result.put("pptUrl", model.pptUrl == null ? "" : model.pptUrl);

        JSONArray pageList = new JSONArray();
        if (model.pageList != null) {
            for (BRTMDocumentModel.PageListItem item : model.pageList) {
                // A null item in pageList becomes a null element, because the item converter
                // returns null for it.
                pageList.add(pageListItemToJSONObject(item));
            }
        }
        result.put("pageList", pageList);
        // The nested objects come from their own converters and are null when the source sub-model
        // is null.
        result.put("pageInfo", docPageInfoModelToJSONObject(model.pageInfoModel));
        result.put("extraInfo", docExtraModelToJSONObject(model.extraModel));
        JSONArray remarkInfo = new JSONArray();
        // Both a null and an empty remark list give an empty array.
        if (model.remarkInfo != null && !model.remarkInfo.isEmpty()) {
            for (BRTMDocRemarkInfo info : model.remarkInfo) {
                remarkInfo.add(docRemarkInfoToJSONObject(info));
            }
        }
        result.put("remarkInfo", remarkInfo);

        return result;
    }

    public static JSONObject resRoomDocAllModelToJSONObject(BRTMResRoomDocAllModel model) {
        if (model == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        // The room-level docId, page, step and pageId use the same keys as
        // roomPageChangeModelToJSONObject.
        result.put("docId", model.docId);
        result.put("page", model.page);
        result.put("step", model.step);
        result.put("pageId", model.pageId);

        JSONArray docList = new JSONArray();
        // Each document goes through documentModelToJSONObject, so every entry carries the full
        // nested structure.
        if (model.docList != null && !model.docList.isEmpty()) {
            for (BRTMDocumentModel item : model.docList) {
                docList.add(documentModelToJSONObject(item));
            }
        }
        result.put("docList", docList);
        return result;
    }
}
