/*
 * One-click login button. A click disables the picker's buttons, shows a progress dialog, gets a
 * one-click credential asynchronously and sends it to AuthTask. Every outcome dismisses the
 * progress dialog and reaches mOnGetCredential as either a token or an error, which is how the
 * picker gets to enable its buttons again.
 */
package com.sydelix.lcm.store.dena.auth.dena.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.sydelix.lcm.permission.async.Callback;
import com.sydelix.lcm.store.dena.auth.dena.AuthTask;
import com.sydelix.lcm.store.dena.auth.dena.OnGetCredential;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QuickLoginButton extends LoginButton {

    private final static String TAG = QuickLoginButton.class.getSimpleName();
    /**
     * Created on the first click and reused on later clicks.
     */
    private ProgressDialog progressDialog;

    public QuickLoginButton(Activity activity) {
        super(activity);
    }

    public QuickLoginButton(Activity activity, OnGetCredential onGetCredential) {
        super(activity, onGetCredential);
    }

    @Override
    public Drawable getIconDrawable() {
        return resource.getDrawable("dena_store_tw_login_quick_icon");
    }

    @Override
    public String getText() {
        return resource.getString("dena_store_tw_auth_picker_text_quick_login");
    }

    @Override
    public void onClick(View v) {
        // This static call acts on the last picker shown and stops a second login from starting
        // while this one is running.
        LoginMethodPickerDialog.setEnable(false);
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mActivity);
        }
        progressDialog.show();
        // The callback may run later. Each of its paths dismisses the progress dialog before or
        // after notifying the caller.
        Utils.buildCredential(mActivity).start(new Callback<String>() {
            @Override
            public void onResult(String oneclickCredential) {
                // A null or empty credential counts as a failure and is reported with code 503.
                if (!TextUtils.isEmpty(oneclickCredential)) {
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    Map<String, String> mapInfo = new HashMap();
                    mapInfo.put("loginMethod", "oneClick");
                    mapInfo.put("credential", oneclickCredential);
                    // Produces an object with loginMethod set to oneClick and the generated string
                    // under credential. The method name is also passed on its own as the first
                    // argument.
                    JSONObject credential = new JSONObject(mapInfo);
                    AuthTask.getInstance(mActivity).loginAndCallbackToLSDK(
                            "oneClick",
                            credential.toString(),
                            new OnGetCredential() {
                                @Override
                                public void onGetToken(String extension, String credential) {

                                    // Dismissing first means the progress dialog is gone before
                                    // the picker's wrapper dismisses the picker.
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    mOnGetCredential.onGetToken(extension, credential);
                                }

                                @Override
                                public void onError(int errCode, String msg) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    mOnGetCredential.onError(errCode, msg);
                                }
                            }
                    );
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    mOnGetCredential.onError(503, "gen oneclick credential error.");
                }
            }

            @Override
            public void onError(Exception e) {
                // Unlike the other paths, the caller is notified before the progress dialog is
                // dismissed. The message may be null if the exception carries none.
                mOnGetCredential.onError(503, e.getMessage());
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }
}
