/*
 * Carries one circle and one marker option set for a map, readable as public fields or through the
 * getters.
 */
package app.track;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapOverlays {

    public CircleOptions circle;
    public MarkerOptions marker;

    public CircleOptions getCircle() {
        return circle;
    }

    public MarkerOptions getMarker() {
        return marker;
    }
}
