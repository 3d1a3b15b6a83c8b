/*
 * Volley success callback for JSON-array POSTs made by HttpService.sendRequest; it ignores the
 * response body and logs the URL through HttpService's static logger.
 */
package tech.galvero.sdk.location;

import com.android.volley.Response;

import org.json.JSONArray;

public final class HttpArrayResponseListener implements Response.Listener<JSONArray> {

    public final String url;

    public HttpArrayResponseListener(String url) {
        this.url = url;
    }

    @Override
    public final void onResponse(JSONArray response) {
        HttpService.logManager.d("tech.galvero.sdk.HTTPService", "Success sending request: " + this.url);
    }
}
