/*
 * Gives the app one shared entry point for HTTP work and forwards every call unchanged to the
 * IHttpProcessor passed to init. The instance holds no other state, so that processor decides how
 * requests run, how callbacks are delivered and what cancelAll stops. init must be called before
 * any request method. Until then mHttpProcessor is null, and each forwarding call throws a
 * NullPointerException. Calling init again swaps the processor for all later calls.
 */
package com.sydelix.lcm.http;

import com.sydelix.lcm.http.exception.HttpError;

import java.util.Map;

import org.json.JSONObject;

public class HttpHelper implements IHttpProcessor {
    private IHttpProcessor mHttpProcessor;

    private static HttpHelper mInstance;
    /**
     * The unsynchronized first check skips the lock once the instance exists. The second check,
     * inside the lock, stops two threads that both saw null from each creating an instance.
     */
    public static HttpHelper obtain(){
        if(mInstance == null){
            synchronized (HttpHelper.class){
                if (mInstance == null){
                    mInstance = new HttpHelper();
                }
            }
        }
        return mInstance;
    }

    public void init(IHttpProcessor pIHttpProcessor){
        this.mHttpProcessor = pIHttpProcessor;
    }


    @Override
    public void get(String url, Map<String, Object> params, IHttpCallBack callback) {
        mHttpProcessor.get(url,params,callback);
    }

    @Override
    public void get(String url, Map<String, Object> params, Map<String, Object> header, IHttpCallBack callback) {
        mHttpProcessor.get(url,params,header,callback);
    }

    @Override
    public void post(String url, Map<String, Object> params, IHttpCallBack callback) {
        mHttpProcessor.post(url,params,callback);
    }

    @Override
    public void post(String url, Map<String, Object> params, Map<String, Object> header, IHttpCallBack callback) {
        mHttpProcessor.post(url,params,header,callback);
    }

    @Override
    public void post(String url, Map<String, Object> params, JSONObject jsonParams, IHttpCallBack callback) {
        mHttpProcessor.post(url,params,jsonParams,callback);
    }

    @Override
    public void post(String url, JSONObject jsonParams, IHttpCallBack callback) {
        mHttpProcessor.post(url,jsonParams,callback);
    }

    /**
     * This is the only method that returns the body instead of using a callback. Failures arrive
     * as a thrown HttpError.
     */
    @Override
    public String post(String url, Map<String, Object> params, JSONObject jsonParams) throws HttpError {
        return mHttpProcessor.post(url,params,jsonParams);
    }

    @Override
    public void download(String url, String extensionName, IHttpCallBack callBack) {
        mHttpProcessor.download(url,extensionName,callBack);
    }

    @Override
    public void download(String url, Map<String, Object> params, Map<String, Object> header, String extensionName, IHttpCallBack callBack) {
        mHttpProcessor.download(url,params,header,extensionName,callBack);
    }

    @Override
    public void upload(String url,String filePath, String fileName, IHttpCallBack callBack) {
        mHttpProcessor.upload(url,filePath,fileName,callBack);
    }

    @Override
    public void cancelAll() {
        mHttpProcessor.cancelAll();
    }
}
