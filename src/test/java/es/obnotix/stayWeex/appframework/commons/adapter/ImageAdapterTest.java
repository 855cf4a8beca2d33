/*
 * Calls the image adapter that WXApplication registers with the Weex engine and checks what each
 * kind of URL paints into a 40 by 40 ImageView. The URLs are a base64 data URL, a dist/assets path
 * served from the app's drawables, a scheme-relative URL fetched from a local HTTP server, and a
 * refused URL. show() installs a listener that records each load result in finished and then idles
 * the main looper. Network loads need more looper time after that, because Picasso fetches on its
 * own threads.
 */
package es.obnotix.stayWeex.appframework.commons.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXImageStrategy;

import es.obnotix.stayWeex.R;
import es.obnotix.stayWeex.TestSupport;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Weex images through the adapter that WXApplication gives the engine. */
@RunWith(RobolectricTestRunner.class)
public class ImageAdapterTest {

    /**
     * Taken from the engine's config, so the test uses the same adapter the application set up.
     */
    private final ImageAdapter adapter = (ImageAdapter) WXSDKEngine.getConfig().getImgAdapter();
    private final WXImageStrategy strategy = new WXImageStrategy();
    private final List<Boolean> finished = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        TestSupport.resetPicasso();
    }

    private ImageView show(String url) {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
        // Only the result flag is kept; the refused-URL test relies on the listener never being
        // called.
        strategy.setImageListener((u, v, result, extra) -> finished.add(result));
        adapter.setImage(url, view, null, strategy);
        // Runs what the adapter posted to the main looper; data and bundled images are painted by
        // now, network images are not.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 3 by 2 bitmap, so a decoded width of 3 shows the drawable came from these bytes.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void base64AndBundledImages() {
        ImageView inline = show("data:image/png;base64," + Base64.encodeToString(png(), Base64.NO_WRAP));
        assertEquals(3, ((BitmapDrawable) inline.getDrawable()).getBitmap().getWidth());

        ImageView bundled = show("http://127.0.0.1/dist/assets/notification.png");
        // The host in the URL is never contacted; the dist/assets path is answered with the
        // bundled notification drawable.
        assertEquals(R.drawable.notification, shadowOf(bundled.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void schemeRelativeNetworkImageAfterTheOfflineCacheMisses() throws Exception {
        byte[] image = png();
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img/", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            // The URL starts with // only, and the test expects it to be fetched over HTTP from
            // this server.
            ImageView view = show("//127.0.0.1:" + server.getAddress().getPort() + "/img/room.png");
            // Polls for at most 10 s of real time, sleeping so Picasso's threads can run and
            // advancing the paused looper so their results are delivered.
            for (long end = System.currentTimeMillis() + 10000; !finished.contains(true) && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                // Picasso's dispatcher batches its answers for 200 ms of the (paused) clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            assertEquals(Arrays.asList(true), finished);
            // Exactly one request: the image was fetched once, with no repeat.
            assertEquals(1, requests.get());
            assertNotNull(view.getDrawable());
        } finally {
            server.stop(0);
        }
    }

    /** One loader for every placeholder, whatever its hash code (no view tag key). */
    @Test
    public void placeholdersShareOneLoader() {
        strategy.placeHolder = "http://127.0.0.1/dist/assets/image.png";
        show("http://127.0.0.1/dist/assets/notification.png");
        // Counts dispatcher threads; a second Picasso built for the placeholder would start
        // another one.
        long loaders = dispatchers();
        show("http://127.0.0.1/dist/assets/notification.png");
        assertEquals(loaders, dispatchers());
    }

    private static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    @Test
    public void refusedUrlPaintsNothing() {
        // The adapter refuses this path: no drawable is set and the listener is never called.
        ImageView view = show("http://127.0.0.1/dist/undefined.png");
        assertNull(view.getDrawable());
        assertTrue(finished.isEmpty());
    }
}
