/*
 * Runs as a foreground service that records location fixes into the current open track.
 * onStartCommand picks GPS or network, loads the tracking interval, resumes the track whose
 * time_till is null or inserts a new one, seeds lastTrackPoint from the database and starts
 * updates. startLocationUpdates re-registers the listener for the chosen provider and, when the
 * screen-on preference is set and network is in use, schedules a repeating wake-up alarm. Each fix
 * that passes the interval and movement checks is saved under the current track id and the mode is
 * broadcast; onDestroy closes the track and reports OFF.
 */
package com.dorrilin.trackmylocations;


import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.track.Flags;
import app.track.GeoFix;
import app.track.db.TrackDatabase;
import app.util.AppUtils;

public class TrackMyLocationsService extends Service implements LocationListener {	
	/**
	 * Most recent saved fix; onLocationChanged compares each new fix against it and either
	 * replaces it or only advances its time.
	 */
	public GeoFix 		lastTrackPoint;
	/**
	 * Tracking interval in milliseconds from the minutes preference; it filters fixes and also
	 * sets the update and alarm period.
	 */
	public long minInterval;
	public MyApplication app;

	public SharedPreferences preferences;
	public LocationManager  locationManager;

	/**
	 * Broadcast to WakeUpReceiver, kept so the same PendingIntent can both set and cancel the
	 * repeating alarm.
	 */
	public PendingIntent wakeUpIntent;

	public TrackDatabase trackDb;


	@Override
	public IBinder onBind(Intent intent) {		
		return null;
	}

	@Override
	public void onCreate() {		
		locationManager= (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		app = (MyApplication) getApplicationContext();
		lastTrackPoint = null;

		trackDb = TrackDatabase.getInstance(app);

		wakeUpIntent = PendingIntent.getBroadcast(this, 0, new Intent(this,WakeUpReceiver.class), 0);

		super.onCreate();
	}


	@Override
	public void onDestroy() {		
		Log.d("TrackMyLocationsService","invoke onDestroy()");

		// With neither location permission granted, all cleanup below is skipped.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		locationManager.removeUpdates(this);
		updateTrackingMode("OFF");

		NotificationManager mNotificationManager = 
				(NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// 73 is the id startForeground used, so this removes the tracking notification.
		mNotificationManager.cancel(73);

		cancelWakeUp();

		// -1 means no open track; otherwise its end is recorded and the id cleared so the next
		// start resumes or creates a track.
		if (app.getCurrentTrackId() != -1) {
			trackDb.updateTrackEnd(app.getCurrentTrackId(),app.getSelectedTrackDomain());
			app.setCurrentTrackId(-1);
		}

		trackDb.closeDatabase(TrackMyLocationsService.this);

		super.onDestroy();
	}


	@Override
	public void onLocationChanged(Location location) {

		Log.d("TrackMyLocationsService","Got location: "+location);

		// Fixes closer in time to the last saved point than minInterval are dropped. Example: 15
		// minutes is 900000 ms, so a fix 600000 ms after the last point is ignored.
		if (location.getTime() - lastTrackPoint.time < minInterval)
		{
			Log.d("TrackMyLocationsService", ((location.getTime() - lastTrackPoint.time) + "<" + minInterval));
			Log.d("TrackMyLocationsService","exit onLocationChanged()");
			return;
		}

		AppUtils.postTrackingNotification(getApplicationContext());

		boolean isNewLocationBetter = true;
		if (lastTrackPoint != null) {
			float distFromLastPoint = 0;
			boolean newLocationHasAccuracy;
			boolean lastLocationHasAccuracy;

			newLocationHasAccuracy = location.hasAccuracy();
			lastLocationHasAccuracy = lastTrackPoint.hasAccuracy;

			// A fix is taken if it has accuracy where the last had none, or is at least ten times
			// more accurate; otherwise it must have moved far enough.
			if (newLocationHasAccuracy && !lastLocationHasAccuracy) {
				isNewLocationBetter = true;                    
			} else if (newLocationHasAccuracy && location.getAccuracy() <= lastTrackPoint.accuracy / 10.0F) {  // new location is 10 times more accurate
				isNewLocationBetter = true;
			} else {
				float[] d = new float[1];
				Location.distanceBetween(lastTrackPoint.latitude,lastTrackPoint.longitude,location.getLatitude(),location.getLongitude(),d);

				// Example: on gps a fix 8 m away is rejected; on a provider other than gps or
				// network the 0 m threshold accepts every fix.
				distFromLastPoint=d[0];

				// minimum move: 10 m for gps, 100 m for network, none otherwise
				if (distFromLastPoint >= ("gps".equals(app.getProvider()) ? 10.0F : ("network".equals(app.getProvider()) ? 100.0F : 0.0F))) {
					isNewLocationBetter = true;
				} else {                                                        
					isNewLocationBetter = false;                                
				}
			}
		}


		if (isNewLocationBetter) {
			Log.d("TrackMyLocationsService","isBetterLocation=true");
			// new location is better, use new location   		
			lastTrackPoint = new GeoFix(("network".equals(app.getProvider()) ? 1 : 2),location.getTime(),location.getLatitude(),location.getLongitude());
			// Accuracy and altitude are copied only when the fix carries them; the point was built
			// with 1 for network and 2 otherwise as its first value.
			if (location.hasAccuracy()) {
				lastTrackPoint.setAccuracy(location.getAccuracy());
			}
			if (location.hasAltitude()) {
				lastTrackPoint.setAltitude(location.getAltitude());
			}
		} else {
			Log.d("TrackMyLocationsService","isBetterLocation=false");
			// A rejected fix keeps the old coordinates but takes the new time, so the interval
			// check restarts from now and the old position is saved again.
			lastTrackPoint.time = location.getTime();
		}

		// Both branches call saveLocation with the current track id and then broadcast UPDATE.
		trackDb.saveLocation(lastTrackPoint, app.getCurrentTrackId());
		updateTrackingMode("UPDATE");			

		Log.d("TrackMyLocationsService","exit onLocationChanged()");
	}

	@Override
	public void onProviderDisabled(String provider) {		
		Log.d("TrackMyLocationsService","invoke onProviderDisabled()="+provider); 

		// Disabling or enabling a provider re-runs selection, which may switch provider or stop
		// the service when none is left.
		startLocationUpdates();
	}

	@Override
	public void onProviderEnabled(String provider) {		
		Log.d("TrackMyLocationsService","invoke onProviderEnabled()="+provider); 		

		startLocationUpdates();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {		
		Log.d("TrackMyLocationsService","invoke onStatusChanged() Provider="+provider+" Status="+status); 		

		// Switches back to gps when it becomes available while on network, and reselects when gps
		// goes out of service while in use.
		if (status == LocationProvider.AVAILABLE && "gps".equals(provider) && "network".equals(app.getProvider())) {
			startLocationUpdates();
		}
		if (status == LocationProvider.OUT_OF_SERVICE && "gps".equals(provider) && "gps".equals(app.getProvider())) {
			startLocationUpdates();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		String provider = chooseProvider();

		// No enabled provider: a message is shown and this start request stops.
		if (provider == null) {
			Toast.makeText(this, R.string.no_provider, Toast.LENGTH_LONG).show();
			stopSelfResult(startId);         
		} else {
			// Stored as minutes in a string and validated as an integer by the settings screen; 15
			// gives 15 * 1000 * 60 = 900000 ms.
			minInterval =  Integer.valueOf(preferences.getString("pref_tracking_interval", "15")) * 1000 * 60; //minutes

			//check track
			trackDb.db = trackDb.helper.getWritableDatabase();

			long current = -1;
			Cursor c = null;

			// A track with no time_till is still open; the first one found is resumed instead of
			// starting a new track.
			c = trackDb.db.query("track",new String[] {"_id"}, "time_till is null", null,null,null,null);
			if (c.moveToFirst()) {
				current = c.getLong(c.getColumnIndex("_id"));
			}
			c.close();

			if (current == -1) {
				ContentValues values;
				//create new track
				values = new ContentValues();
				values.put("time_from", System.currentTimeMillis());
				// insert returns the new row id, or -1 on failure.
				current = trackDb.db.insert("track",null,values);
			}

			app.setCurrentTrackId(current);

			// Seeds the filter from the track's last stored point so a resumed track keeps its
			// interval timing.
			lastTrackPoint=trackDb.getLastLocation(app.getCurrentTrackId());

			startLocationUpdates();

			// Uses id 73, the one onDestroy cancels.
			startForeground(73,AppUtils.postTrackingNotification(getApplicationContext()));

			updateTrackingMode("ON");
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public final String chooseProvider()	{

		String provider = null;

		// GPS is preferred whenever enabled, network is the fallback, and null means neither is
		// enabled.
		boolean gpsAvailable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		boolean netAvailable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (gpsAvailable) {
			provider = LocationManager.GPS_PROVIDER;
		} else if (netAvailable) {
			provider = LocationManager.NETWORK_PROVIDER;
		}

		return provider;
	}

	public final void updateTrackingMode(String trackingMode) {

		app.setTrackingMode(trackingMode);

		// Sent locally with the mode in the message extra; receivers must register for this action
		// string.
		Intent intent = new Intent("TrackMyLocSerBro");

		intent.putExtra("message", trackingMode);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	public void startLocationUpdates() {
		String provider = chooseProvider();

		if (provider == null) {

			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			// No provider left: updates and the alarm are removed before the service stops itself.
			locationManager.removeUpdates(this);
			cancelWakeUp();
			Toast.makeText(this, R.string.no_provider, Toast.LENGTH_LONG).show();
			stopSelf();
		} else {
			//restart
			app.setProvider(provider);
			Log.d("TrackMyLocationsService","current provider="+app.getProvider());

			// Removing first makes each call a restart with the current provider and interval.
			locationManager.removeUpdates(this);

			//get last known location
			useLastKnownLocation();

			// minInterval is the minimum time and 0 the minimum distance; distance filtering
			// happens in onLocationChanged.
			locationManager.requestLocationUpdates(app.getProvider(), minInterval, 0, this);

			// Any earlier alarm is cleared so only one schedule stays active.
			cancelWakeUp();

			if (preferences.getBoolean("pref_turn_screen_on",Flags.defaultOff) && LocationManager.NETWORK_PROVIDER.equals(app.getProvider())) {
				AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				// The first alarm fires the screen-on lead time before the interval ends. Example:
				// 15 minutes and 10 seconds gives 900000 - 10000 = 890000 ms; a lead longer than
				// the interval clamps to 0.
				long firstAlarmDelay = minInterval -  1000 * Integer.valueOf(preferences.getString("pref_turn_screen_on_interval", "10"));
				if (firstAlarmDelay < 0) {
					firstAlarmDelay = 0;
				}
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+firstAlarmDelay , minInterval, wakeUpIntent);
			}
		}
	}

	public void useLastKnownLocation() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location net = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// GPS's last fix is preferred; network's is used only when GPS has none.
		Location lastKnown = gps;

		if (lastKnown == null) { //use network location
			lastKnown = net;
		}

		if (lastKnown != null) { 
			// Goes through the normal filter, so it is saved only if it passes the interval and
			// movement checks.
			onLocationChanged(lastKnown);
		} 
	}

	public final void cancelWakeUp() {
		// Null only before onCreate sets it.
		if (wakeUpIntent != null){
			AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(wakeUpIntent);
		}
	}
}
