/*
 * Stand-in for Google Maps (play-services-maps draws nothing without Google Play services on the
 * device). It draws no map: it keeps what the app puts on it, so that the app runs and what it
 * shows can be read.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A camera move: a whole position, or only a new target (null fields keep the camera's). */
public class CameraUpdate {
    public final CameraPosition position;
    public final LatLng target;

    CameraUpdate(CameraPosition position, LatLng target) {
        this.position = position;
        this.target = target;
    }
}
