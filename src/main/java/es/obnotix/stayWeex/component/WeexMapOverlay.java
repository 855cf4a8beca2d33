/*
 * Lays an image fetched from a URL over a Google map as a ground overlay stretched across a
 * north-east/south-west box, and moves the map camera around it. Weex property setters store the
 * box, optional focus box, zoom, marker count and URL in fields. The map arrives asynchronously
 * from the parent's MapView through onMapReady, which draws the overlay, and a URL set after that
 * redraws at once. setOverlay loads the image with Picasso into an off-screen ImageView, then in a
 * posted Runnable replaces the previous overlay, optionally centres and fits the camera, and locks
 * the camera inside the focus box. Static helpers compute a bitmap sample size, download a URL
 * into a file cache, and build a grey world-covering polygon with a circular hole.
 */
package es.obnotix.stayWeex.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.squareup.picasso.Picasso;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import es.obnotix.stayWeex.appframework.constants.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The host view is an empty View; everything visible is drawn on the parent's map, so the
 * component does nothing unless its parent is a WeexMap.
 */
public class WeexMapOverlay  extends WXComponent<View> implements
        OnMapReadyCallback {


    /**
     * Null until onMapReady delivers it; setUrlOverlay and centerOverlay skip map work while it is
     * null.
     */
    private GoogleMap map;
    private MapView mMapView;
    private Context context;

    /**
     * Off-screen Picasso target held in a field so the posted Runnable can read its drawable;
     * destroy nulls it, which makes a still-pending Runnable do nothing.
     */
    private ImageView profile;
    private Bitmap innerBitmap;
    /**
     * The overlay added by the last successful draw, removed before the next one is added.
     */
    private GroundOverlay groundOverlay;

    /**
     * Overlay box corners, stored in degrees; they are read only when the overlay is drawn, so
     * changing them later does not move an overlay already on the map.
     */
    private double neLatitude = 0;
    private double neLongitude = 0;
    private double swLatitude = 0;
    private double swLongitude = 0;
    /**
     * Focus box corners; all four left at zero means no focus box, and setOverlay then skips
     * fitting to it and locking the camera.
     */
    private double neLatitudeFocus = 0;
    private double neLongitudeFocus = 0;
    private double swLatitudeFocus = 0;
    private double swLongitudeFocus = 0;

    /**
     * An empty string means no overlay; setOverlay ignores empty or null URLs.
     */
    private String urloverlay = "";
    private boolean center = false;
    /**
     * Used twice: as the camera zoom when centring, and as the minimum zoom preference once a
     * focus box exists.
     */
    private float zoom = 15f;
    private int tamOverlay = 256;
    /**
     * Values above 1 make setOverlay fit the camera to the focus box, or to the overlay box when
     * no focus box is set.
     */
    private int numberMarkersZoom = 0;

    private int version=1;


    public WeexMapOverlay(WXSDKInstance instance, WXVContainer parent,
                             BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    public WeexMapOverlay(WXSDKInstance instance, WXVContainer parent, boolean lazy,
                             BasicComponentData basicComponentData) {
        super(instance, parent, lazy, basicComponentData);
    }

    public WeexMapOverlay(WXSDKInstance instance, WXVContainer parent, String instanceId, boolean lazy, BasicComponentData basicComponentData) {
        super(instance, parent, instanceId, lazy, basicComponentData);
    }


    @Override
    protected View initComponentHostView(@NonNull Context context) {

        // The map is requested only when the parent is a WeexMap; getMapAsync later calls
        // onMapReady on this object.
        if (getParent() != null && getParent() instanceof  WeexMap)
        {
            mMapView = ((WeexMap)getParent()).getHostView();
            mMapView.getMapAsync(this);

            this.context = context;
        }

        return new View(context);
    }



    @WXComponentProp(name = Constants.MAP_VERSION)
    public void setVersion(int tempVersion) {
        version = tempVersion;
    }

    @WXComponentProp(name = Constants.NELATITUDE)
    public void setNeLatitude(String neLatitude) {
        setPositionNeLatitude(neLatitude);
    }

    @WXComponentProp(name = Constants.NELONGITUDE)
    public void setNeLongitude(String neLongitude) {
        setPositionNeLongitude(neLongitude);
    }

    @WXComponentProp(name = Constants.SWLATITUDE)
    public void setSwLatitude(String swLatitude) {
        setPositionSwLatitude(swLatitude);
    }

    @WXComponentProp(name = Constants.SWLONGITUDE)
    public void setSwLongitude(String swLongitude) {
        setPositionSwLongitude(swLongitude);
    }

    @WXComponentProp(name = Constants.NELATITUDEFOCUS)
    public void setNeLatitudeFocus(String neLatitude) {
        setPositionNeLatitudeFocus(neLatitude);
    }

    @WXComponentProp(name = Constants.NELONGITUDEFOCUS)
    public void setNeLongitudeFocus(String neLongitude) {
        setPositionNeLongitudeFocus(neLongitude);
    }

    @WXComponentProp(name = Constants.SWLATITUDEFOCUS)
    public void setSwLatitudeFocus(String swLatitude) {
        setPositionSwLatitudeFocus(swLatitude);
    }

    @WXComponentProp(name = Constants.SWLONGITUDEFOCUS)
    public void setSwLongitudeFocus(String swLongitude) {
        setPositionSwLongitudeFocus(swLongitude);
    }

    @WXComponentProp(name = Constants.NUMBER_MARKERS)
    public void setNumberMarkers(int numberMarkers) {
        setNumberMarkersZoom(numberMarkers);
    }

    @WXComponentProp(name = Constants.URL_OVERLAY)
    public void setUrl(String urlOverlay) {
        setUrlOverlay(urlOverlay);
    }

    @WXComponentProp(name = Constants.TAM_OVERLAY)
    public void setTam(String tamOverlay) {
        setTamOverlay(tamOverlay);
    }


    /**
     * Unlike the coordinate setters, this one acts at once, centring the camera if the map is
     * ready and the flag is true.
     */
    @WXComponentProp(name = Constants.CENTER)
    public void setCenter(boolean center) {
        setCenterOverlay(center);
    }


    @WXComponentProp(name = Constants.ZOOM)
    public void setZoom(String zoom) {
        setZoomOverlay(zoom);
    }



    /**
     * Dropping the ImageView here makes the null check in a pending Runnable stop it from adding
     * an overlay after destruction.
     */
    @Override
    public void destroy() {
        innerBitmap = null;
        profile = null;
        super.destroy();
    }



    public void onClick(){
        // Fires a "click" event at this component's ref for the script side.
        getInstance().fireEvent(getRef(), "click");
    }


    // ==========
    // Init Overlay
    // ==========
    private void initOverlay()
    {
        // Called from onMapReady, so a URL set before the map existed is drawn now.
        setOverlay(urloverlay);
    }

    // ==========
    // Center Overlay
    // ==========
    private void setCenterOverlay(boolean withCenter)
    {
        center = withCenter;
        centerOverlay();
    }

    // ==========
    // Zoom Overlay
    // ==========
    private void setZoomOverlay(String withZoom)
    {
        // A non-numeric string makes Float.valueOf throw NumberFormatException.
        zoom = Float.valueOf(withZoom);
    }


    // ==========
    // Overlay bounds positions
    // ==========
    private void setPositionNeLatitude(String neLatitudeString)
    {
        // Parsed with Double.valueOf, e.g. "40.5" becomes 40.5; a non-numeric string throws
        // NumberFormatException.
        neLatitude = Double.valueOf(neLatitudeString);
    }


    private void setPositionNeLongitude(String neLongitudeString)
    {
        neLongitude = Double.valueOf(neLongitudeString);
    }

    private void setPositionSwLatitude(String swLatitudeString)
    {
        swLatitude = Double.valueOf(swLatitudeString);
    }


    private void setPositionSwLongitude(String swLongitudeString)
    {
        swLongitude = Double.valueOf(swLongitudeString);
    }

    // ==========
    // Number of Markers
    // ==========
    private void setNumberMarkersZoom(int numberMarkers)
    {
        numberMarkersZoom = numberMarkers;
    }

    // ==========
    // Focus bounds positions
    // ==========
    private void setPositionNeLatitudeFocus(String neLatitudeString)
    {
        // Focus corners are parsed the same way as the overlay corners.
        neLatitudeFocus = Double.valueOf(neLatitudeString);
    }


    private void setPositionNeLongitudeFocus(String neLongitudeString)
    {
        neLongitudeFocus = Double.valueOf(neLongitudeString);
    }

    private void setPositionSwLatitudeFocus(String swLatitudeString)
    {
        swLatitudeFocus = Double.valueOf(swLatitudeString);
    }


    private void setPositionSwLongitudeFocus(String swLongitudeString)
    {
        swLongitudeFocus = Double.valueOf(swLongitudeString);
    }



    // ==========
    // Function Overlay Url
    // ==========
    private void setUrlOverlay(String url)
    {
        // The URL is always stored; when the map is not ready yet, onMapReady draws it later.
        urloverlay = url;
        if (map != null)
        {
            setOverlay(urloverlay);
        }
    }

    // ==========
    // Function Tam Overlay
    // ==========
    private void setTamOverlay(String tam)
    {
        // Integer.valueOf accepts only whole numbers such as "256"; "256.0" throws
        // NumberFormatException.
        tamOverlay = Integer.valueOf(tam);
    }





    // ==========
    // Function Overlay
    // ==========
    private void setOverlay(String url)
    {
        // An empty or null URL leaves any existing overlay untouched.
        if (!TextUtils.isEmpty(url))
        {
            try {
                // A fresh ImageView each call; the Runnable reads the field, so if a newer call
                // replaced it the newer view's drawable is used.
                profile = new ImageView(getContext());

                Picasso.with(getContext()).load(url).into(profile, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {

                        // A zero delay still defers the map work to a later pass of the current
                        // thread's message queue instead of running it inside the Picasso
                        // callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (profile != null && profile.getDrawable() != null) {
                                    // The cast assumes the drawable set on the ImageView is a
                                    // BitmapDrawable.
                                    innerBitmap = ((BitmapDrawable) profile.getDrawable()).getBitmap();

                                    final LatLng northeastLatLng = new LatLng(neLatitude, neLongitude);
                                    final LatLng southwestLatLng = new LatLng(swLatitude, swLongitude);


                                    LatLngBounds focusBounds = null;

                                    // The focus box counts as set when any one of its four values
                                    // is non-zero; e.g. NE (40.5, -3.6) and SW (40.3, -3.8) give a
                                    // box around (40.4, -3.7).
                                    if (!(neLatitudeFocus == 0 && neLongitudeFocus == 0 && swLatitudeFocus == 0 && swLongitudeFocus == 0)) {
                                        final LatLng northeastFocusLatLng = new LatLng(neLatitudeFocus, neLongitudeFocus);
                                        final LatLng southwestFocusLatLng = new LatLng(swLatitudeFocus, swLongitudeFocus);

                                        // LatLngBounds takes the south-west corner first, then the
                                        // north-east.
                                        focusBounds = new LatLngBounds(southwestFocusLatLng, northeastFocusLatLng);
                                    }

                                    LatLngBounds defaultBounds = new LatLngBounds(southwestLatLng, northeastLatLng);

                                    // A transparency of 0 draws the image fully opaque. Each
                                    // setOverlay, for example on a urloverlay change after the map
                                    // is ready, replaces the overlay that the last one laid.
                                    if (groundOverlay != null) {
                                        groundOverlay.remove();
                                    }
                                    groundOverlay = map.addGroundOverlay(new GroundOverlayOptions()
                                            .image(BitmapDescriptorFactory.fromBitmap(innerBitmap))
                                            .positionFromBounds(defaultBounds)
                                            .transparency(0));




                                    try {
                                        // Centring animates to the box midpoint at the stored
                                        // zoom, e.g. NE (40.5, -3.6) and SW (40.3, -3.8) give
                                        // (40.4, -3.7) at zoom 15. Any exception here is swallowed
                                        // so the fitting steps below still run.
                                        if (center) {

                                            //ZoomBounds
                                            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(defaultBounds.getCenter(), zoom);
                                            map.animateCamera(cu, null);

                                        }
                                    }catch (Exception ex){

                                    }




                                    // Screen size in pixels, used as the box that newLatLngBounds
                                    // fits into.
                                    int width = getContext().getResources().getDisplayMetrics().widthPixels;
                                    int height = getContext().getResources().getDisplayMetrics().heightPixels;

                                    // For a 1080-pixel-wide screen this gives (int)(-432.0) =
                                    // -432.
                                    final int padding = (int) (-width * 0.4); // offset from edges of the map in pixels

                                    // The camera first fits the chosen box into a half-screen area
                                    // (540 by 960 on a 1080 by 1920 screen) with the padding
                                    // above. The map region now visible is then read back and
                                    // animated to with zero padding across the full map view.
                                    if (numberMarkersZoom > 1) {

                                        if (focusBounds != null) {

                                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(focusBounds, width / 2, height / 2, padding));

                                        } else {
                                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(defaultBounds, width / 2, height / 2, padding));
                                        }


                                        final VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
                                        final LatLngBounds targetBound = visibleRegion.latLngBounds;

                                        CameraUpdate zoom2 = CameraUpdateFactory.newLatLngBounds(targetBound, 0);
                                        map.animateCamera(zoom2);
                                    }



                                    // With a focus box the camera can no longer zoom out past the
                                    // stored zoom, and its target cannot leave the focus box.
                                    if (focusBounds != null) {

                                        map.setMinZoomPreference(zoom);
                                        map.setLatLngBoundsForCameraTarget(focusBounds);
                                    }

                                }
                            }
                        }, 0);

                    }

                    // A failed load adds nothing and leaves the previous overlay in place.
                    @Override
                    public void onError() {
                    }
                });

            }catch (Exception e){
            }
        }
    }

    /**
     * Repeats the centring step of setOverlay without redrawing; with center false it does nothing
     * and does not move the camera back.
     */
    private void centerOverlay()
    {
        if (map != null) {
            try {
                if (center) {
                    final LatLng northeastLatLng = new LatLng(neLatitude, neLongitude);
                    final LatLng southwestLatLng = new LatLng(swLatitude, swLongitude);

                    LatLngBounds defaultBounds = new LatLngBounds(southwestLatLng, northeastLatLng);

                    //ZoomBounds
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(defaultBounds.getCenter(), zoom);
                    map.animateCamera(cu, null);
                }
            }catch (Exception ex){
            }
        }
    }



    // ==========
    // Sample size for bitmap decoding
    // ==========
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Returns 1 unless the decoded size exceeds the requested size; otherwise it takes the
        // smaller of the two rounded ratios. For a 2048 by 1536 image and 512 by 512 requested,
        // heightRatio is round(3.0) = 3 and widthRatio is round(4.0) = 4, so it returns 3.
        int inSampleSize = 1;
        try {
            final int height = options.outHeight;
            final int width = options.outWidth;

            if (height > reqHeight || width > reqWidth) {
                final int heightRatio = Math.round((float) height / (float) reqHeight);
                final int widthRatio = Math.round((float) width / (float) reqWidth);
                inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            }
        }catch (Exception ex)
        {

        }

        return inSampleSize;
    }


    // ==========
    // Download overlay into the images folder, reusing a cached copy
    // ==========
    private Uri fetchOverlay(String src, File imagesFolder) {
        // The cache file name is the URL-encoded source, so each distinct URL maps to one file;
        // e.g. "img/a.png" becomes "img%2Fa.png". If that file exists it is returned with no
        // network access.
        try
        {

            String encodedHash = Uri.encode(src);
            File imageFile = new File(imagesFolder, encodedHash);

            if (imageFile.exists()) {
                return Uri.fromFile(imageFile);

            } else {
                URL url = new URL(src);
                HttpURLConnection connection = null;
                InputStream input = null;
                FileOutputStream output = null;


                try {
                    connection = (HttpURLConnection) url.openConnection();
                    // The connect timeout is 5000 ms.
                    connection.setConnectTimeout(5 * 1000);
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);

                    int response = connection.getResponseCode();

                    // Only a 200 response writes the file; any other code falls through to the
                    // null return.
                    if (response == 200) {
                        input = connection.getInputStream();

                        try {
                            output = new FileOutputStream(imageFile);

                            // Copies the body into the cache file in chunks of up to 1024 bytes
                            // until read returns -1.
                            byte[] buffer = new byte[1024];
                            int read;

                            while ((read = input.read(buffer)) != -1) {
                                output.write(buffer, 0, read);
                            }

                            input.close();
                            output.close();

                            // Returning here still runs the finally block below, which closes the
                            // streams again.
                            return Uri.fromFile(imageFile);


                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (ProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (output != null) {
                                try {
                                    output.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }


                        }

                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }


            }


        } catch (Exception e) {
        }

        // Null is returned for a non-200 response and for any caught exception.
        return null;

    }



    // ==========
    // Function onMapReady
    // ==========
    @Override
    public void onMapReady(GoogleMap map) {
        // The map must be stored before initOverlay, because the overlay code adds to and moves
        // this map.
        this.map = map;
        initOverlay();
    }




// ==========
// Polygon
// ==========
    static PolygonOptions createPolygonWithCircle(Context context, LatLng center, int radiusInKm) {


        // The grey fill covers almost the whole globe except a circle around center; zIndex 300
        // draws it above shapes with a lower z-index.
        PolygonOptions polygonOptions = new PolygonOptions()
                .fillColor(Color.GRAY)
                .addAll(createOuterBounds())
                .addHole(createHole(center, radiusInKm))
                .zIndex(300)
                .strokeWidth(1);

        return polygonOptions;
    }

    /**
     * Walks the edge of the world 0.01 degrees inside the poles and the ±180 meridian, with extra
     * points at latitude 0 and longitude 0 so that no edge spans more than about 180 degrees. The
     * ninth point repeats the first to close the ring.
     */
    private static List<LatLng> createOuterBounds() {
        List<LatLng> outer = new ArrayList<LatLng>() {{
            add(new LatLng(90.0f - 0.01f, -180.0f + 0.01f));
            add(new LatLng(0.0f, -180.0f + 0.01f));
            add(new LatLng(-90.0f + 0.01f, -180.0f + 0.01f));
            add(new LatLng(-90.0f + 0.01f, 0.0f));
            add(new LatLng(-90.0f + 0.01f, 180.0f - 0.01f));
            add(new LatLng(0.0f, 180.0f - 0.01f));
            add(new LatLng(90.0f - 0.01f, 180.0f - 0.01f));
            add(new LatLng(90.0f - 0.01f, 0.0f));
            add(new LatLng(90.0f - 0.01f, -180.0f + 0.01f));
        }};
        return outer;
    }

    private static Iterable<LatLng> createHole(LatLng center, int radiusInKm) {
        // radiusInKm is an int, so dividing it by this float gives a float result, not integer
        // division.
        float RADIUS_EARTH_KM = 6371; // earth's mean radius in km
        double distRadians = radiusInKm / RADIUS_EARTH_KM;
        double radCenterLat = Math.toRadians(center.latitude);

        double degLatitude = Math.toDegrees(distRadians);
        // Longitude degrees are widened by 1/cos(latitude) because meridians converge; e.g. 10 km
        // gives 10/6371 ≈ 0.00157 rad ≈ 0.0899°, and at latitude 40° (cos ≈ 0.766) that is about
        // 0.117° of longitude.
        double degLongitude = degLatitude / Math.cos(radCenterLat);

        List<LatLng> latlngs = new ArrayList<>(50);
        double piDouble = Math.PI * 2;
        double step = piDouble / 50;
        // 50 points are spaced 2π/50 apart, i.e. 7.2° steps around the centre, tracing an ellipse
        // in degrees that is roughly circular on the ground.
        for(int i = 0; i < 50; i++) {
            double rad = i * step;
            double dLat = Math.sin( rad ) * degLatitude;
            double dLon = Math.cos( rad ) * degLongitude;
            latlngs.add(new LatLng(center.latitude + dLat, center.longitude + dLon));
        }
        return latlngs;
    }



}
