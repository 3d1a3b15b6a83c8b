/*
 * Chooses which beacon frames ranging accepts: info frames, iBeacons, or both.
 */
package tech.galvero.sdk.location;

public enum BeaconScanMode {
    BLUETOOTH_ONLY,
    LOCATION,
    HYBRID
}
