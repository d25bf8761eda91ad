/*
 * Runs the screen where a user binds an email address to their account: they enter an address, ask
 * for a verification code, then confirm the address with that code. Tapping send checks the
 * address, locks the email field, starts a countdown timer and sends the request. A Handler turns
 * the timer's messages into a remaining-count label and swaps the send control for the resend view
 * and back. Confirm checks both fields, sends the bind request, and on success hands the returned
 * UserInfo back to the caller with RESULT_OK. Leaving by back or the back icon returns
 * RESULT_CANCELED. The static verifyEt lets setCode fill in a received code from outside the
 * activity.
 */
package com.sydelix.lcm.store.dena.auth.dena.settings.bindemail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.auth.dena.DStoreError;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuthLog;
import com.sydelix.lcm.store.dena.auth.dena.common.DenaStoreTimerManager;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;
import com.sydelix.lcm.store.dena.auth.dena.settings.SettingsTask;
import com.sydelix.lcm.store.dena.auth.dena.settings.UserInfo;
import com.sydelix.lcm.store.dena.auth.dena.settings.accountinfo.AccountInfoActivity;

import org.json.JSONObject;

public class BindEmailActivity extends Activity {

    private static final String TAG = BindEmailActivity.class.getSimpleName();
    /**
     * Used both as the count handed to the timer and to work out the remaining count shown in
     * remainTv.
     */
    private static final int MAX_TIMES = 60;

    /**
     * Always the same object as this; inner listeners and network callbacks use it as the Context.
     */
    private BindEmailActivity mActivity;
    /**
     * Not the Android-generated R class: layouts, ids and strings are looked up by name at runtime
     * through SPResource.
     */
    private SPResource R;
    /**
     * Created on the first send or confirm tap and reused after that.
     */
    private SettingsTask taskHelper;
    /**
     * Built in initTimer during onCreate; onDestroy closes it.
     */
    private DenaStoreTimerManager timer;

    // 控件区
    private LinearLayout sendLl;
    private TextView remainTv;
    private EditText emailEt;
    // static so that setCode can fill in the received verify code
    private static EditText verifyEt;
    private Button confirmBtn;
    private ImageView backIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        R = SPResource.getInstance(mActivity);
        // The layout must be set before initView, because findViewById finds nothing until a
        // content view exists.
        setContentView(R.getLayoutForId("dena_store_tw_settings_bind_email"));
        initView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // goBack sets the result to RESULT_CANCELED.
        goBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the countdown when the activity goes away. onCreate always creates timer through
        // initView before this can run.
        timer.closeTimer();
    }

    private void initView() {
        // Each id is looked up by its string name, so a renamed layout id only fails at runtime.
        sendLl = (LinearLayout) findViewById(R.getId("id_settings_bind_email_send_ll"));
        remainTv = (TextView) findViewById(R.getId("id_settings_bind_email_remain_tv"));
        emailEt = (EditText) findViewById(R.getId("id_settings_bind_email_email_et"));
        verifyEt = (EditText) findViewById(R.getId("id_settings_bind_email_verify_code_et"));
        confirmBtn = (Button) findViewById(R.getId("id_settings_bind_email_confirm_btn"));
        backIv = (ImageView) findViewById(R.getId("id_settings_bind_email_back_iv"));

        // 监听器设置初始化
        emailEt.addTextChangedListener(new TextWatcher());
        // The same TextWatcher and focus listener classes are attached to both fields, so typing
        // in either field re-checks whether confirm can be enabled.
        emailEt.setOnFocusChangeListener(new OnFocusChangeListener());
        verifyEt.addTextChangedListener(new TextWatcher());
        verifyEt.setOnFocusChangeListener(new OnFocusChangeListener());
        sendLl.setOnClickListener(new SendClickListener());
        confirmBtn.setOnClickListener(new ConfirmClickListener());
        backIv.setOnClickListener(new BackClickListener());

        // 定时器初始化
        initTimer();
    }

    private void initTimer() {
        // A Handler built without a Looper binds to the looper of the current thread. That is the
        // main thread here, since this runs from onCreate, so handleMessage can touch views
        // directly.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: // timer tick
                        int timerId = msg.arg1;
                        DenaAuthLog.d(TAG, "Timer in processing. timerId: " + timerId);
                        // Only the first tick flips send to resend, so the swap happens once per
                        // countdown and not on every tick.
                        if (timerId == 1) {
                            // 验证发送按钮切换
                            sendVerifyBtnSwitcher();
                        }
                        // Example: timerId 1 gives remain 59 and the label "(59)"; timerId 60
                        // gives "(0)".
                        int remain = MAX_TIMES - timerId;
                        String resendDisp = "(" + remain + ")";
                        if (remainTv != null) {
                            remainTv.setText(resendDisp);
                        }
                        break;
                    case 1: // timer closed
                        DenaAuthLog.d(TAG, "Timer closed.");
                        // The close message flips the resend view back to send and enables sendLl
                        // again.
                        sendVerifyBtnSwitcher();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // handleMessage above reads what and arg1 of the messages this timer manager posts to the
        // handler.
        timer = new DenaStoreTimerManager(handler, 0, 1000, MAX_TIMES);
    }

    /**
     * 验证发送按钮切换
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
     * 组件设置启动或禁用
     */
    private void componentsEnable(boolean enable, View... views) {
        if (views != null) {
            for (View v : views) {
                v.setEnabled(enable);
            }
        }
    }

    /**
     * Checks the email first (empty, then format) and only then sends the verification request.
     */
    private class SendClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            DenaAuthLog.d(TAG, "Start to check inputs!");
            // 检查邮箱
            if (Utils.isEditTextEmpty(emailEt)) {
                Utils.showShortToast(mActivity,
                        R.getString("settings_bind_email_error_empty_email"));
                // The background level works like this: 2 marks the field at fault, 0 resets it,
                // and the focus listener sets 1 on focus.
                Utils.changeBackgroundRes(mActivity, emailEt, 2);
                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (!Utils.isEmail(emailEt.getText().toString().trim())) {
                Utils.showShortToast(mActivity,
                        R.getString("settings_bind_email_error_invalid_email"));
                Utils.changeBackgroundRes(mActivity, emailEt, 2);
                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
            } else {
                Utils.changeBackgroundRes(mActivity, emailEt, 0);
                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
                // The address is locked while the request is in flight so the code is asked for a
                // fixed address; both callbacks unlock it.
                componentsEnable(false, emailEt);

                // 启动定时器
                timer.startTimer();

                DenaAuthLog.d(TAG, "All checks OK, send request!");
                if (taskHelper == null) {
                    taskHelper = new SettingsTask(mActivity);
                }
                String email = emailEt.getText().toString().trim();
                taskHelper.sendVerifyEmail(email, new SettingsTask.OnSendVerifyEmail() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        if (response != null) {
                            // If "status" is missing the value is -1, which falls to the default
                            // branch and shows the unknown-error text with status -1.
                            int status = response.optInt("status", -1);
                            response.optString("message");
                            switch (status) {
                                case 200:
                                    DenaAuthLog.d(TAG, "Send verify email success");
                                    Utils.showShortToast(mActivity, R.getString("dena_store_tw_common_send_verify_msg_success"));
                                    break;
                                case 404:
                                    DenaAuthLog.d(TAG, "Invalid email");
                                    Utils.showShortToast(mActivity, R.getString("settings_bind_email_error_invalid_email"));
                                    timer.closeTimer();
                                    break;
                                case 409:
                                    DenaAuthLog.d(TAG, "email has been bound.");
                                    Utils.showShortToast(mActivity,
                                            R.getString("settings_bind_email_error_bind_to_another_account"));
                                    break;
                                case 500:
                                    DenaAuthLog.d(TAG, "Send verify email failed");
                                    Utils.showShortToast(mActivity, R.getString("dena_store_tw_common_error_server_error"));
                                    break;
                                default:
                                    DenaAuthLog.d(TAG, "Send verify email unknown code. code=" + status);
                                    Utils.showShortToast(mActivity, R.getString("settings_common_error_unknown_error")
                                            + "\n" + R.getString("settings_common_error_status_code") + status);
                                    break;
                            }
                        }
                        // Runs for every response, including a null one, which shows no toast.
                        componentsEnable(true, emailEt);
                    }

                    @Override
                    public void onError(DStoreError dError) {
                        Utils.showShortToast(mActivity, R.getString("dena_store_tw_common_error_without_net"));
                        // 停止定时器
                        timer.closeTimer();
                        componentsEnable(true, emailEt);
                    }
                });
            }
        }
    }

    /**
     * Static so other code can call it without a reference to the activity. It writes into
     * whichever field the last initView stored, and does nothing before any instance has set
     * verifyEt.
     */
    public static void setCode(String code) {
        if (verifyEt != null) {
            verifyEt.setText(code);
        }
    }

    /**
     * Checks run in a fixed order: empty email, empty code, email format, code format. Only the
     * first failure is reported and highlighted.
     */
    private class ConfirmClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // 检查邮箱
            if (Utils.isEditTextEmpty(emailEt)) {
                Utils.showShortToast(mActivity,
                        R.getString("settings_bind_email_error_empty_email"));
                Utils.changeBackgroundRes(mActivity, emailEt, 2);
                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (Utils.isEditTextEmpty(verifyEt)) {
                Utils.showShortToast(mActivity,
                        R.getString("settings_bind_email_error_empty_code"));
                Utils.changeBackgroundRes(mActivity, emailEt, 0);
                Utils.changeBackgroundRes(mActivity, verifyEt, 2);
            } else if (!Utils.isEmail(emailEt.getText().toString().trim())) {
                Utils.showShortToast(mActivity,
                        R.getString("settings_bind_email_error_invalid_email"));
                Utils.changeBackgroundRes(mActivity, emailEt, 2);
                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
            } else if (!Utils.isValidVerifyCode(verifyEt.getText().toString().trim())) {
                Utils.showShortToast(mActivity,
                        R.getString("settings_bind_email_error_invalid_code"));
                Utils.changeBackgroundRes(mActivity, emailEt, 0);
                Utils.changeBackgroundRes(mActivity, verifyEt, 2);
            } else {
                Utils.changeBackgroundRes(mActivity, emailEt, 0);
                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
                // Both fields stay locked until either callback re-enables them.
                componentsEnable(false, emailEt, verifyEt);

                DenaAuthLog.d(TAG, "All checks OK, send request!");
                if (taskHelper == null) {
                    taskHelper = new SettingsTask(mActivity);
                }
                String email = emailEt.getText().toString().trim();
                String verifyCode = verifyEt.getText().toString().trim();
                taskHelper.bindEmail(email, verifyCode, new SettingsTask.OnBindEmail() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        componentsEnable(true, emailEt, verifyEt);
                        // This response carries its result under "code", while the send-verify
                        // response uses "status"; a missing key gives -1 and the default branch.
                        int code = response.optInt("code", -1);
                        response.optString("message");
                        // userInfo is parsed for every response but only used in the 200 branch.
                        UserInfo userInfo = UserInfo.fromJson(response
                                .optJSONObject("userInfo"));
                        switch (code) {
                            case 200: // 成功返回userInfo
                                Utils.showShortToast(mActivity,
                                        R.getString("settings_bind_email_msg_success"));
                                // This intent is never started; it only carries the userInfo extra
                                // back to the caller through setResult. putExtra compiles only
                                // because UserInfo is Serializable or Parcelable.
                                Intent intent = new Intent(mActivity,
                                        AccountInfoActivity.class);
                                intent.putExtra("userInfo", userInfo);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                                break;

                            case 404: // 错误的验证码
                                Utils.showShortToast(mActivity,
                                        R.getString("dena_store_tw_common_error_invalid_verify_code"));
                                Utils.changeBackgroundRes(mActivity, emailEt, 0);
                                Utils.changeBackgroundRes(mActivity, verifyEt, 2);
                                break;
                            case 409: // 邮箱已绑定其他账号
                                Utils.showShortToast(mActivity,
                                        R.getString("settings_bind_email_error_bind_to_another_account"));
                                Utils.changeBackgroundRes(mActivity, emailEt, 2);
                                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                            case 500: // 服务器错误
                                Utils.showShortToast(mActivity,
                                        R.getString("dena_store_tw_common_error_server_error"));
                                Utils.changeBackgroundRes(mActivity, emailEt, 0);
                                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                            default:
                                Utils.showShortToast(mActivity, R.getString("settings_common_error_unknown_error")
                                        + "\n" + R.getString("settings_common_error_status_code") + code);
                                Utils.changeBackgroundRes(mActivity, emailEt, 0);
                                Utils.changeBackgroundRes(mActivity, verifyEt, 0);
                                break;
                        }
                    }

                    @Override
                    public void onError(DStoreError dError) {
                        componentsEnable(true, emailEt, verifyEt);
                        // Network or request failures show the DStoreError code; the fields are
                        // unlocked and no highlight changes.
                        Utils.showShortToast(mActivity, R.getString("dena_store_tw_common_error_request_error")
                                + "\n" + R.getString("settings_common_error_status_code") + dError.getErrorCode());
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
     * RESULT_CANCELED tells the calling activity that no email was bound.
     */
    private void goBack() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Focus sets level 1 and blur resets to 0, so focusing a field clears an earlier error
     * highlight (level 2).
     */
    private class OnFocusChangeListener implements
            android.view.View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // 获取焦点或失去焦点
            if (hasFocus) {
                Utils.changeBackgroundRes(mActivity, v, 1);
            } else {
                Utils.changeBackgroundRes(mActivity, v, 0);
            }
        }
    }

    /**
     * Named after the interface, which is why the implemented type is written fully qualified.
     */
    private class TextWatcher implements android.text.TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (!Utils.isEditTextEmpty(emailEt) && !Utils.isEditTextEmpty(verifyEt)) {
                // 邮箱和验证码均不为空时
                componentsEnable(true, confirmBtn);
            } else {
                componentsEnable(false, confirmBtn);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

}
