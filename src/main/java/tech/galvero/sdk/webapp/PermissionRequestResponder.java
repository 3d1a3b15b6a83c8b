/*
 * Links a pending WebView permission request to a registry result listener. A grant passes back
 * every resource the page asked for, and a denial rejects the whole request.
 */
package tech.galvero.sdk.webapp;

import android.webkit.PermissionRequest;

import tech.galvero.sdk.location.PermissionRegistry;

public final class PermissionRequestResponder implements PermissionRegistry.PermissionResultListener {
    public final PermissionRequest request;

    public PermissionRequestResponder(PermissionRequest request) {
        this.request = request;
    }

    @Override
    public final void onGranted() {
        request.grant(request.getResources());
    }

    @Override
    public final void onDenied() {
        request.deny();
    }
}
