/*
 * Screen for binding a phone number to the account in two steps: a send tap validates the number
 * and asks SettingsTask to send a verify code, and a confirm tap validates both inputs and calls
 * bindMobile with the chosen area code. A DenaStoreTimerManager, created in onCreate and closed in
 * onDestroy, drives a countdown through a Handler that swaps the send label for a resend counter
 * while it runs. If read-SMS permission comes back true, an SmsContent observer is registered. The
 * static verifyEt and setCode let the code field be filled without a reference to the activity. It
 * finishes with RESULT_OK and a userInfo extra on success, or RESULT_CANCELED through goBack.
 */
package com.sydelix.lcm.store.dena.auth.dena.settings.bindmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydelix.lcm.permission.PermissionUtils;
import com.sydelix.lcm.permission.async.Callback;
import com.sydelix.lcm.store.dena.auth.dena.DStoreError;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuthLog;
import com.sydelix.lcm.store.dena.auth.dena.common.DenaStoreTimerManager;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.socialprovider.cellphone.cellphone.SmsContent;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;
import com.sydelix.lcm.store.dena.auth.dena.settings.SettingsTask;
import com.sydelix.lcm.store.dena.auth.dena.settings.UserInfo;
import com.sydelix.lcm.store.dena.auth.dena.settings.accountinfo.AccountInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BindMobileActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{

    private static final String TAG = BindMobileActivity.class.getSimpleName();

    /**
     * Length of the countdown: the remaining count shown is MAX_TIMES minus the tick id, and the
     * same value is passed to the timer as its limit.
     */
    private static final int MAX_TIMES = 60;
    /**
     * Static so the static setCode can reach it; it holds the field from the most recent initView
     * call.
     */
    private static EditText verifyEt;
    private BindMobileActivity mActivity;
    private LinearLayout phoneNumberLl;
    private LinearLayout sendLl;
    private TextView remainTv;
    private EditText phoneNumberEt;
    private Button confirmBtn;
    private ImageView backIv;
    private Spinner areaSp;

    /**
     * Area code sent with requests; set by the spinner listener and again from the spinner's
     * selection on each send tap, and read as-is by the confirm tap.
     */
    private int areaCode;
    private SPResource R;
    private DenaStoreTimerManager timer;

    /**
     * Created lazily on the first send or confirm tap and reused afterwards.
     */
    private SettingsTask taskHelper;
    /**
     * Stays null unless the read-SMS check returned true, which is why onDestroy checks it before
     * unregistering.
     */
    private SmsContent smsContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        R = SPResource.getInstance(mActivity);
        setContentView(R.getLayoutForId("dena_store_tw_settings_bind_mobile"));

        // Views are bound before the timer exists, so its handler finds sendLl and remainTv
        // already set.
        initView();
        initTimer();

        // The check reports through a callback; a false result or an error leaves SMS auto-fill
        // off, since onError does nothing.
        PermissionUtils.hasReadSMSPermission(mActivity).start(new Callback<Boolean>() {

            @Override
            public void onResult(Boolean result) {
                if(result) {
                    smsContent = new SmsContent(new Handler(), mActivity);
                    smsContent.register();
                }

            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(smsContent != null) {
            smsContent.unRegister();
        }

        // timer is set by initTimer in onCreate, so it is not null-checked here.
        timer.closeTimer();
    }

    private void initView() {
        phoneNumberLl = (LinearLayout) findViewById(R.getId("id_settings_bind_mobile_phone_number_ll"));
        sendLl = (LinearLayout) findViewById(R.getId("id_settings_bind_mobile_send_ll"));
        remainTv = (TextView) findViewById(R.getId("id_settings_bind_mobile_remain_tv"));
        phoneNumberEt = (EditText) findViewById(R.getId("id_settings_bind_mobile_phone_number_et"));
        verifyEt = ((EditText) findViewById(R.getId("id_settings_bind_mobile_verify_code_et")));
        confirmBtn = (Button) findViewById(R.getId("id_settings_bind_mobile_confirm_btn"));
        backIv = (ImageView) findViewById(R.getId("id_settings_bind_mobile_back_iv"));
        areaSp = (Spinner) findViewById(R.getId("id_settings_bind_mobile_area_sp"));

        // One TextWatcher class and one focus listener class serve both input fields.
        phoneNumberEt.addTextChangedListener(new TextWatcher());
        phoneNumberEt.setOnFocusChangeListener(new OnFocusChangeListener());

        verifyEt.addTextChangedListener(new TextWatcher());
        verifyEt.setOnFocusChangeListener(new OnFocusChangeListener());

        sendLl.setOnClickListener(new SendClickListener());
        confirmBtn.setOnClickListener(new ConfirmClickListener());
        backIv.setOnClickListener(new BackClickListener());

        initAreaSpinner();
    }

    private void initTimer () {
        // Tick messages carry what 0 with the tick id in arg1; what 1 means the timer has closed.
        Handler handler = new android.os.Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // timer tick
                    case 0:
                        final int timerId = msg.arg1;
                        DenaAuthLog.d(TAG, "Timer in processing. timerId: " + timerId);
                        // The first tick flips the send area into its disabled resend state; the
                        // close message flips it back.
                        if (timerId == 1) {
                            sendVerifyBtnSwitcher();
                        }

                        // For example, tick 1 shows "(59)" and tick 59 shows "(1)".
                        int remain = MAX_TIMES- timerId;
                        String resendDisp = "(" + remain + ")";
                        if (remainTv != null) {
                            remainTv.setText(resendDisp);
                        }
                        break;
                    // timer closed
                    case 1:
                        DenaAuthLog.d(TAG, "Timer closed.");
                        sendVerifyBtnSwitcher();
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // Created once per activity: started on each valid send tap, and closed on send statuses 2
        // and 3, on a send network error, and in onDestroy.
        timer = new DenaStoreTimerManager(handler, 0, 1000, MAX_TIMES);
    }

    /**
     * Toggles by the current visibility of sendLl's first child. Visible means switch to the
     * second child and disable sendLl; gone means switch back and re-enable. Any other state, such
     * as INVISIBLE, or a missing child only logs a warning.
     */
    private void sendVerifyBtnSwitcher() {
        if (sendLl != null) {
            View sendTv = sendLl.getChildAt(0);
            View resendLl = sendLl.getChildAt(1);
            if (sendTv != null && resendLl != null && sendTv.getVisibility() == View.VISIBLE) {
                sendTv.setVisibility(View.GONE);
                resendLl.setVisibility(View.VISIBLE);
                componentsEnable(false, sendLl);
            } else if (sendTv != null && resendLl != null && sendTv.getVisibility() == View.GONE) {
                sendTv.setVisibility(View.VISIBLE);
                resendLl.setVisibility(View.GONE);
                componentsEnable(true, sendLl);
            } else {
                DenaAuthLog.w(TAG, "sendTv or resendLl not found, check it!");
            }
        }
    }

    /**
     * Varargs helper; with a null array or no views the loop does nothing.
     */
    private void componentsEnable(boolean enable, View... views) {
        if (views != null) {
            for (View v : views) {
                v.setEnabled(enable);
            }
        }
    }

    private void goBack() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Fills the code field of the activity whose views were bound last; does nothing before any
     * initView has run.
     */
    public static void setCode(String code) {
        if (verifyEt != null) {
            verifyEt.setText(code);
        }
    }

    /**
     * Order matters: index 1 is the default selection set in initAreaSpinner.
     */
    private List<AreaBean> getAreaData () {
        List<AreaBean> dataList = new ArrayList<AreaBean>();
        dataList.add(new AreaBean(853, R.getString("dena_store_tw_auth_mobile_text_spinner_item_MAC")));
        dataList.add(new AreaBean(886, R.getString("dena_store_tw_auth_mobile_text_spinner_item_TWN")));
        dataList.add(new AreaBean(852, R.getString("dena_store_tw_auth_mobile_text_spinner_item_HK")));

        return dataList;
    }

    private void initAreaSpinner() {
        AreaAdapter adapter =
                new AreaAdapter(mActivity,
                        R.getLayoutForId("dena_store_tw_settings_bind_mobile_area_spinner"),
                        getAreaData());
        areaSp.setAdapter(adapter);
        // Selects the second entry (code 886). Because the send tap reads the selection directly,
        // areaCode matches the spinner after any send tap, whether or not the listener below has
        // fired yet.
        areaSp.setSelection(1, true);

        areaSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaBean areaBean = (AreaBean) parent.getItemAtPosition(position);
                DenaAuthLog.d(TAG, "Position:"+ position +"\nItem selected:"+ areaBean);
                // Keeps areaCode in step with the user's choice for the confirm tap, which does
                // not read the spinner itself.
                areaCode = areaBean.getCode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands permission results to PermissionUtils, which the read-SMS check started in
        // onCreate goes through.
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Checks run in order: empty number, then invalid number. Only when both pass is the number
     * field locked, the countdown started and the request sent. On a failed check the number
     * container gets state 2 and the code field state 0, the same pairing ConfirmClickListener
     * uses for number errors.
     */
    private class SendClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            DenaAuthLog.d(TAG, "Start to check inputs!");
            //check phone number is empty
            if (Utils.isEditTextEmpty(phoneNumberEt)) {
                Utils.showShortToast(mActivity, R.getString("settings_bind_mobile_error_empty_mobile"));
                Utils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (!Utils.validatePhoneNumber(phoneNumberEt.getText().toString().trim())) {
                //check phone number is valid
                Utils.showShortToast(mActivity, R.getString("settings_bind_mobile_error_invalid_mobile"));
                Utils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
            } else {
                Utils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
                // Locked while the request is in flight; each callback unlocks it.
                componentsEnable(false, phoneNumberEt);

                // Started before the request, so the countdown begins without waiting for the
                // reply; closing it later restores the send label through the handler's close
                // message.
                timer.startTimer();

                DenaAuthLog.d(TAG, "All checks OK, send request!");
                if (taskHelper == null) {
                    taskHelper = new SettingsTask(mActivity);
                }

                // Reads the spinner directly instead of relying on areaCode.
                AreaBean selectedArea = (AreaBean) areaSp.getSelectedItem();
                areaCode = selectedArea.getCode();

                String phoneNum = phoneNumberEt.getText().toString().trim();
                taskHelper.sendVerifyCode(phoneNum, String.valueOf(areaCode), 1, new SettingsTask.OnSendVerifyCode() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (response != null) {
                            String status = response.optString("status");
                            String message = response.optString("message");
                            // Status 1 keeps the countdown running, so sendLl stays disabled until
                            // it ends; an unlisted status also leaves it running.
                            if ("1".equals(status)) {
                                DenaAuthLog.d(TAG, "Send verify code success");
                                Utils.showShortToast(mActivity, R.getString("dena_store_tw_common_send_verify_msg_success"));
                            } else if ("2".equals(status)) {
                                timer.closeTimer();
                                DenaAuthLog.d(TAG, "Interval not reached");
                                Utils.showShortToast(mActivity, R.getString("settings_bind_mobile_error_send_verify_interval_not_reached"));
                            } else if ("3".equals(status)) {
                                timer.closeTimer();
                                DenaAuthLog.d(TAG, "Server response: Send failed");
                                Utils.showShortToast(mActivity, R.getString("settings_bind_mobile_error_send_verify_failed"));
                            } else {
                                DenaAuthLog.d(TAG, "Send verify unknown status. status=" + status);
                                Utils.showShortToast(mActivity, R.getString("settings_common_error_unknown_error") + "\n"
                                        + R.getString("settings_common_error_status_code") + status);
                            }
                        }
                        // Runs for every status and also when the response is null.
                        componentsEnable(true, phoneNumberEt);
                    }

                    @Override
                    public void onError(DStoreError dError) {
                        Utils.showShortToast(mActivity, R.getString("dena_store_tw_common_error_without_net"));
                        timer.closeTimer();

                        componentsEnable(true, phoneNumberEt);
                    }
                });
            }
        }
    }

    /**
     * The enable rule depends only on both fields' contents, not on which field changed, so the
     * confirm button is enabled only while neither field is empty.
     */
    private class TextWatcher implements android.text.TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!Utils.isEditTextEmpty(phoneNumberEt) && !Utils.isEditTextEmpty(verifyEt)) {
                componentsEnable(true, confirmBtn);
            } else {
                componentsEnable(false, confirmBtn);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private class OnFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The number field's highlight goes on its container phoneNumberLl, matching where the
            // error highlighting goes; the code field is highlighted itself. Gaining focus sets
            // state 1 and losing it sets state 0.
            View bg = v;
            if (v == phoneNumberEt) {
                bg = phoneNumberLl;
            }

            if (hasFocus) {
                Utils.changeBackgroundRes(mActivity, bg, 1);
            } else {
                Utils.changeBackgroundRes(mActivity, bg, 0);
            }
        }
    }

    /**
     * Validation order is empty number, empty code, number format, code format, so only the first
     * problem is reported and highlighted.
     */
    private class ConfirmClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //check phone number is empty
            if (Utils.isEditTextEmpty(phoneNumberEt)) {
                Utils.showShortToast(mActivity, R.getString("settings_bind_mobile_error_empty_mobile"));
                Utils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (Utils.isEditTextEmpty(verifyEt)) {
                //check verify code is empty
                Utils.showShortToast(mActivity, R.getString("settings_bind_mobile_error_empty_code"));
                Utils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                Utils.changeBackgroundRes(mActivity, verifyEt, 2);
            } else if (!Utils.validatePhoneNumber(phoneNumberEt.getText().toString().trim())) {
                //check phone number is valid
                Utils.showShortToast(mActivity, R.getString("settings_bind_mobile_error_invalid_mobile"));
                Utils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (!Utils.isValidVerifyCode(verifyEt.getText().toString().trim())) {
                //check verify code is valid
                Utils.showShortToast(mActivity, R.getString("settings_bind_mobile_error_invalid_code"));
                Utils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                Utils.changeBackgroundRes(mActivity, verifyEt, 2);
            } else {
                Utils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
                // Both fields stay locked until a callback re-enables them, which each callback
                // does before anything else.
                componentsEnable(false, phoneNumberEt, verifyEt);

                //send request
                DenaAuthLog.d(TAG, "All checks OK, send request!");
                if (taskHelper == null) {
                    taskHelper = new SettingsTask(mActivity);
                }

                String phoneNum = phoneNumberEt.getText().toString().trim();
                String verifyCode = verifyEt.getText().toString().trim();
                // Uses the areaCode stored by the spinner listener or by the last send tap.
                taskHelper.bindMobile(phoneNum, String.valueOf(areaCode), verifyCode, new SettingsTask.OnBindMobile() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        componentsEnable(true, phoneNumberEt, verifyEt);

                        // A missing code becomes -1, which falls to the default branch and is
                        // shown as status -1.
                        int code = response.optInt("code", -1);
                        String message = response.optString("message");
                        // Parsed before the switch, although only the 200 branch uses it.
                        UserInfo userInfo = UserInfo.fromJson(response.optJSONObject("userInfo"));

                        switch (code) {
                            case 200:
                                //success
                                Utils.showShortToast(mActivity, R.getString("settings_bind_mobile_msg_success"));
                                // The intent only carries userInfo back to the caller through
                                // setResult; AccountInfoActivity is named as its target but is not
                                // started here.
                                Intent intent = new Intent(mActivity, AccountInfoActivity.class);
                                intent.putExtra("userInfo", userInfo);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                                break;
                            case 403:
                                // Invalid verify code
                                Utils.showShortToast(mActivity, R.getString("dena_store_tw_common_error_invalid_verify_code"));
                                Utils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                                Utils.changeBackgroundRes(mActivity, verifyEt, 2);
                                break;
                            case 404:
                                // Account not exist
                                Utils.showShortToast(mActivity, R.getString("dena_store_tw_common_error_account_not_exist"));
                                Utils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                            case 409:
                                // Conflict, bind to another account
                                Utils.showShortToast(mActivity, R.getString("settings_bind_mobile_error_bind_to_another_account"));
                                Utils.changeBackgroundRes(mActivity, phoneNumberLl, 2);
                                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                            case 500:
                                // Internal error
                                Utils.showShortToast(mActivity, R.getString("dena_store_tw_common_error_server_error"));
                                Utils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                            default:
                                Utils.showShortToast(mActivity, R.getString("settings_common_error_unknown_error")+ "\n"
                                        + R.getString("settings_common_error_status_code") + code);
                                Utils.changeBackgroundRes(mActivity, phoneNumberLl, 0);
                                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
                        }
                    }

                    @Override
                    public void onError(DStoreError dError) {
                        componentsEnable(true, phoneNumberEt, verifyEt);
                        // Every DStoreError gets the same no-network message; no timer is involved
                        // on this path.
                        Utils.showShortToast(mActivity, R.getString("dena_store_tw_common_error_without_net"));
                    }
                });
            }
        }
    }

    /**
     * Same exit as the back key, leaving RESULT_CANCELED.
     */
    private class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            goBack();
        }
    }
}
