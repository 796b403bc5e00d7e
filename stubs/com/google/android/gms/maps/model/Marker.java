// Stand-in for Google Play services' map marker: its options, its position (moved by a drag) and its tag.
package com.google.android.gms.maps.model;

public final class Marker {
    public final MarkerOptions options;
    public LatLng position;
    private Object tag;

    public Marker(MarkerOptions options) {
        this.options = options;
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
