package com.sydelix.lcm.net.http;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * GET StringRequest whose headers can be set before it is queued; VolleyManager.onRunHttp fills
 * them in.
 */
public class LCMStringRequest extends StringRequest {

    /**
     * Volley reads this map through getHeaders when it sends; a repeated key replaces the earlier
     * value.
     */
    private Map<String, String> headers = new HashMap<String, String>();

    /**
     * Volley's three-argument StringRequest is a GET.
     */
    public LCMStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    public void setHeader(String key, String value) {
        headers.put(key, value);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }
}
