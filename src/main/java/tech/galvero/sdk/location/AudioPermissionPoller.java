/*
 * Polls every 500 ms on the given Handler to see whether the record-audio permission has been
 * answered, and settles the listener stored in the registry under the audio request code. A grant
 * calls onGranted. A change of the rationale flag from its value at construction calls onDenied.
 * Otherwise the runnable posts itself again. Each settlement removes the listener before calling
 * it, so it fires only once. The constructor captures the baseline flag, so the poller has to be
 * built when the request is made.
 */
package tech.galvero.sdk.location;

import android.Manifest;
import android.app.Activity;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

public final class AudioPermissionPoller implements Runnable {
    /**
     * Adds 500 on each run, whatever delay the run was actually posted with, and is never reset.
     */
    public int elapsedMillis;
    public final int requestCode;
    public final LocationPermissionHelper helper;
    public final Activity activity;
    public final String permission;
    public final Handler handler;
    public final PermissionRegistry registry;
    /** The rationale flag when the request was made; only a change of it means a denial. */
    public final boolean rationaleAtRequest;

    public AudioPermissionPoller(PermissionRegistry registry,
                                 LocationPermissionHelper helper,
                                 Activity activity,
                                 Handler handler) {
        this.registry = registry;
        this.requestCode = PermissionRegistry.REQ_CODE_AUDIO;
        this.helper = helper;
        this.activity = activity;
        this.permission = Manifest.permission.RECORD_AUDIO;
        this.handler = handler;
        this.elapsedMillis = 0;
        this.rationaleAtRequest = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    @Override
    public final void run() {
        // The 120th run (120 × 500 ms = 60,000 ms) answers a listener still pending as denied.
        elapsedMillis += 500;
        if (elapsedMillis >= 60_000) {
            // The listener is removed rather than read, so one already settled elsewhere is not
            // answered a second time. No repost follows, so polling ends here.
            PermissionRegistry.PermissionResultListener unanswered = registry.callbacks.remove(requestCode);
            if (unanswered != null) {
                unanswered.onDenied();
            }
            return;
        }
        PermissionRegistry.PermissionResultListener pending = registry.callbacks.get(requestCode);
        // With no listener pending, for example after another path removed it, the poller stops
        // without posting itself again.
        if (pending != null) {
            boolean granted = helper.hasPermission(permission, activity);
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            if (granted) {
                registry.callbacks.remove(requestCode);
                pending.onGranted();
            } else if (rationale != rationaleAtRequest) {
                registry.callbacks.remove(requestCode);
                pending.onDenied();
            } else {
                handler.postDelayed(this, 500);
            }
        }
    }
}
