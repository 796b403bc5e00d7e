/*
 * Maps progress t to t squared, so 0.5 becomes 0.25: a slow start, then a fast finish.
 */
package easing;

import android.animation.TimeInterpolator;

/**
 * Eases from 0 to 1: starts slow and speeds up.
 */
public class EaseInInterpolator implements TimeInterpolator {
    @Override
    public float getInterpolation(float input) {
        return input * input;
    }
}
