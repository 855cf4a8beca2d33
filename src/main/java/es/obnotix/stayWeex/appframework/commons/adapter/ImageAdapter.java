/*
 * Loads images for Weex image components into Android ImageViews, with Picasso as the loader. The
 * constructor installs a configured Picasso as the process-wide singleton. setImage runs on the UI
 * thread, filters the url, then tries in turn an inline base64 data url, a bundled drawable found
 * through watchInResources, getImageKey and getResourceId, a Picasso load from cache only, and a
 * network load. An optional placeholder is loaded by a second Picasso and cancelled once the real
 * image succeeds. The strategy's listener hears the outcome only on the Picasso paths.
 */
package es.obnotix.stayWeex.appframework.commons.adapter;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;

import es.obnotix.stayWeex.appframework.sr.utils.Logger;
import es.obnotix.stayWeex.appframework.sr.utils.UtilsSr;

public class ImageAdapter implements IWXImgLoaderAdapter {

    /**
     * Disk cache limit in bytes for the OkHttp3 downloader: 50 * 1024 * 1024 = 52,428,800, that is
     * 50 MiB. The field initializer runs before the constructor body, so this value is the one the
     * downloader gets, and changing it afterwards has no effect.
     */
    public int MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024;
    public Application application;
    /**
     * Loads placeholders; apart from the shared Picasso, so that loading the real image into the
     * same view doesn't cancel the placeholder. Built on the first placeholder.
     */
    private Picasso placeholderLoader;

    /**
     * Picasso.setSingletonInstance throws IllegalStateException if a singleton already exists. So
     * only one ImageAdapter can be built per process, and it must be built before any Picasso.with
     * call creates a default singleton.
     */
    public ImageAdapter(Application application) {
        this.application = application;

        Picasso.Builder builder = new Picasso.Builder(this.application);
        builder.downloader(new OkHttp3Downloader(this.application, MAX_DISK_CACHE_SIZE));
        builder.listener(new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                // Only failures of the shared instance reach this listener; the placeholder loader
                // has none.
                e.printStackTrace();
            }
        });
        Picasso built = builder.build();
        built.setIndicatorsEnabled(false);
        built.setLoggingEnabled(false);
        Picasso.setSingletonInstance(built);
    }

    @Override
    public void setImage(final String url, final ImageView view, WXImageQuality quality, final WXImageStrategy strategy) {

        // Every step touches the view, so the work is posted to the UI thread with no delay, and
        // the checks below run when the runnable executes rather than at call time.
        WXSDKManager.getInstance().postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without layout params the width check below can't run, so the request is dropped
                // and the view is left as it was.
                if (view == null || view.getLayoutParams() == null) {
                    return;
                }
                // An empty or null url clears the view.
                if (TextUtils.isEmpty(url)) {
                    view.setImageBitmap(null);
                    return;
                }

                Logger.debugSR1_Basic("IMAGEADAPTER_TEST", "2: " + url);
                String temp = url;
                if (url.startsWith("//")) {
                    temp = "http:" + url;
                }
                // A zero height is only logged, and loading continues.
                if (view.getLayoutParams().height == 0) {
                    Logger.debugSR1_Basic("IMAGEADAPTER_TEST_ERR", "220: " + temp);
                }
                // A view without a positive width is skipped without being cleared. This includes
                // MATCH_PARENT and WRAP_CONTENT, which are negative constants.
                if (view.getLayoutParams().width <= 0) {
                    return;
                }
                Logger.debugSR1_Basic("IMAGEADAPTER_TEST", "3: " + temp);

                if (!checkPaintImageWeex(temp)) {
                    return;
                }

                // For inline images, the second comma-separated piece is the base64 payload.
                // BitmapFactory gives null for bytes it can't decode, which clears the view. If
                // decoding throws, the url falls through to the loads below.
                if (temp.startsWith("data:image/png;base64") || temp.startsWith("data:image/jpeg;base64")
                        || temp.startsWith("data:image/jpg;base64") || temp.startsWith("data:image/gif;base64")) {
                    try {
                        byte[] decode = Base64.decode(temp.split(",")[1], Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                        view.setImageBitmap(bitmap);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The success callbacks cancel the placeholder's request on the view before it
                // overwrites the real image.
                if (!TextUtils.isEmpty(strategy.placeHolder)) {
                    if (placeholderLoader == null) {
                        placeholderLoader = new Picasso.Builder(application).build();
                    }
                    placeholderLoader.load(Uri.parse(strategy.placeHolder)).into(view);
                }

                // An exception while searching the resources counts as not found, so the Picasso
                // loads still run.
                boolean in = false;
                try {
                    in = watchInResources(temp, view);
                } catch (Exception e) {
                }
                if (in) {
                    Logger.debugSR1_Basic("IMAGEADAPTER_R", "setImage 12 in resources " + temp);
                    return;
                }

                // Try the offline cache first, then fall back to a network load of the same url
                final String networkUrl = temp;
                // NetworkPolicy.OFFLINE reads only Picasso's caches, so a cache miss ends in
                // onError, which starts the network load.
                Picasso.with(ImageAdapter.this.application)
                        .load(temp)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(view, new Callback() {
                            @Override
                            public void onSuccess() {

                                Logger.debugSR1_Basic("IMAGEADAPTER_R", "setImage SUCESS-------6----: " + url);

                                // The listener gets the url as passed in, not the http: form that
                                // was loaded.
                                if (strategy.getImageListener() != null) {
                                    strategy.getImageListener().onImageFinish(url, view, true, null);
                                    Logger.debugSR1_Basic("IMAGEADAPTER", "setImage 7 " + url);


                                }
                                if (!TextUtils.isEmpty(strategy.placeHolder)) {
                                    Logger.debugSR1_Basic("IMAGEADAPTER", "setImage 8 " + url);
                                    placeholderLoader.cancelRequest(view);
                                } else {
                                    Logger.debugSR1_Basic("IMAGEADAPTER", "setImage 9 " + url);
                                }
                            }

                            @Override
                            public void onError() {
                                // The listener is told only by the network load below.
                                Logger.debugSR1_Basic("IMAGEADAPTER_R", "setImage ERROR-------10-------: " + url);

                                // The fallback loads the url that the offline try used, so a
                                // scheme-relative url is fetched over http.
                                Picasso.with(ImageAdapter.this.application)
                                        .load(networkUrl)
                                        .into(view, new Callback() {
                                            @Override
                                            public void onSuccess() {

                                                Logger.debugSR1_Basic("IMAGEADAPTER_R", "setImage SUCESS-------26----: " + url);

                                                if (strategy.getImageListener() != null) {
                                                    strategy.getImageListener().onImageFinish(url, view, true, null);


                                                }
                                                if (!TextUtils.isEmpty(strategy.placeHolder)) {
                                                    placeholderLoader.cancelRequest(view);
                                                }
                                            }

                                            @Override
                                            public void onError() {
                                                if (strategy.getImageListener() != null) {
                                                    strategy.getImageListener().onImageFinish(url, view, false, null);
                                                }
                                            }
                                        });

                            }
                        });
            }
        }, 0);
    }

    /**
     * Shows a bundled drawable matching the image name under /assets/, if there is one.
     */
    public boolean watchInResources(String imageUrl, ImageView imageView) {
        // Returns true only when a drawable was actually set on the view.
        try {
            if (!UtilsSr.checkStr(imageUrl)) {
                return false;
            }
            if (imageUrl.contains(".png") || imageUrl.contains(".jpg") || imageUrl.contains(".jpeg") || imageUrl.contains(".svg")) {
                String key = getImageKey(imageUrl);
                int drawableId = getResourceId(key, "drawable", application.getPackageName());
                // getResourceId returns -1 for a name it rejects or a lookup error, and Android's
                // getIdentifier returns 0 for an unknown name. Either one means no drawable.
                if (drawableId != -1 && drawableId != 0) {
                    imageView.setImageResource(drawableId);
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            // Any exception is logged and treated as not found, for example when getImageKey finds
            // no dot after /assets/.
            Logger.debugSR1_Full("IMAGE", "watchInResources: " + e.toString(), "");
        }
        return false;
    }

    /**
     * Returns the part of the url after /assets/ up to the first dot, or null.
     */
    public String getImageKey(String url) {
        if (url.contains("/assets/")) {
            String myKey = url.substring(url.indexOf("/assets/") + 8, url.length());
            myKey = myKey.substring(0, myKey.indexOf("."));
            return myKey;
        }
        return null;
    }

    /**
     * @param name resource name
     * @param type resource type
     * @param defPackage package name
     */
    public int getResourceId(String name, String type, String defPackage) {
        // A name rejected by UtilsSr.checkStr, such as the null key getImageKey returns for urls
        // without /assets/, gives -1 without any lookup.
        if (!UtilsSr.checkStr(name)) {
            return -1;
        }
        try {
            return application.getResources().getIdentifier(name, type, defPackage);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * Rejects file urls, urls containing "undefined" and urls ending in "/0" or "//".
     */
    public static boolean checkPaintImageWeex(String url) {
        if (!UtilsSr.checkStr(url)) {
            return false;
        }
        if (url.startsWith("file:") || url.contains("undefined")) {
            return false;
        } else {
            if (url.length() > 3) {
                if (url.substring(url.length() - 2, url.length()).equals("/0")) {
                    return false;
                } else if (url.substring(url.length() - 2, url.length()).equals("//")) {
                    return false;
                }
            }
        }
        return true;
    }
}
