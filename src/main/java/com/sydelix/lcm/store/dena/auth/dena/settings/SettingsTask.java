/*
 * Sends the account-settings requests (password, SMS code, phone binding, e-mail code and e-mail
 * binding) as JSON POST bodies through the shared VolleyManager queue. Each method gets its URL
 * from SettingsApiConst, packs its arguments into a map that becomes a JSONObject, logs the URL,
 * queues the request and returns at once. The result comes back later through that method's own
 * callback interface: onSuccess gets the response object, and onError gets the VolleyError wrapped
 * in a DStoreError tagged with the operation. The only state is the Activity passed to the
 * constructor, used for the URL getters, the package name and the request queue.
 */
package com.sydelix.lcm.store.dena.auth.dena.settings;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.sydelix.lcm.store.dena.auth.dena.DStoreError;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuthLog;
import com.sydelix.lcm.store.dena.auth.dena.common.MD5;
import com.sydelix.lcm.store.dena.auth.dena.http.VolleyManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingsTask {
    private static final String TAG = SettingsTask.class.getSimpleName();
    private static SettingsTask mInstance;
    private Activity mActivity;

    public SettingsTask(Activity activity) {
        mActivity = activity;
    }

    public void setPwd(int type, String oldPwd , String pwd, final OnSetPwd callback){
        String api = SettingsApiConst.getSetPwdApi(mActivity);
        Map<String , Object> param = new HashMap<String, Object>();
        param.put("type", type);
        // The new password is sent as the Base64 form of its MD5 digest, not as plain text.
        param.put("pwd", MD5.encode2Base64(pwd));
        // Only type 1 adds old_pwd, hashed the same way: type 0 sends {type, pwd}, while type 1
        // sends {type, pwd, old_pwd}.
        if (type == 1){
            param.put("old_pwd" , MD5.encode2Base64(oldPwd));
        }
        JSONObject jo = new JSONObject(param);
        DenaAuthLog.i(TAG , "set password request/url=" + api);
        // The success listener passes the response JSON straight to the caller without checking
        // any of its fields.
        LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST , api , jo , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DenaAuthLog.i(TAG , "set password success. response="+response);
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DenaAuthLog.e(TAG , "set password error" , error);
                // The caller sees the failure only as a DStoreError that carries the original
                // VolleyError and SETTINGS_SET_PWD_ERROR, which identifies the operation.
                callback.onError(new DStoreError(error , DStoreError.DErrorType.SETTINGS_SET_PWD_ERROR));
            }
        });
        // Queuing is asynchronous, so setPwd returns before either listener runs.
        VolleyManager.getInstance(mActivity).onRunHttp(request);

    }

    /**
     * Callback for setPwd: onSuccess receives the response body and onError the wrapped failure.
     */
    public interface OnSetPwd {
        void onSuccess(JSONObject response);

        void onError(DStoreError error);
    }


    /**
     * Requests a verification code for a phone number; the body carries the host app's package
     * name, the number, its areaId, a type and a sig value derived from the number.
     */
    public void sendVerifyCode(String phoneNum, String areaId, int type, final OnSendVerifyCode callback)
    {
        String api = SettingsApiConst.getSendVerifyCodeApi(mActivity);
        Map<String, Object> param = new HashMap<String, Object>();
        // The signature input is the phone number followed by a fixed suffix; unlike the
        // passwords, its MD5 digest is hex-encoded rather than Base64.
        String sig = phoneNum + "SIGNATURE_SALT_PLACEHOLDER";
        // bundleId is the running app's package name, so each host app sends its own value.
        param.put("bundleId", mActivity.getPackageName());
        param.put("phone", phoneNum);
        param.put("type", type);
        param.put("areaId", areaId);
        param.put("sig", MD5.encode2Hex(sig));
        JSONObject jo = new JSONObject(param);
        DenaAuthLog.i(TAG, "sendVerifyCode request/url=" + api);
        LCMJsonObjectRequest request = new LCMJsonObjectRequest(
                Request.Method.POST, api, jo, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DenaAuthLog.i(TAG, "sendVerifyCode response success. response="
                        + response);
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DenaAuthLog.e(TAG, "sendVerificationCode error",
                        error);
                callback.onError(new DStoreError(error, DStoreError.DErrorType.SETTINGS_SEND_VERIFY_CODE_ERROR));
            }
        });
        VolleyManager.getInstance(mActivity).onRunHttp(
                request);

    }
    public interface OnSendVerifyCode {

        void onSuccess(JSONObject response);

        void onError(DStoreError error);
    }

    /**
     * Binds a phone number using a verification code; the number goes under the key account, with
     * areaId alongside.
     */
    public void bindMobile(String phoneNum,String areaId, String verifyCode,final OnBindMobile callback)
    {
        String api = SettingsApiConst.getBindMobileApi(mActivity);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("account", phoneNum);
        param.put("verifyCode", verifyCode);
        param.put("areaId", areaId);
        JSONObject jo = new JSONObject(param);
        DenaAuthLog.i(TAG, "bindMobile request/url=" + api);
        LCMJsonObjectRequest request = new LCMJsonObjectRequest(
                Request.Method.POST, api, jo, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DenaAuthLog.i(TAG, "bindMobile response success. response="
                        + response);
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DenaAuthLog.e(TAG, "bindMobile error",
                        error);
                callback.onError(new DStoreError(error, DStoreError.DErrorType.SETTINGS_BIND_MOBILE_ERROR));
            }
        });
        VolleyManager.getInstance(mActivity).onRunHttp(
                request);

    }
    /**
     * Sends the same request as the overload above plus a type field. Both share the endpoint, the
     * log text and SETTINGS_BIND_MOBILE_ERROR, so the log cannot show which overload ran.
     */
    public void bindMobile(String phoneNum,String areaId, String verifyCode, int type, final OnBindMobile callback)
    {
        String api = SettingsApiConst.getBindMobileApi(mActivity);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("account", phoneNum);
        param.put("verifyCode", verifyCode);
        param.put("areaId", areaId);
        param.put("type", type);
        JSONObject jo = new JSONObject(param);
        DenaAuthLog.i(TAG, "bindMobile request/url=" + api);
        LCMJsonObjectRequest request = new LCMJsonObjectRequest(
                Request.Method.POST, api, jo, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DenaAuthLog.i(TAG, "bindMobile response success. response="
                        + response);
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DenaAuthLog.e(TAG, "bindMobile error",
                        error);
                callback.onError(new DStoreError(error, DStoreError.DErrorType.SETTINGS_BIND_MOBILE_ERROR));
            }
        });
        VolleyManager.getInstance(mActivity).onRunHttp(
                request);

    }

    /**
     * Shared by both bindMobile overloads.
     */
    public interface OnBindMobile {
        void onSuccess(JSONObject response);

        void onError(DStoreError error);
    }

    /**
     * Requests a verification mail; unlike sendVerifyCode, the body holds only the address, with
     * no signature or package name.
     */
    public void sendVerifyEmail(String email , final OnSendVerifyEmail callback ){
        String api = SettingsApiConst.getSendVerifyEmailApi(mActivity);
        Map<String , Object> param = new HashMap<String, Object>();
        param.put("email" , email);
        JSONObject jo = new JSONObject(param);
        DenaAuthLog.i(TAG , "sendVerifyEmail request/url=" + api);
        LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST , api , jo , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DenaAuthLog.i(TAG , "sendVerifyEmail response success. response="+response);
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DenaAuthLog.e(TAG , "sendVerifyEmail error" , error);
                callback.onError(new DStoreError(error , DStoreError.DErrorType.SETTINGS_SEND_VERIFY_EMAIL_ERROR));
            }
        });
        VolleyManager.getInstance(mActivity).onRunHttp(request);
    }
    public interface OnSendVerifyEmail{
        void onSuccess(JSONObject response);
        void onError(DStoreError error);
    }

    /**
     * Binds an e-mail address with a code, using the same account and verifyCode keys as
     * bindMobile but without areaId.
     */
    public void bindEmail(String email , String verifyCode , final OnBindEmail callback){
        String api = SettingsApiConst.getBindEmailApi(mActivity);
        Map<String , Object> param = new HashMap<String, Object>();
        param.put("account" , email);
        param.put("verifyCode" , verifyCode);
        JSONObject jo = new JSONObject(param);
        DenaAuthLog.i(TAG , "bindEmail request/url=" + api);
        LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST , api , jo , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DenaAuthLog.i(TAG , "bindEmail response success. response="+response);
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DenaAuthLog.e(TAG , "bindEmail error" , error);
                callback.onError(new DStoreError(error , DStoreError.DErrorType.SETTINGS_BIND_EMAIL_ERROR));
            }
        });
        VolleyManager.getInstance(mActivity).onRunHttp(request);
    }

    public interface OnBindEmail{
        void onSuccess(JSONObject response);
        void onError(DStoreError error);
    }

}
