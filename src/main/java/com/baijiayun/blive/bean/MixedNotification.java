package com.baijiayun.blive.bean;

/**
 * The room server's mixedNotification push: the mix task and its custom data.
 */
public class MixedNotification {

    private final String taskId;
    private final String customData;

    public MixedNotification(String taskId, String customData) {
        this.taskId = taskId;
        this.customData = customData;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getCustomData() {
        return customData;
    }
}
