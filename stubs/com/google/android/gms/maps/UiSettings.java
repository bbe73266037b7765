/*
 * Stand-in for Google Maps (play-services-maps draws nothing without Google Play services on the
 * device). It draws no map: it keeps what the app puts on it, so that the app runs and what it
 * shows can be read.
 */
package com.google.android.gms.maps;

public class UiSettings {
    public boolean zoomControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
