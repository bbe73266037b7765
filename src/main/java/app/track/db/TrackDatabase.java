/*
 * Stores position fixes, visits and tracks in SQLite and reads them back for the map, the visit
 * list and export. saveLocation reuses or inserts a location row, always adds a visit row, and may
 * start an AddressLookupTask on a new thread. That task calls lookupAddress, which tries the
 * platform Geocoder and then the Nominatim service and stores any address found. The read methods
 * join location with visit, ordered by time, and fold repeated locations together. Every query
 * uses the db field, which must be open first.
 */
package app.track.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.dorrilin.trackmylocations.MyApplication;
import com.dorrilin.trackmylocations.R;
import com.dorrilin.trackmylocations.db.DBHelper;

import app.util.AppUtils;

import app.stats.TimeRangeCopy;
import app.track.GeoFix;

import d.a.a.b.b_2;
import d.a.a.b.d_2;
import d.a.a.b.e_2;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackDatabase {

    public static TrackDatabase instance;
    public DBHelper helper;
    public SQLiteDatabase db;
    public Context context;

    public TrackDatabase(Context context) {
        helper = new DBHelper(context);
        this.context = context;
    }

    /**
     * Lazily creates the shared instance on the first call, and is synchronized so two threads
     * cannot both create one. It keeps the application context rather than the one passed in, so
     * an activity is not held. Later calls ignore their argument.
     */
    public static synchronized TrackDatabase getInstance(Context ctx) {
        if (instance == null) {
            instance = new TrackDatabase(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Sets the track row's time_till to the current clock time. If the caller's selected track is
     * this one, the same timestamp is copied into that object, which is then stored again as the
     * application's selection so memory and database agree.
     */
    public void updateTrackEnd(long id, VisitSpan selectedTrackDomain) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("time_till", now);

        db.update("track", values, "_id = ?",
                new String[]{String.valueOf(id)});

        if (selectedTrackDomain != null && selectedTrackDomain.visitId == id) {
            selectedTrackDomain.timeTill = now;
            ((MyApplication) context.getApplicationContext()).setSelectedTrackDomain(selectedTrackDomain);
        }
    }

    /**
     * Removes the track's visits before the track row, inside one transaction. endTransaction
     * commits only after setTransactionSuccessful, so if either delete throws, neither is kept.
     * Location rows stay, since saveLocation shares them across tracks.
     */
    public synchronized void deleteTrack(long id) {
        db.beginTransaction();
        try {
            db.delete("visit", "track_id = ?", new String[]{String.valueOf(id)});
            db.delete("track", "_id = ?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds an export object for one track from every visit row joined with its location, ordered
     * by visit time. selectedTrackDomain supplies the route label through toString and must not be
     * null.
     */
    public b_2 buildExportTrack(long trackId, VisitSpan selectedTrackDomain) {

        b_2 exportTrack = new b_2();
        exportTrack.c = context.getString(R.string.app_name);
        exportTrack.b = "1.1";
        d_2 route = new d_2();
        route.b_4 = selectedTrackDomain.toString();
        ArrayList<e_2> points = new ArrayList<>();
        HashSet timeRangeSet = new HashSet<>();

        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("location JOIN visit ON location._id = visit.location_id");
        qb.setProjectionMap(DBHelper.VISIT_PROJECTION_MAP);
        // Distinct is off, so a location visited several times yields one point per visit.
        qb.setDistinct(false);
        Cursor visits = qb.query(db,
                null,
                "visit.track_id = ?",
                new String[]{Long.toString(trackId)},
                null,
                null,
                "visit.time");
        visits.moveToFirst();
        while (!visits.isAfterLast()) {
            e_2 point = new e_2();
            // Stored integers are divided back to degrees, so latitudeE6 52520008 becomes
            // 52.520008.
            point.b = visits.getInt(visits.getColumnIndex("latitudeE6")) / 1e6;
            point.c = visits.getInt(visits.getColumnIndex("longitudeE6")) / 1e6;
            point.e = new Date(visits.getLong(visits.getColumnIndex("time")));
            // Altitude, address and accuracy are nullable columns and are copied only when
            // present; the address is trimmed of surrounding whitespace.
            if (!visits.isNull(visits.getColumnIndex("altitude"))) {
                point.d = visits.getDouble(visits.getColumnIndex("altitude"));
            }
            if (!visits.isNull(visits.getColumnIndex("address"))) {
                point.h = visits.getString(visits.getColumnIndex("address")).trim();
            }
            if (!visits.isNull(visits.getColumnIndex("accuracy"))) {
                // The accuracy note is the localized accuracy label, one space, then the value
                // formatted by AppUtils.formatDistance.
                point.j = context.getString(R.string.accuracy) + " " + AppUtils.formatDistance(context, visits.getFloat(visits.getColumnIndex("accuracy")));
            }
            points.add(point);
            timeRangeSet.add(new TimeRangeCopy(point));

            visits.moveToNext();
        }
        visits.close();

        route.h = points;
        if (exportTrack.e == null) {
            exportTrack.e = new HashSet<>();
        }
        exportTrack.e.add(route);

        exportTrack.d = new HashSet<>(timeRangeSet);

        return exportTrack;
    }

    /**
     * Returns each location of the track with its visit times attached. The first pass reads
     * locations and fills in missing addresses. The second pass walks the track's visits in time
     * order and either appends each one to its location's visits list or merges it into the last
     * entry there.
     */
    public List<TrackPoint> getTrackPoints(long trackId) {
        List<TrackPoint> result = new ArrayList<>();

        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("location JOIN visit ON location._id = visit.location_id");
        qb.setProjectionMap(DBHelper.LOCATION_PROJECTION_MAP);
        // Unlike the export and segment queries, this one drops duplicate rows, so identical
        // projected rows appear only once.
        qb.setDistinct(true);
        Cursor cursor = qb.query(db,
                null,
                "visit.track_id = ?",
                new String[]{Long.toString(trackId)},
                null,
                null,
                "visit.time");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // A location with no stored address is looked up here on the calling thread, which may
            // wait on the Geocoder or a network request; any address found is also written back to
            // the row.
            TrackPoint loc = new TrackPoint(
                    cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getInt(cursor.getColumnIndex("provider")),
                    cursor.getInt(cursor.getColumnIndex("latitudeE6")),
                    cursor.getInt(cursor.getColumnIndex("longitudeE6")),
                    cursor.isNull(cursor.getColumnIndex("address")) ?
                            lookupAddress(
                                    cursor.getLong(cursor.getColumnIndex("_id")),
                                    cursor.getInt(cursor.getColumnIndex("latitudeE6")),
                                    cursor.getInt(cursor.getColumnIndex("longitudeE6"))) :
                            cursor.getString(cursor.getColumnIndex("address")));
            if (!cursor.isNull(cursor.getColumnIndex("altitude"))) {
                loc.setAltitude(cursor.getDouble(cursor.getColumnIndex("altitude")));
            }
            if (!cursor.isNull(cursor.getColumnIndex("accuracy"))) {
                loc.setAccuracy(cursor.getFloat(cursor.getColumnIndex("accuracy")));
            }
            result.add(loc);
            cursor.moveToNext();
        }
        cursor.close();

        // The second query reads only the visit table, ordered by time, so each location's spans
        // are built in chronological order.
        Cursor visitCursor = db.query("visit",
                DBHelper.VISIT_COLUMNS,
                "track_id = ?",
                new String[]{Long.toString(trackId)},
                null,
                null,
                "time");
        visitCursor.moveToFirst();
        while (!visitCursor.isAfterLast()) {
            long locationId = visitCursor.getLong(visitCursor.getColumnIndex("location_id"));
            // A linear search finds the location that owns this visit, and break stops at the
            // first match, so the cost grows with locations times visits.
            for (TrackPoint location : result) {
                if (location.locationId == locationId) {
                    long time = visitCursor.getLong(visitCursor.getColumnIndex("time"));
                    VisitTimes visit = new VisitTimes(
                            visitCursor.getLong(visitCursor.getColumnIndex("_id")),
                            time,
                            time);
                    // consecutive visits of the same location are merged into one time span
                    if (location.visits.isEmpty() || location.visits.get(location.visits.size() - 1).visitId + 1 != visit.visitId) {
                        location.visits.add(visit);
                    } else {
                        // Merging happens only when the new visit's row id is exactly one more
                        // than the id of the last stored span. Example: visits 5 at time 1000 and
                        // 6 at time 2000 of one location become one span with id 6 covering 1000
                        // to 2000, and a later visit 9 starts a new span.
                        int i = location.visits.size() - 1;
                        VisitTimes lastVisit = location.visits.get(i);
                        VisitTimes merged = new VisitTimes(visit.visitId,
                                lastVisit.timeFrom,
                                visit.timeTill);
                        location.visits.set(i, merged);
                    }
                    break;
                }
            }
            visitCursor.moveToNext();
        }

        visitCursor.close();

        return result;
    }

    /**
     * Inserts location if it does not already exist in database
     * and adds a visit for it to database for specified trackId.
     * Starts an address lookup if the location has no address yet.
     *
     * @param location GeoFix to be saved
     * @param trackId  track id
     */
    public synchronized void saveLocation(GeoFix location, long trackId) {
        Log.d("DBAdapter", "invoke saveLocation with trackId=" + trackId);

        // Matching is exact on provider and integer coordinates, so fixes from one provider that
        // truncate to the same millionths share one location row.
        String whereClause = "provider=" + location.provider
                + " and latitudeE6=" + location.latitudeE6
                + " and longitudeE6=" + location.longitudeE6;

        boolean doAddressLookup = false;
        int addressLookupLatE6 = 0;
        int addressLookupLonE6 = 0;
        long locationId;
        db.beginTransaction();
        Cursor locationCursor = null;
        try {
            locationCursor = db.query("location", DBHelper.LOCATION_COLUMNS, whereClause,
                    null, null, null, null);
            // An existing row is reused as it is: the new fix's altitude and accuracy are not
            // written to it, and a lookup is scheduled only if the row still has no address.
            if (locationCursor.moveToFirst()) {
                // GeoFix already exists
                locationId = locationCursor.getLong(locationCursor.getColumnIndex("_id"));
                // check if address already exists
                String oldAddress = locationCursor.getString(locationCursor
                        .getColumnIndex("address"));
                if (AppUtils.isEmpty(oldAddress)) {
                    // no address stored yet
                    doAddressLookup = true;
                    addressLookupLatE6 = locationCursor.getInt(locationCursor.getColumnIndex("latitudeE6"));
                    addressLookupLonE6 = locationCursor.getInt(locationCursor.getColumnIndex("longitudeE6"));
                }
                Log.d("DBAdapter", "existing locationId=" + locationId);
            } else {
            /*
             * GeoFix does not exists. Insert a new one.
			 */
                doAddressLookup = true;
                addressLookupLatE6 = location.latitudeE6;
                addressLookupLonE6 = location.longitudeE6;

                ContentValues locationValues = new ContentValues();
                locationValues.put("provider", location.provider);
                locationValues.put("latitudeE6", location.latitudeE6);
                locationValues.put("longitudeE6", location.longitudeE6);
                // Altitude and accuracy are stored only when their has-flags are set; otherwise
                // the columns stay null, which the readers check with isNull.
                if (location.hasAltitude) {
                    locationValues.put("altitude", location.altitude);
                }
                if (location.hasAccuracy) {
                    locationValues.put("accuracy", location.accuracy);
                }
                // insert returns -1 if the row could not be written, and the address lookup below
                // is skipped in that case.
                locationId = db.insert("location", null, locationValues);
                Log.d("DBAdapter", "new locationId=" + locationId);
            }
            // Every call adds one visit row, whether the location was new or reused.
            ContentValues visitValues = new ContentValues();
            visitValues.put("location_id", locationId);
            visitValues.put("track_id", trackId);
            visitValues.put("time", location.time);

            db.insert("visit", null, visitValues);

            db.setTransactionSuccessful();

            // The lookup runs on its own thread so that saving does not wait for the Geocoder or
            // the network; the task stores the address through lookupAddress.
            if (doAddressLookup && locationId != -1) {
                AddressLookupTask task = new AddressLookupTask(this, locationId, addressLookupLatE6, addressLookupLonE6);
                new Thread(task).start();
            }

        } finally {
            // The cursor is closed and the transaction ended even if a query or insert throws; if
            // setTransactionSuccessful has not run, endTransaction rolls both inserts back.
            if (locationCursor != null && !locationCursor.isClosed())
                locationCursor.close();
            db.endTransaction();
        }
    }

    /**
     * Does a reverse geocoding for given location and updates it
     * with the found address information in database.
     * Falls back to the Nominatim API if the Geocoder finds no address.
     * See {@link android.location.Geocoder#getFromLocation(double, double, int)}
     *
     * @param locationId location id
     * @param latitudeE6 latitude as integer value as serialized in database
     * @param longitudeE6 longitude as integer value as serialized in database
     * @return the address found, or null
     */
    public final String lookupAddress(long locationId, int latitudeE6, int longitudeE6) {

        String address = null;

        // Check for an implementation
        // of Geocoder and
        // fetch data from it
        if (Geocoder.isPresent()) {

            // Invoke the Geocoder
            // to get the current
            // location details
            Geocoder geocoder = new Geocoder(context,
                    Locale.getDefault());

            double latitude = latitudeE6 / 1e6;
            double longitude = longitudeE6 / 1e6;
            try {
                List<Address> list;
                final int maxResults = 1;
                // Get the location
                // details in a list
                list = geocoder
                        .getFromLocation(latitude,
                                longitude, maxResults);
                if (list.size() > 0) {
                    Address addr = list.get(0);
                    // A max address line index of -1 means the address has no lines, and in that
                    // case address stays null.
                    if (addr.getMaxAddressLineIndex() != -1) {
                        address = addr.getAddressLine(0);
                    }
                }
                Log.d("DBAdapter", "got address=" + address);
            } catch (Exception e) {
                // handle the exception
                Log.e("DBAdapter", "Geocoder Exception=", e);
            }
        }
        // The fallback runs while address is still null or judged empty by AppUtils.isEmpty, which
        // covers a missing Geocoder, an exception, or no usable line.
        if (AppUtils.isEmpty(address)) {
            Log.d("Utils", "use alternative getAddress()");
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, and
            // %f prints six decimals, so 52520008 appears as 52.520008. The reply language follows
            // the device's default language.
            String url = String.format(Locale.ENGLISH,
                    "https://nominatim.openstreetmap.org/reverse?format=json&lat=%1$f&lon=%2$f&accept-language=%3$s",
                    latitudeE6 / 1e6,
                    longitudeE6 / 1e6,
                    Locale.getDefault().getLanguage());
            String nominatimAddress = null;
            try {
                Log.d("Utils", "URL=" + url);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("User-Agent", context.getString(R.string.app_name));
                // The stream is closed and the connection released on every path, errors included.
                try (InputStream stream = new BufferedInputStream(connection.getInputStream())) {
                    // The JSON reply's display_name becomes the address; a reply without that key
                    // throws JSONException and leaves the result null.
                    nominatimAddress = new JSONObject(AppUtils.readStream(stream)).getString("display_name");
                } finally {
                    connection.disconnect();
                }
                Log.d("Utils", "got address=" + nominatimAddress);
            } catch (IOException e) {
                Log.e("Utils", "Error calling Nominatim API.", e);
            } catch (JSONException e) {
                Log.e("Utils", "Error parsing Nominatim API response.", e);
            }
            address = nominatimAddress;
        }
        // Only a non-empty address is stored, so a failed lookup leaves the column unchanged and a
        // later save or read can try again.
        if (!AppUtils.isEmpty(address)) {
            ContentValues updateValues = new ContentValues();
            updateValues.put("address", address);
            db.update("location", updateValues, "_id = ?", new String[]{
                    String.valueOf(locationId)});
        }
        return address;
    }

    public void closeDatabase(Context context) {
        // Closes through the helper only when the application reports idle and the handle is open;
        // otherwise the call does nothing.
        if (((MyApplication) context.getApplicationContext()).isIdle()
                && db != null && db.isOpen()) {
            helper.close();
            Log.d("DBAdapter", "db closed");
        }
    }

    /**
     * Returns the fix from the track's latest visit, with its visit time and any stored altitude
     * and accuracy. A track with no visits gives a blank GeoFix with zero coordinates and both
     * has-flags false.
     */
    public GeoFix getLastLocation(long trackId) {

        GeoFix result = new GeoFix();

        long locationId = -1;
        long time = -1;
        Cursor cursor = db.query("visit",
                new String[]{"location_id", "time"}, "track_id = ?",
                new String[]{Long.toString(trackId)}, null, null, "time desc");
        if (cursor.moveToFirst()) {
            locationId = cursor.getLong(cursor.getColumnIndex("location_id"));
            time = cursor.getLong(cursor.getColumnIndex("time"));
        }
        cursor.close();

        if (locationId != -1) {
            cursor = db.query("location", DBHelper.LOCATION_COLUMNS,
                    "_id = ?", new String[]{Long.toString(locationId)},
                    null, null, null);

            cursor.moveToFirst();

            result = new GeoFix(
                    cursor.getInt(cursor.getColumnIndex("provider")),
                    time,
                    cursor.getInt(cursor.getColumnIndex("latitudeE6")),
                    cursor.getInt(cursor.getColumnIndex("longitudeE6")));
            if (!cursor.isNull(cursor.getColumnIndex("altitude"))) {
                result.setAltitude(cursor.getDouble(cursor.getColumnIndex("altitude")));
            }
            if (!cursor.isNull(cursor.getColumnIndex("accuracy"))) {
                result.setAccuracy(cursor.getFloat(cursor.getColumnIndex("accuracy")));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the track's visits in time order, with each run of neighbouring visits to the same
     * location collapsed into one segment. Missing addresses are looked up inline on the calling
     * thread.
     */
    public List<LocationVisit> getTrackVisitSegments(long trackId) {
        List<LocationVisit> result = new ArrayList<>();

        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("location JOIN visit ON location._id = visit.location_id");
        qb.setProjectionMap(DBHelper.VISIT_PROJECTION_MAP);
        qb.setDistinct(false);
        Cursor lvc = qb.query(db,
                null,
                "visit.track_id = ?",
                new String[]{Long.toString(trackId)},
                null,
                null,
                "visit.time");

        lvc.moveToFirst();
        while (!lvc.isAfterLast()) {

            // A row with no address calls lookupAddress for its location before the object is
            // built.
            LocationVisit v = new LocationVisit(
                    lvc.getLong(lvc.getColumnIndex("_id")),
                    lvc.getLong(lvc.getColumnIndex("time")),
                    lvc.getLong(lvc.getColumnIndex("location_id")),
                    lvc.getInt(lvc.getColumnIndex("latitudeE6")),
                    lvc.getInt(lvc.getColumnIndex("longitudeE6")),
                    lvc.getFloat(lvc.getColumnIndex("accuracy")),
                    lvc.isNull(lvc.getColumnIndex("address")) ?
                            this.lookupAddress(lvc.getLong(lvc.getColumnIndex("location_id")),
                                    lvc.getInt(lvc.getColumnIndex("latitudeE6")),
                                    lvc.getInt(lvc.getColumnIndex("longitudeE6"))) :
                            lvc.getString(lvc.getColumnIndex("address")));
            result.add(v);

            lvc.moveToNext();
        }
        lvc.close();

        List<LocationVisit> segments = new ArrayList<>();
        // Example: rows A at 100, A at 200, B at 300 and A at 400 give three segments. The first
        // is A, with timeTill set to the second row's timeFrom; then come B and A again, because
        // only neighbouring rows merge.
        for (LocationVisit visit : result) {
            if (!segments.isEmpty()) {
                LocationVisit last = segments.get(segments.size() - 1);
                if (last.locationId == visit.locationId) {
                    // last is the same object held in result, so result is changed too.
                    last.timeTill = visit.timeFrom;
                    continue;
                }
            }
            segments.add(visit);
        }

        return segments;
    }

    /**
     * Lists every track row with its start and end times, newest start time first.
     */
    public List<VisitSpan> getTracks() {
        List<VisitSpan> result = new ArrayList<>();

        Cursor cursor = db.query("track", DBHelper.TRACK_COLUMNS,
                null, null, null, null, "time_from desc");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            VisitSpan track = new VisitSpan(
                    context,
                    cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getLong(cursor.getColumnIndex("time_from")),
                    cursor.getLong(cursor.getColumnIndex("time_till")));
            result.add(track);

            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

}
