/*
 * Keeps a rolling list of the newest location samples, capped at capacity by dropping the oldest,
 * and averages speed or bearing over the last n samples ending at a chosen index; the forms
 * without an index end at the newest sample.
 */
package app.tracking;

import java.util.ArrayList;

public class SampleWindow {
    private Integer capacity;
    private ArrayList<LocationSample> samples = new ArrayList<>();

    public SampleWindow(Integer capacity) {
        this.capacity = capacity;
    }

    /**
     * Caching the bearing's cosine and sine here lets averaging sum them without recomputing; one
     * sample is removed per add, so the list holds at most capacity entries.
     */
    public void addSample(LocationSample sample) {
        sample.cosBearing = Math.cos(Math.toRadians(sample.bearing));
        sample.sinBearing = Math.sin(Math.toRadians(sample.bearing));
        samples.add(sample);
        if (samples.size() > capacity) {
            samples.remove(0);
        }
    }

    public float averageBearing(Integer windowSize) {
        return averageBearingEndingAt(windowSize, samples.size() - 1);
    }

    // Averages bearings by summing their unit vectors
    public float averageBearingEndingAt(Integer windowSize, int endIndex) {
        if (endIndex > samples.size() - 1) {
            endIndex = samples.size() - 1;
        }
        if (windowSize > endIndex + 1) {
            windowSize = endIndex + 1;
        }
        double cosSum = 0.0d;
        double sinSum = 0.0d;
        for (int i = 0; i < windowSize; i++) {
            sinSum += samples.get(endIndex - i).sinBearing;
            cosSum += samples.get(endIndex - i).cosBearing;
        }
        // atan only covers -90 to 90, so a negative cosine sum adds 180; e.g. bearings 170 and 190
        // sum to cosine about -1.97 and sine 0, atan gives 0, and the result is 180, whereas 350
        // and 10 give 0.
        double atan = Math.toDegrees(Math.atan(sinSum / cosSum));
        if (cosSum < 0.0d) {
            atan += 180.0d;
        }
        return ((float) (atan + 360.0d)) % 360.0f;
    }

    public float averageSpeed(Integer windowSize) {
        return averageSpeedEndingAt(windowSize, samples.size() - 1);
    }

    public float averageSpeedEndingAt(Integer windowSize, int endIndex) {
        float speedSum = 0.0f;
        if (endIndex > samples.size() - 1) {
            endIndex = samples.size() - 1;
        }
        if (windowSize > endIndex + 1) {
            windowSize = endIndex + 1;
        }
        for (int i = endIndex; i > endIndex - windowSize; i--) {
            speedSum += samples.get(i).speed;
        }
        // An empty window clamps windowSize to 0 and returns 0/0, which is NaN.
        return speedSum / windowSize;
    }
}
