package com.sydelix.lcm.tracking.lib.http;

import android.content.Context;

import org.apache.http.HttpEntity;

/**
 * AsyncHttpClient that runs each request on the calling thread; the handler's callbacks run
 * before post returns.
 */
public class SyncHttpClient extends AsyncHttpClient {

    public SyncHttpClient(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
        super(fixNoHttpResponseException, httpPort, httpsPort);
    }

    @Override
    public Object post(Context context, String url, HttpEntity entity, String contentType, AsyncHttpResponseHandler responseHandler) {
        // Set first so the callbacks run inline on this thread before post returns.
        responseHandler.setUseSynchronousMode(true);
        newRequest(url, entity, contentType, responseHandler).run();
        // No Future exists, so there is nothing to cancel. Callers get null.
        return null;
    }
}
