// Stand-in for the Weex SDK: how an image is to be loaded (its placeholder and who is told).
package com.taobao.weex.common;

import android.widget.ImageView;

public class WXImageStrategy {
    public String placeHolder;
    private ImageListener imageListener;

    public ImageListener getImageListener() {
        return imageListener;
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
    }

    public interface ImageListener {
        void onImageFinish(String url, ImageView imageView, boolean result, java.util.Map extra);
    }
}
