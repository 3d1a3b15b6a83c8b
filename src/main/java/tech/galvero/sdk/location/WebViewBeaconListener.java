/*
 * Forwards each scan batch to a web page by serializing the beacons into a JSON array and calling
 * the page's global onBeaconsFound function with it. The target WebView can be swapped through the
 * setter, and the logger comes from the SDK context at construction.
 */
package tech.galvero.sdk.location;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import java.util.Collection;

import org.json.JSONArray;

import tech.galvero.sdk.location.beacon.Beacon;
import tech.galvero.sdk.location.beacon.BeaconListener;

public class WebViewBeaconListener implements BeaconListener {
    private WebView webView;
    private Context context;
    private LogManager logManager;

    public WebViewBeaconListener(Context context, WebView webView) {
        this.webView = webView;
        this.context = context;
        this.logManager = ZaptSDKContext.getInstance(context).getLogManager();
    }

    @Override
    public void onScan(Collection<Beacon> beacons ) {
        JSONArray jsonArrayBeacons = new JSONArray();
        for(Beacon next : beacons) {
            // Each beacon contributes its own toJSON form, in the order the caller passed, which
            // for the range notifier is strongest RSSI first.
            jsonArrayBeacons.put(next.toJSON());
        }
        this.logManager.d(WebViewBeaconListener.class.getName(), "Calling onScan for WebView");
        // evaluateJavascript exists from KitKat on; older versions run the same call through a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The result callback is null, so whatever onBeaconsFound returns is discarded.
            webView.evaluateJavascript("onBeaconsFound(" + jsonArrayBeacons.toString() + ")", null);
        } else {
            webView.loadUrl("javascript:onBeaconsFound(" + jsonArrayBeacons.toString() + ")");
        }
    }

    public WebView getWebView() {
        return this.webView;
    }

    /**
     * Later scans are delivered to the new view; earlier calls are not repeated.
     */
    public void setWebView(WebView webView) {
        this.webView = webView;
    }
}
