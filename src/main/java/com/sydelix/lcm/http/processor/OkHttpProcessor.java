/*
 * Runs the SDK's HTTP calls on OkHttp and hands every result or HttpError to the caller's
 * IHttpCallBack on the main thread. GET and form or JSON POST calls build a Request, then go
 * through enqueue, which reads the body on OkHttp's thread and posts it to the main looper.
 * Downloads use a second client that shares the dispatcher and connection pool but adds a
 * DownloadInterceptor, and they stream the body to a file. Each failure path goes through
 * deliverFailure, so the callback always sees the failure on the main thread as well.
 */
package com.sydelix.lcm.http.processor;

import android.os.Handler;
import android.os.Looper;

import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.IHttpProcessor;
import com.sydelix.lcm.http.callback.FileCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.http.interceptor.DownloadInterceptor;
import com.sydelix.lcm.http.interceptor.LogInterceptor;
import com.sydelix.lcm.http.interceptor.TokenInterceptor;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * OkHttp implementation of IHttpProcessor. Query and form values are the String values of the
 * maps; every callback is delivered on the main thread.
 */
public class OkHttpProcessor implements IHttpProcessor {

    /**
     * Content type of every JSON body built by jsonRequest.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType STREAM = MediaType.parse("application/octet-stream");
    /**
     * Seconds, used for the connect, read and write timeouts of both clients.
     */
    private static final int TIMEOUT = 30;

    private OkHttpClient mOkHttpClient;
    /**
     * Bound to the main looper, so every Runnable posted here runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public OkHttpProcessor() {
        // One client for all non-download calls; the token and log interceptors run on each
        // request it sends.
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(new TokenInterceptor())
                .addInterceptor(new LogInterceptor())
                .build();
    }

    @Override
    public void get(String url, Map<String, Object> params, IHttpCallBack callback) {
        get(url, params, null, callback);
    }

    @Override
    public void get(String url, Map<String, Object> params, Map<String, Object> header, IHttpCallBack callback) {
        // Params become query parameters through appendParams; the header map overrides same-named
        // headers.
        Request.Builder builder = new Request.Builder().url(appendParams(url, params)).get();
        addHeaders(builder, header);
        enqueue(mOkHttpClient, builder.build(), callback);
    }

    @Override
    public void post(String url, Map<String, Object> params, IHttpCallBack callback) {
        // The cast picks the header-map overload, because a bare null would also match the
        // JSONObject overload.
        post(url, params, (Map<String, Object>) null, callback);
    }

    @Override
    public void post(String url, Map<String, Object> params, Map<String, Object> header, IHttpCallBack callback) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Values are sent as String.valueOf, so a null value becomes the text "null".
                formBuilder.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        Request.Builder builder = new Request.Builder().url(url).post(formBuilder.build());
        addHeaders(builder, header);
        enqueue(mOkHttpClient, builder.build(), callback);
    }

    @Override
    public void post(String url, Map<String, Object> params, JSONObject jsonParams, IHttpCallBack callback) {
        enqueue(mOkHttpClient, jsonRequest(url, params, jsonParams), callback);
    }

    @Override
    public void post(String url, JSONObject jsonParams, IHttpCallBack callback) {
        // The null params map makes appendParams return the url unchanged.
        post(url, null, jsonParams, callback);
    }

    @Override
    public String post(String url, Map<String, Object> params, JSONObject jsonParams) throws HttpError {
        Response response;
        try {
            // execute blocks the calling thread, so this must not run on Android's main thread.
            response = mOkHttpClient.newCall(jsonRequest(url, params, jsonParams)).execute();
        } catch (IOException e) {
            throw new HttpError(e);
        }
        // Any non-2xx status becomes an HttpError built from the response instead of a returned
        // body.
        if (!response.isSuccessful()) {
            throw new HttpError(response);
        }
        try {
            return response.body().string();
        } catch (IOException e) {
            throw new HttpError(e);
        }
    }

    /**
     * Downloads url into the file at the path extensionName.
     */
    @Override
    public void download(String url, String extensionName, IHttpCallBack callBack) {
        download(url, null, null, extensionName, callBack);
    }

    @Override
    public void download(String url, Map<String, Object> params, Map<String, Object> header, final String extensionName, final IHttpCallBack callBack) {
        // A fresh interceptor per download, so each download reports to its own FileCallBack; a
        // plain IHttpCallBack gets no progress.
        DownloadInterceptor downloadInterceptor = new DownloadInterceptor();
        if (callBack instanceof FileCallBack) {
            downloadInterceptor.setFileCallBack((FileCallBack) callBack);
        }
        // A client of its own without the log interceptor, which would read the body as text.
        OkHttpClient client = new OkHttpClient.Builder()
                .dispatcher(mOkHttpClient.dispatcher())
                .connectionPool(mOkHttpClient.connectionPool())
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(new TokenInterceptor())
                .addNetworkInterceptor(downloadInterceptor)
                .build();
        Request.Builder builder = new Request.Builder().url(appendParams(url, params)).get();
        addHeaders(builder, header);
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(callBack, new HttpError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // An error status is reported without touching the file.
                if (!response.isSuccessful()) {
                    deliverFailure(callBack, new HttpError(response));
                    return;
                }
                // The body is written to exactly this path; an existing file there is overwritten
                // by FileOutputStream.
                final File file = new File(extensionName);
                // OkHttp returns -1 when the length is unknown, and that value is passed to
                // onStart as is.
                final long totalSize = response.body().contentLength();
                if (callBack instanceof FileCallBack) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((FileCallBack) callBack).onStart(totalSize);
                        }
                    });
                }
                InputStream in = null;
                OutputStream out = null;
                try {
                    File parent = file.getParentFile();
                    // Missing parent directories are created first, so a path such as a/b/c.zip
                    // can be written into a fresh folder.
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    in = response.body().byteStream();
                    out = new FileOutputStream(file);
                    // The body is copied in 8 KB chunks on OkHttp's thread, never on the main
                    // thread.
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                    out.flush();
                } catch (IOException e) {
                    deliverFailure(callBack, new HttpError(e));
                    // The finally block still closes both streams before this return.
                    return;
                } finally {
                    closeQuietly(in);
                    closeQuietly(out);
                }
                // Success is posted only after both streams are closed, so the file is complete
                // when the callback reads it.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callBack instanceof FileCallBack) {
                            ((FileCallBack) callBack).onSuccess(file);
                        } else {
                            // A plain IHttpCallBack receives the file's absolute path as its
                            // success string.
                            callBack.onSuccess(file.getAbsolutePath());
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the file at filePath as the multipart part "file" named fileName.
     */
    @Override
    public void upload(String url, String filePath, String fileName, IHttpCallBack callBack) {
        // Builds a form upload with a single part named "file" that streams the file's bytes.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, RequestBody.create(STREAM, new File(filePath)))
                .build();
        enqueue(mOkHttpClient, new Request.Builder().url(url).post(body).build(), callBack);
    }

    @Override
    public void cancelAll() {
        // Cancels every queued and running call on the shared dispatcher, including downloads;
        // their callbacks then see failures.
        mOkHttpClient.dispatcher().cancelAll();
    }

    private Request jsonRequest(String url, Map<String, Object> params, JSONObject jsonParams) {
        // A null JSON object is sent as an empty object "{}" rather than an empty body.
        String json = jsonParams != null ? jsonParams.toString() : "{}";
        return new Request.Builder().url(appendParams(url, params)).post(RequestBody.create(JSON, json)).build();
    }

    private String appendParams(String url, Map<String, Object> params) {
        // With no params the url is returned as given and is not parsed.
        if (params == null || params.isEmpty()) {
            return url;
        }
        // HttpUrl.get throws IllegalArgumentException for a url it cannot parse, before any call
        // is made.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
        }
        // addQueryParameter percent-encodes each key and value, so a value "a b" is sent as a%20b.
        return urlBuilder.build().toString();
    }

    private void addHeaders(Request.Builder builder, Map<String, Object> header) {
        if (header == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : header.entrySet()) {
            // header replaces any earlier value with the same name instead of adding a second one.
            builder.header(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /**
     * Shared path for the text responses: OkHttp calls back on its own thread, the body is read
     * there once, and only the resulting string or error crosses to the main thread.
     */
    private void enqueue(OkHttpClient client, Request request, final IHttpCallBack callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(callback, new HttpError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    deliverFailure(callback, new HttpError(response));
                    return;
                }
                final String result;
                try {
                    // string() consumes and closes the body, so it is read exactly once.
                    result = response.body().string();
                } catch (IOException e) {
                    deliverFailure(callback, new HttpError(e));
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(result);
                    }
                });
            }
        });
    }

    /**
     * Every failure goes through here, so onFailure always runs on the main thread.
     */
    private void deliverFailure(final IHttpCallBack callback, final HttpError error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Close errors are only printed, so they never replace the outcome already chosen.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
