/*
 * Exercises two library pieces apart from the activity. The first test checks that every shared
 * interpolator fixes 0 and 1 and bends the expected way at a quarter, a half or three quarters. It
 * also checks that lerp extrapolates while clampedLerp clamps. The second test writes an
 * ExtendableSavedState to one Parcel, holding a super-state Bundle and three keyed child Bundles.
 * It then reads it back through both CREATOR entry points.
 */
package com.telnodor.distanceAlarme;

import static org.junit.Assert.*;

import android.animation.TimeInterpolator;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.animation.Interpolators;
import savedstate.ExtendableSavedState;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    @Test
    public void interpolatorsRunFromZeroToOneAndLerpsHoldTheirEnds() {
        TimeInterpolator[] all = {Interpolators.decelerateInterpolator, Interpolators.easeInInterpolator,
                Interpolators.easeInOutInterpolator, Interpolators.easeOutInterpolator, Interpolators.linearInterpolator};
        for (TimeInterpolator interpolator : all) {
            // Both ends are checked for all five interpolators within 1e-6; only the midpoint
            // checks below tell the curves apart.
            assertEquals(0f, interpolator.getInterpolation(0f), 1e-6f);
            assertEquals(1f, interpolator.getInterpolation(1f), 1e-6f);
        }
        assertEquals(0.5f, Interpolators.linearInterpolator.getInterpolation(0.5f), 1e-6f);
        assertTrue(Interpolators.decelerateInterpolator.getInterpolation(0.5f) > 0.5f);
        assertTrue(Interpolators.easeInInterpolator.getInterpolation(0.25f) < 0.25f);
        assertTrue(Interpolators.easeOutInterpolator.getInterpolation(0.25f) > 0.25f);
        // Ease-in-out must sit below the diagonal at a quarter and above it at three quarters, the
        // S shape that separates it from the one-sided curves.
        assertTrue(Interpolators.easeInOutInterpolator.getInterpolation(0.25f) < 0.25f);
        assertTrue(Interpolators.easeInOutInterpolator.getInterpolation(0.75f) > 0.75f);

        // lerp does not clamp: 0 + 1.5 × (100 − 0) = 150.
        assertEquals(150f, Interpolators.lerp(0f, 100f, 1.5f), 1e-4f);
        // clampedLerp maps its last argument from the range 2..4 onto 0..100. 3 is halfway, so 50;
        // 1 and 5 lie outside and must land exactly on 0 and 100, hence the zero tolerance.
        assertEquals(50f, Interpolators.clampedLerp(0f, 100f, 2f, 4f, 3f), 1e-4f);
        assertEquals(0f, Interpolators.clampedLerp(0f, 100f, 2f, 4f, 1f), 0f);
        assertEquals(100f, Interpolators.clampedLerp(0f, 100f, 2f, 4f, 5f), 0f);
    }

    @Test
    public void savedStateComesBackFromAParcel() {
        Bundle superState = new Bundle();
        superState.putString("view", "map");
        ExtendableSavedState state = new ExtendableSavedState(superState);
        // Three entries under distinct keys let the read-back check both the count and each key's
        // own value.
        for (int i = 0; i < 3; i++) {
            Bundle bundle = new Bundle();
            bundle.putInt("index", i);
            state.states.put("key" + i, bundle);
        }
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);

        // The cast throws ClassCastException unless CREATOR implements the class-loader variant,
        // which the second read needs.
        Parcelable.ClassLoaderCreator<ExtendableSavedState> creator =
                (Parcelable.ClassLoaderCreator<ExtendableSavedState>) ExtendableSavedState.CREATOR;
        for (int form = 0; form < 2; form++) {
            // Rewinds before each read; otherwise the second read would start after the data the
            // first one consumed.
            parcel.setDataPosition(0);
            // Form 0 uses the one-argument createFromParcel and form 1 the overload that takes a
            // class loader; both must restore the same state.
            ExtendableSavedState read = form == 0 ? creator.createFromParcel(parcel)
                    : creator.createFromParcel(parcel, getClass().getClassLoader());
            assertEquals(3, read.states.size());
            for (int i = 0; i < 3; i++) {
                assertEquals(i, read.states.get("key" + i).getInt("index"));
            }
            assertEquals("map", ((Bundle) read.getSuperState()).getString("view"));
        }
        // recycle hands the Parcel back to the pool once both reads are done.
        parcel.recycle();
    }
}
