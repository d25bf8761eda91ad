// Stand-in for the IGAWorks adbrix SDK's IgawAdbrix class: logs what it is given.
package com.igaworks.adbrix;

import android.content.Context;
import android.util.Log;

import com.igaworks.adbrix.interfaces.ADBrixInterface;
import com.igaworks.commerce.IgawCommerce;

/**
 * Both methods only log, where the adbrix SDK records cohorts and purchases as analytics events.
 */
public class IgawAdbrix {
    private static final String TAG = "IgawAdbrix";

    public static void setCustomCohort(ADBrixInterface.CohortVariable cohortVariable, String cohortValue) {
        Log.i(TAG, "setCustomCohort: " + cohortVariable + "=" + cohortValue);
    }

    public static void purchase(Context context, String orderId, String productId, String productName, double price,
                                int quantity, IgawCommerce.Currency currency, String category) {
        Log.i(TAG, "purchase: orderId=" + orderId + ", productId=" + productId + ", productName=" + productName
                + ", price=" + price + ", quantity=" + quantity + ", currency=" + currency + ", category=" + category);
    }
}
