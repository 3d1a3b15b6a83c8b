/*
 * Orders SDK beacons by average RSSI in descending order, so -60 comes before -80 and the
 * strongest signal is first; a null element sorts before a non-null one.
 */
package tech.galvero.sdk.location;

import java.util.Comparator;

import tech.galvero.sdk.location.beacon.Beacon;

public final class RssiComparator implements Comparator {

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
        return Double.compare(beacon2.getAvgRssi(), beacon.getAvgRssi());
    }
}
