/*
 * Tests the tracking rules beneath the service: bearing averaging across north, the sample
 * window's capacity, elapsed time across a stop and restart, and distance accumulation. Fixes go
 * straight to TrackingController.onLocationUpdate with no LocationManager involved, after setUp
 * resets the singleton.
 */
package com.telnodor.distanceAlarme;

import static com.telnodor.distanceAlarme.AppHost.*;
import static org.junit.Assert.*;

import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.tracking.LocationSample;
import app.tracking.SampleWindow;
import app.tracking.TrackingController;

@RunWith(RobolectricTestRunner.class)
public class TrackingRulesTest {
    private TrackingController tracker;

    @Before
    public void setUp() throws ReflectiveOperationException {
        resetTracker();
        tracker = TrackingController.getInstance(app());
    }

    private void update(double latitude, long time) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(2.0);
        location.setTime(time);
        // Longitude stays 2.0, so only latitude and time vary between updates.
        tracker.onLocationUpdate(location, 1f, 0f, true);
    }

    private static LocationSample sample(float speed, float bearing) {
        // Only speed and bearing matter to these tests; every other field is zero.
        return new LocationSample(0, 0, speed, bearing, 0, 0);
    }

    @Test
    public void bearingsAverageAcrossNorthAndSouth() {
        SampleWindow window = new SampleWindow(10);
        window.addSample(sample(1f, 350f));
        window.addSample(sample(1f, 10f));
        // 350° and 10° average to north, not 180. The result may come back as 0 or just under 360,
        // so the check takes the smaller distance from north.
        float north = window.averageBearing(10);
        assertEquals(0f, Math.min(north, 360f - north), 1e-3f);

        window.addSample(sample(1f, 170f));
        window.addSample(sample(1f, 190f));
        // The expected 180 is the mean of the 170 and 190 samples, the third and fourth added.
        assertEquals(180f, window.averageBearingEndingAt(2, 3), 1e-3f);
    }

    @Test
    public void windowKeepsOnlyTheNewestSamples() {
        SampleWindow window = new SampleWindow(2);
        window.addSample(sample(10f, 0f));
        window.addSample(sample(20f, 0f));
        window.addSample(sample(30f, 0f));
        // Capacity 2 drops the 10, and asking for 10 samples averages the two held: (20 + 30) / 2
        // = 25.
        assertEquals(25f, window.averageSpeed(10), 1e-4f);
    }

    @Test
    public void elapsedTimeAddsUpOverAStopAndARestart() {
        // Elapsed time starts at 1000 ms before any fix.
        assertEquals(1000, tracker.getElapsedMillis());
        update(48.0, 10_000);
        tracker.setTracking(true);
        update(48.0, 70_000);
        // 1000 + (70 000 − 10 000) = 61 000.
        assertEquals(61_000, tracker.getElapsedMillis());
        tracker.setTracking(false);
        update(48.0, 100_000);
        tracker.setTracking(false);
        // Time while stopped adds nothing, including the fix at 100 000 and a second
        // setTracking(false).
        assertEquals(61_000, tracker.getElapsedMillis());
        tracker.setTracking(true);
        update(48.0, 130_000);
        // The restart counts from the fix at 100 000: 61 000 + 30 000 = 91 000.
        assertEquals(91_000, tracker.getElapsedMillis());
    }

    @Test
    public void firstFixAddsNoDistance() {
        tracker.setTracking(true);
        update(48.0, 1000);
        // The first fix has no earlier point, so it adds no distance.
        assertEquals(0f, tracker.totalDistance, 0f);
        update(48.01, 6000);
        // 0.01° of latitude is about 1112 m.
        assertEquals(1112f, tracker.totalDistance, 2f);
    }
}
