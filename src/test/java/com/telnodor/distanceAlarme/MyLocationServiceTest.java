/*
 * Runs MyLocationService directly under Robolectric and checks what it does on start and with each
 * GPS fix. On start it goes foreground and requests GPS every 5 s. Each fix is smoothed and
 * recorded into the shared TrackingController and sent as one broadcast, with vibration at
 * distance steps. A fix outside the watched radius changes the line colour and raises the alarm.
 * Fixes come through AppHost.fix, each 5 s after the last, and setUp resets and fetches the
 * tracker, so every test starts from a fresh controller.
 */
package com.telnodor.distanceAlarme;

import static com.telnodor.distanceAlarme.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;

import app.tracking.TrackingController;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that the service's System.currentTimeMillis follows Robolectric's clock.
@Config(instrumentedPackages = "com.telnodor.distanceAlarme")
public class MyLocationServiceTest {
    /**
     * The line colour expected while a fix is outside the radius but the alarm delay has not yet
     * passed.
     */
    private static final int ORANGE = 0xFFFF7F00;

    private TrackingController tracker;

    @Before
    public void setUp() throws ReflectiveOperationException {
        resetTracker();
        tracker = TrackingController.getInstance(app());
    }

    /**
     * Builds the service from an explicit intent rather than one queued by an activity, so no
     * activity is needed.
     */
    private static ServiceController<MyLocationService> start() {
        grantLocation();
        return Robolectric.buildService(MyLocationService.class, new Intent(app(), MyLocationService.class))
                .create().startCommand(0, 1);
    }

    private static long vibrated() {
        // Reads the duration the shadow vibrator recorded for the last vibrate call, which is 0
        // when nothing has vibrated.
        return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    private static int broadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            // Counts only this service's notification action among all the broadcasts the
            // application sent.
            if ("MyLocationServiceNotification".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /** Watching with the house at 48, 2. */
    private void watchHouse() {
        tracker.anchor.assign(1, "", new LatLng(48.0, 2.0), true, 5, true);
        tracker.dropAnchor();
        tracker.setTracking(true);
    }

    private static void afterAlarmDelay() {
        // Advances the main-looper clock by the anchorAlarmDelay resource, in milliseconds,
        // running any delayed work that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app().getResources().getInteger(R.integer.anchorAlarmDelay)));
    }

    @Test
    public void startGoesForegroundAndRequestsUpdatesAtGpsPeriod() {
        grantLocation();
        launch();
        MyLocationService service = startRequestedService().get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification must be foreground id 1 with the app name, the service text and the
        // logo, and its channel must already exist.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app().getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app().getString(R.string.service_notificationText), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.distance_alarm_logo, notification.getSmallIcon().getResId());
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        // The 5000 ms interval is the gpsPeriod that AppHost.fix waits out before each fix.
        assertEquals(5000, shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void withoutPermissionNoUpdatesAreRequested() {
        // With no intent and no granted permission, the service starts but registers for no GPS
        // updates.
        Robolectric.buildService(MyLocationService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void fixesWhileWatchingAreSmoothedRecordedAndBroadcast() {
        // A second start command on the running service must still leave one broadcast per fix,
        // which the count of 3 below checks.
        start().startCommand(0, 2);
        tracker.setTracking(true);
        fix(48.0, 2.0, 30f, 1000);
        fix(48.005, 2.0, 10f, 6000);
        // After two fixes about 556 m apart, nothing has vibrated.
        assertEquals(0, vibrated());
        fix(48.01, 2.0, 20f, 11000);

        assertEquals(3, tracker.history.size());
        // The last speed is kept as reported, 20, while maxSpeed holds the highest, 30.
        assertEquals(20f, tracker.lastLocation.lastKnownLocation.getSpeed(), 1e-4);
        assertEquals(30f, tracker.maxSpeed, 1e-4);
        assertEquals(1112f, tracker.totalDistance, 2f);
        // The third fix takes the total to about 1112 m, 0.01° of latitude, crossing 1000 m and
        // giving the 1000 ms vibration.
        assertEquals(1000, vibrated());
        assertEquals(3, broadcasts());
    }

    @Test
    public void leavingTheRadiusTurnsOrangeThenRedAndVibrates() {
        start();
        watchHouse();
        fix(48.0, 2.0, 1f, 1000);
        // A fix on the house keeps the line green.
        assertEquals(Color.GREEN, tracker.lineColor);
        assertTrue(tracker.alarmFired);

        // 48.5 is about 55.6 km north of the house, outside the watched radius, so the line stays
        // orange until the alarm delay passes.
        fix(48.5, 2.0, 1f, 6000);
        assertEquals(ORANGE, tracker.lineColor);
        fix(48.5, 2.0, 1f, 11000);
        assertEquals(ORANGE, tracker.lineColor);
        assertFalse(tracker.alarmFired);
        assertEquals(1000, vibrated()); // the 1000 m step, no alarm yet

        afterAlarmDelay();
        // Once the delay has passed, the next outside fix turns the line red, fires the alarm and
        // vibrates for 250 ms.
        fix(48.5, 2.0, 1f, 16000);
        assertEquals(Color.RED, tracker.lineColor);
        assertTrue(tracker.alarmFired);
        assertEquals(250, vibrated());
    }

    @Test
    public void alarmModeSoundsAToneAtFullVolumeOrNothing() {
        start();
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Volume 2 is the level the service must restore after raising the alarm stream to its
        // maximum.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        tracker.alarmMode = AlarmMode.ALARM;
        watchHouse();
        fix(48.5, 2.0, 1f, 1000);
        afterAlarmDelay();
        fix(48.5, 2.0, 1f, 6000);
        assertEquals(Color.RED, tracker.lineColor);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // Exactly one tone of type 47 plays while the line is red, with the alarm stream at
        // maximum; 500 ms later the volume is back at 2.
        assertEquals(47, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        tracker.alarmMode = AlarmMode.NONE;
        // In NONE mode the next outside fix keeps the line red but plays no further tone and does
        // not vibrate.
        fix(48.5, 2.0, 1f, 11000);
        assertEquals(Color.RED, tracker.lineColor);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(0, vibrated());
    }

    @Test
    public void emulatorFollowsTheScriptedDrive() {
        // This model string makes the service replace each fix with a scripted position: the first
        // reported fix sits at 43.6042902 whatever was fed in.
        ShadowBuild.setModel("Android SDK built for x86");
        start();
        fix(10.0, 10.0, 0f, 1000);
        assertEquals(43.6042902, tracker.lastLocation.lastKnownLocation.getLatitude(), 1e-9);
        for (int i = 1; i <= 5; i++) {
            fix(10.0, 10.0, 0f, 1000 + i * 5000);
        }
        LatLng moved = new LatLng(tracker.lastLocation.lastKnownLocation.getLatitude(), tracker.lastLocation.lastKnownLocation.getLongitude());
        double step = SphericalUtil.computeDistanceBetween(new LatLng(43.6042902, 1.4456689), moved);
        // After five more fixes the position has moved 3.6 to 4.0 m due south on the same
        // longitude, and all six fixes were counted as simulated.
        assertTrue(step > 3.6 && step < 4.0);
        assertEquals(1.4456689, moved.longitude, 1e-9);
        assertTrue(moved.latitude < 43.6042902);
        assertEquals(6, tracker.simulatedFixCount);
    }

    @Test
    public void destroyRemovesTheUpdates() {
        // destroy must unregister from GPS updates, so a later fix reaches neither the tracker nor
        // a broadcast.
        start().destroy();
        fix(48.0, 2.0, 1f, 1000);
        assertFalse(tracker.hasPreviousFix);
        assertEquals(0, broadcasts());
    }
}
