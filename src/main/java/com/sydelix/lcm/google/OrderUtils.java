/*
 * Keeps a JSON array of purchase records in a private SharedPreferences file under one key,
 * matching each record to a product by its "sku" field. Each mutator reads the whole stored string
 * through getOrders, rebuilds the array, and writes all of it back with setCommonString, so the
 * last write wins. addOrder inserts or replaces a record, modifyOrder sets a record's
 * is_google_order_consume flag to true, and removeOrder drops a record.
 */
package com.sydelix.lcm.google;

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
    public static final String PREFS_NAME = "lcm_google_orders";
    public static final String GOOGLE_ORDER = "google_order";
    public static final String IS_GOOGLE_ORDER_CONSUME = "is_google_order_consume";
    private Context context;

    public OrderUtils(Context _context){
        this.context = _context;
    }

    /**
     * If no stored record has productId as its sku, orders gets is_google_order_consume=false and
     * is appended at the end. If one does, the loop copies entries into list, drops the match and
     * puts orders at index 0. For example, stored [A(sku "x"), B(sku "y")] with productId "y"
     * becomes [N, A], where N is orders.
     */
    public void addOrder(String productId, JSONObject orders) throws JSONException {
        String orderStr = getOrders();
        JSONArray array = null;
        // A missing or empty string starts a fresh array, so the first call stores a one-element
        // array.
        if (!TextUtils.isEmpty(orderStr)) {
            array = new JSONArray(orderStr);
        }else {
            array = new JSONArray();
        }
        JSONArray newArray = null;
        List<JSONObject> list = new ArrayList();
        boolean isContainThisProduct = false;
        for(int i=0;i<array.length();i++){
            JSONObject obj = array.getJSONObject(i);
            list.add(obj);
            if(obj.optString("sku").equals(productId)) {
                if(isContainThisProduct) {
                    list.remove(i);
                    break;
                }
                isContainThisProduct = true;
                list.remove(obj);
                obj.put(IS_GOOGLE_ORDER_CONSUME, false);
                list.add(0, orders);
            }
        }

        if(!isContainThisProduct){
            orders.put(IS_GOOGLE_ORDER_CONSUME, false);
            array.put(orders);
            setCommonString(GOOGLE_ORDER, array.toString());
            Log.i(TAG, "add: orders :"+array.toString());
        }else {
            newArray = new JSONArray(list);
            setCommonString(GOOGLE_ORDER, newArray.toString());
            Log.i(TAG, "add: orders : "+newArray.toString());
        }

    }

    /**
     * Nothing is written when no string is stored. A single matching entry was just appended as
     * the last element of list, at index i, so remove(i) drops it: [A, B, C] with B matching
     * leaves [A, C].
     */
    public void removeOrder(String productId) throws JSONException {
        String orderStr = getOrders();
        if (!TextUtils.isEmpty(orderStr)) {
            JSONArray array = new JSONArray(orderStr);
            List<JSONObject> list = new ArrayList();
            for(int i=0;i<array.length();i++){
                JSONObject obj = array.getJSONObject(i);
                list.add(obj);
                if(obj.optString("sku").equals(productId)) {
                    list.remove(i);
                }
            }
            JSONArray newArray = new JSONArray(list);
            setCommonString(GOOGLE_ORDER, newArray.toString());
            Log.i(TAG, "remove: orders: "+newArray.toString());
        }
    }

    /**
     * Rewrites the whole array after flagging each entry whose sku equals productId. With nothing
     * stored it writes nothing, and with no match the same contents are written back.
     */
    public void modifyOrder(String productId) throws JSONException {
        String orderStr = getOrders();
        if (!TextUtils.isEmpty(orderStr)) {
            JSONArray array = new JSONArray(orderStr);
            for(int i=0;i<array.length();i++){
                JSONObject obj = array.getJSONObject(i);
                if(obj.optString("sku").equals(productId)) {
                    obj.put(IS_GOOGLE_ORDER_CONSUME, true);
                    array.put(i, obj);
                }
            }
            setCommonString(GOOGLE_ORDER, array.toString());
            Log.i(TAG, "modify: Orders: "+array.toString());
        }
    }

    public String getOrders() {
        String orderStr = getCommonString(GOOGLE_ORDER);
        return orderStr;
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. Returns null when the key has never been written.
     */
    public String getCommonString(String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getString(key, null);
    }

    public String getCommonString(String key, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getString(key, defaultValue);
    }

    /**
     * commit writes synchronously, so the value is stored by the time the method returns.
     */
    public void setCommonString(String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
