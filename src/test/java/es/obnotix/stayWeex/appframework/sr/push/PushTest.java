/*
 * Feeds receive intents straight into IntentReceiver.onReceive and checks the result in three
 * places: the shadow NotificationManager, the pushNotification events of an open page, and the
 * push that UtilsSr stores for a closed app. receive() builds the intent from key and value pairs.
 * tapIntent() takes the saved intent out of a notification's content PendingIntent so it can be
 * replayed into NotificationsMenu. The page's state decides where a push goes. A resumed page gets
 * plain pushes as events, with no notification. A stopped page gets the event and a notification.
 * With no page open, a tap stores the push and launches the app.
 */
package es.obnotix.stayWeex.appframework.sr.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.taobao.weex.WXSDKInstance;

import es.obnotix.stayWeex.R;
import es.obnotix.stayWeex.TestSupport;
import es.obnotix.stayWeex.appframework.commons.AbsWeexActivity;
import es.obnotix.stayWeex.appframework.sr.utils.FunctionsSr;
import es.obnotix.stayWeex.appframework.sr.utils.UtilsSr;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Pushes as the system delivers them to IntentReceiver, the notifications they post, and the
 * tapped notification through NotificationsMenu.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** A send time whose low 32 bits are negative: the id is their absolute value. */
    private static final long SENT_TIME = 1700000000123L;
    /**
     * The cast (int) 1700000000123L keeps the low 32 bits, 3487918203, which as a signed int is
     * 3487918203 − 4294967296 = −807049093; its absolute value is this id.
     */
    private static final int SENT_TIME_ID = 807049093;

    private Application app;
    private ShadowNotificationManager notifications;
    private ActivityController<AbsWeexActivity> page;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // WXApplication's push token arrives on the main looper and gives Gestion_Registro its context.
        shadowOf(Looper.getMainLooper()).idle();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        if (page != null) {
            // Paused and stopped before the destroy, so the page goes through the full teardown
            // path.
            page.pause().stop().destroy();
        }
        // UtilsSr keeps the preferences it opened in a static field: don't carry them to the next test.
        UtilsSr.shared_pref_push_closed_app = null;
        TestSupport.resetPicasso();
    }

    private void receive(Object... extras) {
        // Same action, package category and sender extra that a message from Google's messaging
        // service carries.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory(app.getPackageName());
        intent.putExtra("from", "123456789");
        // Arguments come as key then value; Long values become long extras and all others strings,
        // so an odd count or a non-String value other than Long throws.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Long) {
                intent.putExtra((String) extras[i], (Long) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        // Called directly rather than broadcast, so all its work is done when it returns.
        new IntentReceiver().onReceive(app, intent);
    }

    private void receivePlain() {
        // A plain push: a message with no twi_ keys.
        receive("google.sent_time", SENT_TIME, "message", "Your room is ready");
    }

    private void receiveTwilio() {
        // The twi_ keys make it a chat push; extra is a JSON string that shows up parsed in the
        // notification data.
        receive("google.sent_time", SENT_TIME, "twi_message_id", "IM42", "twi_body", "Reception: welcome",
                "extra", "{\"establishment\":12,\"channel\":\"CH77\"}");
    }

    private static Intent tapIntent(Notification notification) {
        // Fails if tapping would start a service or send a broadcast instead of opening an
        // activity.
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private void openPage() {
        page = Robolectric.buildActivity(AbsWeexActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/x.js"))).setup();
    }

    private List<WXSDKInstance.Event> pagePushes() {
        return page.get().mInstance.getEvents("pushNotification");
    }

    @Test
    public void plainPushPostsNotificationThatOpensInbox() throws Exception {
        receivePlain();

        assertEquals(1, notifications.size());
        // Posted under the id derived from google.sent_time, with no other notification.
        Notification notification = notifications.getNotification(SENT_TIME_ID);
        assertNotNull(notification);
        assertEquals("Stay", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your room is ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.notification, notification.getSmallIcon().getResId());
        assertEquals("default_stay", notification.getChannelId());

        Intent tap = tapIntent(notification);
        assertEquals(NotificationsMenu.class.getName(), tap.getComponent().getClassName());
        // A plain push sets inbox and leaves chat unset; a chat push does the reverse.
        assertEquals("inbox", tap.getStringExtra("inbox"));
        assertNull(tap.getStringExtra("chat"));
        assertEquals("pulsado", tap.getStringExtra("pulsado"));
        assertEquals(SENT_TIME_ID, tap.getIntExtra("idPush", -1));
        JSONObject extra = new JSONObject(tap.getStringExtra("notificationData")).getJSONObject("extra");
        assertEquals("Your room is ready", extra.getString("message"));
        // Each received extra is copied into extra as a string, the long sent time included.
        assertEquals(String.valueOf(SENT_TIME), extra.getString("google.sent_time"));
    }

    @Test
    public void twilioPushPostsChatNotificationUnderOneId() throws Exception {
        receiveTwilio();
        // The second chat push has no sent time and no channel in its extra.
        receive("twi_message_id", "IM43", "twi_body", "Reception: see you", "extra", "{\"establishment\":12}");

        // Every chat message replaces the last one under id 1231.
        assertEquals(1, notifications.size());
        // Both chat messages share this fixed id, unlike plain pushes, whose id comes from the
        // send time.
        Notification notification = notifications.getNotification(1231);
        assertEquals("Reception: see you", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = tapIntent(notification);
        assertEquals("chat", tap.getStringExtra("chat"));
        assertNull(tap.getStringExtra("inbox"));
        assertEquals(1231, tap.getIntExtra("idPush", -1));
        JSONObject extra = new JSONObject(tap.getStringExtra("notificationData")).getJSONObject("extra");
        assertEquals(12, extra.getInt("establishment"));
        assertEquals("Reception: see you", extra.getString("message"));
        // No channel: the notification's data comes from the second message alone, whose extra has
        // none.
        assertFalse(extra.has("channel"));
        // The parsed extra JSON appears twice: merged into extra and nested as extra.extra.
        assertEquals(12, extra.getJSONObject("extra").getInt("establishment"));
    }

    @Test
    public void silentPushPostsNothing() {
        receive("google.sent_time", SENT_TIME, "content-available", "1", "message", "sync");

        // content-available 1 makes the push silent, so nothing is posted.
        assertEquals(0, notifications.size());
    }

    @Test
    public void pushWithPageInForegroundGoesToThePageOnly() throws Exception {
        openPage();

        receiveTwilio();
        // A chat push with the page resumed produces neither a notification nor an event.
        assertEquals(0, notifications.size());
        assertEquals(0, pagePushes().size());

        receivePlain();
        assertEquals(0, notifications.size());
        assertEquals(1, pagePushes().size());
        WXSDKInstance.Event event = pagePushes().get(0);
        // A null ref means the event is fired on the instance, not on one component.
        assertNull(event.ref);
        assertEquals(SENT_TIME_ID, event.params.get("idPush"));
        assertEquals(false, event.params.get("touched"));
        assertEquals(false, event.params.get("isChat"));
        JSONObject extra = ((JSONObject) event.params.get("notification")).getJSONObject("extra");
        assertEquals("Your room is ready", extra.getString("message"));
    }

    @Test
    public void pushWithPageInBackgroundGoesToThePageAndPostsNotification() throws Exception {
        openPage();
        // A stopped page counts as in the background, as AbsWeexActivityTest's flag test shows.
        page.pause().stop();

        receiveTwilio();

        assertNotNull(notifications.getNotification(1231));
        assertEquals(1, pagePushes().size());
        WXSDKInstance.Event event = pagePushes().get(0);
        assertEquals(1231, event.params.get("idPush"));
        assertEquals(true, event.params.get("isChat"));
        JSONObject extra = ((JSONObject) event.params.get("notification")).getJSONObject("extra");
        // Unlike the notification from the second chat message, this event's extra keeps the
        // channel of the first one.
        assertEquals("CH77", extra.getString("channel"));
    }

    @Test
    public void tappedNotificationWithLivePageGoesToThePage() throws Exception {
        receivePlain();
        // The tap intent is taken before the page opens, as when the user taps the notification
        // later.
        Intent tap = tapIntent(notifications.getNotification(SENT_TIME_ID));
        openPage();

        // Only create() is run: NotificationsMenu does its work and finishes inside onCreate.
        NotificationsMenu menu = Robolectric.buildActivity(NotificationsMenu.class, tap).create().get();

        assertTrue(menu.isFinishing());
        assertEquals(1, pagePushes().size());
        WXSDKInstance.Event event = pagePushes().get(0);
        assertEquals(SENT_TIME_ID, event.params.get("idPush"));
        assertEquals(true, event.params.get("touched"));
        assertEquals(false, event.params.get("isChat"));
        // The event's notification serializes to the same JSON string that the tap intent carried.
        assertEquals(tap.getStringExtra("notificationData"), event.params.get("notification").toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", UtilsSr.getLastPushWithClosedApp(app));
    }

    @Test
    public void tappedNotificationWithNoPageIsStoredAndStartsTheApp() throws Exception {
        // What SplashActivity wrote when the app last started.
        FunctionsSr.setValueFromSharedPreferences(app, FunctionsSr.PACKAGE_ACTIVITY_NAME, "es.obnotix.stayWeex");
        // Package and activity name together give the class launched below,
        // es.obnotix.stayWeex.SplashActivity.
        FunctionsSr.setValueFromSharedPreferences(app, FunctionsSr.INIT_ACTIVITY_NAME, ".SplashActivity");
        FunctionsSr.setValueFromSharedPreferences(app, FunctionsSr.PACKAGE_APP_NAME, app.getPackageName());
        receiveTwilio();
        Intent tap = tapIntent(notifications.getNotification(1231));

        NotificationsMenu menu = Robolectric.buildActivity(NotificationsMenu.class, tap).create().get();

        assertTrue(menu.isFinishing());
        // Stored with fromLaunch and isChat set, the form that AbsWeexActivityTest's closed-app
        // test passes to a new page.
        JSONObject stored = new JSONObject(UtilsSr.getLastPushWithClosedApp(app));
        assertEquals(true, stored.getBoolean("fromLaunch"));
        assertEquals(true, stored.getBoolean("isChat"));
        assertEquals("Reception: welcome", stored.getJSONObject("notification").getJSONObject("extra").getString("message"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("es.obnotix.stayWeex.SplashActivity", started.getComponent().getClassName());
        // The launch comes from the application context, and Android requires NEW_TASK to start an
        // activity from a non-activity context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void notificationIconIsScaledFromTheNotificationDrawable() {
        // Starts with no stored bitmap, so the checked icon is the one this call builds.
        PushManager.notificationBitmap = null;

        Gestion_Registro.SaveIconId();
        Bitmap icon = PushManager.generaIcon(app, 0);

        int width = (int) app.getResources().getDimension(android.R.dimen.notification_large_icon_width);
        int height = (int) app.getResources().getDimension(android.R.dimen.notification_large_icon_height);
        // The icon is scaled to the system's large-icon size, whatever the drawable's own size is.
        assertEquals(width, icon.getWidth());
        assertEquals(height, icon.getHeight());
        Bitmap source = BitmapFactory.decodeResource(app.getResources(), R.drawable.notification);
        // A matching center pixel shows the scaled icon was drawn from the notification drawable.
        assertEquals(source.getPixel(source.getWidth() / 2, source.getHeight() / 2), icon.getPixel(width / 2, height / 2));
    }
}
