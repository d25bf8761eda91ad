/*
 * Shows a login dialog that takes a phone number and a verification code. The constructor reads
 * the dialog size, starts an asynchronous READ_SMS permission check that, when granted, registers
 * a listener copying newly received codes into the code field, builds the resend-countdown
 * handler, and inflates the views; onCreate then sets the content and centers it. The send-code
 * button checks the number and asks AuthTask for a code, passing the countdown timer along. The
 * login button checks both fields, derives a credential from "phone,code", and sends it through
 * AuthTask, forwarding the result to the caller's callback. dismiss unregisters the SMS listener
 * and closes the timer.
 */
package com.sydelix.lcm.store.dena.auth.dena.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sydelix.lcm.permission.PermissionUtils;
import com.sydelix.lcm.permission.async.Callback;
import com.sydelix.lcm.store.dena.auth.dena.AuthTask;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuthLog;
import com.sydelix.lcm.store.dena.auth.dena.OnGetCredential;
import com.sydelix.lcm.store.dena.auth.dena.common.DenaStoreTimerManager;
import com.sydelix.lcm.store.dena.auth.dena.common.EditTextUtils;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.socialprovider.cellphone.cellphone.SmsContent;
import com.sydelix.lcm.store.dena.auth.dena.common.MD5;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MobileLoginDialog extends Dialog {
    private final static String TAG = MobileLoginDialog.class.getSimpleName();
    private static final int SEND_INTERVAL_SHORT = 2;
    private static final int SEND_SUCCESS = 1;
    /**
     * Length of the resend countdown in seconds; the handler subtracts each tick's counter from it
     * to get the remaining time.
     */
    private static final int MAX_TIMES = 60;
    private Activity mActivity;
    // 默认情况下的宽高
    private int DIALOG_WIDTH;
    /**
     * Both sizes come from dimension resources unless the five-argument constructor overrides
     * them, and they are applied only in onCreate.
     */
    private int DIALOG_HEIGHT;
    private android.widget.RelativeLayout.LayoutParams params;
    /**
     * Passed to setCanceledOnTouchOutside, so a touch outside the dialog does not close it.
     */
    private boolean caceledOnTouchOutside = false;
    /**
     * Static and shared by every dialog: the constructor sets it only when it is null, and each
     * showDialog call replaces it.
     */
    private static SPResource R;
    private LinearLayout backIv;
    private TextView getCodeTv;
    private TextView loginTv;
    private EditText mobileEt;
    /**
     * Static so the static setCode can reach it; each initView overwrites it, so it always points
     * at the field of the most recently built dialog.
     */
    private static EditText codeEt;
    // dialog的view
    private View dialogView;
    private OnGetCredential mOnGetCredential;
    private ErrorMapping errorMapping;
    /**
     * Stays null unless the permission callback reports true, which is why dismiss checks it
     * before unregistering.
     */
    private SmsContent smsContent;
    private DenaStoreTimerManager timer;
    private Spinner areaSp;
    /**
     * Set both by the spinner's selection listener and again from the spinner's current item when
     * a code is requested.
     */
    private int areaCode;

    public MobileLoginDialog(Context context, OnGetCredential onGetCredential, int theme) {
        super(context, theme);
        // The cast needs an Activity; any other Context type throws ClassCastException here.
        mActivity = (Activity) context;
        mOnGetCredential = onGetCredential;
        if (R == null) {
            R = SPResource.getInstance(context);
        }
        errorMapping = new ErrorMapping();
        // 通过getDimensionPixelSize方法获取对应的像素值
        DIALOG_WIDTH = getContext().getResources().getDimensionPixelSize(R.getDimenId(
                "account_login_dialog_width"));
        DIALOG_HEIGHT = getContext().getResources().getDimensionPixelSize(R.getDimenId(
                "account_login_dialog_height"));
        // 设置点击是否取消该对话框
        setCanceledOnTouchOutside(caceledOnTouchOutside);
        // 注册短信验证码接收器
        PermissionUtils.hasReadSMSPermission(mActivity).start(new Callback<Boolean>() {
            @Override
            public void onResult(Boolean aBoolean) {
                DenaAuthLog.d(TAG, "has READ_SMS permission:" + aBoolean);
                if (aBoolean) {
                    smsContent = new SmsContent(new Handler(), mActivity) {
                        @Override
                        public void onChange(boolean selfChange) {
                            // The code is read before super.onChange and compared afterwards, so
                            // the field is written only when the value changed; if the last code
                            // was "123456" and a new SMS gives "654321", setCode runs, but a
                            // repeat notification that finds the same code is ignored.
                            String lastCode = SmsContent.getVerifyCode();
                            super.onChange(selfChange);
                            // A code found in a new SMS goes into the code field.
                            if (!lastCode.equals(SmsContent.getVerifyCode())) {
                                setCode(SmsContent.getVerifyCode());
                            }
                        }
                    };
                    smsContent.register();
                }
            }

            @Override
            public void onError(Exception e) {
                DenaAuthLog.e(TAG, e.getMessage(), e);
                smsContent = null;
            }
        });
        // The timer is created in the constructor, so the send-code listener and dismiss can
        // always use it.
        insTimer();
        initView();
    }

    public MobileLoginDialog(Activity activity, OnGetCredential onGetCredential, int width,
            int height, int theme) {
        // Delegates all setup, then overwrites the size; this takes effect because the size is
        // only read in onCreate, which runs when the dialog is first shown.
        this(activity, onGetCredential, theme);
        // 重新赋值
        this.DIALOG_WIDTH = width;
        this.DIALOG_HEIGHT = height;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is forced to DIALOG_WIDTH by DIALOG_HEIGHT pixels.
        params = new RelativeLayout.LayoutParams(DIALOG_WIDTH, DIALOG_HEIGHT);
        setContentView(dialogView, params);
        // 居中显示并将外层窗口背景设为透明
        View parent = (View) dialogView.getParent();
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
        View p = null;
        if (parent != null) {
            parent.setLayoutParams(params);
            p = (View) parent.getParent();
        }
        if (p != null) {
            p = (View) p.getParent();
            if (p != null) {
                p.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    private void initView() {
        // The view tree is inflated once in the constructor; onCreate reuses this same dialogView.
        dialogView = R.getLayoutForView("dena_store_tw_auth_mobile_login");

        backIv = (LinearLayout) dialogView.findViewById(
                R.getId("dena_store_tw_auth_mobile_id_back_iv"));
        getCodeTv = (TextView) dialogView.findViewById(
                R.getId("dena_store_tw_auth_mobile_id_verification_obtain_tv"));
        loginTv = (TextView) dialogView.findViewById(
                R.getId("dena_store_tw_auth_mobile_id_login_tv"));
        mobileEt = (EditText) dialogView.findViewById(
                R.getId("dena_store_tw_auth_mobile_id_mobile_et"));
        codeEt = (EditText) dialogView.findViewById(
                R.getId("dena_store_tw_auth_mobile_id_verification_et"));
        areaSp = (Spinner) dialogView.findViewById(
                R.getId("dena_store_tw_auth_mobile_id_area_sp"));
        setClickListener();
        initAreaSpinner();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        DenaAuthLog.d(TAG, "Dismiss dialog");
        if (smsContent != null) {
            smsContent.unRegister();
        }
        // timer is never null here because insTimer runs in every constructor path.
        timer.closeTimer();
    }

    private void setClickListener() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobileLoginDialog.this.dismiss();
                DenaAuthLog.d(TAG, "Back to LoginMethodPickerDialog");
            }
        });
        codeEt.setOnFocusChangeListener(new OnFocusChangeListener());
        mobileEt.setOnFocusChangeListener(new OnFocusChangeListener());
        codeEt.addTextChangedListener(new TextWatcher());
        mobileEt.addTextChangedListener(new TextWatcher());

        getCodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks in order: an empty number shows a toast; a badly formatted number marks
                // the field as an error; only a number that passes validatePhoneNumber triggers a
                // request.
                String phoneNum = mobileEt.getText().toString();
                if (TextUtils.isEmpty(phoneNum)) {
                    Utils.showLongToast(mActivity, R.getString(
                            "dena_store_tw_auth_mobile_error_phone_number_is_empty"));
                } else {
                    DenaAuthLog.d(TAG, "phoneNum: " + phoneNum);
                    if (MobileUtil.validatePhoneNumber(phoneNum)) {
                        // 获取选择的区号
                        areaCode = ((AreaBean) areaSp.getSelectedItem()).getCode();
                        // Replaces a possible error background with the focus or normal
                        // background, depending on whether the number field has focus.
                        if (mobileEt.isFocused()) {
                            View parent = (View) mobileEt.getParent();
                            parent.setBackgroundResource(
                                    R.getDrawableForId("dena_store_tw_common_et_bg_focus"));
                        } else {
                            View parent = (View) mobileEt.getParent();
                            parent.setBackgroundResource(
                                    R.getDrawableForId("dena_store_tw_common_et_bg_normal"));
                        }
                        // 请求发送验证码
                        AuthTask.getInstance(mActivity).sendVerificationCode(timer, phoneNum,
                                areaCode, 3);
                    } else {
                        // An invalid format gives the number field's container the error
                        // background, and it keeps it until focus changes or a later valid request
                        // resets it.
                        String msg = R.getString("dena_store_tw_auth_mobile_error_invalid_phone_number");
                        View parent = (View) mobileEt.getParent();
                        parent.setBackgroundResource(
                                R.getDrawableForId("dena_store_tw_common_et_bg_error"));
                        Utils.showLongToast(mActivity, msg);
                    }
                }
            }
        });

        loginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginAndReturnCredential();
            }
        });
        // 验证码输入框最多输入6位
        EditTextUtils.setMaxLength(codeEt, 6);
    }

    /**
     * Static so the SMS listener can call it; it does nothing until some dialog has inflated
     * codeEt.
     */
    public static void setCode(String code) {
        if (codeEt != null) {
            codeEt.setText(code); // 验证码
        }
    }

    /**
     * 显示Dialog
     *
     * @param cancelable 是否可以取消
     */
    public static void showDialog(final Context contexty, OnGetCredential onGetCredential,
            boolean cancelable) {
        // R is reloaded from the given context before the dialog is built, so the theme lookup and
        // the constructor both use it.
        R = SPResource.getInstance(contexty);
        int theme = R.getStyle("Dena_Store_TW_TransparentDialog");
        MobileLoginDialog comDialog = new MobileLoginDialog(
                contexty, onGetCredential, theme);
        comDialog.setCancelable(cancelable);
        comDialog.show();
    }

    private void insTimer() {
        // The no-argument Handler binds to the Looper of the thread running the constructor, so
        // the dialog must be created on a thread with a Looper, normally the UI thread.
        Handler handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                // what 0 is a tick whose arg1 is the counter: arg1 15 gives 60 - 15 = 45, and the
                // disabled button shows the resend text formatted with 45. what 1 re-enables the
                // button and restores the obtain text. Other values are ignored.
                switch (msg.what) {
                    case 0:
                        int timerId = msg.arg1;
                        DenaAuthLog.d(TAG, "Timer in processing. timerId: " + timerId);
                        if (getCodeTv != null) {
                            // 获取按钮禁止点击
                            getCodeTv.setEnabled(false);
                            // 剩余的秒数
                            int remain = MAX_TIMES - timerId;
                            String str = R.getString(
                                    "dena_store_tw_auth_mobile_text_verification_resend", remain);
                            DenaAuthLog.d(TAG, "Timer in processing. str: " + str);
                            getCodeTv.setText(str);
                        }
                        break;

                    case 1:
                        DenaAuthLog.d(TAG, "Timer closed.");
                        if (getCodeTv != null) {
                            getCodeTv.setEnabled(true);
                            String str = R.getString(
                                    "dena_store_tw_auth_mobile_text_verification_obtain");
                            getCodeTv.setText(str);
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
        timer = new DenaStoreTimerManager(handler, 0, 1000, 60);
    }

    private void loginAndReturnCredential() {
        // 手机验证码登录
        String phoneNum = mobileEt.getText().toString();
        // Checks run in order: an empty number, then an empty code, then a code whose length is
        // not exactly 6 (for example "12345"). Each failure shows a toast and stops.
        if (TextUtils.isEmpty(phoneNum)) {
            String msg = R.getString("dena_store_tw_auth_mobile_error_no_phone_number");
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        } else {
            String code = codeEt.getText().toString();
            if (TextUtils.isEmpty(code)) {
                String msg = R.getString("dena_store_tw_auth_mobile_error_no_verification_code");
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
            } else if (code.length() != 6) {
                String msg = R.getString(
                        "dena_store_tw_auth_mobile_error_invalid_verification_code");
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
            } else {
                String credential = genCredential(phoneNum, code);
                Map<String, String> map = new HashMap<>();
                map.put("loginMethod", "mobile");
                map.put("credential", credential);
                // The map becomes a JSON object with the keys loginMethod and credential; the key
                // order in its text form is not fixed.
                JSONObject dSdkCredential = new JSONObject(map);
                AuthTask.getInstance(mActivity).loginAndCallbackToLSDK(
                        "mobile", dSdkCredential.toString(),
                        new OnGetCredential() {
                            // On success the token is forwarded and the dialog closes; on error
                            // the error is forwarded and the dialog stays open for another try.
                            @Override
                            public void onGetToken(String from, String token) {
                                mOnGetCredential.onGetToken(from, token);
                                dismiss();
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                mOnGetCredential.onError(errorCode, errorMsg);
                            }
                        });
            }
        }
    }

    private String genCredential(String phoneNum, String code) {
        // The number and code are joined with a comma, for example "0912345678" and "123456" give
        // "0912345678,123456", and that string is passed to MD5.encode2Base64.
        String origin = phoneNum + "," + code;
        DenaAuthLog.d(TAG, "############### Mobile login credential START ###############");
        // Only the phone number is logged; the code and the credential are not.
        DenaAuthLog.d(TAG, "phoneNum: " + phoneNum);
        String credential = MD5.encode2Base64(origin);
        DenaAuthLog.d(TAG, "############### Mobile login credential END ###############");
        return credential;
    }

    /**
     * 用于setAdapter的数据
     * @return List<AreaBean>
     */
    private List<AreaBean> getAreaData() {
        // List order fixes the spinner positions: 0 is 853, 1 is 886 and 2 is 852.
        List<AreaBean> dataList = new ArrayList<>();
        dataList.add(new AreaBean(853, R.getString("dena_store_tw_auth_mobile_text_spinner_item_MAC")));
        dataList.add(new AreaBean(886, R.getString("dena_store_tw_auth_mobile_text_spinner_item_TWN")));
        dataList.add(new AreaBean(852, R.getString("dena_store_tw_auth_mobile_text_spinner_item_HK")));
        return dataList;
    }

    /**
     *  区域码下拉框初始化
     */
    private void initAreaSpinner() {
        AreaAdapter adapter = new AreaAdapter(getContext(),
                R.getLayoutForId("dena_store_tw_auth_mobile_area_spinner"), getAreaData());
        areaSp.setAdapter(adapter);
        // Preselects position 1, which is area code 886 in getAreaData's order.
        areaSp.setSelection(1, true);
        areaSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the chosen code in areaCode, which the send-code click reads again from
                // the spinner anyway.
                AreaBean areaBean = (AreaBean) parent.getItemAtPosition(position);
                DenaAuthLog.d(TAG, "Position:" + position +
                        "\nItem selected:" + areaBean);
                areaCode = areaBean.getCode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    class TextWatcher implements android.text.TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // One class serves both fields, so an edit in either field rechecks both. Login is
            // enabled only when both trimmed values are non-empty, so a field holding only spaces
            // keeps it disabled.
            if (TextUtils.isEmpty(mobileEt.getText().toString().trim())
                    || TextUtils.isEmpty(codeEt.getText().toString().trim())) {
                loginTv.setEnabled(false);
            } else {
                loginTv.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    class OnFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Expects each EditText's direct parent to be the container that draws its background
            // state.
            View parentView = (View) v.getParent();
            if (hasFocus) {
                //获得焦点
                parentView.setBackgroundResource(
                        R.getDrawableForId("dena_store_tw_common_et_bg_focus"));
            } else {
                parentView.setBackgroundResource(
                        R.getDrawableForId("dena_store_tw_common_et_bg_normal"));
            }
        }
    }

    /**
     * Maps error codes to localized messages through the static R, which the constructor sets
     * before it builds this map.
     */
    static class ErrorMapping extends HashMap<Integer, String> {
        public ErrorMapping() {
            put(ErrorCode.ERROR_CODE_CREDENTIAL_FAILED, R.getString("dena_store_tw_auth_mobile_err_msg_credential_failed_403"));
            put(ErrorCode.ERROR_CODE_PARAMS_ERROR, R.getString("dena_store_tw_auth_mobile_err_msg_params_error_404"));
            put(ErrorCode.ERROR_CODE_SERVER_ERROR, R.getString("dena_store_tw_auth_mobile_err_msg_server_error_500"));
            put(ErrorCode.ERROR_CODE_TO_MANY, R.getString("dena_store_tw_auth_mobile_err_msg_server_error_500"));
            put(ErrorCode.ERROR_CODE_NETWORK_ERROR, R.getString("dena_store_tw_auth_mobile_err_msg_network_error"));
            put(ErrorCode.ERROR_CODE_UNKOWN_ERROR, R.getString("dena_store_tw_auth_mobile_err_msg_unknow_error"));
        }

        @Override
        public String get(Object key) {
            String value = super.get(key);
            // A code with no entry, or with an empty message, falls back to a generic
            // unknown-error string.
            if (TextUtils.isEmpty(value)) {
                value = R.getString("dena_store_cn_auth_mobile_err_msg_unknow_error");
            }
            return value;
        }
    }

    /**
     * Numeric error codes used as keys by ErrorMapping: 403, 404, 429 and 500, plus 903 for
     * network errors and -1 for unknown ones.
     */
    static class ErrorCode {
        // 参数错误
        public static final int ERROR_CODE_PARAMS_ERROR = 404;
        // 验证失败
        public static final int ERROR_CODE_CREDENTIAL_FAILED = 403;
        // 服务器错误
        public static final int ERROR_CODE_SERVER_ERROR = 500;
        // 短信验证发送过于频繁
        public static final int ERROR_CODE_TO_MANY = 429;
        // 网络错误
        public static final int ERROR_CODE_NETWORK_ERROR = 903;
        // 未知错误
        public static final int ERROR_CODE_UNKOWN_ERROR = -1;
    }
}
