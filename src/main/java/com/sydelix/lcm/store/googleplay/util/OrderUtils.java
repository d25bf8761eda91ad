/*
 * Keeps purchase orders as one JSON array string under GOOGLE_ORDER in the lcm_google_orders
 * preferences file, matching entries by their "sku" field. Each order method reads the whole array
 * through getOrders, edits it and writes it back with commit, and stored text that does not parse
 * surfaces as JSONException. addOrder appends a new sku marked unconsumed or puts purchaseInfo at
 * the front in place of a matching entry. modifyOrder marks matching entries consumed, and
 * removeOrder drops a matching entry.
 */
package com.sydelix.lcm.store.googleplay.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderUtils {
	private static final String TAG = "OrderUtils";
	public static final String GOOGLE_ORDER = "google_order";
    public static final String IS_GOOGLE_ORDER_CONSUME = "is_google_order_consume";
    public static final String PREFS_NAME = "lcm_google_orders";
	private Context context;
	
	public OrderUtils(Context context) {
		this.context = context;
	}
	
	public String getCommonString(String stringName) {
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		String commonString = settings.getString(stringName, null);
		return commonString;
	}
	
	public String getCommonString(String stringName, String defaultString) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		String commonString = settings.getString(stringName, defaultString);
		return commonString;
	}
	
	public void setCommonString(String stringName, String value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(stringName, value);
		// commit writes to disk synchronously before returning.
		editor.commit();
	}
	
	public void removeOrder(String sku) throws JSONException {
		String orders = getOrders();
        // When no orders are stored, nothing is written.
        if (!TextUtils.isEmpty(orders)) {
            JSONArray jArr = new JSONArray(orders);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject job = jArr.getJSONObject(i);
                list.add(job);
                if (job.optString("sku").equals(sku)) {
                    // Removes by list position, which equals i here because earlier matches were
                    // removed. For example, [{"sku":"a"},{"sku":"b"}] with sku "a" becomes
                    // [{"sku":"b"}].
                    list.remove(i);
                }
            }
            JSONArray jArr1 = new JSONArray(list);
            setCommonString(GOOGLE_ORDER, jArr1.toString());
            Log.i(TAG, "remove: orders: " + jArr1.toString());
        }
	}
	
	public void modifyOrder(String sku) throws JSONException {
		String orders = getOrders();
        if (!TextUtils.isEmpty(orders)) {
            JSONArray jArr = new JSONArray(orders);
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject job = jArr.getJSONObject(i);
                if (job.optString("sku").equals(sku)) {
                    // job is the object already held in jArr, so this put rewrites the same slot.
                    job.put(IS_GOOGLE_ORDER_CONSUME, true);
                    jArr.put(i, job);
                }
            }
            setCommonString(GOOGLE_ORDER, jArr.toString());
            Log.i(TAG, "modify: Orders: " + jArr.toString());
        }
	}
	
	public void addOrder(String sku, JSONObject purchaseInfo) throws JSONException {
		String orders = getOrders();
        JSONArray jArr;
        if (TextUtils.isEmpty(orders)) {
            jArr = new JSONArray();
        } else {
            jArr = new JSONArray(orders);

        }

        // Example: with [{"sku":"a"},{"sku":"b"}] stored, addOrder("b", p) gives list [a], then
        // [a,b], then drops b and inserts p at the front, writing [p,a]. In this branch
        // purchaseInfo is stored exactly as passed.
        boolean ismodifyed = false;
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < jArr.length(); i++) {
            JSONObject job = jArr.getJSONObject(i);
            list.add(job);
            if (job.optString("sku").equals(sku)) {
                // A later duplicate is dropped and the loop ends. Stored [b,b] with addOrder("b",
                // p) writes [p].
                if (ismodifyed) {
                    list.remove(i);
                    break;
                }
                list.remove(job);
                job.put(IS_GOOGLE_ORDER_CONSUME, false);
                list.add(0, purchaseInfo);
                ismodifyed = true;
            }
        }
        if (ismodifyed) {
            JSONArray jArr1 = new JSONArray(list);
            setCommonString(GOOGLE_ORDER, jArr1.toString());
            Log.i(TAG, "add: orders : " + jArr1.toString());
        } else {
            // A new sku is marked unconsumed and appended at the end.
            purchaseInfo.put(IS_GOOGLE_ORDER_CONSUME, false);
            jArr.put(purchaseInfo);
            setCommonString(GOOGLE_ORDER, jArr.toString());
            Log.i(TAG, "add: orders :" + jArr.toString());
        }
	}
	
	public String getOrders() {
		// Null when no orders have been stored.
		String rlt = getCommonString(GOOGLE_ORDER);
		return rlt;
	}
	
}
