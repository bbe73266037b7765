package com.dorrilin.trackmylocations;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.BillingProvider;
import app.track.GeoFix;
import app.track.db.TrackDatabase;

import com.android.vending.billing.util.Inventory;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A device with Google Play services and the app's own database; the app's singletons start anew
 * for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected MyApplication app;
    protected ActivityController<MainActivity> controller;
    protected TrackDatabase trackDb;

    @Before
    public void setUpDevice() {
        TrackDatabase.instance = null;
        BillingProvider.instance = null;
        // AsyncTask work runs at once; its result still arrives through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (MyApplication) RuntimeEnvironment.getApplication();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        trackDb = TrackDatabase.getInstance(app);
        trackDb.db = trackDb.helper.getWritableDatabase();
    }

    @After
    public void tearDownStatics() throws ReflectiveOperationException {
        // LocalBroadcastManager keeps one instance, with its receivers, per process
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Inventory.owned.clear();
        trackDb.helper.close();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** a track from..till (till null: open) */
    protected long track(long from, Long till) {
        ContentValues values = new ContentValues();
        values.put("time_from", from);
        values.put("time_till", till);
        return trackDb.db.insert("track", null, values);
    }

    /** a gps fix of the track, in E6 degrees, accuracy in metres (null: none) */
    protected void fix(long trackId, long time, int latitudeE6, int longitudeE6, Float accuracy) {
        GeoFix fix = new GeoFix(2, time, latitudeE6, longitudeE6);
        if (accuracy != null) fix.setAccuracy(accuracy);
        trackDb.saveLocation(fix, trackId);
        awaitAddresses();
    }

    protected long count(String table) {
        return DatabaseUtils.queryNumEntries(trackDb.db, table);
    }

    /** waits (at most 5 s) for the address lookups that saveLocation starts */
    protected void awaitAddresses() {
        long end = System.currentTimeMillis() + 5000;
        while (DatabaseUtils.queryNumEntries(trackDb.db, "location", "address is null") > 0
                && System.currentTimeMillis() < end) {
            Thread.yield();
        }
    }

    /** the manifest's launcher activity, resumed */
    protected MainActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller.get();
    }
}
