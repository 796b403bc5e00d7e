/*
 * Shared easing curves as ready-made constant interpolator instances, plus linear interpolation
 * helpers; clampedLerp maps x from a bounded range onto start..end and holds the end values
 * outside that range.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import easing.EaseInInterpolator;
import easing.EaseInOutInterpolator;
import easing.EaseOutInterpolator;

public class Interpolators {
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();
    public static final TimeInterpolator easeInInterpolator = new EaseInInterpolator();
    public static final TimeInterpolator easeInOutInterpolator = new EaseInOutInterpolator();
    public static final TimeInterpolator easeOutInterpolator = new EaseOutInterpolator();
    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();

    /**
     * Example: start 0, end 100, bounds 10 and 20, x 15 gives t 0.5 and returns 50, while x 5
     * returns 0. rightBound must be greater than leftBound.
     */
    public static float clampedLerp(float start, float end, float leftBound, float rightBound, float x) {
        if (x < leftBound) {
            return start;
        }
        if (x > rightBound) {
            return end;
        }

        return lerp(start, end, (x - leftBound) / (rightBound - leftBound));
    }

    /**
     * t outside 0..1 extrapolates, so lerp(0, 10, 2) returns 20.
     */
    public static float lerp(float a, float b, float t) {
        return a + (t * (b - a));
    }
}
