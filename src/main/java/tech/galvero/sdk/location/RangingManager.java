/*
 * Starts and stops BLE ranging of a beacon Region through the application-wide AltBeacon
 * BeaconManager, as a lazily created singleton. The no-argument calls use the default region id
 * and UUID from Constants. The overloads build a Region from the given id and the UUID, with null
 * second and third identifiers, so any major and minor match. Detections are delivered to the
 * BeaconSyncRangeNotifier singleton.
 */
package tech.galvero.sdk.location;

import android.content.Context;
import android.os.RemoteException;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

import java.util.Collection;

public class RangingManager {

    private Context context;
    private LogManager logManager;
    private ZaptSDKOptions options;
    private static RangingManager INSTANCE;

    protected RangingManager(Context context) {
        this.context = context;
        this.logManager = ZaptSDKContext.getInstance(context).getLogManager();
        this.options = ZaptSDKContext.getInstance(context).getOptions();
    }

    /**
     * Not synchronized. The context from the first call is kept, and later context arguments are
     * ignored here.
     */
    public static RangingManager getInstance(Context context) {
        if(INSTANCE == null) {
            INSTANCE = new RangingManager(context);
        }

        return INSTANCE;
    }

    public void startRanging() {
        startRanging(this.context, Constants.ZAPT_REGION_ID, Constants.UUID);
    }

    public void stopRanging() {
        stopRanging(this.context, Constants.ZAPT_REGION_ID);
    }


    public void startRanging(Context context, String regionId, String uuid) {

        logManager.d("tech.galvero.sdk", "starting looking for tags BLE (ranging)");
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
        Region region = new Region(regionId, Identifier.parse(uuid), null, null);
        BeaconSyncRangeNotifier rangeNotifier = BeaconSyncRangeNotifier.getInstance(context);

        logManager.d("tech.galvero.sdk", "set range notifier");

        // If a region equal to this one is already being ranged, nothing is done, so repeated
        // calls neither re-register the notifier nor restart ranging.
        Collection<Region> rangedRegions = beaconManager.getRangedRegions();
        if(!rangedRegions.contains(region)) {
            beaconManager.addRangeNotifier(rangeNotifier);

            try {
                beaconManager.startRangingBeaconsInRegion(region);
                logManager.d("tech.galvero.sdk", "started ranging beacons in region");
            }
            catch (RemoteException e) {
                e.printStackTrace();
                logManager.e("tech.galvero.sdk", "Error ranging region", e);
            }
        }
    }

    public void stopRanging(Context context, String regionId) {
        try {
            BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
            // The Region is rebuilt with Constants.UUID rather than a caller-supplied UUID,
            // matching how the default start builds its region. A RemoteException is only logged
            // at debug level.
            Region region = new Region(regionId, Identifier.parse(Constants.UUID), null, null);
            beaconManager.stopRangingBeaconsInRegion(region);
            logManager.d("tech.galvero.sdk", "stopped ranging region : " + regionId);
        } catch (RemoteException e) {
            logManager.d("tech.galvero.sdk", "error stopping ranging region");
        }
    }
}
