// Stand-in for Google Play services' map controls settings: it keeps the flags the app sets.
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * All flags start false; on the real map most of them start true.
     */
    public boolean myLocationButtonEnabled;
    public boolean mapToolbarEnabled;
    public boolean compassEnabled;
    public boolean tiltGesturesEnabled;
    public boolean zoomControlsEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
