/*
 * Robolectric tests drive the ZaptSDK singleton through its public calls and check what follows:
 * the shared BeaconManager, the queued HTTP requests, the permission requests an Activity records
 * and the dialogs shown. Each test starts from SdkTestSupport.reset(), which hands back the
 * application, and then fetches the SDK, its options and the beacon manager for that application.
 * Work the SDK posts, such as waiting for scan permissions before it starts, runs when a test
 * calls SdkTestSupport.advance. Tests that change Build.VERSION.SDK_INT rely on the @After hook to
 * write the captured level back.
 */
package tech.galvero.sdk.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ZaptSDKTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;

    private Application app;
    private ZaptSDK sdk;
    private ZaptSDKOptions options;
    private BeaconManager manager;
    /**
     * Read when JUnit builds the test instance, before any test body runs, so it holds the level
     * the runner started with; restoreSdkInt writes this value back.
     */
    private final int sdkInt = Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        // reset() comes first because getInstance and the BeaconManager lookup below are keyed on
        // the application it returns.
        app = SdkTestSupport.reset();
        sdk = ZaptSDK.getInstance(app);
        options = sdk.getSdkContext().getOptions();
        manager = BeaconManager.getInstanceForApplication(app);
    }

    @After
    public void restoreSdkInt() {
        // SDK_INT is a static field written by reflection. Without this step, a lowered level such
        // as 29 or 30 would stay in force for later tests in the same process.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
    }

    /**
     * Permissions are granted before initialize, and 500 ms are advanced afterwards, so the SDK's
     * pending start has run by the time the consumer is read back.
     */
    private ZaptBeaconConsumer startSdk() {
        SdkTestSupport.grantScanPermissions(app);
        sdk.initialize("place-1");
        SdkTestSupport.advance(500);
        return consumer();
    }

    /**
     * The consumer is a private field of ZaptSDK, so it is read by reflection. Any reflective
     * failure becomes an AssertionError, which fails the test without making every caller declare
     * a checked exception.
     */
    private ZaptBeaconConsumer consumer() {
        try {
            Field field = ZaptSDK.class.getDeclaredField("monitoringConsumer");
            field.setAccessible(true);
            return (ZaptBeaconConsumer) field.get(sdk);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * setup() takes the activity through create, start and resume. Tests build a new activity
     * whenever they need the last recorded permission request to start out empty.
     */
    private Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Returns null when the activity has recorded no request, and tests use that null to show that
     * nothing was asked.
     */
    private static ShadowActivity.PermissionsRequest lastRequest(Activity activity) {
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void initializeSendsInitRequestAndStartsOncePermissionsHold() throws Exception {
        // initialize sends its request at once, even though no scan permission has been granted
        // yet.
        sdk.initialize("place-1");
        Request<?> request = SdkTestSupport.requests().get(0);
        assertEquals("https://functions.mapsdk.example/initializeSDK", request.getUrl());
        assertEquals(Request.Method.POST, request.getMethod());
        // The body is a JSON array, and the fields sit in its first element.
        JSONObject body = new JSONArray(SdkTestSupport.body(request)).getJSONObject(0);
        assertEquals("sdk", body.getString("context"));
        assertEquals("place-1", body.getString("visitable"));
        assertEquals(sdk.getSdkContext().getUserInfo().getUserId(), body.getString("userId"));
        assertEquals(sdk.getSdkContext().getUserInfo().getDeviceId(), body.getString("deviceId"));
        assertTrue(body.getLong("timestamp") > 0);

        // With no permissions, 500 ms pass without a start. After the grant, another 500 ms are
        // enough, so initialize waits for the permissions rather than giving up.
        SdkTestSupport.advance(500);
        assertFalse(sdk.isInitialized());
        SdkTestSupport.grantScanPermissions(app);
        SdkTestSupport.advance(500);
        assertTrue(sdk.isInitialized());
        // In the default scan mode, the region's first identifier is Constants.UUID and a single
        // iBeacon parser is registered; the HYBRID test below gets a null identifier and two
        // parsers.
        Region region = consumer().region;
        assertEquals(Constants.UUID, region.getId1().toString());
        assertTrue(manager.getMonitoredRegions().contains(region));
        assertTrue(manager.getRangedRegions().contains(region));
        assertEquals(1, manager.getBeaconParsers().size());
        assertEquals(Constants.IBEACON_LAYOUT, manager.getBeaconParsers().get(0).getLayout());
    }

    @Test
    public void initBuildsTheConsumerForTheScanModeOnlyOnce() {
        // Before permissions are granted, init leaves the SDK uninitialized.
        sdk.init();
        assertFalse(sdk.isInitialized());

        // The options are set before startSdk, so the start reads HYBRID mode, the 1500 ms
        // foreground scan period and the foreground-service notification.
        options.setBeaconScanMode(BeaconScanMode.HYBRID);
        options.setForegroundScanPeriod(1500L);
        Notification notification = new Notification();
        options.enableMonitoringUsingForegroundService(notification, 7);
        ZaptBeaconConsumer consumer = startSdk();

        assertNull(consumer.region.getId1());
        assertEquals(2, manager.getBeaconParsers().size());
        assertTrue(manager.getRangingNotifiers().contains(BeaconSyncRangeNotifier.getInstance(app)));
        assertTrue(manager.getMonitoringNotifiers().contains(BeaconSyncMonitoringNotifier.getInstance(app)));
        assertTrue(manager.isBound(consumer));
        assertTrue(ZaptBeaconConsumer.started);
        assertEquals(1500L, manager.getForegroundScanPeriod());
        assertSame(notification, manager.getForegroundServiceNotification());
        assertTrue(manager.getMonitoredRegions().contains(consumer.region));

        // A second init on a running SDK keeps the same consumer object rather than building
        // another.
        sdk.init();
        assertSame(consumer, consumer());
    }

    @Test
    public void stopUndoesInitSoThatInitStartsAgain() {
        options.enableMonitoringUsingForegroundService(new Notification(), 7);
        ZaptBeaconConsumer consumer = startSdk();
        // stop clears the monitored and ranged regions, unbinds the consumer, drops the foreground
        // notification and resets both started flags.
        sdk.stop();
        assertTrue(manager.getMonitoredRegions().isEmpty());
        assertTrue(manager.getRangedRegions().isEmpty());
        assertFalse(manager.isBound(consumer));
        assertNull(manager.getForegroundServiceNotification());
        assertFalse(ZaptBeaconConsumer.started);
        assertFalse(sdk.isInitialized());

        // The permissions are still held, so advance(0) is enough for init to start again, and the
        // old consumer's region is monitored once more.
        sdk.init();
        SdkTestSupport.advance(0);
        assertTrue(sdk.isInitialized());
        assertTrue(manager.getMonitoredRegions().contains(consumer.region));
    }

    @Test
    public void requestPermissionsAsksByApiLevelScanModeAndPermissionType() {
        // A null activity makes both calls throw, and initializeRequestingPermissions throws
        // before it stores the visitable id, which therefore stays null.
        assertThrows(IllegalStateException.class, () -> sdk.requestPermissions(null));
        assertThrows(IllegalStateException.class, () -> sdk.initializeRequestingPermissions("p", null));
        assertNull(sdk.getVisitableId());

        Activity activity = activity();
        // At the runner's API level, the request carries code 4 and asks for BLUETOOTH_SCAN,
        // BLUETOOTH_CONNECT and fine location, in that order.
        sdk.initializeRequestingPermissions("place-2", activity);
        assertEquals("place-2", sdk.getVisitableId());
        assertEquals(4, lastRequest(activity).requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, FINE},
                lastRequest(activity).requestedPermissions);

        // COARSE only changes the location entry, the third one.
        options.setLocationPermissionType(LocationPermissionType.COARSE);
        assertTrue(sdk.requestPermissions(activity));
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, lastRequest(activity).requestedPermissions[2]);

        // BLUETOOTH_ONLY removes the location entry, which leaves the two Bluetooth permissions.
        options.setBeaconScanMode(BeaconScanMode.BLUETOOTH_ONLY);
        assertTrue(sdk.requestPermissions(activity));
        assertEquals(2, lastRequest(activity).requestedPermissions.length);

        // Once BLUETOOTH_SCAN should show a rationale, requestPermissions returns false.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true);
        assertFalse(sdk.requestPermissions(activity));

        // At API 30, the request carries code 1 and asks for fine location alone, even though the
        // scan mode is still BLUETOOTH_ONLY.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        options.setLocationPermissionType(LocationPermissionType.FINE);
        Activity older = activity();
        assertTrue(sdk.requestPermissions(older));
        assertEquals(1, lastRequest(older).requestCode);
        assertArrayEquals(new String[]{FINE}, lastRequest(older).requestedPermissions);

        // Fine location is already granted, so the call returns true and the new activity records
        // no request.
        shadowOf(app).grantPermissions(FINE);
        Activity granted = activity();
        assertTrue(sdk.requestPermissions(granted));
        assertNull(lastRequest(granted));

        // With the original level back and no rationale, a PermissionManager built directly on the
        // application asks for fine location and then BLUETOOTH_SCAN.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, false);
        Activity scanMissing = activity();
        assertTrue(new PermissionManager(app).requestPermissions(scanMissing));
        assertArrayEquals("the other version's manager", new String[]{FINE, Manifest.permission.BLUETOOTH_SCAN},
                lastRequest(scanMissing).requestedPermissions);
    }

    @Test
    public void requestPermissionsBackgroundFollowsTheDialogBranches() {
        // A null activity throws. At the runner's level, the call then returns without asking for
        // anything.
        assertThrows(IllegalStateException.class, () -> sdk.requestPermissionsBackground(null, null, null));
        Activity activity = activity();
        sdk.requestPermissionsBackground(activity, null, null);
        assertNull("API 31+ asks nothing here", lastRequest(activity));

        // At API 30, the call asks for fine location alone under code 1. At API 29, fine and
        // background location are asked together.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        sdk.requestPermissionsBackground(activity, null, null);
        assertEquals(1, lastRequest(activity).requestCode);
        assertArrayEquals("API 30 ignores a pair", new String[]{FINE}, lastRequest(activity).requestedPermissions);
        Activity other = activity();
        new PermissionManager(app).requestPermissionsBackground(other, null, null);
        assertArrayEquals("the other version's manager", new String[]{FINE}, lastRequest(other).requestedPermissions);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        sdk.requestPermissionsBackground(activity, null, null);
        assertArrayEquals(new String[]{FINE, BACKGROUND}, lastRequest(activity).requestedPermissions);

        // Here fine location is granted and background location should show a rationale, so the
        // first builder's dialog appears and nothing is asked. Only after the dismissal, and
        // advance(0), comes the background request with code 2.
        shadowOf(app).grantPermissions(FINE);
        Activity rationale = activity();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(BACKGROUND, true);
        sdk.requestPermissionsBackground(rationale, new AlertDialog.Builder(rationale).setTitle("why"),
                new AlertDialog.Builder(rationale).setTitle("fallback"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("why", shadowOf(dialog).getTitle());
        assertNull(lastRequest(rationale));
        dialog.dismiss();
        SdkTestSupport.advance(0);
        assertEquals(2, lastRequest(rationale).requestCode);
        assertArrayEquals(new String[]{BACKGROUND}, lastRequest(rationale).requestedPermissions);

        // Without a rationale, the second builder is the dialog that is shown.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(BACKGROUND, false);
        Activity fallback = activity();
        sdk.requestPermissionsBackground(fallback, new AlertDialog.Builder(fallback).setTitle("why"),
                new AlertDialog.Builder(fallback).setTitle("fallback"));
        assertEquals("fallback", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // The dialog record is cleared so that the null check below means no dialog was shown.
        // BLUETOOTH_ONLY shows nothing, even when a fallback builder is given.
        ShadowAlertDialog.reset();
        options.setBeaconScanMode(BeaconScanMode.BLUETOOTH_ONLY);
        sdk.requestPermissionsBackground(fallback, null, new AlertDialog.Builder(fallback).setTitle("fallback"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void bluetoothChecksShowTheRightDialog() {
        // With the adapter on, no dialog is shown, and null title, message and activity are
        // accepted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(sdk.isBluetoothEnabled());
        sdk.verifyBluetoothAndCreateAlert(null, null, activity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the adapter off, the dialog uses the given title and message. verifyBluetooth with
        // nulls shows the SDK's own title instead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(sdk.isBluetoothEnabled());
        sdk.verifyBluetoothAndCreateAlert("Off", "Turn it on", activity());
        ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Off", shown.getTitle());
        assertEquals("Turn it on", shown.getMessage());
        sdk.verifyBluetooth(null, null);
        assertEquals("Bluetooth não está ativado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Without the BLE feature, the unavailable dialog wins over the disabled adapter. It is
        // built on the activity passed in, which is the base context of the dialog's wrapper.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Activity front = activity();
        sdk.verifyBluetoothAndCreateAlert("Off", "Turn it on", front);
        AlertDialog unavailable = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bluetooth não está disponível", shadowOf(unavailable).getTitle());
        assertSame("on the given activity", front, ((ContextWrapper) unavailable.getContext()).getBaseContext());
        new PermissionManager(app).verifyBluetooth(null, null, front);
        assertSame(front, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
    }

    @Test
    public void linksAreBuiltFromVisitableAndUserIds() {
        // Until a visitable id is set, all three link methods throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> sdk.getMapLink());
        assertThrows(IllegalStateException.class, () -> sdk.getMapLink(null));
        assertThrows(IllegalStateException.class, () -> sdk.getInterestLink("i"));
        // The map link is the app URL with placeId and userId. Each extra parameter is appended in
        // the map's iteration order, and LinkedHashMap keeps the insertion order, so embed comes
        // before lang. The interest link appends interestIdId with the given id.
        sdk.setVisitableId("place-1");
        String map = "https://app.mapsdk.example/#/map?placeId=place-1&userId="
                + sdk.getSdkContext().getUserInfo().getUserId();
        assertEquals(map, sdk.getMapLink());
        Map<String, String> params = new LinkedHashMap<>();
        params.put("embed", "true");
        params.put("lang", "pt");
        assertEquals(map + "&embed=true&lang=pt", sdk.getMapLink(params));
        assertEquals(map + "&interestIdId=i-9", sdk.getInterestLink("i-9"));
    }

    @Test
    public void backgroundStateFollowsTheActivities() {
        // The splash activity is started before initialize, so stopping it does not mark the app
        // as running in the background.
        ActivityController<Activity> splash = Robolectric.buildActivity(Activity.class).setup();
        sdk.initialize("place-1");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        splash.pause().stop();
        assertFalse("an activity started before initialize() is not counted", sdk.isRunningInBackground);
        SdkTestSupport.grantScanPermissions(app);
        SdkTestSupport.advance(500);
        assertTrue(sdk.isInitialized());

        // After stop, the app is in the background once the counted activity stops. initialize
        // then waits even with the permissions held, and starting the activity again both clears
        // the flag and runs init with no advance.
        sdk.stop();
        controller.pause().stop();
        assertTrue(sdk.isRunningInBackground);
        sdk.initialize("place-1");
        SdkTestSupport.advance(500);
        assertFalse("granted in the background: init() waits", sdk.isInitialized());
        controller.start();
        assertFalse(sdk.isRunningInBackground);
        assertTrue(sdk.isInitialized());

        // setBackground sets the manager's background mode directly. With the power saver on, a
        // pause moves scanning into background mode.
        sdk.setBackground(true);
        assertTrue(manager.getBackgroundMode());
        sdk.setBackground(false);
        assertFalse(manager.getBackgroundMode());
        sdk.enablePowerSaver();
        controller.resume().pause();
        assertTrue("the power saver moves scanning to the background", manager.getBackgroundMode());
    }

    @Test
    public void optionsRules() {
        // The interval is 900 by default and becomes 27000 with positioning sync off. With
        // analytics sync off as well it is Integer.MAX_VALUE, and an explicit setSyncInterval(5)
        // overrides the result.
        assertEquals(900, options.getSyncInterval());
        options.setDisableSyncingForPositioning(true);
        assertEquals(27000, options.getSyncInterval());
        options.setDisableSyncingForAnalytics(true);
        assertEquals(Integer.MAX_VALUE, options.getSyncInterval());
        options.setSyncInterval(5);
        assertEquals(5, options.getSyncInterval());

        Notification notification = new Notification();
        // Enabling the foreground service stores the notification and its id, and disabling it
        // clears both to null.
        options.enableMonitoringUsingForegroundService(notification, 3);
        assertTrue(options.isForegroundServiceEnabled());
        assertEquals(Integer.valueOf(3), options.getForegroundNotificationId());
        options.disableMonitoringUsingForegroundService();
        assertFalse(options.isForegroundServiceEnabled());
        assertNull(options.getForegroundNotification());
        assertNull(options.getForegroundNotificationId());
    }

    @Test
    public void logsOnlyWithDebugOnAndSetOptionsReachesLoggerAndHttp() {
        // Debug is off by default, so a d() call writes nothing under the tag.
        LogManager log = sdk.getSdkContext().getLogManager();
        log.d("ZaptTest", "hidden");
        assertTrue(ShadowLog.getLogsForTag("ZaptTest").isEmpty());

        // setOptions also hands the new options to HttpService's static field, and with debug on,
        // a null message is logged as the text "null".
        ZaptSDKOptions debug = new ZaptSDKOptions();
        debug.setDebug(true);
        sdk.getSdkContext().setOptions(debug);
        assertSame(debug, HttpService.options);
        log.e("ZaptTest", null);
        assertEquals("null", ShadowLog.getLogsForTag("ZaptTest").get(0).msg);
    }

    @Test
    public void permissionPollerCallsBackOnceAndStops() {
        // The count lives in an array because the anonymous listener can only change an element of
        // an effectively final variable.
        int[] granted = {0};
        PermissionRegistry.PermissionResultListener listener = new PermissionRegistry.PermissionResultListener() {
            @Override
            public void onGranted() {
                granted[0]++;
            }

            @Override
            public void onDenied() {
            }
        };
        Handler handler = new Handler(Looper.getMainLooper());
        // The poller gets the same main-looper handler it is posted on, so it can post itself
        // again until the permissions hold.
        handler.post(new PermissionPoller(new LocationPermissionHelper(app), app, listener, handler));
        // With no grant, 2000 ms pass without a callback. After the grant, one callback arrives
        // within 500 ms. The idle looper and the unchanged count after 5000 ms more show that the
        // poller stopped posting itself.
        SdkTestSupport.advance(2000);
        assertEquals(0, granted[0]);
        SdkTestSupport.grantScanPermissions(app);
        SdkTestSupport.advance(500);
        assertEquals(1, granted[0]);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        SdkTestSupport.advance(5000);
        assertEquals(1, granted[0]);
    }
}
