/*
 * Handles the delete dialog's Delete button. It reads which rows are checked and, only when at
 * least one is, opens a yes/no confirmation. The yes button runs ConfirmClickListener with those
 * positions, while no just cancels.
 */
package com.dorrilin.trackmylocations;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;

import app.track.db.VisitSpan;

import java.util.List;

public class DeleteClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final List<VisitSpan> tracks;
    public final MainActivity dialogActivity;

    public DeleteClickListener(MainActivity activity, List<VisitSpan> tracks, MainActivity dialogActivity) {
        this.activity = activity;
        this.tracks = tracks;
        this.dialogActivity = dialogActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AlertDialog alert = (AlertDialog) dialog;
        // These positions index the same filtered tracks list the delete dialog was built from, so
        // they are passed on unchanged.
        SparseBooleanArray pos = alert.getListView().getCheckedItemPositions();
        if(activity.hasCheckedItems(pos, tracks)) { // are any tracks selected?
            AlertDialog.Builder builder = new AlertDialog.Builder(dialogActivity);
            builder.setTitle(activity.getString(R.string.delete_tracks));
            builder.setMessage(activity.getString(R.string.are_you_sure));
            // Back presses and outside taps cannot dismiss the confirmation, so yes or no are the
            // only ways out.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.yes, new ConfirmClickListener(this, pos));
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // we have nothing to do
                    dialog.cancel();
                }
            });
            AlertDialog confirmDialog = builder.create();
            confirmDialog.show();
        }
    }
}
