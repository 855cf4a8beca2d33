/*
 * Renders the Weex page named by the intent's URL and forwards lifecycle, permission results and
 * pushes to its WXSDKInstance. A static field holds the page activity resumed most recently;
 * sendPushToWeex fires pushes into that page. A push stored while the app was closed is fired
 * after a successful render, then cleared so it goes out once. onStart and onStop set the
 * background flag that the push code reads.
 */
package es.obnotix.stayWeex.appframework.commons;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;

import es.obnotix.stayWeex.appframework.constants.Constants;
import es.obnotix.stayWeex.appframework.sr.push.FunctionsStateActivity;
import es.obnotix.stayWeex.appframework.sr.utils.Logger;
import es.obnotix.stayWeex.appframework.sr.utils.UtilsSr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page activity: renders the Weex bundle of its intent's URL and passes the activity's
 * lifecycle, permission results and pushes on to the page.
 */
public class AbsWeexActivity extends Activity implements IWXRenderListener {

    private static final String PUSH_EVENT = "pushNotification";

    /** The page activity in the foreground most recently; null when none exists. */
    private static AbsWeexActivity contextAbsWeexActivity;

    public WXSDKInstance mInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here as well as in onResume, so a push that comes before the first resume already
        // finds this page.
        contextAbsWeexActivity = this;
        // The listener is registered before renderPage, so onViewCreated and onRenderSuccess reach
        // this activity.
        mInstance = new WXSDKInstance(this);
        mInstance.registerRenderListener(this);
        mInstance.onActivityCreate();
        renderPage(getIntent().getData());
    }

    /**
     * The bundle is the _wx_tpl query parameter when the URL has one, else the URL itself.
     */
    protected void renderPage(Uri uri) {
        // A null uri gives a null url.
        String url = uri == null ? null : uri.toString();
        // isHierarchical is checked first because Uri.getQueryParameter throws on opaque URIs. A
        // URL with a non-empty template parameter renders that parameter's value; any other URL
        // renders itself.
        if (uri != null && uri.isHierarchical() && !TextUtils.isEmpty(uri.getQueryParameter(Constants.WEEX_TPL_KEY))) {
            url = uri.getQueryParameter(Constants.WEEX_TPL_KEY);
        }
        Logger.debugSR1_Basic("WEEX", "render " + url);
        Map<String, Object> options = new HashMap<>();
        options.put(Constants.PARAM_BUNDLE_URL, url);
        // The package name serves as the page name, and the chosen url is also passed in the
        // options under the bundle URL key.
        mInstance.renderByUrl(getPackageName(), url, options, null);
    }

    /** True while a page activity exists. */
    public static boolean existsContextAbsWeexActivity() {
        return contextAbsWeexActivity != null;
    }

    /** Fires the push to the live page as the global event "pushNotification". */
    public static void sendPushToWeex(JSONObject notificationData, int idPush, boolean touched, boolean isChat) {
        Map<String, Object> params = new HashMap<>();
        params.put("notification", notificationData);
        params.put("idPush", idPush);
        params.put("touched", touched);
        params.put("isChat", isChat);
        // Needs a page activity to exist, meaning existsContextAbsWeexActivity is true; the event
        // goes to the most recently resumed page.
        contextAbsWeexActivity.mInstance.fireGlobalEventCallback(PUSH_EVENT, params);
    }

    /**
     * Hands the page the push that was tapped while the app was closed (notification, fromLaunch,
     * isChat), once.
     */
    private void sendLastPushWithClosedApp() {
        String lastPush = UtilsSr.getLastPushWithClosedApp(getApplicationContext());
        if (!UtilsSr.checkStr(lastPush)) {
            return;
        }
        // Cleared before parsing, so a push is delivered at most once, and an unreadable one is
        // dropped rather than retried on every render.
        UtilsSr.setLastPushWithClosedApp(getApplicationContext(), "");
        try {
            JSONObject push = new JSONObject(lastPush);
            Map<String, Object> params = new HashMap<>();
            // Copies each top-level key of the stored JSON into the event params. A nested object
            // stays a JSONObject.
            for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, push.get(key));
            }
            mInstance.fireGlobalEventCallback(PUSH_EVENT, params);
        } catch (JSONException e) {
            Logger.debugSR1_Full("PUSH", "last push unreadable: " + e.toString(), "");
        }
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        // The rendered root view becomes the whole content of the activity.
        setContentView(view);
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
        // Runs after every successful render; only the first finds a stored push.
        sendLastPushWithClosedApp();
    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {
        Logger.debugSR1_Full("WEEX", "render error " + errCode + ": " + msg, "");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop sets FLAG_BACKGROUND_APP_YES; this replaces it while the page is visible.
        FunctionsStateActivity.setFlagBackground(this, "");
        mInstance.onActivityStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Taken again on resume, so with several page activities the static field points at the
        // one shown last.
        contextAbsWeexActivity = this;
        mInstance.onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mInstance.onActivityPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FunctionsStateActivity.setFlagBackground(this, FunctionsStateActivity.FLAG_BACKGROUND_APP_YES);
        mInstance.onActivityStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it is still this activity, so destroying an older page keeps the
        // reference to a newer one.
        if (contextAbsWeexActivity == this) {
            contextAbsWeexActivity = null;
        }
        mInstance.onActivityDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so page modules that asked for permissions get their results.
        mInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
