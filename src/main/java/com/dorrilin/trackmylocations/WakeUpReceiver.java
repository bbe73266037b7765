package com.dorrilin.trackmylocations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Target of the service's wake-up alarm: turns the screen on for pref_turn_screen_on_interval
 * seconds, so that the network provider gets its fix.
 */
public class WakeUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int seconds = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_turn_screen_on_interval", "10"));
        Log.d("WakeUpReceiver", "screen on for " + seconds + " s");
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "trackmylocations:wakeup");
        wakeLock.acquire(seconds * 1000L);
    }
}
