package tech.galvero.sdk.location;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Follows the app's activities: ZaptSDK.isRunningInBackground turns true when an activity stops
 * and no activity that this manager saw start is still started. When the app comes back to the
 * foreground, init() runs, which starts the SDK if permissions were granted while it was in the
 * background.
 */
public class ZaptBackgroundManager implements Application.ActivityLifecycleCallbacks {
    private final Context context;
    private final Set<Activity> startedActivities = new HashSet<>();

    public ZaptBackgroundManager(Context context) {
        this.context = context;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities.add(activity);
        ZaptSDK zaptSDK = ZaptSDK.getInstance(context);
        if (zaptSDK.isRunningInBackground) {
            zaptSDK.isRunningInBackground = false;
            zaptSDK.init();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities.remove(activity);
        if (startedActivities.isEmpty()) {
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
