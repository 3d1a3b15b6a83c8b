/*
 * Orders AltBeacon beacons by estimated distance, nearest first. A null element sorts before a
 * non-null one, so getCurrentPositionIPS takes index 0 as nearest.
 */
package tech.galvero.sdk.location;

import java.util.Comparator;

import org.altbeacon.beacon.Beacon;

public final class DistanceComparator implements Comparator {

    @Override
    public final int compare(Object obj, Object obj2) {
        Beacon beacon = (Beacon) obj;
        Beacon beacon2 = (Beacon) obj2;
        if (beacon2 == null) {
            return 1;
        }
        if (beacon == null) {
            return -1;
        }
        return Double.compare(beacon.getDistance(), beacon2.getDistance());
    }
}
