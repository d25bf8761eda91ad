/*
 * Passes a purchase result on to an OnPurchase callback and keeps a public flag that stays true
 * from construction until either result arrives.
 */
package com.sydelix.lcm.store.googleplay;

import org.json.JSONObject;

public class OnPurchaseWrapper {
    public boolean isPurchaseOnGoing = true;
    private OnPurchase mOnPurchase;

    public OnPurchaseWrapper(OnPurchase onPurchase) {
        mOnPurchase = onPurchase;
        isPurchaseOnGoing = true;
        SLog.d("GooglePlayStoreProvider", "OnPurchaseWrapper,isPurchaseOnGoing: "
                + isPurchaseOnGoing + ", pwo: " + this);
    }

    public void onSuccess(JSONObject response) {
        // The flag is cleared before calling the callback, so code the callback runs already sees
        // the purchase as finished.
        isPurchaseOnGoing = false;
        mOnPurchase.onSuccess(response);
        SLog.d("GooglePlayStoreProvider", "onSuccess,isPurchaseOnGoing: " + isPurchaseOnGoing
                + ", pwo: " + this);
    }

    public void onError(int errorCode, String errorMsg) {
        isPurchaseOnGoing = false;
        mOnPurchase.onError(errorCode, errorMsg);
        SLog.d("GooglePlayStoreProvider", "onError,isPurchaseOnGoing: " + isPurchaseOnGoing
                + ", pwo: " + this);
    }
}
