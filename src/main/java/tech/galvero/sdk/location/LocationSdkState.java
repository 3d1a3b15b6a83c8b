/*
 * Pairs a context with the log manager fetched from the SDK context for that context, once, at
 * construction.
 */
package tech.galvero.sdk.location;

import android.content.Context;

public final class LocationSdkState {
    public static LocationSdkState instance;

    public final Context context;
    public final LogManager logManager;

    /**
     * Building this requires ZaptSDKContext for the context.
     */
    public LocationSdkState(Context context) {
        this.context = context;
        this.logManager = ZaptSDKContext.getInstance(this.context).getLogManager();
    }
}
