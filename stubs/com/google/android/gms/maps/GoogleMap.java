// Stand-in for Google Maps (play-services-maps): the map of a MapView. The real one is drawn by the
// Google Play services app; this one keeps what the map shows (markers, ground overlays, its type,
// padding and UI settings) and its camera, and answers a tap on its view through its listeners.
// Camera moves take effect at once, held within the zoom preferences and the target bounds.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    /** The size in dp of the default pin, which is hit by a tap within it. */
    private static final int PIN_WIDTH = 32;
    private static final int PIN_HEIGHT = 48;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    /** Told when a camera move has ended. */
    public interface CancelableCallback {
        void onFinish();
    }

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<GroundOverlayOptions> groundOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int markerCount;
    private int mapType = MAP_TYPE_NORMAL;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private float minZoom = 2;
    private float maxZoom = 21;
    private LatLngBounds targetBounds;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0);
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker("m" + markerCount++, options, markers);
    }

    /** The markers on the map, oldest (lowest) first. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        return new GroundOverlay(options, groundOverlays);
    }

    public List<GroundOverlayOptions> getGroundOverlays() {
        return new ArrayList<>(groundOverlays);
    }

    /** Takes every marker and overlay off the map. */
    public void clear() {
        markers.clear();
        groundOverlays.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        moveTo(camera);
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        moveTo(camera);
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        targetBounds = bounds;
        moveTo(camera);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        // The listener is only stored and nothing here calls it, whereas Google Maps calls it when
        // its my-location button is tapped.
        myLocationButtonClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        int width = view.getWidth();
        int height = view.getHeight();
        // The camera's bearing plays no part in this projection, unlike Google Maps, where a
        // rotated camera turns the projection with it.
        return new Projection(camera.target, Projection.worldSize(camera.zoom, density()),
                paddingLeft + (width - paddingLeft - paddingRight) / 2.0,
                paddingTop + (height - paddingTop - paddingBottom) / 2.0, width, height);
    }

    public void moveCamera(CameraUpdate update) {
        moveTo(cameraFor(update));
    }

    /**
     * The camera jumps at once, as with moveCamera, whereas Google Maps animates the move over
     * time.
     */
    public void animateCamera(CameraUpdate update) {
        moveTo(cameraFor(update));
    }

    /**
     * onFinish runs before this returns, whereas Google Maps calls it later, when the animation
     * ends.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveTo(cameraFor(update));
        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * The duration is ignored here, while Google Maps animates over that many milliseconds.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        animateCamera(update, callback);
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    /** Where an update puts the camera, before the zoom preferences and target bounds hold it. */
    private CameraPosition cameraFor(CameraUpdate update) {
        if (update.position != null) {
            return update.position;
        }
        if (update.latLng != null) {
            return new CameraPosition(update.latLng, update.zoom, camera.bearing);
        }
        int width = update.width;
        int height = update.height;
        if (width == 0 && height == 0) {
            width = view.getWidth() - paddingLeft - paddingRight;
            height = view.getHeight() - paddingTop - paddingBottom;
        }
        width -= 2 * update.padding;
        height -= 2 * update.padding;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("no room to show the bounds: the map has no size");
        }
        double west = Projection.x(update.bounds.southwest.longitude);
        double east = Projection.x(update.bounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = Projection.y(update.bounds.northeast.latitude);
        double south = Projection.y(update.bounds.southwest.latitude);
        double scale = Math.min(width / ((east - west) * Projection.worldSize(0, density())),
                height / ((south - north) * Projection.worldSize(0, density())));
        float zoom = (float) (Math.log(scale) / Math.log(2));
        return new CameraPosition(Projection.latLng((west + east) / 2, (north + south) / 2), zoom, camera.bearing);
    }

    private void moveTo(CameraPosition next) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, next.zoom));
        LatLng target = next.target;
        if (targetBounds != null) {
            target = new LatLng(
                    Math.max(targetBounds.southwest.latitude, Math.min(targetBounds.northeast.latitude, target.latitude)),
                    Math.max(targetBounds.southwest.longitude, Math.min(targetBounds.northeast.longitude, target.longitude)));
        }
        camera = new CameraPosition(target, zoom, next.bearing);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /** A tap at a point of the view: on the top visible marker there, or else on the map. */
    void tap(float x, float y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (!marker.isVisible()) {
                continue;
            }
            Point anchor = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            float width = icon != null ? icon.getWidth() : PIN_WIDTH * density();
            float height = icon != null ? icon.getHeight() : PIN_HEIGHT * density();
            if (Math.abs(x - anchor.x) <= width / 2 && y <= anchor.y && y >= anchor.y - height) {
                if (markerClickListener != null) {
                    // The listener's return value is ignored here, whereas in Google Maps false
                    // lets the default follow: the camera centres on the marker and its info
                    // window opens, if it has one.
                    markerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }
}
