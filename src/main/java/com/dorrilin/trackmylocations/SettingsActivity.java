/*
 * Shows the preference screen, keeps the summaries of the tracking interval, screen-on interval
 * and distance unit in step with stored values, and restarts the tracking service when a tracking
 * setting changes while tracking is on. Change listeners are registered in onResume and removed in
 * onPause, so edits are handled only while the screen is in front. The two interval preferences
 * reject any value that does not parse as an integer.
 */
package com.dorrilin.trackmylocations;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity  implements 
                    SharedPreferences.OnSharedPreferenceChangeListener,Preference.OnPreferenceChangeListener{

	
	public final void updateSummary(String key) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		Preference pref;
		
		if (key.equals("pref_tracking_interval")) {
			pref=findPreference(key);		
			// The stored value is formatted into a string resource; the defaults 15 and 10 match
			// the ones the service reads.
			pref.setSummary(getString(R.string.tracking_interval_summary,p.getString(key, "15")));
		} else if (key.equals("pref_turn_screen_on_interval")) {
			pref=findPreference(key);		
			pref.setSummary(getString(R.string.turn_screen_on_interval_summary,p.getString(key, "10")));
		} else if (key.equals("pref_distance_unit")) {
			pref=findPreference(key);
			Resources res = getResources();
			String[] unitNames = res.getStringArray(R.array.distanceUnit);
			
			String[] unitValues = res.getStringArray(R.array.distanceUnitValues);
			String value = null;
			 
			// Maps the stored unit value to its display name by shared index in the two arrays;
			// with no match the summary is set to null.
			for (int i=0;i<unitValues.length;i++) {
				if (p.getString(key, getString(R.string.meter)).equals(unitValues[i])) {
					value = unitNames[i];
					break;
				}
			}
			
			pref.setSummary(value);
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		addPreferencesFromResource(R.xml.preferences);
		updateSummary("pref_tracking_interval");
		updateSummary("pref_turn_screen_on_interval");
		updateSummary("pref_distance_unit");
	}
	
	@Override 
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
			.unregisterOnSharedPreferenceChangeListener(this);
		
		findPreference("pref_tracking_interval").setOnPreferenceChangeListener(null);
		findPreference("pref_turn_screen_on_interval").setOnPreferenceChangeListener(null);
	}


	@Override 
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
			.registerOnSharedPreferenceChangeListener(this);
		
		findPreference("pref_tracking_interval").setOnPreferenceChangeListener(this);
		findPreference("pref_turn_screen_on_interval").setOnPreferenceChangeListener(this);
	}
	

	@Override 
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
		MyApplication app = (MyApplication) getApplicationContext();
		boolean trackingOn = app.isTrackingOn();
		
		updateSummary(key);
		
		// Only settings the service reads at start trigger a stop and start, which reloads the
		// interval and alarm setup; a unit change only refreshes its summary.
		if ((key.equals("pref_tracking_interval") || key.equals("pref_turn_screen_on") || key.equals("pref_turn_screen_on_interval")) && trackingOn) {
			stopService(new Intent(this,TrackMyLocationsService.class));
			startService(new Intent(this,TrackMyLocationsService.class));
		}
	}


	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		try {
			// Parsing only validates; returning false rejects the new value so it is not stored.
			Integer.parseInt((String) newValue);
			
			return true;
		} catch (NumberFormatException e) {
			return false;
		} 
	}

}
