/*
 * OkHttp interceptor that logs the request's URL, body and headers, then the response's URL,
 * content type, body text and message, to HttpLog between start and end markers.
 */
package com.sydelix.lcm.http.interceptor;

import com.sydelix.lcm.http.utils.HttpLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LogInterceptor implements Interceptor{

    private static final String TAG = "OkHttpInterceptor$Log$";
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request  = chain.request();
        HttpLog.v(TAG, "----------------S-t-a-r-t-------------------");
        HttpLog.v(TAG, "request: url--> "+request.url());
        HttpLog.v(TAG, "request: body--> "+request.body());
        HttpLog.v(TAG, "request: headers--> "+request.headers());
        Response response = chain.proceed(request);
        // string() reads the whole body into memory, so each response passing through is fully
        // buffered here before the caller sees it.
        String responseString = response.body().string();
        // The body can only be read once, so a copy with a fresh body is returned
        Response newResponse = new Response.Builder()
                .request(request)
                .body(ResponseBody.create(response.body().contentType(), responseString))
                .code(response.code())
                .protocol(response.protocol())
                .message(response.message())
                .headers(response.headers())
                .receivedResponseAtMillis(response.receivedResponseAtMillis())
                .sentRequestAtMillis(response.sentRequestAtMillis())
                .build();

        // These lines read the original response object, while the caller receives the rebuilt
        // copy.
        HttpLog.v(TAG, "responseBody: url--> "+response.request().url());
        HttpLog.v(TAG, "responseBody: contentType--> "+response.body().contentType());
        HttpLog.v(TAG, "responseBody: string--> "+responseString);
        HttpLog.v(TAG, "responseBody: message--> "+response.message());
        HttpLog.v(TAG, " ----------------E-n-d----------------------");
        return newResponse;
    }
}
