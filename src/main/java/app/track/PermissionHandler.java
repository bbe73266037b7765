/*
 * Routes permission request results back to the activity. Request code 0 belongs to the storage
 * request and 1 to the location request, and the matching activity callback runs only when
 * verifyPermissions accepts the grant results.
 */
package app.track;

import android.Manifest;

import com.dorrilin.trackmylocations.MainActivity;

import permissions.dispatcher.PermissionUtils;

public final class PermissionHandler {

    public static final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static final String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    public static void onPermissionResult(MainActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            // A denied request leaves the activity uncalled, and unknown request codes are
            // ignored.
            case 0:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onStoragePermissionGranted();
                }
                break;
            case 1:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onLocationPermissionGranted();
                }
                break;
            default:
                break;
        }
    }
}
