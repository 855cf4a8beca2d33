// Stand-in for Google Maps (play-services-maps): a pin on the map, anchored at the middle of its
// image's bottom edge. A null icon shows the default pin.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final String id;
    private final List<Marker> shownOn;
    private LatLng position;
    private String title;
    private final String snippet;
    private final boolean draggable;
    private final boolean flat;
    private boolean visible = true;
    private float rotation;
    private BitmapDescriptor icon;

    /** A marker made from its options and shown in the given list of a map's markers. */
    public Marker(String id, MarkerOptions options, List<Marker> shownOn) {
        this.id = id;
        this.shownOn = shownOn;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.draggable = options.draggable;
        this.flat = options.flat;
        shownOn.add(this);
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Kept only. Nothing here turns the pin or its tap area, while Google Maps draws the marker
     * rotated.
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Takes the marker off its map. */
    public void remove() {
        shownOn.remove(this);
    }
}
