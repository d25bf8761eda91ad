/*
 * Contract for the SDK's HTTP calls. The asynchronous calls report through an IHttpCallBack, and
 * one post blocks and returns the body or throws HttpError. Overloads without a header or params
 * map pass null for it.
 */
package com.sydelix.lcm.http;

import com.sydelix.lcm.http.exception.HttpError;

import java.util.Map;

import org.json.JSONObject;

public interface IHttpProcessor {

    void get(String url, Map<String, Object> params, IHttpCallBack callback);

    void get(String url, Map<String, Object> params, Map<String, Object> header, IHttpCallBack callback);

    void post(String url, Map<String, Object> params, IHttpCallBack callback);

    void post(String url, Map<String, Object> params, Map<String, Object> header, IHttpCallBack callback);

    /**
     * Sends params in the query string and jsonParams as the JSON body.
     */
    void post(String url, Map<String, Object> params, JSONObject jsonParams, IHttpCallBack callback);

    void post(String url, JSONObject jsonParams, IHttpCallBack callback);

    /**
     * Blocking variant: returns the response body, or throws HttpError when the call fails.
     */
    String post(String url, Map<String, Object> params, JSONObject jsonParams) throws HttpError;

    /**
     * OkHttpProcessor treats extensionName as the path of the target file.
     */
    void download(String url, String extensionName, IHttpCallBack callBack);

    void download(String url, Map<String, Object> params, Map<String, Object> header, String extensionName, IHttpCallBack callBack);

    void upload(String url, String filePath, String fileName, IHttpCallBack callBack);

    void cancelAll();
}
