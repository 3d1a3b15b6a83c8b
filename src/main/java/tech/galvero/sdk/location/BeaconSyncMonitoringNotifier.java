/*
 * Reacts to beacon monitoring events, but only for regions whose first identifier equals
 * Constants.UUID. Entering such a region, or a state callback that reports INSIDE, starts ranging
 * that UUID region through the shared BeaconManager and registers the range notifier at that
 * point. Leaving such a region posts a JSON exit report through the shared HttpService.
 * Collaborators come from the ZaptSDKContext singleton when the object is built, and getInstance
 * keeps one lazily created instance, which ZaptBeaconConsumer registers as its monitor notifier.
 */
package tech.galvero.sdk.location;

import android.content.Context;
import android.os.RemoteException;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconSyncMonitoringNotifier implements MonitorNotifier {

    public final HttpService httpService;
    public final LogManager logManager;
    public final Context context;
    /**
     * Set lazily by getInstance; the Context passed on any later call is ignored.
     */
    public static BeaconSyncMonitoringNotifier instance;
    public final ZaptUserInfo userInfo;


    /**
     * All three collaborators are taken from the ZaptSDKContext singleton, so that context must
     * already be able to supply them when the first notifier is built.
     */
    public BeaconSyncMonitoringNotifier(Context context) {
        this.context = context;

        this.httpService = ZaptSDKContext.getInstance(context).getHttpService();
        this.logManager = ZaptSDKContext.getInstance(context).getLogManager();
        this.userInfo = ZaptSDKContext.getInstance(context).getUserInfo();
    }

    public static BeaconSyncMonitoringNotifier getInstance(Context context){
        if(BeaconSyncMonitoringNotifier.instance == null) {
            BeaconSyncMonitoringNotifier.instance = new BeaconSyncMonitoringNotifier(context);
        }

        return BeaconSyncMonitoringNotifier.instance;
    }

    @Override
    public final void didEnterRegion(Region region) {
        this.logManager.d("tech.galvero.sdk.BeaconSyncMonitoringNotifier", "Entered in a region of beacons: " + region);

        // Regions with a null first identifier or another UUID are only logged. That includes the
        // wildcard region that ZaptBeaconConsumer builds outside LOCATION mode.
        if(region.getId1() != null && region.getId1().toString().equals(Constants.UUID)){
            this.logManager.d("tech.galvero.sdk.BeaconSyncMonitoringNotifier", "Entered in a region of beacons from Acme. Start ranging now!");

            // Creates the shared LocationSdkState on demand, then uses that state's own context
            // and logger for the ranging steps.
            if(LocationSdkState.instance == null) {
                LocationSdkState.instance = new LocationSdkState(this.context);
            }
            LocationSdkState state = LocationSdkState.instance;
            Context stateContext = state.context;

            state.logManager.d("tech.galvero.sdk", "starting looking for tags BLE (ranging)");
            BeaconManager beaconManager = BeaconManager.getInstanceForApplication(stateContext);
            // A new region is built on every call, so the contains check below depends on Region
            // equality to recognise a region that is already being ranged.
            Region zaptRegion = new Region(Constants.ZAPT_REGION_ID, Identifier.parse(Constants.UUID), null, null);
            BeaconSyncRangeNotifier rangeNotifier = BeaconSyncRangeNotifier.getInstance(stateContext);
            state.logManager.d("tech.galvero.sdk", "set range notifier");

            // Start ranging only if the region is not ranged yet
            if(!beaconManager.getRangedRegions().contains(zaptRegion)) {
                // Registering the notifier and starting ranging happen together, and only when the
                // region is not yet among the ranged regions.
                beaconManager.addRangeNotifier(rangeNotifier);
                try {
                    beaconManager.startRangingBeaconsInRegion(zaptRegion);
                    state.logManager.d("tech.galvero.sdk", "started ranging beacons in region");
                } catch (RemoteException e) {
                    e.printStackTrace();
                    state.logManager.e("tech.galvero.sdk", "Error ranging region", e);
                }
            }
        }
    }

    @Override
    public final void didExitRegion(Region region) {
        if(region.getId1() != null && region.getId1().toString().equals(Constants.UUID)){
            this.logManager.d("tech.galvero.sdk.BeaconSyncMonitoringNotifier", "Exited a region of beacons from Acme.");

            // Major, user name and device id are added only when they are non-null. userId comes
            // from getUserId, which falls back to the ANDROID_ID when no id is stored.
            JSONObject body = new JSONObject();

            try {
                body.put("uuid", region.getId1().toString());

                if(region.getId2() != null)
                    body.put("major", region.getId2());

                if(this.userInfo.getUserId() != null)
                    body.put("userId", this.userInfo.getUserId());

                if(this.userInfo.getUserName() != null)
                    body.put("userName", this.userInfo.getUserName());

                if(this.userInfo.getDeviceId() != null)
                    body.put("device", this.userInfo.getDeviceId());

                // The visitable id is read from ZaptSDK, not from the stored ZaptUserInfo.
                body.put("visitabeId", ZaptSDK.getInstance(this.context).getVisitableId());
            } catch (JSONException e) {
                this.logManager.e("tech.galvero.sdk.BeaconSyncMonitoringNotifier", "Error build exit json request: ", e);
            }

            HttpService.logManager.d("tech.galvero.sdk.HTTPService", "Sending ExitRegionRequest ");
            // The array argument is null, so HttpService sends the body as a JSONObject POST.
            this.httpService.sendRequest("https://visits.example/visitExit", null, body);
        }
    }

    @Override
    public final void didDetermineStateForRegion(int state, Region region) {
        // Only INSIDE for the matching UUID is forwarded to didEnterRegion; an OUTSIDE state is
        // ignored here, so exits are reported only through didExitRegion.
        if(region.getId1() != null && region.getId1().toString().equals(Constants.UUID)){
            if(state == MonitorNotifier.INSIDE){
                this.didEnterRegion(region);
            }
        }

    }

    @Override
    public final boolean equals(Object obj) {
        // Any two notifier instances compare equal, whatever their fields hold.
        return obj instanceof BeaconSyncMonitoringNotifier;
    }
}
