package tech.galvero.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import tech.galvero.sdk.location.ZaptSDK;
import tech.galvero.sdk.location.beacon.Beacon;
import tech.galvero.sdk.webapp.ZaptWebView;

/**
 * The host app's part, and no more: lays out the map page, starts the SDK asking for its
 * permissions, prints the beacons it receives, and stops the SDK with the activity.
 */
public class ExampleActivity extends Activity {
    static final String PLACE_ID = "example-place";

    ZaptWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new ZaptWebView(this);
        webView.setHostActivity(this);
        setContentView(webView);

        ZaptSDK sdk = ZaptSDK.getInstance(this);
        sdk.initializeRequestingPermissions(PLACE_ID, this);
        sdk.addBeaconListener(beacons -> {
            for (Beacon beacon : beacons) {
                System.out.println("Beacon received: " + beacon.toJSON());
            }
        });
        webView.loadUrl(sdk.getMapLink());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        webView.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        ZaptSDK.getInstance(this).stop();
        super.onDestroy();
    }
}
