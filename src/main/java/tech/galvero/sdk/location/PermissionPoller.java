/*
 * Polls every 500 ms on the given Handler until hasRequiredPermissions reports the scanning
 * permissions granted, then calls onGranted once and stops posting itself. There is no timeout and
 * onDenied is never called, so polling continues while permissions stay missing, unless the caller
 * removes the runnable from the Handler.
 */
package tech.galvero.sdk.location;

import android.content.Context;
import android.os.Handler;

public final class PermissionPoller implements Runnable {

    public final LocationPermissionHelper helper;
    public final Context context;
    public final PermissionRegistry.PermissionResultListener callback;
    public final Handler handler;

    public PermissionPoller(LocationPermissionHelper helper,
                            Context context,
                            PermissionRegistry.PermissionResultListener callback,
                            Handler handler) {
        this.helper = helper;
        this.context = context;
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public final void run() {
        boolean hasPermissions = helper.hasRequiredPermissions(context);
        if (hasPermissions) {
            callback.onGranted();
        } else {
            handler.postDelayed(this, 500);
        }
    }
}
