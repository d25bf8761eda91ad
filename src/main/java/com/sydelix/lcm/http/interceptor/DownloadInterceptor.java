/*
 * OkHttp interceptor that, once a FileCallBack is set, replaces each response body with a
 * DownloadResponseBody built from the original response and that callback. Without a callback,
 * responses pass through unchanged.
 */
package com.sydelix.lcm.http.interceptor;

import com.sydelix.lcm.http.callback.FileCallBack;
import com.sydelix.lcm.http.response.DownloadResponseBody;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class DownloadInterceptor implements Interceptor{

    private FileCallBack mFileCallBack;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.request());
        return mFileCallBack != null ? originalResponse.newBuilder()
                .body(new DownloadResponseBody(originalResponse, mFileCallBack)).
                        build() : originalResponse;
    }

    public void setFileCallBack(FileCallBack mFileCallBack) {
        this.mFileCallBack = mFileCallBack;
    }
}
