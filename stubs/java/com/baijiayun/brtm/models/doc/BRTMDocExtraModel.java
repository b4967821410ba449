// Replaces the room messaging SDK's document display state model (the fields the plug-in reads).
package com.baijiayun.brtm.models.doc;

public class BRTMDocExtraModel {
    public boolean visible;
    public String scrollTop;
    public String scrollLeft;
    public int page;
    public int step;
    public float x;
    public float y;
    public boolean fullscreen;
    public int fitWay;
    public String scale;
}
