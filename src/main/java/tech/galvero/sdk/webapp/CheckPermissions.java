/*
 * Exposes read-only permission and hardware checks to page JavaScript. Each method returns a
 * boolean taken from the location helper or from the beacon library.
 */
package tech.galvero.sdk.webapp;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.altbeacon.beacon.BeaconManager;

import tech.galvero.sdk.location.LocationPermissionHelper;

public class CheckPermissions {
    private final Context context;
    private final LocationPermissionHelper permissionManager;

    public CheckPermissions(Context context) {
        this.context = context;
        this.permissionManager = new LocationPermissionHelper(context);
    }

    /**
     * Page JavaScript calls these methods on a WebView background thread, not on the main thread.
     */
    @JavascriptInterface
    public boolean hasAllPermissions() {
        return permissionManager.hasRequiredPermissions(context);
    }

    @JavascriptInterface
    public boolean isLocationEnabled() {
        return LocationPermissionHelper.isLocationEnabled(context);
    }

    @JavascriptInterface
    public boolean isBluetoothEnabled() {
        // Uses the helper's own context rather than this class's, and asks the application-wide
        // beacon manager whether Bluetooth is available.
        return BeaconManager.getInstanceForApplication(permissionManager.context).checkAvailability();
    }
}
