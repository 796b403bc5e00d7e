/*
 * Feeds fused-location fixes into the shared TrackingController and raises an anchor alarm when
 * the last location leaves the anchor radius. On Android O and later it runs in the foreground
 * with a silent notification. onStartCommand builds the location client, callback and request
 * once. Each fix fills a LocationSample, which on the emulator may be replaced by a scripted path.
 * The fix then goes to onLocationUpdate, the distance milestone check and updateAnchorState, and a
 * broadcast follows. updateAlarm moves lineColor between green, an intermediate colour and red,
 * and signals according to alarmMode; onDestroy removes the updates.
 */
package com.telnodor.distanceAlarme;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;

import app.tracking.LocationSample;
import app.tracking.TrackingController;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.maps.android.SphericalUtil;

import java.util.Random;

public class MyLocationService extends IntentService {

    /**
     * Reused holder for the anchor coordinates, so distanceTo can measure from the last known
     * location to the anchor.
     */
    private Location location = new Location("");
    /**
     * Position of the previous simulated fix. It is seeded from the controller's last known
     * location on the first simulated fix after fix zero, then advanced by each offset.
     */
    private LatLng lastLatLng;
    /**
     * Copy of lineColor taken before updateAlarm runs, so updateAnchorState can tell whether this
     * fix changed the colour.
     */
    private int currentColor = Color.RED;

    private int nextDelay;
    /**
     * Bearing of the previous fix: it stands in whenever a fix reports zero speed, and the
     * bearing-relative simulation steps build on it.
     */
    private float lastBearing;
    private float lastSpeed;

    private TrackingController alarmState;
    private LocationSample locationData;
    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private Vibrator vibrator;
    private boolean hasLocationUpdate;

    /**
     * One stage of the emulator script, count fixes long. A randomized step uses the previous
     * speed plus speed/count, scaled by 95–105%. When useBearing is set, the step adds
     * bearing/count plus up to ±4 degrees to the previous bearing; otherwise bearing is used as a
     * fixed value.
     */
    private class SimulationStep {
        public int count;
        public boolean randomized;
        public float speed;
        public boolean useBearing;
        public float bearing;

        public SimulationStep(int count, boolean randomized, float speed, boolean useBearing, float bearing) {
            this.count = count;
            this.randomized = randomized;
            this.speed = speed;
            this.useBearing = useBearing;
            this.bearing = bearing;
        }
    }

    /**
     * Emulator script selected by alarmState.simulatedFixCount, with steps covering 0–4, 5–104,
     * 105–270, 271–470 and 471–5470. Past 5470 no step matches, so the fix's own zero speed is
     * kept.
     */
    private SimulationStep[] simulationSteps = {
            new SimulationStep(5, false, 0f, false, 45f),
            new SimulationStep(100, false, 4f / 1f, false, 180f),
            new SimulationStep(166, false, 3f / 1f, false, 90f),
            new SimulationStep(200, false, 2f / 1f, false, 177f),
            new SimulationStep(5000, false, 25f / 1f, false, 180f),
    };

    public MyLocationService() {
        // The name is used by IntentService for its worker thread.
        super("MyLocationService");
    }

    // Compares the last location with the anchor and updates the alarm state
    private void updateAnchorState(Location location) {
        // The location argument is not read. The distance in meters from alarmState.lastLocation
        // to the anchor is compared with alarmState.radius, and at or below counts as in range.
        if (alarmState.anchor.isSet() && alarmState.isTracking()) {
            // Snapshot taken before updateAlarm may change lineColor.
            this.currentColor = alarmState.lineColor;

            this.location.setLatitude(alarmState.anchor.getLatLng().latitude);
            this.location.setLongitude(alarmState.anchor.getLatLng().longitude);

            if (alarmState.lastLocation.lastKnownLocation.distanceTo(this.location) <= alarmState.radius) {
                updateAlarm(true);
            } else {
                updateAlarm(false);
            }

            // Set only when this fix changed lineColor, such as green to the intermediate colour
            // or that colour to red; a repeated red fix clears it.
            if (alarmState.lineColor != this.currentColor) {
                alarmState.alarmFired = true;
            } else {
                alarmState.alarmFired = false;
            }

            // Stays true from here on, so a later out-of-range fix that is not green takes the red
            // path in updateAlarm rather than restarting the delay.
            alarmState.triggered = true;
        }
    }

    private void initTracking() {
        alarmState = TrackingController.getInstance(getApplicationContext());
        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // Receives location updates
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                hasLocationUpdate = true;

                locationData.speed = locationResult.getLastLocation().getSpeed();
                locationData.latitude = locationResult.getLastLocation().getLatitude();
                locationData.longitude = locationResult.getLastLocation().getLongitude();
                // A zero-speed fix keeps the previous bearing instead of the one it reports.
                locationData.bearing = locationData.speed == 0 ? lastBearing : locationResult.getLastLocation().getBearing();

                // Overriding values on emulator
                if ("Android SDK built for x86".equals(Build.MODEL) && locationResult.getLastLocation().getSpeed() == 0) {
                    Random rng = new Random();

                    int current = 0;
                    int value = 0;

                    // Finds the step whose range contains simulatedFixCount; value holds the start
                    // of each range as it goes.
                    while (current < simulationSteps.length) {
                        // Example: simulatedFixCount 50 misses step 0 (0–4), value becomes 5, and
                        // it matches step 1 (5–104).
                        if (alarmState.simulatedFixCount >= value && alarmState.simulatedFixCount < (value + simulationSteps[current].count)) {
                            if (simulationSteps[current].randomized) {
                                locationData.speed = (lastSpeed + (simulationSteps[current].speed / simulationSteps[current].count)) * ((95 + (rng.nextFloat() * 10)) / 100f);
                            } else {
                                // A fixed-speed step is scaled by 100–110 over 110, so a speed of
                                // 4 lands between about 3.64 and 4.
                                locationData.speed = simulationSteps[current].speed * (100 + (rng.nextFloat() * 10)) / 110f;
                            }
                            if (simulationSteps[current].useBearing) {
                                locationData.bearing = lastBearing + simulationSteps[current].bearing / simulationSteps[current].count + (rng.nextFloat() * 8f - 4f);
                            } else {
                                locationData.bearing = simulationSteps[current].bearing;
                            }
                            break;
                        }

                        value += simulationSteps[current].count;

                        current++;
                    }

                    // Fix zero places the path at a fixed start coordinate; every later simulated
                    // fix moves on from lastLatLng.
                    if (alarmState.simulatedFixCount == 0) {
                        locationData.latitude = 43.6042902;
                        locationData.longitude = 1.4456689;
                    } else {
                        if (lastLatLng == null) {
                            lastLatLng = new LatLng(alarmState.lastLocation.lastKnownLocation.getLatitude(), alarmState.lastLocation.lastKnownLocation.getLongitude());
                        }

                        // Moves speed metres along the bearing in degrees; for example, speed 4 at
                        // bearing 180 moves 4 metres south.
                        LatLng newLatLng = SphericalUtil.computeOffset(lastLatLng, locationData.speed, locationData.bearing);
                        lastLatLng = newLatLng;

                        locationData.latitude = newLatLng.latitude;
                        locationData.longitude = newLatLng.longitude;
                    }

                    locationResult.getLastLocation().setLatitude(locationData.latitude);
                    locationResult.getLastLocation().setLongitude(locationData.longitude);
                    locationResult.getLastLocation().setAltitude(locationResult.getLastLocation().getAltitude());

                    // Advancing the counter moves the script through its steps, one per simulated
                    // fix.
                    alarmState.simulatedFixCount++;

                    nextDelay = 12 + rng.nextInt(4);
                }

                // Stored after any simulation, so the next fix and the script build on the values
                // actually reported.
                lastBearing = locationData.bearing;
                lastSpeed = locationData.speed;

                alarmState.onLocationUpdate(locationResult.getLastLocation(), locationData.speed, locationData.bearing, true);

                // Each time the total distance passes the milestone, the milestone rises by 1000
                // and the phone vibrates for one second. For example, milestone 1000 with total
                // 1003 vibrates once and sets 2000. A jump past several milestones vibrates on
                // successive fixes, one step per fix.
                if (alarmState.totalDistance > alarmState.distanceMilestone) {
                    alarmState.distanceMilestone += 1000;

                    vibrate(1000);
                }

                updateAnchorState(locationResult.getLastLocation());

                // Sent after every fix, with no extras, so that receivers registered for this
                // action can refresh.
                Intent intent = new Intent("MyLocationServiceNotification");
                sendBroadcast(intent);
            }
        };
        // gpsPeriod is in seconds and is converted to the milliseconds setInterval expects; for
        // example, 5 gives 5000.
        locationRequest = LocationRequest.create()
                .setInterval(getResources().getInteger(R.integer.gpsPeriod) * 1000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Created before updates are requested, because the callback writes into it.
        locationData = new LocationSample();
        requestUpdates();
    }

    /**
     * A fix in range makes the line green. The first out-of-range fix while triggered is false or
     * the line is green sets the intermediate colour and starts the session clock. Later
     * out-of-range fixes turn the line red and signal per alarmMode once anchorAlarmDelay
     * milliseconds have passed since that start, and they signal again on every such fix after
     * that.
     */
    private void updateAlarm(boolean inRange) {
        if (inRange) {
            alarmState.lineColor = Color.GREEN;
        } else {
            alarmState.paused = true;

            if (alarmState.triggered && alarmState.lineColor != Color.GREEN) {
                // For example, if anchorAlarmDelay were 30000, a fix 20 seconds after the start
                // leaves the colour unchanged, and one at 31 seconds turns it red.
                if (System.currentTimeMillis() - alarmState.sessionStart > getApplicationContext().getResources().getInteger(R.integer.anchorAlarmDelay)) {
                    alarmState.lineColor = Color.RED;

                    switch (alarmState.alarmMode) {
                        case VIBRATION:
                            // vibration only
                            this.vibrate(250);
                            break;
                        case ALARM:
                            // alarm only
                            try {
                                // Saves the alarm stream volume, raises it to maximum for the
                                // tone, then restores the saved value once the tone has played;
                                // any failure is only logged.
                                alarmState.savedAlarmVolume = alarmState.audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                                // Flag 0 changes the volume without showing the system volume
                                // panel.
                                alarmState.audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarmState.audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                                alarmState.alarmTone.startTone(ToneGenerator.TONE_CDMA_CALL_SIGNAL_ISDN_SP_PRI, 500);
                                // The restore is posted on the main looper 500 ms later, matching
                                // the 500 ms tone length.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    public void run() {
                                        alarmState.audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarmState.savedAlarmVolume, 0);
                                    }
                                }, 500);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // An opaque ARGB colour marks the waiting period, and sessionStart starts the
                // anchorAlarmDelay clock.
                alarmState.lineColor = 0xFFFF7F00;
                alarmState.sessionStart = System.currentTimeMillis();
                alarmState.triggered = true;
            }
        }
    }

    /**
     * delay is the vibration length in milliseconds. API 26 and later use a one-shot effect at
     * default amplitude; older versions use the plain duration overload.
     */
    private void vibrate(int delay) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(delay, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(delay);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Below Android O, no channel or foreground notification is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // ==================== START FOREGROUND

            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            // With no lights, vibration or sound, the persistent notification stays silent.
            notificationChannel.setSound(null, null);

            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Tapping the notification opens MainActivity with the same action and category a
            // launcher start uses.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.distance_alarm_logo)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setContentText(getResources().getString(R.string.service_notificationText))
                    .build();
            // Notification id 1 stays shown while the service is in the foreground.
            startForeground(1, notification);

            // ==================== END FOREGROUND
        }
    }

    @Override
    public void onDestroy() {
        // The null check covers a destroy that happens before any start command has built the
        // client.
        if (this.locationClient != null) {
            this.locationClient.removeLocationUpdates(this.locationCallback);
            this.locationClient = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A further start of the running service keeps its one location client and callback.
        if (locationClient == null) {
            initTracking();
        }
        // Asks the system to restart the service and redeliver the last intent if its process is
        // killed.
        return START_REDELIVER_INTENT;
    }

    public void requestUpdates() {
        // Without either fine or coarse location permission, no updates are requested and no error
        // is raised.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED) {
            return;
        }

        // Looper.myLooper() is the calling thread's looper; called from onStartCommand, that is
        // the main thread, so the callback runs there.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }
}
