/*
 * Maps progress t to 1 − (1 − t)², so 0.25 becomes 0.4375, and the slope reaches zero at 1.
 */
package easing;

import android.animation.TimeInterpolator;

/**
 * Eases from 0 to 1: starts fast and slows down at the end.
 */
public class EaseOutInterpolator implements TimeInterpolator {
    @Override
    public float getInterpolation(float input) {
        return 1f - (1f - input) * (1f - input);
    }
}
