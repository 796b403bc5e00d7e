/*
 * One position fix with speed and bearing; cosBearing and sinBearing stay zero until
 * SampleWindow.addSample fills them.
 */
package app.tracking;

public class LocationSample {
    public double cosBearing;
    public double latitude;
    public double longitude;
    public double sinBearing;
    public float speed;
    public float bearing;

    public LocationSample() {
    }

    public LocationSample(double latitude, double longitude, float speed, float bearing, double altitude, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.bearing = bearing;
    }
}
