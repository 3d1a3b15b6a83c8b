/*
 * ValueCallback that discards JavaScript evaluation results when the caller supplies no callback.
 */
package tech.galvero.sdk.webapp;

import android.webkit.ValueCallback;

public final class IgnoreResultCallback implements ValueCallback<String> {
    public final void onReceiveValue(String value) {
    }
}
