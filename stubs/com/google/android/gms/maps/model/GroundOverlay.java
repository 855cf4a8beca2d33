// Stand-in for Google Maps (play-services-maps): a ground overlay shown on a map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final GroundOverlayOptions options;
    private final List<GroundOverlayOptions> shownOn;

    /** An overlay made from its options and shown in the given list of a map's overlays. */
    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlayOptions> shownOn) {
        this.options = options;
        this.shownOn = shownOn;
        shownOn.add(options);
    }

    /** Takes the overlay off its map. */
    public void remove() {
        shownOn.remove(options);
    }
}
