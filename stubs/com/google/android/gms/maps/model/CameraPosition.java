// Stand-in for Google Maps (play-services-maps): where the map's camera looks: its target at the
// centre, its zoom level and its bearing in degrees.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float bearing;

    /**
     * Taken as given. Google Maps rejects a null target and wraps the bearing into 0 to 360.
     */
    public CameraPosition(LatLng target, float zoom, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(CameraPosition camera) {
        Builder builder = new Builder();
        builder.target = camera.target;
        builder.zoom = camera.zoom;
        builder.bearing = camera.bearing;
        return builder;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float bearing;

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, bearing);
        }
    }
}
