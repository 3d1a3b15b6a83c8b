package tech.galvero.sdk.location;

import java.util.HashMap;

/**
 * Holds pending permission callbacks keyed by request code.
 */
public final class PermissionRegistry {
    /**
     * Request code for audio; location requests use 1, 2 and 4.
     */
    static final int REQ_CODE_AUDIO = 3;

    public interface PermissionResultListener {
        void onGranted();

        void onDenied();
    }

    public final HashMap<Integer, PermissionResultListener> callbacks = new HashMap<>();
}
