/*
 * Sends authenticated HTTP requests through the Volley request queue inherited from the base
 * manager, using one process-wide instance. JSON requests take the onRunHttp override, and file
 * uploads take the private multipart overload that uploadImage calls. Both paths set the Accept,
 * optional Bearer Authorization and Secret headers, log those headers with credentials masked,
 * apply the same timeout and retry policy, and then enqueue the request. No token is stored here:
 * every request reads it from the host Application through reflection.
 */
package com.sydelix.lcm.customerserviceprovider.net;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.sydelix.lcm.customerserviceprovider.CSLog;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.sydelix.lcm.store.dena.auth.dena.common.MD5;
import com.sydelix.lcm.util.VolleyLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

public class VolleyManager extends com.sydelix.lcm.net.http.VolleyManager {

    private static final String TAG = VolleyManager.class.getSimpleName();
    private static VolleyManager instance;
    /**
     * Timeout in milliseconds given to DefaultRetryPolicy for both request kinds, not only for
     * uploads.
     */
    private static int FILE_UPLOAD_TIMEOUT = 50000;
    /**
     * Zero retries means each request is tried once, and a timeout goes straight to the error
     * listener.
     */
    private static int FILE_UPLOAD_RETRYCOUNT = 0;


    /**
     * Created lazily on the first call; later calls return the same instance and ignore their
     * context argument.
     */
    public static VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    private VolleyManager(Context context) {
        super(context);
    }


    /**
     * Enqueues a multipart upload and copies the request's own body content type into the
     * Content-Type header.
     */
    private void onRunHttp(MultipartRequest request) {
        request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
        request.setHeader("Content-Type", request.getBodyContentType());
        String token = getAccessToken();
        // A non-empty token is logged only as "***"; a null or empty token is logged as it is.
        CSLog.d(TAG, "getAccessToken: =" + (token != null && token.length() > 0 ? "***" : token));
        // With no token, the Authorization header is left out entirely rather than sent as an
        // empty bearer value.
        if (token != null && token.length() > 0) {
            request.setHeader("Authorization", "Bearer " + token);
        }
        request.setHeader("Secret", MD5.encode2Base64("YOUR_SECRET"));
        VolleyLog.d(TAG, "================================================");
        // getHeaders may throw. Any exception in this block is printed and rethrown as
        // IllegalArgumentException, so the request is not queued if the failure comes before add.
        try {
            VolleyLog.d(TAG, "request--doHttpRequest headers/Accept:" + request.getHeaders().get("Accept"));
            VolleyLog.d(TAG, "request--doHttpRequest headers/Content-Type:" + request.getHeaders().get("Content-Type"));
            VolleyLog.d(TAG, "request--doHttpRequest headers/Authorization:" + (request.getHeaders().get("Authorization") != null ? "Bearer ***" : null));
            VolleyLog.d(TAG, "request--doHttpRequest headers/Secret:" + (request.getHeaders().get("Secret") != null ? "***" : null));
            VolleyLog.d(TAG, "request--doHttpRequest method: " + getMethod(request));
            VolleyLog.d(TAG, "request--doHttpRequest url: " + request.getUrl());
            // With 50000 ms and 0 retries, a slow upload fails after about 50 seconds with no
            // second attempt, so the backoff multiplier has no effect.
            request.setRetryPolicy(new DefaultRetryPolicy(FILE_UPLOAD_TIMEOUT, FILE_UPLOAD_RETRYCOUNT, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            getRequestQueue().add(request);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Unable to encode http parameters.");
        }
        VolleyLog.d(TAG, "================================================");
    }

    // The access token is provided by the host Application via reflection
    @Override
    public String getAccessToken() {
        // mContext must be an Activity; otherwise this cast throws ClassCastException outside the
        // try block, and the exception reaches the caller.
        Application application = ((Activity) mContext).getApplication();
        String app_accessToken = null;
        try {
            // Looks up a public no-argument getAccessToken on the concrete Application class. If
            // that method is missing, throws, or returns a non-String, the error is logged and
            // null is returned.
            Method method = application.getClass().getMethod("getAccessToken");
            app_accessToken = (String) method.invoke(application);
        } catch (Exception e) {
            CSLog.e(TAG, "getAccessToken error.", e);
        }
        return app_accessToken;
    }

    @Override
    public void setAccessToken(String token) {
        // The token argument is discarded and only a warning is logged.
        CSLog.w(TAG, "no need to setAccessToken. AccessToken is from LCMApplication.");
    }

    @Override
    public void onRunHttp(LCMJsonObjectRequest request) {
        request.setHeader("Accept", "application/json");
        String token = getAccessToken();
        if (token != null && token.length() > 0) {
            request.setHeader("Authorization", "Bearer " + token);
        }
        request.setHeader("Secret", MD5.encode2Base64("YOUR_SECRET"));
        VolleyLog.d(TAG, "================================================");
        try {
            // The method is read once here for the POST check below; the request body is logged
            // only for POST.
            String requestMethod = getMethod(request);
            VolleyLog.d(TAG, "request--doHttpRequest headers/Accept:" + request.getHeaders().get("Accept"));
            VolleyLog.d(TAG, "request--doHttpRequest headers/Content-Type:" + request.getBodyContentType());
            VolleyLog.d(TAG, "request--doHttpRequest headers/Authorization:" + (request.getHeaders().get("Authorization") != null ? "Bearer ***" : null));
            VolleyLog.d(TAG, "request--doHttpRequest headers/Secret:" + (request.getHeaders().get("Secret") != null ? "***" : null));
            VolleyLog.d(TAG, "request--doHttpRequest method: " + getMethod(request));
            VolleyLog.d(TAG, "request--doHttpRequest url: " + request.getUrl());

            if ("POST".equals(requestMethod)) {
                // The body is decoded with the platform default charset, only for this log line.
                VolleyLog.d(TAG, "request--doHttpRequest body: " + new String(request.getBody()));
            }

            request.setRetryPolicy(new DefaultRetryPolicy(FILE_UPLOAD_TIMEOUT, FILE_UPLOAD_RETRYCOUNT, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            getRequestQueue().add(request);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Unable to encode http parameters.");
        }
        VolleyLog.d(TAG, "================================================");
    }


    /**
     * Sends one part named "file" whose file name is the path exactly as given, with an empty map
     * of extra form fields.
     */
    public void uploadImage(String uri, String iamgePath, final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
        MultipartRequest request;
        CSLog.d(TAG, "：：：： uploadImage");
        CSLog.d(TAG, "：：：： iamgePath=" + iamgePath);
        FileEntity uploadEntity = new FileEntity();
        uploadEntity.mName = "file";
        uploadEntity.mFileName = iamgePath;
        uploadEntity.mFile = new File(iamgePath);
        request = new MultipartRequest(uri, new HashMap<String, String>(), uploadEntity, listener, errorListener);
        onRunHttp(request);
    }
}
