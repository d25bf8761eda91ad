/*
 * Receives one request's outcome: the response body text, or an HttpError.
 */
package com.sydelix.lcm.http;

import com.sydelix.lcm.http.exception.HttpError;

public interface IHttpCallBack {
    void onSuccess(String result);
    void onFailure(HttpError error);
}
