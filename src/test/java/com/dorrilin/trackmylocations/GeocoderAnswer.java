package com.dorrilin.trackmylocations;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's Geocoder answers every reverse lookup with an address made of the coordinates, so
 * that no lookup leaves the machine (robolectric.properties names it).
 */
@Implements(Geocoder.class)
public class GeocoderAnswer {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.ENGLISH);
        address.setAddressLine(0, String.format(Locale.ENGLISH, "Street %.6f %.6f", latitude, longitude));
        return Collections.singletonList(address);
    }
}
