// Stand-in for Google Maps (play-services-maps): a camera move that GoogleMap applies. Exactly one
// of position, latLng (with zoom) or bounds is set; width and height are 0 to fit the bounds into
// the map's own size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final CameraPosition position;
    final LatLng latLng;
    final float zoom;
    final LatLngBounds bounds;
    final int width;
    final int height;
    final int padding;

    CameraUpdate(CameraPosition position, LatLng latLng, float zoom, LatLngBounds bounds, int width, int height,
                 int padding) {
        this.position = position;
        this.latLng = latLng;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }
}
