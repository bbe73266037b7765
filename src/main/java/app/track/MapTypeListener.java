/*
 * Switches the activity's map between normal, hybrid, satellite and terrain display when an item
 * of the map type popup is clicked, chosen by the item's action id.
 */
package app.track;

import com.google.android.gms.maps.GoogleMap;
import com.dorrilin.trackmylocations.MainActivity;

import actionpopup.ActionPopup;

public class MapTypeListener implements ActionPopup.OnActionItemClickListener {

    public final MainActivity activity;

    public MapTypeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActionItemClick(ActionPopup source, int pos, int actionId) {
        // action ids of the map type popup items
        switch (actionId) {

            // Only ids 100 to 103 change the map and any other id is ignored; activity.googleMap
            // must be non-null when one of these is picked.
            case 100:
                activity.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 101:
                activity.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case 102:
                activity.googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case 103:
                activity.googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;

        }
    }

}
