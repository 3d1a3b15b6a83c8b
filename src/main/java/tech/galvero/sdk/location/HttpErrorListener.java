/*
 * Volley error callback shared by both request kinds in HttpService.sendRequest; it logs failures
 * together with the request URL.
 */
package tech.galvero.sdk.location;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class HttpErrorListener implements Response.ErrorListener{

    public final String url;

    public HttpErrorListener(String url) {
        this.url = url;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        // An error with no network response, such as a timeout, counts as a failure. With a
        // response, only codes outside 200–399 are logged: 204 stays silent, while 404 is logged.
        boolean failed = true;

        if (error.networkResponse != null) {
            int code = error.networkResponse.statusCode;
            failed = (code < 200 || code >= 400);
        }

        if (failed) {
            HttpService.logManager.e("tech.galvero.sdk.HTTPService", "Error when sending HTTP request " + this.url, error);
            HttpService.logManager.e("tech.galvero.sdk.HTTPService", "Error message: " + error.toString());
            error.printStackTrace(System.err);
        }
    }
}
