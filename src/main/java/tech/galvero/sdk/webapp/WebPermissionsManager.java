/*
 * Requests Android runtime permissions one at a time and reports each outcome to a callback keyed
 * by request code. requestPermission stores the callback, starts the system request and begins
 * polling. Whichever of the poll or handlePermissionResult sees the outcome first removes the
 * callback and then invokes it, so the other then finds nothing for that code. A newer request
 * under the same code answers the older callback as denied before replacing it.
 */
package tech.galvero.sdk.webapp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

public class WebPermissionsManager {

    public interface PermissionCallback {
        void onGranted();
        void onDenied();
    }

    private final int TTL_WAIT_PERMISSION = 60000;
    /**
     * Pending callbacks by request code; each entry is removed or replaced before its callback is
     * invoked, so a callback fires once per path.
     */
    private final Map<Integer, PermissionCallback> callbacks = new HashMap<>();

    public boolean hasPermission(Context context, String permission) {
        int statusCode = ContextCompat.checkSelfPermission(context, permission);
        return statusCode == PackageManager.PERMISSION_GRANTED;
    }

    public boolean shouldPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Results reach the callback from handlePermissionResult, which the activity's permission
     * result handler should forward to with the same code, or from the polling started below.
     */
    public void requestPermission(Activity activity, int requestCode, String permission, PermissionCallback callback) {
        PermissionCallback currentCallback = callbacks.get(requestCode);
        // A request already pending under this code is answered as denied, so its caller is not
        // left waiting once the map entry is overwritten.
        if (currentCallback != null) {
            currentCallback.onDenied();
        }

        callbacks.put(requestCode, callback);

        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);

        startCheckPermissionInterval(activity, requestCode, permission);
    }

    /**
     * Polls every 500 ms on the main thread. It stops once the callback is gone, when a result is
     * known, or when the 120th tick reaches 60000 ms, which answers a callback still pending as
     * denied.
     */
    private void startCheckPermissionInterval(Activity activity, int requestCode, String permission) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable runnable = new Runnable() {
            int elapsedTime = 0;
            // Read when the runnable is built, just after the request is sent, as the baseline
            // each later poll compares against.
            final boolean rationaleAtRequest = shouldPermissionRationale(activity, permission);

            @Override
            public void run() {
                // The first run comes 500 ms after the request, so elapsedTime tracks the total
                // wait; the timeout check runs before the callback lookup so a pending callback is
                // answered exactly once.
                elapsedTime += 500;
                if (elapsedTime >= TTL_WAIT_PERMISSION) {
                    PermissionCallback unanswered = callbacks.remove(requestCode);
                    if (unanswered != null) {
                        unanswered.onDenied();
                    }
                    return;
                }

                PermissionCallback permissionCallback = callbacks.get(requestCode);

                // No callback means the result was already delivered or timed out, so polling ends
                // without rescheduling.
                if (permissionCallback == null) {
                    return;
                }

                boolean hasPermission = hasPermission(activity, permission);
                // Rationale changes only with a denial (set by the first, cleared by a final one),
                // so a change counts as denied. Otherwise the dialog may still be open and polling
                // continues.
                boolean shouldPermissionRationale = shouldPermissionRationale(activity, permission);

                if (hasPermission) {
                    callbacks.remove(requestCode);
                    permissionCallback.onGranted();
                } else if(shouldPermissionRationale != rationaleAtRequest) {
                    callbacks.remove(requestCode);
                    permissionCallback.onDenied();
                } else {
                    handler.postDelayed(this, 500);
                }
            }
        };
        handler.postDelayed(runnable, 500);
    }

    public void handlePermissionResult(int requestCode, int[] grantResults) {
        PermissionCallback callback = callbacks.get(requestCode);
        if (callback != null) {
            callbacks.remove(requestCode);

            // An empty grantResults array counts as denied; only the first entry is read because
            // each request here asks for one permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback.onGranted();
            } else {
                callback.onDenied();
            }
        }
    }
}
