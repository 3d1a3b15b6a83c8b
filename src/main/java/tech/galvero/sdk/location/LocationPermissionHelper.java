/*
 * Checks and requests the runtime permissions that beacon scanning needs, choosing them by API
 * level and by the scan mode and location permission type in the shared SDK options.
 * requestRequiredPermissions asks for the foreground permissions.
 * maybeShowBackgroundLocationDialog deals with location on API 23–30, including background
 * location from API 29. hasRequiredPermissions is the check used by the request path and by
 * PermissionPoller. Requests go through Activity.requestPermissions with codes from
 * PermissionRequestCodes, so results arrive in the activity's permission callback. Where the
 * system would show a rationale, no request is made.
 */
package tech.galvero.sdk.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;

import tech.galvero.sdk.constants.PermissionRequestCodes;

public final class LocationPermissionHelper {
    /**
     * Used only to read the SDK options and to get the BeaconManager; permission checks and
     * dialogs use the Context or Activity passed to each method.
     */
    public final Context context;

    public LocationPermissionHelper(Context context) {
        this.context = context;
    }

    /**
     * Shows a dialog only when checkAvailability reports Bluetooth off, using the caller's title
     * and body or a default for each one that is null. A null dialogContext falls back to the
     * helper's own context.
     */
    public final void showBluetoothDisabledDialog(final Context dialogContext, final String title, final String body) {
        Context contextForDialog = dialogContext != null ? dialogContext : this.context;
        try {
            final BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this.context);
            if (!beaconManager.checkAvailability()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(contextForDialog);
                builder.setTitle(title != null ? title : "Bluetooth não está ativado");
                builder.setMessage(body != null ? body : "Habilite o bluetooth para ter a melhor experiência");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
        } catch (RuntimeException ignored) {
            AlertDialog.Builder builder = new AlertDialog.Builder(contextForDialog);
            builder.setTitle("Bluetooth não está disponível");
            builder.setMessage("Sem bluetooth não é possível habilitar a localização indoor.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    /**
     * Returns true when nothing is missing or a request was sent. Returns false only when the
     * system would show a rationale for a needed permission; in that case nothing is requested and
     * the explanation is left to the caller.
     */
    public final boolean requestRequiredPermissions(Activity activity) {
        if (hasRequiredPermissions(activity)) {
            return true;
        }
        // From API 31, each missing Bluetooth permission is added to the request, and location
        // joins them only in LOCATION or HYBRID mode. Example: in LOCATION mode with
        // BLUETOOTH_SCAN missing, BLUETOOTH_CONNECT granted, no location grant and type COARSE,
        // the request is BLUETOOTH_SCAN plus ACCESS_COARSE_LOCATION.
        if (Build.VERSION.SDK_INT >= 31) {
            BeaconScanMode mode = ZaptSDKContext.getInstance(context).getOptions().getBeaconScanMode();
            List<String> permissions = new ArrayList<>();
            if (!hasPermission(Manifest.permission.BLUETOOTH_SCAN, activity)) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (!hasPermission(Manifest.permission.BLUETOOTH_CONNECT, activity)) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            if (mode == BeaconScanMode.LOCATION || mode == BeaconScanMode.HYBRID) {
                // Either location grant counts as present, so a coarse grant is not upgraded to
                // fine here.
                boolean hasLocation = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, activity)
                        || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, activity);
                if (!hasLocation) {
                    LocationPermissionType permissionType = ZaptSDKContext.getInstance(context).getOptions().getLocationPermissionType();
                    String locationPermission = permissionType == LocationPermissionType.FINE
                            ? Manifest.permission.ACCESS_FINE_LOCATION
                            : Manifest.permission.ACCESS_COARSE_LOCATION;
                    permissions.add(locationPermission);
                }
            }
            if (permissions.isEmpty()) {
                return true;
            }
            // A single permission needing a rationale cancels the whole request, so none of the
            // list is asked for.
            boolean shouldShowRationale = false;
            for (String permission : permissions) {
                if (activity.shouldShowRequestPermissionRationale(permission)) {
                    shouldShowRationale = true;
                    break;
                }
            }
            if (shouldShowRationale) {
                return false;
            }
            // Every permission in the list, location included, goes out under the Bluetooth-scan
            // request code.
            activity.requestPermissions(permissions.toArray(new String[0]), PermissionRequestCodes.PERMISSION_REQUEST_BLUETOOTH_SCAN);
            return true;
        }
        // Below API 31 only the one location permission named by the options type is checked and
        // requested, under the fine-location request code whatever that type is.
        if (Build.VERSION.SDK_INT >= 23) {
            LocationPermissionType permissionType = ZaptSDKContext.getInstance(context).getOptions().getLocationPermissionType();
            String permissionToRequest = permissionType == LocationPermissionType.FINE
                    ? Manifest.permission.ACCESS_FINE_LOCATION
                    : Manifest.permission.ACCESS_COARSE_LOCATION;
            if (hasPermission(permissionToRequest, activity)) {
                return true;
            }
            if (activity.shouldShowRequestPermissionRationale(permissionToRequest)) {
                return false;
            }
            activity.requestPermissions(new String[]{permissionToRequest}, PermissionRequestCodes.PERMISSION_REQUEST_FINE_LOCATION);
            return true;
        } else {
            LocationPermissionType permissionType = ZaptSDKContext.getInstance(context).getOptions().getLocationPermissionType();
            String permissionToRequest = permissionType == LocationPermissionType.FINE
                    ? Manifest.permission.ACCESS_FINE_LOCATION
                    : Manifest.permission.ACCESS_COARSE_LOCATION;
            if (hasPermission(permissionToRequest, activity)) {
                return true;
            }
            if (activity.shouldShowRequestPermissionRationale(permissionToRequest)) {
                return false;
            }
            activity.requestPermissions(new String[]{permissionToRequest}, PermissionRequestCodes.PERMISSION_REQUEST_FINE_LOCATION);
            return true;
        }
    }

    /**
     * Works only on API 23–30 and when the mode is not BLUETOOTH_ONLY. If foreground location is
     * missing, it requests it, or shows fallbackBuilder when a rationale is due. If foreground
     * location is granted on API 29–30 and background location is not, it shows builder and
     * requests background location when that dialog is dismissed, or shows fallbackBuilder with no
     * request when no rationale is due. builder must be non-null for that path, while a null
     * fallbackBuilder just skips its dialog.
     */
    public final void maybeShowBackgroundLocationDialog(
            final Activity activity,
            final AlertDialog.Builder builder,
            final AlertDialog.Builder fallbackBuilder
    ) {
        BeaconScanMode mode = ZaptSDKContext.getInstance(context).getOptions().getBeaconScanMode();
        if (mode == BeaconScanMode.BLUETOOTH_ONLY) {
            return;
        }
        // Nothing is shown or requested from API 31 on, nor below API 23, where permissions are
        // granted at install time.
        if (Build.VERSION.SDK_INT >= 31) {
            return;
        }
        if (Build.VERSION.SDK_INT < 23) return;
        LocationPermissionType permissionType = ZaptSDKContext.getInstance(context).getOptions().getLocationPermissionType();
        String permissionToRequest = permissionType == LocationPermissionType.FINE
                ? Manifest.permission.ACCESS_FINE_LOCATION
                : Manifest.permission.ACCESS_COARSE_LOCATION;
        // If foreground location is missing, it is requested together with
        // ACCESS_BACKGROUND_LOCATION under code 1, and alone on API 30, where the system ignores
        // such a pair.
        if (activity.checkSelfPermission(permissionToRequest) != PackageManager.PERMISSION_GRANTED) {
            // Derives the permission from the options type a second time, which gives the same
            // choice as above unless the options change between the two reads.
            if (ZaptSDKContext.getInstance(context).getOptions().getLocationPermissionType() == LocationPermissionType.FINE) {
                permissionToRequest = Manifest.permission.ACCESS_FINE_LOCATION;
            } else {
                permissionToRequest = Manifest.permission.ACCESS_COARSE_LOCATION;
            }
            if (activity.shouldShowRequestPermissionRationale(permissionToRequest)) {
                if (fallbackBuilder != null) {
                    fallbackBuilder.setPositiveButton(android.R.string.ok, null);
                    // The empty dismiss listener means closing this dialog makes no request. It
                    // also replaces any dismiss listener the caller had set on this builder.
                    fallbackBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {}
                    });
                    fallbackBuilder.show();
                }
            } else {
                activity.requestPermissions(Build.VERSION.SDK_INT >= 30 ? new String[]{permissionToRequest} : new String[]{
                        permissionToRequest,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                }, PermissionRequestCodes.PERMISSION_REQUEST_FINE_LOCATION);
            }
        } else if (Build.VERSION.SDK_INT >= 29) {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The background request is made only after the user closes the
                            // rationale dialog, and it uses its own request code.
                            activity.requestPermissions(new String[]{
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            }, PermissionRequestCodes.PERMISSION_REQUEST_BACKGROUND_LOCATION);
                        }
                    });
                    builder.show();
                } else {
                    if (fallbackBuilder != null) {
                        fallbackBuilder.setPositiveButton(android.R.string.ok, null);
                        fallbackBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {}
                        });
                        fallbackBuilder.show();
                    }
                }
            }
        }
    }

    /**
     * Reads the options through the helper's context but checks grants against the argument. On
     * API 31+ only BLUETOOTH_SCAN is needed, plus either location grant in LOCATION mode; HYBRID
     * and BLUETOOTH_ONLY need no location here. On API 23–30 either location permission is enough.
     * Below API 23 it returns true.
     */
    public final boolean hasRequiredPermissions(Context context) {
        BeaconScanMode mode = ZaptSDKContext.getInstance(this.context).getOptions().getBeaconScanMode();
        if (Build.VERSION.SDK_INT >= 31) {
            if (!hasPermission(Manifest.permission.BLUETOOTH_SCAN, context)) {
                return false;
            }
            if (mode == BeaconScanMode.LOCATION) {
                return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, context)
                        || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context);
            }
            return true;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, context)
                    || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context);
        }
        return true;
    }

    public static boolean hasPermission(String permission, Context context) {
        // Only PERMISSION_GRANTED gives true, so a denied permission and one never asked for both
        // give false. The check has no rationale or request side effects.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reports whether location is switched on, not whether it is permitted. From API 28 it uses
     * the system-wide setting; before that it is true when the GPS or network provider is enabled.
     * A missing LocationManager, or any exception from a provider check, gives false.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        } else {
            try {
                boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (gpsEnabled) return true;

                boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (networkEnabled) return true;

            } catch (Exception ignored) {
                return false;
            }
            return false;
        }
    }
}
