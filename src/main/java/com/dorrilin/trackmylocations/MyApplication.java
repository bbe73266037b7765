package com.dorrilin.trackmylocations;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Log;

import app.track.db.VisitSpan;
import app.util.AppUtils;

/**
 * App-wide tracking state. Fields with an AppUtils.storeValue setter are read back in onCreate; running and busy
 * start false on every process start.
 */
public class MyApplication extends Application {
	public String trackingMode; //OFF - tracking stopped., ON - tracking started but not receiving locations yet., UPDATE - receiving
	public boolean running;
	public long currentTrackId;
	public VisitSpan selectedTrackDomain;
	public boolean mapMode;
	public String provider; //current provider (gps, network or UNKNOWN)
	public boolean busy;
	
	@Override
	public void onCreate() {
		String CHANNEL_ID;
		
		Log.d("MyApplication","invoke onCreate()");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel, only available on API 26+
			CHANNEL_ID="com.dorrilin.trackmylocations";
			CharSequence name = getString(R.string.channel_name);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			
			// Register the channel with the system
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
		
		running = false;
		busy = false;
		
		// Each key read here must match the key its setter passes to AppUtils.storeValue. A missing value falls
		// back to a default that goes through the setter.
		Object tmp = AppUtils.readValue(this,"trackingMode");
		if (tmp == null) {
			setTrackingMode("OFF");
		} else {
			trackingMode = (String) tmp;
		}
		
		tmp = AppUtils.readValue(this,"currentTrackId");
		if (tmp == null) {
			setCurrentTrackId(-1);
		} else {
			// Casts expect Long, Boolean and String for these keys; any other type throws
			// ClassCastException.
			this.currentTrackId = (Long) tmp;
		}
		
		// Has no default, so it stays null when nothing comes back. setContext runs only on a
		// restored object.
		selectedTrackDomain = (VisitSpan) AppUtils.readValue(this,"selectedTrackDomain");
		if (selectedTrackDomain != null) selectedTrackDomain.setContext(this);
		
		tmp = AppUtils.readValue(this,"mapMode");
		if (tmp == null) {
			setMapMode(true);
		} else {
			this.mapMode = (Boolean) tmp;
		}
		
		tmp = AppUtils.readValue(this,"provider");
		if (tmp == null) {
			setProvider("UNKNOWN");
		} else {
			this.provider = (String) tmp;
		}
		
		super.onCreate();
	}


	public void setCurrentTrackId(long tid) {
		this.currentTrackId = tid;
		AppUtils.storeValue(this , tid, "currentTrackId");
	}


	public void setSelectedTrackDomain(VisitSpan selectedTrackDomain) {
		this.selectedTrackDomain = selectedTrackDomain;
		AppUtils.storeValue(this,selectedTrackDomain, "selectedTrackDomain");
	}

	public void setProvider(String provider) {
		this.provider = provider;
		AppUtils.storeValue(this,provider, "provider");
	}

	public void setBusy(boolean busy) { this.busy = busy; }

	/**
	 * Idle only when not running and the tracking mode is "OFF".
	 */
	public boolean isIdle() {
		return !running && !isTrackingOn();
	}

	public long getCurrentTrackId() {
		return currentTrackId;
	}

	public void setTrackingMode(String trackingMode) {
		this.trackingMode = trackingMode;
		AppUtils.storeValue(this,trackingMode, "trackingMode");
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public String getProvider() { return this.provider; }

	public void setMapMode(boolean mapMode) { this.mapMode = mapMode; AppUtils.storeValue(this , mapMode, "mapMode"); }

	public VisitSpan getSelectedTrackDomain() {
		return selectedTrackDomain;
	}

	public String getTrackingMode() {
		return trackingMode;
	}

	public boolean isBusy() { return busy; }

	public boolean isRunning() {
		return running;
	}

	public boolean isMapMode() {
		return mapMode;
	}

	/**
	 * Any mode other than exactly "OFF" counts as on, null included.
	 */
	public boolean isTrackingOn() {
		return !"OFF".equals(getTrackingMode());
	}


}
