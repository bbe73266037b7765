/*
 * Holds one visit together with its location's properties: the visit's time span, the location id,
 * coordinates in integer and double form, accuracy and address.
 */
package app.track.db;

// wraps the location properties also
// also contains the time till
public class LocationVisit {

  public long visitId;
  public long timeFrom;
  public long timeTill;
  public long locationId;
  /**
   * Derived from the E6 fields in the constructor; later writes to either form do not update the
   * other.
   */
  public double locLatitude = 0;
  public int locLatitudeE6 = 0;
  public double locLongitude = 0;
  public int locLongitudeE6 = 0;
  public float locAccuracy = 0;
  public String address;

  public LocationVisit(long visitId, long timeFrom, long locationId, int locLatitudeE6,
                          int locLongitudeE6, float locAccuracy, String address) {
    super();
    this.visitId = visitId;
    this.timeFrom = timeFrom;
    // timeTill starts equal to timeFrom, so a new visit has zero length until a caller sets
    // timeTill.
    this.timeTill = timeFrom;
    this.locationId = locationId;
    this.locLatitudeE6 = locLatitudeE6;
    // The E6 integer is divided by one million, so 52520000 becomes 52.52; both the integer and
    // the double form are kept.
    this.locLatitude = ((double)locLatitudeE6)/1000000;
    this.locLongitudeE6 = locLongitudeE6;
    this.locLongitude = ((double)locLongitudeE6)/1000000;
    this.locAccuracy = locAccuracy;
    this.address = address;
  }

  public String getAddress() {
    return address;
  }

  public float getAccuracy() {
    return this.locAccuracy;
  }

  public long getTimeTill() {
    return this.timeTill;
  }

  @Override
  public String toString() {
    return "LocationVisit ["+
        "visitId="+ visitId +
        ", timeFrom="+ timeFrom +
        ", timeTill="+ timeTill +
        ", locationId="+ locationId +
        ", locLatitude="+ locLatitude +
        ", locLatitudeE6="+ locLatitudeE6 +
        ", locLongitude="+ locLongitude +
        ", locLongitudeE6="+ locLongitudeE6 +
        ", locAccuracy="+ locAccuracy +
        ", address="+ address +
        "]";
  }

}
