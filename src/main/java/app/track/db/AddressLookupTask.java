/*
 * Wraps one location's id and integer coordinates so that TrackDatabase.lookupAddress can run on
 * another thread. saveLocation starts it with a new Thread, and the address it returns is
 * discarded.
 */
package app.track.db;

public class AddressLookupTask implements Runnable {

    public final TrackDatabase owner;
    public final long locationId;
    public final int latitudeE6;
    public final int longitudeE6;

    public AddressLookupTask(TrackDatabase owner, long locationId, int latitudeE6, int longitudeE6) {
        this.owner = owner;
        this.locationId = locationId;
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;

    }

    @Override
    public void run() {
        owner.lookupAddress(locationId, latitudeE6, longitudeE6);

    }
}
