// Stand-in for Google Maps (play-services-maps): a source of the user's location for the map's
// my-location layer. The project's map implements it but never hands it to a map.
package com.google.android.gms.maps;

public interface LocationSource {

    /** Where a location source reports its fixes. */
    interface OnLocationChangedListener {
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
