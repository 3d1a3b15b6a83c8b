package tech.galvero.sdk.location;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RangedBeacon;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;

/**
 * Binds to the beacon service on construction, configures scanning once per process, then monitors
 * and ranges the default region.
 */
public class BeaconConsumer implements org.altbeacon.beacon.BeaconConsumer {

    private BeaconManager beaconManager;
    private Context context;
    private Region region;
    private ZaptSDKOptions options;
    private LogManager logManager;


    /**
     * Static, so it outlives any one instance. Once true, later connections skip the process-wide
     * configuration and only restart monitoring. Nothing in this class sets it back to false.
     */
    protected static Boolean running = false;

    public BeaconConsumer(Context applicationContext) {
        this.context = applicationContext;
        this.options = ZaptSDKContext.getInstance(context).getOptions();
        this.logManager = ZaptSDKContext.getInstance(context).getLogManager();

        // Null second and third identifiers match any value, so this region covers every beacon
        // whose first identifier equals Constants.UUID.
        region = new Region(Constants.ZAPT_REGION_ID,
                        Identifier.parse(Constants.UUID), null, null);

        beaconManager = BeaconManager.getInstanceForApplication(context.getApplicationContext());

        // The layout must produce a first identifier comparable with Constants.UUID, because both
        // the region and the monitor notifier match on it.
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout(Constants.IBEACON_LAYOUT));

        // Done before bind(this), as the library only accepts enabling foreground scanning while
        // no consumer is bound. The null-notification check skips it when a notification is
        // already set.
        if (options.isForegroundServiceEnabled() && beaconManager.getForegroundServiceNotification() == null) {
            beaconManager.enableForegroundServiceScanning(options.getForegroundNotification(), options.getForegroundNotificationId());
        }

        // Both notifiers are process-wide singletons, so every construction registers the same
        // objects.
        BeaconSyncMonitoringNotifier monitoringNotifier = BeaconSyncMonitoringNotifier.getInstance(getApplicationContext());
        BeaconSyncRangeNotifier rangeNotifier = BeaconSyncRangeNotifier.getInstance(getApplicationContext());

        logManager.d("tech.galvero.sdk", "set monitoring notifier");
        beaconManager.addMonitorNotifier(monitoringNotifier);
        beaconManager.addRangeNotifier(rangeNotifier);

        // Connection is asynchronous: onBeaconServiceConnect runs once the service is bound. The
        // library binds through bindService and unbindService below.
        beaconManager.bind(this);

        logManager.d("tech.galvero.sdk.location.ZaptSDK", "Initialized BeaconConsumer");
    }


    @Override
    public void onBeaconServiceConnect() {

        logManager.d("tech.galvero.sdk", "BEACON CONSUMER CONNECTED");

        // Settings were applied by an earlier connection, so only monitoring and ranging of the
        // region are restarted.
        if(running) {
            this.startMonitoring();
            return;
        }

        running = true;

        // These static setters affect every BeaconManager user in the process, not just this
        // consumer.
        BeaconManager.setDebug(options.getDebug());


        //set the time how long a beacon has to be out of a region until an exit callback notifies it
        BeaconManager.setRegionExitPeriod(options.getExitPeriod());

        //set how often you perofrm a scan in forground mode. in ms
        beaconManager.setForegroundScanPeriod(options.getForegroundScanPeriod());

        //set the time which passes between the end of one BLE scan and the start of the next one in the forground. in ms
        beaconManager.setForegroundBetweenScanPeriod(options.getForegroundBetweenScanPeriod());

        //set how often you perofrm a scan in background mode. in ms
        beaconManager.setBackgroundScanPeriod(options.getBackgroundScanPeriod());

        //set the time which passes between the end of one BLE scan and the start of the next one in the background. in ms
        beaconManager.setBackgroundBetweenScanPeriod(options.getBackgroundBetweenScanPeriod());

        //set if you want to use the BeaconManager.setMaxTrackingAge. if this is set to true, the value set before by calling BeaconManager.setMaxTrackingAge(int new):
        BeaconManager.setUseTrackingCache(Constants.USE_TRACKING_CACHE);

        // If we don't see a beacon for 5000 milliseconds, then we consider it gone:
        beaconManager.setMaxTrackingAge(Constants.MAX_TRACKING_AGE);

        // set default filter instances implementation
        BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);

        // set sample expiration time for BLE-detected beacons
        RunningAverageRssiFilter.setSampleExpirationMilliseconds(Constants.SAMPLE_EXPIRATION_MILLI);

        // Adjust the sample expiration time
        RangedBeacon.setSampleExpirationMilliseconds(Constants.SAMPLE_EXPIRATION_MILLI);

        // Runs after every setting above so the first scan cycle already uses them.
        startMonitoring();
        logManager.d("tech.galvero.sdk.ZaptSDK", "Initialized successfully Acme SDK");
    }



    /**
     * Binding through the application context ties the service connection to the process, not to
     * the context passed in.
     */
    @Override
    public boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        return context.getApplicationContext().bindService(intent, conn, flags);
    }

    @Override
    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        getApplicationContext().unbindService(conn);
    }


    /**
     * If monitoring throws a RemoteException, ranging is not started. The error is logged and not
     * retried.
     */
    protected void startMonitoring() {
        logManager.d("tech.galvero.sdk", "starting monitoring region");
        try {
            beaconManager.startMonitoringBeaconsInRegion(region);
            beaconManager.startRangingBeaconsInRegion(region);
            logManager.d("tech.galvero.sdk", "started monitoring beacons in region " + region);
        }
        catch (RemoteException e) {
            logManager.e("tech.galvero.sdk", "Error monitoring region", e);
        }
    }

    /**
     * A RemoteException from either stop call skips unbinding and the foreground step. An
     * IllegalStateException from disabling foreground scanning is only logged.
     */
    public void stopMonitoring() {
        try {
            beaconManager.stopMonitoringBeaconsInRegion(region);
            beaconManager.stopRangingBeaconsInRegion(region);
            logManager.d("tech.galvero.sdk", "stopped monitoring and ranging beacons in region " + region);

            beaconManager.unbind(this);

            if(options.isForegroundServiceEnabled()) {
                try {
                    beaconManager.disableForegroundServiceScanning();
                } catch (IllegalStateException e) {
                    logManager.e("tech.galvero.sdk", "Error stopping monitoring region", e);
                }
            }

        }
        catch (RemoteException e) {
            logManager.e("tech.galvero.sdk", "Error stopping monitoring region", e);
        }
    }
}
