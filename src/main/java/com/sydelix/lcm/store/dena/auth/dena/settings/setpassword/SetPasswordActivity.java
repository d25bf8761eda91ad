/*
 * Shows a screen with a password field and a confirmation field, and sends the new password to the
 * server once both pass local checks. Two shared text watchers keep the confirm button enabled
 * only while both fields hold text. Focus listeners switch the field backgrounds between normal
 * and focused. The confirm listener validates in a fixed order, locks the form and calls
 * SettingsTask.setPwd. The server's reply code picks a toast and which field is marked as in
 * error; only code 200 ends the screen with RESULT_OK and the returned user info, while the back
 * arrow and the back key end it with RESULT_CANCELED.
 */
package com.sydelix.lcm.store.dena.auth.dena.settings.setpassword;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.sydelix.lcm.store.dena.auth.dena.DStoreError;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuthLog;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;
import com.sydelix.lcm.store.dena.auth.dena.settings.SettingsTask;
import com.sydelix.lcm.store.dena.auth.dena.settings.UserInfo;
import com.sydelix.lcm.store.dena.auth.dena.settings.accountinfo.AccountInfoActivity;

import org.json.JSONObject;

public class SetPasswordActivity extends Activity {

    private final static String TAG = SetPasswordActivity.class.getSimpleName();

    /**
     * Holds this activity so the inner listener classes can pass it as the context to Utils and
     * SettingsTask.
     */
    private SetPasswordActivity mActivity;
    /**
     * Looks up resources by name; every layout, id and string in this class goes through it, so it
     * must be set before any view lookup.
     */
    private SPResource R;
    private EditText inputEt, confirmEt;
    private Button confirmBtn;
    private ImageView backIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;
        // Must run before setContentView and initView, which resolve the layout and the view ids
        // by name through R.
        R = SPResource.getInstance(mActivity);
        setContentView(R.getLayoutForId("dena_store_tw_settings_set_password"));

        initView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goBack();
    }

    private void initView() {
        inputEt = (EditText) findViewById(R.getId("id_settings_set_pwd_input_et"));
        confirmEt = (EditText) findViewById(R.getId("id_settings_set_pwd_confirm_et"));
        confirmBtn = (Button) findViewById(R.getId("id_settings_set_pwd_confirm_btn"));
        backIv = (ImageView) findViewById(R.getId("id_settings_set_pwd_back_iv"));

        // The same watcher and focus classes are attached to both fields, so editing either field
        // re-evaluates both of them together.
        inputEt.addTextChangedListener(new TextWatcher());
        inputEt.setOnFocusChangeListener(new OnFocusChangeListener());
        confirmEt.addTextChangedListener(new TextWatcher());
        confirmEt.setOnFocusChangeListener(new OnFocusChangeListener());
        confirmBtn.setOnClickListener(new ConfirmClickListener());
        backIv.setOnClickListener(new BackClickListener());
    }

    /**
     * Turns both fields and the confirm button on or off together; it locks the form while a
     * setPwd request is pending and unlocks it when either callback arrives.
     */
    private void componentsEnable(boolean b) {
        inputEt.setEnabled(b);
        confirmEt.setEnabled(b);
        confirmBtn.setEnabled(b);
    }

    /**
     * Reports cancellation to the caller and closes the screen; both the back arrow and the back
     * key use it.
     */
    private void goBack() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private class TextWatcher implements android.text.TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The button is enabled only when both fields have text; the second field is checked
            // after trimming, so a value of only spaces, e.g. "   ", keeps the button off.
            if (Utils.isEditTextEmpty(inputEt)
                    || TextUtils.isEmpty(confirmEt.getText().toString().trim())) {
                confirmBtn.setEnabled(false);
            } else {
                confirmBtn.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private class OnFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // background type: 0 normal, 1 focused, 2 error
            if (hasFocus) {
                // Codes follow the scheme above; leaving a field resets it to normal even if it
                // was marked as an error.
                Utils.changeBackgroundRes(mActivity, v, 1);
            } else {
                Utils.changeBackgroundRes(mActivity, v, 0);
            }
        }
    }

    private class ConfirmClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // make sure edit text isn't empty.
            if (Utils.isEditTextEmpty(inputEt)) {
                // Checks run in order and stop at the first failure; each failure marks one field
                // with the error background (2) and resets the other to normal (0).
                Utils.showShortToast(mActivity,
                        R.getString("settings_set_pwd_error_empty_pwd"));
                Utils.changeBackgroundRes(mActivity, inputEt, 2);
                Utils.changeBackgroundRes(mActivity, confirmEt, 0);
                // make sure confirm edit text isn't empty.
            } else if (Utils.isEditTextEmpty(confirmEt)) {
                Utils.showShortToast(mActivity,
                        R.getString("settings_set_pwd_error_empty_pwd"));
                Utils.changeBackgroundRes(mActivity, inputEt, 0);
                Utils.changeBackgroundRes(mActivity, confirmEt, 2);
                // make sure both inputs are the same.
            } else if (!inputEt.getText().toString().trim()
                    .equals(confirmEt.getText().toString().trim())) {
                // Both values are trimmed before comparing, so "abc " and "abc" match, and "abc"
                // is what gets sent.
                Utils.showShortToast(mActivity,
                        R.getString("settings_set_pwd_error_not_equal"));
                Utils.changeBackgroundRes(mActivity, inputEt, 0);
                Utils.changeBackgroundRes(mActivity, confirmEt, 2);
                // make sure password is valid.
            } else if (!Utils.isPwdValid(inputEt.getText().toString().trim())) {
                Utils.showShortToast(mActivity,
                        R.getString("settings_set_pwd_error_invalid_pwd"));
                Utils.changeBackgroundRes(mActivity, inputEt, 2);
                Utils.changeBackgroundRes(mActivity, confirmEt, 0);

            } else {
                // All checks passed: clear both error marks and lock the form before the request,
                // so the fields and the button cannot be used until a callback arrives.
                Utils.changeBackgroundRes(mActivity, inputEt, 0);
                Utils.changeBackgroundRes(mActivity, confirmEt, 0);
                componentsEnable(false);

                DenaAuthLog.d(TAG, "All checks OK, send request!");
                SettingsTask taskHelper = new SettingsTask(mActivity);
                // Sends the trimmed text of the first field, which equals the confirmation after
                // the comparison above.
                taskHelper.setPwd(0, null, inputEt.getText().toString().trim(),
                        new SettingsTask.OnSetPwd() {

                    @Override
                    public void onSuccess(JSONObject response) {

                        // Unlocks the form first, so every reply code except 200 leaves the form
                        // editable for another try.
                        componentsEnable(true);

                        // A missing code gives -1, which falls to the default branch and shows the
                        // status as -1.
                        int code = response.optInt("code", -1);
                        response.optString("message");

                        JSONObject jsonUserInfo = response.optJSONObject("userInfo");
                        // Parsed for every reply but passed on only for code 200.
                        UserInfo userInfo = UserInfo.fromJson(jsonUserInfo);

                        switch (code) {
                            case 200:
                                Utils.showShortToast(mActivity,
                                    R.getString("settings_set_pwd_msg_success"));

                                Intent mIntent = new Intent(mActivity, AccountInfoActivity.class);
                                mIntent.putExtra("userInfo", userInfo);
                                // The caller receives RESULT_OK with the parsed user info under
                                // the "userInfo" extra.
                                setResult(Activity.RESULT_OK, mIntent);

                                finish();
                                break;
                            case 401:
                                Utils.showShortToast(mActivity,
                                    R.getString("settings_set_pwd_error_duplicate_pwd"));
                                Utils.changeBackgroundRes(mActivity, confirmEt, 2);
                                break;
                            case 402:
                                Utils.showShortToast(mActivity,
                                    R.getString("settings_set_pwd_error_invalid_pwd"));
                                Utils.changeBackgroundRes(mActivity, inputEt, 2);
                                break;
                            case 403:
                                Utils.showShortToast(mActivity,
                                    R.getString("settings_set_pwd_error_wrong_old_pwd"));
                                Utils.changeBackgroundRes(mActivity, inputEt, 2);
                                break;
                            case 409:
                                Utils.showShortToast(mActivity,
                                    R.getString("settings_set_pwd_error_already_set"));
                                Utils.changeBackgroundRes(mActivity, inputEt, 2);
                                Utils.changeBackgroundRes(mActivity, confirmEt, 0);
                                break;
                            case 500:
                                Utils.showShortToast(mActivity,
                                    R.getString("dena_store_tw_common_error_server_error"));
                                break;
                            default:
                                Utils.showShortToast(mActivity,
                                    R.getString("settings_common_error_unknown_error") + "\n"
                                    + R.getString("settings_common_error_status_code") + code);
                                break;
                        }
                    }

                    @Override
                    public void onError(DStoreError dError) {
                        // Any request error gets the same no-network message, whatever the
                        // DStoreError holds.
                        componentsEnable(true);
                        Utils.showShortToast(mActivity,
                            R.getString("dena_store_tw_common_error_without_net"));
                    }
                });
            }
        }
    }

    private class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            goBack();
        }
    }
}
