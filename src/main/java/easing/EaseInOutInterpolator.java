/*
 * Maps progress t to 3t² − 2t³, so 0.25 becomes 0.15625 and 0.75 becomes 0.84375, and the curve is
 * flat at both ends.
 */
package easing;

import android.animation.TimeInterpolator;

/**
 * Eases from 0 to 1: starts and ends slow.
 */
public class EaseInOutInterpolator implements TimeInterpolator {
    @Override
    public float getInterpolation(float input) {
        return input * input * (3f - 2f * input);
    }
}
