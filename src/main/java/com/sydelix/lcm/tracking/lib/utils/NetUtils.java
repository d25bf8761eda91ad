/*
 * Sends JSON POST requests through one process-wide instance holding an asynchronous and a
 * synchronous HTTP client, both built with the same arguments. The String overloads wrap the body
 * in a UTF-8 StringEntity labelled application/json and pass it to the entity overloads. Those log
 * the request at info level through Logz, post it, and turn the handler's byte bodies into strings
 * for the caller's HttpCallback. post uses httpClient, syncPost uses syncHttpClient, and cancel
 * cancels requests on both.
 */
package com.sydelix.lcm.tracking.lib.utils;

import android.content.Context;

import com.sydelix.lcm.tracking.lib.http.AsyncHttpClient;
import com.sydelix.lcm.tracking.lib.http.AsyncHttpResponseHandler;
import com.sydelix.lcm.tracking.lib.http.SyncHttpClient;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public class NetUtils {
    private static final String DEFAULT_POST_TYPE = "application/json";
    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns
     * this one object.
     */
    private static NetUtils instance = new NetUtils();
    private AsyncHttpClient httpClient = new AsyncHttpClient(true, 80, 443);
    private SyncHttpClient syncHttpClient = new SyncHttpClient(true, 80, 443);

    public static NetUtils getInstance() {
        return instance;
    }

    private NetUtils() {
    }

    public void cancel() {
        this.httpClient.cancelAllRequests(true);
        this.syncHttpClient.cancelAllRequests(true);
    }

    public void post(Context context, String url, String params, HttpCallback callback) throws UnsupportedEncodingException {
        // The declared UnsupportedEncodingException comes from this constructor; the
        // Content-Encoding and Content-Type headers below label the entity as UTF-8 JSON.
        StringEntity entity = new StringEntity(params, "UTF-8");
        entity.setContentEncoding(new BasicHeader("Content-Encoding", "UTF-8"));
        entity.setContentType(new BasicHeader("Content-Type", DEFAULT_POST_TYPE));
        post(context, url, entity, params, DEFAULT_POST_TYPE, callback);
    }

    public void post(Context context, String url, HttpEntity entity, final String params, String contentType, final HttpCallback callback) {
        // params serves only the log line below; the entity alone carries the request body.
        Logz.i("tracking request", url + "?" + entity.toString());
        if (params != null) {
            Logz.i("tracking params", params);
        }
        this.httpClient.post(context, url, entity, contentType, new AsyncHttpResponseHandler() {
            public void onSuccess(int result, Header[] headers, byte[] body) {
                // The status code is joined to the body with no separator, e.g. 200 and "{}" log
                // as "200{}". new String(byte[]) decodes with the platform default charset.
                Logz.i("tracking response", result + new String(body));
                callback.onSuccess(new String(body));
            }

            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                e.printStackTrace();
                // A null error body becomes an empty array, so the callback receives "" together
                // with the status code.
                if (errorResponse == null) {
                    errorResponse = new byte[0];
                }
                callback.onFailure(new String(errorResponse), statusCode);
            }
        });
    }

    public void syncPost(Context context, String url, String params, HttpCallback callback) throws UnsupportedEncodingException {
        StringEntity entity = new StringEntity(params, "UTF-8");
        entity.setContentEncoding(new BasicHeader("Content-Encoding", "UTF-8"));
        entity.setContentType(new BasicHeader("Content-Type", DEFAULT_POST_TYPE));
        syncPost(context, url, entity, params, DEFAULT_POST_TYPE, callback);
    }

    public void syncPost(Context context, String url, HttpEntity entity, final String params, String contentType, final HttpCallback callback) {
        Logz.i("tracking request", url + "?" + entity.toString());
        if (params != null) {
            Logz.i("tracking params", params);
        }
        // The handler mirrors the one in post, converting bodies to strings and giving onFailure
        // "" for a null error body.
        this.syncHttpClient.post(context, url, entity, contentType, new AsyncHttpResponseHandler() {
            public void onSuccess(int result, Header[] headers, byte[] body) {
                Logz.i("tracking response", result + new String(body));
                callback.onSuccess(new String(body));
            }

            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                e.printStackTrace();
                if (errorResponse == null) {
                    errorResponse = new byte[0];
                }
                callback.onFailure(new String(errorResponse), statusCode);
            }
        });
    }

    /**
     * onSuccess receives the decoded response body; onFailure receives the error body (possibly
     * "") and the status code.
     */
    public interface HttpCallback {
        void onFailure(String str, int i);

        void onSuccess(String str);
    }
}
