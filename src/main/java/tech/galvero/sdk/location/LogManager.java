/*
 * Wraps android.util.Log so that every level only writes when the current options have debug
 * enabled. A null message is logged as the text "null", and the two-argument and three-argument
 * error variants differ only in passing a Throwable along.
 */
package tech.galvero.sdk.location;

import android.util.Log;

public class LogManager {

    /**
     * Read on every call, so debug gating follows whichever options object is currently set.
     */
    private ZaptSDKOptions options;

    public LogManager(ZaptSDKOptions options) {
        this.options = options;
    }

    public void v(String tag, String msg) {
        if (this.options.getDebug()) {
            // Replaces a null message so the Log call always receives text.
            if (msg == null) {
                msg = "null";
            }

            Log.v(tag, msg);
        }
    }

    public void d(String tag, String msg) {
        if (this.options.getDebug()) {
            if (msg == null) {
                msg = "null";
            }

            Log.d(tag, msg);
        }
    }

    public void i(String tag, String msg) {
        if (this.options.getDebug()) {
            if (msg == null) {
                msg = "null";
            }

            Log.i(tag, msg);
        }
    }

    public void w(String tag, String msg) {
        if (this.options.getDebug()) {
            if (msg == null) {
                msg = "null";
            }

            Log.w(tag, msg);
        }
    }

    public void e(String tag, String msg) {
        if (this.options.getDebug()) {
            if (msg == null) {
                msg = "null";
            }

            Log.e(tag, msg);
        }
    }

    public void e(String tag, String msg, Throwable tr) {
        if (this.options.getDebug()) {
            if (msg == null) {
                msg = "null";
            }

            Log.e(tag, msg, tr);
        }
    }

    /**
     * Replacing the options switches debug logging on or off for all later calls on this instance.
     */
    public void setOptions(ZaptSDKOptions options) {
        this.options = options;
    }
}
