/*
 * Tests how owned in-app products change MainActivity. A product is marked owned by putting it in
 * Inventory.owned before launch, and AppTestBase clears that map after each test. Unpaid, the
 * banner loads, overflow item 5 is offered and export item 4 does nothing. Owning "ads_free" hides
 * the banner and item 5. Owning "export_gpx" makes item 4 ask for storage permission and then
 * write the selected track as a GPX file, which the test reads back with the jpx library.
 */
package com.dorrilin.trackmylocations;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import actionpopup.ActionItem;

import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import io.jenetics.jpx.GPX;
import io.jenetics.jpx.Route;
import io.jenetics.jpx.WayPoint;

import java.io.File;
import java.time.Instant;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class PurchaseTest extends AppTestBase {

    /**
     * True when the overflow popup has an item with that action id.
     */
    static boolean menuHas(MainActivity activity, int actionId) {
        for (ActionItem item : activity.overflowPopup.items) {
            if (item.actionId == actionId) return true;
        }
        return false;
    }

    /**
     * Only the product key is given; the second argument is left null.
     */
    static void own(String product) {
        Inventory.owned.put(product, new Purchase(product, null));
    }

    @Test
    public void unpaidShowsAdsAndExportsNothing() {
        long id = track(1000, 2000L);
        fix(id, 1500, 48100000, 11500000, 5f);
        MainActivity activity = launch();

        assertEquals(View.VISIBLE, activity.adView.getVisibility());
        // A request on the ad view means an ad was loaded.
        assertNotNull(activity.adView.request);
        assertTrue(menuHas(activity, 5));
        assertFalse(app.isBusy());

        // Without "export_gpx", item 4 requests no permission and starts no export task.
        MainActivityTest.overflow(activity, 4);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(activity.exportTask);
        // Item 5 leaves the banner visible.
        MainActivityTest.overflow(activity, 5);
        assertEquals(View.VISIBLE, activity.adView.getVisibility());
    }

    @Test
    public void ownedAdsFreeHidesBannerAndMenuItem() {
        own("ads_free");
        MainActivity activity = launch();
        assertEquals(View.GONE, activity.adView.getVisibility());
        assertFalse(menuHas(activity, 5));
        assertTrue(menuHas(activity, 4));
        // isBusy is true with "ads_free" owned and false in the unpaid test above.
        assertTrue(app.isBusy());
    }

    @Test
    public void ownedExportAsksForStorageThenWritesTheTrackAsGpx() throws Exception {
        own("export_gpx");
        // Three fixes at two distinct coordinates: three visits, two locations.
        long id = track(1000, 200000L);
        fix(id, 1000, 48100000, 11500000, 5f);
        fix(id, 61000, 48200000, 11600000, 40f);
        fix(id, 121000, 48100000, 11500000, 5f);
        MainActivity activity = launch();

        MainActivityTest.overflow(activity, 4);
        // The request code must be passed back unchanged to onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED, so the export goes ahead.
        activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{0});
        idle();

        // The file goes to the app's external files directory and is named after the track id.
        File file = new File(app.getExternalFilesDir(null), "track_" + id + ".gpx");
        assertEquals(app.getString(R.string.file_saved_to, file.getCanonicalPath()), ShadowToast.getTextOfLatestToast());
        GPX gpx = GPX.read(file.toPath());
        assertEquals(app.getString(R.string.app_name), gpx.getCreator());
        assertEquals("1.1", gpx.getVersion());
        // one waypoint per location, one route point per visit
        assertEquals(2, gpx.getWayPoints().size());
        Route route = gpx.getRoutes().get(0);
        assertEquals(app.getSelectedTrackDomain().toString(), route.getName().get());
        List<WayPoint> points = route.getPoints();
        assertEquals(3, points.size());
        // The middle route point is the second fix, 48200000 and 11600000 in E6, so 48.2 and 11.6.
        assertEquals(48.2, points.get(1).getLatitude().doubleValue(), 1e-9);
        assertEquals(11.6, points.get(1).getLongitude().doubleValue(), 1e-9);
        // The point's time is the fix time in milliseconds.
        assertEquals(Instant.ofEpochMilli(61000), points.get(1).getTime().get());
        assertEquals("Street 48.200000 11.600000", points.get(1).getName().get());
        // The description uses the same rounded accuracy text as the map snippet.
        assertEquals(app.getString(R.string.accuracy) + " 40 m", points.get(1).getDescription().get());
    }

    @Test
    public void ownedExportOfAnEmptyTrackSaysNothingToExport() {
        own("export_gpx");
        // Permission is granted before launch, so no request is made and the export runs at once.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        track(1000, null);
        MainActivity activity = launch();
        MainActivityTest.overflow(activity, 4);
        idle();
        // A track with no fixes gives only a toast.
        assertEquals(app.getString(R.string.nothing_to_export), ShadowToast.getTextOfLatestToast());
    }
}
