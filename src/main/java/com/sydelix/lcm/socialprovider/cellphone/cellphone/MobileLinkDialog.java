/*
 * Shows a dialog that collects an area code, a phone number and an SMS verification code, and
 * passes them to an OnGetSocialAccount callback. showDialog must load the shared resource helper R
 * before the constructor runs. The constructor asks for SMS read permission; when it is granted,
 * it registers a SmsContent observer, and it then builds the countdown timer and the views.
 * Requesting a code posts the area-prefixed number to a URL found by reflection and starts a
 * countdown whose handler relabels the code button on each tick. SmsContent writes a code it
 * recognises back through the static setCode into the static codeEt, so only the most recently
 * built dialog receives it. dismiss unregisters the observer and closes the timer.
 */
package com.sydelix.lcm.socialprovider.cellphone.cellphone;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.sydelix.lcm.permission.PermissionUtils;
import com.sydelix.lcm.permission.async.Callback;
import com.sydelix.lcm.socialprovider.cellphone.CellphoneSocialProvider;
import com.sydelix.lcm.socialprovider.cellphone.MobileUtil;
import com.sydelix.lcm.socialprovider.cellphone.OnGetSocialAccount;
import com.sydelix.lcm.socialprovider.cellphone.SPLog;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.socialprovider.cellphone.http.VolleyManager;
import com.sydelix.lcm.common.NetworkUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定手机号码
 */
public class MobileLinkDialog extends Dialog {

    private final static String TAG = MobileLinkDialog.class.getSimpleName();

    //最大重发时间
    private final static int MAX_TIMES = 60;

    //默认不可点击屏幕外取消对话框
    private boolean caceledOnTouchOutside = false;
    private Activity mActivity;
    // 获取验证码按钮（计时器）
    private TextView getCodeTv;
    // 登陆
    private TextView loginTv;
    /**
     * Assigned in onCreate and used only to size the content view.
     */
    private RelativeLayout.LayoutParams params;

    private Spinner areaSp;

    private EditText mobileEt;
    /**
     * Static so that SmsContent can fill it through setCode without a dialog reference; each
     * initView overwrites it with the newest dialog's field.
     */
    private static EditText codeEt;
    private View dialogView;
    private LinearLayout backIv;

    // 短信监听器
    private SmsContent smsContent;
    // 倒计时器
    private CellphoneTimerManager timer;
    // 区号
    private int areaCode;

    /**
     * Every resource lookup here goes through this, including those in the constructor, so
     * showDialog has to assign it before a dialog is built.
     */
    private static SPResource R;

    private OnGetSocialAccount mOnGetSocialAccount;

    /**
     * Pixel size of the content view, applied in onCreate. The first constructor reads it from
     * dimension resources and the second constructor replaces it.
     */
    private int DIALOG_WIDTH;
    private int DIALOG_HEIGHT;

    /**
     * Replaced as a whole each time getApplicationRegion parses the raw app info.
     */
    private Map<String,String> appInfo = new HashMap<>();
    /**
     * When the app region equals this value, getAreaData leaves out index 0 of the area arrays.
     */
    private static final String REGION_AP = "ap";

    /**
     * @param activity 当前的 Activity
     * @param onGetSocialAccount 回调
     * @param style
     */
    public MobileLinkDialog(final Activity activity, OnGetSocialAccount onGetSocialAccount, int style) {
        super(activity, style);
        mActivity = activity;
        mOnGetSocialAccount = onGetSocialAccount;

        DIALOG_WIDTH = getContext().getResources().getDimensionPixelSize(R.getDimenId("socials_mobile_bind_dialog_width"));
        DIALOG_HEIGHT = getContext().getResources().getDimensionPixelSize(R.getDimenId("socials_mobile_bind_dialog_height"));

        setCanceledOnTouchOutside(caceledOnTouchOutside);

        // The permission result may arrive later, so smsContent can stay null, and dismiss checks
        // for that. The observer is created and registered only when the result is true.
        PermissionUtils.hasReadSMSPermission(mActivity).start(new Callback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                SPLog.d(TAG, "has READ_SMS permission:" + result);
                if(result) {
                    smsContent = new SmsContent(new Handler(), mActivity);
                    smsContent.register();
                }
            }

            @Override
            public void onError(Exception e) {
                SPLog.i(TAG, e.getMessage(), e);
                smsContent = null;
            }
        });

        // The timer is built before initView assigns getCodeTv, which is why its handler
        // null-checks the button.
        insTimer();
        initView();
    }

    public MobileLinkDialog(final Activity activity, String themeResId, OnGetSocialAccount onGetSocialAccount
    , int width
    , int height
    , int style) {
        // The size fields are overwritten after delegation; onCreate reads them later at show
        // time, so the given width and height win.
        this(activity, onGetSocialAccount, style);
        DIALOG_WIDTH = width;
        DIALOG_HEIGHT = height;
    }
    private String getApplicationRegion() {
        // Returns the "region" value from the raw app info JSON, or "" when the key is absent or
        // the JSON is malformed, since the parser then yields an empty map.
        String appInfos = MobileUtil.getAppInfoFromRaw(mActivity);
        SPLog.d(TAG,"appInfo: " + appInfos );
        appInfo = jsonString2HashMap(appInfos);
        return appInfo.get("region") == null ? "" : appInfo.get("region");
    }

    /**
     * 获取区域号
     *
     * @return areaCode
     */
    private int getAreaCode() {
        // Strips every non-digit from the selected item's text: an item text of "+852" becomes
        // "852" and returns 852, and "0086" returns 86 because leading zeros are lost in the int.
        String areaCodeStr = areaSp.getSelectedItem().toString().trim();
        SPLog.d(TAG,"areaCodeStr: " + areaCodeStr );
        if (areaCodeStr != null) {
            areaCodeStr = areaCodeStr.replaceAll("[^0-9]", "").trim();
        } else {
            areaCodeStr = "";
        }
        return Integer.valueOf(areaCodeStr);
    }

    /**
     * 获取区域码的list集合
     *
     * @return list
     */
    private List<AreaBean> getAreaData() {
        // Pairs the code and text resource arrays by index, so the text array needs at least as
        // many entries as the code array. If either array is null, the list is empty.
        List<AreaBean> list = new ArrayList<>();

        int[] arrayCode = R.getIntArray("social_provider_cellphone_area_code");
        String[] areaText = R.getStringArray("social_provider_cellPhone_area_text");
        if (arrayCode != null && areaText != null) {
            int len = arrayCode.length;
            String region = getApplicationRegion();

            if( REGION_AP.equals(region) ) {
                // Starts at 1, so the first code/text pair is not offered in this region.
                for (int i = 1; i < len; i++) {
                    list.add(new AreaBean(arrayCode[i], areaText[i]));
                }
            }else {
                for (int i = 0; i < len; i++) {
                    list.add(new AreaBean(arrayCode[i], areaText[i]));
                }
            }
        }
        return list;
    }

    /**
     * 初始化区域号 spinner
     */
    private void initAreaSpinner() {
        AreaAdapter areaAdapter = new AreaAdapter(mActivity, R.getLayoutForId("social_provider_cellphone_area_spinner"), getAreaData());

        areaSp.setAdapter(areaAdapter);
        SPLog.d(TAG,"setAdapter success"+getAreaData().get(0).getCode());
        // Index 0 of the list is selected first. In the "ap" region that is the second resource
        // entry.
        areaSp.setSelection(0, true);
        areaSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaBean selectArea = (AreaBean) parent.getItemAtPosition(position);
                SPLog.d(TAG, "Position:" + position + "\nItem selected:" + selectArea);
                // Both click handlers read the spinner again through getAreaCode, so this value is
                // replaced before any code is sent.
                areaCode = selectArea.getCode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void initView() {
        // Each id is looked up inside the inflated layout, not the dialog window, because
        // setContentView only happens later in onCreate.
        dialogView = R.getLayoutForView("social_provider_cellphone_mobile_bind_layout");
        //返回
        backIv = (LinearLayout) dialogView.findViewById(R.getId("dena_store_cn_auth_mobile_id_back_iv"));
        //获取验证码
        getCodeTv = (TextView) dialogView.findViewById(R.getId("dena_store_cn_auth_mobile_id_verification_obtain_tv"));
        //登陆Button
        loginTv = (TextView) dialogView.findViewById(R.getId("dena_store_cn_auth_mobile_id_login_tv"));
        //手机号码
        mobileEt = (EditText) dialogView.findViewById(R.getId("dena_store_cn_auth_mobile_id_mobile_et"));
        //验证码
        codeEt = (EditText) dialogView.findViewById(R.getId("dena_store_cn_auth_mobile_id_verification_et"));
        //区域号
        areaSp = (Spinner) dialogView.findViewById(R.getId("dena_store_cn_auth_mobile_id_area_sp"));

        // Runs after every view field is set, because both calls use those fields.
        initAreaSpinner();
        setClickListener();
    }

    private void insTimer() {
        timer = new CellphoneTimerManager(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // what 0 is a running tick whose arg1 counts elapsed ticks, and what 1 means the
                // countdown ended.
                switch (msg.what) {
                    // 计时中
                    case 0:
                        int timerId = msg.arg1;
                        SPLog.d(TAG, "Timer in processing. timerId: " + timerId);
                        if (getCodeTv != null) {
                            getCodeTv.setEnabled(false);

                            // The remaining count is MAX_TIMES minus the elapsed ticks: with arg1
                            // = 15 the resend label is formatted with 45.
                            String resendStr = R.getString("social_provider_cellphone_text_verification_resend", (MAX_TIMES - timerId));
                            getCodeTv.setText(resendStr);
                        }
                        break;
                    // 计时结束
                    case 1:
                        SPLog.d(TAG, "Timer closed.");
                        if (getCodeTv != null) {
                            // Enabling the button again after the final message is what allows a
                            // new code request.
                            getCodeTv.setEnabled(true);

                            String obtainStr = R.getString("social_provider_cellphone_text_verification_obtain");
                            getCodeTv.setText(obtainStr);
                        }
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        }, 0, 1000, MAX_TIMES);
    }

    /**
     * A numeric or nested JSON value is stored in its string form. On malformed JSON, the entries
     * read so far are returned, which can be an empty map.
     */
    public static HashMap<String, String> jsonString2HashMap(final String json) {
        HashMap<String, String> item = new HashMap<String, String>();
        try {
            // Text that is not a JSON object throws here, and the map is returned as filled so
            // far.
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = String.valueOf(it.next());
                String value = jsonObject.getString(key);
                item.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    private void setClickListener() {
        //返回方法
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss is overridden, so this also unregisters the SMS observer and closes the
                // timer.
                dismiss();
                SPLog.d(TAG, "Back to LoginMethodPickerDialog");
            }
        });
        //监听验证码和手机号码的  焦点
        codeEt.setOnFocusChangeListener(new OnFocusChangeListener());
        mobileEt.setOnFocusChangeListener(new OnFocusChangeListener());
        //验证码
        codeEt.addTextChangedListener(new TextWatcher());
        mobileEt.addTextChangedListener(new TextWatcher());
        //发送验证码
        getCodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNum = mobileEt.getText().toString().trim();
                SPLog.d(TAG, "phoneNum: " + phoneNum);

                // An invalid number marks its container with the error background and shows a
                // toast. No request is sent and the timer is not started.
                if (!MobileUtil.validatePhoneNumber(phoneNum)) {
                    String errorMsg = R.getString("social_provider_cellphone_error_no_phone_number");
                    ((View) mobileEt.getParent()).setBackgroundResource(R.getDrawableForId("social_provider_cellphone_mobile_bind_et_bg_error"));

                    MobileUtil.showLongToast(mActivity, errorMsg);
                } else {
                    areaCode = getAreaCode();
                    // Clears a previous error background, choosing the focused or normal style to
                    // match the field's current focus.
                    if (!mobileEt.isFocused()) {
                        ((View) mobileEt.getParent()).setBackgroundResource(R.getDrawableForId("social_provider_cellphone_mobile_bind_et_bg_normal"));
                    } else {
                        ((View) mobileEt.getParent()).setBackgroundResource(R.getDrawableForId("social_provider_cellphone_mobile_bind_et_bg_focus"));
                    }
                    sendVerificationCode(timer, mActivity, phoneNum, areaCode);
                }
            }
        });

        loginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, nothing is validated and only a short toast is shown.
                if( NetworkUtils.getInstance(mActivity).isOnline()) {
                    JSONObject info = new JSONObject();
                    String code = codeEt.getText().toString();
                    String phoneNum = mobileEt.getText().toString();
                    // The last code SmsContent pulled from an incoming SMS, or "" if none has been
                    // read.
                    String expiredCode = SmsContent.getVerifyCode();

                    SPLog.d(TAG, "code:" + code);
                    SPLog.d(TAG, "expiredCode:" + expiredCode);
                    SPLog.d(TAG, "phoneNum:" + getAreaCode() + phoneNum);

                    // If the code is empty, the number is empty or the number fails validation,
                    // the message depends on whether the typed code equals the last SMS code. A
                    // match reports PARAM_ERROR to the callback; otherwise only a toast appears.
                    // In both cases the dialog stays open.
                    if (TextUtils.isEmpty(code) || TextUtils.isEmpty(phoneNum) || !MobileUtil.validatePhoneNumber(phoneNum)) {
                        if (code.equals(expiredCode)) {
                            MobileUtil.showLongToast(mActivity, R.getString("social_provider_cellphone_error_link"));
                            mOnGetSocialAccount.onGetSocialAccountError(CellphoneSocialProvider.ErrorCode.PARAM_ERROR, R.getString("social_provider_cellphone_error_link"));
                        } else {
                            String errorMsg = R.getString("social_provider_cellphone_error_wrong_verification_code");
                            Toast.makeText(mActivity, errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        //登陆系统
                        try {
                            // userId joins the area code digits and the raw number text, e.g. 86
                            // and "5551234" give "865551234".
                            info.put("userId", getAreaCode() +phoneNum );
                            info.put("phone_verify_code",code);
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                            mOnGetSocialAccount.onGetSocialAccountError(CellphoneSocialProvider.ErrorCode.PARAM_ERROR, "something wrong with code or phoneNum.");
                        }
                        // Success hands the info object to the callback and then closes the
                        // dialog, which stops the timer and the observer.
                        mOnGetSocialAccount.onGetSocialAccountSuccess(info);
                        dismiss();
                    }
                } else {
                    MobileUtil.showShortToast(mActivity, R.getString("social_provider_cellphone_error_without_net") );
                }
            }
        });

    }

    /**
     * 焦点监听器
     */
    class OnFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The background is drawn on the field's parent container, not on the EditText itself.
            final View view = (View) v.getParent();

            if (!hasFocus) {
                view.setBackgroundResource(R.getDrawableForId("social_provider_cellphone_mobile_bind_et_bg_normal"));
            } else {
                view.setBackgroundResource(R.getDrawableForId("social_provider_cellphone_mobile_bind_et_bg_focus"));
            }
        }
    }

    /**
     * EditText 输入监听器
     */

    class TextWatcher implements android.text.TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Ignores which field fired and checks both fields each time, so either order of
            // typing gives the same result.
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

    /**
     * 设置验证码
     *
     * @param code code
     */
    public static void setCode(String code) {
        // Null until the first dialog's initView runs, so a code that arrives earlier is dropped
        // here; SmsContent still keeps it in its own static field.
        if (codeEt != null) {
            codeEt.setText(code);
        }
    }

    public static void showDialog(Activity activity, OnGetSocialAccount onGetSocialAccount, boolean isCancel) {
        // Must come before the constructor, which reads dimensions and styles through R.
        R = SPResource.getInstance(activity);

        MobileLinkDialog linkDialog = new MobileLinkDialog(activity, onGetSocialAccount, R.getStyle("Cellphone_SocialProvider_TransparentDialog"));
        // Only the back key is affected; cancelling by a touch outside was already turned off in
        // the constructor.
        linkDialog.setCancelable(isCancel);
        linkDialog.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        SPLog.d(TAG, "Dismiss dialog");

        if(smsContent != null) {
            smsContent.unRegister();

        }
        timer.closeTimer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sizes the content to DIALOG_WIDTH by DIALOG_HEIGHT pixels.
        params = new RelativeLayout.LayoutParams(DIALOG_WIDTH, DIALOG_HEIGHT);
        setContentView(dialogView, params);

        // Walks up the window's view parents: the first parent is centred with wrap-content (-2)
        // frame params, and the parent two levels above it gets a transparent background.
        View symbol = (View) dialogView.getParent();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
        params.gravity = Gravity.CENTER;
        View symbol2 = null;
        if (symbol != null) {
            symbol.setLayoutParams(params);
            symbol2 = (View) symbol.getParent();
        }
        if (symbol2 != null) {
            View symbol3 = (View) symbol2.getParent();
            if (symbol3 != null) {
                symbol3.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * 向后台请求验证码
     *
     * @param activity    Context
     * @param phoneNumber phone number
     */
    public void sendVerificationCode(final CellphoneTimerManager timer, final Activity activity, String phoneNumber, int areaCode) {
        // The domain comes from a static getDomain method found by reflection. Any failure there
        // leaves the URL empty, and in that case only an error is logged.
        String VERIFICATION_CODE_URL = "";
        try {
            Class<?> apiConstant = Class.forName("com.sydelix.lcm.sdk.authorize.AuthApiConst");
            Method method = null;
            if (apiConstant != null) {
                method = apiConstant.getMethod("getDomain");
                VERIFICATION_CODE_URL = method.invoke(null).toString() + "/auth/phone/code";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SPLog.d(TAG, "send verification code url: " + VERIFICATION_CODE_URL);

        Map<String, String> params = new HashMap<String, String>();
        JSONObject sendObject;
        // The body is {"phoneNo": area code followed by number}, e.g. 852 and "5551234" give
        // "8525551234".
        params.put("phoneNo", areaCode + phoneNumber);
        sendObject = new JSONObject(params);
        // The countdown starts before the URL check, so the button is locked even when no request
        // goes out.
        timer.startTimer();

        if (TextUtils.isEmpty(VERIFICATION_CODE_URL)) {
            SPLog.e(TAG, "url cannot be null !");
        } else {
            LCMJsonObjectRequest postRequest = new LCMJsonObjectRequest(Request.Method.POST, VERIFICATION_CODE_URL, sendObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            SPLog.i(TAG, "CellPhone-SocialProvider sendVerificationCode success. response=" + response);

                            if (response != null) {
                                String code = response.optString("code");
                                response.optString("message");

                                // Only a "code" field equal to the string "200" counts as sent;
                                // any other value shows the unknown-code toast while the countdown
                                // keeps running.
                                if ("200".equals(code)) {
                                    // 验证码已发送到您的手机，请勿泄露！
                                    SPLog.d(TAG, "Send verify code success");

                                    String msg = R.getString("social_provider_cellphone_send_verify_msg_success");
                                    MobileUtil.showShortToast(mActivity, msg);
                                } else {
                                    SPLog.d(TAG, "Unknown code: " + code);
                                    // 未知错误
                                    String msg = R.getString("social_provider_cellphone_error_unknown_code");
                                    MobileUtil.showShortToast(mActivity, msg);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    SPLog.e(TAG, "CellPhone-SocialProvider sendVerificationCode error", error);
                    // Closing the timer on an error re-enables the button so the user can ask
                    // again at once.
                    timer.closeTimer();

                    String errorMsg = "";
                    if (NetworkUtils.getInstance(mActivity).isOnline()) {
                        NetworkResponse response = error.networkResponse;
                        // A VolleyError with no network response means no HTTP status came back,
                        // so the generic server-error text is used.
                        if (response == null) {
                            //请稍后重试
                            errorMsg = R.getString("social_provider_cellphone_error_server_error");
                            MobileUtil.showShortToast(mActivity, errorMsg);
                        } else {
                            int statusCode = response.statusCode;
                            // 409 maps to the resend-interval message, 500 to the send-failed
                            // message, and any other status to the generic server error.
                            switch (statusCode) {
                                case 409:
                                    errorMsg = R.getString("social_provider_cellphone_error_interval_not_reached"); // 发送时间间隔未到
                                    SPLog.d(TAG, "Interval not reached");
                                    MobileUtil.showShortToast(mActivity, errorMsg);
                                    break;
                                case 500:
                                    errorMsg = R.getString("social_provider_cellphone_error_send_verification_error"); // 验证码发送失败
                                    SPLog.d(TAG, "Send failed");
                                    MobileUtil.showShortToast(mActivity, errorMsg);
                                    break;
                                default:
                                    errorMsg = R.getString("social_provider_cellphone_error_server_error");
                                    SPLog.d(TAG, "Server error. statusCode: " + statusCode);
                                    MobileUtil.showShortToast(mActivity, errorMsg);
                                    break;
                            }
                        }
                    } else {
                        errorMsg = R.getString("social_provider_cellphone_error_without_net");
                        MobileUtil.showShortToast(mActivity, errorMsg);
                    }
                }
            });
            // The request runs asynchronously through the shared Volley queue, and both listeners
            // report back later.
            VolleyManager.getInstance(activity).onRunHttp(postRequest);
        }
    }
}
