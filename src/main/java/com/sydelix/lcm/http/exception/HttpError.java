/*
 * Exception for failed requests that may carry the OkHttp Response. Only the Response constructor
 * sets networkResponse, so callers check hasNetworkResponse before networkCode or networkResponse,
 * which would otherwise throw a NullPointerException.
 */
package com.sydelix.lcm.http.exception;

import java.io.IOException;

import okhttp3.Response;

public class HttpError extends Exception {

    private final Response networkResponse;
    private String networkResponseBody;

    public HttpError() {
        this.networkResponse = null;
    }

    public HttpError(Response response) {
        super(response.message());
        this.networkResponse = response;
    }

    public HttpError(String exceptionMessage) {
        super(exceptionMessage);
        this.networkResponse = null;
    }

    public HttpError(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
        this.networkResponse = null;
    }

    public HttpError(Throwable cause) {
        super(cause);
        this.networkResponse = null;
    }

    public boolean hasNetworkResponse() {
        return networkResponse != null;
    }

    public int networkCode() {
        return networkResponse.code();
    }

    /**
     * The body text is read once and cached, because an OkHttp body can be consumed only once.
     * Later calls return the cached text.
     */
    public String networkResponse() throws IOException {
        if (networkResponseBody == null) {
            networkResponseBody = networkResponse.body().string();
        }
        return networkResponseBody;
    }

    @Override
    public String toString() {
        return hasNetworkResponse() ? networkResponse.toString() : super.toString();
    }
}
