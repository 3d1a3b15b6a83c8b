/*
 * Handles each AltBeacon ranging result and turns it into listener callbacks and buffered position
 * reports for the backend. didRangeBeaconsInRegion is the entry point. It needs a visitable id,
 * runs the Bluetooth health check, and then, for the SDK region only, filters beacons by scan mode
 * and hands them to the registered BeaconListeners sorted by signal strength. In the foreground,
 * or once the background interval has passed, it calls getCurrentPositionIPS. That method appends
 * a JSON report to bufferJSON and sends the buffer when it grows past the buffer size or the sync
 * interval has elapsed. bufferJSON, reset and lastCloudSync carry state between cycles, and flush
 * zeroes lastCloudSync to force a send on the next cycle.
 */
package tech.galvero.sdk.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.galvero.sdk.location.beacon.BeaconListener;
import tech.galvero.sdk.location.beacon.BeaconScanUtils;

public class BeaconSyncRangeNotifier implements RangeNotifier {
    private static final String TAG = "tech.galvero.sdk.BeaconSyncRangeNotifier";
    /**
     * Count of consecutive empty ranging cycles allowed before Bluetooth is restarted: after 36
     * empty calls the counter sits at 36, and the 37th empty call triggers the restart.
     */
    private static final int TOTAL_CYCLES_WITHOUT_BEACONS = 36;

    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static BeaconSyncRangeNotifier instance;
    private BeaconManager beaconManager;
    private HttpService httpService;
    private LogManager logManager;
    private ZaptUserInfo user;
    private ZaptSDK zaptSDK;
    /**
     * Pending report bodies; a send transmits all of them, and the array is only cleared at the
     * start of the next report once reset is set.
     */
    private JSONArray bufferJSON;
    /**
     * Epoch millis of the last send; both the foreground sync interval and the background gate are
     * measured from it.
     */
    private Long lastCloudSync;
    private ZaptSDKOptions options;
    /**
     * Set after a send so the next report starts from an empty buffer instead of resending old
     * entries.
     */
    private boolean reset = false;
    private Context context;
    private int cyclesWithoutBeacons = 0;
    /**
     * Ensures only one Bluetooth restart per run of empty cycles; it is cleared when a beacon is
     * seen again.
     */
    private boolean hasMedicAnalysed = false;

    /**
     * Services are fetched once here and kept. lastCloudSync starts at construction time, so the
     * first send waits a full interval unless the buffer overflows or flush is called.
     */
    public BeaconSyncRangeNotifier(Context context) {
        this.context = context;
        this.beaconManager = BeaconManager.getInstanceForApplication(context);
        reset = false;

        bufferJSON = new JSONArray();
        options = ZaptSDKContext.getInstance(context).getOptions();
        this.httpService = ZaptSDKContext.getInstance(this.context).getHttpService();
        this.logManager = ZaptSDKContext.getInstance(this.context).getLogManager();
        this.user = ZaptSDKContext.getInstance(this.context).getUserInfo();
        lastCloudSync =  (new Date()).getTime();
        zaptSDK = ZaptSDK.getInstance(context);
    }

    /**
     * The scan mode is read once per call, so every beacon in one batch is judged under the same
     * mode.
     */
    private List<Beacon> filterRecognizedBeacons(Collection<Beacon> beacons) {
        List<Beacon> recognized = new ArrayList<>();
        BeaconScanMode beaconScanMode = options.getBeaconScanMode();
        for (Beacon beacon : beacons) {
            if (isRecognizedBeacon(beacon, beaconScanMode)) {
                recognized.add(beacon);
            }
        }
        return recognized;
    }

    private boolean isRecognizedBeacon(Beacon beacon, BeaconScanMode beaconScanMode) {
        switch (beaconScanMode) {
            case BLUETOOTH_ONLY:
                return BeaconScanUtils.isInfoFrameBeacon(beacon);
            case LOCATION:
                return BeaconScanUtils.isIBeacon(beacon);
            // Covers HYBRID: a beacon passes if it is either an iBeacon or an info-frame beacon.
            default:
                return BeaconScanUtils.isIBeacon(beacon) || BeaconScanUtils.isInfoFrameBeacon(beacon);
            }
    }

    /**
     * Receives the unfiltered batch, so beacons of any frame type reset the counter.
     */
    private void checkBluetoothHealth(Collection<Beacon> beacons) {
        if (beacons != null && beacons.size() > 0) {
            this.logManager.d(TAG, "Medic - beacon found");
            cyclesWithoutBeacons = 0;
            hasMedicAnalysed = false;
            return;
        }

        // At the limit the counter stops growing, and only the first call at the limit restarts
        // Bluetooth until a beacon reappears.
        if (cyclesWithoutBeacons >= TOTAL_CYCLES_WITHOUT_BEACONS) {
            if (!hasMedicAnalysed) {
                this.logManager.d(TAG, "Medic - analysing bluetooth");
                hasMedicAnalysed = true;
                BluetoothManager.restart(this.context);
            }
        } else {
            cyclesWithoutBeacons++;
            this.logManager.d(TAG, "Medic - No beacon found. Incrementing " + cyclesWithoutBeacons);
        }
    }

    private void notifyBeacons(Collection<Beacon> beacons) {

        Set<BeaconListener> beaconListeners = zaptSDK.getBeaconListeners();
        // Mapping and sorting are skipped entirely when no listener is registered.
        if (beaconListeners != null && beaconListeners.size() > 0) {
            List<tech.galvero.sdk.location.beacon.Beacon> zaptBeacons = new ArrayList<>();
            for(Beacon beacon : beacons) {
                zaptBeacons.add(mapToZaptBeacon(beacon));
            }
            // Strongest average RSSI first, so listeners see the closest-sounding beacon at index
            // 0.
            Collections.sort(zaptBeacons, new RssiComparator());
            for (BeaconListener beaconListener: beaconListeners) {
                beaconListener.onScan(zaptBeacons);
            }
        }
    }

    private tech.galvero.sdk.location.beacon.Beacon mapToZaptBeacon(Beacon beacon) {
        tech.galvero.sdk.location.beacon.Beacon zaptBeacon = new tech.galvero.sdk.location.beacon.Beacon();
        String address = BeaconScanUtils.resolveMacAddress(beacon);
        zaptBeacon.setMacAddress(address);
        // The cast truncates toward zero, so a running average of -67.8 becomes an rssi of -67,
        // while avgRssi keeps -67.8.
        zaptBeacon.setRssi((int) beacon.getRunningAverageRssi());
        zaptBeacon.setAvgRssi(beacon.getRunningAverageRssi());
        zaptBeacon.setName(beacon.getBluetoothName());
        zaptBeacon.setTxPower(beacon.getTxPower());
        zaptBeacon.setDistance(beacon.getDistance());
        if (BeaconScanUtils.isIBeacon(beacon)) {
            Identifier id1 = BeaconScanUtils.getId1Safely(beacon);
            if (id1 != null) {
                zaptBeacon.setUuid(id1.toString());
            }

            Identifier id2 = BeaconScanUtils.getId2Safely(beacon);
            if (id2 != null) {
                zaptBeacon.setMajor(id2.toInt());
            }

            Identifier id3 = BeaconScanUtils.getId3Safely(beacon);
            if (id3 != null) {
                zaptBeacon.setMinor(id3.toInt());
            }
        } else {
            zaptBeacon.setUuid("ffe1");
        }
        return zaptBeacon;
    }

    /**
     * Synchronized because it reads and replaces the shared buffer, reset flag and lastCloudSync.
     */
    private synchronized void getCurrentPositionIPS(Collection<Beacon> beacons) {
        // shouldCloudSync is false only when syncing is disabled for both analytics and
        // positioning.
        boolean syncAnalytics = !options.getDisableSyncingForAnalytics();
        boolean syncPositioning = !options.getDisableSyncingForPositioning();
        boolean shouldCloudSync = syncAnalytics || syncPositioning;

        boolean disableSync = options.getDisableSyncing();
        boolean foundBeacons = beacons != null && beacons.size() > 0;

        // Nothing is buffered or sent in this branch; when only the per-purpose flags are off, the
        // log still says no beacon was found.
        if (disableSync || !shouldCloudSync || !foundBeacons) {
            if (options.getDisableSyncing()) {
                this.logManager.d(TAG, "Disabled sync");
            } else {
                this.logManager.d(TAG, "No beacon found");
            }
        } else {
            this.logManager.d(TAG, "RangeNotifier total beacons found: " + beacons.size());

            // Sorts a copy so the caller's list keeps its order; if sorting throws, the copy stays
            // in input order and its first element is treated as nearest.
            List<Beacon> sortedBeacons = new ArrayList<>(beacons);
            try {
                Collections.sort(sortedBeacons, new DistanceComparator());
            } catch (Exception e) {
                this.logManager.e(TAG, "Error when sorting: ", e);
            }

            // Safe to index because foundBeacons guarantees at least one element.
            Beacon nearestBeacon = sortedBeacons.get(0);
            String nearestBeaconText = BeaconScanUtils.isIBeacon(nearestBeacon) ? BeaconScanUtils.getId1Safely(nearestBeacon).toString() : BeaconScanUtils.resolveMacAddress(nearestBeacon);
            this.logManager.d(TAG, "Nearest beacon: " + nearestBeaconText + ", distance: " + nearestBeacon.getDistance());
            try {
                JSONArray jsonArrayBeacons = new JSONArray();
                for(Beacon next : sortedBeacons) {
                    jsonArrayBeacons.put(getBeaconJSON(next));
                }
                JSONObject jsonBody = new JSONObject();
                JSONObject jsonMeasurements = new JSONObject();
                jsonMeasurements.put("beacons", jsonArrayBeacons);
                jsonBody.put("measurements", jsonMeasurements);
                jsonBody.put("context", "sdk");
                jsonBody.put("visitableId", zaptSDK.getVisitableId());
                jsonBody.put("disableSyncingForPositioning", options.getDisableSyncingForPositioning());
                jsonBody.put("disableSyncingForAnalytics", options.getDisableSyncingForAnalytics());

                String userId = user.getUserId();
                String userName = user.getUserName();
                String deviceId = user.getDeviceId();
                Map<String, String> userCategories = user.getData();

                // If a user field fails to serialize, the error is logged and the report is still
                // buffered with the fields added so far.
                try {
                    if (userId != null) {
                        jsonBody.put("userId", userId);
                    }
                    if (userName != null) {
                        jsonBody.put("userName", userName);
                    }
                    if (deviceId != null) {
                        jsonBody.put("device", deviceId);
                    }
                    jsonBody.put("timestamp", (new Date()).getTime());
                    if (userCategories != null) {
                        JSONObject userCategoriesJson = new JSONObject();
                        for (String categoryName : userCategories.keySet()) {
                            userCategoriesJson.put(categoryName, userCategories.get(categoryName));
                        }
                        jsonBody.put("userCategories", userCategoriesJson);
                    }
                } catch (Exception e) {
                    this.logManager.e(TAG, "exception", e);

                }

                // The clearing is deferred to here so that a report built after a send starts a
                // fresh buffer; an already empty buffer is left alone.
                if (reset && (bufferJSON.length() > 0)) {
                    synchronized (this) {
                        bufferJSON = new JSONArray("[]");
                        reset = false;
                        this.logManager.d(TAG, "Resetting buffer");
                    }
                }

                bufferJSON.put(jsonBody);
                long intervalFromLastTimeSent = (new Date()).getTime() - lastCloudSync;
                this.logManager.d(TAG, "Interval from last time sent: " + intervalFromLastTimeSent);
                long syncInterval = options.getSyncInterval();
                this.logManager.d(TAG, "Sync interval: " + syncInterval);
                // A buffer larger than the configured size forces a send. For example, with size 5
                // the sixth buffered report triggers it, even if the interval has not elapsed.
                if(bufferJSON.length() > options.getBufferSize()) {
                    this.logManager.d(TAG, "Sending beacon signals to Acme server");
                }
                else {
                    if(intervalFromLastTimeSent >= syncInterval) {
                        this.logManager.d(TAG, "Sending beacon signals to Acme server");
                    }
                    else {
                        this.logManager.d(TAG, "Not sending. Adding to buffer");
                        // Returning here keeps the new report in the buffer and leaves
                        // lastCloudSync and reset unchanged.
                        return;
                    }
                }

                this.logManager.d(TAG, "Buffer size " + bufferJSON.length());
                // A single report goes to the object endpoint, and two or more go to the array
                // endpoint as the whole buffer.
                if(bufferJSON.length() == 1) {
                    JSONObject jsonObject = bufferJSON.getJSONObject(0);
                    HttpService.logManager.d("tech.galvero.sdk.HTTPService", "Sending rangingRequest ");
                    this.httpService.sendRequest("https://backend.example/publish?format=jsonobj", null, jsonObject);
                }
                else {
                    HttpService.logManager.d("tech.galvero.sdk.HTTPService", "Sending rangingRequest ");
                    this.httpService.sendRequest("https://backend.example/publish?format=array", bufferJSON, null);
                }
                // Updated right after the request is issued, so the next interval counts from now
                // and the buffer is cleared on the next report.
                lastCloudSync  = (new Date()).getTime();
                reset = true;
            } catch (JSONException e) {
                this.logManager.e(TAG, "Error when sending beacon signals to Acme server", e);
            }
        }
    }

    /**
     * Each field is optional. On a JSONException the partially filled object is returned, not
     * null.
     */
    private JSONObject getBeaconJSON(Beacon nextBeacon) {
        JSONObject obj = new JSONObject();
        try
        {
            String macAddress = BeaconScanUtils.resolveMacAddress(nextBeacon);
            if (macAddress != null) {
                obj.put("macAddress", macAddress);
            }

            Identifier uuid = BeaconScanUtils.getId1Safely(nextBeacon);
            // iBeacons with an id1 report it as uuid, info-frame beacons report "ffe1", and other
            // beacons get no uuid.
            if (uuid != null && BeaconScanUtils.isIBeacon(nextBeacon)) {
                obj.put("uuid", uuid.toString());
            } else if (BeaconScanUtils.isInfoFrameBeacon(nextBeacon)) {
                obj.put("uuid", "ffe1");
            }

            Identifier major = BeaconScanUtils.getId2Safely(nextBeacon);
            if (major != null) {
                // Major and minor are serialized as their identifier strings, unlike the integer
                // form used for listeners.
                obj.put("major", major.toString());
            }

            Identifier minor = BeaconScanUtils.getId3Safely(nextBeacon);
            if (minor != null) {
                obj.put("minor", minor.toString());
            }
            // accuracy carries the library's estimated distance.
            obj.put("rssi", nextBeacon.getRunningAverageRssi());
            obj.put("accuracy", nextBeacon.getDistance());
        } catch (JSONException e) {
            this.logManager.e(TAG, "Error when tried to build JSON body to request to Acme server", e);
        }
        return obj;
    }

    /**
     * The Context passed on the first call is the one the instance keeps; later contexts are
     * ignored.
     */
    public static BeaconSyncRangeNotifier getInstance(Context context) {
        if(instance == null) {
            instance = new BeaconSyncRangeNotifier(context);
        }
        return instance;
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        String visitableId = zaptSDK.getVisitableId();
        this.logManager.d(TAG, "didRangeBeaconsInRegion called");

        if(visitableId == null) {
            this.logManager.e(TAG, "VisitableId is null");
            return;
        }

        // Runs before the region check, so empty results from every ranged region advance the
        // health counter.
        checkBluetoothHealth(beacons);

        if (!Constants.ZAPT_REGION_ID.equals(region.getUniqueId())) {
            return;
        }

        if(beacons != null && beacons.size() > 0) {
            List<Beacon> beaconsFiltered = filterRecognizedBeacons(beacons);
            if (beaconsFiltered.size() == 0) {
                return;
            }
            this.logManager.d(TAG, "notifyBeacons");
            notifyBeacons(beaconsFiltered);

            // Anything other than Boolean.TRUE counts as foreground, where every non-empty
            // filtered cycle reaches getCurrentPositionIPS and its own interval check.
            boolean isInBackground = zaptSDK.isRunningInBackground == Boolean.TRUE;
            long currentTime = (new Date()).getTime();
            // In the background a cycle only proceeds once syncIntervalInBackground milliseconds
            // have passed since the last send.
            if (!isInBackground || (((currentTime - lastCloudSync) >= options.getSyncIntervalInBackground()))) {
                getCurrentPositionIPS(beaconsFiltered);
            } else {
                this.logManager.d(TAG, "Not syncing because it is in background and is not time yet");
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Makes every BeaconSyncRangeNotifier equal to any other, regardless of state.
        return (o instanceof BeaconSyncRangeNotifier);
    }

    public void flush() {
        this.logManager.d(TAG,"Flush - marking to sync data in the next cycle");
        // A zero timestamp makes the elapsed time exceed any interval, so the next non-empty cycle
        // passes the background gate and sends.
        lastCloudSync = 0L;
    }
}
