/*
 * Shows the activation-code dialog and turns the user's answer into the next SDK step.
 * showDefaultUI takes the message from the layout JSON or from a default string resource, and
 * showDialog wires the dialog's two buttons. The positive button hands the typed code to
 * LCMSDK.setAuthCode before continueProcessing asks LCMSDK to create a session; the negative
 * button ends the process.
 */
package com.sydelix.lcm.sdk.activation;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.LCMSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for displaying a default UI for user to input
 * an activation code.
 */
public class LCMActivation {
    private static final String TAG = LCMActivation.class.getSimpleName();
    private Activity mActivity;
    private String layoutJson;
    /**
     * Looks up strings by resource name, e.g. lcm_activate_not_empty.
     */
    private SPResource R;

    public LCMActivation(Activity activity, String layoutJson) {
        R = SPResource.getInstance(activity);
        mActivity = activity;
        this.layoutJson = layoutJson;
    }

    private void showDialog(String title, String content) {
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LCMLog.d(TAG, "Positive button clicked");
                // Reads the static input field of the shared dialog instance, which returns an
                // empty string rather than null when no text is present.
                String code = LCMActivationDialog.getActivateCode();
                LCMLog.d(TAG, "ActivationCallback.onDismiss(). code:" + code);
                if (TextUtils.isEmpty(code)) {
                    Utils.showLongToast(mActivity, R.getString("lcm_activate_not_empty"));
                }
                LCMSDK.setAuthCode(code);
                continueProcessing();
            }
        };
        DialogInterface.OnClickListener negativelistener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LCMLog.d(TAG, "Negative button clicked");
                // Terminates the whole app process, not only the dialog.
                System.exit(0);
            }
        };
        // Null button labels keep the layout's own labels, since setButton only replaces text that
        // is non-empty; passing false for cancelable keeps the back key from dismissing the
        // dialog.
        LCMActivationDialog.showDialog(mActivity, title, content, null, positiveListener, null, negativelistener, false);
    }

    public void continueProcessing() {
        LCMLog.w(TAG, "continueProcessing");
        LCMSDK.createSession();
    }

    public String getLayoutJson() {
        return layoutJson;
    }

    /**
     * Display a default UI for user to input an activation code.
     */
    public void showDefaultUI() {
        if (layoutJson == null) {
            LCMLog.e(TAG, "Activation layoutJson is null");
            LCMLog.e(TAG, "Start to show a content specified default UI");
            showDialog(null, R.getString("lcm_default_activation_content"));
            return;
        }
        try {
            JSONObject object = new JSONObject(layoutJson);
            String title = object.optString("title");
            // optString gives an empty string for a missing key, and setMessage ignores empty
            // text, so the layout's own message stays visible in that case.
            String content = object.optString("content");
            showDialog(null, content);
        } catch (JSONException e) {
            LCMLog.e(TAG, "showDefaultUI error, layoutJson has wrong format, please check", e);
            LCMLog.e(TAG, "Start to show a content specified default UI");
            showDialog(null, R.getString("lcm_default_activation_content"));
        }
    }

    @Override
    public String toString() {
        return "{layoutJson:" + layoutJson + "}";
    }
}
