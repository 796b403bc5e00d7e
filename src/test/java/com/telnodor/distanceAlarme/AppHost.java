/*
 * Static helpers that the Robolectric tests in this package share for everything outside the app
 * under test. A test calls resetTracker first, then grantLocation, then launch.
 * startRequestedService then picks up the service start that the activity queued. fix pushes GPS
 * readings through the shadow LocationManager to whatever listener is registered. launch and fix
 * end by idling the main looper, so that posted callbacks have run before the test asserts.
 */
package com.telnodor.distanceAlarme;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;

import app.tracking.TrackingController;

/** Does the host's part in the tests: permissions, the service the activity asked for, GPS fixes. */
final class AppHost {
    private AppHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** TrackingController is one instance per process: each test starts from a fresh one. */
    static void resetTracker() throws ReflectiveOperationException {
        // The static field must be named instance, or getDeclaredField throws
        // NoSuchFieldException, which the throws clause passes on to the test's setUp.
        Field instance = TrackingController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static MainActivity launch() {
        // setup runs create, start, postCreate, resume and visible in order; idle then drains the
        // work those steps posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static ServiceController<MyLocationService> startRequestedService() {
        // Takes the oldest intent passed to startService, so a second call returns the next one.
        // startCommand(0, 1) delivers it with flags 0 and start id 1.
        Intent intent = shadowOf(app()).getNextStartedService();
        return Robolectric.buildService(MyLocationService.class, intent).create().startCommand(0, 1);
    }

    static void fix(double latitude, double longitude, float speed, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setTime(time);
        // The platform hands on at most one fix per request interval (gpsPeriod, 5 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Stamped after the idle, so the fix carries the advanced elapsed clock rather than the
        // one from before the wait.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Hands the fix to the listeners registered with the shadow LocationManager; the idle that
        // follows runs whatever they posted.
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    static GoogleMap map(MainActivity activity) {
        // Reads the map field of the fragment held under R.id.frgMapMap; the cast throws
        // ClassCastException if that id holds another fragment type.
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frgMapMap)).map;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(GenericGraph graph) throws ReflectiveOperationException {
        // Reads GenericGraph's private text field by reflection, so tests can compare the stored
        // string directly.
        Field text = GenericGraph.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(graph);
    }
}
