/*
 * Runs the deletion once the user confirms. It hands the checked positions and the parent
 * listener's track list to MainActivity.deleteTracks.
 */
package com.dorrilin.trackmylocations;

import android.content.DialogInterface;
import android.util.SparseBooleanArray;

public class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final DeleteClickListener parent;
    public final SparseBooleanArray checked;

    public ConfirmClickListener(DeleteClickListener parent, SparseBooleanArray checked) {
        this.parent = parent;
        this.checked = checked;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.activity.deleteTracks(checked, parent.tracks);
    }
}
