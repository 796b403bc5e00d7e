/*
 * Process-wide tracker that turns each location fix into smoothed speed and bearing, and while
 * tracking records history, total distance, peak speed and elapsed time, alongside anchor and
 * alarm-related state. onLocationUpdate feeds SampleWindow first and reads its averages, then
 * updates lastLocation last, because distance and timing read the previous fix from it.
 * setTracking starts and stops timed segments, and dropAnchor and clearAnchor persist anchor
 * changes through SettingsStore.
 */
package app.tracking;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

import com.telnodor.distanceAlarme.AlarmMode;
import com.telnodor.distanceAlarme.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class TrackingController {
    private static TrackingController instance = null;

    public Anchor anchor;
    public LatLng anchorPosition;
    public Location anchorLocation;
    public AlarmMode alarmMode;
    public ToneGenerator alarmTone;
    public AudioManager audioManager;
    public SampleWindow window;

    public int pointCount = 0;
    public boolean hasPreviousFix = false;
    private boolean tracking;
    public boolean paused;
    public boolean triggered;
    public boolean alarmFired;
    public float maxSpeed = 0.0F;
    public float totalDistance = 0.0F;
    public float averageSpeed = 0.0F;
    public int lineColor;
    public int simulatedFixCount = 0;
    public int radius;
    public int distanceMilestone;
    public int savedAlarmVolume;
    public long sessionStart;
    private long accumulatedMillis = 1000L;
    private long trackStartTime = 0L;
    /**
     * Number of newest samples averaged for speed and bearing on each fix.
     */
    private int windowSize = 10;
    private SettingsStore settings;
    public int historyLimit;
    public List<LocationSample> history;
    public LastLocationHolder lastLocation;
    private Location previousLocation;
    public boolean listening = false;

    private TrackingController(Context context) {
        previousLocation = new Location("");
        tracking = false;
        lineColor = Color.RED;
        radius = 20000;
        triggered = false;
        distanceMilestone = 1000;
        paused = false;
        alarmTone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        alarmMode = AlarmMode.VIBRATION;
        settings = SettingsStore.getInstance(context);
        // History and the sample window share the same limit read from resources.
        historyLimit = context.getResources().getInteger(R.integer.maxHistory);
        window = new SampleWindow(historyLimit);
        history = new ArrayList<>();
        lastLocation = new LastLocationHolder();
        anchor = new Anchor();
        anchorLocation = new Location("");
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        anchorPosition = new LatLng(0.0d, 0.0d);
    }

    /**
     * Only the first call's context is used; later calls return the existing instance unchanged.
     */
    public static TrackingController getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        synchronized (TrackingController.class) {
            if (instance == null) {
                instance = new TrackingController(context);
            }
        }
        return instance;
    }

    public void clearAnchor() {
        anchor.reset();
        settings.saveStoredFlag(false);
    }

    /**
     * While tracking, adds the span from segment start to the latest fix time onto the total of
     * finished segments, so it advances only as fixes arrive.
     */
    public long getElapsedMillis() {
        if (!tracking) {
            return accumulatedMillis;
        }
        return (lastLocation.lastKnownLocation.getTime() - trackStartTime) + accumulatedMillis;
    }

    public void dropAnchor() {
        Log.d("ddddd", "anchor + " + anchor);
        // Expects anchor to already hold a position, since saveAnchor and the lines below read its
        // LatLng.
        settings.saveAnchor(anchor);
        anchorLocation.setLatitude(anchor.getLatLng().latitude);
        anchorLocation.setLongitude(anchor.getLatLng().longitude);
        lineColor = tracking ? 0xFFFF7F00 : Color.YELLOW;
        triggered = false;
    }

    public boolean isTracking() {
        return tracking;
    }

    public void setTracking(boolean active) {
        tracking = active;
        lineColor = tracking ? 0xFFFF7F00 : Color.YELLOW;
        if (tracking) {
            paused = false;
            // Before any fix has arrived this records 0.
            trackStartTime = lastLocation.lastKnownLocation.getTime();
        } else if (trackStartTime != 0) {
            // Each stop adds the time since the last start to the running total, once.
            accumulatedMillis = accumulatedMillis + (lastLocation.lastKnownLocation.getTime() - trackStartTime);
            // Example: started at fix time 5000 and stopped at 12000, the total grows by 7000
            // before this reset.
            trackStartTime = 0L;
        }
    }

    public void onLocationUpdate(Location location, float speed, float bearing, boolean accepted) {
        // The window gets raw speed and bearing, while history and lastLocation get the window's
        // averages.
        window.addSample(new LocationSample(location.getLatitude(),
                location.getLongitude(),
                speed,
                bearing,
                location.getAltitude(),
                location.getTime()));

        float avgSpeed = window.averageSpeed(windowSize);
        float avgBearing = window.averageBearing(windowSize);

        if (tracking) {
            LocationSample sample = new LocationSample(
                    location.getLatitude(),
                    location.getLongitude(),
                    avgSpeed,
                    avgBearing,
                    location.getAltitude(),
                    location.getTime()
            );
            history.add(sample);
            Log.d("rrrrr", "StoreLoc : " + history.size());
            // Trimmed by one per add, so history never exceeds historyLimit entries.
            if (history.size() > historyLimit) {
                history.remove(0);
            }

            // lastKnownLocation still holds the previous fix here, so this adds the step from it
            // to the new fix; the flag skips the first fix, whose predecessor is the empty initial
            // Location.
            if (hasPreviousFix) {
                previousLocation.setLatitude(location.getLatitude());
                previousLocation.setLongitude(location.getLongitude());
                totalDistance += lastLocation.lastKnownLocation.distanceTo(previousLocation);
            }

            if (avgSpeed > maxSpeed) {
                maxSpeed = avgSpeed;
            }

            pointCount++;
            // Covers tracking started before any fix, when setTracking recorded 0.
            if (trackStartTime == 0L) {
                trackStartTime = location.getTime();
            }
        }

        lastLocation.lastKnownLocation.setLatitude(location.getLatitude());
        lastLocation.lastKnownLocation.setLongitude(location.getLongitude());
        lastLocation.lastKnownLocation.setSpeed(avgSpeed);
        lastLocation.lastKnownLocation.setBearing(avgBearing);
        lastLocation.lastKnownLocation.setTime(location.getTime());

        if (!hasPreviousFix) {
            hasPreviousFix = true;
        }
    }
}
