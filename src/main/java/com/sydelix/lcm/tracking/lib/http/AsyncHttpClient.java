/*
 * Sends POST requests over HttpURLConnection and hands the outcome to an AsyncHttpResponseHandler.
 * post submits the Runnable built by newRequest to a thread pool and keeps its Future, so
 * cancelAllRequests can cancel what is still pending. Finished Futures are pruned on each later
 * post. The Runnable writes the entity and collects the status, headers and body. It reports a 2xx
 * status as success, and any other status or an IOException as failure. newRequest is protected so
 * a subclass can run the same request on another thread.
 */
package com.sydelix.lcm.tracking.lib.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicHeader;

/**
 * Posts an entity over HttpURLConnection on a background thread and reports the result to an
 * AsyncHttpResponseHandler. The URL's own scheme and port are used.
 */
public class AsyncHttpClient {

    private static final int TIMEOUT = 10 * 1000;

    private final ExecutorService threadPool;
    private final List<Future<?>> requests = new ArrayList<Future<?>>();

    public AsyncHttpClient(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
        // A cached pool creates threads on demand, so each concurrent post gets a thread at once
        // instead of waiting in a queue.
        threadPool = Executors.newCachedThreadPool();
    }

    public void cancelAllRequests(boolean mayInterruptIfRunning) {
        // For a request that has already started, cancelling with mayInterruptIfRunning only sets
        // the worker's interrupt flag. The Runnable checks that flag after reading the body and
        // then skips both callbacks.
        synchronized (requests) {
            for (Future<?> request : requests) {
                request.cancel(mayInterruptIfRunning);
            }
            requests.clear();
        }
    }

    public Object post(Context context, String url, HttpEntity entity, String contentType, AsyncHttpResponseHandler responseHandler) {
        // The request is submitted before the lock is taken, so it may already be running, or even
        // finished, by the time it is recorded.
        Future<?> request = threadPool.submit(newRequest(url, entity, contentType, responseHandler));
        synchronized (requests) {
            // Pruning finished Futures here keeps the list from growing with every post; isDone is
            // also true for cancelled Futures.
            Iterator<Future<?>> iterator = requests.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().isDone()) {
                    iterator.remove();
                }
            }
            requests.add(request);
        }
        return request;
    }

    protected Runnable newRequest(final String url, final HttpEntity entity, final String contentType, final AsyncHttpResponseHandler responseHandler) {
        return new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // The 10,000 ms TIMEOUT caps both connecting and each read. A timeout raises
                    // an IOException, which ends in onFailure with status 0.
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    if (contentType != null) {
                        connection.setRequestProperty("Content-Type", contentType);
                    }
                    if (entity.getContentEncoding() != null) {
                        connection.setRequestProperty(entity.getContentEncoding().getName(), entity.getContentEncoding().getValue());
                    }
                    // The body is fully written and the stream closed before getResponseCode,
                    // which then waits for the status line.
                    OutputStream out = connection.getOutputStream();
                    entity.writeTo(out);
                    out.close();

                    int statusCode = connection.getResponseCode();
                    List<Header> headerList = new ArrayList<Header>();
                    for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                        // HttpURLConnection lists the status line under a null key. Skipping that
                        // key keeps only real headers, with one BasicHeader per value.
                        if (field.getKey() != null) {
                            for (String value : field.getValue()) {
                                headerList.add(new BasicHeader(field.getKey(), value));
                            }
                        }
                    }
                    Header[] headers = headerList.toArray(new Header[headerList.size()]);
                    // For statuses of 400 and above the body is in the error stream, because
                    // getInputStream would throw. getErrorStream can return null, which leaves
                    // body null.
                    InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    byte[] body = in != null ? readFully(in) : null;
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    // Any status outside 200..299, for example 304, becomes a failure that carries
                    // the body and an HttpResponseException with the status code and message.
                    if (statusCode >= 200 && statusCode < 300) {
                        responseHandler.sendSuccessMessage(statusCode, headers, body);
                    } else {
                        responseHandler.sendFailureMessage(statusCode, headers, body, new HttpResponseException(statusCode, connection.getResponseMessage()));
                    }
                } catch (IOException e) {
                    // Network, timeout and malformed-URL errors all arrive here, with status 0 and
                    // no headers or body.
                    responseHandler.sendFailureMessage(0, null, null, e);
                } finally {
                    if (connection != null) {
                        // The connection is released on success, failure and the early return for
                        // a cancelled request alike.
                        connection.disconnect();
                    }
                }
            }
        };
    }

    /**
     * Reads in 4 KB chunks until end of stream, and closes the stream even when a read throws.
     */
    private static byte[] readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            int length;
            while ((length = in.read(bytes)) != -1) {
                buffer.write(bytes, 0, length);
            }
            return buffer.toByteArray();
        } finally {
            in.close();
        }
    }
}
