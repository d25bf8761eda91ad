/*
 * Gives the SDK's Volley request managers a single RequestQueue, which is static and shared by all
 * instances. Each subclass supplies the bearer token through getAccessToken. onRunHttp sets the
 * Accept, Authorization and Secret headers on an LCMJsonObjectRequest or LCMStringRequest, logs
 * the request with the credentials masked, and adds it to the queue. The headers have to be set
 * before queuing, because Volley reads getHeaders when it sends the request. loadImage reuses the
 * same queue with a per-instance memory bitmap cache.
 */
package com.sydelix.lcm.net.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.sydelix.lcm.store.dena.auth.dena.common.MD5;
import com.sydelix.lcm.util.VolleyLog;

/**
 * Base of the per-module request managers. All of them share one RequestQueue; each subclass says
 * where its access token comes from, and onRunHttp adds the common headers before queuing.
 */
public abstract class VolleyManager {

    protected static final String TAG = "VolleyManager";

    /**
     * Static, so every subclass instance sends through the same queue.
     */
    private static RequestQueue requestQueue;

    protected Context mContext;
    /**
     * Holds a token set through setAccessToken; only getAccessToken decides what onRunHttp sends.
     */
    protected String accessToken;

    private ImageLoader imageLoader;

    protected VolleyManager(Context context) {
        mContext = context;
    }

    public abstract String getAccessToken();

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * The queue is created lazily under the class lock with the application context, so it
     * outlives the Context this manager was given.
     */
    public RequestQueue getRequestQueue() {
        synchronized (VolleyManager.class) {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
            }
            return requestQueue;
        }
    }

    /**
     * Turns Volley's integer method into a name for logging and for the POST check; any unlisted
     * value, such as Volley's deprecated GET-or-POST constant, falls into the default.
     */
    protected String getMethod(Request<?> request) {
        switch (request.getMethod()) {
            case Request.Method.GET:
                return "GET";
            case Request.Method.POST:
                return "POST";
            case Request.Method.PUT:
                return "PUT";
            case Request.Method.DELETE:
                return "DELETE";
            case Request.Method.HEAD:
                return "HEAD";
            case Request.Method.OPTIONS:
                return "OPTIONS";
            case Request.Method.TRACE:
                return "TRACE";
            case Request.Method.PATCH:
                return "PATCH";
            default:
                return "GET_OR_POST";
        }
    }

    public void onRunHttp(LCMJsonObjectRequest request) {
        request.setHeader("Accept", "application/json");
        String token = getAccessToken();
        // A null or empty token sends the request without an Authorization header instead of an
        // empty "Bearer ".
        if (token != null && token.length() > 0) {
            request.setHeader("Authorization", "Bearer " + token);
        }
        // Added to every request from both onRunHttp variants.
        request.setHeader("Secret", MD5.encode2Base64("YOUR_SECRET"));
        VolleyLog.d(TAG, "================================================");
        try {
            String requestMethod = getMethod(request);
            VolleyLog.d(TAG, "request--doHttpRequest headers/Accept:" + request.getHeaders().get("Accept"));
            VolleyLog.d(TAG, "request--doHttpRequest headers/Content-Type:" + request.getBodyContentType());
            // The log shows only whether these headers are present, never their values.
            VolleyLog.d(TAG, "request--doHttpRequest headers/Authorization:" + (request.getHeaders().get("Authorization") != null ? "Bearer ***" : null));
            VolleyLog.d(TAG, "request--doHttpRequest headers/Secret:" + (request.getHeaders().get("Secret") != null ? "***" : null));
            VolleyLog.d(TAG, "request--doHttpRequest method: " + requestMethod);
            VolleyLog.d(TAG, "request--doHttpRequest url: " + request.getUrl());
            // The body is logged only when the method name is exactly "POST".
            if ("POST".equals(requestMethod)) {
                VolleyLog.d(TAG, "request--doHttpRequest body: " + new String(request.getBody()));
            }
            getRequestQueue().add(request);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Unable to encode http parameters.");
        }
        VolleyLog.d(TAG, "================================================");
    }

    /**
     * Same headers as the JSON variant, but with shorter logging and no exception wrapping.
     */
    public void onRunHttp(LCMStringRequest request) {
        request.setHeader("Accept", "application/json");
        String token = getAccessToken();
        if (token != null && token.length() > 0) {
            request.setHeader("Authorization", "Bearer " + token);
        }
        request.setHeader("Secret", MD5.encode2Base64("YOUR_SECRET"));
        VolleyLog.d(TAG, "================================================");
        VolleyLog.d(TAG, "request--doHttpRequest headers/Authorization:" + (request.getHeaders().get("Authorization") != null ? "Bearer ***" : null));
        VolleyLog.d(TAG, "request--doHttpRequest method: " + getMethod(request));
        VolleyLog.d(TAG, "request--doHttpRequest url: " + request.getUrl());
        getRequestQueue().add(request);
        VolleyLog.d(TAG, "================================================");
    }

    /**
     * Loads url into imageView through the shared queue; decoded bitmaps are kept in a memory cache
     * of one eighth of the heap.
     */
    public void loadImage(String url, ImageView imageView) {
        // The loader and its cache are built on the first call and then kept by this manager
        // instance.
        if (imageLoader == null) {
            // A heap limit of 256 MB gives a cache of 32 MB; sizeOf counts bitmap bytes, so both
            // figures are in bytes.
            int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String key) {
                    return cache.get(key);
                }

                @Override
                public void putBitmap(String key, Bitmap bitmap) {
                    cache.put(key, bitmap);
                }
            });
        }
        VolleyLog.d(TAG, "loadImage url: " + url);
        // The zeros mean no placeholder and no error image are shown.
        imageLoader.get(url, ImageLoader.getImageListener(imageView, 0, 0));
    }
}
