package com.sydelix.lcm.sdk.user;

import com.google.gson.Gson;

/**
 * One user id (lid) of this account/device, from the "lids" list of the server. A status other
 * than 0 marks the lid currently in use.
 */
public class IdBean {
    /**
     * Gson fills these fields by reflection, so renaming a field changes the JSON key that is
     * read.
     */
    private long lid;
    /**
     * A status missing from the JSON reads as 0, which means not in use.
     */
    private int status;

    /**
     * Built through Gson field names, so the JSON keys are "lid" and "status".
     */
    public static IdBean parseFromJson(String json) {
        return new Gson().fromJson(json, IdBean.class);
    }

    public long getLid() {
        return lid;
    }

    public int getStatus() {
        return status;
    }
}
