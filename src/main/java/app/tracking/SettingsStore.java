/*
 * Process-wide holder for settings in the private "Settings" preferences file: it mirrors the
 * stored anchor coordinates into its own Anchor and writes coordinates and a stored flag back
 * synchronously.
 */
package app.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

public class SettingsStore {
    private static SettingsStore instance;
    private Anchor anchor;
    private Context context;

    private SettingsStore() {
        anchor = new Anchor();
    }

    /**
     * Each call swaps in the given context and rereads preferences, so the in-memory anchor is
     * overwritten by stored values every time.
     */
    public static SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore();
        }

        instance.context = context;
        instance.loadSettings();
        return instance;
    }

    private void putFloatSetting(String _key, float _val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
        editor.putFloat(_key, _val);
        editor.commit();
    }

    private void putBooleanSetting(String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void loadSettings() {
        SharedPreferences sharedPrefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Missing keys read as 0.0, giving position 0,0; assign with id 1 marks the anchor as set
        // either way.
        float latitude = sharedPrefs.getFloat("LATITUDE", 0.0f);
        float longitude = sharedPrefs.getFloat("LONGITUDE", 0.0f);
        LatLng latLng = new LatLng(latitude, longitude);
        anchor.assign(1L, "", latLng, true, 5, true);
    }

    public void saveStoredFlag(boolean value) {
        putBooleanSetting("STORED", value);
    }

    public void saveAnchor(Anchor anchor) {
        this.anchor.setLatLng(anchor.getLatLng());
        // Coordinates are narrowed to float before storage, and commit blocks until written.
        putFloatSetting("LATITUDE", (float) anchor.getLatLng().latitude);
        putFloatSetting("LONGITUDE", (float) anchor.getLatLng().longitude);
        putBooleanSetting("STORED", true);
    }
}
