package com.sydelix.lcm.net.http;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JsonObjectRequest whose headers can be set before it is queued; VolleyManager.onRunHttp fills
 * them in.
 */
public class LCMJsonObjectRequest extends JsonObjectRequest {

    /**
     * Volley reads this map through getHeaders when it sends; a repeated key replaces the earlier
     * value.
     */
    private Map<String, String> headers = new HashMap<String, String>();

    public LCMJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /**
     * GET when jsonRequest is null, POST otherwise.
     */
    public LCMJsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }

    public void setHeader(String key, String value) {
        headers.put(key, value);
    }

    @Override
    public Map<String, String> getHeaders() {
        // The live map, not a copy.
        return headers;
    }
}
