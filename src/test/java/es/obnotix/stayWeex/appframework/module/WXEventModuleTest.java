/*
 * Opens the page activity, calls the event module's openURL through the Weex instance, and reads
 * each started intent from the activity's shadow. A scheme-relative URL comes back with http added
 * and an https URL is kept unchanged. Each intent carries ACTION_OPEN_URL and resolves to
 * AbsWeexActivity itself.
 */
package es.obnotix.stayWeex.appframework.module;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import es.obnotix.stayWeex.TestSupport;
import es.obnotix.stayWeex.appframework.commons.AbsWeexActivity;
import es.obnotix.stayWeex.appframework.constants.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WXEventModuleTest {

    private ActivityController<AbsWeexActivity> page;

    @After
    public void tearDown() throws Exception {
        // The only test sets page, so tearDown destroys it without a check.
        page.destroy();
        TestSupport.resetPicasso();
    }

    @Test
    public void openUrlOpensANewPage() {
        page = Robolectric.buildActivity(AbsWeexActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/dist/index.js"))).setup();
        AbsWeexActivity activity = page.get();

        activity.mInstance.callModuleMethod("event", "openURL", "//127.0.0.1/dist/room.js");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Constants.ACTION_OPEN_URL, intent.getAction());
        assertEquals("http://127.0.0.1/dist/room.js", intent.getDataString());
        assertEquals(AbsWeexActivity.class.getName(),
                activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        activity.mInstance.callModuleMethod("event", "openURL", "https://127.0.0.1/dist/room.js");
        // getNextStartedActivity removes each intent it returns, so this reads the second
        // openURL's intent.
        assertEquals("https://127.0.0.1/dist/room.js", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
