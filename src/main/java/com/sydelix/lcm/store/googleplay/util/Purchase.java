/*
 * Parses the purchase data JSON once, in the constructor, into typed fields, and keeps the raw
 * JSON and its signature as received; the getters only return those fields. Absent keys do not
 * fail: the opt getters give an empty string, 0 or false instead.
 */
package com.sydelix.lcm.store.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item: the purchase data JSON returned by the billing service and its signature.
 */
public class Purchase {

    private String mItemType;
    private String mOrderId;
    private String mPackageName;
    private String mSku;
    private long mPurchaseTime;
    private int mPurchaseState;
    private String mDeveloperPayload;
    private String mToken;
    /**
     * Raw purchase data as received, also returned by toString.
     */
    private String mOriginalJson;
    private String mSignature;
    private boolean mIsAutoRenewing;

    /**
     * @param itemType         "inapp" or "subs"
     * @param jsonPurchaseInfo purchase data JSON (INAPP_PURCHASE_DATA)
     * @param signature        its signature (INAPP_DATA_SIGNATURE)
     * @throws JSONException when the purchase data is not a JSON object
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // Throws JSONException here when the text is not a JSON object, before any field except
        // the type and the raw JSON is set.
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        // Zero when the key is absent, so a missing state reads the same as a state of 0.
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        // Uses "token" if present, else "purchaseToken", else an empty string.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mIsAutoRenewing = o.optBoolean("autoRenewing");
        mSignature = signature;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public boolean isAutoRenewing() {
        return mIsAutoRenewing;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
