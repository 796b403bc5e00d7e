/*
 * Applies fixed map settings: the normal map type always, and when a location permission is
 * granted also the my-location layer, a reduced set of controls and a style loaded from a raw
 * resource.
 */
package app.tracking;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.telnodor.distanceAlarme.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;

public class MapConfigurator {
    public static void configureMap(GoogleMap map, Activity activity) {
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Returns only when both fine and coarse location are denied; the UI settings and style
        // come after this check, so they are then left untouched as well.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        map.setMyLocationEnabled(true);

        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);

        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity.getApplicationContext(), R.raw.google_map_style_normal));
    }
}
