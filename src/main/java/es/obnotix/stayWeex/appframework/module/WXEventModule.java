package es.obnotix.stayWeex.appframework.module;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import es.obnotix.stayWeex.appframework.constants.Constants;

/**
 * Module "event": lets the page open another page.
 */
public class WXEventModule extends WXModule {

    /**
     * Opens a new page activity on the url. A url that is not http, https or file gets "http:" in
     * front, as SplashActivity does.
     */
    @JSMethod(uiThread = true)
    public void openURL(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String scheme = Uri.parse(url).getScheme();
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.equals("http", scheme) && !TextUtils.equals("https", scheme) && !TextUtils.equals("file", scheme)) {
            builder.append("http:");
        }
        builder.append(url);
        Context context = mWXSDKInstance.getContext();
        Intent intent = new Intent(Constants.ACTION_OPEN_URL, Uri.parse(builder.toString()));
        // setPackage keeps the intent within this app's own activities.
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
    }
}
