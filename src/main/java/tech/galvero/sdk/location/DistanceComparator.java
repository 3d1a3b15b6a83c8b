package tech.galvero.sdk.location;

import java.util.Comparator;

import org.altbeacon.beacon.Beacon;

/**
 * Orders beacons by estimated distance, nearest first. Null entries sort ahead of all others.
 */
public final class DistanceComparator implements Comparator {

    @Override
    public final int compare(Object obj, Object obj2) {
        Beacon iBeacon = (Beacon) obj;
        Beacon iBeacon2 = (Beacon) obj2;
        if (iBeacon2 == null) {
            return 1;
        }
        if (iBeacon == null) {
            return -1;
        }
        Double valueOf = iBeacon.getDistance();
        return valueOf.compareTo(iBeacon2.getDistance());
    }
}
