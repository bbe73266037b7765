/*
 * Drives TrackMyLocationsService under Robolectric. Providers are switched through the shadow
 * LocationManager, the service is built and started with location permissions granted, and fixes
 * are fed straight into onLocationChanged. Results are read from app (tracking mode, current
 * track, provider) and from table counts. They are also read from the local broadcasts collected
 * in broadcasts, and from the shadow notification, alarm, wake lock and toast state. setUpLocation
 * runs before each test, so every test starts with both providers on and the receiver listening.
 */
package com.dorrilin.trackmylocations;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.ImageButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class TrackingServiceTest extends AppTestBase {

    /**
     * Milliseconds in a minute; fix times in the tests are spaced in these units.
     */
    static final long MINUTE = 60000;

    LocationManager locationManager;
    /**
     * The message extra of each TrackMyLocSerBro broadcast, in order of arrival; the on/off test
     * expects exactly ON, then OFF.
     */
    final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUpLocation() {
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        providers(true, true);
        // Registered on app before any service starts, so no broadcast is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("TrackMyLocSerBro"));
    }

    /**
     * Sets both flags on every call, so a call can also turn a provider back on.
     */
    void providers(boolean gps, boolean network) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    ServiceController<TrackMyLocationsService> startService() {
        // Permissions are granted before the service is created, so it starts with location
        // access.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        ServiceController<TrackMyLocationsService> service = Robolectric.buildService(TrackMyLocationsService.class,
                new Intent(app, TrackMyLocationsService.class)).create().startCommand(0, 1);
        idle();
        return service;
    }

    /**
     * Builds a fix in plain degrees, with accuracy in metres.
     */
    static Location location(String provider, long time, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        return location;
    }

    int buttonImage(MainActivity activity) {
        // Gives the resource id the button's drawable was made from, so the button state can be
        // compared with R.drawable ids.
        return shadowOf(((ImageButton) activity.findViewById(R.id.onOffImageButton)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void buttonAsksForPermissionThenStartsAndStopsTracking() {
        MainActivity activity = launch();
        // Without permission, the first click must request it with code 1 and start no service.
        activity.findViewById(R.id.onOffImageButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED for both permissions, and it
        // must lead to a service start request.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{0, 0});
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackMyLocationsService.class.getName(), started.getComponent().getClassName());

        // The start request is only recorded, so the service is built and started here.
        ServiceController<TrackMyLocationsService> service = startService();
        long trackId = app.getCurrentTrackId();
        assertNotEquals(-1, trackId);
        // With both providers on, gps is chosen.
        assertEquals("gps", app.getProvider());
        assertTrue(shadowOf(locationManager).getRequestLocationUpdateListeners().contains(service.get()));
        // The foreground notification uses id 73, the same id that the fix test reads from
        // NotificationManager.
        assertEquals(73, shadowOf(service.get()).getLastForegroundNotificationId());
        // Before any fix the mode is ON; the first saved fix turns it into UPDATE.
        assertEquals("ON", app.getTrackingMode());
        assertEquals(R.drawable.location_searching_animation, buttonImage(activity));
        // the new track is the one shown
        assertEquals(trackId, app.getSelectedTrackDomain().visitId);

        // The second click must queue a stop of the service. Robolectric only records that stop,
        // so destroy runs the service's teardown by hand.
        activity.findViewById(R.id.onOffImageButton).performClick();
        assertEquals(TrackMyLocationsService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        idle();
        assertEquals("OFF", app.getTrackingMode());
        assertEquals(-1, app.getCurrentTrackId());
        assertTrue(shadowOf(locationManager).getRequestLocationUpdateListeners().isEmpty());
        // A stopped track must have a timeTill other than 0.
        assertFalse(trackDb.getTracks().get(0).timeTill == 0);
        assertEquals(R.drawable.ic_action_device_access_location_off, buttonImage(activity));
        assertEquals(List.of("ON", "OFF"), broadcasts);
    }

    @Test
    public void serviceResumesTheOpenTrack() {
        // A track given a null end is left open; the service must take it up rather than make a
        // new one, with its last fix at 2000 as lastTrackPoint.
        long open = track(1000, null);
        fix(open, 2000, 48100000, 11500000, 5f);
        TrackMyLocationsService service = startService().get();
        assertEquals(open, app.getCurrentTrackId());
        assertEquals(2000, service.lastTrackPoint.time);
        assertEquals(1, trackDb.getTracks().size());
    }

    @Test
    public void fixesAreSavedWithTheirAddressAndAnnounced() {
        TrackMyLocationsService service = startService().get();
        long now = System.currentTimeMillis();
        service.onLocationChanged(location("gps", now, 48.1, 11.5, 5));
        idle();
        // Address lookups must finish before the stored address is read; the lookup text for 48.1,
        // 11.5 is the street string asserted below.
        awaitAddresses();

        assertEquals(1, count("visit"));
        assertEquals("UPDATE", app.getTrackingMode());
        assertEquals("UPDATE", broadcasts.get(broadcasts.size() - 1));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(73));
        List<app.track.db.TrackPoint> points = trackDb.getTrackPoints(app.getCurrentTrackId());
        assertEquals("Street 48.100000 11.500000", points.get(0).address);
        assertEquals(5f, points.get(0).accuracy, 0f);
    }

    @Test
    public void fixFilterKeepsIntervalAccuracyAndMinimumMove() {
        TrackMyLocationsService service = startService().get();
        // Latitude steps convert at about 111 km per degree: 0.000045° is about 5 m, 0.00045°
        // about 50 m and 0.000027° about 3 m. Each kept fix is 16 minutes after the last, just
        // past the 15-minute default.
        long t = System.currentTimeMillis();
        service.onLocationChanged(location("gps", t, 48.1, 11.5, 5));
        // inside the 15 minute interval: dropped
        service.onLocationChanged(location("gps", t + MINUTE, 48.2, 11.5, 5));
        assertEquals(1, count("visit"));
        // 5 m away on gps: the last point again, at the new time
        service.onLocationChanged(location("gps", t + 16 * MINUTE, 48.100045, 11.5, 5));
        assertEquals(2, count("visit"));
        assertEquals(1, count("location"));
        assertEquals(t + 16 * MINUTE, service.lastTrackPoint.time);
        // 50 m away: a new location
        service.onLocationChanged(location("gps", t + 32 * MINUTE, 48.10045, 11.5, 5));
        assertEquals(2, count("location"));
        // 3 m away but ten times as accurate: a new location
        service.onLocationChanged(location("gps", t + 48 * MINUTE, 48.100477, 11.5, 0.5f));
        assertEquals(3, count("location"));
        // Waits for the address lookups started by the saved locations.
        awaitAddresses();
    }

    @Test
    public void networkFixesMustMoveAHundredMetres() {
        // Only network is on, so it becomes the provider.
        providers(false, true);
        TrackMyLocationsService service = startService().get();
        assertEquals("network", app.getProvider());
        long t = System.currentTimeMillis();
        service.onLocationChanged(location("network", t, 48.1, 11.5, 50));
        // 0.00045° is about 50 m, under the 100 m needed on network, so the location is reused;
        // 0.0018° from 48.1 is about 200 m, so a new location is made. All three fixes still add
        // visits.
        service.onLocationChanged(location("network", t + 16 * MINUTE, 48.10045, 11.5, 50));
        assertEquals(1, count("location"));
        service.onLocationChanged(location("network", t + 32 * MINUTE, 48.1018, 11.5, 50));
        assertEquals(2, count("location"));
        assertEquals(3, count("visit"));
        awaitAddresses();
    }

    @Test
    public void lastKnownFixIsRecordedAtStart() {
        // A last known network fix must be saved as the first visit at start, without any call to
        // onLocationChanged.
        shadowOf(locationManager).setLastKnownLocation("network", location("network", System.currentTimeMillis(), 48.1, 11.5, 30));
        startService();
        assertEquals(1, count("visit"));
        awaitAddresses();
    }

    @Test
    public void providerChangesChooseAgainAndNoneStopsTheService() {
        ServiceController<TrackMyLocationsService> controller = startService();
        TrackMyLocationsService service = controller.get();
        assertEquals("gps", app.getProvider());

        providers(false, true);
        // Provider callbacks are called directly. After gps is disabled the service chooses again
        // from the providers still on.
        service.onProviderDisabled("gps");
        assertEquals("network", app.getProvider());
        providers(true, true);
        // An AVAILABLE status for gps makes the service choose again, and gps is preferred once it
        // is on.
        service.onStatusChanged("gps", LocationProvider.AVAILABLE, null);
        assertEquals("gps", app.getProvider());

        providers(false, false);
        // With neither provider on, the service shows the no-provider toast, stops itself and
        // removes its location listener.
        service.onProviderDisabled("gps");
        assertEquals(app.getString(R.string.no_provider), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(locationManager).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutProviderTheServiceDoesNotStart() {
        providers(false, false);
        ServiceController<TrackMyLocationsService> service = startService();
        assertEquals(app.getString(R.string.no_provider), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Starting without a provider must create no track row.
        assertEquals(0, count("track"));
    }

    @Test
    public void wakeUpAlarmTurnsTheScreenOnBeforeEachNetworkFix() {
        // The turn-screen-on setting applies only with network as the provider, so gps is turned
        // off here.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_turn_screen_on", true).commit();
        providers(false, true);
        long now = System.currentTimeMillis();
        startService();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(15 * MINUTE, alarm.interval);
        // The alarm repeats every 15 minutes and first fires 10 000 ms before the next fix is due,
        // within 2 s of the time read before start.
        assertEquals(now + 15 * MINUTE - 10000, alarm.triggerAtTime, 2000);
        Intent wakeUp = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(WakeUpReceiver.class.getName(), wakeUp.getComponent().getClassName());

        // The receiver is called directly with the alarm's saved intent. The wake lock it takes
        // must be held at first and let go once 11 seconds have passed on the main looper.
        new WakeUpReceiver().onReceive(app, wakeUp);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(lock.isHeld());
    }

    @Test
    public void wakeUpAlarmOnlyForNetworkWithTheSettingOn() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_turn_screen_on", true).commit();
        startService();
        // Both providers are on, so gps is chosen and no alarm is set even with the setting on.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
