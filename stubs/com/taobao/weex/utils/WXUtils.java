// Stand-in for the Weex SDK: reads an attribute value that the page gives.
package com.taobao.weex.utils;

public class WXUtils {
    public static String getString(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }
}
