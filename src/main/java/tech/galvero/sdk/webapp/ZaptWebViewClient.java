package tech.galvero.sdk.webapp;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Once a page has loaded, runs the view's injected JavaScript, then its page-finished callback.
 */
public class ZaptWebViewClient extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        ZaptWebView zaptWebView = (ZaptWebView) view;
        zaptWebView.callInjectedJS();
        zaptWebView.callCallbackOnPageFinished(url);
    }
}
