/*
 * Drives MainActivity under Robolectric through its controls. It covers launch, the permission and
 * GPS-off prompts, redraws on each fix, the house marker with its two circles and the radius
 * buttons. It also covers the alarm-mode radios, the watch toggle with its confirmation, sharing,
 * the policy link and the quit prompt. Each test resets the shared TrackingController and grants
 * or withholds location before launching. When a test needs data, it starts the service the
 * activity queued and pushes fixes through AppHost. Assertions read the GoogleMap's markers,
 * circles, polylines and camera fields directly. Clicks and dialog answers idle the main looper so
 * their posted effects land first.
 */
package com.telnodor.distanceAlarme;

import static com.telnodor.distanceAlarme.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import app.tracking.TrackingController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    /**
     * Fetched from getInstance after launch, so the test reads and sets the same controller the
     * activity uses.
     */
    private TrackingController tracker;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Clears the singleton before each test, so radius, house and tracking state set by one
        // test cannot carry into the next.
        resetTracker();
    }

    /** Launches with location granted, starts the service it asked for and delivers one fix. */
    private void launchWithFix(double latitude, double longitude) {
        grantLocation();
        activity = launch();
        tracker = TrackingController.getInstance(activity);
        startRequestedService();
        // Sends one fix at 10 m/s stamped 1000 ms; fix advances the clock by 5 s before sending
        // it.
        fix(latitude, longitude, 10f, 1000);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idles after the click, so work the click posted has run before the caller asserts.
        idle();
    }

    private static AlertDialog dialog() {
        // Returns null when no dialog has been shown, which the launch test relies on.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private SharedPreferences settings() {
        // Reads the preferences file "Settings" in mode 0, the one the house button writes STORED
        // and LATITUDE to.
        return activity.getSharedPreferences("Settings", 0);
    }

    @Test
    public void launchShowsTheScreenAndStartsTheService() throws ReflectiveOperationException {
        grantLocation();
        activity = launch();

        // With no fix yet, speed, remoteness and average show ???, while distance and duration
        // start at their zero forms.
        assertEquals("???", text(activity.findViewById(R.id.remoteness)));
        assertEquals("???", text(activity.findViewById(R.id.speed)));
        assertEquals("???", text(activity.findViewById(R.id.average)));
        assertEquals("0", text(activity.findViewById(R.id.distance)));
        assertEquals("00:00", text(activity.findViewById(R.id.duration)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.waitingLayout).getVisibility());
        assertFalse(activity.findViewById(R.id.houseButton).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.exitButton).getVisibility());
        // Granted permission and an enabled GPS provider leave nothing to ask about, so no dialog
        // appears.
        assertNull(dialog());
        // Launch alone has queued the service start; the test only checks it here and does not
        // start it.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(MyLocationService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void withoutPermissionAsksForFineLocationThenStartsTheService() {
        activity = launch();
        // The rationale dialog cannot be dismissed, so only its positive button leads on to the
        // system request.
        assertFalse(shadowOf(dialog()).isCancelable());
        answer(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // No service start is queued while the permission is still missing.
        assertNull(shadowOf(app()).getNextStartedService());

        // The shadow grant comes first, so a permission check made inside the callback sees it as
        // granted. Request code 100 must match the one the activity sent.
        grantLocation();
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void gpsOffOpensTheLocationSettingsAndChecksAgainOnReturn() {
        grantLocation();
        // Turning the GPS provider off before launch makes the activity show the
        // location-not-enabled prompt.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity = launch();
        AlertDialog asked = dialog();
        assertEquals(activity.getString(R.string.common_locationNotEnabled), message(asked));
        answer(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(150, settings.requestCode);

        // Returning from settings with the provider still off raises a fresh prompt. That dialog
        // differs from the first but carries the same message.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNotSame(asked, dialog());
        assertEquals(activity.getString(R.string.common_locationNotEnabled), message(dialog()));
    }

    @Test
    public void eachFixRedrawsTheTrackAndTheStats() throws ReflectiveOperationException {
        launchWithFix(48.0, 2.0);
        GoogleMap map = map(activity);

        assertTrue(activity.findViewById(R.id.houseButton).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.waitingLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.floatingActionButton).getVisibility());
        // The first fix centres the camera on it at zoom 14.
        assertEquals(48.0, map.cameraTarget.latitude, 1e-9);
        assertEquals(14f, map.cameraZoom, 0f);
        // 10 m/s × 3.6 = 36 km/h, shown with one decimal. Remoteness stays ??? because no house is
        // set.
        assertEquals("36.0", text(activity.findViewById(R.id.speed)));
        assertEquals("???", text(activity.findViewById(R.id.remoteness)));

        fix(48.001, 2.0, 10f, 2000);
        // A second fix 0.001° north, about 111 m away, extends the newest polyline to two points
        // ending at the new position.
        assertEquals(2, map.polylines.get(map.polylines.size() - 1).points.size());
        assertEquals(48.001, map.polylines.get(map.polylines.size() - 1).points.get(1).latitude, 1e-9);
    }

    @Test
    public void averageShowsOnlyAfterTheDelayAndDurationReadsHoursAndMinutes() throws ReflectiveOperationException {
        grantLocation();
        activity = launch();
        tracker = TrackingController.getInstance(activity);
        // Tracking is switched on before any fix arrives, so all three fixes count toward duration
        // and distance.
        tracker.setTracking(true);
        startRequestedService();
        long start = 1_000_000;
        fix(48.0, 2.0, 0f, start);
        fix(48.01, 2.0, 0f, start + 58_000);
        // With 58 s between the first two fixes the elapsed time is under a minute, so duration
        // still reads 00:00 and the average is withheld.
        assertEquals("???", text(activity.findViewById(R.id.average)));
        assertEquals("00:00", text(activity.findViewById(R.id.duration)));

        fix(48.01, 2.0, 0f, start + 5_429_000);
        // Elapsed time is the 1000 ms the tracker starts with plus the 5 429 000 ms between first
        // and last fix. That makes 5430 s, or 90.5 min, shown as 01:30.
        assertEquals("01:30", text(activity.findViewById(R.id.duration)));
        // The average is total metres over 5430 s, times 3.6 for km/h. With about 1112 m that is
        // about 0.74, shown as 0.7. Locale.US keeps the decimal point a dot.
        String average = String.format(Locale.US, "%1.1f", tracker.totalDistance / 5430.0 * 3.6);
        assertEquals(average, text(activity.findViewById(R.id.average)));
    }

    @Test
    public void houseButtonSetsAndClearsTheHouse() throws ReflectiveOperationException {
        launchWithFix(48.0, 2.0);
        click(R.id.houseButton);
        GoogleMap map = map(activity);

        // The first click stores the current fix as the house and draws a draggable marker with
        // two circles, the 20 000 m radius and the 100 km one.
        assertTrue(settings().getBoolean("STORED", false));
        assertEquals(48.0f, settings().getFloat("LATITUDE", 0f), 0f);
        assertEquals(1, map.markers.size());
        assertTrue(map.markers.get(0).options.draggable);
        assertEquals(48.0, map.markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(2, map.circles.size());
        assertEquals(20000.0, map.circles.get(0).radius, 0.0);
        assertEquals(100000.0, map.circles.get(1).radius, 0.0);
        assertTrue(activity.findViewById(R.id.watchButton).isEnabled());
        // A fix exactly on the house gives remoteness 0.
        fix(48.0, 2.0, 10f, 2000);
        assertEquals("0", text(activity.findViewById(R.id.remoteness)));

        // A second click clears the stored house, removes the marker and disables the watch button
        // again.
        click(R.id.houseButton);
        assertFalse(settings().getBoolean("STORED", true));
        assertTrue(map.markers.isEmpty());
        assertFalse(activity.findViewById(R.id.watchButton).isEnabled());
    }

    @Test
    public void draggingTheHouseMovesTheAnchorAndItsCircles() {
        launchWithFix(48.0, 2.0);
        click(R.id.houseButton);
        GoogleMap map = map(activity);
        Marker house = map.markers.get(0);
        // The test moves the marker and calls the drag-end listener by hand, in place of a real
        // drag.
        house.position = new LatLng(48.01, 2.0);
        map.markerDragListener.onMarkerDragEnd(house);

        // The anchor, the stored latitude, the radius circle's centre and the marker all follow
        // the dropped position.
        assertEquals(48.01, tracker.anchorLocation.getLatitude(), 1e-9);
        assertEquals(48.01f, settings().getFloat("LATITUDE", 0f), 0f);
        assertEquals(48.01, map.circles.get(0).center.latitude, 1e-9);
        assertEquals(48.01, map.markers.get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void radiusButtonsChangeTheRadiusAndItsCircle() {
        launchWithFix(48.0, 2.0);
        click(R.id.houseButton);
        click(R.id.plus500);
        // From the default 20 000 m, +500 gives 20 500, and the label and the first circle follow;
        // −25 then gives 20 475.
        assertEquals(20500, tracker.radius);
        assertEquals("Radius 20500 m", ((TextView) activity.findViewById(R.id.radius)).getText().toString());
        assertEquals(20500.0, map(activity).circles.get(0).radius, 0.0);
        click(R.id.minus25);
        assertEquals(20475, tracker.radius);

        // Before the map is ready, a tap only sets the radius.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        activity.findViewById(R.id.plus500).performClick();
        // The controller is shared, so the new activity starts from 20 475 and the tap yields 20
        // 975.
        assertEquals(20975, tracker.radius);
    }

    @Test
    public void radiusStaysWithinMinAndMax() {
        launchWithFix(48.0, 2.0);
        int min = activity.getResources().getInteger(R.integer.minRadius);
        int max = activity.getResources().getInteger(R.integer.maxRadius);
        // Each row is button, starting radius, expected radius. Each start is 10 m inside a limit,
        // so every step of 25, 50 or 500 would cross it and must stop at the limit.
        int[][] cases = {{R.id.minus25, min + 10, min}, {R.id.minus50, min + 10, min}, {R.id.minus500, min + 10, min},
                {R.id.plus25, max - 10, max}, {R.id.plus50, max - 10, max}, {R.id.plus500, max - 10, max}};
        for (int[] c : cases) {
            tracker.radius = c[1];
            click(c[0]);
            assertEquals(c[2], tracker.radius);
        }
    }

    @Test
    public void radioButtonsSetTheAlarmMode() {
        launchWithFix(48.0, 2.0);
        // Each radio sets alarmMode on the shared controller at once.
        click(R.id.alarmRadio);
        assertEquals(AlarmMode.ALARM, tracker.alarmMode);
        click(R.id.noneRadio);
        assertEquals(AlarmMode.NONE, tracker.alarmMode);
        click(R.id.vibRadio);
        assertEquals(AlarmMode.VIBRATION, tracker.alarmMode);
    }

    @Test
    public void watchStartsAndStopsOnlyWhenConfirmed() {
        launchWithFix(48.0, 2.0);
        click(R.id.houseButton);
        // With a house set, the first tap starts watching without asking. It locks the house
        // button, hides exit and shows the infoOnAlarm toast.
        click(R.id.watchButton);
        assertTrue(tracker.isTracking());
        assertFalse(activity.findViewById(R.id.houseButton).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.exitButton).getVisibility());
        assertEquals(activity.getString(R.string.infoOnAlarm), ShadowToast.getTextOfLatestToast());

        // Stopping asks first, and the negative answer leaves tracking on.
        click(R.id.watchButton);
        assertEquals(activity.getString(R.string.wantToStopWatch), message(dialog()));
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(tracker.isTracking());

        click(R.id.watchButton);
        View thumb = activity.findViewById(R.id.thumbView);
        // The thumb stays visible while the stop prompt is open.
        assertEquals(View.VISIBLE, thumb.getVisibility());
        answer(AlertDialog.BUTTON_POSITIVE);
        // The thumb animation has run: it hides the thumb at its end.
        assertEquals(View.GONE, thumb.getVisibility());
        // A confirmed stop unlocks the house button and shows exit again.
        assertFalse(tracker.isTracking());
        assertTrue(activity.findViewById(R.id.houseButton).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exitButton).getVisibility());
    }

    @Test
    public void switchShowsOrHidesThe100kmCircle() {
        launchWithFix(48.0, 2.0);
        click(R.id.houseButton);
        Switch switch100km = activity.findViewById(R.id.switch100km);
        // setChecked fires the switch listener at once, so no idle is needed; unchecked leaves
        // only the radius circle.
        switch100km.setChecked(false);
        assertEquals(1, map(activity).circles.size());
        switch100km.setChecked(true);
        assertEquals(100000.0, map(activity).circles.get(1).radius, 0.0);
    }

    @Test
    public void shareOffersTheTextOnceAFixHasCome() {
        grantLocation();
        activity = launch();
        click(R.id.floatingActionButton);
        // Before any fix, tapping share starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        startRequestedService();
        fix(48.0, 2.0, 10f, 1000);
        click(R.id.floatingActionButton);
        // After a fix, share opens a chooser wrapping a plain-text ACTION_SEND with the shareText
        // and shareSubject strings.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.shareText), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(activity.getString(R.string.shareSubject), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void policyButtonOpensThePolicyWhenConfirmed() {
        grantLocation();
        activity = launch();
        click(R.id.policyButton);
        assertEquals(activity.getString(R.string.wantToShowPolicyWatch), message(dialog()));
        // Only the positive answer opens the policy page, as an ACTION_VIEW on its URI.
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://privacy-policy.example/"), view.getData());
    }

    @Test
    public void exitAsksFirst() {
        grantLocation();
        activity = launch();
        // Back does not finish at once: it asks with wantToQuit, and the negative answer keeps the
        // activity running.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.wantToQuit), message(dialog()));
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
    }
}
