/*
 * Bridges app lifecycle and tracking calls to the IGAWorks Adbrix SDK. The constructor only
 * initializes AdbrixLog, and init then starts the SDK and registers a deferred-deep-link handler.
 * onResume opens an SDK session and onPause or onDestroy closes it. trackEvent routes JSON
 * payloads either to a purchase report or to a level-based cohort tag. No instance state is kept,
 * so the Activity passed to each call is the one the SDK sees.
 */
package com.sydelix.lcm.advertisementprovider.adbrix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.igaworks.IgawCommon;
import com.igaworks.adbrix.IgawAdbrix;
import com.igaworks.adbrix.interfaces.ADBrixInterface;
import com.igaworks.commerce.IgawCommerce;
import com.igaworks.interfaces.DeferredLinkListener;

import org.json.JSONObject;

public class AdbrixProvider {
    private static final String TAG = AdbrixProvider.class.getSimpleName();

    private static final String TRACK_PURCHASE = "trackPurchase";
    private static final String TRACK_LEVEL = "trackLevel";

	public AdbrixProvider(Activity activity, boolean sandbox){
		AdbrixLog.init(activity);
	}

    public void onDestroy(Activity activity) {
        IgawCommon.endSession();
    }

    public void onPause(Activity activity) {
        IgawCommon.endSession();
    }

	public void onResume(Activity activity) {
		// Paired with endSession in onPause and onDestroy, so each foreground period becomes its
		// own session.
		IgawCommon.startSession(activity);
	}

	public void init(final Activity activity, JSONObject json) {
        AdbrixLog.i(TAG,"init");
		IgawCommon.startApplication(activity);

		//facebook deeplink
		IgawCommon.setDeferredLinkListener(activity, new DeferredLinkListener() {
			@Override
			public void onReceiveDeeplink(String deeplinkUrl) {
				try {
					AdbrixLog.i(TAG, "Facebook Deeplink:" + deeplinkUrl);

					// A VIEW intent with the BROWSABLE category lets whichever activity handles
					// the link's scheme open it. A null URL or no matching activity throws into
					// the catch below instead of escaping the callback.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setData(Uri.parse(deeplinkUrl));

					activity.startActivity(intent);
				} catch (Exception e) {
					AdbrixLog.e(TAG, e.getMessage(),e);
					e.printStackTrace();
				}
			}
		});
	}

    /**
     * Only "trackPurchase" and "trackLevel" are handled; other events are ignored without logging.
     */
    public void trackEvent(Activity activity, String event, JSONObject json) {
        if (TRACK_PURCHASE.equals(event)){
            trackingPurchase(activity,json);
        }else if (TRACK_LEVEL.equals(event)) {
            trackLevel(json);
        }
    }

    private void trackLevel(JSONObject json) {
        AdbrixLog.i(TAG,"trackLevel json:" + json);
        if(json == null){
            AdbrixLog.e(TAG,"trackLevel json is null");
            return;
        }
        // optInt returns 0 when roleLevel is missing or not numeric, so such payloads never match.
        // Only exactly 5 tags the user: {"roleLevel":5} stores that whole JSON text as cohort 1,
        // while 4 or 6 does nothing.
        int level = json.optInt("roleLevel");
        AdbrixLog.i(TAG,"level:" + level);
        if (level == 5){
            IgawAdbrix.setCustomCohort(ADBrixInterface.CohortVariable.COHORT_1, json.toString());
        }
    }

    private void trackingPurchase(Activity activity, JSONObject json) {
        AdbrixLog.i(TAG, "adbrix track purchase");

        // Missing keys fall back to the org.json defaults: NaN for optDouble, the empty string for
        // optString and 0 for optInt. These values are passed to the SDK unchanged.
        double revenue = json.optDouble("revenue");
        String orderId = json.optString("orderId");
        String currency = json.optString("currency");
        int quantity = json.optInt("quantity");
        String storeType = json.optString("storeType");
        String sku = json.optString("sku");
        String productId = json.optString("productId");

        // The currency code text from the payload is looked up as an SDK Currency value before the
        // call.
        IgawAdbrix.purchase(activity,
                orderId,
                productId,
                sku,
                revenue,
                quantity,
                IgawCommerce.Currency.getCurrencyByCurrencyCode(currency),
                storeType);
    }
}
