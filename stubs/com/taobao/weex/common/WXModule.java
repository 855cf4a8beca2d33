// Stand-in for the Weex SDK: a native module that the page's JavaScript calls, one per page.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
