// Stand-in for Google Play services' map callback: SupportMapFragment hands it the map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
