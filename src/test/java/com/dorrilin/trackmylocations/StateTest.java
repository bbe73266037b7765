/*
 * Checks which application state outlives a process. restart builds a second MyApplication over
 * app's base context, so it reads the same storage that app wrote. Values set on app must come
 * back from the second instance, except running and busy, which start false again. The last test
 * relaunches MainActivity instead to check that camera position and map type return.
 */
package com.dorrilin.trackmylocations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Method;

import org.junit.Test;

public class StateTest extends AppTestBase {

    /** a new process's application on the same storage */
    MyApplication restart() throws Exception {
        MyApplication second = new MyApplication();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(second, app.getBaseContext());
        second.onCreate();
        return second;
    }

    @Test
    public void firstStartHasDefaults() throws Exception {
        // A restart with nothing set shows the defaults, where -1 stands for no current track.
        MyApplication fresh = restart();
        assertEquals("OFF", fresh.getTrackingMode());
        assertEquals(-1, fresh.getCurrentTrackId());
        assertNull(fresh.getSelectedTrackDomain());
        assertTrue(fresh.isMapMode());
        assertEquals("UNKNOWN", fresh.getProvider());
    }

    @Test
    public void applicationStateOutlivesTheProcess() throws Exception {
        long id = track(1000, 90000000L);
        app.setTrackingMode("UPDATE");
        app.setCurrentTrackId(id);
        app.setSelectedTrackDomain(trackDb.getTracks().get(0));
        app.setMapMode(false);
        app.setProvider("network");
        app.setRunning(true);
        app.setBusy(true);

        MyApplication second = restart();
        assertEquals("UPDATE", second.getTrackingMode());
        assertEquals(id, second.getCurrentTrackId());
        // The selected track is matched on two points: its visitId must be the track id, and its
        // toString text must equal the one set on app.
        assertEquals(id, second.getSelectedTrackDomain().visitId);
        assertEquals(app.getSelectedTrackDomain().toString(), second.getSelectedTrackDomain().toString());
        assertFalse(second.isMapMode());
        assertEquals("network", second.getProvider());
        // running and busy were set true on app, yet the restarted instance must report both
        // false.
        assertFalse(second.isRunning());
        assertFalse(second.isBusy());
    }

    @Test
    public void cameraAndMapTypeAreRestored() {
        MainActivity first = launch();
        first.googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        first.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition(new LatLng(48.1, 11.5), 14f, 30f, 90f)));
        // The first activity goes through pause, stop and destroy, so the second launch has to
        // find the camera and map type again from what was kept.
        controller.pause().stop().destroy();

        MainActivity second = launch();
        CameraPosition camera = second.googleMap.getCameraPosition();
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, second.googleMap.getMapType());
        // The delta of 0 requires every camera value to come back exactly, unrounded.
        assertEquals(48.1, camera.target.latitude, 0);
        assertEquals(11.5, camera.target.longitude, 0);
        assertEquals(14f, camera.zoom, 0);
        assertEquals(30f, camera.tilt, 0);
        assertEquals(90f, camera.bearing, 0);
    }
}
