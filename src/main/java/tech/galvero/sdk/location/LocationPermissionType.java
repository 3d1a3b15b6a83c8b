package tech.galvero.sdk.location;

/**
 * Distinguishes coarse from fine location permission for permission handling.
 */
public enum LocationPermissionType {

    /**
     * Permission for coarse location.
     */
    COARSE,
    /**
     * Permission for fine location.
     */
    FINE
}
