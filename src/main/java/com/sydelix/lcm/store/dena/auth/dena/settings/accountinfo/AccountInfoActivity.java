/*
 * Shows the signed-in account's profile screen. On creation it fetches the account as JSON with an
 * HTTP GET, and then initView fills the nickname, user id and safety level views. It also builds a
 * grid of function buttons from the returned itemList, or from five fixed entries when that list
 * is missing or empty. Each grid entry is routed by its "id" to a password, phone or email child
 * screen started for result, to a Facebook bind that posts credentials to the server, or to a
 * logout confirmation. The account is held in the static mUserInfo, which child results and a
 * successful bind replace through refreshUserInfo, rebuilding the grid and the safety level.
 * Logout uses the listener and activity that setOnLogoutListener stored in static fields.
 */
package com.sydelix.lcm.store.dena.auth.dena.settings.accountinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.sydelix.lcm.store.dena.auth.dena.DStoreError;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuthLog;
import com.sydelix.lcm.store.dena.auth.dena.OnLogoutListener;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.common.NetworkUtils;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;
import com.sydelix.lcm.store.dena.auth.dena.facebook.FacebookLoginUtility;
import com.sydelix.lcm.store.dena.auth.dena.http.VolleyManager;
import com.sydelix.lcm.store.dena.auth.dena.settings.SettingsApiConst;
import com.sydelix.lcm.store.dena.auth.dena.settings.UserInfo;
import com.sydelix.lcm.store.dena.auth.dena.settings.bindemail.BindEmailActivity;
import com.sydelix.lcm.store.dena.auth.dena.settings.bindemail.ModifyEmailActivity;
import com.sydelix.lcm.store.dena.auth.dena.settings.bindmobile.BindMobileActivity;
import com.sydelix.lcm.store.dena.auth.dena.settings.bindmobile.ModifyMobileActivity;
import com.sydelix.lcm.store.dena.auth.dena.settings.setpassword.ModifyPasswordActivity;
import com.sydelix.lcm.store.dena.auth.dena.settings.setpassword.SetPasswordActivity;
import com.sydelix.lcm.store.dena.auth.dena.ui.ProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoActivity extends Activity {

    private static final String TAG = AccountInfoActivity.class.getSimpleName();
    private SPResource R;
    /**
     * Request codes for the child screens. onActivityResult treats every code other than
     * REQ_BIND_FACEBOOK alike, reading a "userInfo" extra from the returned data.
     */
    private static final int REQ_SETTING_PASSWORD = 10000;
    private static final int REQ_MODIFY_PASSWORD = 10001;
    private static final int REQ_SETTING_MOBILE= 10002;
    private static final int REQ_MODIFY_MOBILE = 10003;
    private static final int REQ_SETTING_EMAIL = 10004;
    private static final int REQ_MOBIFY_EMAIL = 10005;
    /**
     * The request code that onActivityResult forwards to FacebookLoginUtility instead of reading a
     * "userInfo" extra.
     */
    private static final int REQ_BIND_FACEBOOK = 64206;
    /**
     * Bit of UserInfo.level that marks a Facebook account as already bound, while bit 1 marks a
     * password as set. For example, level 17 has both bits, so Facebook is bound and the password
     * screens open in modify mode.
     */
    private static final int FACEBOOK_MASK = 16;
    /**
     * Compared with DStoreError.getErrorCode() after a failed nickname change; on a match the
     * sensitive-words toast is shown and the field stays editable.
     */
    private static int SENSITIVE_WORDS_ERROR = 406;

    private ImageView closeIv;
    private EditText nickNameEt;
    private TextView accountUidTv, accountSLvTv;
    private ImageView safetyLvIv;
    /**
     * Set to this in onCreate and used as the Context inside anonymous callbacks, where this would
     * name the callback.
     */
    private AccountInfoActivity mActivity;
    private LinearLayout accountInfoLl;
    private GridView funcGv;
    /**
     * 後台下發遊戲所需的接口
     */
    private JSONArray itemListJsonArr;

    /**
     * 更新后台返回的itemList数据
     */
    List<Map<String, Object>> btnLst;
    /**
     * 登出时回调的接口
     */
    private static OnLogoutListener onLogoutListener;
    /**
     * 被回调 onLogoutListener 的代理 Activity
     */
    private static Activity dStroeActivity;
    /**
     * Created lazily by showDialog and reused; it covers the Facebook login and bind steps until
     * dismissDialog runs.
     */
    private ProgressDialog progressDialog;
    /**
     * Static, so the last account snapshot outlives this instance. refreshUserInfo replaces it,
     * and the grid handlers and adapter read it.
     */
    private static UserInfo mUserInfo;

    /**
     * Show UserInfo
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;
        // Assigned before setContentView because the layout, every view id and every string below
        // are fetched through it by name key.
        R = SPResource.getInstance(mActivity);
        setContentView(R.getLayoutForId("dena_store_tw_settings_account_info"));

        // close button
        closeIv = (ImageView) findViewById(R.getId("account_info_close"));
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Views other than the close button are found and wired only after the account request
        // succeeds. On error, or when the API URL is empty so that no request is sent, the screen
        // keeps its bare layout.
        getAccountInfoStr(mActivity, new onGetAccountInfo() {
            @Override
            public void onSuccess(JSONObject response) {
                initView(response);
            }

            @Override
            public void onError(DStoreError dError) {

            }
        });
    }

    /**
     * Init userInfo View
     *
     * @param userInfo  GetAccountInfo
     */
    private void initView(JSONObject userInfo) {

        DenaAuthLog.d(TAG, "initView userInfo=" + userInfo);
        // A null response skips all view setup and shows only a toast.
        if (userInfo != null) {
            funcGv = (GridView) findViewById(R.getId("account_fun_gridview"));
            nickNameEt = (EditText) findViewById(R.getId("account_info_nickname"));
            accountUidTv = (TextView) findViewById(R.getId("account_info_uid"));
            accountSLvTv = (TextView) findViewById(R.getId("account_info_safety_level_txt"));
            safetyLvIv = (ImageView) findViewById(R.getId("account_info_safety_level_image"));
            accountInfoLl = (LinearLayout) findViewById(R.getId("account_info_rootview"));

            /**
             * Modify nickName
             */
            accountInfoLl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DenaAuthLog.d(TAG, "accountInfoLl >> onClick");
                    if (nickNameEt.isFocusable()) {
                        modifyNickNameAndValidate(v);
                    }
                }
            });

            String nickName;
            // An empty or missing nickName leaves the field empty and shows a localized prompt
            // string as its hint.
            if (userInfo.has("nickName") && !"".equals((userInfo.optString("nickName")))){
                nickName = userInfo.optString("nickName");
            } else {
                nickName = "";
                nickNameEt.setHint(R.getString("settings_account_set_nickname"));
            }

            // optInt and optLong return 0 for missing keys, so a missing levelType falls to the
            // default branch of initLevelType.
            int levelType = userInfo.optInt("levelType");
            String email = userInfo.optString("email");
            String phoneNo = userInfo.optString("phoneNo");
            long accountUid = userInfo.optLong("userId");
            int level = userInfo.optInt("level");
            itemListJsonArr = userInfo.optJSONArray("itemList");
            DenaAuthLog.d(TAG, "initView userInfo  buttonList=" + itemListJsonArr);

            // This snapshot is what the grid click handler checks (level bits, phone, email) and
            // what the adapter receives.
            mUserInfo = new UserInfo(accountUid, nickName, phoneNo, email, level, levelType);

            nickNameEt.setText(mUserInfo.getNickname());
            nickNameEt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String nickNameEdit = nickNameEt.getText().toString();
                    // Each tap turns on focus, opens the keyboard and installs a new key listener
                    // in place of the previous one.
                    nickNameEt.setFocusable(true);
                    nickNameEt.setFocusableInTouchMode(true);
                    nickNameEt.requestFocus();
                    showSoftInput(nickNameEt);

                    nickNameEt.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Enter submits the nickname and consumes the key. Every other key
                            // returns false, so the EditText handles it normally.
                            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                modifyNickNameAndValidate(v);
                                return true;
                            }
                            return false;
                        }
                    });
                }
            });

            accountUidTv.setText(String.valueOf(mUserInfo.getUserId()));

            safetyLvIv.setVisibility(View.VISIBLE);
            // Drawable.setLevel passes levelType to the image, so a drawable that varies by level
            // shows the matching state. refreshUserInfo repeats this step after changes.
            safetyLvIv.getDrawable().setLevel(mUserInfo.getLevelType());

            // Must run after mUserInfo and funcGv are set, because initFuncList hands mUserInfo to
            // the adapter and sets it on funcGv.
            initLevelType(mUserInfo.getLevelType());
            initFuncList();

            /**
             * Function item click
             */
            funcGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The cast relies on initFuncList building each item as a HashMap with an "id"
                    // entry. Ids it does not know, including "" for a missing id, reach the
                    // default case and do nothing.
                    HashMap<String, Object> selectItem = (HashMap<String, Object>) parent.getItemAtPosition(position);
                    DenaAuthLog.d(TAG, "selectItem: " + selectItem.toString());
                    Intent i = new Intent();
                    String itemId = selectItem.get("id").toString();
                    Bundle bundle = new Bundle();
                    switch (itemId) {
                        case "password":
                            // Bit 1 of level means a password exists. For example, level 0 opens
                            // SetPasswordActivity, while level 1 or 17 opens
                            // ModifyPasswordActivity.
                            if ((mUserInfo.getLevel() & 1) == 0) {
                                i.setClass(AccountInfoActivity.this, SetPasswordActivity.class);
                                AccountInfoActivity.this.startActivityForResult(i, REQ_SETTING_PASSWORD);
                            } else {
                                i.setClass(AccountInfoActivity.this, ModifyPasswordActivity.class);
                                AccountInfoActivity.this.startActivityForResult(i, REQ_MODIFY_PASSWORD);
                            }
                            break;
                        case "phone":

                            // Phone binding needs a password first. Without the password bit the
                            // user is sent to set one, with a toast explaining why.
                            if ((mUserInfo.getLevel() & 1) == 0) {
                                i.setClass(AccountInfoActivity.this, SetPasswordActivity.class);
                                AccountInfoActivity.this.startActivityForResult(i, REQ_SETTING_PASSWORD);
                                Utils.showLongToast(AccountInfoActivity.this, R.getString("settings_account_setpassword_first"));
                            } else {
                                bundle.putString("phoneNumber", mUserInfo.getPhoneNo());
                                i.putExtras(bundle);
                                int reqCodeBindMobile = REQ_SETTING_MOBILE;

                                // TextUtils.isEmpty covers both null and "". A stored number opens
                                // the modify screen with REQ_MODIFY_MOBILE; otherwise the bind
                                // screen opens with REQ_SETTING_MOBILE.
                                if (!TextUtils.isEmpty(mUserInfo.getPhoneNo())) {
                                    i.setClass(AccountInfoActivity.this, ModifyMobileActivity.class);
                                    reqCodeBindMobile = REQ_MODIFY_MOBILE;
                                } else {
                                    i.setClass(AccountInfoActivity.this, BindMobileActivity.class);
                                }
                                AccountInfoActivity.this.startActivityForResult(i, reqCodeBindMobile);
                            }
                            break;
                        case "email":
                            // Same rule as the phone entry: a password is required before an email
                            // can be bound or changed.
                            if ((mUserInfo.getLevel() & 1) == 0) {
                                i.setClass(AccountInfoActivity.this, SetPasswordActivity.class);
                                AccountInfoActivity.this.startActivityForResult(i, REQ_SETTING_PASSWORD);
                                Utils.showLongToast(AccountInfoActivity.this, R.getString("settings_account_setpassword_first"));
                            } else {
                                bundle.putString("email", mUserInfo.getEmail());
                                i.putExtras(bundle);
                                int reqCode = REQ_SETTING_EMAIL;
                                // A non-empty email opens the modify screen with REQ_MOBIFY_EMAIL;
                                // an empty email keeps REQ_SETTING_EMAIL and opens the bind
                                // screen.
                                if (!"".equals(mUserInfo.getEmail()) && mUserInfo.getEmail() != null) {
                                    i.setClass(AccountInfoActivity.this, ModifyEmailActivity.class);
                                    reqCode = REQ_MOBIFY_EMAIL;
                                } else {
                                    i.setClass(AccountInfoActivity.this, BindEmailActivity.class);
                                }
                                AccountInfoActivity.this.startActivityForResult(i, reqCode);
                            }
                            break;
                        case "logout":
                            // The dialog is not cancelable, so back or an outside tap cannot
                            // dismiss it; only its two buttons close it.
                            AlertDialog.Builder builder = new AlertDialog.Builder(AccountInfoActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                            builder.setMessage(R.getString("settings_account_logout_warning"))
                                    .setCancelable(false)
                                    .setPositiveButton(R.getString("settings_account_logout_dialog_positive"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Uses the static activity and listener from
                                            // setOnLogoutListener, then closes this screen.
                                            Utils.logout(dStroeActivity, onLogoutListener);
                                            finish();
                                        }
                                    })
                                    .setNegativeButton(R.getString("settings_account_logout_dialog_Negative"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                            break;
                        case "facebook":
                            // For example, level 16 or 17 has the Facebook bit, so only a toast is
                            // shown and no login starts.
                            if ((mUserInfo.getLevel() & FACEBOOK_MASK) == FACEBOOK_MASK) {
                                Utils.showShortToast(AccountInfoActivity.this, R.getString("settings_account_info_has_binded_facebook"));
                            } else {
                                // The progress dialog stays up through login. onError and onCancel
                                // dismiss it here; on success bindFacebook dismisses it when the
                                // server answers.
                                showDialog();
                                FacebookLoginUtility.getInstance().login(AccountInfoActivity.this, new FacebookLoginUtility.FacebookLoginCallback() {
                                    @Override
                                    public void onSucess(JSONObject credential) {
                                        bindFacebook(credential);
                                    }

                                    @Override
                                    public void onError(String errMsg) {
                                        dismissDialog();
                                        // Offline shows a fixed message. Online with an empty
                                        // errMsg shows nothing.
                                        if (!NetworkUtils.getInstance(mActivity).isOnline()) {
                                            Utils.showShortToast(AccountInfoActivity.this, R.getString("settings_bind_facebook_without_net"));
                                        } else if (!TextUtils.isEmpty(errMsg)) {
                                            Utils.showShortToast(AccountInfoActivity.this, errMsg);
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                        dismissDialog();
                                        Utils.showShortToast(AccountInfoActivity.this, R.getString("settings_account_cancel_bind_facebook_msg"));
                                    }
                                });
                            }
                            break;
                        default:
                            break;
                    }
                }
            });

        } else {
            DenaAuthLog.e(TAG,"get account info null.");
            Utils.showLongToast(this, R.getString("settings_get_account_info_null"));
        }
    }

    /**
     * Validate NickName and Modify
     *
     * @param view
     */
    public void modifyNickNameAndValidate(View view) {
        // Only a zero-length string is rejected. Spaces count as characters, so a name of only
        // spaces is sent.
        String nickNameEdit = nickNameEt.getText().toString();
        DenaAuthLog.d(TAG, "nickNameEdit: " + nickNameEdit);

        if (nickNameEdit.length() == 0) {
            Utils.showLongToast(this, R.getString("settings_account_nickname_length_null_warning"));
        } else {
            hideSoftInput(view);
            modifyNickName(mActivity, nickNameEdit);
        }
    }

    /**
     * Hide SoftInput
     *
     * @param view
     */
    public void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only while the input method reports itself active, using the window
        // token of the view passed in.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Show SoftInput
     *
     * @param view
     */
    public void showSoftInput(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 1 is InputMethodManager.SHOW_IMPLICIT, so the keyboard opens as an implicit request
        // rather than a forced one.
        inputMethodManager.showSoftInput(view, 1);
    }

    /**
     * Init LevelType and LevelTxt
     */
    public void initLevelType(int levelType) {
        // levelType 1 to 4 selects the string and color keys ending in 0 to 3, so 3 uses the "_2"
        // pair. Any other value, including 0 from a missing field, sets the "_4" text with no
        // colored span.
        switch (levelType) {
            case 1:
                setLvTxtAndColor("settings_account_info_safety_level_txt_color_0","settings_account_info_safety_level_type_0");
                break;
            case 2:
                setLvTxtAndColor("settings_account_info_safety_level_txt_color_1","settings_account_info_safety_level_type_1");
                break;
            case 3:
                setLvTxtAndColor("settings_account_info_safety_level_txt_color_2","settings_account_info_safety_level_type_2");
                break;
            case 4:
                setLvTxtAndColor("settings_account_info_safety_level_txt_color_3","settings_account_info_safety_level_type_3");
                break;
            default:
                accountSLvTv.setText(R.getString("settings_account_info_safety_level_type_4"));
                break;
        }
    }

    /**
     * @param colorId  safety level text color
     */
    public void setLvTxtAndColor(String colorId,String lvTxtId){
        String lvStr = R.getString(lvTxtId);
        DenaAuthLog.d(TAG, "lvStr: " + lvStr);
        // The colored span runs from just after the first ':' to the end. For example, with
        // "Level: High" the index is 5 + 1 = 6, so " High" is colored. With no ':' the index is -1
        // + 1 = 0, so the whole string is colored.
        int lvStrLen = lvStr.length();
        int lvTxtIndex = lvStr.indexOf(":") + 1;
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(lvStr);
        // SPAN_EXCLUSIVE_INCLUSIVE makes text appended at the end take the color, while text
        // inserted at the start does not.
        stringBuilder.setSpan(new ForegroundColorSpan(R.getColorRes(colorId)), lvTxtIndex, lvStrLen, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        accountSLvTv.setText(stringBuilder);
    }

    /**
     * GridView Set Adapter
     */
    public void initFuncList() {
        // A new list on every call, so refreshUserInfo rebuilds the grid instead of adding
        // duplicate buttons.
        btnLst = new ArrayList<Map<String, Object>>();

        if (itemListJsonArr != null && itemListJsonArr.length() > 0) {
            for (int i = 0; i < itemListJsonArr.length(); i++) {
                try {
                    // getJSONObject throws when an element is not an object. That element is
                    // skipped and the loop goes on with the rest.
                    JSONObject jsonObj = itemListJsonArr.getJSONObject(i);
                    Map<String, Object> map = new HashMap<String, Object>();
                    String id = jsonObj.optString("id", "");
                    map.put("id", id);
                    map.put("icon", jsonObj.optString("iconUrl", ""));
                    // optInt gives 0 when "priority" is absent, so such items sort ahead of any
                    // with a positive priority.
                    map.put("priority", jsonObj.optInt("priority"));
                    map.put("comment", jsonObj.optString("comment", ""));
                    map.put("buttonName", jsonObj.optString("name", ""));
                    btnLst.add(map);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Sorts by ascending priority. For example, priorities 3 and 1 compare as 3 - 1 = 2,
            // so the priority-1 item comes first. Collections.sort is stable, so equal priorities
            // keep the server's order.
            Collections.sort(btnLst, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                    return ((int) lhs.get("priority") - (int) rhs.get("priority"));
                }
            });
        } else {
            initBaseFunc();
        }

        // A new adapter with the current mUserInfo is set each time, so the grid reflects the
        // latest account state.
        final FunGridViewAdapter adapter = new FunGridViewAdapter(this, btnLst, mUserInfo);
        funcGv.setAdapter(adapter);
    }

    /**
     * 初始化基础功能
     */
    public void initBaseFunc() {
        // Runs only when itemList is missing or empty. Each fallback entry holds only an "id" (no
        // icon, name, priority or comment), in the order password, phone, email, facebook, logout.
        DenaAuthLog.d(TAG, "No itemList data ~ initBaseFunc");
        Map<String, Object> funcMap = new HashMap<String, Object>();
        funcMap.put("id", "password");
        btnLst.add(funcMap);

        Map<String, Object> funcMap1 = new HashMap<String, Object>();
        funcMap1.put("id", "phone");
        btnLst.add(funcMap1);

        Map<String, Object> funcMap2 = new HashMap<String, Object>();
        funcMap2.put("id", "email");
        btnLst.add(funcMap2);

        Map<String, Object> funcMap3 = new HashMap<String, Object>();
        funcMap3.put("id", "facebook");
        btnLst.add(funcMap3);

        Map<String, Object> funcMap4 = new HashMap<String, Object>();
        funcMap4.put("id", "logout");
        btnLst.add(funcMap4);
    }

    /**
     * Get AccountInfo From Server
     * @param activity
     * @param listener
     */
    private void getAccountInfoStr(Activity activity, final onGetAccountInfo listener) {
        // An empty URL sends no request, and then neither listener callback is ever called.
        String getAccountInfoApi = SettingsApiConst.getAccountInfoApi(activity);

        DenaAuthLog.i(TAG,"get accountInfo request/url=" + getAccountInfoApi);

        if (!"".equals(getAccountInfoApi)) {
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.GET, getAccountInfoApi, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            DenaAuthLog.i(TAG,"get accountInfo success. response=" + response);
                            listener.onSuccess(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    DenaAuthLog.e(TAG,"get accountInfo error", e);
                    // The VolleyError is wrapped in a DStoreError before the listener gets it. The
                    // caller in onCreate does nothing with it.
                    DStoreError dError = new DStoreError(e, DStoreError.DErrorType.SETTINGS_SET_PWD_ERROR);
                    listener.onError(dError);
                }
            });
            VolleyManager.getInstance(mActivity).onRunHttp(request);
        }
    }

    /**
     * @param nickNameStr nick name
     * modify account nick name
     */
    private void modifyNickName(Activity activity, final String nickNameStr){
        String modifyNickNameApi = SettingsApiConst.modifyNickNameApi(activity);

        DenaAuthLog.i(TAG,"modify account nickname request/url=" + modifyNickNameApi);

        // The request body is a single field, {"nickName": value}.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("nickName", nickNameStr);

            if (!"".equals(modifyNickNameApi)) {
                LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, modifyNickNameApi, jsonObject,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                DenaAuthLog.i(TAG,"modify nickname success. response=" + response);
                                // On success the field shows the submitted value and loses focus,
                                // which ends edit mode until it is tapped again.
                                nickNameEt.setText(nickNameStr);
                                nickNameEt.setFocusable(false);
                                Utils.showShortToast(mActivity, R.getString("settings_account_nickname_modify_success"));
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        // Connectivity is checked first, so an offline failure shows the network
                        // message and leaves focusability unchanged.
                        if(!NetworkUtils.getInstance(mActivity).isOnline()){
                        	  Utils.showShortToast(mActivity, R.getString("dena_store_tw_common_error_without_net"));
                        }else{
                        	DenaAuthLog.e(TAG,"modify nickname error", e);
                            DStoreError dError = new DStoreError(e, DStoreError.DErrorType.SENSITIVE_WORDS_ERROR);
                            // A code equal to SENSITIVE_WORDS_ERROR keeps the field focusable so
                            // the user can retype. Any other failure also turns editing off.
                            if (dError.getErrorCode() == SENSITIVE_WORDS_ERROR) {
                            	Utils.showShortToast(mActivity, R.getString("settings_account_nickname_sensitive_words"));
                            } else {
                                Utils.showLongToast(mActivity, R.getString("settings_account_nickname_modify_fail_warning"));
                                nickNameEt.setFocusable(false);
                            }
                        	
                        }
                        
                    }
                });
                VolleyManager.getInstance(mActivity).onRunHttp(request);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        DenaAuthLog.d(TAG, "requestCode:" + requestCode);
        DenaAuthLog.d(TAG, "resultCode:" + resultCode);

        // The Facebook result is forwarded so FacebookLoginUtility can run the callback passed to
        // login in the grid handler.
        if (requestCode == REQ_BIND_FACEBOOK) {
            FacebookLoginUtility.getInstance().onActivityResult(requestCode, resultCode, data);
        } else if (data != null) {
            if(requestCode != REQ_BIND_FACEBOOK){
                // Child screens return the updated account as a Serializable "userInfo" extra. A
                // result with null data, such as a canceled child, changes nothing.
                Bundle extras = data.getExtras();
                UserInfo userInfo = (UserInfo) extras.getSerializable("userInfo");
                DenaAuthLog.d(TAG, "userInfo:" + userInfo.toString());
                refreshUserInfo(userInfo);
            }
        }
    }

    /**
     * Set the logout listener and the activity it is called back with
     *
     * @param listener
     * @param activity context
     */
    public static void setOnLogoutListener(Activity activity, OnLogoutListener listener) {
        // The static fields outlive this activity, and the logout button reads them. Call this
        // before the user can choose logout, or Utils.logout gets whatever was set last, which is
        // null if nothing was ever set.
        DenaAuthLog.d(TAG,"AccountInfoActivity: >> " + activity);
        onLogoutListener = listener;
        dStroeActivity = activity;
    }

    /**
     * 获取账户信息的回调
     */
    public interface onGetAccountInfo {
        void onSuccess(JSONObject response);

        void onError(DStoreError dError);
    }

    /**
     * Values of the "code" field in the bind-Facebook response body, which bindFacebook switches
     * on. Any other code, including 0 from a missing field, gets the generic failure message.
     */
    public static class ErrorCode {
        /** 成功  */
        public static final int ERROR_CODE_SUCCESS = 200;
        /** 无效的token */
        public static final int ERROR_CODE_TOKEN_INVALID = 402;
        /** facebookId 为NULL */
        public static final int ERROR_CODE_FACEBOOK_ID_EMPTY = 403;
        /** 用戶,不存在 */
        public static final int ERROR_CODE_ACCOUNT_NOT_EXIST = 404;
        /**  facebookId 已经被绑定  */
        public static final int ERROR_CODE_BINDED_OTHER_USER = 409;
        /**  绑定失败  */
        public static final int ERROR_CODE_BIND_FAIL = 500;

    }


    private void showDialog(){
        // The isShowing guard stops a second show when the dialog is already visible.
        if (progressDialog == null){
            progressDialog = new ProgressDialog(this);
        }
        if (!progressDialog.isShowing()){
            progressDialog.show();
        }
    }

    private void dismissDialog(){
        // The null check covers the case where showDialog was never called.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    private void bindFacebook(JSONObject credential){
        // The request body renames the credential's f_* fields to the server's facebook* keys.
        // optString yields "" for any missing field.
        String url = SettingsApiConst.getBindFacebookApi();
        Map<String, Object> map = new HashMap<>();
        map.put("facebookId", credential.optString("f_id"));
        map.put("facebookName", credential.optString("f_name"));
        map.put("facebookAccessToken", credential.optString("f_access_token"));
        map.put("facebookAccessExpire", credential.optString("f_access_expire"));

        JSONObject fbJson = new JSONObject(map);
        LCMJsonObjectRequest request = new LCMJsonObjectRequest(url, fbJson, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                dismissDialog();
                // The outcome is read from the body's "code" field, not from the HTTP status. The
                // error listener below handles transport failures.
                int status = jsonObject.optInt("code");
                switch (status) {
                    case ErrorCode.ERROR_CODE_SUCCESS:
                        // On success the server's nested "userInfo" object becomes the new
                        // snapshot, which refreshes the grid and the safety level.
                        JSONObject userObj = jsonObject.optJSONObject("userInfo");
                        UserInfo userInfo = new UserInfo(
                                userObj.optLong("userId"),
                                userObj.optString("nickName"),
                                userObj.optString("phoneNo"),
                                userObj.optString("email"),
                                userObj.optInt("level"),
                                userObj.optInt("levelType")
                        );
                        refreshUserInfo(userInfo);
                        Utils.showShortToast(AccountInfoActivity.this, R.getString("settings_account_success_bind_facebook_msg"));
                        break;
                    case ErrorCode.ERROR_CODE_TOKEN_INVALID:
                        Utils.showShortToast(AccountInfoActivity.this, R.getString("settings_bind_facebook_token_invalid"));
                        break;
                    case ErrorCode.ERROR_CODE_BIND_FAIL:
                        Utils.showShortToast(AccountInfoActivity.this, R.getString("settings_bind_facebook_fail"));
                        break;
                    case ErrorCode.ERROR_CODE_ACCOUNT_NOT_EXIST:
                        Utils.showShortToast(AccountInfoActivity.this, R.getString("settings_bind_facebook_user_ont_exist"));
                        break;
                    case ErrorCode.ERROR_CODE_FACEBOOK_ID_EMPTY:
                        Utils.showShortToast(AccountInfoActivity.this, R.getString("settings_bind_facebook_id_empty"));
                        break;
                    case ErrorCode.ERROR_CODE_BINDED_OTHER_USER:
                        Utils.showShortToast(AccountInfoActivity.this, R.getString("settings_bind_facebook_id_binded_other"));
                        break;
                    default:
                        Utils.showShortToast(AccountInfoActivity.this, R.getString("settings_bind_facebook_fail"));
                        break;
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissDialog();
                // Shows the message taken from the VolleyError, or a generic network error text
                // when none could be taken.
                String errMsg = Utils.getErrorMsgFromVolleyError(volleyError);
                if(TextUtils.isEmpty(errMsg)){
                    errMsg = R.getString("dena_store_tw_auth_account_err_msg_network_error");
                }
                Utils.showShortToast(AccountInfoActivity.this, errMsg);
            }
        });

        VolleyManager.getInstance(this).onRunHttp(request);
    }

    /**
     * Called from onActivityResult and bindFacebook, after initView has found the views. mUserInfo
     * is set first because initFuncList passes it to the new adapter.
     */
    private void refreshUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
        initFuncList();
        initLevelType(userInfo.getLevelType());

        // Updates the safety image level to match the new levelType, as initView does on first
        // load.
        safetyLvIv.getDrawable().setLevel(mUserInfo.getLevelType());
    }
}
