/*
 * Lets a signed-in user change their password through three text fields (old, new and repeated
 * new), a confirm button and a back image. Text watchers keep the confirm button enabled only
 * while all three fields hold text, and focus listeners switch each field's background. On
 * confirm, local checks run in a fixed order, and the first failure shows a toast and marks the
 * fields at fault. If all checks pass, the inputs are locked and SettingsTask.setPwd sends the
 * request. Its callback unlocks the inputs and maps the response code to a message; on code 200 it
 * returns RESULT_OK with the new UserInfo to the caller.
 */
package com.sydelix.lcm.store.dena.auth.dena.settings.setpassword;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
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

public class ModifyPasswordActivity extends Activity {

    private static final String TAG = ModifyPasswordActivity.class.getSimpleName();
    
    /**
     * Holds this activity for the inner listener classes and callbacks, where `this` would refer
     * to the listener rather than the Context.
     */
    private ModifyPasswordActivity mActivity;
    
    private EditText oldEt;
    private EditText newEt;
    private EditText confirmEt;
    private Button confirmBtn;
    private ImageView backIv;
    
    /**
     * Layouts, ids and strings are all looked up by name through SPResource instead of generated
     * ids, and this field shadows the usual R name inside the class. It is assigned in onCreate,
     * so initView and every listener depend on onCreate having run first.
     */
    private SPResource R;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Must come before setContentView and initView, since both resolve names through R.
        R = SPResource.getInstance(mActivity);
        setContentView(R.getLayoutForId("dena_store_tw_settings_modify_password"));
        
        initView();
    }
    
    /**
     * The hardware back key and the back image both end in goBack, so the screen closes with
     * RESULT_CANCELED and no UserInfo extra.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goBack();
    }
    
    /**
     * Finds the views by name and wires the listeners. Each EditText gets its own watcher and
     * focus listener instance, but the instances share no state and each watcher reads all three
     * fields.
     */
    private void initView() {
        oldEt = (EditText) findViewById(R.getId("id_settings_modify_pwd_old_et"));
        newEt = (EditText) findViewById(R.getId("id_settings_modify_pwd_new_et"));
        confirmEt = (EditText) findViewById(R.getId("id_settings_modify_pwd_confirm_et"));
        confirmBtn = (Button) findViewById(R.getId("id_settings_modify_pwd_confirm_btn"));
        backIv = (ImageView) findViewById(R.getId("id_settings_modify_pwd_back_iv"));
        
        oldEt.addTextChangedListener(new TextWatcher());
        oldEt.setOnFocusChangeListener(new OnFocusChangeListener());
        newEt.addTextChangedListener(new TextWatcher());
        newEt.setOnFocusChangeListener(new OnFocusChangeListener());
        confirmEt.addTextChangedListener(new TextWatcher());
        confirmEt.setOnFocusChangeListener(new OnFocusChangeListener());
        
        confirmBtn.setOnClickListener(new ConfirmClickListener());
        backIv.setOnClickListener(new BackClickListener());
    }
    
    /**
     * Locks or unlocks the three fields and the confirm button together. backIv is left out, so
     * the user can still leave while a request is running.
     */
    private void componentsEnable(boolean enable) {
        oldEt.setEnabled(enable);
        newEt.setEnabled(enable);
        confirmEt.setEnabled(enable);
        confirmBtn.setEnabled(enable);
    }
    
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
            // Rechecks all three fields on every edit of any one of them and enables confirm only
            // when none is empty. For example, clearing the confirm field disables the button even
            // when the other two are filled.
            if (Utils.isEditTextEmpty(oldEt) || Utils.isEditTextEmpty(newEt)
                    || Utils.isEditTextEmpty(confirmEt)) {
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
            // Passes state 1 to Utils.changeBackgroundRes on gaining focus and 0 on losing it.
            // Validation below passes 2 for the fields at fault and 0 for the rest.
            if (hasFocus) {
                Utils.changeBackgroundRes(mActivity, v, 1);
            } else {
                Utils.changeBackgroundRes(mActivity, v, 0);
            }
        }
    }
    
    private class ConfirmClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Checks run in this order and only the first failure is reported: empty old, empty
            // new, empty confirm, old equal to new, new differing from confirm, invalid old,
            // invalid new. Comparisons use trimmed text, so old "pass1" and new " pass1 " count as
            // duplicates. For example, old "a1", new "b2" and confirm "b3" pass the first four
            // checks, fail the fifth, and mark new and confirm with 2.
            if (Utils.isEditTextEmpty(oldEt)) {
                Utils.showShortToast(mActivity, R.getString("settings_modify_pwd_error_empty_pwd"));
                Utils.changeBackgroundRes(mActivity, oldEt, 2);
                Utils.changeBackgroundRes(mActivity, newEt, 0);
                Utils.changeBackgroundRes(mActivity, confirmEt, 0);
            } else if (Utils.isEditTextEmpty(newEt)) {
                Utils.showShortToast(mActivity, R.getString("settings_modify_pwd_error_empty_pwd"));
                Utils.changeBackgroundRes(mActivity, oldEt, 0);
                Utils.changeBackgroundRes(mActivity, newEt, 2);
                Utils.changeBackgroundRes(mActivity, confirmEt, 0);
            } else if (Utils.isEditTextEmpty(confirmEt)) {
                Utils.showShortToast(mActivity, R.getString("settings_modify_pwd_error_empty_pwd"));
                Utils.changeBackgroundRes(mActivity, oldEt, 0);
                Utils.changeBackgroundRes(mActivity, newEt, 0);
                Utils.changeBackgroundRes(mActivity, confirmEt, 2);
            } else if (oldEt.getText().toString().trim()
                    .equals(newEt.getText().toString().trim())) {
                Utils.showShortToast(mActivity, R.getString("settings_modify_pwd_error_duplicate_pwd"));
                Utils.changeBackgroundRes(mActivity, oldEt, 0);
                Utils.changeBackgroundRes(mActivity, newEt, 2);
                Utils.changeBackgroundRes(mActivity, confirmEt, 0);
            } else if (!newEt.getText().toString().trim()
                    .equals(confirmEt.getText().toString().trim())) {
                Utils.showShortToast(mActivity, R.getString("settings_modify_pwd_error_not_equal"));
                Utils.changeBackgroundRes(mActivity, oldEt, 0);
                Utils.changeBackgroundRes(mActivity, newEt, 2);
                Utils.changeBackgroundRes(mActivity, confirmEt, 2);
            } else if (!Utils.isPwdValid(oldEt.getText().toString().trim())) {
                Utils.showShortToast(mActivity, R.getString("settings_modify_pwd_error_invalid_pwd"));
                Utils.changeBackgroundRes(mActivity, oldEt, 2);
                Utils.changeBackgroundRes(mActivity, newEt, 0);
                Utils.changeBackgroundRes(mActivity, confirmEt, 0);
            } else if (!Utils.isPwdValid(newEt.getText().toString().trim())) {
                Utils.showShortToast(mActivity, R.getString("settings_modify_pwd_error_invalid_pwd"));
                Utils.changeBackgroundRes(mActivity, oldEt, 0);
                Utils.changeBackgroundRes(mActivity, newEt, 2);
                Utils.changeBackgroundRes(mActivity, confirmEt, 0);
            } else {
                // Every check passed, so all markings are cleared before sending.
                Utils.changeBackgroundRes(mActivity, oldEt, 0);
                Utils.changeBackgroundRes(mActivity, newEt, 0);
                Utils.changeBackgroundRes(mActivity, confirmEt, 0);
                
                // Disabling the inputs keeps a second tap from sending another request while this
                // one is in flight; both callbacks re-enable them.
                componentsEnable(false);
                
                DenaAuthLog.d(TAG, "All checks OK, send request!");
                
                SettingsTask taskHelper = new SettingsTask(mActivity);
                // Sends the trimmed old and new passwords, the same values that were validated
                // above.
                taskHelper.setPwd(1, 
                        oldEt.getText().toString().trim(), 
                        newEt.getText().toString().trim(),
                        new SettingsTask.OnSetPwd() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        // Re-enabled first, so every response leaves the form editable again,
                        // errors included, except 200, which finishes the screen.
                        componentsEnable(true);
                        
                        // optInt falls back to -1 when "code" is missing or not numeric, which
                        // lands in the default branch.
                        int code = response.optInt("code", -1);
                        response.optString("message");
                        UserInfo userInfo = UserInfo.fromJson(response.optJSONObject("userInfo"));
                        
                        // Server codes reuse the messages and markings of the local checks. 402
                        // (invalid) and 401 (duplicate) mark the new field, 403 (wrong old
                        // password) and 409 (already set) mark the old field, and 500 clears all
                        // markings.
                        switch (code) {
                        case 200:
                            Utils.showShortToast(mActivity, R.getString("settings_modify_pwd_msg_success"));
                            // The updated UserInfo goes back in the result intent under
                            // "userInfo". The intent names AccountInfoActivity but is only used as
                            // result data and is never started.
                            Intent intent = new Intent(mActivity, AccountInfoActivity.class);
                            intent.putExtra("userInfo", userInfo);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                            break;
                        case 402:
                            Utils.showShortToast(mActivity, R.getString("settings_modify_pwd_error_invalid_pwd"));
                            Utils.changeBackgroundRes(mActivity, oldEt, 0);
                            Utils.changeBackgroundRes(mActivity, newEt, 2);
                            Utils.changeBackgroundRes(mActivity, confirmEt, 0);
                            break;
                        case 401:
                            Utils.showShortToast(mActivity, R.getString("settings_modify_pwd_error_duplicate_pwd"));
                            Utils.changeBackgroundRes(mActivity, oldEt, 0);
                            Utils.changeBackgroundRes(mActivity, newEt, 2);
                            Utils.changeBackgroundRes(mActivity, confirmEt, 0);
                            break;
                        case 403:
                            Utils.showShortToast(mActivity, R.getString("settings_modify_pwd_error_wrong_old_pwd"));
                            Utils.changeBackgroundRes(mActivity, oldEt, 2);
                            Utils.changeBackgroundRes(mActivity, newEt, 0);
                            Utils.changeBackgroundRes(mActivity, confirmEt, 0);
                            break;
                        case 409:
                            Utils.showShortToast(mActivity, R.getString("settings_modify_pwd_error_already_set"));
                            Utils.changeBackgroundRes(mActivity, oldEt, 2);
                            Utils.changeBackgroundRes(mActivity, newEt, 0);
                            Utils.changeBackgroundRes(mActivity, confirmEt, 0);
                            break;
                        case 500:
                            Utils.showShortToast(mActivity, R.getString("dena_store_tw_common_error_server_error"));
                            Utils.changeBackgroundRes(mActivity, oldEt, 0);
                            Utils.changeBackgroundRes(mActivity, newEt, 0);
                            Utils.changeBackgroundRes(mActivity, confirmEt, 0);
                            break;
                        default:
                            // Unknown codes show the code itself. A missing code, for example,
                            // yields the unknown-error text, a newline, the status-code label and
                            // "-1".
                            Utils.showShortToast(mActivity, 
                                    R.getString("settings_common_error_unknown_error") + "\n" 
                                            + R.getString("settings_common_error_status_code") 
                                            + code);
                            Utils.changeBackgroundRes(mActivity, oldEt, 0);
                            Utils.changeBackgroundRes(mActivity, newEt, 0);
                            Utils.changeBackgroundRes(mActivity, confirmEt, 0);
                            break;
                        }
                    }

                    @Override
                    public void onError(DStoreError dError) {
                        // Every DStoreError, whatever its cause, shows the no-network message and
                        // leaves the field markings as they were.
                        componentsEnable(true);
                        
                        Utils.showShortToast(mActivity, R.getString("dena_store_tw_common_error_without_net"));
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
