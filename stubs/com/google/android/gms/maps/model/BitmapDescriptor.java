// Stand-in for Google Maps (play-services-maps): an image for a marker or a ground overlay.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Not part of Google Maps, whose descriptor does not expose its image.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
