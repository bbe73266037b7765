/*
 * Creates the SQLite schema of three tables and keeps the projection maps for queries over
 * location joined with visit. A visit row points to one location and one track and carries a time,
 * so one location can be visited many times in many tracks. Both projection maps turn bare column
 * names into qualified, aliased expressions, so the joined tables' clashing _id columns resolve to
 * one table.
 */
package com.dorrilin.trackmylocations.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The tracks database: track, location and visit, a visit joining a location to a track at a time.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper opens this file, and a higher version makes it call onUpgrade.
     */
    public static final String DATABASE_NAME = "trackmylocations.db";
    public static final int DATABASE_VERSION = 1;

    /**
     * Column names of the tables created in onCreate.
     */
    public static final String[] TRACK_COLUMNS = {"_id", "time_from", "time_till"};
    public static final String[] LOCATION_COLUMNS = {"_id", "provider", "latitudeE6", "longitudeE6",
            "altitude", "accuracy", "address"};
    public static final String[] VISIT_COLUMNS = {"_id", "location_id", "track_id", "time"};

    /** columns of "location JOIN visit", one row per visit */
    public static final Map<String, String> VISIT_PROJECTION_MAP = new HashMap<>();
    /** columns of "location JOIN visit", one row per location */
    public static final Map<String, String> LOCATION_PROJECTION_MAP = new HashMap<>();

    static {
        // In the visit map _id is the visit's id, and in the location map it is the location's id;
        // this is the only column in which the two maps differ by table.
        VISIT_PROJECTION_MAP.put("_id", "visit._id AS _id");
        VISIT_PROJECTION_MAP.put("location_id", "visit.location_id AS location_id");
        VISIT_PROJECTION_MAP.put("time", "visit.time AS time");
        LOCATION_PROJECTION_MAP.put("_id", "location._id AS _id");
        LOCATION_PROJECTION_MAP.put("provider", "location.provider AS provider");
        // The remaining location columns are aliased the same way in both maps.
        for (String column : new String[]{"latitudeE6", "longitudeE6", "altitude", "accuracy", "address"}) {
            VISIT_PROJECTION_MAP.put(column, "location." + column + " AS " + column);
            LOCATION_PROJECTION_MAP.put(column, "location." + column + " AS " + column);
        }
    }

    /**
     * The database itself is opened lazily, on the first getWritableDatabase or
     * getReadableDatabase.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // time_till may be NULL; the tests insert tracks without an end as open tracks.
        db.execSQL("CREATE TABLE track (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " time_from INTEGER NOT NULL, time_till INTEGER)");
        // Coordinates are whole millionths of a degree, so 48100000 is 48.1°.
        db.execSQL("CREATE TABLE location (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " provider INTEGER NOT NULL, latitudeE6 INTEGER NOT NULL, longitudeE6 INTEGER NOT NULL,"
                + " altitude REAL, accuracy REAL, address TEXT)");
        db.execSQL("CREATE TABLE visit (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " location_id INTEGER NOT NULL REFERENCES location(_id),"
                + " track_id INTEGER NOT NULL REFERENCES track(_id), time INTEGER NOT NULL)");
    }

    /**
     * The body is empty, so raising DATABASE_VERSION would keep the existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // only one version so far
    }
}
