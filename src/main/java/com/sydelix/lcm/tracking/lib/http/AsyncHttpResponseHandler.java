package com.sydelix.lcm.tracking.lib.http;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;

/**
 * Result callbacks of AsyncHttpClient. They run on the Looper of the thread that created the
 * handler; a thread without a Looper, or a SyncHttpClient request, gets them on the thread that
 * ran the request.
 */
public abstract class AsyncHttpResponseHandler {

    private Handler handler;
    private boolean useSynchronousMode;

    /**
     * The Looper is captured here, so the handler must be created on the thread that should
     * receive the callbacks.
     */
    public AsyncHttpResponseHandler() {
        Looper looper = Looper.myLooper();
        if (looper != null) {
            handler = new Handler(looper);
        }
    }

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    /**
     * Once set, it is never cleared on this handler, so it keeps calling back inline on the
     * requesting thread.
     */
    void setUseSynchronousMode(boolean useSynchronousMode) {
        this.useSynchronousMode = useSynchronousMode;
    }

    void sendSuccessMessage(final int statusCode, final Header[] headers, final byte[] responseBody) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onSuccess(statusCode, headers, responseBody);
            }
        });
    }

    void sendFailureMessage(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * Posting moves the callback off the request thread. Without a Looper it runs on that thread.
     */
    private void deliver(Runnable runnable) {
        if (useSynchronousMode || handler == null) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
