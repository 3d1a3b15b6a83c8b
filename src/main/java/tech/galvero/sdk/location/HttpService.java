/*
 * Wraps one Volley RequestQueue that sends fire-and-forget JSON POSTs. The static options and
 * logger must be set with setOptions and setLogManager before sendRequest runs: the retry policy
 * reads the options, and every listener logs through the static logger. getInstance lazily creates
 * the single instance that owns the queue.
 */
package tech.galvero.sdk.location;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HttpService {

    public static ZaptSDKOptions options;
    public static LogManager logManager;

    public final RequestQueue requestQueue;
    public static HttpService instance;

    public HttpService(Context context) {
        this.requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Only the first call's context builds the queue; later contexts are ignored.
     */
    public static HttpService getInstance(Context context){
        if(HttpService.instance == null)
            HttpService.instance = new HttpService(context);

        return HttpService.instance;
    }

    public static void setOptions(ZaptSDKOptions options){
        HttpService.options = options;
    }

    public static void setLogManager(LogManager logManager){
        HttpService.logManager = logManager;
    }

    /**
     * Posts arr when it is non-null and otherwise posts obj. Each request gets fresh success and
     * error listeners bound to url, and the request is returned after it has been queued.
     */
    public final JsonRequest sendRequest(String url, JSONArray arr, JSONObject obj) {
        JsonRequest jsonRequest;

        HttpErrorListener errorListener = new HttpErrorListener(url);
        if (arr != null)
            jsonRequest = new JsonArrayRequest(Request.Method.POST, url, arr, new HttpArrayResponseListener(url), errorListener);
        else
            jsonRequest = new JsonObjectRequest(Request.Method.POST, url, obj, new HttpObjectResponseListener(url), errorListener);

        // Volley adds timeout × multiplier to the timeout on each retry, so with 1.0 a 2500 ms
        // timeout becomes 5000 ms and then 10000 ms.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(HttpService.options.getHttpTimeout(), HttpService.options.getHttpRetries(), 1.0f));

        this.requestQueue.add(jsonRequest);

        return jsonRequest;
    }
}
