/*
 * Hosts the tracking screen, showing the selected track either as map markers, accuracy circles
 * and a line, or as a visit list. It also offers controls to start tracking, choose, delete and
 * export tracks, and buy ad removal. onResume reopens the database, registers the service
 * broadcast receiver and calls toggleViewMode, which resolves the selected track and starts
 * LocationsTask or VisitsTask to load data off the UI thread. State is shared through the
 * application object (selected track, map mode, running and busy flags) and fields such as markers
 * and selectedLocationId. onPause saves the camera for restoreCamera and closes the database only
 * when no worker runs.
 */
package com.dorrilin.trackmylocations;

import actionpopup.ActionItem;
import actionpopup.ActionPopup;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.track.Flags;
import app.track.MapOverlays;
import app.track.MapTypeListener;
import app.track.PermissionHandler;
import app.track.TrackChooserListener;
import app.billing.BillingProvider;
import app.billing.BillingService;
import app.billing.GoogleBilling;
import app.track.db.LocationVisit;
import app.track.db.TrackDatabase;
import app.track.db.TrackPoint;
import app.track.db.VisitSpan;
import app.track.db.VisitTimes;
import app.util.AppUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import permissions.dispatcher.PermissionUtils;

public class MainActivity extends FragmentActivity
        implements AdapterView.OnItemClickListener, BillingService.ProductCallback,
        GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results reach super only when billing exists and the helper did not consume them, that
        // is when storeReady is not true or handleActivityResult returns false.
        Log.d("MainActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        GoogleBilling googleBilling = (GoogleBilling)billing;
        if (googleBilling != null && !(googleBilling.storeReady != null && googleBilling.storeReady.booleanValue()
                && googleBilling.helper.handleActivityResult(requestCode, resultCode, data))) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d("MainActivity", "onActivityResult handled by IABUtil.");
        }
    }

    // initializing the activity
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters here. app and billing are assigned before setupOverflowMenu, which
        // reads both to decide which items to add. markers stays null until LocationsTask draws,
        // so navigation reports no locations until then.
        Log.d("MainActivity", "invoke onCreate()");
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplicationContext();
        // Main activity view layout
        setContentView(R.layout.activity_main);
        // Activity preferences
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // banner ad
        adView = (AdView) findViewById(R.id.adView);
        // Check if Google Maps is installed
        boolean googleMapsInstalled;
        try {
            // The lookup throws NameNotFoundException when the Google Play services package is
            // absent, which selects the false branch and ends the activity with a toast.
            getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            Log.d("MainActivity", "isGoogleMapsInstalled=true");
            googleMapsInstalled = true;
        }
        catch(PackageManager.NameNotFoundException ignore) {
            Log.d("MainActivity", "isGoogleMapsInstalled=false");
            googleMapsInstalled = false;
        }
        if (!googleMapsInstalled) {
            Toast.makeText(this, getString(R.string.no_google_maps), Toast.LENGTH_LONG).show();
            finish();
        }
        // setup map
        if (googleMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(this);
        }
        // Add menu items to the MapModePopup menu
        ActionItem normalMapItem = new ActionItem(100, getString(R.string.map_typ_normal)
                , getResources().getDrawable(R.drawable.transparent_vertical));
        // The map-type items carry action ids 100 to 103 and are added in normal, terrain,
        // satellite, hybrid order; MapTypeListener receives their clicks.
        ActionItem hybridMapItem = new ActionItem(101, getString(R.string.map_typ_hybrid)
                , getResources().getDrawable(R.drawable.transparent_vertical));
        ActionItem satelliteMapItem = new ActionItem(102, getString(R.string.map_typ_satellite)
                , getResources().getDrawable(R.drawable.transparent_vertical));
        ActionItem terrainMapItem = new ActionItem(103, getString(R.string.map_typ_terrain)
                , getResources().getDrawable(R.drawable.transparent_vertical));
        mapModePopup = new ActionPopup(this, 1);
        mapModePopup.addActionItem(normalMapItem);
        mapModePopup.addActionItem(terrainMapItem);
        mapModePopup.addActionItem(satelliteMapItem);
        mapModePopup.addActionItem(hybridMapItem);
        mapModePopup.setOnActionItemClickListener(new MapTypeListener(this));
        // Progress dialog for asynchronous workers
        progressDialog = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);
        // One shared spinner dialog is shown and hidden by both loading tasks through
        // showProgress.
        progressDialog.setMessage(getString(R.string.loading_locations));
        // base billing class
        billing = BillingProvider.getInstance(this);
        // database
        trackDb = TrackDatabase.getInstance(this);
        // preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // not running until onResume
        app.setRunning(false);
        // map objects are not ready until the locations are loaded
        markers = null;
        circles = null;
        // Location ID of the location to be initially selected
        selectedLocationId = -1;
        // create the overflow menu
        setupOverflowMenu();
        // no delete dialog yet
        deleteDialog = null;
        // the ListView of visits
        ListView visitListView = (ListView) findViewById(R.id.visitListView);
        // visitListView header
        View header = View.inflate(this, R.layout.list_table_caption, null);
        // choice mode
        visitListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // add header
        visitListView.addHeaderView(header, null, false);
        // listen for clicks
        visitListView.setOnItemClickListener(this);
    }

    @Override
    public void onDestroy() {
        // The ad view is destroyed before super and the billing helper is released afterwards. A
        // dispose failure is only logged, and finally still clears the helper so nothing later
        // uses a disposed instance.
        Log.d("MainActivity", "invoke onDestroy()");
        adView.destroy();
        super.onDestroy();
        if (billing != null) {
            // release the billing helper
            GoogleBilling googleBilling = (GoogleBilling) billing;
            // Clearing storeReady stops onActivityResult from routing results to a disposed helper.
            googleBilling.storeReady = null;
            if (googleBilling.helper != null) {
                Log.d("InAppPurchaseGoogle", "mHelper dispose invoked.");
                try {
                    googleBilling.helper.dispose();
                } catch (IllegalArgumentException exception) {
                    Log.e("InAppPurchaseGoogle", exception.getLocalizedMessage());
                } finally {
                    googleBilling.helper = null;
                }
            }
        }
    }

    /**
     * Centres the camera on the given marker, opens its info window, stores it as selectedMarker
     * and shows only its accuracy circle. A null argument means the last marker in the list. Does
     * nothing while markers is null, that is before locations load or when the track has no
     * points.
     */
    public final void selectMarker(Marker selected) {
        if(markers != null) {
            // If a location is not already selected, default to the last one
            if (selected == null)
                selected = markers.get(markers.size() - 1);
            // Move camera
            googleMap.animateCamera(CameraUpdateFactory
                    .newLatLng(selected.getPosition()));
            selected.showInfoWindow();
            // Save the current marker
            selectedMarker = selected;
            updateCircles(selectedMarker);
        }
    }

    /**
     * Maps the service status strings to the button image: ON starts the searching animation,
     * UPDATE shows location found and OFF shows tracking off. Any other string keeps the image but
     * still re-enables the button that clickHandler disabled.
     */
    public final void updateStatusButton(String status) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.onOffImageButton);
        // animation
        if ("ON".equals(status)) {
            // An AnimationDrawable set as image stays on a static frame until start is called on
            // it.
            imageButton.setImageResource(R.drawable.location_searching_animation);
            ((AnimationDrawable) imageButton.getDrawable()).start();
        }
        // location update
        if ("UPDATE".equals(status))
            imageButton.setImageResource(R.drawable.ic_action_device_access_location_found);
        // tracking turned off
        if ("OFF".equals(status))
            imageButton.setImageResource(R.drawable.ic_action_device_access_location_off);
        // re-enable imageButton after clickHandler disabled it
        if (!imageButton.isEnabled())
            imageButton.setEnabled(true);
        // force repaint
        imageButton.invalidate();
    }

    // ACTIONS

    /**
     * Navigate to the next or previous marker
     *
     * @param next Next if true, previous if false
     */
    public final void navigateLocation(boolean next) {
        // are we in map mode?
        if(markers == null) {
            Toast.makeText(this, R.string.no_locations, Toast.LENGTH_SHORT).show();
            return;
        }
        // currentIndex starts at -1 when nothing is selected, so next lands on index 0 and
        // previous on -2. lastIndexOf also yields -1 for a marker that is not in the current list,
        // such as one from an earlier load.
        int currentIndex = -1;
        if (selectedMarker != null)
            currentIndex = markers.lastIndexOf(selectedMarker);
        // update index
        if (next)
            ++currentIndex;
        else
            --currentIndex;
        // get marker
        Marker marker = null;
        // An index outside the list leaves marker null, and the toast then reports the first or
        // last location. Example: with three markers and the last selected, next asks for index 3.
        try {
            marker = markers.get(currentIndex);
        } catch (IndexOutOfBoundsException ignore) {
            // no marker at that position
        }
        // were we successful?
        if(marker != null) {
            // go to new location
            selectMarker(marker);
        } else {
            Toast.makeText(this,
                    (next ? R.string.last_location : R.string.first_location), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Make visible an accuracy circle related to a location marker
     *
     */
    public final void updateCircles(Marker marker) {
        // Each circle becomes visible only when its key is the given marker, so at most one
        // accuracy circle shows. A marker without a circle leaves all circles hidden, and a null
        // marker or null circles map leaves the map unchanged.
        if (circles != null && marker != null) {
            for (Map.Entry<Marker,Circle> entry : circles.entrySet()) {
                Marker key = entry.getKey();
                Circle value = entry.getValue();
                value.setVisible(key.equals(marker));
            }
        }
    }

    /**
     * Handle clicks on the activity's buttons
     *
     * @param v - view clicked originating the call
     */
    public void clickHandler(View v) {
        // Dispatches the layout's button clicks by view id; ids not listed fall through with no
        // effect.
        switch (v.getId()) {
            case R.id.onOffImageButton:
                // The button stays disabled until updateStatusButton re-enables it on the next
                // status broadcast or on resume, which keeps repeated taps from sending several
                // start or stop requests.
                ImageButton ib = (ImageButton) findViewById(R.id.onOffImageButton);
                // disable button until receiving a status change from the service
                ib.setEnabled(false);
                // force repaint
                ib.invalidate();
                // Stopping needs no permission. Starting asks for the location permissions with
                // request code 1 when they are missing, and onRequestPermissionsResult then hands
                // the answer to PermissionHandler.
                if (app.isTrackingOn()) {
                    stopService(new Intent(this, TrackMyLocationsService.class));
                } else {
                    if(PermissionUtils.hasSelfPermissions(this, PermissionHandler.locationPermissions))
                        startTracking();
                    else ActivityCompat.requestPermissions(this, PermissionHandler.locationPermissions, 1);
                }
                break;
            // Opens a single-choice list of all tracks with the selected one checked. indexOf
            // gives -1 when the selected track is null or not in the list, which leaves no row
            // checked. TrackChooserListener receives the choice together with the same list.
            case R.id.trackTextView:
                // populate track list
                final List<VisitSpan> tracks = trackDb.getTracks();
                // if there are no tracks simply return
                if(tracks.size() < 1) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.select_a_track);
                // show the one already selected
                int selected = tracks.indexOf(app.getSelectedTrackDomain());
                ArrayAdapter adapter = new ArrayAdapter<>(this,
                        R.layout.multiline_spinner_dropdown_item, tracks);
                TrackChooserListener listener = new TrackChooserListener(this, tracks);
                builder.setSingleChoiceItems(adapter, selected, listener);
                builder.create();
                builder.show();
                break;
            case R.id.previousItemImageView:
                navigateLocation(false);
                break;
            case R.id.nextItemImageView:
                navigateLocation(true);
                break;
            case R.id.mapModeImageView:
                // The map-type popup opens anchored at the tapped view.
                mapModePopup.showAtAnchor(v);
                break;
            // Select-all sets every row of the delete dialog's list to the checkbox state; it acts
            // only once showDeleteDialog has stored deleteDialog.
            case R.id.selectAllCheckBox:
                if(deleteDialog != null) {
                    boolean checked = ((CheckBox) v).isChecked();
                    ListView list = deleteDialog.getListView();
                    for (int i = 0; i < list.getCount(); i++) {
                        list.setItemChecked(i, checked);
                    }
                }
                break;
            case R.id.overflowImageView:
                overflowPopup.showAtAnchor(v);
                break;
        }
    }

    /**
     * Builds a fresh overflow popup each time it runs, so onResult can call it again after a
     * purchase check to add or drop the remove-ads item. Export appears only when billing exists,
     * and remove-ads only when billing exists and app is not busy; onResult sets busy once
     * ads_free is purchased. The listener switches on action id rather than position, so a
     * changing item list does not shift the actions.
     */
    public final void setupOverflowMenu() {
        // Add menu items to the overflow popup
        ActionItem settingsItem = new ActionItem(1, getString(R.string.action_settings),
                getResources().getDrawable(R.drawable.settings));
        ActionItem deleteItem = new ActionItem(2, getString(R.string.delete_tracks),
                getResources().getDrawable(R.drawable.delete));
        ActionItem toggleItem = new ActionItem(3, getString(R.string.toggle_view_mode),
                getResources().getDrawable(R.drawable.toggle));
        ActionItem exportGpx = new ActionItem(4, getString(R.string.export_gpx),
                getResources().getDrawable(R.drawable.export));
        ActionItem disableAdsMenuItem = new ActionItem(5, getString(R.string.remove_ads),
                getResources().getDrawable(R.drawable.ads_free));
        // initialize the popup menu
        overflowPopup = new ActionPopup(this, 1);
        // add menu items
        overflowPopup.addActionItem(toggleItem);
        overflowPopup.addActionItem(settingsItem);
        overflowPopup.addActionItem(deleteItem);
        // if billing is available, show premium features
        if(billing != null) {
            overflowPopup.addActionItem(exportGpx);
        }
        if(!app.isBusy() && billing != null) {
            overflowPopup.addActionItem(disableAdsMenuItem);
        }
        overflowPopup.listener = new ActionPopup.OnActionItemClickListener() {
            @Override public void onActionItemClick(ActionPopup source, int pos, int actionId) {
                switch(actionId) {
                    case 1:
                        openSettings();
                        break;
                    case 3:
                        // The map-mode flag is flipped before toggleViewMode, which reads it to
                        // choose the view to show and load.
                        app.setMapMode(!app.isMapMode());
                        toggleViewMode();
                        break;
                    case 5:
                        purchase(BillingService.Product.ads_free);
                        break;
                    // Purchases report back through onResult, where a successful export_gpx goes
                    // on to exportTrack.
                    case 4:
                        purchase(BillingService.Product.export_gpx);
                        break;
                    case 2:
                        // All tracks are passed; showDeleteDialog drops spans whose timeTill is 0.
                        showDeleteDialog(trackDb.getTracks());
                        break;
                }
            }
        };
    }

    /**
     * Shows a multi-choice dialog of the tracks whose timeTill is not 0, all unchecked, and
     * returns early when none remain. Row positions in the dialog match indexes in the filtered
     * tracks list, which DeleteClickListener passes on, so deleteTracks indexes that list and not
     * the full one. The dialog is kept in deleteDialog for the select-all checkbox.
     */
    public final void showDeleteDialog(final List<VisitSpan> all)
    {
        // are there any tracks to delete?
        if(all.size() < 1) return;
        // remove the current active track
        final List<VisitSpan> tracks = new ArrayList<>(all.size());
        for (VisitSpan domain: all) {
                if (domain.timeTill != 0)
                    tracks.add(domain);
        }
        // are there any tracks to delete?
        if(tracks.size() < 1) return;
        // present checkable track items
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View header = getLayoutInflater().inflate(R.layout.custom_title,null);
        builder.setCustomTitle(header);
        String[] tracksAsStrings = new String[tracks.size()];
        for(int i = 0; i < tracks.size(); ++i)
            tracksAsStrings[i] = tracks.get(i).toString();
        boolean[] checked = new boolean[tracks.size()];
        // With a null click listener the checked state lives only in the dialog's ListView, where
        // DeleteClickListener reads it through getCheckedItemPositions.
        builder.setMultiChoiceItems(tracksAsStrings, checked, null);
        builder.setPositiveButton(R.string.delete, new DeleteClickListener(this, tracks, this));
        // show creates and displays the dialog in one step; the returned instance is the one whose
        // list the select-all checkbox updates.
        deleteDialog = builder.show();
    }

    /**
     * Deletes every track whose index is checked in pos. Views refresh only when the selected
     * track was among them: the selection is cleared, updateCurrentTrack takes the first track
     * getTracks returns, and the current view mode reloads. Example: with tracks A, B, C and
     * positions 0 and 2 checked, A and C are deleted; if C was selected, the selection moves to
     * the first remaining track.
     */
    public final void deleteTracks(SparseBooleanArray pos, List<VisitSpan> tracks)
    {
        boolean current = false;
        for(int i = 0; i < tracks.size(); ++i)
        {
            if(pos.get(i)) {
                trackDb.deleteTrack(tracks.get(i).visitId);
                if(tracks.get(i).visitId == app.getSelectedTrackDomain().visitId)
                    current = true;
            }
        }
        // are we deleting the current track?
        if(current) {
            app.setSelectedTrackDomain(null);
            updateCurrentTrack();
            if(app.isMapMode()) displayAllLocations();
            else displayAllVisits();
        }
    }

    /**
     * Check whether any of the listed tracks is checked
     */
    public final boolean hasCheckedItems(SparseBooleanArray pos, List<VisitSpan> tracks)
    {
        // SparseBooleanArray.get returns false for positions it never stored, so only indexes
        // below tracks.size() that are checked count. With none checked, DeleteClickListener shows
        // no confirmation.
        for(int i = 0; i < tracks.size(); ++i)
        {
            if(pos.get(i))
                return true;
        }
        return false;
    }

    /**
     * Start tracking
     */
    public void startTracking() {
        // The service is started without extras; its status changes arrive later through receiver.
        Intent intent = new Intent(this, TrackMyLocationsService.class);
        startService(intent);
    }

    /**
     * Called by PermissionHandler once the location permission is granted
     */
    public void onLocationPermissionGranted() {
        startTracking();
    }

    /**
     * Called by PermissionHandler once the storage permission is granted
     */
    public void onStoragePermissionGranted() {
        exportTrack();
    }

    /**
     * Open the settings activity
     */
    public final void openSettings() {
        Intent intent = new Intent();
        intent.setClass(this, SettingsActivity.class);
        // The settings result is not read here. Returning from settings runs onResume, which
        // redraws with the current preferences.
        startActivityForResult(intent, 0);

    }

    /**
     * Display a progress monitor
     *
     * @param active Show it if it is true, hide it otherwise
     */
    public final void showProgress(boolean active) {
        // Showing and dismissing only on a change of state lets both tasks call this freely. When
        // both run, the first to finish hides the spinner.
        if (active && !progressDialog.isShowing())
            progressDialog.show();
        else if (!active && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Show view mode:List or Map
     */
    public final synchronized void toggleViewMode() {
        // Swaps the visible views for the mode stored in app, then calls updateCurrentTrack before
        // loading. The order matters because the tasks read the selected track, which
        // updateCurrentTrack fills in when it is null. In map mode the previous and next buttons
        // are left to setTrackVisibility; in list mode they are hidden here.
        Log.d("MainActivity", "invoke toggleViewMode()");
        ListView visitList = (ListView) findViewById(R.id.visitListView);
        ImageView mapType = (ImageView) findViewById(R.id.mapModeImageView);
        ImageButton onOffButton = (ImageButton) findViewById(R.id.onOffImageButton);
        if (app.isMapMode()) { // is it view or map mode?
            // map mode
            visitList.setVisibility(View.INVISIBLE);
            getSupportFragmentManager().findFragmentById(R.id.map).getView().setVisibility(View.VISIBLE);
            mapType.setVisibility(View.VISIBLE);
            onOffButton.setVisibility(View.VISIBLE);
            // update current track
            updateCurrentTrack();
            displayAllLocations();
        } else {
            // visit mode
            getSupportFragmentManager().findFragmentById(R.id.map).getView().setVisibility(View.INVISIBLE);
            mapType.setVisibility(View.INVISIBLE);
            onOffButton.setVisibility(View.INVISIBLE);
            ImageView nextItemImageView = (ImageView) findViewById(R.id.nextItemImageView);
            nextItemImageView.setVisibility(View.INVISIBLE);
            ImageView previousItemImageView = (ImageView) findViewById(R.id.previousItemImageView);
            previousItemImageView.setVisibility(View.INVISIBLE);
            visitList.setVisibility(View.VISIBLE);
            // update current track
            updateCurrentTrack();
            displayAllVisits();
        }
    }

    /**
     * Remove markers and re-add them to the map view
     *
     */
    public final synchronized void displayAllLocations() {
        Log.d("MainActivity", "invoke displayAllLocations()");
        // Nothing to draw on before the map arrives; onMapReady loads the locations then.
        if (googleMap == null) return;
        // The returned task is kept so onPause can see whether it still runs before closing the
        // database.
        locationsTask = new LocationsTask().execute(this);
    }

    /**
     * Loads the selected track's points on a background thread and builds marker and circle
     * options there with buildOverlays. On the UI thread it then replaces everything drawn on the
     * map. A null result, from no selected track or a track without points, clears markers and
     * circles, so navigation reports that there are no locations.
     */
    public class LocationsTask extends AsyncTask<Context, Void, List<MapOverlays>> {
        @Override
        protected List<MapOverlays> doInBackground(Context... contexts) {
            VisitSpan selectedDomain = app.getSelectedTrackDomain();
            if (selectedDomain == null)
                return null;
            List<TrackPoint> locations = trackDb.getTrackPoints(app.getSelectedTrackDomain().visitId);
            // buildOverlays also records selectedOptions for the point matching
            // selectedLocationId, which onPostExecute uses to find initialMarker.
            return buildOverlays(locations);
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected void onPostExecute(List<MapOverlays> overlays) {
            if (overlays != null) {
                // clear also removes the previous circles and polyline, so everything is redrawn
                // from the new overlays.
                googleMap.clear(); // remove all drawn markers
                // new list of markers
                markers = new ArrayList<>(overlays.size());
                // Circles are keyed by their marker so updateCircles can show only the one
                // belonging to the selected marker.
                circles = new HashMap<>();
                // polyline
                PolylineOptions options = new PolylineOptions();
                for (MapOverlays overlay: overlays) {
                    // new google map marker
                    Marker marker = googleMap.addMarker(overlay.getMarker());
                    // Marker indexes follow the overlay order, which follows the points from
                    // getTrackPoints. navigateLocation moves through that order and the polyline
                    // joins points in it.
                    markers.add(marker);
                    // is this marker selected?
                    if(overlay.getMarker().equals(selectedOptions))
                        initialMarker = marker;

                    // add the point to the list for polylines
                    options.add(marker.getPosition());

                    // draw accuracy circle
                    if (preferences.getBoolean("pref_draw_accuracy_circle", Flags.drawAccuracyCircleDefault)
                            && overlay.getCircle() != null) {
                        // Circles arrive hidden from buildOverlays and become visible only through
                        // updateCircles.
                        Circle circle = googleMap.addCircle(overlay.getCircle());
                        circles.put(marker, circle);
                    }
                }

                // draw polyline
                options.color(getResources().getColor(R.color.line_color));
                if(preferences.getBoolean("pref_draw_lines", Flags.drawLinesDefault))
                    googleMap.addPolyline(options);

                // we have a list of markers, select a marker appropriately

                if (markers.size() > 0) {
                    // show the selected marker
                    if(selectedLocationId != -1) {
                        // initialMarker is null when no overlay matched selectedOptions, and
                        // selectMarker then falls back to the last marker.
                        selectMarker(initialMarker);
                        // Resetting the id makes later reloads, such as service updates, use the
                        // default navigation instead of jumping back to this location.
                        selectedLocationId = -1;
                    }
                    else {
                        // custom navigation
                        if(preferences.getBoolean("pref_navigate_last", Flags.defaultOn)) {
                            // default navigation
                            selectMarker(null);
                        }
                    }
                }
            }
            else {
                markers = null;
                circles = null;
            }
            // hide progress
            showProgress(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Rows are the maps VisitsTask put in its SimpleAdapter. The ListView's adapter accounts
        // for the header, so getItem(pos) returns the clicked row's map. The parsed locationId
        // makes the next map load select that location, and switching to map mode starts that
        // load.
        HashMap<String, String> item = (HashMap<String, String>) parent.getAdapter().getItem(pos);
        selectedLocationId = Long.parseLong(item.get("locationId"));
        app.setMapMode(true);
        toggleViewMode();
    }

    /**
     * Remove all list items and re-add them to the list view
     *
     */
    public final synchronized void displayAllVisits() {
        Log.d("MainActivity", "invoke displayAllVisits()");
        // Kept in visitsTask so onPause leaves the database open while this task still queries it.
        visitsTask = new VisitsTask().execute(this);
    }

    /**
     * The map arrives asynchronously, often after onResume, whose restoreCamera call skips while
     * googleMap is null and whose locations are not drawn; restoring and loading again here covers
     * that case.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Store a reference of the google map object
        this.googleMap = googleMap;
        // Any failure while configuring the map shows the missing-maps message and finishes the
        // activity.
        try {
            // Enable map zoom
            this.googleMap.getUiSettings().setZoomControlsEnabled(true);
            // Map marker clicked listener
            this.googleMap.setOnMarkerClickListener(this);
            // Custom view when the user clicks on a location pin
            this.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                // Use custom info window contents
                @Override
                public View getInfoWindow(Marker marker) {
                    // Getting view from the layout file custom_info_window
                    View infoWindow = getLayoutInflater().inflate(R.layout.custom_info_window, null);
                    // Getting reference to the TextView to set title
                    TextView title = (TextView) infoWindow.findViewById(R.id.titleTextView);
                    // Set the title
                    title.setText(marker.getTitle());
                    // Getting reference to the TextView to set description
                    TextView description = (TextView) infoWindow.findViewById(R.id.noteTextView);
                    // Set the description
                    description.setText(marker.getSnippet());
                    // Returning a full view from getInfoWindow replaces the whole info window, so
                    // getInfoContents is not consulted. The title and snippet shown are those
                    // built in buildOverlays.
                    return infoWindow;
                }
                // Default
                @Override
                public View getInfoContents(Marker marker) {
                    return null;
                }
            });
        }
        catch(Exception ex) {
            Toast.makeText(this, getString(R.string.no_google_maps), Toast.LENGTH_LONG)
                    .show();
            finish(); // bail out, we cannot continue without map
        }
        // restore camera after screen orientation change
        restoreCamera();
        // Only map mode draws on the map, so list mode needs no reload here.
        if (app.isMapMode()) displayAllLocations();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // save the current marker
        selectedMarker = marker;
        // selectedMarker is updated so previous and next continue from the tapped marker.
        // Returning false keeps the map's default handling, which centres the camera on the marker
        // and opens its info window.
        updateCircles(selectedMarker);
        // let the default behaviour run
        return false;
    }

    public final void updateCurrentTrack() {
        // Makes sure a track is selected whenever the database has any, taking the first from
        // getTracks. It then shows that track's text in the label and makes the label, and in map
        // mode the navigation buttons, visible. With no tracks all of them are hidden.
        Log.d("MainActivity", "invoke updateCurrentTrack()");
        if (app.getSelectedTrackDomain() == null) {
            List<VisitSpan> tracks = trackDb.getTracks();
            if (tracks.size() > 0) {
                app.setSelectedTrackDomain(tracks.get(0));
                Log.d("MainActivity", "currentTrackDomain.ID=" + app.getSelectedTrackDomain().visitId);
            }
            else app.setSelectedTrackDomain(null);
        }
        if (app.getSelectedTrackDomain() != null) {
            TextView trackTextView = (TextView) findViewById(R.id.trackTextView);
            trackTextView.setText(app.getSelectedTrackDomain().toString());
            setTrackVisibility(View.VISIBLE);
        }
        else setTrackVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        // bury ads
        adView.pause();
        super.onPause();
        // Unregister since the activity is paused
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Clean up when no worker is running
        if (locationsTask == null || locationsTask.getStatus() != AsyncTask.Status.RUNNING) {
            // All three tasks must be finished or never started, because a running one still uses
            // trackDb in the background. Otherwise closing is skipped and the running flag stays
            // set.
            if (visitsTask == null || visitsTask.getStatus() != AsyncTask.Status.RUNNING) {
                if(exportTask == null || exportTask.getStatus() != AsyncTask.Status.RUNNING) {
                    app.setRunning(false);
                    trackDb.closeDatabase(this);
                }
            }
        }
        // Without a map nothing is saved. The camera goes under the keys restoreCamera reads, with
        // the types it casts back to: Double for latitude and longitude, Float for bearing, tilt
        // and zoom, and Integer for the map type.
        if (googleMap != null) {
            LatLng centre = googleMap.getCameraPosition().target;
            // we save the camera
            AppUtils.storeValue(getApplicationContext(),
                    Double.valueOf(centre.latitude), "MapLatitude");
            AppUtils.storeValue(getApplicationContext(),
                    Double.valueOf(centre.longitude), "MapLongitude");
            AppUtils.storeValue(getApplicationContext(),
                    Float.valueOf(googleMap.getCameraPosition().bearing), "MapBearing");
            AppUtils.storeValue(getApplicationContext(),
                    Float.valueOf(googleMap.getCameraPosition().tilt), "MapTilt");
            AppUtils.storeValue(getApplicationContext(),
                    Integer.valueOf(googleMap.getMapType()), "MapType");
            AppUtils.storeValue(getApplicationContext(),
                    Float.valueOf(googleMap.getCameraPosition().zoom), "MapZoom");
        }
    }

    @Override
    public void onResume() {
        // Runs after onCreate and on every return to the screen. It redoes what onPause undid:
        // receiver registration, the open database, the running flag and the drawn data.
        super.onResume();
        // un-bury ads if not purchased
        adView.resume();
        // are we going to display ads?
        if(billing != null) {
            // no - check entitlement
            ((GoogleBilling) billing).checkPurchase(BillingService.Product.ads_free, this);
        }
        else {
            // yes. enable ads
            AdRequest adRequest = new AdRequest.Builder().build();
            // Without billing there is no entitlement to check, so ads always load. With billing,
            // onResult decides after checkPurchase.
            adView.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
        }
        // Is the Service running?
        // Iterate over the list of running services
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // The running services are searched by class name for the tracking service. When it is not
        // found the stored tracking mode becomes OFF, so the button cannot show tracking that no
        // longer runs.
        boolean serviceRunning = false;
        for (ActivityManager.RunningServiceInfo runningService :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            // Set the flag if we find the service
            if (TrackMyLocationsService.class
                    .getName().equals(runningService.service.getClassName())) {
                serviceRunning = true;
                break;
            }
        }
        // Reset status if the service is not running
        if (!serviceRunning)
            app.setTrackingMode("OFF");
        // update button animation
        updateStatusButton(app.getTrackingMode());
        // restore the saved camera
        restoreCamera();
        // Activity has just been created/resumed
        app.setRunning(true);
        // Open the database for reading and writing
        // Reopens what onPause may have closed.
        trackDb.db = trackDb.helper.getWritableDatabase();
        // This must follow the database reopen above because the tasks it starts query trackDb.
        toggleViewMode();
        // Register to receive notifications from TrackMyLocationsService
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("TrackMyLocSerBro"));
    }

    /**
     * Receiving broadcasts from TrackMyLocationsService
     */
    public BroadcastReceiver receiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Payloads are the status strings updateStatusButton understands. UPDATE
                    // reloads the view only while the activity runs and the selected track is the
                    // one being recorded, so viewing another track is not disturbed by live
                    // points.
                    String payload = intent.getStringExtra("message");
                    Log.d("TrackMyLocSerBro", "Got message: " + payload);
                    // show animation
                    updateStatusButton(payload);
                    if("UPDATE".equals(payload)) {
                        // update location list
                        if(app.isRunning() && app.getSelectedTrackDomain() != null &&
                                app.getCurrentTrackId() == app.getSelectedTrackDomain().visitId) {
                            if (app.isMapMode())
                                displayAllLocations();
                            else displayAllVisits();
                        }
                    }
                    else {
                        // new track started: forget the selected track
                        if(!"OFF".equals(payload)) {
                            // With the selection cleared, updateCurrentTrack, reached through
                            // toggleViewMode, selects the first track getTracks returns before the
                            // view reloads. OFF only refreshes the track label.
                            app.setSelectedTrackDomain(null);
                            toggleViewMode();
                        }
                        // update current track
                        updateCurrentTrack();
                    }
                }
            };

    // builds markers and accuracy circles for the given track points
    public final List<MapOverlays> buildOverlays(List<TrackPoint> points) {
        // Returns null for a missing or empty list, so LocationsTask treats it as no data.
        // Otherwise it returns one overlay per point in input order, each with marker options and,
        // when the point has accuracy, a hidden circle.
        if(points == null || points.size() < 1) return null;
        List<MapOverlays> overlays = new ArrayList<>(points.size());
        DateFormat timeFmt = AppUtils.getDateTimeFormat();
        // The platform line separator splits the multi-line title and snippet, and the trimming
        // below relies on its length.
        String separator = System.getProperty("line.separator");
        for (TrackPoint point: points) {
            MapOverlays overlay = new MapOverlays();

            LatLng latLng = new LatLng(point.latitude, point.longitude);

            // displayed as title
            StringBuilder title = new StringBuilder();
            // displayed as snippet
            StringBuilder snippet = new StringBuilder();

            // A point without an address shows latitude and longitude as its title instead.
            if(AppUtils.isEmpty(point.address)) {
                title.append(getString(R.string.latitude));
                title.append("=");
                title.append(point.latitude);
                title.append(separator);
                title.append(getString(R.string.longitude));
                title.append("=");
                title.append(point.longitude);
            }
            else {
                title.append(point.address);
            }

            MarkerOptions options;
            // CircleOptions.radius takes meters, so the accuracy value is used directly as the
            // radius. A zero stroke width leaves only the fill.
            if(point.hasAccuracy) {
                snippet.append(getString(R.string.accuracy));
                snippet.append(" ");
                snippet.append(AppUtils.formatDistance(this, point.accuracy));
                snippet.append(separator);
                overlay.circle = new CircleOptions()
                        .visible(false)
                        .fillColor(getResources().getColor(R.color.circle_color))
                        .strokeWidth(0f)
                        .center(latLng)
                        .radius(point.accuracy);
                snippet.append(getString(R.string.visited));
                snippet.append(separator);
            }
            else {
                // No accuracy info
                snippet.append(getString(R.string.visited));
                snippet.append(separator);
            }
            // Append timestamps.
            for(VisitTimes time: point.visits) {
                long timeFrom = time.timeFrom;
                long timeTill = time.timeTill;
                // A visit whose start equals its end is shown as one timestamp. A range shows the
                // start, a till line and the end, and every entry ends with a comma and a
                // separator. Example: a range within one day prints the start date and time, till,
                // then the end time only.
                if(timeFrom == timeTill) {
                    snippet.append(timeFmt.format(new Date(timeFrom)));
                    snippet.append(",");
                    snippet.append(separator);
                }
                else {
                    snippet.append(timeFmt.format(new Date(timeFrom)));
                    snippet.append(separator);
                    snippet.append(getString(R.string.till));
                    snippet.append(separator);
                    // An end time on the same day as the start shows the time only, otherwise the
                    // same date and time format as the start.
                    if(AppUtils.isSameDay(timeFrom, timeTill))
                        snippet.append(AppUtils.getTimeFormat().format(new Date(timeTill)));
                    else
                        snippet.append(timeFmt.format(new Date(timeTill)));
                    snippet.append(",");
                    snippet.append(separator);
                }
            }
            // erase last comma and newline
            snippet.setLength(snippet.length()-separator.length());
            snippet.setLength(snippet.length()-1);
            options = new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin2))
                    .title(title.toString())
                    .snippet(snippet.toString());
            // selectedOptions keeps the options of the point matching selectedLocationId, and
            // LocationsTask compares overlays against it.
            if(selectedLocationId == point.locationId)
                selectedOptions = options;
            overlay.marker = options;
            overlays.add(overlay);
        }
        return overlays;
    }

    /**
     * Applies the visibility to the track label always, and to the previous and next buttons only
     * in map mode. List mode keeps them hidden as toggleViewMode left them.
     */
    public final void setTrackVisibility(int visibility) {
        TextView trackTextView = (TextView)findViewById(R.id.trackTextView);
        trackTextView.setVisibility(visibility);
        // enable previous/next buttons only when we are on map mode
        if(app.isMapMode()) {
            ImageView nextItemImageView = (ImageView) findViewById(R.id.nextItemImageView);
            nextItemImageView.setVisibility(visibility);
            ImageView previousItemImageView = (ImageView) findViewById(R.id.previousItemImageView);
            previousItemImageView.setVisibility(visibility);
        }

    }

    // restores the saved camera
    public final void restoreCamera() {
        // it can happen because initialization is asynchronous
        if(googleMap == null) return;
        // Each stored value is optional. The map type is applied on its own, and the camera moves
        // only when at least one camera value was read back. onPause writes all of them together
        // whenever the map exists.
        CameraPosition.Builder cameraPositionBuilder =
                new CameraPosition.Builder();
        // does the camera require an update?
        boolean changed = false;
        // reading parameters
        Object mapType = AppUtils.readValue(getApplicationContext(),
                "MapType");
        // restore map type
        if(mapType != null) {
            // The stored map type is an Integer, which unboxes straight into setMapType.
            googleMap.setMapType((Integer) mapType);
        }
        // reading parameters
        Object latitude = AppUtils.readValue(getApplicationContext(),
                "MapLatitude");
        Object longitude = AppUtils.readValue(getApplicationContext(),
                "MapLongitude");
        if(latitude != null && longitude != null) {
            // set latitude and longitude
            changed = true;
            LatLng position = new LatLng((Double) latitude, (Double)longitude);
            cameraPositionBuilder.target(position);
        }

        Object zoom = AppUtils.readValue(getApplicationContext(), "MapZoom");
        if(zoom != null) {
            // setting zoom
            changed = true;
            // Casting an Object to float unboxes through Float, so each stored value must have
            // been saved as a Float for these casts to succeed.
            cameraPositionBuilder.zoom((float)zoom);
        }

        Object bearing = AppUtils.readValue(getApplicationContext(), "MapBearing");
        Object tilt = AppUtils.readValue(getApplicationContext(), "MapTilt");

        if(bearing != null) {
            // setting camera bearing
            changed = true;
            cameraPositionBuilder.bearing((float)bearing);
        }

        if(tilt != null) {
            // setting camera tilt
            changed = true;
            cameraPositionBuilder.tilt((float)tilt);
        }

        if(changed) {
            CameraUpdate update = CameraUpdateFactory
                    .newCameraPosition(cameraPositionBuilder.build());
            googleMap.moveCamera(update);
        }
    }

    /**
     * Writes the selected track to a GPX file in the app's external files directory through
     * ExportTask. It runs after a successful export purchase and the storage permission. With no
     * selected track or unmounted storage it only shows a toast.
     */
    public synchronized void exportTrack() {
        VisitSpan current = app.getSelectedTrackDomain();
        if(current == null) {
            Toast.makeText(this, getString(R.string.nothing_to_export),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // check sdcard availability
        String externalStorageMode = Environment.getExternalStorageState();
        // Only mounted external storage is writable, so the attempt ends here before any task
        // starts.
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageMode)) {
            Toast.makeText(this, getString(R.string.can_not_write_file),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // we can write
        exportTask = new ExportTask().execute(current);
    }

    /**
     * Pass permission results on to the permission handler
     *
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 1 comes from clickHandler's location request and 0 from onResult's storage
        // request; PermissionHandler receives both.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHandler.onPermissionResult(this, requestCode, grantResults);
    }

    public final void purchase(final BillingService.Product product) {
        // Synchronizing on the activity shares its lock with toggleViewMode, displayAllLocations,
        // displayAllVisits and exportTrack, which are synchronized instance methods.
        synchronized (this) {
            if(billing != null) {
                // start billing
                GoogleBilling googleBilling = (GoogleBilling) billing;
                googleBilling.purchase(this, product, this);
            }
        }
    }

    @Override
    public void onResult(BillingService.Product product, boolean result) {
        // Receives results for ads_free and export_gpx. ads_free switches the banner and the busy
        // flag, then rebuilds the overflow menu so the remove-ads item matches. A successful
        // export_gpx continues to exportTrack, first requesting storage permission with code 0
        // when needed; a failed one does nothing.
        Log.d("MainActivity", "prod=" + product + " purchased=" + result);
        if(BillingService.Product.ads_free.equals(product)) {
            if (result) {
                adView.setVisibility(View.GONE);
                if(!app.isBusy())
                    app.setBusy(true);
            }
            else { // not purchased
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setVisibility(View.VISIBLE);
                if(app.isBusy())
                    app.setBusy(false);
            }
            setupOverflowMenu();
        }
        if(BillingService.Product.export_gpx.equals(product)) {
            if (result) {
                if(PermissionUtils.hasSelfPermissions(this, PermissionHandler.storagePermissions))
                    exportTrack();
                else
                    ActivityCompat.requestPermissions(this, PermissionHandler.storagePermissions, 0);
            }
        }
    }

    /**
     * onResume reopens its db and onPause closes it only when no task runs.
     */
    public TrackDatabase trackDb;
    /**
     * The three task fields let onPause tell whether any background work still uses the database.
     */
    public AsyncTask<Context, Void, List<MapOverlays>> locationsTask;
    public AsyncTask<Context, Void, List<LocationVisit>> visitsTask;
    public AsyncTask<VisitSpan, Void, String> exportTask;
    /**
     * Null until LocationsTask draws and again when there is no data; otherwise it holds the
     * markers in point order.
     */
    public List<Marker> markers;
    /**
     * Only markers that got an accuracy circle have an entry.
     */
    public Map<Marker, Circle> circles;
    public AdView adView;
    /**
     * selectedMarker is the base for previous and next navigation. initialMarker is the marker
     * LocationsTask matched to selectedLocationId.
     */
    public Marker selectedMarker, initialMarker;
    /**
     * -1 means no location was requested; onItemClick sets it and LocationsTask resets it after
     * selecting the marker.
     */
    public long selectedLocationId;
    public ActionPopup mapModePopup; // Map mode menu options
    public ActionPopup overflowPopup;
    /**
     * Null until onMapReady. Meanwhile restoreCamera and displayAllLocations return early, and
     * onPause saves no camera.
     */
    public GoogleMap googleMap;
    // queries Google Play Billing service
    public BillingService billing;
    /**
     * Options of the marker for selectedLocationId, set by buildOverlays on the background thread.
     */
    public MarkerOptions selectedOptions;
    // application preferences
    public SharedPreferences preferences;
    // Global application object
    public MyApplication app;

    // dialog displaying a list of tracks
    public AlertDialog deleteDialog;
    // Waiting dialog box before receiving the location data asynchronously
    public ProgressDialog progressDialog;


    /**
     * Loads the selected track's visit segments in the background. On the UI thread it turns each
     * into a row map with location id, address or coordinates, accuracy, start time and duration
     * for list_table_entry. A null result, when no track is selected, leaves the list empty
     * because the adapter is cleared first.
     */
    public class VisitsTask extends AsyncTask<Context, Void, List<LocationVisit>> {
        public Context context;
        @Override
        protected List<LocationVisit> doInBackground(Context... contexts) {
            // The context is the activity passed by displayAllVisits; onPostExecute uses it for
            // strings and the adapter.
            context = contexts[0];
            VisitSpan selectedDomain = app.getSelectedTrackDomain();
            if(selectedDomain == null)
                return null;
            return trackDb.getTrackVisitSegments(app.getSelectedTrackDomain().visitId);
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected void onPostExecute(List<LocationVisit> visits) {
            ListView visitList = (ListView) findViewById(R.id.visitListView);
            visitList.setAdapter(null);
            if (visits != null) {
                List<HashMap<String, String>> aList = new ArrayList<>();
                HashMap<String, String> hm;
                String separator = System.getProperty("line.separator");
                // prev is 0 for the first row and afterwards the previous row's start time. It
                // decides whether the start shows as time only or as date and time.
                long prev = 0;
                for (LocationVisit visit : visits) {
                    hm = new HashMap<>();

                    StringBuilder location = new StringBuilder();

                    // start time of the previous visit
                    if (visits.indexOf(visit) - 1 >= 0 ) {
                        LocationVisit previousVisit = visits.get(visits.indexOf(visit) - 1);
                        prev = previousVisit.timeFrom;
                    }

                    // locationId is stored as text, parsed back by onItemClick, and also bound to
                    // its own column below.
                    hm.put("locationId", Long.toString(visit.locationId));
                    if(AppUtils.isEmpty(visit.getAddress())) {
                        location.append(context.getString(R.string.latitude));
                        location.append("=");
                        location.append(visit.locLatitude);
                        location.append(separator);
                        location.append(context.getString(R.string.longitude));
                        location.append("=");
                        location.append(visit.locLongitude);
                    }
                    else {
                        location.append(visit.getAddress());
                    }
                    hm.put("address", location.toString());
                    // if accuracy in meters
                    // An accuracy of exactly 0.0 is shown as not_available.
                    hm.put("accuracy", visit.getAccuracy() != 0.0F ? AppUtils.formatDistance(context, visit.getAccuracy())
                            : context.getString(R.string.not_available));
                    DateFormat dateFmt;
                    Date date;
                    // The time only is shown when the previous visit started on the same day, date
                    // and time otherwise, just as buildOverlays chooses for end times.
                    if(AppUtils.isSameDay(prev, visit.timeFrom)) {
                        dateFmt = AppUtils.getTimeFormat();
                        date = new Date(visit.timeFrom);
                    }
                    else {
                        dateFmt = AppUtils.getDateTimeFormat();
                        date = new Date(visit.timeFrom);
                    }
                    hm.put("time", dateFmt.format(date));

                    String duration;
                    if (visit.timeFrom != visit.getTimeTill()) {
                        // duration as days, hours, minutes and seconds, one per line
                        long difference = visit.getTimeTill() - visit.timeFrom;
                        String lineSeparator = System.getProperty("line.separator");
                        StringBuilder pretty = new StringBuilder();
                        // Example: a difference of 90061000 ms gives seconds 90061, minutes 1501,
                        // hours 25 and days 1. Subtracting whole larger units leaves 1 second, 1
                        // minute and 1 hour, so the text has four lines, each with 1, for days,
                        // hours, minutes and seconds.
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(difference);
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(difference);
                        long hours = TimeUnit.MILLISECONDS.toHours(difference);
                        long days = TimeUnit.MILLISECONDS.toDays(difference);
                        // keep only the remainder of each unit
                        if (seconds >= 60)
                            seconds -= TimeUnit.MINUTES.toSeconds(minutes);
                        if (minutes >= 60)
                            minutes -= TimeUnit.HOURS.toMinutes(hours);
                        if (hours >= 24)
                            hours -= TimeUnit.DAYS.toHours(days);
                        // Zero units are skipped, so 3600000 ms reduces to 0 seconds, 0 minutes
                        // and 1 hour, and only the hour line is shown.
                        if (days != 0) {
                            pretty.append(days);
                            pretty.append(" ");
                            pretty.append(context.getString(R.string.d));
                            pretty.append(lineSeparator);
                        }
                        if (hours != 0 && hours < 24) {
                            pretty.append(hours);
                            pretty.append(" ");
                            pretty.append(context.getString(R.string.hr));
                            pretty.append(lineSeparator);
                        }
                        if (minutes != 0 && minutes < 60) {
                            pretty.append(minutes);
                            pretty.append(" ");
                            pretty.append(context.getString(R.string.min));
                            pretty.append(lineSeparator);
                        }
                        if (seconds != 0 && seconds < 60) {
                            pretty.append(seconds);
                            pretty.append(" ");
                            pretty.append(context.getString(R.string.sec));
                            pretty.append(lineSeparator);
                        }
                        // erase the last line separator
                        if (pretty.length() >= lineSeparator.length())
                            pretty.setLength(pretty.length() - lineSeparator.length());
                        // Under one second every unit is 0 and pretty stays empty. The length
                        // check then skips trimming and the duration is an empty string.
                        duration = pretty.toString();
                    }
                    else {
                        duration = context.getString(R.string.not_available);
                    }
                    hm.put("duration", duration);
                    aList.add(hm);
                }

                // The key and view id arrays are matched by position, so a new column needs an
                // entry at the same index in both.
                SimpleAdapter simpleAdapter = new SimpleAdapter(context, aList, R.layout.list_table_entry,
                        new String[]{"locationId", "address", "accuracy", "time", "duration"},
                        new int[]{R.id.locationIdColumn, R.id.addressColumn, R.id.accuracyColumn, R.id.timeColumn,
                                R.id.durationColumn});

                visitList.setAdapter(simpleAdapter);
            }
            // hide progress
            showProgress(false);
        }
    }

    /**
     * Builds export data for a track from trackDb and writes it to a file named from gpx_file_name
     * and the visit id in the app's external files directory. It returns the message for the
     * toast: the saved path, nothing_to_export when the built track fails the size check, or an
     * exception's text.
     */
    public class ExportTask extends AsyncTask<VisitSpan, Void, String> {
        @Override
        protected String doInBackground(VisitSpan... visits) {
            String report;
            VisitSpan visit = visits[0];
                try {
                    // create a GPX track from VisitSpan
                    d.a.a.b.b_2 track = trackDb.buildExportTrack(visit.visitId, visit);
                    // check if exported track is not empty
                    if (track.d != null && track.d.size() > 0) {
                        // creating a file label
                        String file = getString(R.string.gpx_file_name, Long.valueOf(visit.visitId));
                        // assigning it to the GPX file
                        File gpxFile = new File(getExternalFilesDir(null), file);
                        // opening data stream
                        FileOutputStream out = new FileOutputStream(gpxFile);
                        try {
                            // writing the file
                            new d.a.a.a_2().a(track, out);
                        } finally {
                            // closing the stream, also when writing fails
                            out.close();
                        }
                        // we are done
                        report = getString(R.string.file_saved_to, gpxFile.getCanonicalPath());
                    } else
                        report = getString(R.string.nothing_to_export);
                } catch (Exception exception) {
                    // Any failure, from building, opening or writing, becomes the toast text;
                    // getLocalizedMessage returns null for an exception created without a message.
                    report = exception.getLocalizedMessage();
                }
            return report;
        }

        @Override
        protected void onPostExecute(String result) {
            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
        }
    }
}
