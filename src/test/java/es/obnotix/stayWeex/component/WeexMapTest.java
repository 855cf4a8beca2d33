/*
 * Creates mapview, marker and overlay components through the page's Weex instance and checks the
 * Google map they drive, reached through WeexMap's static map field. setUp opens the page only as
 * far as started. It also serves one 64 by 32 PNG from a local HTTP server for every icon and
 * overlay URL. mapview() lays the map out over the whole screen, so projections and taps have real
 * coordinates. Images arrive on Picasso's threads, so idleUntil alternates looper time and real
 * sleeps until a condition holds. tearDown stops the server and clears the static state that
 * WeexMap keeps.
 */
package es.obnotix.stayWeex.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.SimpleJSCallback;

import es.obnotix.stayWeex.TestSupport;
import es.obnotix.stayWeex.appframework.commons.AbsWeexActivity;
import es.obnotix.stayWeex.appframework.sr.utils.UtilsSr;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;

/**
 * The map components as the page creates them through the Weex bridge: mapview, its marker and
 * overlay children, their images served from this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class WeexMapTest {
    private AbsWeexActivity activity;
    private WXSDKInstance instance;
    private HttpServer server;
    private String imageUrl;

    @Before
    public void setUp() throws Exception {
        // Created and not resumed: Branch starts a session on every resumed activity.
        activity = Robolectric.buildActivity(AbsWeexActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8080/dist/index.js"))).create().start().get();
        // Every component in these tests is created on this instance.
        instance = activity.mInstance;
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encoded once; the handler below answers every request with these bytes.
        ImageIO.write(image, "png", png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so icon.png and any other name get the same image.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        imageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetPicasso();
        server.stop(0);
        // WeexMap keeps the map, the compass and the page's callbacks in static fields.
        WeexMap.map = null;
        WeexMap.marker_user = null;
        WeexMap.active_compass_mode = false;
        WeexMap.isLoadMapCallback = null;
        WeexMap.changeStatusCompassCallback = null;
    }

    private static Map<String, Object> attrs(Object... pairs) {
        Map<String, Object> attrs = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            attrs.put((String) pairs[i], pairs[i + 1]);
        }
        return attrs;
    }

    /** A mapview laid out over the whole screen, as the page shows it. */
    private WeexMap mapview(Object... attrs) {
        // A null parent makes the mapview a root-level component of the instance.
        WeexMap map = (WeexMap) instance.createComponent("mapview", null, attrs(attrs));
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        View view = map.getHostView();
        // EXACTLY specs force the screen's full size whatever the view would ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, screen.widthPixels, screen.heightPixels);
        return map;
    }

    private WeexMapMarker marker(WeexMap map, String position, String title, boolean visible) {
        // tamicon sets the icon's size, scaled as the size check in the markers test computes.
        return (WeexMapMarker) instance.createComponent("marker", map, attrs("position", position, "title", title,
                "tamicon", "40", "visible", visible, "icon", imageUrl));
    }

    /** Runs the main looper until the images that Picasso loads on its own threads have arrived. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of 200 ms looper time and 20 ms real sleep, about 5 s of real time;
        // the closing assert fails the test if the condition never held.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            // Picasso's dispatcher hands its results over in batches, 200 ms apart on the clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void tap(View view, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same point and time make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void assertAt(double latitude, double longitude, LatLng point) {
        // A tolerance of 1e-6 degrees absorbs rounding in the map's coordinate conversions.
        assertEquals(latitude, point.latitude, 1e-6);
        assertEquals(longitude, point.longitude, 1e-6);
    }

    private static void assertInside(LatLngBounds bounds, double latitude, double longitude) {
        // Plain range checks, enough because all the tests' points are far from the antimeridian.
        assertTrue(latitude >= bounds.southwest.latitude && latitude <= bounds.northeast.latitude);
        assertTrue(longitude >= bounds.southwest.longitude && longitude <= bounds.northeast.longitude);
    }

    @Test
    public void mapviewBecomesReadyOnItsCenterAndCheckMapIsLoadAnswers() {
        WeexMap map = mapview("zoom", 15, "zoomcontrol", true, "center", "[40.4,-3.7]", "markersNumber", 1);
        SimpleJSCallback loaded = new SimpleJSCallback();
        // Asked before the looper runs, the map is not ready and the callback answers false; when
        // it becomes ready the same callback answers true as well.
        instance.callComponentMethod(map, "checkMapIsLoad", loaded);
        assertEquals(Arrays.asList(false), loaded.answers);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(false, true), loaded.answers);
        // Zoom controls follow the zoomcontrol attribute.
        assertTrue(WeexMap.map.getUiSettings().isZoomControlsEnabled());
        CameraPosition camera = WeexMap.map.getCameraPosition();
        assertAt(40.4, -3.7, camera.target);
        assertEquals(15f, camera.zoom, 0f);
    }

    @Test
    public void markersShowPositionTitleAndIconAndTheCameraFitsThem() throws Exception {
        WeexMap map = mapview("zoom", 18, "markersNumber", 2,
                "markers", "[{\"latitude\":40.40,\"longitude\":-3.70},{\"latitude\":40.42,\"longitude\":-3.66}]");
        WeexMapMarker hotel = marker(map, "[40.40,-3.70]", "Hotel", true);
        WeexMapMarker beach = marker(map, "[40.42,-3.66]", "Beach", false);
        idleUntil(() -> hotel.getMarker() != null && hotel.getMarker().getIcon() != null);

        Marker shown = hotel.getMarker();
        assertAt(40.40, -3.70, shown.getPosition());
        assertEquals("Hotel", shown.getTitle());
        // For a device 750 px wide: 750 * 40 / 750 * 1.8 = 72 px.
        int size = (int) (UtilsSr.getWidthDevice(activity) * 40 / 750 * 1.8);
        assertEquals(size, shown.getIcon().getBitmap().getWidth());
        assertTrue(shown.isVisible());
        // The invisible marker still has a marker on the map, just hidden.
        assertFalse(beach.getMarker().isVisible());

        // markersNumber 2: the camera fits the markers attribute, both of them, below the zoom attribute.
        LatLngBounds seen = WeexMap.map.getProjection().getVisibleRegion().latLngBounds;
        assertInside(seen, 40.40, -3.70);
        assertInside(seen, 40.42, -3.66);
        assertTrue(WeexMap.map.getCameraPosition().zoom < 18);

        // centerPointCategory fits the visible markers only: the hotel alone, at the zoom attribute.
        instance.callComponentMethod(map, "centerPointCategory");
        assertAt(40.40, -3.70, WeexMap.map.getCameraPosition().target);
        assertEquals(18f, WeexMap.map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void markerClickAndMapClickFireTheirEvents() throws Exception {
        WeexMap map = mapview("zoom", 16, "center", "[40.4,-3.7]", "markersNumber", 1);
        WeexMapMarker hotel = marker(map, "[40.4,-3.7]", "Hotel", true);
        idleUntil(() -> hotel.getMarker() != null && hotel.getMarker().getIcon() != null);

        Point pin = WeexMap.map.getProjection().toScreenLocation(hotel.getMarker().getPosition());
        // 5 px above the marker's anchor lands on its icon; 100 px below lands on bare map.
        tap(map.getHostView(), pin.x, pin.y - 5);
        tap(map.getHostView(), pin.x, pin.y + 100);

        List<WXSDKInstance.Event> clicks = instance.getEvents("click");
        assertEquals(2, clicks.size());
        // The marker's click is fired on the marker's ref, the map's click on the mapview's.
        assertEquals(hotel.getRef(), clicks.get(0).ref);
        assertEquals(map.getRef(), clicks.get(1).ref);
    }

    @Test
    public void compassAsksForLocationThenGoesOnAtTheUserAndOff() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.41);
        here.setLongitude(-3.69);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        WeexMap map = mapview("zoom", 16, "tamMarkerUser", "40", "urlMarkerUser", imageUrl);
        shadowOf(Looper.getMainLooper()).idle();
        SimpleJSCallback status = new SimpleJSCallback();
        // The status callback answers only when the compass state changes, so it stays empty until
        // the compass really goes on.
        instance.callComponentMethod(map, "getStatusCompass", status);

        // Without the permission the page activity asks for it with the map's request code.
        instance.callComponentMethod(map, "setStatusCompass", true);
        assertTrue(status.answers.isEmpty());
        assertFalse(WeexMap.active_compass_mode);
        assertNull(WeexMap.marker_user);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10000001, asked.requestCode);
        // The permission is granted in the shadow and the result delivered through the activity,
        // which passes it on to the map.
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        instance.callComponentMethod(map, "setStatusCompass", true);
        // The first true arrives only now, once the permission exists and the compass is on.
        assertEquals(Arrays.asList(true), status.answers);
        Marker user = WeexMap.marker_user;
        assertAt(40.41, -3.69, user.getPosition());
        SimpleJSCallback check = new SimpleJSCallback();
        instance.callComponentMethod(map, "checkStatusCompass", check);
        assertEquals(true, check.last());
        // A second later the camera goes to the user.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertAt(40.41, -3.69, WeexMap.map.getCameraPosition().target);

        instance.callComponentMethod(map, "setStatusCompass", false);
        assertEquals(Arrays.asList(true, false), status.answers);
        // Turning the compass off removes the user marker and answers false.
        assertFalse(WeexMap.map.getMarkers().contains(user));
        check = new SimpleJSCallback();
        instance.callComponentMethod(map, "checkStatusCompass", check);
        assertEquals(false, check.last());
    }

    @Test
    public void overlayLaysItsImageOverItsBoundsAndHoldsTheCameraInItsFocus() throws Exception {
        WeexMap map = mapview("zoom", 18);
        instance.createComponent("overlay", map, attrs("swlatitude", "40.40", "swlongitude", "-3.70",
                "nelatitude", "40.42", "nelongitude", "-3.66", "swLatitudeFocus", "40.405", "swLongitudeFocus", "-3.69",
                "neLatitudeFocus", "40.415", "neLongitudeFocus", "-3.67", "zoom", "14", "center", true,
                "markersNumber", 2, "urloverlay", imageUrl));
        idleUntil(() -> WeexMap.map != null && !WeexMap.map.getGroundOverlays().isEmpty());

        GroundOverlayOptions laid = WeexMap.map.getGroundOverlays().get(0);
        assertAt(40.40, -3.70, laid.getBounds().southwest);
        assertAt(40.42, -3.66, laid.getBounds().northeast);
        // Width 64 is the served PNG's width, so the overlay shows the downloaded image at its own
        // size.
        assertEquals(64, laid.getImage().getBitmap().getWidth());
        CameraPosition camera = WeexMap.map.getCameraPosition();
        // center true keeps the camera target inside the focus rectangle, at a zoom between the
        // overlay's 14 and the mapview's 18.
        assertInside(new LatLngBounds(new LatLng(40.405, -3.69), new LatLng(40.415, -3.67)),
                camera.target.latitude, camera.target.longitude);
        assertTrue(camera.zoom >= 14 && camera.zoom <= 18);
    }

    @Test
    public void aMarkerWithoutAPositionTakesTitleAndVisibility() {
        WeexMap map = mapview("zoom", 16);
        // An empty position places no marker, yet title updates and visibility calls must still
        // run without a map marker.
        WeexMapMarker pin = marker(map, "", "Hotel", true);
        shadowOf(Looper.getMainLooper()).idle();
        pin.updateProperties(attrs("title", "Beach"));
        instance.callComponentMethod(pin, "setVisiblePointsMap", false);
        assertNull(pin.getMarker());
    }

    @Test
    public void compassWithoutAFixGoesOffAndThenTakesTheNetworkFix() {
        // Granted up front, so setStatusCompass goes on with no permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
        WeexMap map = mapview("zoom", 16);
        shadowOf(Looper.getMainLooper()).idle();
        // No status listener and no fix: the compass goes on without a user marker, and off again.
        instance.callComponentMethod(map, "setStatusCompass", true);
        assertNull(WeexMap.marker_user);
        instance.callComponentMethod(map, "setStatusCompass", false);
        assertFalse(WeexMap.active_compass_mode);

        // GPS has no fix yet, the network has one.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(40.41);
        here.setLongitude(-3.69);
        ShadowLocationManager location = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // The network provider is enabled with a fix while GPS still has none.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        location.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        instance.callComponentMethod(map, "setStatusCompass", true);
        // The compass falls back to the network fix for the user marker.
        assertAt(40.41, -3.69, WeexMap.marker_user.getPosition());
    }

    @Test
    public void pauseAndDestroyLetGoOfSensorsLocationAndTheirOwnMapOnly() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors exist, so the map can register as their listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        WeexMap map = mapview("zoom", 16);
        WeexMapMarker hotel = marker(map, "[40.4,-3.7]", "Hotel", true);
        instance.createComponent("overlay", map, attrs("swlatitude", "40.40", "swlongitude", "-3.70",
                "nelatitude", "40.42", "nelongitude", "-3.66", "urloverlay", imageUrl));
        idleUntil(() -> WeexMap.map != null && !WeexMap.map.getGroundOverlays().isEmpty()
                && hotel.getMarker() != null);
        GoogleMap shown = WeexMap.map;
        // getLocation registers the mapview as a location listener.
        map.getLocation();
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(location).getLocationUpdateListeners().contains(map));

        map.onActivityPause();
        // Pausing unregisters the sensors and resuming registers them again.
        assertFalse(shadowOf(sensors).hasListener(map));
        map.onActivityResume();
        assertTrue(shadowOf(sensors).hasListener(map));

        // A second mapview gone before its map was ready leaves the shown map as it is.
        mapview("zoom", 16).destroy();
        // The hotel marker is still the only marker on the shown map.
        assertEquals(1, shown.getMarkers().size());

        // The activity's destroy, then the engine's.
        map.onActivityDestroy();
        map.destroy();
        // Together the two calls clear the shown map's markers and overlays and drop the sensor
        // and location listeners.
        assertTrue(shown.getMarkers().isEmpty());
        assertTrue(shown.getGroundOverlays().isEmpty());
        assertFalse(shadowOf(sensors).hasListener(map));
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
    }
}
