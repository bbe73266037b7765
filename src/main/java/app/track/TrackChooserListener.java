/*
 * Handles a pick in the track chooser dialog: it stores the chosen track as the application's
 * selection, shows it in the track label, closes the dialog, and then redraws either the map or
 * the visit list.
 */
package app.track;

import android.content.DialogInterface;
import android.widget.TextView;

import app.track.db.VisitSpan;

import com.dorrilin.trackmylocations.MainActivity;
import com.dorrilin.trackmylocations.R;

import java.util.List;

public class TrackChooserListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final List<VisitSpan> tracks;

    public TrackChooserListener(MainActivity activity, List<VisitSpan> tracks) {
        this.activity = activity;
        this.tracks = tracks;
    }

    /**
     * index is the position picked in the dialog and must be valid for tracks.
     */
    @Override
    public void onClick(DialogInterface dialog, int index) {
        // The label text is read back from the application after the selection is stored, so it
        // shows the track just picked.
        activity.app.setSelectedTrackDomain(tracks.get(index));
        ((TextView) activity.findViewById(R.id.trackTextView))
                .setText(activity.app.getSelectedTrackDomain().toString());

        dialog.dismiss();
        if (activity.app.isMapMode()) {
            activity.displayAllLocations();
        } else {
            activity.displayAllVisits();
        }
    }

}
