/*
 * Holds a map position with a label and counts as set while its timestamp is non-zero; reset
 * clears only that timestamp, so the position and label stay readable afterwards.
 */
package app.tracking;

import com.google.android.gms.maps.model.LatLng;

public class Anchor {
    private String label;
    private LatLng latLng;
    private long timestamp;

    public void reset() {
        timestamp = 0L;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getLabel() {
        return label;
    }


    public boolean isSet() {
        return timestamp != 0L;
    }

    /**
     * The id becomes the timestamp, so any non-zero id makes isSet return true.
     */
    public void assign(long id, String label, LatLng latLng, boolean tracking, int trackingRadius, boolean tagClean) {
        timestamp = id;
        this.label = label;
        this.latLng = latLng;
    }

    public void setLatLng(LatLng newLatLng) {
        latLng = newLatLng;
    }
}
