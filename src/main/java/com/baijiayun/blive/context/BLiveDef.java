/*
 * Groups the public types used to configure a live room. There are enums for resolution, fit mode,
 * layout, exit reason and role; parameter objects for entering a room and for starting a
 * mixed-stream transcode; and the canvas, video and cell beans that describe a mix layout. A
 * MixStreamParams carries one canvas, which carries one video bean, plus a list of cell models
 * that each name a stream by user id. Gson annotations fix the JSON names of most fields and enum
 * values.
 */
package com.baijiayun.blive.context;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BLiveDef {

    // 编码分辨率
    public enum BLiveResolution {
        /**
         * Each value's SerializedName equals its type string, so Gson's JSON and getType() give
         * the same text; for example, Std4x3 becomes "std4x3".
         */
        @SerializedName("high16x9")High16x9("high16x9"),
        @SerializedName("high4x3")High4x3("high4x3"),
        @SerializedName("std16x9")Std16x9("std16x9"),
        @SerializedName("std4x3")Std4x3("std4x3"),
        @SerializedName("raw")Raw("raw");

        private final String type;
        BLiveResolution(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * This enum has no SerializedName, so Gson writes these values by constant name, such as
     * "MODE_FIT", not the 0 from getMode(). Callers that need the number must read getMode().
     */
    public enum BLiveFitMode {
        MODE_FIT(0), MODE_ASPECTFILL(1), MODE_FILL(2);

        private final int mode;
        BLiveFitMode(int mode) {
            this.mode = mode;
        }

        public int getMode() {
            return mode;
        }
    }

    /**
     * Codes start at 1, from LAYOUT_DEFAULT at 1 through LAYOUT_FLOATING at 4.
     */
    public enum BLiveLayoutMode {
        LAYOUT_DEFAULT(1), LAYOUT_GALLERY(2), LAYOUT_SPEECH(3), LAYOUT_FLOATING(4);

        private final int layout;
        BLiveLayoutMode(int layout) {
            this.layout = layout;
        }

        public int getLayout() {
            return layout;
        }
    }

    /**
     * Gson maps these values by the snake_case strings below, while getType() gives 0 to 6. For
     * example, "token_expire" reads as TokenExpire, whose type is 2.
     */
    public enum BLiveExitReason {
        // 退出原因
        @SerializedName("none")None(0),
        @SerializedName("room_close")RoomClose(1),
        @SerializedName("token_expire")TokenExpire(2),
        @SerializedName("evicted")Evicted(3),
        @SerializedName("rejoined")ReJoined(4),
        @SerializedName("socket_closed")SocketClose(5),
        @SerializedName("sdk_close_socket")SdkCloseSocket(6);

        private final int type;

        BLiveExitReason(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
    /**
     * Only mixStreamId is final; the other fields are set once by the constructor and have no
     * setters.
     */
    public static class MixStreamParams {
        private final String mixStreamId;
        private String customData;
        private BLiveLayoutMode mode;
        private boolean forceMix;
        private MixLayoutCanvasBean canvas;
        private List<MixStreamCellModel> cells;

        public MixStreamParams(String mixStreamId, String customData, BLiveLayoutMode mode,
                               boolean forceMix, MixLayoutCanvasBean canvas,
                               List<MixStreamCellModel> cells) {
            this.mixStreamId = mixStreamId;
            this.customData = customData;
            this.mode = mode;
            this.forceMix = forceMix;
            this.canvas = canvas;
            this.cells = cells;
        }

        public String getMixStreamId() {
            return mixStreamId;
        }

        public String getCustomData() {
            return customData;
        }

        public BLiveLayoutMode getMode() {
            return mode;
        }

        public boolean isForceMix() {
            return forceMix;
        }

        public MixLayoutCanvasBean getCanvas() {
            return canvas;
        }

        public List<MixStreamCellModel> getCells() {
            return cells;
        }

        @Override
        public String toString() {
            // cells must not be null, since the loop reads it. Each cell is followed by a comma,
            // so two cells give "cells=[{...},{...},]" and an empty list gives "cells=[]".
            String cellDesc = "";
            for (MixStreamCellModel cell : cells) {
                cellDesc += cell.toString() + ",";
            }
            return "{" +
                    "mixStreamId='" + mixStreamId + '\'' +
                    ", customData='" + customData + '\'' +
                    ", mode=" + mode +
                    ", forceMix=" + forceMix +
                    ", canvas=" + canvas +
                    ", cells=[" + cellDesc + "]" +
                    '}';
        }
    }

    /**
     * Width and height are fixed at construction. The other public fields start at the defaults
     * below and may be changed directly.
     */
    public static class MixLayoutCanvasBean {
        public final int width;
        public final int height;
        public boolean isPortrait = true;
        public String color = "#ff0000";
        public BLiveFitMode fitMode = BLiveFitMode.MODE_FIT;
        /**
         * Each canvas gets its own video bean, so editing one canvas's video settings leaves the
         * others unchanged.
         */
        public MixLayoutVideoBean video = new MixLayoutVideoBean();

        public MixLayoutCanvasBean(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            // Prints the size as width x height; for example, a 1280 by 720 canvas shows as
            // "{1280x720, isPortrait=true, ...}".
            return "{" + width + "x" + height + ", isPortrait=" + isPortrait + ", "
                    + "color='" + color + '\'' + ", fitMode=" + fitMode + ", video=" + video + '}';
        }
    }

    public static class MixLayoutVideoBean {
        public boolean useQp = true;
        public String codec = "h264";
        public int bitrate = 1000;
        public int fps = 15;
        public int gop = 2;

        @Override
        public String toString() {
            return "{" + "useQp=" + useQp + ", codec='" + codec + '\'' + ", bitrate=" + bitrate + "," +
                    " fps=" + fps + ", gop=" + gop + '}';
        }
    }

    /**
     * One tile of the mix layout: which stream it shows, its position, size and zOrder on the
     * canvas, and how its video fits. Each SerializedName equals the field name, so the JSON keys
     * match the Java names.
     */
    public static class MixStreamCellModel {
        @SerializedName("cellName")
        public String cellName;

        @SerializedName("streamIdentifier")
        public StreamIdentifierBean streamIdentifier;

        @SerializedName("x")
        public int x = 0;

        @SerializedName("y")
        public int y = 0;

        @SerializedName("width")
        public int width = 0;

        @SerializedName("height")
        public int height = 0;

        @SerializedName("zOrder")
        public int zOrder = 0;

        /**
         * As on the canvas, fitMode goes to JSON as the enum constant name, such as "MODE_FIT".
         */
        @SerializedName("fitMode")
        public BLiveFitMode fitMode = BLiveFitMode.MODE_FIT;

        @SerializedName("color")
        public String color;

        public static class StreamIdentifierBean {
            @SerializedName("type")
            public String type;

            @SerializedName("data")
            public DataBean data;

            public static class DataBean {
                @SerializedName("userId")
                public String userId;
            }

            /**
             * data must not be null here, since data.userId is read directly.
             */
            @Override
            public String toString() {
                return "{" +
                        "type='" + type + '\'' +
                        ", data.userId=" + data.userId +
                        '}';
            }
        }

        @Override
        public String toString() {
            return "{" +
                    "cellName='" + cellName + '\'' +
                    ", streamIdentifier=" + streamIdentifier +
                    ", x=" + x +
                    ", y=" + y +
                    ", width=" + width +
                    ", height=" + height +
                    ", zOrder=" + zOrder +
                    ", fitMode=" + fitMode +
                    ", color='" + color + '\'' +
                    '}';
        }
    }

    /**
     * The four identity fields are final; the role type and the extra params can be replaced after
     * construction.
     */
    public static class BLiveParams {

        /**
         * Starts with a fresh BLiveExtraParams, so getExtra() returns non-null unless
         * setExtra(null) is called.
         */
        private BLiveExtraParams extra = new BLiveExtraParams();

        private final String appId;
        private final String roomId;
        private final String userId;
        private final String sig;
        private BLiveRoleType type;

        public BLiveParams(String appId, String roomId, String userId, String sig, BLiveRoleType type) {
            this.appId = appId;
            this.roomId = roomId;
            this.userId = userId;
            this.sig = sig;
            this.type = type;
        }

        public String getAppId() {
            return appId;
        }

        public String getRoomId() {
            return roomId;
        }

        public String getUserId() {
            return userId;
        }

        public String getSig() {
            return sig;
        }

        public BLiveRoleType getType() {
            return type;
        }

        public BLiveExtraParams getExtra() {
            return extra;
        }

        public void setType(BLiveRoleType type) {
            this.type = type;
        }

        public void setExtra(BLiveExtraParams extra) {
            this.extra = extra;
        }

        @Override
        public String toString() {
            return "BLiveParams:{app: " + appId + ", room:" + roomId + ", user:" + userId + ", sign:" + sig + '}';
        }
    }


    public static class BLiveExtraParams {
        public String userNumber = "";
        /**
         * Read from BLive.getSDKVersion() each time an instance is made, so it holds "3.9.9".
         */
        public String sdkVersion = BLive.getSDKVersion();
        public String endType = "Android";
    }


    public enum BLiveRoleType {
        /**
         * Gson writes the role as the string "0" or "1", matching getType(): audience is 0 and
         * anchor is 1.
         */
        @SerializedName("0")BLiveRoleAudience(0), @SerializedName("1")BLiveRoleAnchor(1);

        private final int type;
        BLiveRoleType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }


}
