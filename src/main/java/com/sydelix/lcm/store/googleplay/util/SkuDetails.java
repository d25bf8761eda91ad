package com.sydelix.lcm.store.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one SKU, from an entry of the DETAILS_LIST of getSkuDetails.
 */
public class SkuDetails {

    private String mSku;
    private String mType;
    private String mPrice;
    private String mTitle;
    private String mDescription;

    /**
     * Throws JSONException only when the text is not a JSON object. A missing field becomes "",
     * never null.
     */
    SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        // The entry's own "type" wins, and itemType is used only when the JSON has none.
        mType = o.optString("type", itemType);
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    /**
     * Price formatted with the currency, as the store shows it.
     */
    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
