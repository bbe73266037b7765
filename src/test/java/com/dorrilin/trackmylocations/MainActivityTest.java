/*
 * Robolectric tests that drive MainActivity through its buttons, popups, list and dialogs. Tracks
 * and fixes are written straight into the database through the AppTestBase helpers, and the
 * geocoder shadow makes every address "Street <lat> <lon>". The helpers here click an item or
 * button and then drain the main looper, so results posted back from background work are in place
 * before each assertion. The tests cover startup, map markers, circles and line, moving between
 * markers, the map type, the table view, choosing a track and deleting tracks.
 */
package com.dorrilin.trackmylocations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import actionpopup.ActionPopup;

import app.track.db.VisitSpan;
import app.util.AppUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    /**
     * The item list and itemContainer's children are in the same order, so the item's index is
     * also the index of the view to click.
     */
    static void choose(ActionPopup popup, int actionId) {
        for (int i = 0; i < popup.items.size(); i++) {
            if (popup.items.get(i).actionId == actionId) {
                popup.itemContainer.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        // Fails the test when the popup has no item with that id.
        throw new AssertionError("no item " + actionId);
    }

    /**
     * button is one of the DialogInterface.BUTTON_* constants.
     */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Opens the overflow popup through its button, checks that it shows, then picks the item.
     */
    static void overflow(MainActivity activity, int actionId) {
        activity.findViewById(R.id.overflowImageView).performClick();
        assertTrue(activity.overflowPopup.popupWindow.isShowing());
        choose(activity.overflowPopup, actionId);
    }

    /** track of fixes: A at 1000 and 61000 (ids in a row), B at 121000, A again at 181000 */
    long recordedTrack() {
        long id = track(1000, 200000L);
        fix(id, 1000, 48100000, 11500000, 5f);
        fix(id, 61000, 48100000, 11500000, 5f);
        fix(id, 121000, 48200000, 11600000, 40f);
        fix(id, 181000, 48100000, 11500000, 5f);
        return id;
    }

    @Test
    public void opensWithTheNewestTrackShown() {
        // A closed older track, then an open newer track with one fix.
        track(1000, 2000L);
        long newest = track(5000, null);
        fix(newest, 6000, 48100000, 11500000, 5f);

        MainActivity activity = launch();

        // The manifest's launcher must be MainActivity for launch() to start it.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        for (int id : new int[]{R.id.onOffImageButton, R.id.previousItemImageView, R.id.nextItemImageView,
                R.id.mapModeImageView, R.id.overflowImageView, R.id.visitListView, R.id.adView}) {
            assertNotNull(activity.findViewById(id));
        }
        // The selected span's visitId equals the row id of the newest track.
        assertEquals(newest, app.getSelectedTrackDomain().visitId);
        TextView label = activity.findViewById(R.id.trackTextView);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(app.getSelectedTrackDomain().toString(), label.getText().toString());
        // One fix gives one marker.
        assertEquals(1, activity.markers.size());
    }

    @Test
    public void withoutGoogleServicesTheScreenCloses() {
        // Taking away the Play services package that setUpDevice installed makes the activity show
        // a toast and finish.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        MainActivity activity = launch();
        assertEquals(app.getString(R.string.no_google_maps), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapShowsOneMarkerPerLocationWithCirclesAndLine() {
        recordedTrack();
        // the map arrives after onResume has loaded the locations; it draws them then
        MainActivity activity = launch();
        GoogleMap map = activity.googleMap;

        // Four fixes at two distinct coordinates give two markers: one per location, not one per
        // fix.
        assertEquals(2, map.markers.size());
        Marker a = activity.markers.get(0);
        Marker b = activity.markers.get(1);
        assertEquals("Street 48.100000 11.500000", a.getTitle());
        // The accuracy is formatted by formatDistance, so 5f shows as "5 m".
        assertTrue(a.getSnippet(), a.getSnippet().startsWith(app.getString(R.string.accuracy) + " 5 m"));
        // visits 1 and 2 merge into one span; the later visit stands alone
        assertEquals(2, a.getSnippet().split(app.getString(R.string.till)).length);
        // One circle per marker, and one line whose two points match the two markers.
        assertEquals(2, map.circles.size());
        assertEquals(1, map.polylines.size());
        assertEquals(2, map.polylines.get(0).points.size());
        // the last marker is selected: only its circle shows, its info window is built
        assertSame(b, activity.selectedMarker);
        assertTrue(activity.circles.get(b).isVisible());
        assertFalse(activity.circles.get(a).isVisible());
        assertEquals(b.getTitle(), ((TextView) map.infoWindow.findViewById(R.id.titleTextView)).getText().toString());

        // Clicking a marker shows its circle and hides the circle of the marker selected before.
        activity.onMarkerClick(a);
        assertTrue(activity.circles.get(a).isVisible());
        assertFalse(activity.circles.get(b).isVisible());
    }

    @Test
    public void mapSettingsLeaveOutCirclesLineAndSelection() {
        recordedTrack();
        // Turning off these three preferences before launch removes the circles, the line and the
        // first selection.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_draw_accuracy_circle", false).putBoolean("pref_draw_lines", false)
                .putBoolean("pref_navigate_last", false).commit();
        MainActivity activity = launch();
        assertEquals(2, activity.googleMap.markers.size());
        assertTrue(activity.googleMap.circles.isEmpty());
        assertTrue(activity.googleMap.polylines.isEmpty());
        assertNull(activity.selectedMarker);
    }

    @Test
    public void walkingTheMarkersStopsAtBothEnds() {
        recordedTrack();
        MainActivity activity = launch();
        View previous = activity.findViewById(R.id.previousItemImageView);
        View next = activity.findViewById(R.id.nextItemImageView);

        // The last marker starts selected, so next only shows a toast; previous then moves to the
        // first marker.
        next.performClick();
        assertEquals(app.getString(R.string.last_location), ShadowToast.getTextOfLatestToast());
        previous.performClick();
        assertSame(activity.markers.get(0), activity.selectedMarker);
        previous.performClick();
        assertEquals(app.getString(R.string.first_location), ShadowToast.getTextOfLatestToast());
        next.performClick();
        assertSame(activity.markers.get(1), activity.selectedMarker);
    }

    @Test
    public void walkingWithNothingLoadedSaysSo() {
        // With no track in the database there is nothing to move between.
        MainActivity activity = launch();
        activity.findViewById(R.id.nextItemImageView).performClick();
        assertEquals(app.getString(R.string.no_locations), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mapTypePopupSetsTheMapType() {
        MainActivity activity = launch();
        activity.findViewById(R.id.mapModeImageView).performClick();
        assertTrue(activity.mapModePopup.popupWindow.isShowing());
        // Each pair is an action id and the map type it should set. Every pick closes the popup,
        // and the next pick clicks the item view directly without opening it again.
        int[][] expected = {{101, GoogleMap.MAP_TYPE_HYBRID}, {102, GoogleMap.MAP_TYPE_SATELLITE},
                {103, GoogleMap.MAP_TYPE_TERRAIN}, {100, GoogleMap.MAP_TYPE_NORMAL}};
        for (int[] pair : expected) {
            choose(activity.mapModePopup, pair[0]);
            assertEquals(pair[1], activity.googleMap.getMapType());
            assertFalse(activity.mapModePopup.popupWindow.isShowing());
        }
    }

    @Test
    public void tableListsMergedVisitsAndARowLeadsBackToTheMap() {
        long id = recordedTrack();
        MainActivity activity = launch();
        // Overflow item 3 switches from the map to the table view.
        overflow(activity, 3);

        assertFalse(app.isMapMode());
        ListView list = activity.findViewById(R.id.visitListView);
        assertEquals(View.VISIBLE, list.getVisibility());
        ListAdapter rows = list.getAdapter();
        // header, then A (1000..61000), B, A
        assertEquals(4, rows.getCount());
        // Row 0 is the header; each data row is a map keyed by column name.
        Map<?, ?> first = (Map<?, ?>) rows.getItem(1);
        assertEquals("Street 48.100000 11.500000", first.get("address"));
        assertEquals("5 m", first.get("accuracy"));
        // The first span runs from 1000 to 61000, that is 60 s, shown as "1 min"; a single-visit
        // span like B's has no duration.
        assertEquals("1 " + app.getString(R.string.min), first.get("duration"));
        assertEquals(app.getString(R.string.not_available), ((Map<?, ?>) rows.getItem(2)).get("duration"));

        // tapping B goes to the map with B selected
        list.performItemClick(list.getChildAt(2), 2, rows.getItemId(2));
        idle();
        assertTrue(app.isMapMode());
        // Tapping B's row returns to the map with B's marker selected and the same track still
        // shown.
        assertEquals("Street 48.200000 11.600000", activity.selectedMarker.getTitle());
        assertEquals(id, app.getSelectedTrackDomain().visitId);
    }

    @Test
    public void tableRowsGiveDurationsAndTheDateOnlyOnANewDay() {
        // Times are built in the default time zone, so the day checks match isSameDay.
        Calendar morning = Calendar.getInstance();
        morning.set(2026, 0, 10, 8, 0, 0);
        long t = morning.getTimeInMillis();
        long id = track(t, t + 100000000L);
        fix(id, t, 48100000, 11500000, 5f);
        // 90061000 ms = 86400000 + 3600000 + 60000 + 1000, so the first span lasts 1 d 1 hr 1 min
        // 1 sec.
        fix(id, t + 90061000, 48100000, 11500000, 5f);
        // An accuracy of 0 shows as not available.
        fix(id, t + 90121000, 48200000, 11600000, 0f);
        fix(id, t + 90181000, 48300000, 11700000, 5f);
        // Map mode is turned off before launch, so the activity opens on the table.
        app.setMapMode(false);
        MainActivity activity = launch();

        ListAdapter rows = ((ListView) activity.findViewById(R.id.visitListView)).getAdapter();
        Map<?, ?> a = (Map<?, ?>) rows.getItem(1);
        Map<?, ?> b = (Map<?, ?>) rows.getItem(2);
        Map<?, ?> c = (Map<?, ?>) rows.getItem(3);
        String line = System.getProperty("line.separator");
        assertEquals(String.join(line, "1 d", "1 hr", "1 min", "1 sec"), a.get("duration"));
        assertEquals(app.getString(R.string.not_available), b.get("accuracy"));
        // B falls on a later day than the row before it, so its time includes the date; C is on
        // the same day as B and shows only the time.
        assertEquals(AppUtils.getDateTimeFormat().format(new Date(t + 90121000)), b.get("time"));
        assertEquals(AppUtils.getTimeFormat().format(new Date(t + 90181000)), c.get("time"));
    }

    @Test
    public void choosingATrackShowsIt() {
        // The older track has one fix and the newest, open track has none.
        long old = track(1000, 2000L);
        fix(old, 1500, 47000000, 8000000, 3f);
        long newest = track(5000, null);
        MainActivity activity = launch();

        activity.findViewById(R.id.trackTextView).performClick();
        // The choice dialog lists the newest track first and checks the one now shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        assertEquals(2, list.getCount());
        assertEquals(newest, ((VisitSpan) list.getItemAtPosition(0)).visitId);
        assertEquals(0, list.getCheckedItemPosition());

        // Picking the second row selects the older track, reloads its marker and closes the
        // dialog.
        shadowOf(dialog).clickOnItem(1);
        idle();
        assertEquals(old, app.getSelectedTrackDomain().visitId);
        assertEquals(app.getSelectedTrackDomain().toString(),
                ((TextView) activity.findViewById(R.id.trackTextView)).getText().toString());
        assertEquals(1, activity.markers.size());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deletingTheShownTrackFallsBackToTheNewest() {
        // Three tracks, with the middle one selected and the last one still open.
        long oldest = track(1000, 2000L);
        long shown = track(3000, 4000L);
        fix(shown, 3500, 47000000, 8000000, 3f);
        long open = track(5000, null);
        MainActivity activity = launch();
        // getTracks lists newest first, so index 1 is the middle track.
        app.setSelectedTrackDomain(trackDb.getTracks().get(1));

        overflow(activity, 2);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // the open track can not be deleted
        assertEquals(2, dialog.getListView().getCount());
        // Position 0 is the shown track, the newest closed one.
        dialog.getListView().setItemChecked(0, true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.are_you_sure), shadowOf(confirm).getMessage());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        idle();

        // One of three tracks is gone, its only visit went with it, and the selection falls back
        // to the open newest track.
        assertEquals(2, trackDb.getTracks().size());
        assertEquals(0, count("visit"));
        assertEquals(open, app.getSelectedTrackDomain().visitId);
        assertTrue(oldest > 0);
    }

    @Test
    public void deleteDialogSelectsAllAndAsksBeforeDeleting() {
        track(1000, 2000L);
        track(3000, 4000L);
        MainActivity activity = launch();
        overflow(activity, 2);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();

        // nothing checked: no question, nothing deleted
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // With nothing checked, no confirmation dialog opens.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // The select-all box checks every row on the first click and clears them all on the next.
        CheckBox all = dialog.findViewById(R.id.selectAllCheckBox);
        all.performClick();
        assertEquals(2, dialog.getListView().getCheckedItemCount());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Answering no to the confirmation deletes nothing.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, trackDb.getTracks().size());

        all.performClick();
        assertEquals(0, dialog.getListView().getCheckedItemCount());
    }

    @Test
    public void onlyAnOpenTrackLeavesNoDeleteDialog() {
        // An open track is the only one, so nothing can be deleted and no delete dialog is kept.
        track(5000, null);
        MainActivity activity = launch();
        overflow(activity, 2);
        assertNull(activity.deleteDialog);
    }
}
