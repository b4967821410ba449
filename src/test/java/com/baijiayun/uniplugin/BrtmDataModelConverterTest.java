/*
 * Checks how BrtmDataModelConverter fills gaps when it turns a room document list into JSON. Parts
 * that exist but are empty become empty strings, the default strings "0", "0" and "1.0", or empty
 * arrays. A missing page list or remark list becomes an empty array, while missing page info or
 * extra info becomes null. Null inputs give null output.
 */
package com.baijiayun.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baijiayun.brtm.models.doc.BRTMDocExtraModel;
import com.baijiayun.brtm.models.doc.BRTMDocumentModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocAllModel;

import org.junit.Test;

import java.util.Arrays;

public class BrtmDataModelConverterTest {

    @Test
    public void missingPartsBecomeEmptyStringsDefaultsEmptyArraysOrNull() {
        // one document with each optional part present but empty inside, one with none of them
        BRTMDocumentModel parts = new BRTMDocumentModel();
        // The null second page stays a null entry in the JSON page list rather than being dropped
        // or filled in.
        parts.pageList = Arrays.asList(new BRTMDocumentModel.PageListItem(), null);
        parts.pageInfoModel = new BRTMDocumentModel.BRTMDocPageInfoModel();
        parts.extraModel = new BRTMDocExtraModel();
        BRTMResRoomDocAllModel all = new BRTMResRoomDocAllModel("0", 0, 0, 0,
                Arrays.asList(parts, new BRTMDocumentModel()));
        JSONArray docs = BrtmDataModelConverter.resRoomDocAllModelToJSONObject(all).getJSONArray("docList");

        JSONObject doc = docs.getJSONObject(0);
        assertEquals("", doc.getString("pptUrl"));
        JSONArray pages = doc.getJSONArray("pageList");
        assertEquals("", pages.getJSONObject(0).getString("url"));
        assertNull(pages.get(1));
        JSONObject info = doc.getJSONObject("pageInfo");
        assertEquals("", info.getString("urlPrefix"));
        assertEquals("", info.getString("url"));
        assertEquals(0, info.getJSONArray("pageIds").size());
        JSONObject extra = doc.getJSONObject("extraInfo");
        // The scroll and scale defaults come out as strings, not numbers.
        assertEquals("0", extra.get("scrollTop"));
        assertEquals("0", extra.get("scrollLeft"));
        assertEquals("1.0", extra.get("scale"));
        assertEquals(0, doc.getJSONArray("remarkInfo").size());

        JSONObject bare = docs.getJSONObject(1);
        // On a document with no parts, the page and remark lists are empty arrays, while the page
        // and extra info are left null.
        assertEquals(0, bare.getJSONArray("pageList").size());
        assertNull(bare.get("pageInfo"));
        assertNull(bare.get("extraInfo"));
        assertEquals(0, bare.getJSONArray("remarkInfo").size());

        // A null document list turns into an empty "docList" array, not a missing key.
        assertEquals(0, BrtmDataModelConverter.resRoomDocAllModelToJSONObject(
                new BRTMResRoomDocAllModel("0", 0, 0, 0, null)).getJSONArray("docList").size());
        assertNull(BrtmDataModelConverter.resRoomDocAllModelToJSONObject(null));
        assertNull(BrtmDataModelConverter.messageModelToJSONObject(null));
        assertNull(BrtmDataModelConverter.roomPageChangeModelToJSONObject(null));
    }

}
