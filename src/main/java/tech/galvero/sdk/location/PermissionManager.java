package tech.galvero.sdk.location;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import org.altbeacon.beacon.BeaconManager;

/**
 * Results arrive at the activity's onRequestPermissionsResult with code 1 for fine location or
 * code 2 for background location.
 */
public class PermissionManager {
    private Context context;
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_BACKGROUND_LOCATION = 2;

    public PermissionManager(Context context) {
        this.context = context;
    }

    /**
     * Returns false only when a rationale is due, leaving the explanation and the retry to the
     * caller. True means permissions were already held or a request was launched, not that they
     * were granted.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected boolean requestPermissions(Activity activity) {

        // On S and above, a request for both is made when fine location or BLUETOOTH_SCAN is
        // missing. If both are held, nothing is asked.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                // Only the bluetooth rationale is checked on this path.
                if (activity.shouldShowRequestPermissionRationale(android.Manifest.permission.BLUETOOTH_SCAN)) {
                    //Bluetooth permission request explained
                    return false;
                }

                activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.BLUETOOTH_SCAN}, PERMISSION_REQUEST_FINE_LOCATION);
            }
        }
        else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if(activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (activity.shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.

                    return false;
                }

                activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
            }
        } else {
            if (activity.shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                return false;
            }

            activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
        }

        return true;

    }

    /**
     * Without fine location, asks for fine and background location together (fine alone from R,
     * where the system ignores such a pair), or shows backgroundNotGranted when a rationale is due.
     * With fine location held, background is requested separately only on Q and above; before Q it
     * comes with fine location.
     */
    protected void requestPermissionsBackground( final Activity activity, AlertDialog.Builder backgroundAlertBuilder, AlertDialog.Builder backgroundNotGranted) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if(activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if(!activity.shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                    } else {
                        activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                    }

                } else {
                    //dont have permission for beacons but needs it now
                    if(backgroundNotGranted != null) {
                        backgroundNotGranted.setPositiveButton(android.R.string.ok, null);
                        backgroundNotGranted.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }

                        });
                        backgroundNotGranted.show();
                    }
                }
            }
            else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if(activity.checkSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Should we show an explanation?
                    if( activity.shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        // backgroundAlertBuilder must be non-null on this path. Unlike
                        // backgroundNotGranted, it is not checked.
                        backgroundAlertBuilder.setPositiveButton(android.R.string.ok, null);
                        // The system prompt waits until the explanation dialog is dismissed,
                        // however the user closes it.
                        backgroundAlertBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @TargetApi(23)
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSION_REQUEST_BACKGROUND_LOCATION);
                            }

                        });
                        backgroundAlertBuilder.show();
                    } else {
                        // No explanation to show, tell the user background location is not granted.
                        if(backgroundNotGranted != null) {
                            backgroundNotGranted.setPositiveButton(android.R.string.ok, null);
                            backgroundNotGranted.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }

                            });
                            backgroundNotGranted.show();
                        }
                    }
                }
            }
        }
    }

    //verify if bluetooth is available and enabled, if not shows an alert
    protected void verifyBluetooth(String title, String message, Context context) {

        // A null context falls back to the stored one. The dialog needs a context able to show
        // windows.
        if(context == null) {
            context = this.context;
        }

        try {
            // checkAvailability throws a RuntimeException when the device has no Bluetooth LE
            // support. That case gets a separate fixed-text alert.
            if (!BeaconManager.getInstanceForApplication(this.context).checkAvailability()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title != null ? title : "Bluetooth não está ativado");
                builder.setMessage(message != null ? message :"Habilite o bluetooth para ter a melhor experiência");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
        } catch (RuntimeException e) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Bluetooth não está disponível");
            builder.setMessage("Sem bluetooth não é possível habilitar a localização indoor.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();

        }
    }


    /**
     * Unlike verifyBluetooth, the RuntimeException thrown without Bluetooth LE support propagates
     * to the caller here.
     */
    protected boolean isBluetoothEnabled() {
        return BeaconManager.getInstanceForApplication(this.context).checkAvailability();
    }
}
