package com.telnodor.distanceAlarme;

import static com.telnodor.distanceAlarme.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws ReflectiveOperationException {
        resetTracker();
    }

    @Test
    public void launchShowsTheScreenAndStartsTheService() throws ReflectiveOperationException {
        grantLocation();
        MainActivity activity = launch();

        assertEquals("???", text(activity.findViewById(R.id.remoteness)));
        assertEquals("???", text(activity.findViewById(R.id.speed)));
        assertEquals("???", text(activity.findViewById(R.id.average)));
        assertEquals("0", text(activity.findViewById(R.id.distance)));
        assertEquals("00:00", text(activity.findViewById(R.id.duration)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.waitingLayout).getVisibility());
        assertFalse(activity.findViewById(R.id.houseButton).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.exitButton).getVisibility());
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(MyLocationService.class.getName(), service.getComponent().getClassName());
    }
}
