package tech.galvero.sdk.location;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.provider.Settings;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.android.volley.Request;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.BeaconService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each Robolectric test has a new Application, while the SDK keeps static instances built with
 * the first context: reset() drops them. Also reads the requests handed to Volley.
 */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    public static Application reset() {
        clear(ZaptSDK.class, "INSTANCE");
        clear(ZaptSDKContext.class, "INSTANCE");
        clear(ZaptSDKOptions.class, "INSTANCE");
        clear(ZaptUserInfo.class, "INSTANCE");
        clear(BeaconSyncRangeNotifier.class, "instance");
        clear(RangingManager.class, "INSTANCE");
        clear(BeaconManager.class, "sInstance");
        HttpService.instance = null;
        BeaconSyncMonitoringNotifier.instance = null;
        LocationSdkState.instance = null;
        ZaptBeaconConsumer.started = false;
        BeaconConsumer.running = false;
        Application app = RuntimeEnvironment.getApplication();
        // The device has Bluetooth LE (AltBeacon's bind() does nothing without it) and an ANDROID_ID.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        // The foreground-service mode binds to AltBeacon's BeaconService: a messenger that takes its
        // messages stands in for the service process.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        // Requests stay in the stopped queue, where the tests read them; none reaches a network. A
        // dispatcher still loading its classes may miss stop()'s interrupt, so it is repeated.
        ZaptSDKContext.getInstance(app).getHttpService().requestQueue.stop();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (int i = 0; i < 100 && thread.isAlive()
                    && (thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher); i++) {
                thread.interrupt();
                try {
                    thread.join(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return app;
    }

    /** Grants the permissions that the LOCATION scan mode needs. */
    public static void grantScanPermissions(Application app) {
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Runs what the main looper has due within the given time. */
    public static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The requests handed to Volley's queue so far, oldest first. */
    public static List<Request<?>> requests() {
        List<Request<?>> list = new ArrayList<>();
        // A filter that answers false cancels nothing: it only sees each request in the queue.
        HttpService.instance.requestQueue.cancelAll(request -> list.add(request) && false);
        list.sort((a, b) -> Integer.compare(a.getSequence(), b.getSequence()));
        return list;
    }

    public static String body(Request<?> request) {
        try {
            return new String(request.getBody(), "UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
