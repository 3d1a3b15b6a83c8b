/*
 * Sets up and drives AltBeacon scanning for the SDK. The constructor reads the options, builds the
 * scan region and the parser set for the configured BeaconScanMode, and optionally enables
 * foreground-service scanning. It then registers the shared monitor and range notifiers and binds
 * to the beacon service. The library later calls onBeaconServiceConnect, which applies the scan
 * settings once per process and starts monitoring and ranging the region. Service binding is
 * delegated to the application context.
 */
package tech.galvero.sdk.location;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RangedBeacon;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;

public final class ZaptBeaconConsumer implements BeaconConsumer {

    public final BeaconManager beaconManager;
    public final Context context;
    public final Region region;
    public final LogManager logManager;
    public final ZaptSDKOptions options;
    /**
     * Static, so debug, scan periods and RSSI filter settings are applied only by the first
     * consumer that connects in the process; later connections just restart monitoring and
     * ranging.
     */
    public static Boolean started = false;

    public ZaptBeaconConsumer(Context context) {
        this.context = context;

        this.options = ZaptSDKContext.getInstance(context).getOptions();
        this.logManager = ZaptSDKContext.getInstance(context).getLogManager();

        this.region = ZaptBeaconConsumer.createRegion(this.options.getBeaconScanMode());

        // The application context yields the process-wide BeaconManager, the same one
        // BeaconSyncMonitoringNotifier uses.
        this.beaconManager = BeaconManager.getInstanceForApplication(context.getApplicationContext());

        // Parsers are replaced before bind below, so the service starts with the set that matches
        // this scan mode.
        this.configureParsers(this.options.getBeaconScanMode());

        // Foreground scanning is enabled only when the options ask for it and no notification is
        // set yet, so a second consumer leaves an existing foreground setup as it is.
        if(this.options.isForegroundServiceEnabled() && this.beaconManager.getForegroundServiceNotification() == null) {
            this.beaconManager.enableForegroundServiceScanning(this.options.getForegroundNotification(), this.options.getForegroundNotificationId());
        }

        // Both notifiers are singletons, so every consumer registers the same two instances.
        BeaconSyncMonitoringNotifier monitoringNotifier = BeaconSyncMonitoringNotifier.getInstance(this.getApplicationContext());
        BeaconSyncRangeNotifier rangeNotifier = BeaconSyncRangeNotifier.getInstance(this.getApplicationContext());

        this.logManager.d("tech.galvero.sdk", "set monitoring notifier");
        this.beaconManager.addMonitorNotifier(monitoringNotifier);
        this.beaconManager.addRangeNotifier(rangeNotifier);

        // After binding, the library calls onBeaconServiceConnect once the beacon service is
        // connected.
        this.beaconManager.bind(this);
        this.logManager.d("tech.galvero.sdk.location.ZaptSDK", "Initialized BeaconConsumer");
    }

    /**
     * LOCATION matches only beacons with the SDK UUID. Every other mode uses a wildcard region
     * with all identifiers null, which the monitor notifier's UUID checks then ignore.
     */
    public static Region createRegion(BeaconScanMode scanMode) {
        if(scanMode == BeaconScanMode.LOCATION) {
            return new Region(Constants.ZAPT_REGION_ID, Identifier.parse(Constants.UUID), null, null);
        } else {
            return new Region(Constants.ZAPT_REGION_ID, null, null, null);
        }
    }

    @Override
    public final void onBeaconServiceConnect() {
        this.logManager.d("tech.galvero.sdk", "BEACON CONSUMER CONNECTED");

        // The first connection in the process applies the global scan configuration before it
        // starts scanning.
        if(!ZaptBeaconConsumer.started){
            started = true;

            BeaconManager.setDebug(this.options.getDebug());
            BeaconManager.setRegionExitPeriod(this.options.getExitPeriod()); // time until end Region
            this.beaconManager.setForegroundScanPeriod(this.options.getForegroundScanPeriod()); // time to scan beacons
            this.beaconManager.setForegroundBetweenScanPeriod(this.options.getForegroundBetweenScanPeriod()); // time to wait till scanning again
            this.beaconManager.setBackgroundScanPeriod(this.options.getBackgroundScanPeriod()); // time to scan beacons
            this.beaconManager.setBackgroundBetweenScanPeriod(this.options.getBackgroundBetweenScanPeriod()); // time to wait till scanning again

            // The tracking cache keeps recently seen beacons in ranging results up to
            // MAX_TRACKING_AGE. Both the running-average RSSI filter and the ranged-beacon samples
            // expire after SAMPLE_EXPIRATION, which is 7000 ms.
            BeaconManager.setUseTrackingCache(BeaconDefaults.ENABLED);
            this.beaconManager.setMaxTrackingAge(Constants.MAX_TRACKING_AGE); // time to remove distances to a beacon
            BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);
            RunningAverageRssiFilter.setSampleExpirationMilliseconds(BeaconDefaults.SAMPLE_EXPIRATION);
            RangedBeacon.setSampleExpirationMilliseconds(BeaconDefaults.SAMPLE_EXPIRATION);

            try {
                this.logManager.d("tech.galvero.sdk", "starting monitoring region");
                // Monitoring reports enter and exit events to BeaconSyncMonitoringNotifier;
                // ranging feeds the range notifier registered in the constructor.
                this.beaconManager.startMonitoringBeaconsInRegion(this.region);
                this.beaconManager.startRangingBeaconsInRegion(this.region);
                this.logManager.d("tech.galvero.sdk", "started monitoring beacons in region " + this.region);
            } catch (RemoteException e) {
                this.logManager.e("tech.galvero.sdk", "Error monitoring region", e);
            }

            this.logManager.d("tech.galvero.sdk.ZaptSDK", "Initialized successfully Acme SDK");
        }
        else {
            // A reconnect skips the one-time settings but still restarts monitoring and ranging
            // for this consumer's region.
            try {
                this.logManager.d("tech.galvero.sdk", "starting monitoring region");
                this.beaconManager.startMonitoringBeaconsInRegion(this.region);
                this.beaconManager.startRangingBeaconsInRegion(this.region);
                this.logManager.d("tech.galvero.sdk", "started monitoring beacons in region " + this.region);
            } catch (RemoteException e) {
                this.logManager.e("tech.galvero.sdk", "Error monitoring region", e);
            }
        }
    }

    /**
     * Binding goes through the application context so that the binding does not depend on the
     * lifetime of the context that was passed in.
     */
    @Override
    public final boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        return this.context.getApplicationContext().bindService(intent, serviceConnection, flags);
    }

    @Override
    public final Context getApplicationContext() {
        return this.context.getApplicationContext();
    }

    @Override
    public final void unbindService(ServiceConnection serviceConnection) {
        this.context.getApplicationContext().unbindService(serviceConnection);
    }

    /**
     * Existing parsers are cleared first, which also drops any parser already on the manager.
     * LOCATION adds only the iBeacon layout, BLUETOOTH_ONLY adds only the tag layout, and HYBRID
     * adds both.
     */
    public final void configureParsers(BeaconScanMode scanMode) {
        this.beaconManager.getBeaconParsers().clear();

        if (scanMode == BeaconScanMode.LOCATION || scanMode == BeaconScanMode.HYBRID) {
            BeaconParser iBeaconParser = new BeaconParser().setBeaconLayout(Constants.IBEACON_LAYOUT);
            this.beaconManager.getBeaconParsers().add(iBeaconParser);
        }

        if (scanMode == BeaconScanMode.BLUETOOTH_ONLY || scanMode == BeaconScanMode.HYBRID) {
            String TAG_LAYOUT = "s:0-1=ffe1,m:2-2=a1,i:5-10l,p:-:-59,d:3-3,d:4-4";

            BeaconParser tagParser = new BeaconParser();
            tagParser.setBeaconLayout(TAG_LAYOUT);
            this.beaconManager.getBeaconParsers().add(tagParser);
        }

    }
}
