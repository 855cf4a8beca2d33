package es.obnotix.stayWeex.appframework.sr.push;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by a tapped notification: NotificationsMenuCode hands the push to the Weex page, or
 * stores it and starts the app, and then finishes this activity.
 */
public class NotificationsMenu extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call owns all the work, including finishing the activity; nothing follows it here.
        NotificationsMenuCode.NotificationsMenuCode(this);
    }
}
