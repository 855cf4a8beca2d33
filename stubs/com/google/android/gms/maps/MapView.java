// Stand-in for Google Maps (play-services-maps): the view that shows a map. The real map is drawn
// by the Google Play services app; here it is a plain view whose GoogleMap keeps what the map shows,
// and a tap on it reaches the map's marker and map click listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MapView(Context context) {
        super(context);
    }

    /** Hands the map to the callback on the main looper, unless the view is destroyed first. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
        // Nothing is restored: the map lives in memory only.
    }

    public void onResume() {
        // Nothing draws here, so there is nothing to resume or pause.
    }

    public void onPause() {
    }

    /** Drops the map deliveries still waiting. */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    /** A finger lifted from the map is a tap on what lies under it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps. Drags and pinches do not move the camera as they do in Google Maps.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            map.tap(event.getX(), event.getY());
        }
        return true;
    }
}
