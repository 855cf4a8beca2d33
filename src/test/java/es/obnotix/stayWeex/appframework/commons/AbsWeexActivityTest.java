/*
 * Boots the page activity under Robolectric from a view intent whose URL names the Weex bundle,
 * then drives it through its ActivityController. The tests check what reaches the page's Weex
 * instance: its root view in the content frame, lifecycle and permission calls passed to a
 * registered component, the background flag read back through the application, and
 * pushNotification events. A push can come from the static sendPushToWeex or be stored in UtilsSr
 * before the page opens. Each test keeps its controller in page, so tearDown can end a page that
 * is still alive and then clear Picasso's singleton.
 */
package es.obnotix.stayWeex.appframework.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import es.obnotix.stayWeex.TestSupport;
import es.obnotix.stayWeex.appframework.sr.push.FunctionsStateActivity;
import es.obnotix.stayWeex.appframework.sr.utils.UtilsSr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The page activity: rendering, lifecycle, background flag and pushes. */
@RunWith(RobolectricTestRunner.class)
public class AbsWeexActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<AbsWeexActivity> page;

    @After
    public void tearDown() throws Exception {
        // Two tests destroy the page themselves; the isDestroyed check keeps tearDown from
        // destroying it a second time.
        if (page != null && !page.get().isDestroyed()) {
            page.destroy();
        }
        // Each test boots the application again, and its image adapter sets Picasso's singleton,
        // which the next boot could not set otherwise.
        TestSupport.resetPicasso();
    }

    private AbsWeexActivity open(String url) {
        // setup() drives create, start, postCreate, resume and visible, so the page is rendered
        // and in the foreground when it is returned.
        page = Robolectric.buildActivity(AbsWeexActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        return page.get();
    }

    @Test
    public void rendersTheTplBundle() {
        // The bundle URL comes from the _wx_tpl query parameter, not from the page URL, as the
        // first assertion checks.
        AbsWeexActivity activity = open("http://127.0.0.1/page?_wx_tpl=http://127.0.0.1/dist/home.js");
        assertEquals("http://127.0.0.1/dist/home.js", activity.mInstance.getBundleUrl());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The instance's root view must be the first child of the activity's content frame.
        assertSame(activity.mInstance.getRootView(), content.getChildAt(0));
    }

    /** Records what the page activity passes on to a component. */
    public static class Recorder extends WXComponent<View> {
        /**
         * Static because the engine, not the test, constructs the component; it outlives each
         * test, so the test clears it before use.
         */
        static final List<String> calls = new ArrayList<>();

        public Recorder(WXSDKInstance instance, WXVContainer parent, BasicComponentData data) {
            super(instance, parent, data);
        }

        @Override
        protected View initComponentHostView(Context context) {
            return new View(context);
        }

        @Override
        public void onActivityPause() {
            calls.add("pause");
        }

        @Override
        public void onActivityResume() {
            calls.add("resume");
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            calls.add("permissions " + requestCode);
        }

        @Override
        public void onActivityDestroy() {
            calls.add("destroy");
        }
    }

    @Test
    public void lifecycleAndPermissionsReachTheComponents() throws Exception {
        // The registration is global to the engine, so the finally block removes it again for
        // later tests.
        WXSDKEngine.registerComponent("recorder", Recorder.class);
        try {
            AbsWeexActivity activity = open("http://127.0.0.1/dist/index.js");
            // Cleared after the page opens, so only calls made once the component exists are
            // counted.
            Recorder.calls.clear();
            activity.mInstance.createComponent("recorder", null, null);
            page.pause().resume();
            activity.onRequestPermissionsResult(3, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new int[]{0});
            // The stop step records nothing, which the expected five calls check: pause, resume,
            // permissions with code 3, pause, destroy.
            page.pause().stop().destroy();
            assertEquals(Arrays.asList("pause", "resume", "permissions 3", "pause", "destroy"), Recorder.calls);
        } finally {
            WXSDKEngine.getComponents().remove("recorder");
        }
    }

    @Test
    public void backgroundFlagFollowsThePage() {
        open("http://127.0.0.1/dist/index.js");
        // The flag is read through the application, so it is kept outside the activity and follows
        // stop and restart.
        assertFalse(FunctionsStateActivity.getAppBackground(app));
        page.pause().stop();
        assertTrue(FunctionsStateActivity.getAppBackground(app));
        page.restart().resume();
        assertFalse(FunctionsStateActivity.getAppBackground(app));
    }

    @Test
    public void livePageGetsPushesUntilDestroyed() throws Exception {
        AbsWeexActivity activity = open("http://127.0.0.1/dist/index.js");
        assertTrue(AbsWeexActivity.existsContextAbsWeexActivity());
        JSONObject notification = new JSONObject().put("title", "Welcome");
        // The static call reaches the live page with no reference to it; its four arguments come
        // back as the notification, idPush, touched and isChat params.
        AbsWeexActivity.sendPushToWeex(notification, 7, true, false);
        Map<String, Object> params = activity.mInstance.getEvents("pushNotification").get(0).params;
        assertSame(notification, params.get("notification"));
        assertEquals(7, params.get("idPush"));
        assertEquals(true, params.get("touched"));
        assertEquals(false, params.get("isChat"));
        page.pause().stop().destroy();
        // Once the page is destroyed, no page is left for later pushes to reach.
        assertFalse(AbsWeexActivity.existsContextAbsWeexActivity());
    }

    @Test
    public void pushStoredWhileClosedReachesTheNextPageOnce() throws Exception {
        // Drops the preferences that UtilsSr kept statically from another test's application.
        UtilsSr.shared_pref_push_closed_app = null;
        JSONObject stored = new JSONObject().put("notification", new JSONObject().put("title", "Chat"))
                .put("fromLaunch", true).put("isChat", true);
        // Stored before the page opens: setup fires exactly one pushNotification event from it and
        // leaves the stored value empty, so a later page does not get it again.
        UtilsSr.setLastPushWithClosedApp(app, stored.toString());
        AbsWeexActivity activity = open("http://127.0.0.1/dist/index.js");
        List<WXSDKInstance.Event> events = activity.mInstance.getEvents("pushNotification");
        assertEquals(1, events.size());
        assertEquals("Chat", ((JSONObject) events.get(0).params.get("notification")).getString("title"));
        assertEquals(true, events.get(0).params.get("fromLaunch"));
        assertEquals(true, events.get(0).params.get("isChat"));
        assertEquals("", UtilsSr.getLastPushWithClosedApp(app));
    }
}
