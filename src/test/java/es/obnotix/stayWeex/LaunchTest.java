/*
 * Boots the application under Robolectric and follows its start as Android would. SplashActivity
 * is created with a chosen launch URL, the intent it starts is resolved to the page activity, and
 * that activity's Weex instance reports which URL it rendered. Each test gets a new Branch
 * instance pointed at an https address, and the app writes the session result to the PARAM_BRANCH
 * preference. startSplash seeds that preference with a marker, so awaitBranch can tell when Branch
 * has answered. One test plays Branch's API with a local https server and a throwaway certificate.
 */
package es.obnotix.stayWeex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Looper;

import com.taobao.weex.WXSDKEngine;

import es.obnotix.stayWeex.appframework.commons.AbsWeexActivity;
import es.obnotix.stayWeex.appframework.commons.util.AppConfig;
import es.obnotix.stayWeex.appframework.sr.utils.FunctionsSr;
import es.obnotix.stayWeex.appframework.sr.utils.UtilsSr;
import es.obnotix.stayWeex.appframework.tagManager.ContainerHolderSingleton;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.branch.referral.Branch;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowResources;

/** The app's start: WXApplication's boot, then SplashActivity opening the page activity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openPage, so that tearDown destroys the page activity only when a test opened one.
     */
    private ActivityController<AbsWeexActivity> page;

    /**
     * Branch keeps one instance for the JVM, bound to the first test's app: it is made again for
     * this test's app, as at a real start. Branch takes only an https server: here none answers,
     * and no test reaches Branch's own. The old instance retries its unanswered requests for as
     * long as it lives: they are dropped, or they would reach the next test's server.
     */
    @Before
    public void setUp() throws Exception {
        Method clear = Branch.class.getDeclaredMethod("clearPendingRequests");
        clear.setAccessible(true);
        clear.invoke(Branch.getInstance());
        Method shutDown = Branch.class.getDeclaredMethod("shutDown");
        shutDown.setAccessible(true);
        shutDown.invoke(null);
        Branch.getAutoInstance(app);
        Branch.setAPIUrl("https://127.0.0.1:1/");
    }

    @After
    public void tearDown() throws Exception {
        if (page != null) {
            page.destroy();
        }
        TestSupport.resetPicasso();
    }

    @Test
    public void bootRegistersEverythingAndKeepsThePushToken() {
        // Runs the boot work the application posted to the main looper before checking what it
        // registered.
        shadowOf(Looper.getMainLooper()).idle();
        UtilsSr.shared_pref_push = null; // UtilsSr keeps the preferences of the app it saw first
        assertFalse(UtilsSr.getPushToken(app).isEmpty());
        assertTrue(WXSDKEngine.getModules().keySet().containsAll(
                Arrays.asList("event", "digitalKeyModule", "chatModule", "nat/geolocation")));
        assertTrue(WXSDKEngine.getComponents().keySet().containsAll(
                Arrays.asList("wwebview", "mapview", "marker", "overlay")));
        assertEquals("http://127.0.0.1:8080/dist/index.js", AppConfig.getLaunchUrl(false));
        assertEquals("http://127.0.0.1:8080/", AppConfig.getServerHomeUrl());
    }

    @Test
    public void fileUrlOpensALocalPage() throws Exception {
        // A file: URL is sent with the WEEX2 category and isLocal set, addressed to this app's
        // package; the splash also stores the package, start activity and server home in shared
        // preferences.
        Intent intent = launch("file:///sdcard/dist/index.js");
        assertEquals("file:///sdcard/dist/index.js", intent.getDataString());
        assertEquals(new HashSet<>(Arrays.asList("com.taobao.android.intent.category.WEEX2")), intent.getCategories());
        assertTrue(intent.getBooleanExtra("isLocal", false));
        assertEquals(app.getPackageName(), intent.getPackage());
        assertEquals("es.obnotix.stayWeex", FunctionsSr.getValueFromSharedPreferences(app, FunctionsSr.PACKAGE_ACTIVITY_NAME));
        assertEquals(".SplashActivity", FunctionsSr.getValueFromSharedPreferences(app, FunctionsSr.INIT_ACTIVITY_NAME));
        assertEquals(app.getPackageName(), FunctionsSr.getValueFromSharedPreferences(app, FunctionsSr.PACKAGE_APP_NAME));
        assertEquals("http://127.0.0.1:8080/", FunctionsSr.getValueFromSharedPreferences(app, FunctionsSr.SERVER_HOME_URL));
        assertEquals("file:///sdcard/dist/index.js", openPage(intent));
    }

    @Test
    public void httpUrlOpensAsIs() throws Exception {
        // An https URL is forwarded unchanged, with no category and no isLocal extra.
        Intent intent = launch("https://127.0.0.1/dist/index.js");
        assertEquals("https://127.0.0.1/dist/index.js", intent.getDataString());
        assertNull(intent.getCategories());
        assertFalse(intent.hasExtra("isLocal"));
        assertEquals(app.getPackageName(), intent.getPackage());
        assertEquals("https://127.0.0.1/dist/index.js", openPage(intent));
        // No server answers at the default address, yet PARAM_BRANCH ends as an empty string
        // rather than the marker, so the app writes it even when the session fails.
        assertEquals("", awaitBranch());
    }

    @Test
    public void urlWithoutSchemeGetsHttp() throws Exception {
        // A scheme-relative URL is completed with http: and gets the WEEX category instead of
        // WEEX2.
        Intent intent = launch("//127.0.0.1/dist/index.js");
        assertEquals("http://127.0.0.1/dist/index.js", intent.getDataString());
        assertEquals(new HashSet<>(Arrays.asList("com.taobao.android.intent.category.WEEX")), intent.getCategories());
        assertEquals("http://127.0.0.1/dist/index.js", openPage(intent));
    }

    /** The default container doesn't read. */
    @Implements(Resources.class)
    public static class ShadowNoRawResources extends ShadowResources {
        @Implementation
        protected InputStream openRawResource(int id) {
            // Every raw resource read fails, so the container held by ContainerHolderSingleton
            // cannot load.
            throw new Resources.NotFoundException("raw " + id);
        }
    }

    @Test
    @Config(shadows = ShadowNoRawResources.class)
    public void containerThatFailsToLoadStillOpensThePage() throws Exception {
        Intent intent = launch("http://127.0.0.1/dist/index.js");
        // The holder reports a failed status, and the page still opens with the launch URL.
        assertFalse(ContainerHolderSingleton.getContainerHolder().getStatus().isSuccess());
        assertEquals("http://127.0.0.1/dist/index.js", openPage(intent));
    }

    @Test
    public void branchLinkDataAreKept() throws Exception {
        File keys = File.createTempFile("loopback", ".p12");
        keys.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(),
                "-storetype", "PKCS12", "-storepass", "loopback", "-alias", "loopback", "-keyalg", "EC",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "1").start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "loopback".toCharArray());
        }
        keys.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "loopback".toCharArray());
        // The same store serves as both key and trust material, so clients using this context
        // accept the self-signed certificate.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // Link data travels as a JSON string inside the session response; the app is expected to
        // store it so its fields can be read back.
        String linkData = "{\"+clicked_branch_link\":true,\"room\":\"101\"}";
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Every request under /v1/ gets the same session answer, whichever call Branch makes.
        server.createContext("/v1/", exchange -> {
            JSONObject session = new JSONObject();
            try {
                session.put("session_id", "1").put("identity_id", "2").put("device_fingerprint_id", "3")
                        .put("link", "https://127.0.0.1/room").put("data", linkData);
            } catch (Exception e) {
                // put declares a checked JSONException that the handler may not throw, so it is
                // wrapped.
                throw new IllegalStateException(e);
            }
            byte[] body = session.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The body length is given up front, so the response is sent with a fixed content
            // length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Connections that use HttpsURLConnection's default factory now trust the local
        // certificate; finally restores the previous factory for later tests.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        server.start();
        try {
            // The server was bound to port 0, so the port the system chose is read back here.
            Branch.setAPIUrl("https://127.0.0.1:" + server.getAddress().getPort() + "/");
            startSplash("http://127.0.0.1/dist/index.js");
            JSONObject params = new JSONObject(awaitBranch());
            assertTrue(params.getBoolean("+clicked_branch_link"));
            assertEquals("101", params.getString("room"));
        } finally {
            server.stop(0);
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        }
    }

    private SplashActivity startSplash(String launchUrl) throws Exception {
        // launchUrl is a private static field of AppConfig; setting it makes the splash forward
        // this URL.
        Field field = AppConfig.class.getDeclaredField("launchUrl");
        field.setAccessible(true);
        field.set(null, launchUrl);
        // A marker that awaitBranch waits to see replaced.
        FunctionsSr.setValueFromSharedPreferences(app, FunctionsSr.PARAM_BRANCH, "unanswered");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    /** PARAM_BRANCH once Branch has answered the session request. */
    private String awaitBranch() throws Exception {
        // Waits at most 15 seconds of wall time, idling the main looper every 20 ms so results
        // posted to the main thread can run; if time runs out, the marker itself is returned.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                && branchParams().equals("unanswered"); ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return branchParams();
    }

    private String branchParams() {
        return FunctionsSr.getValueFromSharedPreferences(app, FunctionsSr.PARAM_BRANCH);
    }

    /** The intent that the splash starts for a launch URL. */
    private Intent launch(String launchUrl) throws Exception {
        return shadowOf(startSplash(launchUrl)).getNextStartedActivity();
    }

    /** Follows the intent as Android would: the page activity that it resolves to renders its URL. */
    private String openPage(Intent intent) {
        // The intent must resolve to AbsWeexActivity through the manifest before that activity is
        // built with the same intent.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(AbsWeexActivity.class.getName(), info.activityInfo.name);
        page = Robolectric.buildActivity(AbsWeexActivity.class, intent).setup();
        // The bundle URL the Weex instance received is the page it rendered.
        return page.get().mInstance.getBundleUrl();
    }
}
