/*
 * Turns a successful response body into a JSONObject before handing it to the subclass.
 */
package com.sydelix.lcm.http.callback;

import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.exception.HttpError;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonCallBack implements IHttpCallBack {

    public abstract void onSuccess(JSONObject jsonObject);

    @Override
    public void onSuccess(String result) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(result);
        } catch (JSONException e) {
            onFailure(new HttpError(e));
            return;
        }
        onSuccess(jsonObject);
    }
}
