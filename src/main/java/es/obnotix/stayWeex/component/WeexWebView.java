/*
 * Component "wwebview": each component has its own plain WebView as host view, and every src value
 * the page sets is loaded into it.
 */
package es.obnotix.stayWeex.component;

import android.content.Context;
import android.webkit.WebView;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

/**
 * Component "wwebview": a web view that shows the page's src attribute.
 */
public class WeexWebView extends WXComponent<WebView> {

    public WeexWebView(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected WebView initComponentHostView(Context context) {
        // The host is a bare WebView with its default settings.
        return new WebView(context);
    }

    @WXComponentProp(name = "src")
    public void setSrc(String src) {
        getHostView().loadUrl(src);
    }
}
