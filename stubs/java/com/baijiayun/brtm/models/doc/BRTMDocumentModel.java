// Replaces the room messaging SDK's document model (the fields the plug-in reads); the hub loads these from its data file.
package com.baijiayun.brtm.models.doc;

import java.util.List;

public class BRTMDocumentModel {
    public String id;
    public String number;
    public String ext;
    public String name;
    public long size;
    public String pptUrl;
    public List<PageListItem> pageList;
    public BRTMDocPageInfoModel pageInfoModel;
    public BRTMDocExtraModel extraModel;
    public List<BRTMDocRemarkInfo> remarkInfo;

    public static class PageListItem {
        public int width;
        public int height;
        public String url;
    }

    public static class BRTMDocPageInfoModel {
        public int totalPages;
        public String urlPrefix;
        public boolean isDoc;
        public boolean isH5Doc;
        public String url;
        public int width;
        public int height;
        public List<Integer> pageIds;
    }
}
