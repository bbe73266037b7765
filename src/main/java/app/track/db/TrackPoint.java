package app.track.db;

import app.track.GeoFix;

import java.util.ArrayList;
import java.util.List;

/**
 * Location of a track together with the time spans in which it was visited.
 */
public class TrackPoint extends GeoFix {

    /**
     * Filled by getTrackPoints with spans in visit time order.
     */
    public List<VisitTimes> visits = new ArrayList<>();
    public long locationId;
    public String address;

    public TrackPoint() {
    }

    /**
     * time and the altitude and accuracy flags keep their defaults; callers set altitude and
     * accuracy afterwards.
     */
    public TrackPoint(long locationId, int provider, int latitudeE6, int longitudeE6, String address) {
        this.locationId = locationId;
        this.address = address;
        this.provider = provider;
        this.latitudeE6 = latitudeE6;
        this.latitude = latitudeE6 / 1e6;
        this.longitudeE6 = longitudeE6;
        this.longitude = longitudeE6 / 1e6;
    }


}
