/*
 * Checks whether the Bluetooth adapter is on and restarts it by disabling it and then polling
 * every 2000 ms on a Handler until it reports off, then enabling it again. The static restarted
 * flag links restart and tryToTurnBluetoothOn: it is set before disabling and cleared once enable
 * has been issued, and polling only runs while it is set.
 */
package tech.galvero.sdk.location;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

public class BluetoothManager {
    private static final String TAG = "tech.galvero.sdk.BluetoothManager";
    /**
     * True between a restart request and the enable call; it gates tryToTurnBluetoothOn.
     */
    private static boolean restarted = false;

    public static boolean isEnabled(Context context) {
        android.bluetooth.BluetoothManager bluetoothManager = ((android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE));
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        // A device without an adapter counts as disabled.
        return adapter != null && adapter.isEnabled();
    }

    public static void restart(Context context) {

        android.bluetooth.BluetoothManager manager = ((android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE));
        LogManager log = ZaptSDKContext.getInstance(context).getLogManager();

        if (manager == null) {
            throw new NullPointerException("Cannot get BluetoothManager");
        }

        BluetoothAdapter bluetoothAdapter = manager.getAdapter();
        // The no-argument Handler binds to the calling thread's Looper, so restart must be called
        // from a thread that has one.
        final Handler handler = new Handler();
        log.d(TAG, "Restarting bluetooth");
        log.d(TAG, "Turning Bluetooth off.");
        if (bluetoothAdapter != null) {
            restarted = true;
            bluetoothAdapter.disable();
            tryToTurnBluetoothOn(handler, bluetoothAdapter);
        } else {
            // With no adapter, restarted stays unchanged and no polling is scheduled.
            log.w(TAG, "Cannot restart bluetooth.  Manager is null.");
        }
    }

    /**
     * Checks 2000 ms later: if the adapter is off it is enabled. If it still reports enabled, the
     * check is posted again.
     */
    public static void tryToTurnBluetoothOn(Handler handler, BluetoothAdapter bluetoothAdapter) {
        // When no restart is pending, nothing is posted, so calling this directly has no effect.
        if (restarted) {
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if ((bluetoothAdapter != null) && (!bluetoothAdapter.isEnabled())) {
                        bluetoothAdapter.enable();
                        // Clearing the flag ends the polling chain after a single enable.
                        restarted = false;
                    } else {
                        if (bluetoothAdapter != null) {
                            tryToTurnBluetoothOn(handler, bluetoothAdapter);
                        }
                    }
                }
            }, 2000);
        }
    }
}
