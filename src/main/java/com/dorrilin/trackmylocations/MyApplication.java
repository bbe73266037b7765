package com.dorrilin.trackmylocations;

import a.d.b.b_2;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Log;

import app.track.db.VisitSpan;

/**
 * App-wide tracking state. Fields with a b_2.a setter are read back in onCreate; running and busy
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
		
		// Each key read here must match the key its setter passes to b_2.a. A missing value falls
		// back to a default that goes through the setter.
		Object tmp = b_2.b(this,"trackingMode");
		if (tmp == null) {
			setTrackingMode("OFF");
		} else {
			trackingMode = (String) tmp;
		}
		
		tmp = b_2.b(this,"currentTrackId");
		if (tmp == null) {
			setCurrentTrackId(-1);
		} else {
			// Casts expect Long, Boolean and String for these keys; any other type throws
			// ClassCastException.
			this.currentTrackId = (Long) tmp;
		}
		
		// Has no default, so it stays null when nothing comes back. setContext runs only on a
		// restored object.
		selectedTrackDomain = (VisitSpan) b_2.b(this,"selectedTrackDomain");
		if (selectedTrackDomain != null) selectedTrackDomain.setContext(this);
		
		tmp = b_2.b(this,"mapMode");
		if (tmp == null) {
			setMapMode(true);
		} else {
			this.mapMode = (Boolean) tmp;
		}
		
		tmp = b_2.b(this,"provider");
		if (tmp == null) {
			setProvider("UNKNOWN");
		} else {
			this.provider = (String) tmp;
		}
		
		super.onCreate();
	}


	public void setCurrentTrackId(long tid) {
		this.currentTrackId = tid;
		b_2.a(this , tid, "currentTrackId");
	}


	public void setSelectedTrackDomain(VisitSpan selectedTrackDomain) {
		this.selectedTrackDomain = selectedTrackDomain;
		b_2.a(this,selectedTrackDomain, "selectedTrackDomain");
	}

	public void setProvider(String provider) {
		this.provider = provider;
		b_2.a(this,provider, "provider");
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
		b_2.a(this,trackingMode, "trackingMode");
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public String getProvider() { return this.provider; }

	public void setMapMode(boolean mapMode) { this.mapMode = mapMode; b_2.a(this , mapMode, "mapMode"); }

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
