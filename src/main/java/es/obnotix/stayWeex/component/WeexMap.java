/*
 * Shows a Google map inside a Weex page and drives it from component properties and page calls.
 * Creating the host view starts the map loading in the background; when it is ready, onMapReady
 * stores it in the static map field, applies the stored properties through mapInfo, and starts the
 * accelerometer and magnetometer. After that the camera is either centered on a single point or
 * fitted around several markers. Compass mode, switched on by setStatusCompass, adds a user marker
 * with a downloaded image, and onSensorChanged then keeps re-centering on the device location and
 * turning that marker. The static fields are shared by every instance, so the map that became
 * ready last is the one that static callers act on.
 */
package es.obnotix.stayWeex.component;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModuleAnno;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import es.obnotix.stayWeex.appframework.constants.Constants;
import es.obnotix.stayWeex.appframework.sr.utils.Logger;
import es.obnotix.stayWeex.appframework.sr.utils.UtilsSr;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides being a Weex container of marker children, each instance is the map-ready callback, the
 * location listener given to requestLocationUpdates, the sensor listener for compass mode and the
 * map-click listener.
 */
public class WeexMap extends WXVContainer<MapView> implements OnMapReadyCallback, LocationSource, LocationListener, SensorEventListener, GoogleMap.OnMapClickListener {
    /**
     * Static and overwritten by each host-view creation, so the most recently created component's
     * context is used for location, sensors, screen sizes and image loading.
     */
    public static Context context;
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1;
    private static final long MIN_TIME_BW_UPDATES = 1;
    /**
     * Passed to the permission request and compared in onRequestPermissionsResult so that only
     * this request's answer reapplies the map settings.
     */
    private static final int REQUEST_CODE_MAPVIEW = 10000001;
    /**
     * Requested as one group; checkPermissions counts the set as granted only when every entry is
     * granted.
     */
    private static String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS};
    private Activity mActivity;
    /**
     * Static, so compass mode is on or off for all instances at once; onSensorChanged does nothing
     * while it is false.
     */
    public static boolean active_compass_mode = false;
    /**
     * Static map that setCenter, centerMap, mapInfo, the compass code and centerMapMarkers act on;
     * it holds whichever instance's map became ready last.
     */
    public static GoogleMap  map;
    private MapView mMapView;
    /**
     * This instance's own map, null until onMapReady; it gates sensor registration on resume and
     * the clear at destroy.
     */
    private GoogleMap mGoogleMap;
    /**
     * Used both as the zoom for single-point centering and as the map's maximum zoom preference;
     * it stays 0 if the zoom property is never set.
     */
    private float mZoomLevel;
    private boolean isMyLocationEnable = false;
    private boolean zoomControlEnabled = false;
    private String locationInfo;
    /**
     * Chooses the camera fit in mapInfo: 1 centers on locationInfo, more than 1 fits the markers
     * JSON, and 0 or less leaves the camera alone.
     */
    private int numberMarker = 0;
    private String markers = "";
    /**
     * Kept as text and parsed with Integer.valueOf when the user marker is built; a non-numeric
     * value makes that build throw, and the error is caught and logged.
     */
    private String tamUser = "0";
    private String urlMarkerUser = "";
    /**
     * A value of 2 selects the second set of padding and fit-area ratios in mapInfo and
     * centerMapMarkers; any other value uses the first set.
     */
    private int version = 1;
    /**
     * Static user marker shown in compass mode; null means none exists yet, so setStatusCompass
     * builds one and onSensorChanged skips moving it.
     */
    static Marker marker_user = null;

    public static JSCallback isLoadMapCallback;

    public boolean isGPSEnabled = false;

    protected LocationManager locationManager;

    boolean isNetworkEnabled = false;

    boolean canGetLocation = false;

    /**
     * Last result of getLocation; it is kept as is when both providers are off or an exception is
     * thrown.
     */
    Location location;

    double latitude;
    double longitude;

    public static JSCallback changeStatusCompassCallback;

    public WeexMap(WXSDKInstance instance, WXVContainer parent, boolean lazy, BasicComponentData basicComponentData) {
        super(instance, parent, lazy, basicComponentData);
    }

    /**
     * MapView.onCreate must be called before the view is used, and getMapAsync leads to onMapReady
     * later. mActivity is only set when the context is an Activity; without it requestPermissions
     * cannot prompt and returns false on Android 6 and later.
     */
    @Override
    protected MapView initComponentHostView(@NonNull Context context) {
        this.context = context;
        mMapView = new MapView(context);
        mMapView.onCreate(null);
        if (context instanceof Activity) {
            this.mActivity = (Activity) context;
        }
        mMapView.getMapAsync(this);
        return mMapView;
    }

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
    }

    /**
     * The location updates and sensor listening started by this component are stopped while the
     * page is paused. The sensor manager is static and stays null until some map has become ready,
     * hence the check.
     */
    @Override
    public void onActivityPause() {
        mMapView.onPause();
        deactivate();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }

    }

    @Override
    public void onActivityResume() {
        // Registration waits for mGoogleMap because the sensor manager and sensors are only
        // obtained in onMapReady; before that the resume just forwards to the MapView.
        mMapView.onResume();
        if (mGoogleMap != null) {
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Returns true at once below Android 6, where permissions are granted at install. From Android
     * 6 on it returns true only when all permissions are already held; otherwise it starts the
     * system prompt and returns false, and the user's answer arrives later in
     * onRequestPermissionsResult.
     */
    private boolean requestPermissions(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(mActivity != null){
                if(checkPermissions(mActivity, permissions)){
                    return true;
                }else{
                    ActivityCompat.requestPermissions(mActivity,permissions,REQUEST_CODE_MAPVIEW);
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public void destroy() {
        super.destroy();
        // The activity's destroy may have torn this map down already.
        if (mMapView == null) {
            return;
        }
        mMapView.onDestroy();
        mMapView.removeAllViews();
        mMapView.removeAllViewsInLayout();
        mMapView = null;
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        deactivate();
        // Only this component's own map is cleared: the static map may be another component's,
        // still shown, and this one's is null if it never became ready.
        if (mGoogleMap != null) {
            mGoogleMap.clear();
        }
        // Marker children drop their icons. Each child is wrapped on its own, so a failure on one
        // does not stop the rest.
        for (int i = 0; i < this.getChildCount(); i++) {
            try {
                if (this.getChild(i) instanceof WeexMapMarker) {
                    WeexMapMarker weexMapMarker = (WeexMapMarker) getChild(i);
                    weexMapMarker.setIcon(null);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onActivityDestroy() {
        // This repeats the teardown in destroy; whichever runs second finds it done.
        if (mMapView == null) {
            return;
        }
        mMapView.onDestroy();
        mMapView.removeAllViews();
        mMapView.removeAllViewsInLayout();
        mMapView = null;
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        deactivate();
        if (mGoogleMap != null) {
            mGoogleMap.clear();
        }
        for (int i = 0; i < this.getChildCount(); i++) {
            try {
                if (this.getChild(i) instanceof WeexMapMarker) {
                    WeexMapMarker weexMapMarker = (WeexMapMarker) getChild(i);
                    weexMapMarker.setIcon(null);
                }
            } catch (Exception e) {
            }
        }
    }

    @WXComponentProp(name = Constants.MAP_VERSION)
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * The flag is stored whether or not permission is granted; if a prompt is shown,
     * onRequestPermissionsResult reads this flag to decide whether to reapply the map settings.
     */
    @WXComponentProp(name = Constants.GEOLOCATION)
    public void setMyLocationEnable(boolean isMyLocationEnable) {
        this.isMyLocationEnable = isMyLocationEnable;
        if(requestPermissions()){
            this.isMyLocationEnable = isMyLocationEnable;
        }
    }

    @WXComponentProp(name = Constants.ZOOM)
    public void setZoom(float mZoomLevel) {
        this.mZoomLevel = mZoomLevel;
    }

    @WXComponentProp(name = Constants.MARKERS)
    public void setMarkers(String markers) {
        this.markers = markers;
    }

    @WXComponentProp(name = Constants.MARKER_TAM_USER)
    public void setMarkerTamUser(String tamUser) {
        this.tamUser = tamUser;
    }

    @WXComponentProp(name = Constants.MARKER_URL_USER)
    public void setUrlMarkerUser(String urlMarkerUser) {
        this.urlMarkerUser = urlMarkerUser;
    }

    /**
     * locationInfo is expected as a JSON array of latitude then longitude. If the map is not ready
     * yet, the value is only stored and mapInfo uses it at ready time; centerMap still moves the
     * camera only when numberMarker is 1.
     */
    @WXComponentProp(name = Constants.CENTER)
    public void setCenter(String locationInfo){
        try {
            this.locationInfo = locationInfo;
            if (this.map != null) {
                centerMap();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @WXComponentProp(name = Constants.NUMBER_MARKERS)
    public void setNumberMarker(int numberMarker){
        try {
            this.numberMarker = numberMarker;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @WXComponentProp(name = Constants.ZOOM_CONTROL)
    public void setZoomControl(boolean zoomControlEnabled) {
        try {
            this.zoomControlEnabled = zoomControlEnabled;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Permission state is read again through checkPermissions rather than from grantResults. Map
     * settings are reapplied only when every permission is now granted and my-location was
     * requested; the superclass still receives every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_MAPVIEW) {
            if (checkPermissions(mActivity, permissions)) {
                if(isMyLocationEnable){
                    this.mapInfo();
                    getHostView().onResume();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * A null or empty array counts as all granted. Otherwise a single missing permission makes the
     * result false.
     */
    public boolean checkPermissions(Activity context, String[] permissions) {
        boolean allPermissionGranted = true;
        if (permissions != null && permissions.length > 0) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    allPermissionGranted = false;
                    ActivityCompat.shouldShowRequestPermissionRationale(context, permission);
                }
            }
        }
        return allPermissionGranted;
    }

    /**
     * Both map fields are set before mapInfo runs, because mapInfo and its listeners work through
     * the static field.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        WeexMap.map = googleMap;
        mGoogleMap = googleMap;
        this.mapInfo();
        WeexMap.map.setOnMapClickListener(this);
        this.getHostView().onResume();
        // The accelerometer and magnetometer feed onSensorChanged for compass mode. They are
        // registered at game rate, let go while the page is paused and at destroy.
        this.mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);

        // A page that called checkMapIsLoad before the map was ready gets its true answer here.
        if(isLoadMapCallback != null){
            isLoadMapCallback.invoke(true);
        }

    }

    /**
     * Only acts when numberMarker is 1. For locationInfo "[40.4,-3.7]" the camera animates to that
     * point at mZoomLevel, while "[0,0]" counts as no position and leaves the camera still.
     * Malformed text throws inside the try and is dropped quietly.
     */
    public void centerMap() {
        try {
            if (numberMarker == 1) {
                JSONArray jsonArray = new JSONArray(this.locationInfo);
                if (jsonArray.optDouble(0) != 0 || jsonArray.optDouble(1) != 0) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(jsonArray.optDouble(0), jsonArray.optDouble(1)), this.mZoomLevel);
                    this.map.animateCamera(cameraUpdate, null);
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * getLocation is called twice, and each call registers for updates again. A null location
     * throws inside the try and is only logged, so the camera stays where it was.
     */
    public void setMyLocationPosition() {
        try {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(getLocation().getLatitude(), getLocation().getLongitude()), this.mZoomLevel);
            this.map.animateCamera(cameraUpdate, null);
        } catch (Exception e) {
            Logger.debugSR1_Full("MAP", "setMyLocationPosition: "+e.toString(), "");
        }
    }

    /**
     * Needs the static map to be set: the first block's errors are swallowed, but the listener
     * setup after it runs outside any try. Callers are onMapReady and the permission result.
     */
    public void mapInfo() {
        try {
            this.map.getUiSettings().setZoomControlsEnabled(this.zoomControlEnabled);
            this.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            this.map.getUiSettings().setCompassEnabled(true);
            this.map.getUiSettings().setMyLocationButtonEnabled(false);
            this.map.getUiSettings().setRotateGesturesEnabled(true);
            this.map.getUiSettings().setTiltGesturesEnabled(false);
            // Caps zooming at the configured level, so the user cannot zoom in past the zoom
            // property.
            this.map.setMaxZoomPreference(this.mZoomLevel);
            this.map.getUiSettings().setMapToolbarEnabled(false);
        } catch (Exception e) {
        }

        // Only records whether the camera's zoom differs from the configured level.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            private boolean mZoomChanged;

            @Override
            public void onCameraChange(CameraPosition position) {
                mZoomChanged = mZoomLevel != position.zoom;
            }
        });

        // The built-in my-location button is hidden above, but if it is pressed this handler
        // re-centers via getLocation. Returning true stops the map's default behavior.
        this.map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                setMyLocationPosition();
                return true;
            }
        });

        // A tapped map marker is matched by id against each WeexMapMarker child's marker, and the
        // matching child handles the click. Returning true suppresses the map's default
        // marker-click behavior.
        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (marker != null) {
                    try {
                        for (int i = 0; i < getChildCount(); i++) {
                            try {
                                if (getChild(i) instanceof WeexMapMarker) {
                                    WeexMapMarker weexMapMarker = (WeexMapMarker) getChild(i);
                                    if (weexMapMarker.getMarker() != null) {
                                        if (weexMapMarker.getMarker().getId().equals(marker.getId())) {
                                            weexMapMarker.onClick();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                return true;
            }
        });

        // Uses the properties set before the map was ready: a single point is centered, and
        // several markers are fitted into view.
        if (numberMarker == 1) {
            this.centerMap();
        } else if (numberMarker > 1) {
            setArrayListLatLng();
        }

        // The left and right padding are each 0.5% of the width. Version 2 uses a top of 10% of
        // the width and a bottom of 32% of the height; for a width of 1080 and height of 1920 that
        // is 5, 108, 5, 614. Otherwise the top is 33% of the width and the bottom 20% of the
        // height, which gives 5, 356, 5, 384.
        if(version == 2){
            this.map.setPadding((int) (UtilsSr.getWidthDevice(context) * 0.005), (int) (UtilsSr.getWidthDevice(context) * 0.1), (int) (UtilsSr.getWidthDevice(context) * 0.005), (int) (UtilsSr.getHeightDevice(context) * 0.32));
        }else{
            this.map.setPadding((int) (UtilsSr.getWidthDevice(context) * 0.005), (int) (UtilsSr.getWidthDevice(context) * 0.33), (int) (UtilsSr.getWidthDevice(context) * 0.005), (int) (UtilsSr.getHeightDevice(context) * 0.2));
        }

    }

    /**
     * Sends the Weex click event for this component's ref, the same event onMapClick fires.
     */
    public void onClick() {
        getInstance().fireEvent(this.getRef(), com.taobao.weex.common.Constants.Event.CLICK);
    }

    /**
     * Uses the last GPS fix; when there is none, it asks for the best enabled provider that meets
     * coarse accuracy and returns that provider's last fix.
     */
    private Location getMyLocation() {

        Location myLocation = null;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        myLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if(myLocation == null){
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            String provider = locationManager.getBestProvider(criteria, true);
            return locationManager.getLastKnownLocation(provider);
        }

        return myLocation;
    }

    /**
     * Taps on empty map fire a click event to the page; taps on markers go through the
     * marker-click listener instead.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        getInstance().fireEvent(this.getRef(), com.taobao.weex.common.Constants.Event.CLICK);
    }

    /**
     * For markers `[{"latitude":1,"longitude":2},{"name":"x"}]`, only the first entry becomes a
     * point. An array element that is not an object makes getJSONObject throw, and the whole fit
     * is abandoned. Nothing moves while the map is null.
     */
    public void setArrayListLatLng() {
        ArrayList<LatLng> latlng = new ArrayList<LatLng>();
        try {
            // Expects markers as a JSON array of objects with numeric "latitude" and "longitude".
            JSONArray jsonArray = new JSONArray(markers.toString());

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // An entry without numeric coordinates is left out of the fit.
                if (Double.isNaN(jsonObject.optDouble("latitude")) || Double.isNaN(jsonObject.optDouble("longitude"))) {
                    continue;
                }
                Logger.debugSR1_Full("latitude: ", jsonObject.getDouble("latitude") + "", "");
                latlng.add(new LatLng(jsonObject.getDouble("latitude"), jsonObject.getDouble("longitude")));
            }

            if (this.map != null) {
                centerMapMarkers(latlng);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Compass mode is turned off first; otherwise onSensorChanged would keep pulling the camera
     * back to the user after the fit.
     */
    public void centerMapMarkers(ArrayList<LatLng> puntos) {
        setCompassDisable();
        try {
            // The seeds lie outside every valid latitude and longitude, so the first point
            // replaces all four. An empty list leaves the camera unchanged.
            double maxlatitude = Integer.MIN_VALUE;
            double maxlongitude = Integer.MIN_VALUE;
            double miniumlatitude = Integer.MAX_VALUE;
            double miniumlongitude = Integer.MAX_VALUE;

            if (puntos.size() > 0) {

                for (LatLng point : puntos) {
                    maxlatitude = Math.max(point.latitude, maxlatitude);
                    miniumlatitude = Math.min(point.latitude, miniumlatitude);
                    maxlongitude = Math.max(point.longitude, maxlongitude);
                    miniumlongitude = Math.min(point.longitude, miniumlongitude);
                }

                // Only the two extreme corners are included. A single point gives a zero-size
                // bounds that the camera centers on, limited by the maximum zoom.
                LatLngBounds bounds = LatLngBounds.builder()
                        .include(new LatLng(maxlatitude, maxlongitude))
                        .include(new LatLng(miniumlatitude, miniumlongitude)).build();

                CameraUpdate cu = null;

                // Version 2 fits the bounds into an area 95% of the width by 67% of the height,
                // with a 2.5% width margin. For 1080 by 1920 that is 1026 by 1287 with a margin of
                // 27. Other versions use 90%, 60% and 5%, which gives 972 by 1152 with a margin of
                // 54.
                if(version == 2){
                    cu = CameraUpdateFactory.newLatLngBounds(
                            bounds,
                            (int) (UtilsSr.getWidthDevice(context) * 0.95),
                            UtilsSr.getHeightDevice(context) - (int) (UtilsSr.getHeightDevice(context) * 0.33),
                            (int) (UtilsSr.getWidthDevice(context) * 0.025));
                }else{
                    cu = CameraUpdateFactory.newLatLngBounds(
                            bounds,
                            (int) (UtilsSr.getWidthDevice(context) * 0.9),
                            UtilsSr.getHeightDevice(context) - (int) (UtilsSr.getHeightDevice(context) * 0.4),
                            (int) (UtilsSr.getWidthDevice(context) * 0.05));
                }

                this.map.animateCamera(cu);
                this.map.setMaxZoomPreference(this.mZoomLevel);
            }

        } catch (Exception e) {
        }

    }

    /**
     * Collects the positions of the visible markers of WeexMapMarker children; children without a
     * map marker are skipped. With the map not ready, only compass mode is turned off and a
     * message is logged.
     */
    @JSMethod(uiThread = true)
    public void centerPointCategory() {
        setCompassDisable();
        ArrayList<LatLng> puntos = new ArrayList<LatLng>();
        if (this.map != null) {
            for (int i = 0; i < this.getChildCount(); i++) {
                try {
                    if (this.getChild(i) instanceof WeexMapMarker) {
                        WeexMapMarker weexMapMarker = (WeexMapMarker) getChild(i);
                        if (weexMapMarker.getMarker() != null) {
                            if (weexMapMarker.getMarker().isVisible()) {
                                puntos.add(weexMapMarker.getMarker().getPosition());
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            Logger.debugSR1_Full("Map", "ListLatLng ListLatLng ListLatLng: "+puntos.size(), "");
            centerMapMarkers(puntos);
        } else {
            Logger.debugSR1_Full("Map", "NO ESTA CARGADO ListLatLng ListLatLng ListLatLng: ", "");
        }
    }


    //Desactiva el compass si esta activado
    public static void setCompassDisable (){
        // The user marker is removed when it was made. The page hears of the change when it has
        // registered through getStatusCompass.
        if (WeexMap.active_compass_mode) {
            if (WeexMap.marker_user != null) {
                WeexMap.marker_user.remove();
            }
            WeexMap.marker_user = null;
            WeexMap.active_compass_mode = false;
            if (changeStatusCompassCallback != null) {
                changeStatusCompassCallback.invokeAndKeepAlive(WeexMap.active_compass_mode);
            }
        }
    }

    /**
     * Switching off always works. Switching on needs the permissions to be held already; otherwise
     * the system prompt starts and compass mode stays off until this is called again.
     */
    @JSMethod(uiThread = true)
    public void setStatusCompass(boolean active_compass_mode) {
        if(!active_compass_mode){
            setCompassDisable();
        }else {
            if (requestPermissions()) {
                Logger.debugSR1_Full("Map", "dentro de picasssso " + active_compass_mode, "");
                // The flag is set and the page is notified before the marker is built, so sensor
                // handling starts even if the marker build fails.
                WeexMap.active_compass_mode = active_compass_mode;
                if (changeStatusCompassCallback != null) {
                    changeStatusCompassCallback.invokeAndKeepAlive(WeexMap.active_compass_mode);
                }
                if (WeexMap.marker_user == null) {
                    try {

                        // The size is the device width times tamUser, divided by 750 and
                        // multiplied by 1.8. With a width of 1080 and tamUser "40" that comes to
                        // about 100 pixels a side.
                        int tam = (int) (UtilsSr.getWidthDevice(context) * Integer.valueOf(tamUser) / 750 * 1.8);
                        // A null location throws here, so the marker stays null and the next
                        // switch-on tries again.
                        WeexMap.marker_user = map.addMarker(new MarkerOptions().flat(true).position(new LatLng(getLocation().getLatitude(), getLocation().getLongitude())));

                        // The ImageView is never shown; it only gives Picasso a target to decode
                        // the image into.
                        final ImageView profile = new ImageView(getContext());

                        // Without a tamMarkerUser the image keeps its own size, as Picasso refuses
                        // a 0x0 resize.
                        RequestCreator request = Picasso.with(context).load(urlMarkerUser);
                        if (tam > 0) {
                            request.resize(tam, tam);
                        }
                        // The bitmap is copied onto the marker from a runnable posted to the
                        // handler. marker_user is read when the runnable runs, so if compass mode
                        // was turned off in between, the null marker throws and the error is
                        // logged.
                        request.into(profile, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        Handler mainHandler = new Handler();
                                        Runnable myRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                try{
                                                    Logger.debugSR1_Full("Map", "dentro de picasssso ", "");
                                                    if (profile != null && profile.getDrawable() != null) {
                                                        BitmapDrawable bitmapDrawable = (BitmapDrawable) profile.getDrawable();
                                                        Bitmap innerBitmap = bitmapDrawable.getBitmap();
                                                        if (innerBitmap != null) {
                                                            marker_user.setIcon(null);
                                                            Logger.debugSR1_Full("Map", "else dentro de picasssso innerBitmap" + innerBitmap, "");
                                                            marker_user.setIcon(BitmapDescriptorFactory.fromBitmap(innerBitmap));
                                                        } else {
                                                            Logger.debugSR1_Full("Map", "else dentro de picasssso ", "");
                                                        }
                                                    }
                                                }catch (Exception e){
                                                    Logger.debugSR1_Full("Map", "USER ERROR: "+e.toString(), "");
                                                }
                                            }
                                        };
                                        mainHandler.postDelayed(myRunnable, 0);
                                    }

                                    @Override
                                    public void onError() {
                                        Logger.debugSR1_Full("Map", "USER PICASSO ERROR: ", "");
                                    }
                                });

                    } catch (Exception e) {
                        Logger.debugSR1_Full("Map", "setStatusCompass error: "+e.toString(), "");
                    }

                }
                Logger.debugSR1_Full("Map", "active_compass_mode active_compass_mode active_compass_mode active_compass_mode: " + WeexMap.active_compass_mode, "");

                // After one second the camera moves to the current location. This happens on every
                // switch-on, including when the marker already existed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMyLocationPosition();
                    }
                }, 1000);
            }
        }
    }

    @JSMethod
    @WXModuleAnno(moduleMethod = true, runOnUIThread = true)
    public void checkMapIsLoad(JSCallback callback) {
        // Stores the callback so onMapReady can report readiness later. It is answered at once as
        // well, and a false answer keeps it alive for the true that onMapReady gives.
        this.isLoadMapCallback = callback;
        boolean isLoad = false;
        if(map != null){
            isLoad = true;
        }
        if(isLoad){
            this.isLoadMapCallback.invoke(isLoad);
        }else{
            this.isLoadMapCallback.invokeAndKeepAlive(isLoad);
        }
    }

    /**
     * Answers once with the current compass flag and does not keep the callback.
     */
    @JSMethod
    @WXModuleAnno(moduleMethod = true, runOnUIThread = true)
    public void checkStatusCompass(JSCallback callback) {
        callback.invoke(WeexMap.active_compass_mode);
    }

    @JSMethod
    @WXModuleAnno(moduleMethod = true, runOnUIThread = true)
    public void getStatusCompass(JSCallback callback) {
        // Registers the listener that setCompassDisable and setStatusCompass answer, kept alive,
        // whenever compass mode changes. Because it is static, the last registration wins.
        this.changeStatusCompassCallback = callback;
    }


    /* COMPAS */

    static SensorManager mSensorManager;
    static Sensor mAccelerometer;
    static Sensor mMagnetometer;

    /**
     * The latest reading from each sensor. The heading is computed only after both have arrived at
     * least once while compass mode was on.
     */
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;

    /**
     * A 3x3 rotation matrix, and the orientation angles derived from it, of which only the first,
     * the azimuth, is used.
     */
    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];
    /**
     * Heading last applied, in degrees; it starts at 0, so a first heading within 10 degrees of
     * north does not trigger an update.
     */
    private float mCurrentDegree = 0f;


    /**
     * No listener is kept, so nothing is pushed to the map through this location source.
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {

    }

    @Override
    public void deactivate() {
        // Stops the updates that getLocation asked for; the next getLocation asks again.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Updates registered by getLocation arrive here and are ignored; positions are always read
     * with getLastKnownLocation instead.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Readings are recorded only while compass mode is on, so after a restart the first heading
     * waits for both sensors to report again.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(WeexMap.active_compass_mode){
            if (event.sensor == mAccelerometer) {
                System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
                mLastAccelerometerSet = true;
            } else if (event.sensor == mMagnetometer) {
                System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
                mLastMagnetometerSet = true;
            }
            if (mLastAccelerometerSet && mLastMagnetometerSet) {
                SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
                SensorManager.getOrientation(mR, mOrientation);
                float azimuthInRadians = mOrientation[0];
                // The azimuth comes in radians from -π to π; adding 360 after conversion and
                // taking the remainder gives 0 to 360, so -90 becomes 270.
                float azimuthInDegrees = (float) (Math.toDegrees(azimuthInRadians) + 360) % 360;

                // The difference is taken without wrapping around, so headings of 355 and 5 differ
                // by 350 and count as a change, while 100 and 108 do not.
                if (Math.abs(mCurrentDegree - azimuthInDegrees) > 10) {
                    mCurrentDegree = azimuthInDegrees;

                    final CameraPosition update = CameraPosition.builder(map.getCameraPosition())
                            .bearing(azimuthInDegrees)
                            .build();
                    try{
                        Logger.debugSR1_Full("Map", "actualizando mapa: ", "");
                        // Only with a user marker: the camera re-centers at the configured zoom,
                        // and the flat marker is moved and turned to the heading. A null location
                        // throws inside the try and skips this reading.
                        if(marker_user != null){
                            LatLng newLatLng = new LatLng(getLocation().getLatitude(), getLocation().getLongitude());
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(newLatLng, this.mZoomLevel);
                            this.map.animateCamera(cameraUpdate, null);
                            WeexMap.marker_user.setPosition(newLatLng);
                            WeexMap.marker_user.setRotation(azimuthInDegrees);
                        }
                    }catch (Exception e){

                    }

                }
            }
        }
    }

    /**
     * Jumps the camera to the given bearing with no animation, and only when the static map
     * exists.
     */
    private void updateCamera(Float bearing) {
        if (map != null) {
            Logger.debugSR1_Full("MAP", "actualizando mapa bearing: " + bearing, "");
            CameraPosition pos = CameraPosition.builder().bearing(bearing).build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * Registers this object for network and GPS updates with a minimum of 1 ms and 1 m, until
     * deactivate, then returns the last-known fix. GPS is preferred when it has a fix, else the
     * network's. When both providers are off, the previous location field is returned. Security
     * errors are caught and yield the current field.
     */
    public Location getLocation() {
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled
            } else {
                this.canGetLocation = true;
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    // Cleared first so that a missing network fix leaves null rather than an older
                    // value.
                    location = null;
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }

                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled) {
                    // The network fix is saved before the GPS lookup clears the field. With a
                    // network fix A and a GPS fix B the result is B, and with no GPS fix it is A;
                    // latitude and longitude hold the last fix read, which is the GPS one when
                    // present.
                    Location networkLocation = location;
                    location = null;
                    if (location == null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    }
                    // Without a GPS fix the network's fix stands.
                    if (location == null) {
                        location = networkLocation;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return location;
    }
}
