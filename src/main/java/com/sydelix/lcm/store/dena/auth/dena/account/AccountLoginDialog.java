/*
 * Shows a password login dialog that checks the account and password fields, sends a credential to
 * AuthTask, and passes the resulting token to the caller's OnGetCredential. showDialog must run
 * first, because it sets the static SPResource R that the constructor's ErrorMapping, onCreate and
 * every view lookup depend on. onCreate inflates the layout, initView finds the views, and
 * initListener wires the listeners and fills the fields from stored history. Successful logins are
 * kept in SharedPreferences as one string of up to six "account _ password" entries, newest first.
 * That string feeds the drop-down account list, and entries can be removed from the list.
 */
package com.sydelix.lcm.store.dena.auth.dena.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.auth.dena.AuthTask;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuthLog;
import com.sydelix.lcm.store.dena.auth.dena.OnGetCredential;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.store.dena.auth.dena.common.MD5;
import com.sydelix.lcm.common.NetworkUtils;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;
import com.sydelix.lcm.store.dena.auth.dena.forgotpassword.ForgotPasswordDialog;
import com.sydelix.lcm.store.dena.auth.dena.ui.ProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Open it through showDialog rather than the constructor, so that R is set before ErrorMapping and
 * onCreate read resources through it.
 */
public class AccountLoginDialog extends Dialog {

    private static final String                 TAG                        =
                                                                               AccountLoginDialog.class.getSimpleName();
    /**
     * Separates whole entries in the stored history string. The split calls treat it as a regex,
     * which is fine because it has no regex metacharacters.
     */
    private static final String                 ACCOUNT_DIVIDER            = " , ";
    /**
     * Separates the account name from its password inside one entry, so "a _ 1" splits into "a"
     * and "1".
     */
    private static final String                 ACCOUNT_PASS_DIVIDER       = " _ ";
    private static final String                 PREFERENCES_NAME           = "LCM_A_TW_AUTH_preferences";
    private static final String                 PREFERENCES_KEY_ACCOUNT_HISTORY =
                                                                               "ACCOUNT_HISTORY";
    /**
     * Largest number of entries saveAccountHistory keeps. The oldest entries are dropped from the
     * end once a new one pushes the count past this.
     */
    private static final int                    ACCOUNT_HISTORY_SIZE       = 6;
    /**
     * Static resource lookup by name. It is assigned in showDialog and shared by every instance
     * and by the nested classes.
     */
    private static SPResource                  R;
    private Context                             mContext;
    private LinearLayout                        backLayout;
    private OnGetCredential                     onGetCredential;
    private EditText                            accountEditText;
    private ImageView                           accountListBtn;
    private View                                accountListLayout;
    private ListView                            accountListView;
    /**
     * In-memory copy of the history entries, in stored order. It backs the adapter and the
     * item-click handler, and is rebuilt by loadAccountHistory.
     */
    private List<String>                        mAccountList;
    private EditText                            passwordEditText;
    private Button                              loginButton;
    private TextView                            forgetPasswordTextView;
    private ErrorMapping                        errorMapping;
    private ProgressDialog                      progressDialog;
    /**
     * Tracks whether the drop-down is open, so the arrow button knows whether to show or hide it.
     */
    private boolean                             accountListShow;


    /**
     * Instantiates a new login dialog.
     */
    public AccountLoginDialog(Context context, OnGetCredential onGetCredential, int themeResId) {
        // ErrorMapping reads R in its constructor, so R must already be set here.
        super(context, themeResId);
        this.onGetCredential = onGetCredential;
        mContext = context;
        errorMapping = new ErrorMapping();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // The layout is looked up by name through R, not through a generated resource constant.
        View contentView = R.getLayoutForView("dena_store_tw_auth_account_login");

        int width = getContext().getResources().getDimensionPixelSize(R.getDimenId(
                "account_login_dialog_width"));
        int height = getContext().getResources().getDimensionPixelSize(R.getDimenId(
                "account_login_dialog_height"));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        // The content gets a fixed pixel size taken from the two dimension resources.
        setContentView(contentView, layoutParams);

        initView();
        
        // Makes the immediate parent wrap and centre the content. It then walks up two more levels
        // and clears the background of the content's third ancestor. Each step is guarded in case
        // the hierarchy is shallower.
        View view = (View) contentView.getParent();
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.gravity = Gravity.CENTER;
        if (view != null) {
            view.setLayoutParams(layoutParams2);
            view = (View) view.getParent();
        }
        if (view != null) {
            view = (View) view.getParent();
            if (view != null) {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // Listeners come after initView, because they need the views it finds.
        initListener();
    }


    private void initView() {

        backLayout = (LinearLayout) findViewById(R.getId("account_login_dialog_back"));

        // The history button and list start hidden. loadAccountHistory shows the button only when
        // more than one entry is stored.
        accountListShow = false;
        accountListBtn = (ImageView) findViewById(R.getId("account_login_dialog_account_history_btn"));
        accountListBtn.setVisibility(View.GONE);
        accountListLayout = findViewById(R.getId("account_login_dialog_account_list_layout"));
        accountListLayout.setVisibility(View.GONE);
        accountListView = (ListView) findViewById(R.getId("account_login_dialog_account_list_view"));
        accountEditText = (EditText) findViewById(R.getId("account_login_dialog_account_edit_text"));
        // 如果是onestore 则不提示 请输入手机号码
        String storeType = Utils.getStoreType(mContext);
        // The store type check ignores case, so any store type containing "onestore" in any case
        // gets the alternate hint.
        if (storeType != null && storeType.toUpperCase().contains("ONESTORE")) {
            accountEditText
                    .setHint(R.getString("dena_store_tw_auth_account_account_hint_no_phone"));
        } else {
            accountEditText.setHint(R.getString("dena_store_tw_auth_account_account_hint"));
        }
        passwordEditText = (EditText) findViewById(R.getId("account_login_dialog_password_edit_text"));
        loginButton = (Button) findViewById(R.getId("account_login_dialog_login_button"));
        forgetPasswordTextView = (TextView) findViewById(R.getId("account_login_dialog_forget_password_text_view"));
    }

    /**
     * Reads the stored history into mAccountList and pre-fills both fields from the first, most
     * recent entry. An empty stored string leaves an empty list and a hidden button.
     */
    private void loadAccountHistory() {
        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String accountStr = sp.getString(PREFERENCES_KEY_ACCOUNT_HISTORY, "");
        if (accountStr.length() > 0) {
            String[] array = accountStr.split(ACCOUNT_DIVIDER);
            mAccountList = new ArrayList<String>(Arrays.asList(array));
            // Entry 0 is the newest login, because saveAccountHistory always inserts at the front.
            String[] arr = mAccountList.get(0).split(ACCOUNT_PASS_DIVIDER);
            accountEditText.setText(arr[0]);
            passwordEditText.setText(arr[1]);
            // The button is shown only with two or more entries, since a single entry is already
            // in the fields.
            accountListBtn.setVisibility(mAccountList.size() > 1 ? View.VISIBLE : View.GONE);

        } else {
            mAccountList = new ArrayList<String>();
            accountListBtn.setVisibility(View.GONE);
        }

    }

    /**
     * Writes the current mAccountList back to preferences after an item is deleted. A null or
     * empty list stores "", which loadAccountHistory then treats as no history.
     */
    private void saveAccountList() {
        String accountStr = "";
        if (mAccountList != null && !mAccountList.isEmpty()) {
            if (mAccountList.size() == 1) {
                accountStr = mAccountList.get(0);
            } else {
                accountStr = listToStr(mAccountList);
            }
        }
        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(PREFERENCES_KEY_ACCOUNT_HISTORY, accountStr).commit();
    }

    /**
     * Moves the just-used account to the front of the stored history, with its current password.
     * Example: stored "a _ 1 , b _ 2" and a login as b with 3 gives "b _ 3 , a _ 1".
     */
    private void saveAccountHistory() {
        String accountName = accountEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();

        String account = accountName + ACCOUNT_PASS_DIVIDER + password;

        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String accountStr = sp.getString(PREFERENCES_KEY_ACCOUNT_HISTORY, "");
        String newAccountStr = "";
        if (accountStr.length() > 0) {
            String[] array = accountStr.split(ACCOUNT_DIVIDER);
            LinkedList<String> linkedList = new LinkedList<String>(Arrays.asList(array));
            // Drops any older entry for the same name first, so each account appears only once.
            // The trailing divider stops "ab" from matching an entry for "abc".
            removeAccount(linkedList, accountName + ACCOUNT_PASS_DIVIDER);
            linkedList.addFirst(account);
            // Caps the history at ACCOUNT_HISTORY_SIZE. A seventh entry removes the oldest one at
            // the end.
            while (linkedList.size() > ACCOUNT_HISTORY_SIZE) {
                linkedList.removeLast();
            }
            newAccountStr = listToStr(linkedList);
        } else {
            newAccountStr = account;
        }

        sp.edit().putString(PREFERENCES_KEY_ACCOUNT_HISTORY, newAccountStr).commit();

    }

    /**
     * Removes only the first entry starting with the given prefix. The break ends the loop right
     * after the removal, so the iterator never advances over the changed list.
     */
    private void removeAccount(LinkedList<String> list, String account) {
        for (String str : list) {
            if (str.startsWith(account)) {
                list.remove(str);
                break;
            }
        }
    }

    /**
     * Joins entries with ACCOUNT_DIVIDER and no leading or trailing divider, so [x, y] becomes "x
     * , y".
     */
    private String listToStr(List<String> list) {
        StringBuilder sBuffer = new StringBuilder();
        int len = list.size();
        for (int i = 0; i < len; i++) {
            if (i == 0) {
                sBuffer.append(list.get(i));
            } else {
                sBuffer.append(ACCOUNT_DIVIDER).append(list.get(i));
            }
        }
        return sBuffer.toString();
    }

    /**
     * Closes the drop-down and turns the button's arrow down. Opening does the reverse.
     */
    private void hideAccountList() {
        accountListShow = false;
        accountListLayout.setVisibility(View.GONE);
        accountListBtn.setImageResource(R.getDrawableForId("dena_store_tw_auth_icon_down_arrow"));
    }

    private void showAccountList() {
        accountListShow = true;
        accountListLayout.setVisibility(View.VISIBLE);
        accountListBtn.setImageResource(R.getDrawableForId("dena_store_tw_auth_icon_up_arrow"));
    }

    /**
     * Besides wiring listeners, this loads the stored history, so the fields are filled once the
     * dialog is created.
     */
    private void initListener() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        // The watchers are attached before loadAccountHistory, so text set from history also runs
        // onTextChanged and enables the login button.
        accountEditText.addTextChangedListener(new TextWatcher());
        passwordEditText.addTextChangedListener(new TextWatcher());
        accountEditText.setOnFocusChangeListener(new OnFocusChangeListener());
        passwordEditText.setOnFocusChangeListener(new OnFocusChangeListener());
        // This must run before the adapter is set, because the adapter reads mAccountList for its
        // count and rows.
        loadAccountHistory();
        accountListView.setAdapter(new AccountListAdapter());
        accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mAccountList != null) {
                    // Fills both fields from the tapped entry. The position indexes mAccountList
                    // directly, because the adapter returns no items of its own.
                    String[] array = mAccountList.get(position).split(ACCOUNT_PASS_DIVIDER);
                    accountEditText.setText(array[0]);
                    passwordEditText.setText(array[1]);
                }
                hideAccountList();
            }
        });
        accountListBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button is disabled while the toggle runs, then enabled again.
                accountListBtn.setEnabled(false);
                if (accountListShow) {
                    hideAccountList();
                } else {
                    showAccountList();
                }
                accountListBtn.setEnabled(true);

            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty field shows a toast, marks that field's container with the error
                // background and stops. The account field is checked before the password.
                if (checkAccountEmpty()) {
                    Utils.showShortToast(getContext(), R
                            .getString("dena_store_tw_auth_account_account_empty"));
                    ((View) accountEditText.getParent())
                            .setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_error"));
                    return;
                } else if (checkPasswordEmpty()) {
                    Utils.showShortToast(getContext(), R
                            .getString("dena_store_tw_auth_account_password_empty"));
                    ((View) passwordEditText.getParent())
                            .setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_error"));
                    return;
                }
                
                // The progress dialog is created on first use and reused on later attempts.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getContext());
                }
                progressDialog.show();
                
                ((View) accountEditText.getParent())
                        .setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_normal"));
                ((View) passwordEditText.getParent())
                        .setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_normal"));
                // Locks both fields and the button until the callback arrives. Only onError
                // unlocks them; on success the dialog is dismissed instead.
                enableButton(false);
                Map<String, String> map = new HashMap<String, String>();
                map.put("loginMethod", "pwd");
                // The credential is itself a JSON string, so it is sent as an escaped string value
                // inside the outer object, not as a nested object.
                map.put("credential", genCredential());
                JSONObject loginJSON = new JSONObject(map);
                // The cast requires the dialog's context to be an Activity.
                AuthTask.getInstance((Activity) mContext).loginAndCallback("pwd",
                        loginJSON.toString(), new OnGetCredential() {
                            @Override
                            public void onGetToken(String extension, String token) {
                                // History is saved before it is reloaded, so mAccountList and the
                                // fields show the account just used at the front.
                                saveAccountHistory();
                                loadAccountHistory();
                                onGetCredential.onGetToken(extension, token);
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                dismiss();
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                DenaAuthLog.e(TAG, "errorCode:" + errorCode);
                                DenaAuthLog.e(TAG, "errorMsg:" + errorMsg);
                                // When the device is online, the toast shows the message mapped to
                                // the error code. When it is offline, the toast shows the
                                // no-network string instead, whatever the code.
                                if (NetworkUtils.getInstance(mContext).isOnline()) {
                                    Utils.showShortToast(mContext,
                                            errorMapping.get(Integer.valueOf(errorCode)));
                                } else {
                                    Utils.showShortToast(mContext, R
                                            .getString("dena_store_tw_common_error_without_net"));
                                }
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                // Unlocks the fields and button so the user can retry.
                                enableButton(true);
                            }
                        });
            }
        });

        // Opens ForgotPasswordDialog on top of this dialog; this dialog stays open.
        forgetPasswordTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DenaAuthLog.d(TAG, "forgot password.");
                ForgotPasswordDialog.showDialog(mContext);

            }
        });

    }

    /**
     * Toggles both input fields together with the login button.
     */
    private void enableButton(boolean enabled) {

        accountEditText.setEnabled(enabled);
        passwordEditText.setEnabled(enabled);
        loginButton.setEnabled(enabled);
    }

    /**
     * Show dialog.
     *
     * @param context
     *            the context
     * @param onGetCredential
     *            implement the method to get the token after user login
     */
    public static void showDialog(Context context, OnGetCredential onGetCredential) {

        // R must be assigned before the constructor runs, because ErrorMapping resolves its
        // strings through it.
        R = SPResource.getInstance(context);
        int theme = R.getStyle("Dena_Store_TW_TransparentDialog");
        // The dialog uses the style resolved by name, and setCancelable(true) lets Back dismiss
        // it.
        final AccountLoginDialog comDialog = new AccountLoginDialog(context, onGetCredential,
                theme);
        comDialog.setCancelable(true);
        comDialog.show();
    }


    /**
     * Check account empty.
     */
    public boolean checkAccountEmpty() {

        // Whitespace-only input counts as empty, because the text is trimmed first.
        return TextUtils.isEmpty(accountEditText.getText().toString().trim());
    }


    /**
     * Check password empty.
     */
    public boolean checkPasswordEmpty() {

        return TextUtils.isEmpty(passwordEditText.getText().toString().trim());
    }


    /**
     * Builds a JSON string holding the normalised account and the password. The password is passed
     * through MD5.encode2Base64 and then Uri.encode.
     */
    private String genCredential() {

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("account", getAccount());
        // The password is trimmed before encoding, matching the trimmed value that
        // saveAccountHistory stores.
        map.put("password",
                Uri.encode(MD5.encode2Base64(passwordEditText.getText().toString().trim())));

        JSONObject obj = new JSONObject(map);
        String credential = obj.toString();
        return credential;
    }

    /**
     * Strips certain leading digit prefixes from numeric accounts and certain "+" prefixes from
     * other accounts. Any input matching no rule is returned trimmed but otherwise unchanged, so
     * an email address passes through as typed.
     */
    private String getAccount() {
        String account = accountEditText.getText().toString().trim();
        // The numeric branch applies only when every character is a digit. Anything with "+" or
        // letters goes to the else branch.
        if (account.matches("\\d+")) {
            // This prefix is stripped at any length, and it is tested before the shorter "86"
            // rule. For example, "08612345678" becomes "12345678".
            if (account.startsWith("086")) {
                account = account.substring(3);
            } else if (account.length() >= 11 && account.startsWith("86")) {
                account = account.substring(2);
            } else if (account.startsWith("852") && account.length() == 11) {
                account = account.substring(3);
            } else if (account.startsWith("0852") && account.length() == 12) {
                account = account.substring(4);
            } else if (account.startsWith("00852") && account.length() == 13) {
                account = account.substring(5);
            } else if (account.startsWith("853") && account.length() == 11) {
                account = account.substring(3);
            } else if (account.startsWith("0853") && account.length() == 12) {
                account = account.substring(4);
            } else if (account.startsWith("00853") && account.length() == 13) {
                account = account.substring(5);
            } else if (account.startsWith("886") && account.length() == 13) {
                account = account.substring(3);
            } else if (account.startsWith("0886") && account.length() == 14) {
                account = account.substring(4);
            } else if (account.startsWith("00886") && account.length() == 15) {
                account = account.substring(5);
            }

        } else {
            // Like the numeric "086" rule, the "+086" and "+86" prefixes are stripped at any
            // length.
            if (account.startsWith("+086")) {
                account = account.substring(4);
            } else if (account.startsWith("+86")) {
                account = account.substring(3);
            } else if (account.startsWith("+852") && account.length() == 12) {
                account = account.substring(4);
            } else if (account.startsWith("+0852") && account.length() == 13) {
                account = account.substring(5);
            } else if (account.startsWith("+853") && account.length() == 12) {
                account = account.substring(4);
            } else if (account.startsWith("+0853") && account.length() == 13) {
                account = account.substring(5);
            } else if (account.startsWith("+886") && account.length() == 14) {
                account = account.substring(4);
            } else if (account.startsWith("+0886") && account.length() == 15) {
                account = account.substring(5);
            }
        }
        // The result goes into the credential only. The history stores the account as typed.
        return account;
    }

    static class ErrorCode {
        public static final int ERROR_CODE_UNKOWN_ERROR = -1;

        public static final int ERROR_CODE_NETWORK_ERROR = 903;

        public static final int ERROR_CODE_SERVER_ERROR = 500;

        public static final int ERROR_CODE_PARAMS_ERROR = 404;

        public static final int ERROR_CODE_TO_MANY = 429;

        public static final int ERROR_CODE_CREDENTIAL_FAILED = 403;
    }

    /**
     * Maps server error codes to user-facing strings. It reads R in its constructor, so it can
     * only be built after showDialog has set R.
     */
    static class ErrorMapping extends HashMap<Integer, String> {

        public ErrorMapping() {

            put(ErrorCode.ERROR_CODE_CREDENTIAL_FAILED, R.getString("dena_store_tw_auth_account_err_msg_credential_failed_403"));
            put(ErrorCode.ERROR_CODE_PARAMS_ERROR, R.getString("dena_store_tw_auth_account_err_msg_params_error_404"));
            put(ErrorCode.ERROR_CODE_SERVER_ERROR, R.getString("dena_store_tw_auth_account_err_msg_server_error_500"));
            // Code 429 reuses the same message as 500.
            put(ErrorCode.ERROR_CODE_TO_MANY, R.getString("dena_store_tw_auth_account_err_msg_server_error_500"));
            put(ErrorCode.ERROR_CODE_NETWORK_ERROR, R.getString("dena_store_tw_auth_account_err_msg_network_error"));
            put(ErrorCode.ERROR_CODE_UNKOWN_ERROR, R.getString("dena_store_tw_auth_account_err_msg_unknow_error"));
        }


        /**
         * Any code without a message, such as 401, falls back to the unknown-error string, so the
         * toast never gets null.
         */
        @Override
        public String get(Object key) {

            String value = super.get(key);
            if (TextUtils.isEmpty(value)) {
                value = R.getString("dena_store_tw_auth_account_err_msg_unknow_error");
            }
            return value;
        }
    }

    /**
     * Shows focus by swapping the background of the field's parent container. This also replaces
     * any error background set by the login button.
     */
    class OnFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            View parentView = ((View) v.getParent());
            if (hasFocus) {
                parentView.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_focus"));
            } else {
                parentView.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_normal"));
            }
        }

    }


    /**
     * Keeps the login button enabled only while both fields hold non-blank text. It is shared by
     * both fields, because it rechecks both on every change.
     */
    class TextWatcher implements android.text.TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }


        /**
         * Both fields are read here, not just s, so typing in either field takes the other into
         * account.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!TextUtils.isEmpty(accountEditText.getText().toString().trim())
                    && !TextUtils.isEmpty(passwordEditText.getText().toString().trim())) {
                loginButton.setEnabled(true);
            } else {
                loginButton.setEnabled(false);
            }
        }
    }

    /**
     * Backs the drop-down with mAccountList. Rows show only the account name, and each row's icon
     * deletes its entry.
     */
    private class AccountListAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return mAccountList != null ? mAccountList.size() : 0;
        }


        /**
         * No item or id is supplied. The click handler reads mAccountList by position instead.
         */
        @Override
        public Object getItem(int position) {

            return null;
        }


        @Override
        public long getItemId(int position) {

            return 0;
        }


        /**
         * Reuses recycled rows through a ViewHolder stored in the view tag. The delete listener is
         * replaced on every bind, so it always captures the current position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A new row is inflated only when no recycled view is passed in. Otherwise the cached
            // holder is reused.
            if (convertView == null) {
                convertView = R.getLayoutForView("dena_store_tw_auth_account_login_list_item");
                holder = new ViewHolder();
                holder.accountText = (TextView) convertView
                        .findViewById(R.getId("account_login_dialog_list_item_text"));
                holder.accountIcon = convertView
                        .findViewById(R.getId("account_login_dialog_list_item_icon"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (mAccountList != null) {
                // Only the part before the " _ " divider is shown, so passwords are not listed.
                holder.accountText.setText(mAccountList.get(position).split(ACCOUNT_PASS_DIVIDER)[0]);
                holder.accountIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Removes the entry from memory, writes it to preferences and refreshes
                        // the list. Once the list is empty, the drop-down and its button are
                        // hidden.
                        mAccountList.remove(position);
                        saveAccountList();
                        notifyDataSetChanged();
                        if (mAccountList.isEmpty()) {
                            hideAccountList();
                            accountListBtn.setVisibility(View.GONE);
                        }
                    }
                });
            }
            return convertView;
        }

        private class ViewHolder {

            TextView accountText;

            View     accountIcon;
        }
    }
}
