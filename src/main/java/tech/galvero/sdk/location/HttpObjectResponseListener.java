/*
 * Volley success callback for JSON-object POSTs made by HttpService.sendRequest; it ignores the
 * response body and logs the URL through HttpService's static logger.
 */
package tech.galvero.sdk.location;

import com.android.volley.Response;

import org.json.JSONObject;

public final class HttpObjectResponseListener implements Response.Listener<JSONObject> {

    public final String url;

    public HttpObjectResponseListener(String url) {
        this.url = url;
    }

    @Override
    public final void onResponse(JSONObject response) {
        HttpService.logManager.d("tech.galvero.sdk.HTTPService", "Success sending request: " + this.url);
    }
}
