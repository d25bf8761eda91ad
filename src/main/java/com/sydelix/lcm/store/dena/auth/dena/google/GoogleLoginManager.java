/*
 * Signs in with Google through one shared instance bound to the first activity it is given. init
 * reads client_id from the google-services.json asset and builds a sign-in client that requests an
 * ID token, server auth code, email, id and profile. login opens the sign-in page, and its result
 * returns through onActivityResult; loginSilentSign gets an account without UI. Both paths end in
 * handleSignInResult, which wraps the account fields into a JSON credential and hands it to
 * AuthTask. AuthTask's answer is relayed to the OnGetCredential set through setOnGetCredential.
 * init must run before login, silent sign-in or logout, or those report error 507.
 */
package com.sydelix.lcm.store.dena.auth.dena.google;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.sydelix.lcm.store.dena.auth.dena.AuthTask;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuthLog;
import com.sydelix.lcm.store.dena.auth.dena.OnGetCredential;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 功能 : 用于 google 授权登陆
 */
public class GoogleLoginManager {

    // 登陆的 code
    private static final int RC_SIGN_IN = 89012;
    /**
     * Stays empty until findGoogleParams parses the asset. If parsing fails, the empty string is
     * what init passes to requestIdToken and requestServerAuthCode.
     */
    private String client_id = "";

    // 登陆的客户端
    private GoogleSignInClient mGoogleSignInClient;
    private static final String TAG = GoogleLoginManager.class.getSimpleName();

    private Activity mActivity;
    /**
     * Static, so it holds on to the Activity given at creation for as long as the process lives.
     */
    @SuppressLint("StaticFieldLeak")
    private static GoogleLoginManager mInstance;

    // get google account callback
    private OnGetCredential mOnGetCredential;

    /**
     * Must be set before any other call, since even the null-client checks report through this
     * listener.
     */
    public void setOnGetCredential(OnGetCredential onGetCredential) {
        this.mOnGetCredential = onGetCredential;
    }

    private GoogleLoginManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * Later calls return the existing instance and ignore their activity argument, so the first
     * activity passed stays in use.
     */
    public static GoogleLoginManager getInstance(Activity activity) {
        if (mInstance == null) {
            synchronized (GoogleLoginManager.class) {
                if (mInstance == null) {
                    mInstance = new GoogleLoginManager(activity);
                }
            }
        }
        return mInstance;
    }

    /**
     * 初始化
     */
    @SuppressLint("RestrictedApi")
    public void init() {
        // Must precede the builder, because the builder reads client_id, which this call fills in.
        getGoogleServiceJson();
        // 配置登陆授权参数
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(client_id)
                .requestServerAuthCode(client_id)
                .requestEmail()
                .requestId()
                .requestProfile()
                .build();

        /** client_id 取自 google-services.json 中 数组 client 中 services --- appinvite_service --- other_platform_oauth_client ---第一个元素-- client_id **/

        mGoogleSignInClient = GoogleSignIn.getClient(mActivity, gso);
        //初始完毕
    }

    // 静默获取登陆账户
    @SuppressLint("RestrictedApi")
    public void loginSilentSign() {
        // 507 is the error code this class uses for every failure it reports.
        if (mGoogleSignInClient == null){
            mOnGetCredential.onError(507,"mGoogleSignInClient is null reference");
            return;
        }
        // 静默方式 获取授权账号
        mGoogleSignInClient
                .silentSignIn()
                .addOnCompleteListener(mActivity, new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        /** 静默方式授权后的回调 */
                        handleSignInResult(task);
                    }
                });
    }

    /**
     * 通过 google 客户端 发起 谷歌登陆
     */
    public void login() {
        if (mGoogleSignInClient == null){
            mOnGetCredential.onError(507,"mGoogleSignInClient is null reference");
            return;
        }
        // 使用 Intent 打开 google 的授权登陆页
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result comes back to the host activity, which must forward it to onActivityResult
        // below for sign-in to finish.
        mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * 主动退出登陆
     */
    @SuppressLint("RestrictedApi")
    public void logout() {
        // Sign-out and access revocation start together. Each completion only logs, whether the
        // task succeeded or not.
        if (mGoogleSignInClient == null){
            mOnGetCredential.onError(507,"mGoogleSignInClient is null reference");
            return;
        }
        //cancel：退出客户端登录
        mGoogleSignInClient.signOut().addOnCompleteListener(mActivity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                DenaAuthLog.d(TAG, "dena_tw : google 登出 成功");
            }
        });

        /**
         * revokeAccess ：取消应用的谷歌授权
         */
        mGoogleSignInClient.revokeAccess()
                .addOnCompleteListener(mActivity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        DenaAuthLog.d(TAG, "dena_tw : google 断开连接 成功");
                    }
                });
    }

    /**
     * 主动登陆授权后返回的结果
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        // Other request codes are ignored, so the host may forward every result here.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * 授权结果处理，查询用户信息，将凭证交给 AuthTask 登录
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {

            if (mGoogleSignInClient == null){
                mOnGetCredential.onError(507,"mGoogleSignInClient is null reference");
                return;
            }
            // 授权登陆成功后，拿到自己想要拿到的认证串，
            final GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            final String idToken = account.getIdToken();

            final String displayName = account.getDisplayName();
            final String email = account.getEmail();

            final String authCode = account.getServerAuthCode();

            final String id = account.getId();

            // The ID token and auth code are logged only as present or absent.
            DenaAuthLog.i(TAG, "signInResult: idToken=" + (idToken != null ? "***" : null));
            DenaAuthLog.i(TAG, "signInResult: displayName=" + displayName);
            DenaAuthLog.i(TAG, "signInResult: email=" + email);
            DenaAuthLog.i(TAG, "signInResult: authCode=" + (authCode != null ? "***" : null));
            DenaAuthLog.i(TAG, "signInResult: id=" + id);


            Map<String, String> googleMap = new HashMap<>();
            googleMap.put("google_idToken", idToken);
            googleMap.put("google_email", email);
            googleMap.put("google_serverAuthCode", authCode);
            googleMap.put("google_displayName", displayName);
            googleMap.put("google_id", id);

            JSONObject credential = new JSONObject(googleMap);

            // Final shape:
            // {"loginMethod":"google","credential":{"google_idToken":...,"google_email":...,"google_serverAuthCode":...,"google_displayName":...,"google_id":...}}.
            Map<String, Object> map = new HashMap<>();
            map.put("loginMethod", "google");
            map.put("credential", credential);
            //最终的登录凭证
            final JSONObject dSdkCredential = new JSONObject(map);

            // AuthTask does the actual login with the credential string. Its token is passed on
            // unchanged, while any error reaches the listener as 507 with a fixed message, and the
            // original code is kept only in the log.
            AuthTask.getInstance(mActivity).loginAndCallback("google", dSdkCredential.toString(), new OnGetCredential() {
                @Override
                public void onGetToken(String from, String token) {
                    DenaAuthLog.i(TAG, "onGetToken## google token received");

                    mOnGetCredential.onGetToken(from, token);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    DenaAuthLog.i(TAG, "onGetToken## google errorCode :" + errorCode + " errormsg:" + errorMsg);
                    mOnGetCredential.onError(507, "get google account error");
                }
            });

        } catch (ApiException e) {

            DenaAuthLog.i(TAG, "ApiException:failed code=" + e.getStatusCode());
            // 取消授权登陆
            if (e.getStatusCode() == 12501) {
                Utils.showLongToast(mActivity, SPResource.getInstance(mActivity).getString("dena_store_tw_auth_google_err_msg_cancel"));
                DenaAuthLog.i(TAG, "ApiException:failed code=" + e.getStatusCode() + "授权取消，用户取消了授权");

            } else if (e.getStatusCode() == 12500) {
                Utils.showLongToast(mActivity, SPResource.getInstance(mActivity).getString("dena_store_tw_auth_google_err_msg_auth_failed"));
                DenaAuthLog.i(TAG, "ApiException:failed code=" + e.getStatusCode() + "授权失败，该设备不支持google服务，或者是client_id不对，请核对一下");

            } else if (e.getStatusCode() == 12502) {
                Utils.showLongToast(mActivity, SPResource.getInstance(mActivity).getString("dena_store_tw_auth_google_err_msg_auth_double"));
                DenaAuthLog.i(TAG, "ApiException:failed code=" + e.getStatusCode() + "授权重复，Google已有授权正在进行，无法折执行此次授权");
            }else {
                mOnGetCredential.onError(507,"Get google account error");
            }
        }
    }

    /**
     * 读取 assets 中的 google-services.json 并解析 client_id
     */
    private void getGoogleServiceJson() {
        try {
            // The asset is read fully in 1 KB chunks into memory before parsing.
            InputStream is = mActivity.getResources().getAssets().open("google-services.json");

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = -1;
            while ((len = is.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            outStream.flush();
            // ISO-8859-1 maps each byte to one char, which leaves the ASCII JSON text intact.
            String result = new String(outStream.toByteArray(), "ISO-8859-1");
            findGoogleParams(result);

            outStream.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            DenaAuthLog.e(TAG, "google services client id: getGoogleServiceJson出错了！！！！！！");
        }
    }

    private void findGoogleParams(String src) {
        try {
            JSONObject jsonObject = new JSONObject(src);
            // Path: client[0].services.appinvite_service.other_platform_oauth_client[0].client_id.
            // Any missing key or index throws, and client_id keeps its previous value.
            client_id = jsonObject.getJSONArray("client").getJSONObject(0).getJSONObject("services").getJSONObject("appinvite_service").getJSONArray("other_platform_oauth_client").getJSONObject(0).getString("client_id");
        } catch (Exception e) {
            e.printStackTrace();
            DenaAuthLog.e(TAG, "google services client id: 出错了！！！！！！");
        }
    }
}
