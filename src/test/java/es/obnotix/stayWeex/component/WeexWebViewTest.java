/*
 * Checks that a Weex wwebview component made on a running page loads its src attribute into its
 * Android WebView. The activity starts from an ACTION_VIEW intent for a bundle URL, and its Weex
 * instance creates the component directly with src as its only attribute. Robolectric's WebView
 * shadow then reports the URL that was loaded.
 */
package es.obnotix.stayWeex.component;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.taobao.weex.ui.component.WXComponent;

import es.obnotix.stayWeex.TestSupport;
import es.obnotix.stayWeex.appframework.commons.AbsWeexActivity;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WeexWebViewTest {

    /**
     * Each test must assign this, since tearDown destroys it after every test.
     */
    private ActivityController<AbsWeexActivity> page;

    @After
    public void tearDown() throws Exception {
        page.destroy();
        TestSupport.resetPicasso();
    }

    @Test
    public void showsItsSrc() {
        page = Robolectric.buildActivity(AbsWeexActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/dist/index.js"))).setup();
        WXComponent web = page.get().mInstance.createComponent("wwebview", null,
                Collections.<String, Object>singletonMap("src", "https://127.0.0.1/terms.html"));
        // The shadow records loadUrl calls, so this proves src reached the WebView unchanged.
        assertEquals("https://127.0.0.1/terms.html", shadowOf((WebView) web.getHostView()).getLastLoadedUrl());
    }
}
