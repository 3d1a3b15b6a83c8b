/*
 * Shared boxed constants: delay values, an enabled flag, and the RSSI sample expiry in
 * milliseconds.
 */
package tech.galvero.sdk.location;

public interface BeaconDefaults {
    Long SHORT_DELAY = 1000L;
    Long NO_DELAY = 0L;

    Long LONG_DELAY = 30000L;

    Long MEDIUM_DELAY = 5000L;

    Boolean ENABLED = true;

    Long SAMPLE_EXPIRATION = 7000L;
}
