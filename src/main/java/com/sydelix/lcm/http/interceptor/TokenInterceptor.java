/*
 * OkHttp interceptor that adds a Bearer Authorization header, with a token from Session, to
 * requests that lack one. The token is chosen by URL prefix. Requests that already carry the
 * header, or match no prefix, go on unchanged.
 */
package com.sydelix.lcm.http.interceptor;

import android.text.TextUtils;

import com.sydelix.lcm.http.session.Session;
import com.sydelix.lcm.http.utils.HttpLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TokenInterceptor implements Interceptor{

    public static final String prefix_sdk = "https://lcm-";
    /**
     * This prefix has no hyphen, so it matches any http URL whose host begins with "lcm".
     */
    public static final String prefix_sdk_http = "http://lcm";
    public static final String prefix_store = "https://store-";
    private static final String TAG = "OkHttpInterceptor$Token$";

    @Override
    public Response intercept(Chain chain) throws IOException {
        HttpLog.v(TAG,"intercept: ");
        Request request  = chain.request();
        Response response;
        String url = request.url().toString();
        if(TextUtils.isEmpty(url)){
            response = chain.proceed(request);
            return response;
        }
        // An Authorization header already set by the caller is never replaced.
        String authorization  = request.headers().get("Authorization");
        if(TextUtils.isEmpty(authorization)){
            // A store URL gets the store token, and either lcm prefix gets the LCM token. Any
            // other URL leaves authorization empty and is sent as it is.
            if(url.startsWith(prefix_store)) {
                String accessToken = Session.getInstance().getStoreAccessToken();
                authorization = "Bearer " + accessToken;
            }else if(url.startsWith(prefix_sdk) || url.startsWith(prefix_sdk_http)){
                String accessToken = Session.getInstance().getLcmAccessToken();
                authorization = "Bearer " + accessToken;
            }

            // The log shows the empty value when no token applies, and otherwise masks the token
            // as "Bearer ***".
            HttpLog.v(TAG,"Authorization: " + (TextUtils.isEmpty(authorization) ? authorization : "Bearer ***"));

            if(!TextUtils.isEmpty(authorization)) {
                Request newRequest = request.newBuilder()
                        .header("Authorization", authorization)

                        .build();

                return chain.proceed(newRequest);
            }
        }
        response = chain.proceed(request);
        return response;
    }
}
