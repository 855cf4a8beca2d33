// Stand-in for Google Maps (play-services-maps): the part of the earth that the map shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    /**
     * Google Maps' VisibleRegion also gives the four corner points.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
