/*
 * Runs the example app's full path in one test method. Setup takes the activity through creation,
 * where it starts the SDK and requests permissions. The test then grants exactly what was
 * requested, passes the answer back through the activity and lets the main looper run. Next it
 * hands one beacon to every ranging notifier and takes the activity down. The final asserts check
 * three things: the page loaded the SDK's map link carrying the place id, and after onDestroy the
 * SDK is no longer initialized and ranges no region.
 */
package tech.galvero.sdk.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.Collections;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import tech.galvero.sdk.location.SdkTestSupport;
import tech.galvero.sdk.location.ZaptSDK;

/**
 * Starts ExampleActivity under Robolectric as a user would: it asks for permissions, the user
 * grants them, a beacon comes in, and the activity closes. Prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleTest {

    @Test
    public void runTheExample() {
        // reset has to run first, so the SDK singletons are rebuilt with this test's Application
        // and not one left by an earlier test.
        Application app = SdkTestSupport.reset();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        ZaptSDK sdk = ZaptSDK.getInstance(app);

        // The shadow records the last request, so the test grants whatever the activity asked for
        // and not a fixed list.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Permissions asked: " + Arrays.toString(asked.requestedPermissions));
        // Granting on the shadow changes what permission checks return, while the results array
        // only reports the answer to the callback, so both are needed.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        // Lets the main looper run 500 ms of posted work, so whatever the SDK schedules after the
        // permission result is done before its state is read.
        SdkTestSupport.advance(500);

        String loaded = shadowOf(activity.webView).getLastLoadedUrl();
        System.out.println("Map link loaded: " + loaded);
        System.out.println("SDK initialized once the permissions were granted: " + sdk.isInitialized());

        Beacon beacon = new Beacon.Builder().setId1("0428c59e-25b7-4e9d-b3cd-d126a46e6e9d").setId2("1").setId3("7")
                .setRunningAverageRssi(-62).setTxPower(-59).setBluetoothAddress("00:11:22:33:44:55").build();
        BeaconManager manager = BeaconManager.getInstanceForApplication(app);
        // The SDK must be ranging at least one region by now; iterator().next() throws if none was
        // started.
        Region region = manager.getRangedRegions().iterator().next();
        for (RangeNotifier notifier : manager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
        }

        // Going through pause and stop before destroy keeps the real lifecycle order, so
        // onDestroy, which stops the SDK, runs last.
        controller.pause().stop().destroy();
        System.out.println("SDK initialized after onDestroy: " + sdk.isInitialized());

        assertEquals(sdk.getMapLink(), loaded);
        assertTrue(loaded.contains("placeId=" + ExampleActivity.PLACE_ID));
        assertFalse(sdk.isInitialized());
        assertTrue(manager.getRangedRegions().isEmpty());
    }
}
