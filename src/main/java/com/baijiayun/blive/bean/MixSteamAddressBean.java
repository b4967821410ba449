/*
 * Mutable holder for one mix-stream address request. It carries the room and task identifiers,
 * caller data, a pull flag, an index, the plain stream list, a per-resolution CDN list and a
 * timeout.
 */
package com.baijiayun.blive.bean;

import java.util.List;

public class MixSteamAddressBean {

    private String roomId;

    private String taskId;

    private String customData;

    /**
     * Field initializers give pull false, index 0 and timeout 1 for any instance built by the
     * constructor. The two lists stay null until their setters are called.
     */
    private boolean pull = false;

    private int index = 0;

    private List<String> streamList;

    private List<StreamResolution> streamResolutionList;

    private int timeout = 1;


    public MixSteamAddressBean(String roomId, String taskId, String customData) {
        this.roomId = roomId;
        this.taskId = taskId;
        this.customData = customData;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public boolean isPull() {
        return pull;
    }

    public void setPull(boolean pull) {
        this.pull = pull;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public List<String> getStreamList() {
        return streamList;
    }

    /**
     * Stores the list reference itself, so later changes made through the caller's list are
     * visible here.
     */
    public void setStreamList(List<String> streamList) {
        this.streamList = streamList;
    }

    public List<StreamResolution> getStreamResolutionList() {
        return streamResolutionList;
    }

    public void setStreamResolutionList(List<StreamResolution> streamResolutionList) {
        this.streamResolutionList = streamResolutionList;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
