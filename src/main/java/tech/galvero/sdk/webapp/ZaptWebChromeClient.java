/*
 * Answers WebView permission prompts. Geolocation is allowed for every origin. A microphone
 * request is granted at once if the app already holds RECORD_AUDIO. Otherwise it is stored in the
 * registry under a fixed request code while the runtime dialog is shown.
 * ZaptWebView.onRequestPermissionResult or the scheduled poller later answers the stored
 * responder. hostActivity must be set before a page asks, or every request is denied.
 */
package tech.galvero.sdk.webapp;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import tech.galvero.sdk.constants.PermissionRequestCodes;
import tech.galvero.sdk.location.AudioPermissionPoller;
import tech.galvero.sdk.location.LocationPermissionHelper;
import tech.galvero.sdk.location.PermissionRegistry;

public final class ZaptWebChromeClient extends WebChromeClient {
    public Activity hostActivity;
    public final PermissionRegistry pendingRequests = new PermissionRegistry();

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        if (hostActivity == null) {
            request.deny();
            return;
        }

        // Only audio capture is handled here; a request without audio falls through to the default
        // handling after the loop.
        for (String resource : request.getResources()) {
            if (!resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) continue;

            boolean alreadyGranted = ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

            if (alreadyGranted) {
                // Grants every requested resource, not just audio, e.g. an audio-plus-video
                // request is fully granted once microphone permission exists.
                request.grant(request.getResources());
                return;
            }

            int requestCode = PermissionRequestCodes.PERMISSION_REQUEST_AUDIO_CAPTURE;
            PermissionRequestResponder responder = new PermissionRequestResponder(request);
            // Only one audio request can wait at a time; a second one is denied instead of
            // overwriting the stored responder.
            if (pendingRequests.callbacks.get(requestCode) != null) {
                request.deny();
                return;
            }
            pendingRequests.callbacks.put(requestCode, responder);
            
            // Request permission via Activity
            ActivityCompat.requestPermissions(hostActivity,
                new String[]{Manifest.permission.RECORD_AUDIO},
                requestCode);

            // Follow up on the pending request after 500 ms
            Handler mainHandler = new Handler(Looper.getMainLooper());
            LocationPermissionHelper permissionHelper = new LocationPermissionHelper(hostActivity);
            mainHandler.postDelayed(new AudioPermissionPoller(pendingRequests, permissionHelper, hostActivity, mainHandler), 500);
            return;
        }
        super.onPermissionRequest(request);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Allow geolocation for every origin without remembering the decision
        callback.invoke(origin, true, false);
    }
}
