/*
 * Checks the running SDK's behaviour by calling AltBeacon's ranging and monitoring notifiers
 * directly with hand-built beacons. setUp resets the singletons, grants the scan permissions,
 * initializes for "place-1" and records every listener delivery in scans. Sent data is read back
 * from the stopped Volley queue, and WebViews are read through their shadows. The tests change
 * options on the live options object, so a change applies from the next simulated cycle. Later
 * tests call the helpers directly: user info persistence, the HTTP retry policy and error logging,
 * beacon recognition, the comparators and the distance calculators.
 */
package tech.galvero.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.webkit.WebView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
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
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

import tech.galvero.sdk.location.beacon.BeaconScanUtils;
import tech.galvero.sdk.location.distance.LogNormalShadowingModelDistanceCalculator;
import tech.galvero.sdk.location.distance.PowerLoglDistanceCalculator;

/**
 * Delivers scans, as AltBeacon does, to the notifiers that the started SDK registered.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconScanTest {
    /**
     * By the asserts below, a send holding one pending entry goes to PUBLISH and a send holding
     * several goes to PUBLISH_ARRAY.
     */
    private static final String PUBLISH = "https://backend.example/publish?format=jsonobj";
    private static final String PUBLISH_ARRAY = "https://backend.example/publish?format=array";
    /**
     * A tag's only identifier; the asserts expect its six bytes back as the MAC address
     * "0A:1B:2C:3D:4E:5F".
     */
    private static final String TAG_ID = "0x0a1b2c3d4e5f";

    private Application app;
    private ZaptSDK sdk;
    private ZaptSDKOptions options;
    private BeaconManager manager;
    /**
     * Each delivery is copied on arrival, so scans.get(i) is the i-th cycle that reached listeners
     * and later cycles cannot change it.
     */
    private final List<List<tech.galvero.sdk.location.beacon.Beacon>> scans = new ArrayList<>();

    @Before
    public void setUp() {
        app = SdkTestSupport.reset();
        // The distance calculator is static in AltBeacon, so tearDown sets it back to null to keep
        // it from leaking into other tests.
        Beacon.setDistanceCalculator(new LogNormalShadowingModelDistanceCalculator());
        SdkTestSupport.grantScanPermissions(app);
        sdk = ZaptSDK.getInstance(app);
        options = sdk.getSdkContext().getOptions();
        manager = BeaconManager.getInstanceForApplication(app);
        sdk.initialize("place-1");
        // Runs the startup work posted to the main looper, so the notifiers exist before any test
        // calls them.
        SdkTestSupport.advance(500);
        // Added after the start, so scans only holds deliveries caused by the tests' own range
        // calls.
        sdk.addBeaconListener(beacons -> scans.add(new ArrayList<>(beacons)));
    }

    @After
    public void tearDown() {
        Beacon.setDistanceCalculator(null);
    }

    /**
     * The MAC ends in the minor's digits, so a minor from 0 to 9 keeps a well-formed address; for
     * example, minor 2 gives "00:00:00:00:00:02".
     */
    static Beacon iBeacon(int minor, double rssi) {
        return new Beacon.Builder().setId1(Constants.UUID).setId2("1").setId3(String.valueOf(minor))
                .setRunningAverageRssi(rssi).setTxPower(-59).setBluetoothAddress("00:00:00:00:00:0" + minor).build();
    }

    /**
     * No major or minor is set, so the SDK's Beacon leaves both out of its JSON.
     */
    static Beacon tag(double rssi) {
        return new Beacon.Builder().setId1(TAG_ID).setRunningAverageRssi(rssi).setTxPower(-59)
                .setBluetoothAddress("11:22:33:44:55:66").build();
    }

    /**
     * Its UUID is not Constants.UUID, so the SDK drops it in every mode tested here.
     */
    static Beacon otherUuid() {
        return new Beacon.Builder().setId1("11111111-2222-3333-4444-555555555555").setId2("1").setId3("1")
                .setRunningAverageRssi(-50).build();
    }

    /**
     * Uses the region that the SDK ranges for the current scan mode, since a cycle for any other
     * region is not delivered.
     */
    private void range(Beacon... beacons) {
        range(ZaptBeaconConsumer.createRegion(options.getBeaconScanMode()), Arrays.asList(beacons));
    }

    private void range(Region region, Collection<Beacon> beacons) {
        // Every registered notifier gets the cycle, as AltBeacon calls each of them at the end of
        // a scan.
        for (RangeNotifier notifier : manager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(beacons, region);
        }
    }

    private MonitorNotifier monitor() {
        // Takes the first monitoring notifier, and throws if the started SDK registered none.
        return manager.getMonitoringNotifiers().iterator().next();
    }

    /**
     * Exact URL match, so the two publish URLs, which differ only in their query, are counted
     * apart.
     */
    private List<Request<?>> requestsTo(String url) {
        return SdkTestSupport.requests().stream().filter(r -> r.getUrl().equals(url)).collect(Collectors.toList());
    }

    /**
     * The JSON text of each beacon in one delivery; used to build the JavaScript call the page
     * should receive.
     */
    private List<String> scanned(int index) {
        return scans.get(index).stream().map(b -> b.toJSON().toString()).collect(Collectors.toList());
    }

    @Test
    public void rangingCycleReachesListenersStrongestFirst() throws Exception {
        // In the default mode the tag and the foreign UUID are dropped, leaving two iBeacons
        // sorted strongest first: minor 2 at -60, then minor 1, whose -80.4 comes back as the int
        // -80.
        range(iBeacon(1, -80.4), tag(-40), otherUuid(), iBeacon(2, -60));
        assertEquals(1, scans.size());
        assertEquals(2, scans.get(0).size());
        JSONObject strongest = scans.get(0).get(0).toJSON();
        assertEquals(Constants.UUID, strongest.getString("uuid"));
        assertEquals(1, strongest.getInt("major"));
        assertEquals(2, strongest.getInt("minor"));
        assertEquals(-60, strongest.getInt("rssi"));
        assertEquals("00:00:00:00:00:02", strongest.getString("macAddress"));
        assertEquals(-80, scans.get(0).get(1).toJSON().getInt("rssi"));

        // Three cycles that must not reach listeners: a region other than the SDK's, a null
        // visitable id, and a cycle after removeBeaconListeners. The final count of one shows none
        // of them did.
        range(new Region("another", null, null, null), Collections.singletonList(iBeacon(1, -60)));
        sdk.setVisitableId(null);
        range(iBeacon(1, -60));
        sdk.setVisitableId("place-1");
        sdk.removeBeaconListeners();
        range(iBeacon(1, -60));
        assertEquals(1, scans.size());
    }

    @Test
    public void scanModeDecidesWhichBeaconsAreKept() throws Exception {
        // BLUETOOTH_ONLY keeps only the tag. It is reported with uuid "ffe1" and a MAC built from
        // its identifier, and has no major or minor.
        options.setBeaconScanMode(BeaconScanMode.BLUETOOTH_ONLY);
        range(iBeacon(1, -60), tag(-70));
        JSONObject tag = scans.get(0).get(0).toJSON();
        assertEquals(1, scans.get(0).size());
        assertEquals("ffe1", tag.getString("uuid"));
        assertEquals("0A:1B:2C:3D:4E:5F", tag.getString("macAddress"));
        assertFalse(tag.has("major") || tag.has("minor"));

        // HYBRID keeps both kinds and still sorts by signal, so the iBeacon at -60 comes first
        // although it was passed second.
        options.setBeaconScanMode(BeaconScanMode.HYBRID);
        range(tag(-70), iBeacon(1, -60));
        assertEquals(2, scans.get(1).size());
        assertEquals(Constants.UUID, scans.get(1).get(0).toJSON().getString("uuid"));
    }

    @Test
    public void pageGetsTheScansOfTheLatestWebView() {
        // Attaching a WebView turns on disableSyncingForPositioning. Each cycle then reaches the
        // page as onBeaconsFound called with that delivery's JSON array.
        WebView first = new WebView(app);
        sdk.setWebViewClient(first);
        assertTrue(options.getDisableSyncingForPositioning());
        range(iBeacon(3, -60));
        assertEquals("onBeaconsFound([" + scanned(0).get(0) + "])", shadowOf(first).getLastEvaluatedJavascript());

        // A second WebView replaces the first one's listener and does not add to it. The first
        // page keeps its last script, the count stays at two (the test's listener plus the latest
        // page), and null removes the page's listener.
        WebView second = new WebView(app);
        sdk.setWebViewClient(second);
        range(iBeacon(4, -61));
        assertEquals("onBeaconsFound([" + scanned(0).get(0) + "])", shadowOf(first).getLastEvaluatedJavascript());
        assertEquals("onBeaconsFound([" + scanned(1).get(0) + "])", shadowOf(second).getLastEvaluatedJavascript());
        assertEquals(2, sdk.getBeaconListeners().size());

        sdk.setWebViewClient(null);
        assertEquals(1, sdk.getBeaconListeners().size());
    }

    @Test
    public void measurementsReachTheBackendOnceTheIntervalHasPassed() throws Exception {
        // With a 60000 ms interval the first cycle is only buffered, so nothing is sent yet.
        options.setSyncInterval(60000);
        ZaptUserInfo user = sdk.getSdkContext().getUserInfo();
        user.setUserName("Ana");
        user.getData().put("tier", "gold");
        range(iBeacon(1, -60));
        assertTrue("the first send waits a sync interval",
                requestsTo(PUBLISH).isEmpty() && requestsTo(PUBLISH_ARRAY).isEmpty());

        // After flush, the next cycle sends. Both entries go in one array, and the second entry
        // lists minor 2 (-60) before minor 1 (-75). Its accuracy equals the calculator's result
        // for txPower -59 and rssi -60.
        BeaconSyncRangeNotifier.getInstance(app).flush();
        range(iBeacon(1, -75), iBeacon(2, -60));
        Request<?> request = requestsTo(PUBLISH_ARRAY).get(0);
        assertEquals(Request.Method.POST, request.getMethod());
        JSONArray buffer = new JSONArray(SdkTestSupport.body(request));
        assertEquals("the waiting entry goes with the new one", 2, buffer.length());
        assertEquals(1, buffer.getJSONObject(0).getJSONObject("measurements").getJSONArray("beacons").length());
        JSONObject body = buffer.getJSONObject(1);
        JSONArray beacons = body.getJSONObject("measurements").getJSONArray("beacons");
        assertEquals("nearest first", "2", beacons.getJSONObject(0).getString("minor"));
        assertEquals("1", beacons.getJSONObject(0).getString("major"));
        assertEquals(Constants.UUID, beacons.getJSONObject(0).getString("uuid"));
        assertEquals("00:00:00:00:00:02", beacons.getJSONObject(0).getString("macAddress"));
        assertEquals(-60, beacons.getJSONObject(0).getDouble("rssi"), 0);
        assertEquals(Beacon.getDistanceCalculator().calculateDistance(-59, -60),
                beacons.getJSONObject(0).getDouble("accuracy"), 1e-9);
        assertEquals("sdk", body.getString("context"));
        assertEquals("place-1", body.getString("visitableId"));
        assertFalse(body.getBoolean("disableSyncingForPositioning"));
        assertFalse(body.getBoolean("disableSyncingForAnalytics"));
        // userId is the ANDROID_ID that reset writes into secure settings.
        assertEquals("android-id-1", body.getString("userId"));
        assertEquals("Ana", body.getString("userName"));
        assertEquals(user.getDeviceId(), body.getString("device"));
        assertTrue(body.getLong("timestamp") > 0);
        assertEquals("gold", body.getJSONObject("userCategories").getString("tier"));

        // After another flush a single buffered entry goes to PUBLISH. The next cycle within the
        // interval sends nothing. With bufferSize lowered to 1, the third cycle finds two entries
        // and sends them to PUBLISH_ARRAY without waiting.
        BeaconSyncRangeNotifier.getInstance(app).flush();
        range(iBeacon(1, -60));
        assertEquals("the sent entries are cleared first", 1, requestsTo(PUBLISH).size());
        range(iBeacon(1, -60));
        assertEquals(1, requestsTo(PUBLISH).size());
        options.setBufferSize(1);
        range(iBeacon(1, -60));
        assertEquals("more entries than bufferSize", 2, requestsTo(PUBLISH_ARRAY).size());

        // Two setups that must send nothing: disableSyncing set before a flush, and both
        // per-purpose disable flags set together. The request counts stay at one and two.
        options.setDisableSyncing(true);
        BeaconSyncRangeNotifier.getInstance(app).flush();
        range(iBeacon(1, -60));
        options.setDisableSyncing(false);
        options.setDisableSyncingForPositioning(true);
        options.setDisableSyncingForAnalytics(true);
        range(iBeacon(1, -60));
        assertEquals(1, requestsTo(PUBLISH).size());
        assertEquals(2, requestsTo(PUBLISH_ARRAY).size());
    }

    @Test
    public void inTheBackgroundACycleSyncsOnlyAfterTheBackgroundInterval() {
        // A foreground interval of -1 lets a foreground cycle send at once. Stopping the only
        // activity moves the SDK to the background, where after a flush the first cycle sends and
        // the next within 60000 ms does not. Starting the activity brings it back to the
        // foreground, and the next cycle sends again.
        options.setSyncInterval(-1);
        options.setSyncIntervalInBackground(60000);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause().stop();
        BeaconSyncRangeNotifier.getInstance(app).flush();
        range(iBeacon(1, -60));
        assertEquals(1, requestsTo(PUBLISH).size());
        range(iBeacon(1, -60));
        assertEquals(1, requestsTo(PUBLISH).size());
        controller.start();
        range(iBeacon(1, -60));
        assertEquals(2, requestsTo(PUBLISH).size());
    }

    @Test
    public void bluetoothIsRestartedOnceAfter36EmptyCycles() {
        // Thirty-six empty cycles leave Bluetooth on, and a cycle with a beacon resets the count.
        // After a second run of 36, the 37th empty cycle turns the adapter off.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        for (int i = 0; i < 36; i++) {
            range(ZaptBeaconConsumer.createRegion(options.getBeaconScanMode()), Collections.emptyList());
        }
        range(iBeacon(1, -60));
        for (int i = 0; i < 36; i++) {
            range(ZaptBeaconConsumer.createRegion(options.getBeaconScanMode()), Collections.emptyList());
        }
        assertTrue("a beacon reset the count", adapter.isEnabled());
        range(ZaptBeaconConsumer.createRegion(options.getBeaconScanMode()), Collections.emptyList());
        assertFalse(adapter.isEnabled());
        // The adapter is switched back on only after it is seen off. It still reads on for the
        // first 2000 ms, so the re-enable happens in the second 2000 ms once the shadow reports
        // off.
        shadowOf(adapter).setEnabled(true);
        SdkTestSupport.advance(2000);
        shadowOf(adapter).setEnabled(false);
        SdkTestSupport.advance(2000);
        assertTrue("enabled once the disable completed", adapter.isEnabled());
        // A further empty cycle does not turn the adapter off again, so the restart happens only
        // once.
        range(ZaptBeaconConsumer.createRegion(options.getBeaconScanMode()), Collections.emptyList());
        assertTrue("once only", adapter.isEnabled());

        // Without Bluetooth support the check answers false and does not throw.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse("no adapter", BluetoothManager.isEnabled(app));
    }

    @Test
    public void monitoringStartsRangingAndPostsTheExit() throws Exception {
        // Ranging is stopped first, so the effect of entering is visible. A second enter does not
        // add a region, and an INSIDE state starts ranging again after it was stopped.
        Region region = ZaptBeaconConsumer.createRegion(BeaconScanMode.LOCATION);
        manager.stopRangingBeaconsInRegion(region);
        monitor().didEnterRegion(region);
        assertTrue(manager.getRangedRegions().contains(region));
        monitor().didEnterRegion(region);
        assertEquals(1, manager.getRangedRegions().size());
        manager.stopRangingBeaconsInRegion(region);
        monitor().didDetermineStateForRegion(MonitorNotifier.OUTSIDE, region);
        assertTrue(manager.getRangedRegions().isEmpty());
        monitor().didDetermineStateForRegion(MonitorNotifier.INSIDE, region);
        assertTrue(manager.getRangedRegions().contains(region));

        // A region with another UUID starts no ranging when entered and posts no visit exit when
        // left.
        Region other = new Region("other", Identifier.parse("11111111-2222-3333-4444-555555555555"), null, null);
        monitor().didEnterRegion(other);
        monitor().didExitRegion(other);
        assertEquals(1, manager.getRangedRegions().size());
        assertTrue(requestsTo("https://visits.example/visitExit").isEmpty());

        sdk.getSdkContext().getUserInfo().setUserName("Ana");
        // Leaving the SDK's region posts to visitExit with the UUID, the user's ids and name, and
        // the place id.
        monitor().didExitRegion(region);
        JSONObject body = new JSONObject(SdkTestSupport.body(requestsTo("https://visits.example/visitExit").get(0)));
        assertEquals(Constants.UUID, body.getString("uuid"));
        assertEquals("android-id-1", body.getString("userId"));
        assertEquals("Ana", body.getString("userName"));
        assertEquals(sdk.getSdkContext().getUserInfo().getDeviceId(), body.getString("device"));
        assertEquals("place-1", body.getString("visitabeId"));
    }

    @Test
    public void rangingManagerStartsAndStopsTheDefaultRegion() {
        // Stopping the SDK first leaves no ranged region. Clearing the notifiers before the second
        // startRanging shows that it registers nothing while the region is still ranged.
        sdk.stop();
        RangingManager ranging = RangingManager.getInstance(app);
        ranging.startRanging();
        Region ranged = manager.getRangedRegions().iterator().next();
        assertEquals(Constants.ZAPT_REGION_ID, ranged.getUniqueId());
        assertEquals(Constants.UUID, ranged.getId1().toString());
        manager.removeAllRangeNotifiers();
        ranging.startRanging();
        assertTrue("no second start while ranged", manager.getRangingNotifiers().isEmpty());
        ranging.stopRanging();
        assertTrue(manager.getRangedRegions().isEmpty());
    }

    @Test
    public void beaconConsumerOfTheOtherVersionMonitorsAndStops() {
        // Constructing the consumer binds it, monitors the SDK's UUID region and ranges that same
        // region; stopMonitoring undoes all three.
        sdk.stop();
        BeaconConsumer consumer = new BeaconConsumer(app);
        assertTrue(manager.isBound(consumer));
        assertTrue(BeaconConsumer.running);
        Region region = manager.getMonitoredRegions().iterator().next();
        assertEquals(Constants.UUID, region.getId1().toString());
        assertTrue(manager.getRangedRegions().contains(region));
        consumer.stopMonitoring();
        assertTrue(manager.getMonitoredRegions().isEmpty());
        assertTrue(manager.getRangedRegions().isEmpty());
        assertFalse(manager.isBound(consumer));
    }

    @Test
    public void userInfoIsKeptRestoredAndCleared() {
        ZaptUserInfo user = sdk.getSdkContext().getUserInfo();
        assertEquals("android-id-1", user.getUserId());
        // deviceId joins manufacturer, model and release with underscores, with "Android" before
        // the release.
        assertEquals(Build.MANUFACTURER + "_" + Build.MODEL + "_Android_" + Build.VERSION.RELEASE, user.getDeviceId());
        user.setUserName("Ana");
        user.getData().put("tier", "gold");
        user.setVisitableId("place-1");
        // After commit and a reset, a new instance restores name, data and visitable id. clear
        // empties them so that recover returns null. fromJSON returns null when any one of userId,
        // deviceId or visitableId is absent.
        user.commit();

        SdkTestSupport.reset();
        ZaptUserInfo restored = ZaptUserInfo.getInstance(app);
        assertNotEquals(user, restored);
        assertEquals("Ana", restored.getUserName());
        assertEquals("gold", restored.getData().get("tier"));
        assertEquals("place-1", restored.getVisitableId());

        restored.clear();
        assertNull(restored.getUserName());
        assertTrue(restored.getData().isEmpty());
        assertNull(ZaptUserInfo.recover(app, sdk.getSdkContext().getLogManager()));
        assertNull(ZaptUserInfo.fromJSON("{\"deviceId\":\"d\",\"visitableId\":\"v\"}", app));
        assertNull(ZaptUserInfo.fromJSON("{\"userId\":\"u\",\"visitableId\":\"v\"}", app));
        assertNull(ZaptUserInfo.fromJSON("{\"userId\":\"u\",\"deviceId\":\"d\"}", app));
    }

    @Test
    public void httpServicePostsWithTheRetryPolicyAndLogsOnlyFailures() throws Exception {
        // With one retry allowed, the first retry passes and the second throws. A non-null
        // JSONArray makes a JsonArrayRequest, and a null one sends the object body.
        options.setHttpTimeout(1234);
        options.setHttpRetries(1);
        Request<?> array = sdk.getSdkContext().getHttpService().sendRequest("https://h.example/a",
                new JSONArray("[1]"), new JSONObject("{\"a\":1}"));
        assertTrue(array instanceof JsonArrayRequest);
        assertEquals(Request.Method.POST, array.getMethod());
        assertEquals("[1]", SdkTestSupport.body(array));
        Request<?> object = sdk.getSdkContext().getHttpService().sendRequest("https://h.example/o", null,
                new JSONObject("{\"a\":1}"));
        assertEquals("{\"a\":1}", SdkTestSupport.body(object));
        DefaultRetryPolicy policy = (DefaultRetryPolicy) object.getRetryPolicy();
        assertEquals(1234, policy.getCurrentTimeout());
        policy.retry(new VolleyError());
        assertThrows(VolleyError.class, () -> policy.retry(new VolleyError()));

        // With debug on, a 304 writes no log. A 404 and an error without a response together write
        // four entries under the HTTPService tag.
        options.setDebug(true);
        HttpErrorListener listener = new HttpErrorListener("https://h.example/o");
        listener.onErrorResponse(new VolleyError(new NetworkResponse(304, new byte[0], false, 0, null)));
        assertTrue(ShadowLog.getLogsForTag("tech.galvero.sdk.HTTPService").isEmpty());
        listener.onErrorResponse(new VolleyError(new NetworkResponse(404, new byte[0], false, 0, null)));
        listener.onErrorResponse(new VolleyError());
        assertEquals(4, ShadowLog.getLogsForTag("tech.galvero.sdk.HTTPService").size());
    }

    @Test
    public void beaconScanUtilsRecogniseIBeaconsAndTags() {
        // The UUID match ignores case. An id1 too short to be a tag's is not an info frame, so the
        // Bluetooth address is used as its MAC.
        Beacon upper = new Beacon.Builder().setId1(Constants.UUID.toUpperCase()).setId2("1").setId3("1").build();
        assertTrue(BeaconScanUtils.isIBeacon(upper));
        assertFalse(BeaconScanUtils.isIBeacon(otherUuid()));
        assertFalse(BeaconScanUtils.isInfoFrameBeacon(upper));
        assertTrue(BeaconScanUtils.isInfoFrameBeacon(tag(-60)));
        Beacon shortId = new Beacon.Builder().setId1("0x0a1b").setBluetoothAddress("11:22:33:44:55:66").build();
        assertFalse(BeaconScanUtils.isInfoFrameBeacon(shortId));

        assertNull(BeaconScanUtils.resolveMacAddress(null));
        assertEquals("00:00:00:00:00:01", BeaconScanUtils.resolveMacAddress(iBeacon(1, -60)));
        assertEquals("0A:1B:2C:3D:4E:5F", BeaconScanUtils.resolveMacAddress(tag(-60)));
        assertEquals("11:22:33:44:55:66", BeaconScanUtils.resolveMacAddress(shortId));
        // The last six bytes of the identifier become the MAC: 0x0a1b2c3d4e5f6071 gives
        // 2C:3D:4E:5F:60:71.
        assertEquals("2C:3D:4E:5F:60:71", BeaconScanUtils.formatMacFromIdentifier(Identifier.parse("0x0a1b2c3d4e5f6071")));
        assertNull(BeaconScanUtils.formatMacFromIdentifier(null));
    }

    @Test
    public void comparatorsOrderWithNullsFirst() {
        // Both comparators put null first. DistanceComparator then puts the -60 beacon before the
        // -80 one, and RssiComparator puts avgRssi -60 before -75.
        List<Beacon> byDistance = new ArrayList<>(Arrays.asList(iBeacon(1, -80), null, iBeacon(2, -60)));
        byDistance.sort(new DistanceComparator());
        assertNull(byDistance.get(0));
        assertEquals("2", byDistance.get(1).getId3().toString());

        tech.galvero.sdk.location.beacon.Beacon weak = new tech.galvero.sdk.location.beacon.Beacon();
        weak.setAvgRssi(-75);
        tech.galvero.sdk.location.beacon.Beacon strong = new tech.galvero.sdk.location.beacon.Beacon();
        strong.setAvgRssi(-60);
        List<tech.galvero.sdk.location.beacon.Beacon> byRssi = new ArrayList<>(Arrays.asList(weak, strong, null));
        byRssi.sort(new RssiComparator());
        assertEquals(Arrays.asList(null, strong, weak), byRssi);
    }

    @Test
    public void distanceCalculators() {
        // An rssi of 0 gives -1, an rssi equal to txPower gives 1 m, and -80 against -59 gives
        // 10^(21/24), about 7.50 m.
        LogNormalShadowingModelDistanceCalculator logNormal = new LogNormalShadowingModelDistanceCalculator();
        assertEquals(-1.0, logNormal.calculateDistance(-59, 0), 0);
        assertEquals(1.0, logNormal.calculateDistance(-59, -59), 0);
        assertEquals(Math.pow(10, 21 / 24.0), logNormal.calculateDistance(-59, -80), 1e-9);

        // The power-log model gives e^(21/10.2), about 7.84 m, for the same readings.
        assertEquals(Math.exp(21 / 10.2), new PowerLoglDistanceCalculator().calculateDistance(-59, -80), 1e-9);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // System.out is restored in finally, so a failing main leaves later output going to the
        // console.
        try {
            PowerLoglDistanceCalculator.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // \R matches any line break, so the split holds for either separator. The three printed
        // lines are e^(11/10.2) (about 2.94), then -75, then the first value again.
        String[] lines = printed.toString().trim().split("\\R");
        assertEquals(3, lines.length);
        assertEquals(Math.exp(11 / 10.2), Double.parseDouble(lines[0]), 1e-9);
        assertEquals(-75.0, Double.parseDouble(lines[1]), 1e-9);
        assertEquals(lines[0], lines[2]);
    }
}
