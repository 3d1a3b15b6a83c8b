package tech.galvero.sdk.location;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Follows the app's activities: ZaptSDK.isRunningInBackground is true while no activity is
 * started. When the app comes back to the foreground, init() runs, which starts the SDK if
 * permissions were granted while it was in the background.
 */
public class ZaptBackgroundManager implements Application.ActivityLifecycleCallbacks {
    private final Context context;
    private int startedActivities = 0;

    public ZaptBackgroundManager(Context context) {
        this.context = context;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        ZaptSDK zaptSDK = ZaptSDK.getInstance(context);
        if (zaptSDK.isRunningInBackground) {
            zaptSDK.isRunningInBackground = false;
            zaptSDK.init();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // An activity started before this manager was created is not counted, so the count stops
        // at zero.
        startedActivities = Math.max(0, startedActivities - 1);
        if (startedActivities == 0) {
            ZaptSDK.getInstance(context).isRunningInBackground = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
