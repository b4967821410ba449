package com.baijiayun.blive.bean;

/**
 * A JSON-RPC reply or push from the room server, read for its result.
 */
public class RpcResModel<T> {

    private T result;

    public T getResult() {
        return result;
    }
}
