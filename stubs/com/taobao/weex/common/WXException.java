// Stand-in for the Weex SDK: what registering a module or component throws when it can't be taken.
package com.taobao.weex.common;

public class WXException extends Exception {
    public WXException(String message) {
        super(message);
    }
}
