// Stand-in for the app host's JS callback: hands one result back to the calling JS.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
