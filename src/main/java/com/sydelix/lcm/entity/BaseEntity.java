/*
 * Turns any subclass into an org.json JSONObject. Gson first writes the object's fields to a
 * string using the shared date format from Const, and that string is then parsed; a parse failure
 * is logged and yields null.
 */
package com.sydelix.lcm.entity;

import com.sydelix.lcm.common.Const;
import com.sydelix.lcm.sdk.LCMLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEntity {

    public static final String TAG = BaseEntity.class.getSimpleName();

    public JSONObject toJson() {
        JSONObject jsonObject = null;
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat(Const.GSON_DATE_FORMAT);
        Gson gson = gsonBuilder.create();
        // Gson reads the runtime class, so subclass fields are included, and null fields are left
        // out.
        String jsonString = gson.toJson(this);
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            LCMLog.e(TAG, "JSONObject generate error", e);
        }
        return jsonObject;
    }

}
