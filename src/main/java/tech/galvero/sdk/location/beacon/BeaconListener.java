package tech.galvero.sdk.location.beacon;

import java.util.Collection;

/**
 * Receives the beacons of each ranging cycle, strongest signal first. Added through
 * ZaptSDK.addBeaconListener.
 */
public interface BeaconListener {
    void onScan(Collection<Beacon> beacons);
}
