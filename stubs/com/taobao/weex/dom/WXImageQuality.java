// Stand-in for the Weex SDK: the quality that the page asks of an image.
package com.taobao.weex.dom;

public enum WXImageQuality {
    LOW, NORMAL, HIGH, ORIGINAL, AUTO
}
