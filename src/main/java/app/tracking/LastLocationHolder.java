/*
 * Mutable wrapper around one Location that TrackingController overwrites on each fix and reads for
 * timing.
 */
package app.tracking;

import android.location.Location;

public class LastLocationHolder {
    public Location lastKnownLocation = new Location("");
}
