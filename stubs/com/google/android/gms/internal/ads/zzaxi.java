/*
 * Stand-in for the Google Mobile Ads SDK's internal logger (an ad service, not rebuilt here):
 * zzc logs an error with its cause.
 */
package com.google.android.gms.internal.ads;

import android.util.Log;

public class zzaxi {
    public static void zzc(String message, Throwable cause) {
        Log.e("Ads", message, cause);
    }
}
