/*
 * Lets page JavaScript open system settings screens for this app, for Bluetooth or for location.
 * Each method returns whether some screen was launched. The permission, Bluetooth and location
 * methods first try a specific settings screen and fall back to a broader one when it cannot
 * start. A false result therefore means no screen opened and the page must guide the user another
 * way.
 */
package tech.galvero.sdk.webapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

public class ZaptAppSettingsBridge {
    private final Context context;

    public ZaptAppSettingsBridge(Context context) {
        // Holds the application context, not an activity, so every launch must add
        // FLAG_ACTIVITY_NEW_TASK, which starting an activity from a non-activity context requires.
        this.context = context.getApplicationContext();
    }

    private boolean openAppDetailsSettings() {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI naming this app selects this app's details page.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @JavascriptInterface
    public boolean openAppPermissionsSettings() {
        // Any failure to start this screen, not only a missing handler, falls back to the app
        // details page, so true means one of the two screens opened.
        final Intent intent = new Intent("android.settings.APP_PERMISSION_SETTINGS");
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.putExtra(Intent.EXTRA_PACKAGE_NAME, context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception ignored) {
            return openAppDetailsSettings();
        }
    }

    @JavascriptInterface
    public boolean openAppSettings() {
        return openAppDetailsSettings();
    }

    @JavascriptInterface
    public boolean openBluetoothSettings() {
        final Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            final Intent wireless = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            wireless.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(wireless);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    @JavascriptInterface
    public boolean openLocationSettings() {
        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // Fall back to wireless settings if location settings are not available
            final Intent wireless = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            wireless.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(wireless);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        } catch (Exception ignored) {
            return false;
        }
    }
}
