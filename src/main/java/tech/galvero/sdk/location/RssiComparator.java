package tech.galvero.sdk.location;

import java.util.Comparator;

import tech.galvero.sdk.location.beacon.Beacon;

/**
 * Orders beacons by average RSSI, strongest first, so -60 sorts before -75. Null entries sort
 * first.
 */
public final class RssiComparator implements Comparator {

    @Override
    public final int compare(Object obj, Object obj2) {
        Beacon zaptBeacon = (Beacon) obj;
        Beacon zaptBeacon2 = (Beacon) obj2;
        if (zaptBeacon2 == null) {
            return 1;
        }
        if (zaptBeacon == null) {
            return -1;
        }
        Double valueOf = new Double(zaptBeacon2.getAvgRssi());
        int compareTo = valueOf.compareTo(new Double(zaptBeacon.getAvgRssi()));
        return compareTo;
    }
}
