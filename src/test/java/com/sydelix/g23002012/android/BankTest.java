/*
 * Checks buying coins through game messages and through the bank's public Java calls. Each test
 * starts the app with AppDriver and watches what reaches Unity in UnityPlayer.SENT_MESSAGES.
 * Server state is changed by posting JSON to /standin/data (trackDown, repayFlag, wallets), and
 * every such change is undone in a finally block so later tests see the defaults. One test
 * registers PayingBilling as the billing service through Robolectric shadows before the app
 * starts, so the app's billing setup finds it; the other tests register none.
 */
package com.sydelix.g23002012.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.bank.VCBundle;
import com.sydelix.lcm.sdk.bank.Wallet;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;


/**
 * Buy and its failure codes, recovery and order tracks after login, the bank's public calls.
 * Each test is a new app process (a class loader of its own, through a distinct instrumented package).
 */
@RunWith(AppTestRunner.class)
public class BankTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own driver.
     */
    private final AppDriver driver = new AppDriver(System.out);
    /**
     * Set by each test when it starts the app; the helpers below call into it, so they need it set
     * first.
     */
    private UnityPlayerActivity activity;

    /** Buy before the bundles are loaded, an unknown sku, no billing service ("cn" asks real-name first), enough coins. */
    @Test
    public void buyFailsOrSucceedsByBundleBillingAndBalance() throws Exception {
        activity = driver.start();
        assertTrue(driver.waitForUnity("SDKInitSuccess", 30000));
        // Before login no bundles are loaded, so the buy fails with code 13.
        assertTrue(buy("coin_60", "tw", "\"SDKBuyFail\",\"arg0\":\"13\""));
        assertTrue(driver.click("Guest") && driver.waitForUnity("SDKLoginComplete", 30000));
        waitForBundles();
        // An sku the loaded bundles do not contain fails with code 14.
        assertTrue(buy("coin_999", "tw", "\"SDKBuyFail\",\"arg0\":\"14\""));

        // The billing stand-in is not bound: setup reports billing unavailable, the order is notified unpaid.
        String balance = game("getBalance");
        // Fails with "12,1" and shows the no-account message; comparing the balance before and
        // after shows that nothing was credited.
        assertTrue(buy("coin_60", "cn", "\"SDKBuyFail\",\"arg0\":\"12,1\""));
        assertTrue(driver.find("No Google account") != null);
        assertEquals(balance, game("getBalance"));

        // No paid purchase can credit coins here, so the admin sets the wallet.
        String lid = game("getUserId");
        // Saves the server's paid and free balance so the finally block can put them back.
        JSONObject before = new JSONObject(server("GET", "/bank/balance/" + lid, null));
        try {
            // 40 paid plus 20 free makes 60 in all; after the buy succeeds, the test expects
            // getBalance to read "60".
            setWallet(lid, 40, 20);
            assertTrue(buy("coin_60", "tw", "\"SDKBuySuccess\",\"arg0\":\"coin_60\""));
            assertTrue(driver.unityGot("SDKBalanceUpdated"));
            assertEquals("60", game("getBalance"));
        } finally {
            setWallet(lid, before.getInt("paidBalance"), before.getInt("freeBalance"));
        }
    }

    /** Tracks that fail are stored and resent after the next login; a buy while logged out fails "10". */
    @Test
    public void failedTracksAreResentAfterTheNextLogin() throws Exception {
        activity = driver.startAndLogin();
        waitForBundles();
        // The key under which the app stores the tracks of this user that failed to send.
        String key = "LCM_TRACK" + game("getUserId");
        try {
            // trackDown 1 makes tracks fail on the server; the finally block sets it back even if
            // the assert fails.
            server("POST", "/standin/data", "{\"trackDown\":1}");
            assertTrue(buy("coin_60", "tw", "\"SDKBuyFail\",\"arg0\":\"12,1\""));
        } finally {
            server("POST", "/standin/data", "{\"trackDown\":0}");
        }
        Set<String> stored = tracks().getStringSet(key, null);
        // Both track names must be in the stored set.
        assertTrue(stored != null && stored.toString().contains("L-createOrder") && stored.toString().contains("L-notify"));

        activity.OnGameMessage("{\"funcname\":\"showAccount\"}");
        driver.settle();
        // The && chain stops at the first click or wait that fails, and the assert then fails.
        assertTrue(driver.click("Log out") && driver.click("button1") && driver.unityGot("SDKLogoutComplete"));
        assertTrue(buy("coin_60", "tw", "\"SDKBuyFail\",\"arg0\":\"10\""));

        assertTrue(driver.click("Guest") && driver.waitForUnity("SDKLoginComplete", 30000));
        // Polls for up to 30 s, settling 1 s per round, until the stored set is gone, which is
        // taken to mean the tracks were resent.
        for (long end = System.currentTimeMillis() + 30000; tracks().getStringSet(key, null) != null
                && System.currentTimeMillis() < end; ) {
            driver.settle(1000);
        }
        assertNull(tracks().getStringSet(key, null));
    }

    /** The bank's public calls. */
    @Test
    public void publicBankCalls() throws Throwable {
        activity = driver.startAndLogin();
        // Slots: 0 the bundle list, 1 the wallet, 2 the show-balance flag joined to the wallet
        // text, 3 the purchase error type.
        final Object[] got = new Object[4];
        VCBundle.getAsList(activity, new VCBundle.VCBundleCallback() {
            @Override
            public void onComplete(List<VCBundle> vcBundles, LCMError error) {
                got[0] = vcBundles;
            }
        });
        Wallet.getCurrentBalance(activity, new Wallet.WalletCallback() {
            @Override
            public void onComplete(Wallet wallet, LCMError error) {
                got[1] = wallet;
            }
        });
        Wallet.isShowBalance(activity, new Wallet.OnShowBalanceCallback() {
            @Override
            public void onComplete(Wallet wallet, boolean showBalance, LCMError error) {
                got[2] = showBalance + " " + wallet;
            }
        });
        // The callbacks fill got only once settle has run the app's pending work, so got is read
        // after this call.
        driver.settle();
        // Index 1 is the second bundle in list order, which is expected to be coin_300.
        VCBundle coin300 = ((List<VCBundle>) got[0]).get(1);
        assertEquals("coin_300 300 150.0 TWD", coin300.getSku() + " " + coin300.getValue() + " " + coin300.getDisplayPrice());
        // Compares text forms: isShowBalance must report true together with the same wallet text
        // that getCurrentBalance gave.
        assertEquals("true " + got[1], got[2]);

        coin300.buy(activity, "memo", new VCBundle.PurchaseCallback() {
            @Override
            public void onComplete(Wallet balance, JSONObject extra, String memo, LCMError error) {
                // Assumes the callback gets a non-null error; with no billing service bound, the
                // expected type is no Google account.
                got[3] = error.getErrorType();
            }
        });
        driver.settle();
        assertEquals(LCMError.ErrorType.BANK_PURCHASE_NO_GOOGLE_ACCOUNT, got[3]);
    }

    /**
     * Buy and recovery with a billing service bound by this test that "pays": the purchase and the owned item it reports
     * stop at the signature check (the app has no key), a cancel in the store's screen gives SDKBuyCancel.
     */
    @Test
    public void paidPurchaseStopsAtTheSignatureCheckAndCancelIsReported() throws Exception {
        PayingBilling billing = new PayingBilling();
        // Set before start, so the repay step after login finds an owned coin_60.
        billing.owned = "{\"productId\":\"coin_60\",\"developerPayload\":\"T0-0\",\"purchaseToken\":\"owned-token\"}";
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        // The bind intent is resolved and bound to billing before the app starts, so the app's
        // billing setup connects to it.
        shadowOf(driver.app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(driver.app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        try {
            // repayFlag stays 1 only for start and login; the finally block clears it.
            server("POST", "/standin/data", "{\"repayFlag\":1}");
            activity = driver.startAndLogin();
            waitForBundles();
        } finally {
            server("POST", "/standin/data", "{\"repayFlag\":0}");
        }
        // Repay after login: the owned item's signature does not verify, so nothing is repaid or consumed.
        assertTrue(billing.calls.contains("owned"));
        assertFalse(billing.calls.toString().contains("consume"));

        // Cleared so that later getPurchases calls report nothing owned.
        billing.owned = null;
        String balance = game("getBalance");
        buyInStore("coin_60");
        // The last call is "buy SKU PAYLOAD", and index 2 is the payload; for "buy coin_60 X" this
        // gives X, which goes back as developerPayload so the purchase names this order.
        String tx = billing.calls.get(billing.calls.size() - 1).split(" ")[2];
        driver.result(true, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coin_60\",\"developerPayload\":\""
                + tx + "\",\"purchaseToken\":\"paid-token\"}").putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        // The signature does not verify, so the buy fails with "12,2", nothing is consumed and the
        // balance stays the same.
        assertTrue(driver.waitForUnity("\"SDKBuyFail\",\"arg0\":\"12,2\"", 20000));
        assertFalse(billing.calls.toString().contains("consume"));
        assertEquals(balance, game("getBalance"));

        buyInStore("coin_300");
        // A cancel with RESPONSE_CODE 1 is reported as SDKBuyCancel with 2202.
        driver.result(false, new Intent().putExtra("RESPONSE_CODE", 1));
        assertTrue(driver.waitForUnity("\"SDKBuyCancel\",\"arg0\":\"2202\"", 20000));
    }

    /** Sends buy and waits until the store's purchase screen is started. */
    private void buyInStore(String sku) {
        // The number of intents started outside the app so far; the loop waits until one more
        // appears or 20 s pass.
        int before = driver.outside.size();
        // Cleared so the check below sees only messages sent since this buy.
        UnityPlayer.SENT_MESSAGES.clear();
        activity.OnGameMessage("{\"funcname\":\"buy\",\"args\":{\"sku\":\"" + sku + "\",\"memo\":\"\",\"region\":\"tw\"}}");
        long end = System.currentTimeMillis() + 20000;
        while (driver.outside.size() == before && System.currentTimeMillis() < end) {
            driver.settle(500);
        }
        // The newest outside intent must carry the purchase action from PayingBilling's buy
        // intent.
        assertEquals("com.android.vending.billing.PURCHASE", driver.outside.get(driver.outside.size() - 1).getAction());
        // No buy result has been sent yet, so the purchase is still open in the store's screen.
        assertFalse(UnityPlayer.SENT_MESSAGES.toString().contains("SDKBuy"));
    }

    private boolean buy(String sku, String region, String expected) {
        // Cleared so a matching message from an earlier buy cannot satisfy the wait.
        UnityPlayer.SENT_MESSAGES.clear();
        activity.OnGameMessage("{\"funcname\":\"buy\",\"args\":{\"sku\":\"" + sku + "\",\"memo\":\"m\",\"region\":\"" + region + "\"}}");
        // expected is a piece of the message JSON, such as "\"SDKBuyFail\",\"arg0\":\"13\""; the
        // wait gives up after 20 s.
        return driver.waitForUnity(expected, 20000);
    }

    private String game(String funcname) {
        return activity.OnGameMessage("{\"funcname\":\"" + funcname + "\"}");
    }

    private void waitForBundles() {
        long end = System.currentTimeMillis() + 20000;
        // getVCBundles returns null until the bundles are loaded; polls every 500 ms for up to 20
        // s, then settles once more.
        while (game("getVCBundles") == null && System.currentTimeMillis() < end) {
            driver.settle(500);
        }
        driver.settle();
    }

    private android.content.SharedPreferences tracks() {
        // Mode 0 is MODE_PRIVATE; the tests read the key "LCM_TRACK" plus the user id from these
        // preferences.
        return driver.app.getSharedPreferences("LCM_TRACK_MANAGER_PREFERENCES", 0);
    }

    private static void setWallet(String lid, int paid, int free) throws Exception {
        // Sets the wallet of one user, keyed by lid; the JSON is built by concatenation, so lid
        // must not contain quotes.
        server("POST", "/standin/data", "{\"wallets\":{\"" + lid + "\":{\"paidBalance\":" + paid + ",\"freeBalance\":" + free + "}}}");
    }

    private static String server(String method, String path, String json) throws Exception {
        return AppDriver.server(method, path, null, json);
    }

    /** A billing service that sells anything: its purchases carry no valid signature (no key is made). */
    static class PayingBilling extends IInAppBillingService.Stub {
        /**
         * Records "buy SKU PAYLOAD", "owned" and "consume TOKEN" in call order; the tests read it
         * to see what the app asked for.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * The purchase JSON that getPurchases reports as owned, or null for nothing owned.
         */
        String owned;

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // 0 is the billing API's OK response, so setup sees billing as supported.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            Bundle b = new Bundle();
            // An empty details list: no sku details are reported.
            b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            calls.add("buy " + sku + " " + payload);
            Bundle b = new Bundle();
            // Sending this PendingIntent starts the purchase action, which buyInStore waits for in
            // driver.outside.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(org.robolectric.RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            calls.add("owned");
            Bundle b = new Bundle();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> skus = new ArrayList<String>();
            // Only the "inapp" type reports the owned item; the three lists stay parallel, each
            // with one entry or all empty.
            if (owned != null && type.equals("inapp")) {
                data.add(owned);
                skus.add("coin_60");
            }
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            // The signature list matches the data list in length; its fixed value does not verify,
            // because the app has no key.
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(data.isEmpty() ? data : List.of("c2lnbmF0dXJl")));
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Records the token and reports success.
            calls.add("consume " + purchaseToken);
            return 0;
        }
    }
}
