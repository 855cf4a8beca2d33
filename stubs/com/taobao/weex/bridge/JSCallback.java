// Stand-in for the Weex SDK: a JavaScript function handed to a native method.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Answers the page once; the callback is released afterwards. */
    void invoke(Object data);

    /** Answers the page and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
