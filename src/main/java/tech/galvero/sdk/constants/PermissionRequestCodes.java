/*
 * Holds distinct integer request codes that tell apart Android permission requests for fine
 * location, background location, audio capture and Bluetooth scanning.
 */
package tech.galvero.sdk.constants;

abstract public class PermissionRequestCodes {
    public static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    public static final int PERMISSION_REQUEST_BACKGROUND_LOCATION = 2;
    public static final int PERMISSION_REQUEST_AUDIO_CAPTURE = 3;
    public static final int PERMISSION_REQUEST_BLUETOOTH_SCAN = 4;

    public PermissionRequestCodes() {
        throw new RuntimeException("Stub!");
    }
}
