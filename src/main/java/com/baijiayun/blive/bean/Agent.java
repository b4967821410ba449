package com.baijiayun.blive.bean;

/**
 * One room server address from the token reply's services.agents.
 */
public class Agent {

    private String url;

    public String getUrl() {
        return url;
    }
}
