package es.obnotix.stayWeex;

import io.branch.referral.Branch;

/**
 * WXApplication as the tests boot it (robolectric.properties): Branch's requests go to a closed
 * port of this machine unless a test serves them, never to Branch's own server.
 */
public class TestWXApplication extends WXApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs after super.onCreate, so no Branch URL set during WXApplication's start stays
        // in force.
        Branch.setAPIUrl("https://127.0.0.1:1/");
    }
}
