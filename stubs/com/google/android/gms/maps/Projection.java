// Stand-in for Google Maps (play-services-maps): turns points of the earth into screen pixels of the
// map and back, for the camera at the time it was made. The map is a Web Mercator square of 256 dp
// at zoom 0, twice as wide at each zoom level; the camera's target sits at the centre of the map
// less its padding.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double MAX_LATITUDE = 85.05112878;

    private final LatLng target;
    private final double worldSize;
    private final double centreX;
    private final double centreY;
    private final int width;
    private final int height;

    Projection(LatLng target, double worldSize, double centreX, double centreY, int width, int height) {
        this.target = target;
        this.worldSize = worldSize;
        this.centreX = centreX;
        this.centreY = centreY;
        this.width = width;
        this.height = height;
    }

    /** The map's width in pixels at a zoom level. */
    static double worldSize(float zoom, float density) {
        return 256 * density * Math.pow(2, zoom);
    }

    /** The share of the map's width, from 0 at longitude -180 to 1 at 180. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** The share of the map's height, from 0 at the top to 1 at the bottom. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        double wrapped = x - Math.floor(x);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), wrapped * 360 - 180);
    }

    /**
     * Bearing plays no part here, so points match Google Maps only while the camera's bearing is
     * 0.
     */
    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(centreX + (x(location.longitude) - x(target.longitude)) * worldSize),
                (int) Math.round(centreY + (y(location.latitude) - y(target.latitude)) * worldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        return latLng(x(target.longitude) + (point.x - centreX) / worldSize,
                y(target.latitude) + (point.y - centreY) / worldSize);
    }

    /** The box that the whole view shows, cut at the map's edges. */
    public VisibleRegion getVisibleRegion() {
        double left = Math.max(0, x(target.longitude) - centreX / worldSize);
        double right = Math.min(1, x(target.longitude) + (width - centreX) / worldSize);
        double top = Math.max(0, y(target.latitude) - centreY / worldSize);
        double bottom = Math.min(1, y(target.latitude) + (height - centreY) / worldSize);
        LatLng northwest = latLng(left, top);
        LatLng southeast = latLng(right, bottom);
        double east = right >= 1 ? 180 : southeast.longitude;
        return new VisibleRegion(new LatLngBounds(new LatLng(southeast.latitude, northwest.longitude),
                new LatLng(northwest.latitude, east)));
    }
}
