/*
 * Checks the settings screen against the shared application state. open reaches SettingsActivity
 * through the main activity's overflow menu, and each test then reads preference summaries, change
 * listeners or map markers. A value written straight into the default SharedPreferences reaches
 * the open activity. So summaries and service restarts are checked without touching any view. The
 * tracking mode set on app decides whether a change must restart TrackMyLocationsService.
 */
package com.dorrilin.trackmylocations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends AppTestBase {

    /**
     * Opens settings the way a user does: overflow item 1 of a freshly launched main activity must
     * start SettingsActivity for a result. That same intent is then replayed into a
     * Robolectric-built SettingsActivity. If the menu order changes, the class-name check fails
     * before any preference is read.
     */
    SettingsActivity open() {
        MainActivity main = launch();
        MainActivityTest.overflow(main, 1);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void showsSummariesAndRestartsARunningServiceOnChange() {
        SettingsActivity settings = open();
        // Summaries start from the defaults 15 and 10, formatted into their string resources, and
        // from Meters for the distance unit.
        assertEquals(app.getString(R.string.tracking_interval_summary, "15"),
                settings.findPreference("pref_tracking_interval").getSummary());
        assertEquals(app.getString(R.string.turn_screen_on_interval_summary, "10"),
                settings.findPreference("pref_turn_screen_on_interval").getSummary());
        assertEquals("Meters", settings.findPreference("pref_distance_unit").getSummary());

        // With mode UPDATE the service counts as running, so a change to a setting it reads must
        // queue one stop and then one start of TrackMyLocationsService.
        app.setTrackingMode("UPDATE");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes at once, so the new summary and the restart can be checked on the very
        // next lines.
        preferences.edit().putString("pref_tracking_interval", "20").commit();
        assertEquals(app.getString(R.string.tracking_interval_summary, "20"),
                settings.findPreference("pref_tracking_interval").getSummary());
        assertEquals(TrackMyLocationsService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(TrackMyLocationsService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // a setting that the service does not read restarts nothing, nor does any change when off
        preferences.edit().putBoolean("pref_draw_lines", false).commit();
        // OFF is set between the two writes, so the second change is made while tracking is off.
        app.setTrackingMode("OFF");
        preferences.edit().putBoolean("pref_turn_screen_on", true).commit();
        // The queue is empty because the only stop, from the interval change, was already taken on
        // the earlier line.
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void intervalsMustBeWholeNumbers() {
        SettingsActivity settings = open();
        // Both interval keys are held to the same rule by their change listeners.
        for (String key : new String[]{"pref_tracking_interval", "pref_turn_screen_on_interval"}) {
            Preference preference = settings.findPreference(key);
            Preference.OnPreferenceChangeListener check = preference.getOnPreferenceChangeListener();
            // The listener's return value decides whether the value is stored: a word and a
            // decimal are refused, and the whole number 30 is accepted.
            assertFalse(check.onPreferenceChange(preference, "ten"));
            assertFalse(check.onPreferenceChange(preference, "1.5"));
            assertTrue(check.onPreferenceChange(preference, "30"));
        }
    }

    @Test
    public void distanceUnitChangesSummaryAndShownDistances() {
        SettingsActivity settings = open();
        // The stored value is the foot string resource, while the summary must read Feet.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_distance_unit", app.getString(R.string.foot)).commit();
        assertEquals("Feet", settings.findPreference("pref_distance_unit").getSummary());

        // A fix with accuracy 5 must show as 16 ft in the first marker's snippet, because 5 m
        // divided by 0.3048 m per foot gives about 16.4, shown in whole feet.
        long id = track(1000, 2000L);
        fix(id, 1500, 48100000, 11500000, 5f);
        MainActivity main = launch();
        assertTrue(main.markers.get(0).getSnippet().startsWith(app.getString(R.string.accuracy) + " 16 ft"));
    }
}
