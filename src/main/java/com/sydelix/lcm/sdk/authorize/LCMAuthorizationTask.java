/*
 * Sends account, identity and store-type requests to a backend through Volley and hands each
 * result to a listener the caller supplies. Each public method gets its endpoint from
 * AuthApiConst, builds a string request or a POST JSON request, and queues it with VolleyManager.
 * The response or the VolleyError then goes to that listener's onSuccess or onError. An
 * LCMException caught inside a public method is wrapped in a VolleyError and reported through
 * onError, so callers see failures the same way as transport errors. getStoreType is the one
 * multi-step path: it builds a query string from app info, then chains asynchronous jobs that
 * append device identifiers before doGetStoreType sends it. One shared instance holds the Context
 * used to reach the request queue for every call.
 */
package com.sydelix.lcm.sdk.authorize;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.sydelix.lcm.net.http.LCMStringRequest;
import com.sydelix.lcm.permission.PermissionUtils;
import com.sydelix.lcm.permission.async.AsyncJob;
import com.sydelix.lcm.permission.async.Callback;
import com.sydelix.lcm.permission.async.Func;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.social.SocialInfo;
import com.sydelix.lcm.sdk.user.IdBean;
import com.sydelix.lcm.sdk.user.User;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton: the Context given to the first getInstance call is kept for the life
 * of the process, and later calls ignore their argument.
 */
public class LCMAuthorizationTask {
    private static final String TAG = LCMAuthorizationTask.class.getSimpleName();
    /**
     * Used to look up the Volley queue for each request and, in getStoreType, cast to Activity for
     * the IMEI, IMSI and MAC lookups.
     */
    private Context mContext;
    /**
     * Source of the app info map and the signing-certificate SHA-1 that getStoreType puts into its
     * query string.
     */
    private LCMApplication application;
    private static LCMAuthorizationTask mInstance;
    private Handler handler;

    /**
     * Returns the shared instance, creating it on the first call; a later call with a different
     * Context still gets the instance built with the first one.
     */
    public static LCMAuthorizationTask getInstance(Context sContext) {
        if (mInstance== null) {
            mInstance = new LCMAuthorizationTask(sContext);
        }
        return mInstance;
    }

    private LCMAuthorizationTask(Context mContext) {
        this.mContext = mContext;
        // The cast needs the application class to be LCMApplication, otherwise a
        // ClassCastException is thrown while constructing the instance.
        this.application = (LCMApplication) mContext.getApplicationContext();
        // A Handler built with no arguments binds to the calling thread's looper, so the first
        // getInstance call has to come from a thread that has one, such as the main thread.
        handler = new Handler();
        if (mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler.getLooper();
                }
            });
        }
    }

    /**
     * onSuccess can receive a partial or empty list when the body fails to parse, so an empty list
     * does not by itself mean the server had no ids.
     */
    public interface GetAllUserIdsListener{
        void onSuccess(List<IdBean> idBeans);
        void onError(VolleyError error);
    }
    /**
     * Requests the id list and turns each element of the "lids" array into an IdBean, preserving
     * the array order.
     */
    public void getAllUserIds(final GetAllUserIdsListener listener){
        try {
            String url = AuthApiConst.getGetAllUserIdsApi();
            LCMLog.i(TAG, "getAllUserIds request/url=" + url);
            LCMStringRequest fbReq = new LCMStringRequest(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    LCMLog.i(TAG, "getAllUserIds response:" + s);
                    List<IdBean> list = new ArrayList<>();
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        JSONArray jsonArray = jsonObject.optJSONArray("lids");
                        // If "lids" is absent, optJSONArray returns null and the list stays empty.
                        int len = jsonArray == null ? 0 : jsonArray.length();
                        for (int i = 0; i <len; i++) {
                            // Each array element is read as text and handed to
                            // IdBean.parseFromJson, so elements are expected to be JSON strings
                            // rather than nested objects.
                            String str = jsonArray.getString(i);
                            IdBean bean = IdBean.parseFromJson(str);
                            list.add(bean);
                        }
                    } catch (JSONException e) {
                        LCMLog.e(TAG, "json error", e);
                    }
                    // Reached after a parse failure as well: if the body is not a JSON object the
                    // list is empty, and if getString throws at the third element the list still
                    // holds the first two beans.
                    listener.onSuccess(list);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    LCMLog.e(TAG, "getAllUserIds error", volleyError);
                    listener.onError(volleyError);
                }
            });
            // Only queues the request; the listener is called later from the callbacks above, not
            // before this method returns.
            VolleyManager.getInstance(mContext).onRunHttp(fbReq);
        } catch (LCMException e) {
            LCMLog.e(TAG, "getAllUserIds failed", e);
            listener.onError(new VolleyError(e));
		}
    }


    /**
     * Receives the response body unparsed; interpreting it is left to the caller.
     */
    public interface GetLinkInfoListener{
        void onSuccess(String str);
        void onError(VolleyError error);
    }

    public void getLinkInfo(final GetLinkInfoListener listener) {
        try {
            String url = AuthApiConst.getGetLinkInfoApi();
            LCMLog.i(TAG, "getLinkInfo request/url=" + url);
            LCMStringRequest fbReq = new LCMStringRequest(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    LCMLog.i(TAG, "getLinkInfo response:" + s);
                    listener.onSuccess(s);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    LCMLog.e(TAG, "getLinkInfo error", volleyError);
                    listener.onError(volleyError);
                }
            });
            VolleyManager.getInstance(mContext).onRunHttp(fbReq);
        } catch (LCMException e) {
            LCMLog.e(TAG, "getLinkInfo failed", e);
            listener.onError(new VolleyError(e));
		}
    }

    /**
     * Called only from the final callbacks in getStoreType, with the endpoint and the whole query
     * string already joined into one URL.
     */
    private void doGetStoreType(final String urlParams, final GetStoreTypeListener listener) {
        final String url = urlParams;
        LCMLog.i(TAG,"getStoreType request/url=" + url);

        LCMStringRequest fbReq = new LCMStringRequest(urlParams, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                LCMLog.i(TAG, "getStoreType response:" + s);
                listener.onSuccess(s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LCMLog.e(TAG, "getStoreType error", volleyError);
                listener.onError(volleyError);
            }
        });
        VolleyManager.getInstance(mContext).onRunHttp(fbReq);
    }

    /**
     * storeType in onSuccess is the raw response body, not a parsed field.
     */
    public interface GetStoreTypeListener{
        void onSuccess(String storeType);
        void onError(VolleyError error);
    }

    /**
     * Builds the store-type query in stages: app fields synchronously, then device identifiers
     * added by a chain of asynchronous jobs, and the request is sent only once that chain ends.
     */
    public void getStoreType(final GetStoreTypeListener listener) {
        try {

            final String url = AuthApiConst.getGetStoreTypeApi();
            // Shared by every callback below; each appends its own parameter in chain order, and
            // the final callback reads it, so the text is complete only at that point.
            final StringBuilder sb = new StringBuilder();

            // The language code from the default Locale (for example "en") is sent as
            // deviceLanguage when it is not empty.
            String languageItem = Locale.getDefault().getLanguage();
            // loadAppInfo values are cast to String here and below, so each of these app info
            // entries must hold a String or be absent.
            String storeTypeItem = (String) application.loadAppInfo().get(LCMSDK.AppInfoKeyEnum.STORETYPE);

            // Only bundleId and signatureSHA1 are URL-encoded; every later value is appended as
            // is, and the query always starts with "?bundleId=".
            sb.append("?bundleId=")
                    .append(Utils.encodeUrl(Utils.getPackageName(mContext)))
                    .append("&signatureSHA1=")
                    .append(Utils.encodeUrl(application.getSignatureSHA1()));
            String afff = (String) application.loadAppInfo().get(LCMSDK.AppInfoKeyEnum.AFFCODE);
            // StringBuilder.append on a null String writes the text "null", so a missing affcode
            // is turned into "" first, giving "&affcode=" instead.
            afff = afff == null ? "" : afff;
            sb.append("&affcode=").append(afff)
                    .append("&appVersion=").append((String) application.loadAppInfo().get(LCMSDK.AppInfoKeyEnum.APPVERSION))
                    .append("&sdkVersion=").append("RC9.5.6")
                    .append("&productId=").append((String) application.loadAppInfo().get(LCMSDK.AppInfoKeyEnum.PRODUCTID));

            // storeType and deviceLanguage are added only when non-empty; TextUtils.isEmpty treats
            // null as empty, so a missing entry adds no key at all.
            if(!TextUtils.isEmpty(storeTypeItem)){
                sb.append("&storeType=");
                sb.append(storeTypeItem);
            }

            if(!TextUtils.isEmpty(languageItem)){
                sb.append("&deviceLanguage=");
                sb.append(languageItem);
            }

            // IMEI and IMSI are only collected when the phone state permission is granted
            AsyncJob<String> macJob = PermissionUtils.checkPermission(mContext, Manifest.permission.READ_PHONE_STATE)
                    ? PermissionUtils.getIMEI((Activity) mContext).flatMap(new Func<String, AsyncJob<String>>() {
                        @Override
                        public AsyncJob<String> call(String s) {
                            // Empty or null results are skipped, so a failed lookup leaves out the
                            // key rather than sending "&imei=" with no value.
                            if (!TextUtils.isEmpty(s)) {
                                sb.append("&imei=");
                                sb.append(s);
                            }
                            return PermissionUtils.getIMSI((Activity) mContext);
                        }
                    }).flatMap(new Func<String, AsyncJob<String>>() {
                        @Override
                        public AsyncJob<String> call(String s) {
                            if (!TextUtils.isEmpty(s)) {
                                sb.append("&imsi=");
                                sb.append(s);
                            }
                            return PermissionUtils.getMacAddress((Activity) mContext);
                        }
                    })
                    : PermissionUtils.getMacAddress((Activity) mContext);
            // Both branches meet here: the MAC result is appended, then the Android id lookup runs
            // last.
            macJob.flatMap(new Func<String, AsyncJob<String>>() {
                        @Override
                        public AsyncJob<String> call(String s) {
                            if (!TextUtils.isEmpty(s)) {
                                sb.append("&mac=");
                                sb.append(s);
                            }
                            return PermissionUtils.getAndroidId(mContext);
                        }
                    })
                    .start(new Callback<String>() {
                        @Override
                        public void onResult(String s) {
                            if (!TextUtils.isEmpty(s)) {
                                sb.append("&androidid=");
                                sb.append(s);
                            }
                            // The endpoint and query are joined only here, after the last append,
                            // so the sent URL carries every identifier the chain produced.
                            doGetStoreType(url + sb.toString(), listener);
                        }

                        @Override
                        public void onError(Exception e) {
                            // If the chain reports an error, the request is still sent with
                            // whatever had been appended so far, for example only the app fields
                            // and imei when the IMSI step fails.
                            doGetStoreType(url + sb.toString(), listener);
                        }
                    });

        } catch (LCMException e) {
            LCMLog.e(TAG, "getStoreType failed", e);
            listener.onError(new VolleyError(e));
		} catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * prevUser is the account before the server-side reset and currentUser the one after it.
     */
    public interface ResetUserListener {
        void onSuccess(User prevUser, User currentUser, String token);

        void onError(VolleyError error);
    }
    /**
     * POSTs an empty JSON object and reports the users before and after the reset together with
     * the returned access token.
     */
    public void resetUser(final ResetUserListener listener) {
        try {
            String url = AuthApiConst.getResetUserApi();
            LCMLog.i(TAG, "resetUser request/url=" + url);
            final JSONObject jsonObject = new JSONObject();
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    LCMLog.i(TAG, "resetUser response:" + jsonObject);
                    JSONObject userInfoBefore = jsonObject.optJSONObject("userInfoBefore");
                    JSONObject userInfoAfter = jsonObject.optJSONObject("userInfoAfter");
                    // optString returns an empty string when accessToken is absent, so onSuccess
                    // can receive "" as the token.
                    String accessToken = jsonObject.optString("accessToken");
                    // If either user object is missing from the response, optJSONObject returns
                    // null and the listener gets onError.
                    if (userInfoBefore == null || userInfoAfter == null) {
                        listener.onError(new VolleyError("resetUser response missing user info"));
                        return;
                    }
                    // Each nested object is turned back into text because User.parseFromJson takes
                    // a string.
                    User beforeUser = User.parseFromJson(userInfoBefore.toString());
                    User afterUser = User.parseFromJson(userInfoAfter.toString());
                    listener.onSuccess(beforeUser, afterUser, accessToken);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    LCMLog.e(TAG, "resetUser error", volleyError);
                    listener.onError(volleyError);
                }
            });
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (LCMException e) {
            LCMLog.e(TAG, "resetUser failed", e);
            listener.onError(new VolleyError(e));
		}
    }

    public interface SwitchUserListener {
        void onSuccess(User prevUser, User currentUser, String token);

        void onError(VolleyError error);
    }
    /**
     * Sends targetLid as the only body field; the response is read the same way as in resetUser.
     */
    public void switchUser(String targetLid, final SwitchUserListener listener) {
        try {
            String url = AuthApiConst.getSwitchUserApi();
            Map<String,String> map = new HashMap<>();
            map.put("targetLid", targetLid);
            JSONObject jsonObject = new JSONObject(map);
            LCMLog.i(TAG, "switchUser url: " + url);
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    LCMLog.i(TAG, "switchUser response:" + jsonObject);
                    JSONObject userInfoBefore = jsonObject.optJSONObject("userInfoBefore");
                    JSONObject userInfoAfter = jsonObject.optJSONObject("userInfoAfter");
                    // As in resetUser, a response without either user object goes to onError, so
                    // onSuccess always receives both users.
                    if (userInfoBefore == null || userInfoAfter == null) {
                        listener.onError(new VolleyError("switchUser response missing user info"));
                        return;
                    }
                    String accessToken = jsonObject.optString("accessToken");
                    User beforeUser = User.parseFromJson(userInfoBefore.toString());
                    User afterUser = User.parseFromJson(userInfoAfter.toString());
                    listener.onSuccess(beforeUser, afterUser, accessToken);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    LCMLog.e(TAG, "switchUser error", volleyError);
                    listener.onError(volleyError);
                }
            });
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (LCMException e) {
            LCMLog.e(TAG, "switchUser failed", e);
            listener.onError(new VolleyError(e));
		}
    }

    public interface LinkAccountListener {
        void onSuccess(JSONObject response);

        void onError(VolleyError error);
    }

    /**
     * Posts social_type, social_account and social_info as string fields and passes the whole
     * response object to the listener unchecked.
     */
    public void linkAccount(SocialInfo socialInfo, final LinkAccountListener listener) {
        try {
            String url = AuthApiConst.getLinkAccountApi();
            Map<String, String> map = new HashMap<>();
            map.put("social_type", socialInfo.getSocialType());
            map.put("social_account", socialInfo.getSocialAccount());
            map.put("social_info", socialInfo.getSocialInfo());
            JSONObject jsonObject = new JSONObject(map);
            LCMLog.i(TAG, "linkAccount url: " + url);
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    LCMLog.i(TAG, "linkAccount response:" + jsonObject);
                    listener.onSuccess(jsonObject);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    LCMLog.e(TAG, "linkAccount error", volleyError);
                    listener.onError(volleyError);
                }
            });
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (LCMException e) {
            LCMLog.e(TAG, "linkAccount failed", e);
            listener.onError(new VolleyError(e));
		}
    }

    public interface UnlinkAccountListener {
        void onSuccess();

        void onError(VolleyError error);
    }

    /**
     * Sends only social_type; the response body is logged and then dropped, so any successful HTTP
     * response counts as success.
     */
    public void unlinkAccount(SocialInfo socialInfo, final UnlinkAccountListener listener) {
        try {
            String url = AuthApiConst.getUnlinkAccountApi();
            Map<String, String> map = new HashMap<>();
            map.put("social_type", socialInfo.getSocialType());
            JSONObject jsonObject = new JSONObject(map);
            LCMLog.i(TAG, "unlinkAccount url: " + url);
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    LCMLog.i(TAG, "unlinkAccount response:" + jsonObject);
                    listener.onSuccess();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    LCMLog.e(TAG, "unlinkAccount error", volleyError);
                    listener.onError(volleyError);
                }
            });
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (LCMException e) {
            LCMLog.e(TAG, "unlinkAccount failed", e);
            listener.onError(new VolleyError(e));
		}
    }

    public interface LoadAccountListener {
        void onSuccess(JSONObject response);
        void onError(VolleyError error);
    }

    /**
     * Sends the same three fields as linkAccount, but to the load-account endpoint, and passes the
     * response through unparsed.
     */
    public void loadAccount(SocialInfo socialInfo, final LoadAccountListener listener) {
        try {
            String url = AuthApiConst.getLoadAccountApi();
            Map<String, String> map = new HashMap<>();
            map.put("social_type", socialInfo.getSocialType());
            map.put("social_account", socialInfo.getSocialAccount());
            map.put("social_info", socialInfo.getSocialInfo());
            JSONObject jsonObject = new JSONObject(map);
            LCMLog.i(TAG, "loadAccount url: " + url);
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    LCMLog.i(TAG, "loadAccount response:" + jsonObject);
                    listener.onSuccess(jsonObject);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    LCMLog.e(TAG, "loadAccount error", volleyError);
                    listener.onError(volleyError);
                }
            });
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (LCMException e) {
            LCMLog.e(TAG, "loadAccount failed", e);
            listener.onError(new VolleyError(e));
		}
    }

    public interface LinkOrLoadAccountListener {
        void onSuccess(JSONObject response);

        void onError(VolleyError error);
    }

    /**
     * Sends the same three fields to the endpoint that links or loads an account, leaving the
     * server's choice to be read from the raw response.
     */
    public void linkOrLoadAccount(SocialInfo socialInfo, final LinkOrLoadAccountListener listener) {
        try {
            String url = AuthApiConst.getLinkOrLoadAccountApi();
            Map<String, String> map = new HashMap<>();
            map.put("social_type", socialInfo.getSocialType());
            map.put("social_account", socialInfo.getSocialAccount());
            map.put("social_info", socialInfo.getSocialInfo());
            JSONObject jsonObject = new JSONObject(map);
            LCMLog.i(TAG, "linkOrLoadAccount url: " + url);
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    LCMLog.i(TAG, "linkOrLoadAccount response:" + jsonObject);
                    listener.onSuccess(jsonObject);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    LCMLog.e(TAG, "linkOrLoadAccount error", volleyError);
                    listener.onError(volleyError);
                }
            });
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (LCMException e) {
            LCMLog.e(TAG, "linkAccount failed", e);
            listener.onError(new VolleyError(e));
		}
    }
}
