/*
 * Runs the application's whole start once and prints each stage instead of asserting it. It prints
 * the registered modules and components, the stored push token, the launch URL, the intent the
 * splash started with the activity it resolves to, and the URL the page rendered. Only the last
 * stage is checked: the page must render the configured launch URL.
 */
package es.obnotix.stayWeex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.taobao.weex.WXSDKEngine;

import es.obnotix.stayWeex.appframework.commons.AbsWeexActivity;
import es.obnotix.stayWeex.appframework.commons.util.AppConfig;
import es.obnotix.stayWeex.appframework.sr.utils.UtilsSr;

import io.branch.referral.Branch;

import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The README's start: WXApplication booted from the manifest, SplashActivity started and its
 * intent followed into the page activity, printing what happened. Run it alone (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WXApplication.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Branch's server can't be reached from here: its requests go to a closed local port.
        Branch.setAPIUrl("https://127.0.0.1:1/");
        // Boot work posted by the application runs here, before its results are printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("application: " + app.getClass().getName());
        // TreeSet sorts the names, so the printed output is stable between runs.
        System.out.println("modules registered: " + new TreeSet<>(WXSDKEngine.getModules().keySet()));
        System.out.println("components registered: " + new TreeSet<>(WXSDKEngine.getComponents().keySet()));
        System.out.println("push token kept: " + UtilsSr.getPushToken(app));
        System.out.println("launch url: " + AppConfig.getLaunchUrl(false));

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash's posted work must run before it has started the next activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(splash.get()).getNextStartedActivity();
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        System.out.println("splash opened: " + intent + " -> " + target.activityInfo.name);

        // The page class is loaded by the name the manifest resolved to, so the run follows
        // whatever activity the intent reaches; the cast still requires it to be an
        // AbsWeexActivity.
        Class<? extends Activity> pageClass = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
        AbsWeexActivity page = (AbsWeexActivity) Robolectric.buildActivity(pageClass, intent).setup().get();
        System.out.println("page rendered: " + page.mInstance.getBundleUrl() + " in " + page.mInstance.getRootView());
        assertEquals(AppConfig.getLaunchUrl(false), page.mInstance.getBundleUrl());
    }
}
