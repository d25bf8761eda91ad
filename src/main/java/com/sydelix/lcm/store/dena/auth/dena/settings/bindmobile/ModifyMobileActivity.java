/*
 * Lets a signed-in user replace the phone number bound to their account. onCreate loads the
 * layout, shows the currently bound number taken from the launch intent, wires the input listeners
 * and builds the countdown timer. A send click asks SettingsTask to text a verification code to
 * the current number and starts a countdown that hides and disables the send control until it
 * ends. A confirm click validates the new number, its repeat and the code, then calls
 * SettingsTask.bindMobile with the spinner's area code. A 200 reply returns the parsed UserInfo
 * with RESULT_OK; other replies show a toast and mark fields. The static verifyEt field lets the
 * static setCode fill in a received code.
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
import com.sydelix.lcm.store.dena.auth.dena.DStoreError;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuthLog;
import com.sydelix.lcm.store.dena.auth.dena.common.DenaStoreTimerManager;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;
import com.sydelix.lcm.store.dena.auth.dena.settings.SettingsTask;
import com.sydelix.lcm.store.dena.auth.dena.settings.UserInfo;
import com.sydelix.lcm.store.dena.auth.dena.settings.accountinfo.AccountInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Permission results are not handled here; they are passed straight on to PermissionUtils.
 */
public class ModifyMobileActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = ModifyMobileActivity.class.getSimpleName();

    /**
     * Serves both as the tick count handed to the timer and as the base for the remaining-count
     * text, so changing it changes both together.
     */
    private static final int MAX_TIMES = 60;
    private ModifyMobileActivity mActivity;
    /**
     * Shadows the generated Android R class; every layout, view id and string in this activity is
     * looked up by name through SPResource.
     */
    private SPResource R;
    private LinearLayout newLl;
    private LinearLayout newAgainLl;
    private LinearLayout sendLl;
    private Button confirmBtn;
    private TextView oldTv;
    /**
     * Null when the activity is started without extras; it is shown as the old number and is the
     * number the verification code is requested for.
     */
    private String phoneNumber;
    private TextView remainTv;
    private TextView phoneAgainTv;
    private EditText newEt;
    private EditText newAgainEt;
    /**
     * Static so the static setCode can reach the input; it holds whichever instance ran initView
     * last.
     */
    private static EditText verifyEt;
    private ImageView backIv;
    private Spinner areaSp;
    /**
     * Written by the spinner listener and read again from the selected item at confirm time.
     */
    private int areaCode;

    /**
     * Created lazily on the first send or confirm click and then reused by both.
     */
    private SettingsTask taskHelper;
    private DenaStoreTimerManager timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initial R.java resources
        mActivity = this;
        // Must be assigned before setContentView because the layout id itself is resolved through
        // R.
        R = SPResource.getInstance(mActivity);
        setContentView(R.getLayoutForId("dena_store_tw_settings_modify_mobile"));

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            phoneNumber = bundle.getString("phoneNumber");
        }
        // initView assigns remainTv and sendLl, which the timer's handler updates, and initTimer
        // must run here because onDestroy and the send click both use timer unguarded.
        initView();
        initTimer();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // goBack sets RESULT_CANCELED, so the caller sees a cancel whether the back key or the
        // back icon is used.
        goBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the countdown so its handler stops touching this activity's views.
        timer.closeTimer();
    }

    private void initView() {
        newLl = (LinearLayout) findViewById(R.getId("id_settings_modify_mobile_new_ll"));
        newAgainLl = (LinearLayout) findViewById(R.getId("id_settings_modify_mobile_new_again_ll"));
        sendLl = (LinearLayout) findViewById(R.getId("id_settings_modify_mobile_send_ll"));
        oldTv = (TextView) findViewById(R.getId("id_settings_modify_mobile_old_tv"));
        remainTv = (TextView) findViewById(R.getId("id_settings_modify_mobile_remain_tv"));
        newEt = (EditText) findViewById(R.getId("id_settings_modify_mobile_new_et"));
        newAgainEt = (EditText) findViewById(R.getId("id_settings_modify_mobile_new_again_et"));
        verifyEt = (EditText) findViewById(R.getId("id_settings_modify_mobile_verify_code_et"));
        confirmBtn = (Button) findViewById(R.getId("id_settings_modify_mobile_confirm_btn"));
        backIv = (ImageView) findViewById(R.getId("id_settings_modify_mobile_back_iv"));
        areaSp = (Spinner) findViewById(R.getId("id_settings_modify_mobile_area_sp"));
        phoneAgainTv = (TextView) findViewById(R.getId("id_settings_modify_mobile_area_again_tv"));

        DenaAuthLog.d(TAG, "currently bind phoneNumber: " + phoneNumber);
        // TextView.setText(null) shows empty text, so a missing extra leaves the old-number row
        // blank.
        oldTv.setText(phoneNumber);

        // The same watcher type goes on all three inputs so the confirm button state is recomputed
        // after an edit in any of them.
        newEt.addTextChangedListener(new TextWatcher());
        // Focus changes on the two new-number inputs are redirected to their container layouts by
        // the listener.
        newEt.setOnFocusChangeListener(new OnFocusChangeListener());
        newAgainEt.addTextChangedListener(new TextWatcher());
        newAgainEt.setOnFocusChangeListener(new OnFocusChangeListener());
        verifyEt.addTextChangedListener(new TextWatcher());
        verifyEt.setOnFocusChangeListener(new OnFocusChangeListener());
        sendLl.setOnClickListener(new SendClickListener());
        confirmBtn.setOnClickListener(new ConfirmClickListener());
        backIv.setOnClickListener(new BackClickListener());

        initAreaSpinner();
    }

    private void initTimer() {
        // Created on the main thread in onCreate, so the no-argument Handler binds to the main
        // looper and handleMessage can update views directly.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // Timer tick: switch the send button on the first tick and show the remaining seconds
                        int timerId = msg.arg1;
                        DenaAuthLog.d(TAG, "Timer in processing. timerId: " + timerId);
                        // Only the first tick flips the send control, so the hidden send label
                        // stays hidden for the rest of the countdown.
                        if (timerId == 1) {
                            sendVerifyBtnSwitcher();
                        }
                        // Example: arg1 of 1 gives 60 - 1 = 59 and shows "(59)"; arg1 of 60 shows
                        // "(0)".
                        int remain = MAX_TIMES - timerId;
                        String resendDisp = "(" + remain + ")";
                        if (remainTv != null) {
                            remainTv.setText(resendDisp);
                        }
                        break;
                    // Message what 1 marks the end of the countdown and flips the send control
                    // back to its idle state.
                    case 1:
                        DenaAuthLog.d(TAG, "Timer closed.");
                        sendVerifyBtnSwitcher();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // The handler receives tick and close messages; MAX_TIMES is the same bound used in the
        // remaining-count arithmetic.
        timer = new DenaStoreTimerManager(handler, 0, 1000, MAX_TIMES);
    }

    /**
     * Relies on sendLl's layout order: child 0 is the send label and child 1 is the countdown row.
     * If the label is visible it is swapped for the countdown and sendLl is disabled against a
     * second request; if gone, the swap is reversed and sendLl re-enabled; any other state is only
     * logged.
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
     * Varargs helper; each passed view must be non-null because setEnabled is called on every
     * element.
     */
    private void componentsEnable(boolean enable, View... views) {
        if (views != null) {
            for (View v : views) {
                v.setEnabled(enable);
            }
        }
    }

    private void goBack() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Lets other code fill in a received code; does nothing before any instance has run initView,
     * and setting the text fires the watcher that re-evaluates the confirm button.
     */
    public static void setCode(String code) {
        if (verifyEt != null) {
            verifyEt.setText(code);
        }
    }

    /**
     * Clears field highlights, locks the new-number inputs for the duration of the request and
     * starts the countdown before the reply arrives.
     */
    private class SendClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            DenaAuthLog.d(TAG, "Start to check inputs!");

            Utils.changeBackgroundRes(mActivity, newLl, 0);
            Utils.changeBackgroundRes(mActivity, newAgainLl, 0);
            Utils.changeBackgroundRes(mActivity, verifyEt, 0);

            componentsEnable(false, newEt, newAgainEt);
            // Starting here means the send control is hidden at the first tick even while the
            // request is still pending.
            timer.startTimer();
            DenaAuthLog.d(TAG, "All checks OK, send request!");
            if (taskHelper == null) {
                taskHelper = new SettingsTask(mActivity);
            }
            // Requests a code for phoneNumber, the currently bound number, not the new one being
            // typed; the empty string and 10 are passed to SettingsTask unchanged.
            taskHelper.sendVerifyCode(phoneNumber, "", 10, new SettingsTask.OnSendVerifyCode() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (response != null) {
                        String status = response.optString("status");
                        response.optString("message");
                        // Status "1" keeps the countdown running; "2" and "3" close it; any other
                        // status leaves it running and shows the raw status text.
                        if ("1".equals(status)) { // success
                            DenaAuthLog.d(TAG, "Send verify code success");
                            Utils.showShortToast(mActivity, R.getString("dena_store_tw_common_send_verify_msg_success"));
                        } else if ("2".equals(status)) { // interval not reached
                            timer.closeTimer();
                            DenaAuthLog.d(TAG, "Interval not reached");
                            Utils.showShortToast(mActivity, R.getString("settings_modify_mobile_error_send_verify_interval_not_reached"));
                        } else if ("3".equals(status)) { // send failed
                            timer.closeTimer();
                            DenaAuthLog.d(TAG, "Server response: Send failed");
                            Utils.showShortToast(mActivity, R.getString("settings_modify_mobile_error_send_verify_failed"));
                        } else { // unknown
                            DenaAuthLog.d(TAG, "Send verify unknown status. status=" + status);
                            Utils.showShortToast(mActivity, R.getString("settings_common_error_unknown_error")
                                    + "\n" + R.getString("settings_common_error_status_code") + status);
                        }
                    }
                    // Runs for every reply, including a null response, so the new-number inputs
                    // are never left locked after a successful call.
                    componentsEnable(true, newEt, newAgainEt);
                }

                @Override
                public void onError(DStoreError dError) {
                    // A transport failure shows the no-network message, closes the countdown and
                    // unlocks the inputs.
                    Utils.showShortToast(mActivity, R.getString("dena_store_tw_common_error_without_net"));
                    timer.closeTimer();
                    componentsEnable(true, newEt, newAgainEt);
                }
            });
        }
    }

    /**
     * Listen for the click action of confirm button.
     * Validates the new phone number, its repetition and the verify code,
     * then sends the bind request.
     */
    private class ConfirmClickListener implements View.OnClickListener {
        /**
         * Checks run in a fixed order and only the first failure is reported and highlighted; e.g.
         * an empty new number is reported even if the code is also empty, and an empty code is
         * reported before an empty repeat field.
         */
        @Override
        public void onClick(View v) {
            if (Utils.isEditTextEmpty(newEt)) {
                Utils.showShortToast(mActivity, R.getString("settings_modify_mobile_error_empty_mobile"));
                Utils.changeBackgroundRes(mActivity, newLl, 2);
                Utils.changeBackgroundRes(mActivity, newAgainLl, 0);
                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (Utils.isEditTextEmpty(verifyEt)) {
                Utils.showShortToast(mActivity, R.getString("settings_modify_mobile_error_empty_code"));
                Utils.changeBackgroundRes(mActivity, newLl, 0);
                Utils.changeBackgroundRes(mActivity, newAgainLl, 0);
                Utils.changeBackgroundRes(mActivity, verifyEt, 2);
            } else if (Utils.isEditTextEmpty(newAgainEt)) {
                Utils.showShortToast(mActivity, R.getString("settings_modify_mobile_error_empty_mobile"));
                Utils.changeBackgroundRes(mActivity, newLl, 0);
                Utils.changeBackgroundRes(mActivity, newAgainLl, 2);
                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
            }else if(!Utils.validatePhoneNumber(newEt.getText().toString().trim())){
                Utils.showShortToast(mActivity,R.getString("settings_modify_mobile_error_invalid_mobile"));
                Utils.changeBackgroundRes(mActivity, newLl, 2);
                Utils.changeBackgroundRes(mActivity, newAgainLl, 0);
                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
            }else if(!Utils.validatePhoneNumber(newAgainEt.getText().toString().trim())){
                Utils.showShortToast(mActivity,R.getString("settings_modify_mobile_error_invalid_mobile"));
                Utils.changeBackgroundRes(mActivity, newLl, 0);
                Utils.changeBackgroundRes(mActivity, newAgainLl, 2);
                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (!Utils.isValidVerifyCode(verifyEt.getText().toString().trim())) {
                Utils.showShortToast(mActivity, R.getString("settings_modify_mobile_error_invalid_code"));
                Utils.changeBackgroundRes(mActivity, newLl, 0);
                Utils.changeBackgroundRes(mActivity, newAgainLl, 0);
                Utils.changeBackgroundRes(mActivity, verifyEt, 2);
            }else if(!newEt.getText().toString().trim().equals(newAgainEt.getText().toString().trim())){
                Utils.showShortToast(mActivity, R.getString("settings_modify_mobile_error_different_two_mobile"));
                Utils.changeBackgroundRes(mActivity, newLl, 2);
                Utils.changeBackgroundRes(mActivity, newAgainLl, 2);
                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
            } else {
                Utils.changeBackgroundRes(mActivity, newLl, 0);
                Utils.changeBackgroundRes(mActivity, newAgainLl, 0);
                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
                // All three inputs stay disabled until a reply or error arrives, which blocks
                // edits during the request.
                componentsEnable(false, newEt, verifyEt, newAgainEt);
                DenaAuthLog.d(TAG, "All checks OK, send request!");
                if (taskHelper == null) {
                    taskHelper = new SettingsTask(mActivity);
                }
                String phoneNum = newEt.getText().toString().trim();
                String verifyCode = verifyEt.getText().toString().trim();
                // The cast holds because the adapter is built only from getAreaData's AreaBean
                // list.
                areaCode = ((AreaBean)areaSp.getSelectedItem()).getCode();
                // The area code is sent as its decimal text, e.g. 886 becomes "886".
                taskHelper.bindMobile(phoneNum, String.valueOf(areaCode),verifyCode, 10, new SettingsTask.OnBindMobile() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Inputs are unlocked first so every reply code below leaves the form
                        // editable.
                        componentsEnable(true, newEt, verifyEt, newAgainEt);
                        // A reply without a code yields -1, which falls to the default branch and
                        // is shown as status code -1.
                        int code = response.optInt("code", -1);
                        response.optString("message");
                        // Parsed before the switch but only used on 200.
                        UserInfo userInfo = UserInfo.fromJson(response.optJSONObject("userInfo"));
                        switch (code) {
                            case 200:
                                Utils.showShortToast(mActivity, R.getString("settings_modify_mobile_msg_success"));
                                // The intent is used only as result data, carrying the parsed
                                // UserInfo back to the caller under "userInfo".
                                Intent intent = new Intent(mActivity, AccountInfoActivity.class);
                                intent.putExtra("userInfo",userInfo);
                                setResult(RESULT_OK, intent);
                                finish();
                                break;
                            // 403 means the code was rejected, so only the code field is
                            // highlighted.
                            case 403:
                                Utils.showShortToast(mActivity, R.getString("dena_store_tw_common_error_invalid_verify_code"));
                                Utils.changeBackgroundRes(mActivity, newLl, 0);
                                Utils.changeBackgroundRes(mActivity, verifyEt, 2);
                                break;
                            case 404:
                                Utils.showShortToast(mActivity, R.getString("dena_store_tw_common_error_account_not_exist"));
                                Utils.changeBackgroundRes(mActivity, newLl, 0);
                                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                            case 409:
                                Utils.showShortToast(mActivity, R.getString("settings_bind_mobile_error_bind_to_another_account"));
                                Utils.changeBackgroundRes(mActivity, newLl, 2);
                                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                            // 411 only shows a toast and leaves the current highlights unchanged.
                            case 411:
                                Utils.showShortToast(mActivity, R.getString("settings_bind_mobile_error_bind_too_frequent"));
                                break;
                            case 500:
                                Utils.showShortToast(mActivity, R.getString("dena_store_tw_common_error_server_error"));
                                Utils.changeBackgroundRes(mActivity, newLl, 0);
                                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                            default:
                                Utils.showShortToast(mActivity, R.getString("settings_common_error_unknown_error")
                                        + "\n" + R.getString("settings_common_error_status_code") + code);
                                Utils.changeBackgroundRes(mActivity, newLl, 0);
                                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                        }
                    }

                    @Override
                    public void onError(DStoreError dError) {
                        // Inputs are unlocked before the toast so the user can retry after a
                        // network failure.
                        componentsEnable(true, newEt, verifyEt, newAgainEt);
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

    /**
     * The new-number inputs map to their container layouts, while verifyEt keeps its own
     * background, matching how the error highlighting targets the same views.
     */
    private class OnFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v == newEt) {
                v = newLl;
            }
            if (v == newAgainEt) {
                v = newAgainLl;
            }
            if (hasFocus) {
                Utils.changeBackgroundRes(mActivity, v, 1);
            } else {
                Utils.changeBackgroundRes(mActivity, v, 0);
            }
        }
    }

    private class TextWatcher implements android.text.TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // The confirm button is enabled only when all three inputs are non-empty; before/after
            // callbacks do nothing.
            if (Utils.isEditTextEmpty(newEt) || Utils.isEditTextEmpty(verifyEt) || Utils.isEditTextEmpty(newAgainEt)) {
                componentsEnable(false, confirmBtn);
            } else {
                componentsEnable(true, confirmBtn);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // do nothing
        }
    }

    /**
     * Order matters: index 0 is 853, index 1 is 886 and index 2 is 852, and initAreaSpinner
     * selects by index.
     */
    private List<AreaBean> getAreaData() {
        List<AreaBean> dataList = new ArrayList<AreaBean>();

        dataList.add(new AreaBean(853, R.getString("dena_store_tw_auth_mobile_text_spinner_item_MAC")));
        dataList.add(new AreaBean(886, R.getString("dena_store_tw_auth_mobile_text_spinner_item_TWN")));
        dataList.add(new AreaBean(852, R.getString("dena_store_tw_auth_mobile_text_spinner_item_HK")));

        return dataList;
    }

    private void initAreaSpinner() {
        AreaAdapter adapter = new AreaAdapter(mActivity, R.getLayoutForId("dena_store_tw_settings_bind_mobile_area_spinner"), getAreaData());
        areaSp.setAdapter(adapter);
        // Index 1 makes 886 the default selection.
        areaSp.setSelection(1, true);
        areaSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Keeps areaCode and the repeat-number prefix in step with the selection, e.g.
            // selecting 852 shows "+ 852".
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaBean areaBean = (AreaBean) parent.getItemAtPosition(position);
                DenaAuthLog.d(TAG, "Position:" + position + "\nItem selected:" + areaBean);
                areaCode = areaBean.getCode();
                phoneAgainTv.setText("+ " + areaCode);
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Delegates so PermissionUtils can match the result to its pending request.
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
