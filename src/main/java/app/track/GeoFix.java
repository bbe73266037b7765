/*
 * Holds one position fix: a provider code, a time, coordinates kept both as degrees and as
 * integers in millionths of a degree, and optional altitude and accuracy. Each of the two
 * coordinate constructors fills both forms from the one it is given. The has-flags turn true only
 * through the setters.
 */
package app.track;

/**
 * Location measurement values
 */
public class GeoFix {

    public int provider = 0;

    public long time = 0;

    public boolean hasAccuracy = false;
    public float accuracy = 0;

    public double latitude = 0;
    /** serialized latitude times 1e6*/
    public int latitudeE6 = 0;

    public double longitude = 0;
    /** serialized longitude times 1e6*/
    public int longitudeE6 = 0;

    public boolean hasAltitude = false;
    public double altitude = 0;

    public GeoFix(int provider, long time, double latitude, double longitude) {
        this.provider = provider;
        this.time = time;
        this.latitude = latitude;
        // The cast truncates toward zero, so 1.5 becomes 1500000 and -0.0000015 becomes -1.
        this.latitudeE6 = (int) (latitude * 1e6);
        this.longitude = longitude;
        this.longitudeE6 = (int) (longitude * 1e6);
    }

    public GeoFix(int provider, long time, int latitudeE6, int longitudeE6) {
        this.provider = provider;
        this.time = time;
        this.latitudeE6 = latitudeE6;
        this.latitude = latitudeE6 / 1e6;
        this.longitudeE6 = longitudeE6;
        this.longitude = longitudeE6 / 1e6;
    }

    public GeoFix() {
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
        this.hasAltitude = true;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
        this.hasAccuracy = true;
    }

}
