/*
 * Shows one Google Maps marker for a Weex component nested in a WeexMap. Weex properties are first
 * stored in fields. The marker is created only once the parent's map has reported ready through
 * onMapReady and the stored position parses; after that, position and title updates go straight to
 * the existing marker. Icons are loaded with Picasso, scaled by the tamicon value, optionally
 * colour-inverted for night mode, and then set on the marker. JS methods switch between the normal
 * and selection icon, can recenter the camera, and toggle visibility; destroy removes the marker
 * from the map.
 */
package es.obnotix.stayWeex.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXUtils;

import es.obnotix.stayWeex.appframework.constants.Constants;
import es.obnotix.stayWeex.appframework.sr.utils.UtilsSr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;

/**
 * Registered through getMapAsync on the parent's MapView, so onMapReady supplies the GoogleMap
 * this marker draws on.
 */
public class WeexMapMarker extends WXComponent<View> implements OnMapReadyCallback {
    /**
     * An empty position cannot be parsed as a JSON array, so no marker exists until a real
     * position arrives.
     */
    private String title = "", description = "", position = "";
    private String icon = "";
    private String iconSelection = "";
    private boolean showInfo = false;
    /**
     * Kept as a numeric string and parsed when an icon is applied; the default "0" gives a size of
     * 0, so the icon is not resized and keeps its own dimensions.
     */
    private String tamIcon = "0";
    /**
     * Defaults to false, so a new marker stays hidden until the visible prop or
     * setVisiblePointsMap shows it.
     */
    private boolean visible = false;
    private String idCategory =  "";
    private int version = 1;

    /**
     * Null until initMarker succeeds and again after destroy; every marker update checks for this
     * or runs in a try.
     */
    private Marker mMarker;
    /**
     * Off-screen target for Picasso; destroy sets it to null so that a late load finds nothing to
     * apply.
     */
    private ImageView profile;
    /**
     * Null until onMapReady; every marker creation and icon change waits on it.
     */
    private GoogleMap map;
    private MapView mMapView;

    public WeexMapMarker(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    public WeexMapMarker(WXSDKInstance instance, WXVContainer parent, String type, boolean isLazy, BasicComponentData basicComponentData) {
        super(instance, parent, type, isLazy, basicComponentData);
    }

    public WeexMapMarker(WXSDKInstance instance, WXVContainer parent, boolean isLazy, BasicComponentData basicComponentData) {
        super(instance, parent, isLazy, basicComponentData);
    }

    /**
     * Gets the map only when the parent is a WeexMap; with any other parent the map is never set
     * and no marker is made. The returned View is an empty placeholder, because the marker is
     * drawn on the map and not in the layout.
     */
    @Override
    protected View initComponentHostView(@NonNull Context context) {
        // instance the map in the weex map
        if(getParent()!= null && getParent() instanceof WeexMap) {
            mMapView = ((WeexMap)getParent()).getHostView();
            mMapView.getMapAsync(this);
        }

        return new View(context);
    }

    @Override
    protected boolean setProperty(String key, Object param) {
        // Position is handled here directly; a null string is ignored, and returning true keeps
        // the base class from processing the key again.
        switch (key){
            case Constants.MARKER_POSITION:
                String position = WXUtils.getString(param, null);
                if (position != null) {
                    setPosition(position);
                }
                return true;
            default:
                return super.setProperty(key, param);
        }
    }

    @WXComponentProp(name = Constants.MAP_VERSION)
    public void setVersion(int value) {
        this.version = value;
    }

    @WXComponentProp(name = Constants.MARKER_TITLE)
    public void setTitle(String title) {
        setMarkerTitle(title);
    }

    @WXComponentProp(name = Constants.MARKER_ICON)
    public void setIcon(String icon) {
        setMarkerIcon(icon);
    }

    @WXComponentProp(name = Constants.MARKER_ICON_SELECTION)
    public void setIconSelection(String value) {
        setMarkerIconSelection(value);
    }

    @WXComponentProp(name = Constants.MARKER_POSITION)
    public void setPosition(String position) {
        setMarkerPosition(position);
    }

    @WXComponentProp(name = Constants.MARKER_DESCRIPTION)
    public void setDescription(String description) {
        setMarkerDescription(description);
    }

    @WXComponentProp(name = Constants.MARKER_SHOW_INFO)
    public void setShowInfo(boolean on) {
        setMarkerShowInfo(on);
    }

    @WXComponentProp(name = Constants.MARKER_TAM_ICON)
    public void setTamIcon(String value) {
        setMarkerTamIcon(value);
    }

    @WXComponentProp(name = Constants.MARKER_VISIBLE)
    public void setVisible(Boolean value) {
        setMarkerVisibleIcon(value);
    }

    @WXComponentProp(name = Constants.MARKER_CATEGORY)
    public void setCategory(String value) {
        setMarkerCategory(value);
    }

    /**
     * Removing the marker takes it off the map; clearing profile makes any icon load still in
     * flight skip its update.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (mMarker != null) {
            mMarker.remove();
            mMarker = null;
        }
        profile = null;
    }

    /**
     * Returns null before the map is ready, while the position is unparseable, and after destroy.
     */
    public Marker getMarker() {
        return mMarker;
    }


    // fire the click event
    public void onClick() {
        // Sends a "click" event to the Weex instance for this component's ref.
        getInstance().fireEvent(getRef(), "click");
    }

    //=============================================== map ============================================  \\

    //  create a marker on the google map
    private void initMarker(){
        MarkerOptions markerOptions = new MarkerOptions();
        // The marker can be dragged by the user on the map.
        markerOptions.draggable(true);

        try {
            // The position is expected as a JSON array of [latitude, longitude]. A malformed
            // string throws before addMarker, so no marker is created until a position is set.
            JSONArray PositionArray = new JSONArray(position);
            markerOptions.position(new LatLng(PositionArray.optDouble(0), PositionArray.optDouble(1)))
                    .title(title)
                    .snippet(description);

            mMarker = map.addMarker(markerOptions);

            // The first icon is applied with day colours, normal size and no camera move.
            setMarkerIconImage(icon, false, false, false);

            // Uses the stored visible flag, so a visibility set before creation still takes
            // effect.
            mMarker.setVisible(visible);
        } catch (Exception e) {
        }
    }

    // set the position to the map marker
    private void setMarkerPosition(String position){
        this.position = position;
        // With the map ready but no marker yet, the stored position builds the marker. Once a
        // marker exists it is moved instead. If the map is not ready, the value is only stored
        // until onMapReady.
        if(map != null && mMarker == null) {
            initMarker();
        } else if(map != null) {
            try {
                JSONArray PositionArray = new JSONArray(position);
                LatLng point2 = new LatLng(PositionArray.optDouble(0),
                        PositionArray.optDouble(1));

                // A parsed [0, 0] is ignored, so the marker keeps its previous place; for example
                // "[0,0]" leaves it unchanged, while "[0,3.7]" moves it.
                if(PositionArray.optDouble(0) != 0 || PositionArray.optDouble(1) != 0){
                    mMarker.setPosition(point2);
                }
            } catch (Exception e) {
            }
        }
    }

    // set the title to the map marker
    private void setMarkerTitle(String title){
        this.title = title;
        // initMarker uses the stored title when the marker is made later.
        if(mMarker != null) {
            mMarker.setTitle(title);
        }
    }

    // set the description to the map marker
    private void setMarkerDescription(String description){
        // Only stored; it reaches the marker as its snippet when initMarker builds it.
        this.description = description;
    }

    // set the show info to the map marker
    private void setMarkerShowInfo(boolean on){
        this.showInfo = on;
    }

    // set the tamIcon to the map marker
    private void setMarkerTamIcon(String value){
        this.tamIcon = value;
    }

    // set the icon to the map marker
    private void setMarkerIcon(String icon){
        this.icon = icon;
    }

    // set the icon of selection to the map marker
    private void setMarkerIconSelection(String value){
        this.iconSelection = value;
    }

    // set the visible icon marker
    private void setMarkerVisibleIcon(Boolean value){
        this.visible = value;
    }

    // set the category
    private void setMarkerCategory(String value){
        this.idCategory = value;
    }

    // set the icon image to the map marker
    public void setMarkerIconImage(final String icon, final boolean isNight, boolean isSelection, boolean zoom) {
        // An empty or null icon leaves the marker's current icon unchanged.
        if(!TextUtils.isEmpty(icon)) {
            try {
                profile = null;
                profile = new ImageView(getContext());

                // Size is derived from the device width; for example, a width of 1080 with tamicon
                // "40" gives 1080*40/750 = 57 in integer division, then 57*1.8 = 102, and with
                // selection 102*1.3 = 132 pixels square. A non-numeric tamicon throws here and the
                // outer catch leaves the icon unchanged.
                int tamIconPx = (UtilsSr.getWidthDevice(getContext()) * (Integer.valueOf(tamIcon)) / 750);

                //aumentamos un 80%
                int tamIconPost = (int) (tamIconPx * 1.8);

                // Selection enlarges the icon and also puts the marker back at the stored
                // position, skipping a [0, 0] position as setMarkerPosition does.
                if(isSelection){
                    //aumentamos un 30%
                    tamIconPost = (int) (tamIconPost * 1.3);

                    try {
                        JSONArray PositionArray = new JSONArray(position);
                        LatLng point2 = new LatLng(PositionArray.optDouble(0),
                                PositionArray.optDouble(1));

                        if(PositionArray.optDouble(0) != 0 || PositionArray.optDouble(1) != 0){
                            mMarker.setPosition(point2);
                        }
                    } catch (Exception e) {
                    }

                    // centramos la cámara en el marcador
                    if(zoom){
                        try {
                            JSONArray PositionArray = new JSONArray(position);
                            LatLng latlng = new LatLng(PositionArray.optDouble(0),
                                    PositionArray.optDouble(1));

                            float zoomValue = map.getCameraPosition().zoom;
                            double scale = Math.pow(2, zoomValue);
                            double height = UtilsSr.getHeightDevice(getContext());

                            LatLng point2zoom = new LatLng(latlng.latitude,
                                    latlng.longitude);

                            // Animate the change in camera view over 1 second
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(point2zoom, zoomValue),
                                    1000, null);

                            // After the camera has moved to the marker, WeexMap is asked to
                            // disable its compass, but only when its static callback is set.
                            if(WeexMap.changeStatusCompassCallback != null){
                                WeexMap.setCompassDisable();
                            }
                        } catch (Exception e) {
                        }
                    }

                }
                // Picasso loads the icon into the off-screen ImageView and never attaches it to
                // the layout. The marker icon is replaced only when onSuccess runs, so a failed
                // load keeps the previous icon. Without a tamicon the icon keeps its own size, as
                // Picasso refuses a 0x0 resize.
                RequestCreator request = Picasso.with(getContext()).load(icon);
                if (tamIconPost > 0) {
                    request.resize(tamIconPost, tamIconPost);
                }
                request.into(profile, new Callback() {
                            @Override
                            public void onSuccess() {
                                //create a handler to the delay
                                Handler handler = new Handler();
                                // The new Handler belongs to the thread running this callback, and
                                // the zero delay posts the icon swap to that thread's queue to run
                                // after the callback returns.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            // profile is null after destroy, and the drawable can
                                            // be missing; either case skips the swap.
                                            if(profile != null && profile.getDrawable() != null) {
                                                Bitmap mBitmap = ((BitmapDrawable) profile.getDrawable()).getBitmap();
                                                if(mBitmap != null) {
                                                    Bitmap mutableBitmap;

                                                    // Night mode draws an inverted copy and leaves the
                                                    // loaded bitmap unchanged.
                                                    if (isNight)
                                                        mutableBitmap = processingBitmapInverterColor(mBitmap);
                                                    else
                                                        mutableBitmap = mBitmap;

                                                    mMarker.setIcon(null);
                                                    mMarker.setIcon(BitmapDescriptorFactory.fromBitmap(mutableBitmap));
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }, 0);
                            }

                            @Override
                            public void onError() {

                            }
                        });
            }catch(Exception e){
            }
        }
    }

    // processing image with the matrix
    private Bitmap processingBitmapInverterColor(Bitmap src) {
        // Each colour channel becomes 255 minus its value, and alpha is kept; for example, opaque
        // red (255,0,0) becomes cyan (0,255,255).
        float[] colorTransform = {
                -1, 0, 0, 0, 255
                , 0, -1, 0, 0, 255
                , 0, 0, -1, 0, 255
                , 0, 0, 0, 1, 0};

        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.set(colorTransform);

        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
        // ARGB_8888 keeps the alpha channel, so transparent parts of the icon stay transparent.
        Bitmap resultBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        paint.setColorFilter(colorFilter);
        canvas.drawBitmap(src, 0, 0, paint);

        return resultBitmap;
    }

    /**
     * Returns 1 unless the image is larger than the request in height or width; otherwise it
     * returns the smaller of the two rounded ratios. For example, 2000 wide by 1000 high against
     * 500x500 gives ratios 4 and 2, so 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        try {
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;

            if(height > reqHeight || width > reqWidth) {
                // Calculate ratios of height and width to requested height and width
                final int heightRatio = Math.round((float)height/(float)reqHeight);
                final int widthRatio = Math.round((float)width/(float)reqWidth);

                // Choose the smallest ratio as inSampleSize value, this will guarantee
                // a final image with both dimensions larger than or equal to the
                // requested height and width.
                inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            }
        }catch(Exception e){
        }

        return inSampleSize;
    }

    /**
     * Returns a file Uri for the image at the given URL, downloading it into cacheDir on first
     * use. It returns null on a non-200 response or on any failure.
     */
    private Uri fetchIcon(String string, File cacheDir) {
        try {
            // identifies an image in a set of available images that we can use.
            String uniqueName = Uri.encode(string);
            // The URI-encoded URL is the cache file name, so a given URL always maps to the same
            // file and later calls return it without a download.
            File f = new File(cacheDir, uniqueName);
            // Is the bitmap in our cache?
            if(f.exists()) return Uri.fromFile(f);

            InputStream is = null;
            OutputStream os = null;
            URLConnection connection = null;
            // Nope, have to download it
            try {
                connection = new URL(string).openConnection();
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                httpConnection.setConnectTimeout(5*1000);
                httpConnection.setRequestMethod("GET");
                httpConnection.setDoInput(true);

                int responseCode = httpConnection.getResponseCode();
                // Any status but 200 returns before the cache file is created, so nothing is
                // written.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return null;
                }

                is =  httpConnection.getInputStream();

                os = new FileOutputStream(f);
                byte[] buffer = new byte[1024];
                // Copies the body in chunks of up to 1024 bytes until read returns -1 at the end
                // of the stream.
                while (true) {
                    int readCount = is.read(buffer);
                    if(readCount == -1){
                        break;
                    }
                    os.write(buffer, 0, readCount);
                }

                is.close();
                os.close();

                // return the file
                return Uri.fromFile(f);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed here as well, to cover the early return and the
                // exception paths; each close is guarded on its own so that one failure does not
                // skip the other.
                try {
                    if(is != null){
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if(os != null){
                        os.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    // initiate the map
    @Override
    public void onMapReady(GoogleMap googleMap) {
        //set map object
        map = googleMap;

        // Builds the marker from the properties stored so far; if the position is still unparsed,
        // setMarkerPosition creates it later.
        initMarker();
    }

    //set the image icon to the point on the map
    @JSMethod(uiThread = true)
    public void selectPointsMap(boolean isNight, boolean isSelect, boolean isSelection){
        // isSelection picks between the selection icon and the normal icon, and isSelect controls
        // enlarging and repositioning. Only the selection icon recenters the camera, and only when
        // isSelect is also true. Nothing happens before the map is ready.
        if(map != null) {
            if(isSelection) {
                setMarkerIconImage(iconSelection, isNight, isSelect, true);
            }else{
                setMarkerIconImage(icon, isNight, isSelect, false);
            }
        }
    }

    @JSMethod(uiThread = true)
    public void selectPointsMapNoCenter(boolean isNight, boolean isSelect, boolean isSelection, boolean isZoom){
        if(map != null) {
            if(isSelection) {
                setMarkerIconImage(iconSelection, isNight, isSelect, isZoom);
            }else{
                setMarkerIconImage(icon, isNight, isSelect, isZoom);
            }
        }
    }

    @JSMethod(uiThread = true)
    public void setVisiblePointsMap(boolean isVisible){
        // Before the marker exists the call does nothing and is not stored; only the visible
        // property affects the marker that is created later.
        if(mMarker != null) {
            mMarker.setVisible(isVisible);
        }
    }
}
