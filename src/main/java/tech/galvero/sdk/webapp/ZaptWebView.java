/*
 * WebView subclass that installs the SDK's clients and JavaScript bridges on construction, with
 * JavaScript, DOM storage, file and content access, and geolocation enabled. Outside code can run
 * an injected script via callInjectedJS and fire a URL callback via callCallbackOnPageFinished.
 * The host activity must be set with setHostActivity, and its permission results must be forwarded
 * to onRequestPermissionResult so waiting microphone requests get answered.
 */
package tech.galvero.sdk.webapp;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import tech.galvero.sdk.location.PermissionRegistry;
import tech.galvero.sdk.location.ZaptSDK;

public class ZaptWebView extends WebView {
    /**
     * Kept as a field so setHostActivity and onRequestPermissionResult reach the same client and
     * registry that were installed on the view.
     */
    private final ZaptWebChromeClient zaptWebChromeClient = new ZaptWebChromeClient();

    String injectedJS;
    Callback onPageFinished;

    public ZaptWebView(Context context) {
        super(context);
        init(context);
    }

    public ZaptWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZaptWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        this.setWebViewClient(new ZaptWebViewClient());
        this.setWebChromeClient(zaptWebChromeClient);
        // These names become the global JavaScript objects that pages use to call the bridges.
        this.addJavascriptInterface(new ZaptTTS(context, this), "AndroidTTS");
        this.addJavascriptInterface(new CheckPermissions(context), "ZaptSDKPermissionsInterface");
        this.addJavascriptInterface(new ZaptAppSettingsBridge(context), "ZaptSDKSettingsInterface");

        WebSettings webSettings = getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setGeolocationEnabled(true);
        // Registers this view with the SDK singleton once settings are applied.
        ZaptSDK.getInstance(context).setWebViewClient(this);
    }

    public void setHostActivity(Activity activity) {
        this.zaptWebChromeClient.hostActivity = activity;
    }

    public void setInjectedJS(String injectedJS) {
        this.injectedJS = injectedJS;
    }

    public void setOnPageFinished(Callback callback) {
        this.onPageFinished = callback;
    }
    public void evaluateJavaScriptWithFallback(String code) {
        evaluateJavaScriptWithFallback(code, new IgnoreResultCallback());
    }

    public void evaluateJavaScriptWithFallback(String code, ValueCallback<String> callback) {
        // API 19 and later evaluate the code directly and return a result; older versions load a
        // javascript: URL, and the callback is never invoked there.
        if(Build.VERSION.SDK_INT >= 19){
            this.evaluateJavascript(code, callback);
        } else {
            try {
                // Encodes the code and replaces '+' with %20 so spaces survive URL decoding, e.g.
                // 'a b' becomes 'a%20b' rather than 'a+b'.
                this.loadUrl("javascript:" + URLEncoder.encode(code, "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }
    public void callInjectedJS() {
        // Wraps the script in an immediately invoked function so its variables stay out of page
        // globals; the added semicolon ends a final statement that lacks one.
        if (this.getSettings().getJavaScriptEnabled() && this.injectedJS != null && !TextUtils.isEmpty(this.injectedJS)) {
            evaluateJavaScriptWithFallback("(function() {\n" + this.injectedJS + ";\n})();");
        }
    }

    public void callCallbackOnPageFinished(String url) {
        if (this.onPageFinished != null) {
            this.onPageFinished.execute(url);
        }
    }

    /**
     * Call this from your Activity's onRequestPermissionsResult to forward results to WebView
     */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRegistry registry = zaptWebChromeClient.pendingRequests;
        PermissionRegistry.PermissionResultListener callback = registry.callbacks.get(requestCode);
        
        if (callback != null) {
            // Removed before answering so that a repeated result for this code finds no listener.
            registry.callbacks.remove(requestCode);
            
            // Only the first result is checked
            boolean granted = grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
            if (granted) {
                callback.onGranted();
            } else {
                callback.onDenied();
            }
        }
    }
}
