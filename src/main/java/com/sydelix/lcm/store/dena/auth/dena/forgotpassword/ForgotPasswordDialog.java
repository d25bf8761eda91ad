/*
 * Shows a modal form that resets a password from an email or phone account, a verification code
 * and a new password typed twice. The static showDialog sets the shared resource helper R before
 * the constructor runs, because the constructor's ErrorMapping and every later lookup read it.
 * onCreate sizes the layout, reads the store type, builds the countdown timer, binds the views and
 * then attaches listeners. The code-request label asks AuthTask for a code and the timer relabels
 * it each tick. Submit validates the fields, signs the request and posts it, with a callback that
 * either closes the dialog or marks the failing fields.
 */
package com.sydelix.lcm.store.dena.auth.dena.forgotpassword;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.auth.dena.AuthTask;
import com.sydelix.lcm.store.dena.auth.dena.DStoreError;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuthLog;
import com.sydelix.lcm.store.dena.auth.dena.common.DenaStoreTimerManager;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.store.dena.auth.dena.common.MD5;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;
import com.sydelix.lcm.store.dena.auth.dena.ui.ProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForgotPasswordDialog extends Dialog {

	private Context mContext;
	private Activity mActivity;

	private LinearLayout backLayout;

	/**
	 * Static, and assigned only in showDialog, so a dialog constructed any other way finds it null
	 * when ErrorMapping's constructor reads it.
	 */
	private static SPResource R;
	/**
	 * Calling codes returned by getArea and prefixed to the stripped phone number on submit, e.g.
	 * 852 plus "12345678" gives "85212345678".
	 */
	private static final int AREA_HK = 852;
	private static final int AREA_MAC = 853;
	private static final int AREA_TW = 886;
	private static final int AREA_CN = 86;
	private static final String TAG = ForgotPasswordDialog.class.getSimpleName();

	private EditText accountEditText, newpasswordEditText, passwordagainEditText ;
	private Button submitButton;

	private TextView verificodeTv;
	
	/**
	 * Static so that setCode can fill it from outside an instance; it points at the field of
	 * whichever dialog ran initView last.
	 */
	private static EditText verificodeEditText;

	/**
	 * Countdown length: each timer tick shows MAX_TIMES minus the tick id on the resend label.
	 */
	private static final int MAX_TIMES = 60;

	private ErrorMapping errorMapping;
	
	private ProgressDialog progressDialog;

	/**
	 * Set in onCreate from the store type; when true only email accounts are accepted and hints
	 * and messages switch to their no-phone variants.
	 */
	private boolean isOneStore = false;

	// for button countdown
	private DenaStoreTimerManager timer;
	
	/**
	 * The context is cast to Activity, so it must be one; it serves toasts, AuthTask.getInstance
	 * and the package name sent in the request.
	 */
	public ForgotPasswordDialog(Context context, int themeResId) {
		super(context, themeResId);
		mContext = context;
		mActivity = (Activity) context;

		errorMapping = new ErrorMapping();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View layout = R.getLayoutForView("dena_store_tw_auth_forgot_password");

		// Dialog size comes from dimension resources and is applied as LinearLayout params on the
		// content view.
		int width = getContext()
				.getResources()
				.getDimensionPixelSize(
						R.getDimenId("forgot_password_dialog_width"));
		int height = getContext()
				.getResources()
				.getDimensionPixelSize(
						R.getDimenId("forgot_password_dialog_height"));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		setContentView(layout, params);

		String storeType = Utils.getStoreType(mContext);

		// Case-insensitive substring match, e.g. a store type "onestore_kr" upper-cases to
		// "ONESTORE_KR" and sets the flag; a null type leaves it false.
		isOneStore = storeType != null && storeType.toUpperCase().contains("ONESTORE");
		
		// The timer is built before the views and listeners because the click handlers pass it to
		// AuthTask and dismiss closes it; initView must also precede initListener, which
		// dereferences every view it binds.
		insTimer();
		initView();

		// Walks up the window's view parents: the content's parent is centered with wrap-content
		// size, and the grandparent's parent gets color 0, fully transparent in ARGB; each step is
		// skipped when a parent is missing.
		View v1 = (View) layout.getParent();
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params1.gravity = Gravity.CENTER;
		View v2 = null;
		if (v1 != null) {
			v1.setLayoutParams(params1);
			v2 = (View) v1.getParent();
		}
		View v3 = null;
		if (v2 != null) {
			v3 = (View) v2.getParent();
			if (v3 != null) {
				v3.setBackgroundColor(0);
			}
		}
		initListener();
	}

	/**
	 * Runs after isOneStore is set in onCreate, so the hints chosen here follow the store type.
	 */
	private void initView() {
		backLayout = (LinearLayout) findViewById(R.getId("dena_store_tw_auth_forgot_password_id_back_iv"));

		accountEditText = (EditText) findViewById(R.getId("dena_store_tw_auth_forgot_password_id_account_et1"));

		verificodeEditText = (EditText) findViewById(R.getId("dena_store_tw_auth_forgot_password_id_verification_et1"));

		//adjust the hint for onestore
		if(isOneStore){
			accountEditText.setHint(R.getString("dena_store_tw_auth_forgot_password_text_mobile_hint_no_phone"));
			verificodeEditText.setHint(R.getString("dena_store_tw_auth_forgot_password_text_verification_hint_no_phone"));
		}
		else{
			accountEditText.setHint(R.getString("dena_store_tw_auth_forgot_password_text_mobile_hint"));
			verificodeEditText.setHint(R.getString("dena_store_tw_auth_forgot_password_text_verification_hint"));
		}
		
		newpasswordEditText = (EditText) findViewById(R.getId("dena_store_tw_auth_forgot_password_id_new_password_et"));

		passwordagainEditText = (EditText) findViewById(R.getId("dena_store_tw_auth_forgot_password_id_new_password_again_et"));

		submitButton = (Button) findViewById(R.getId("dena_store_tw_auth_forgot_password_id_submit_tv"));

		verificodeTv = (TextView) findViewById(R.getId("dena_store_tw_auth_forgot_password_id_verification_obtain_tv"));
	}

	private void initListener() {
		backLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				dismiss();
			}
		});

		verificodeTv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// press the button, the verification code should be sent
				// if the phone number is true
				String account = getAccount();
				// getAccount has already stripped a country prefix from ordinary CN, HK, MO or TW
				// numbers, while the special 852/853 numbers starting 66 or 68 keep their prefix
				// for the later branch.
				DenaAuthLog.d(TAG, "account: "+account);
				
				//check the input is not empty
				if(TextUtils.isEmpty(account)){
					String message = R.getString(
							"dena_store_tw_auth_forgot_password_account_empty");
					
					// An error background stays until a focus change or a later successful check
					// replaces it.
					accountEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_error"));
					Utils.showLongToast(mActivity, message);
				}
				else if (Utils.isEmail(account)) {
					// Email is checked before any phone format, so an email account gets a code by
					// email even when isOneStore is set.
					DenaAuthLog.d(TAG, "isEmail true");
					
					//reset the focus
					if(accountEditText.isFocused()){
						accountEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_focus"));
					}
					else{
						accountEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_normal"));
					}
					
					DenaAuthLog.d(TAG, "eamil account: "+account);
					AuthTask.getInstance((Activity) mActivity).sendVerifyEmail(
							timer, mActivity, account);
				} 
				else if (!isOneStore && Utils.validatePhoneNumber(account)) {
					
					//if the phone in HK and MAC, need to forbid it
					if (Utils.isPhoneNumberInHK(getAccount())&& Utils.isPhoneNumberInMAC(getAccount())) {

						
						String message = R.getString(
										"dena_store_tw_auth_forgot_password_account_with_zone_description");
						
						Utils.showShortToast(getContext(),message);
						accountEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_error"));
					} 
					else {
						
						//reset the focus
						if(accountEditText.isFocused()){
							accountEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_focus"));
						}
						else{
							accountEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_normal"));
						}
						
						// From here on phone-like input only arrives when isOneStore is false;
						// with the flag set it falls through to the invalid message.
						DenaAuthLog.d(TAG, "phone account: "+ account + "\narea code: "+ getArea(account));
						
						// Number and area go separately, e.g. "8613900000000" is stripped to
						// "13900000000" and sent with area 86, the value getArea returns when none
						// of the HK, MO or TW checks match.
						AuthTask.getInstance((Activity) mActivity)
								.sendVerificationCode(timer,account,
										getArea(account),
										4);
					}
				} 
				else if(!isOneStore && checkIsSpecialNumber(account)){ //special phone, 852/853-68xxxxxx or 852/853-66xxxxxx
					
					//reset the focus
					if(accountEditText.isFocused()){
						accountEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_focus"));
					}
					else{
						accountEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_normal"));
					}
					
					DenaAuthLog.d(TAG, "phone account: "+
					getSpecialNumber(account)+"\narea code: "+getAreaWithSpecialNumber(account));
					
					// Special numbers reach this point whole, so they are split here:
					// "85268123456" sends the number "68123456" with area 852.
					AuthTask.getInstance(mActivity).sendVerificationCode(timer, 
							getSpecialNumber(account), getAreaWithSpecialNumber(account), 
							4);
					
				}
				else {
					// Reached for malformed input and, with isOneStore set, for every non-email
					// account; the message key follows the flag.
					String message = R.getString(
							isOneStore?"dena_store_tw_auth_forgot_password_account_invalid_no_phone"
							:"dena_store_tw_auth_forgot_password_account_invalid");
					
					
					accountEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_error"));
					Utils.showLongToast(mActivity, message);
				}
			} 
		});
		
		
		// One watcher per field, each recomputing the submit button's state from all four fields.
		accountEditText.addTextChangedListener(new TextWatcher());
		verificodeEditText.addTextChangedListener(new TextWatcher());
		newpasswordEditText.addTextChangedListener(new TextWatcher());
		passwordagainEditText.addTextChangedListener(new TextWatcher());
		
		// Focus changes also overwrite any error background left by validation.
		accountEditText.setOnFocusChangeListener(new OnFocusChangeListener());
		verificodeEditText.setOnFocusChangeListener(new OnFocusChangeListener());
		newpasswordEditText.setOnFocusChangeListener(new OnFocusChangeListener());
		passwordagainEditText.setOnFocusChangeListener(new OnFocusChangeListener());
		
		submitButton.setOnClickListener(new View.OnClickListener() {

			// Checks stop at the first failure, in this order: empty account, new password,
			// repeated password, code, then account format, password rules and finally the match
			// between the two passwords.
			public void onClick(View v) {
				//the account cannot be empty
				if(checkAccountEmpty()){
					
					Utils.showShortToast(getContext(),R.getString("dena_store_tw_auth_forgot_password_account_empty"));
					accountEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_error"));
				}
				else if(checkNewPasswordEmpty()){
					
					Utils.showShortToast(getContext(),R.getString("dena_store_tw_auth_account_password_empty"));
					newpasswordEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_error"));
				}
				else if(checkPasswordAgainEmpty()){
					
					Utils.showShortToast(getContext(),R.getString("dena_store_tw_auth_forgot_password_password_again_empty"));
					passwordagainEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_error"));
				}
				else if(checkVerificationCodeEmpty()){
					Utils.showShortToast(getContext(),R.getString("dena_store_tw_auth_forgot_password_verification_empty"));
					verificodeEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_error"));
				}
				else {
					//onestore accepts email accounts only
					if(isOneStore){
						if(!Utils.isEmail(getAccount())){
							Utils.showShortToast(getContext(),R.getString("dena_store_tw_auth_forgot_password_account_invalid_no_phone"));
							accountEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_error"));
							return;
						}
					}
					else if (!Utils.validatePhoneNumber(getAccount())	&& !Utils.isEmail(getAccount())&& !checkIsSpecialNumber(getAccount())) {//the Account is neither phone nor email

						Utils.showShortToast(getContext(),R.getString("dena_store_tw_auth_forgot_password_account_invalid"));
						accountEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_error"));
						return;
					}
					else{

						//if the phone in HK and MAC, need to forbid it
						if(Utils.isPhoneNumberInHK(getAccount())&& Utils.isPhoneNumberInMAC(getAccount())){
							Utils.showShortToast(getContext(),R.getString("dena_store_tw_auth_forgot_password_account_with_zone_description"));
							accountEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_error"));
							return;
						}
					}
					
					//the new password is invalid
					if(!Utils.isPwdValid(newpasswordEditText.getText().toString().trim())){
						newpasswordEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_error"));
						Utils.showShortToast(getContext(),R.getString("dena_store_tw_auth_forgot_password_invalid_pwd"));
						return;
					}
					else{//the two password input are not same
						
						
						if(!checkPasswordSame()){
							Utils.showShortToast(getContext(),R.getString("dena_store_tw_auth_forgot_password_two_password_not_same"));
							passwordagainEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_error"));
							newpasswordEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_error"));
							return;
						}
					}
					
					
					// Created on the first submit that passes the checks and reused by later ones.
					if(progressDialog == null){
						progressDialog = new ProgressDialog(getContext());
					}
					progressDialog.show();
					
					// Every check has passed at this point, so all four error backgrounds are
					// cleared before the request.
					accountEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_normal"));
					newpasswordEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_normal"));
					passwordagainEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_normal"));
					verificodeEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_normal"));
					
					//disable or enable for skip the input
					enableButton(false);
					
					
					// The account is sent in full international form: special numbers as area plus
					// number, other valid phones as getArea plus the stripped number, and emails
					// unchanged. The int plus String concatenates, e.g. 86 + "13900000000" gives
					// "8613900000000". getSign repeats this same derivation.
					Map<String, String> params = new HashMap<String, String>();
					params.put(
							"account", checkIsSpecialNumber(getAccount())? getAreaWithSpecialNumber(getAccount())+getSpecialNumber(getAccount())
									: (Utils.validatePhoneNumber(getAccount())? (getArea(getAccount()) + getAccount())
												: getAccount()));

					params.put("bundleId", mActivity.getPackageName());

					params.put("verifyCode", verificodeEditText.getText().toString().trim());
					// Only the URI-encoded Base64 MD5 digest of the password is sent, the same
					// value getSign signs.
					params.put("password", getEncodedNewPwd());
					
					params.put("sign", getSign());
					
					JSONObject data = new JSONObject(params);
					
					// Success closes both the progress dialog and the form; failure leaves the
					// form open and re-enables it.
					AuthTask.getInstance((Activity) mContext).submit2GetPassword(mActivity, data, new OnSetPwdCallback() {
						
						public void onSuccess() {
							
							Utils.showShortToast(
									mActivity,
									R.getString(
											"dena_store_tw_auth_forgot_password_reset_pwd_success"));
							
							if(progressDialog != null){
								progressDialog.dismiss();
							}
							
							dismiss();
						}
						
						public void onFailed(DStoreError error) {
							
							
							int errorCode = error.getErrorCode();
							DenaAuthLog.e(TAG, "errorCode:"+error.getErrorCode());
							DenaAuthLog.e(TAG, "errorMsg:"+error.getErrorMsg());
							
							// Codes 403, 404 and 406 mark the field they refer to; every code,
							// known or not, then gets a toast.
							switch (errorCode) {
							case ErrorCode.ERROR_CODE_VERIFICATION_CODE_ERROR:
								verificodeEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_error"));		
								break;
							case ErrorCode.ERROR_CODE_ACCOUNT_NOT_EXIST:
								accountEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_error"));
								break;
							case ErrorCode.ERROR_CODE_INVALID_PWD:
								passwordagainEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_error"));
								newpasswordEditText.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_error"));
								
							default:
								break;
							}
							
							// The int code is autoboxed to Integer to match the map's keys, and a
							// code with no entry gets the unknown-error text.
							Utils.showShortToast(mActivity, errorMapping.get(error.getErrorCode()));

							if(progressDialog != null){
								progressDialog.dismiss();
							}
							
							//enable again
							enableButton(true);
						}
					});
				}
				
			}
		});

	}

	/**
	 * Toggles every input and both actions together, so nothing can be edited or resent while a
	 * request runs. Enabling turns submit on directly; the watchers reapply the all-fields rule
	 * only on the next text change.
	 */
	private void enableButton(boolean isEnable) {
		
		verificodeEditText.setEnabled(isEnable);

		submitButton.setEnabled(isEnable);
		
		accountEditText.setEnabled(isEnable);
		
		newpasswordEditText.setEnabled(isEnable);
		
		passwordagainEditText.setEnabled(isEnable);

		verificodeTv.setEnabled(isEnable);
		
	}
	
	/**
	 * Shared by all four inputs; swaps between the focus and normal backgrounds, replacing any
	 * error background.
	 */
	class OnFocusChangeListener implements View.OnFocusChangeListener{

		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				v.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_focus"));
			}
			else{
				v.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_normal"));
			}
		}
	}
	
	class TextWatcher implements android.text.TextWatcher{

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		/**
		 * Submit is enabled only when all four trimmed fields are non-empty, so input made only of
		 * whitespace counts as empty.
		 */
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (TextUtils.isEmpty(accountEditText.getText().toString().trim())
					|| TextUtils.isEmpty(newpasswordEditText.getText().toString().trim())
					|| TextUtils.isEmpty(passwordagainEditText.getText().toString().trim())
					|| TextUtils.isEmpty(verificodeEditText
									.getText().toString().trim())) {
				submitButton.setEnabled(false);
			} else {
				submitButton.setEnabled(true);
			}
		}

		public void afterTextChanged(Editable s) {
			
		}
	}



	/**
	 * Result of submit2GetPassword: onSuccess closes the form, and onFailed receives the error
	 * whose code drives highlighting and the message.
	 */
	public interface OnSetPwdCallback {

		public void onSuccess();

		public void onFailed(DStoreError error);
	}
	
	// ==========================================
	// params check
	// ==========================================
	public boolean checkAccountEmpty() {
		return TextUtils.isEmpty(accountEditText.getText().toString().trim());
	}

	
	public boolean checkNewPasswordEmpty() {
		return TextUtils.isEmpty(newpasswordEditText.getText().toString().trim());
	}
	
	
	public boolean checkPasswordAgainEmpty() {
		return TextUtils.isEmpty(passwordagainEditText.getText().toString().trim());
	}

	
	public boolean checkVerificationCodeEmpty() {
		return TextUtils.isEmpty(verificodeEditText.getText().toString().trim());
	}

	
	/**
	 * Compares encoded digests rather than raw text; equal trimmed inputs give equal digests, and
	 * an empty field fails because encoding returns "" for it.
	 */
	public boolean checkPasswordSame(){
		return getEncodedPwdAgain().equals(getEncodedNewPwd())
				&&!TextUtils.isEmpty(getEncodedNewPwd())&&!TextUtils.isEmpty(getEncodedPwdAgain());
	}

	/**
	 * Entry point: R has to be set here before the constructor runs, since ErrorMapping and all
	 * later lookups read the static field.
	 */
	public static ForgotPasswordDialog showDialog(Context context) {

		R = SPResource.getInstance(context);
		int theme = R.getStyle("Dena_Store_TW_TransparentDialog");
		ForgotPasswordDialog dialog = new ForgotPasswordDialog(context, theme);
		dialog.setCancelable(true);
		dialog.show();
		return dialog;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		DenaAuthLog.d(TAG, "Dismiss dialog");
		
		timer.closeTimer();
	}

	/**
	 * Matches 852 or 853 followed by 66 or 68 and eight more characters after the area code: 11
	 * characters bare, 12 with one leading 0 or +, 13 with 00 or +0. For example, "+85368123456"
	 * is 12 characters and matches.
	 */
	public boolean checkIsSpecialNumber(String account){

		if((account.startsWith("85268")||account.startsWith("85266") || account.startsWith("85368")||account.startsWith("85366")) && account.length() == 11)
			return true;
		if((account.startsWith("085268")||account.startsWith("085266")||account.startsWith("+85268")||account.startsWith("+85266") || account.startsWith("085368")||account.startsWith("085366")||account.startsWith("+85368")||account.startsWith("+85366")) && account.length() == 12)
			return true;
		if((account.startsWith("0085268")||account.startsWith("0085266")||account.startsWith("0085368")||account.startsWith("0085366")||account.startsWith("+085268")||account.startsWith("+085266") || account.startsWith("+085368")||account.startsWith("+085366")) && account.length() == 13)
			return true;
		
		return false;
	}

	/**
	 * The prefix before the area code is 0, 1 or 2 characters for lengths 11, 12 and 13, so length
	 * alone picks the slice, e.g. "0085268123456" gives substring(2,5) = "852". Non-special input
	 * returns 0.
	 */
	public int getAreaWithSpecialNumber(String account){
		if(checkIsSpecialNumber(account)){
			if(account.length() == 11){
				return Integer.parseInt(account.substring(0, 3));
			}
			else if(account.length() == 12){
				return Integer.parseInt(account.substring(1, 4));
			}
			else if(account.length() == 13){
				return Integer.parseInt(account.substring(2, 5));
			}
		}
		return 0;
	}

	/**
	 * Returns the eight characters after the area code, e.g. "085266123456" gives "66123456"; ""
	 * when the input is not special.
	 */
	public String getSpecialNumber(String account){
		if(checkIsSpecialNumber(account)){
			if(account.length() == 11){
				return account.substring(3, 11);
			}
			else if(account.length() == 12){
				return account.substring(4, 12);
			}
			else if(account.length() == 13){
				return account.substring(5, 13);
			}
		}
		
		return "";
	}
	
	private String getAccount() {
	
		// Strips a country prefix only for the listed prefix and length pairs and otherwise
		// returns the trimmed text unchanged, emails included. Special 852/853 numbers starting 66
		// or 68 are excluded, so checkIsSpecialNumber, called later on the result, still sees
		// their prefix.
		String account = accountEditText.getText().toString().trim();
		
		
		//mainly for compatibility with following CN / HK phone format
		// add 086139xxxxxxxx change to 86139xxxxxxxx  change to 139xxxxxxxx
		// add 08521xxxxxx change to 852-1xxxxxx  change to 852-1xxxxxx
		// add 00853-2xxxxxx change to 853-2xxxxxx change to 2xxxxxx
		// add 00886-2xxxxxx change to 886 - 2xxxxxx change to 2xxxxxxx
		if (account.matches("\\d+")) {
			
			// "086" is stripped at any length, e.g. "08613900000000" gives "13900000000", while a
			// bare "86" needs at least 11 digits.
			if (account.startsWith("086")) {
				account = account.substring(3);
			} 
			else if (account.length() >= 11 && account.startsWith("86")) {
				account = account.substring(2);
			} 
			else if (account.startsWith("852") && account.length() == 11 && !account.startsWith("85268") && !account.startsWith("85266")){
				account = account.substring(3);
			}
			else if (account.startsWith("0852") && account.length() == 12 && !account.startsWith("085268") && !account.startsWith("085266")){
				account = account.substring(4);
			}
			else if (account.startsWith("00852") && account.length() == 13 && !account.startsWith("0085268") && !account.startsWith("0085266")){
				account = account.substring(5);
			}
			else if (account.startsWith("853") && account.length() == 11 && !account.startsWith("85368") && !account.startsWith("85366")){
				account = account.substring(3);
			}
			else if (account.startsWith("0853") && account.length() == 12 && !account.startsWith("085368") && !account.startsWith("085366")){
				account = account.substring(4);
			}
			else if (account.startsWith("00853") && account.length() == 13 && !account.startsWith("0085368") && !account.startsWith("0085366")){
				account = account.substring(5);
			}
			else if (account.startsWith("886") && account.length() == 13){
				account = account.substring(3);
			}
			else if (account.startsWith("0886") && account.length() == 14){
				account = account.substring(4);
			}
			else if (account.startsWith("00886") && account.length() ==15){
				account = account.substring(5);
			}
		}else{
			// Input containing non-digits, such as a leading +, uses the same rules shifted by one
			// character; "+86" and "+086" are stripped at any length, and emails and other text
			// pass through untouched.
			if (account.startsWith("+086")) {
				account = account.substring(4);
			} else if (account.startsWith("+86")) {
				account = account.substring(3);
			} else if (account.startsWith("+852") && account.length() == 12 && !account.startsWith("+85268") && !account.startsWith("+85266")){
				account = account.substring(4);
			}else if (account.startsWith("+0852") && account.length() == 13 && !account.startsWith("+085268") && !account.startsWith("+085266")){
				account = account.substring(5);
			}else if (account.startsWith("+853") && account.length() == 12 && !account.startsWith("+85368") && !account.startsWith("+85366")){
				account = account.substring(4);
			}else if (account.startsWith("+0853") && account.length() == 13 && !account.startsWith("+085368") && !account.startsWith("+085366")){
				account = account.substring(5);
			}else if (account.startsWith("+886") && account.length() == 14){
				account = account.substring(4);
			}else if (account.startsWith("+0886") && account.length() == 15){
				account = account.substring(5);
			}
		}
		return account;
	}
	
	private int getArea(String account) {
		// HK is tested before MO and TW, and a number matching none of them gets 86.
		return Utils.isPhoneNumberInHK(account) ? AREA_HK : Utils.isPhoneNumberInMAC(account) ? AREA_MAC : Utils.isPhoneNumberInTW(account)? AREA_TW : AREA_CN;
	}
	

	private void insTimer() {
		// Created with no Looper argument, so it runs on the thread that calls onCreate and
		// updates the label there. what 0 is a tick carrying the tick id in arg1, and what 1
		// signals that the timer closed.
		Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					final int timerId = msg.arg1;
					DenaAuthLog.d(TAG, "Timer in processing. timerId: " + timerId);
					if (verificodeTv != null) {
						verificodeTv.setEnabled(false);
						// For example, arg1 15 gives 60 - 15 = 45, which is formatted into the
						// resend string.
						int interval = MAX_TIMES - timerId;
						String message = R.getString(
								"dena_store_tw_auth_forgot_password_text_verification_resend",
								interval);
						verificodeTv.setText(message);
					}
					break;
				case 1:
					DenaAuthLog.d(TAG, "Timer closed.");
					if (verificodeTv != null) {
						verificodeTv.setEnabled(true);
						// On close the label is re-enabled and reset so that another code can be
						// requested.
						String message = R.getString("dena_store_tw_auth_forgot_password_text_verification_obtain");
						verificodeTv.setText(message);
					}
					break;
				}
				super.handleMessage(msg);
			}
		};
		// This instance is passed to AuthTask with each code request and closed in dismiss.
		timer = new DenaStoreTimerManager(mHandler, 0, 1 * 1000, MAX_TIMES);
	}

	private String getEncodedNewPwd() {
		if (!"".equals(newpasswordEditText.getText().toString().trim())) {
			// Trims, takes the MD5 as Base64, then URI-encodes, so characters such as +, / and =
			// become percent escapes; empty input gives "" instead of a digest.
			return Uri.encode(MD5.encode2Base64(newpasswordEditText.getText().toString().trim()));
		}
		return "";
	}


	private String getEncodedPwdAgain() {
		if (!"".equals(passwordagainEditText.getText().toString().trim())) {
			return Uri.encode(MD5.encode2Base64(passwordagainEditText.getText().toString().trim()));
		}
		return "";
	}

	/**
	 * Message table for failure codes; its constructor reads the static R, so showDialog must have
	 * set R first.
	 */
	static class ErrorMapping extends HashMap<Integer, String> {
		public ErrorMapping() {
			put(400, R.getString("dena_store_tw_auth_forgot_password_err_msg_request_body_error"));
			put(401, R.getString("dena_store_tw_auth_forgot_password_err_msg_invalid_sign"));
			put(401, R.getString("dena_store_tw_auth_forgot_password_err_msg_invalid_params"));
			put(403, R.getString("dena_store_tw_auth_forgot_password_err_msg_verification_code_error"));
			put(404, R.getString("dena_store_tw_auth_forgot_password_err_msg_account_not_exist"));
			put(406, R.getString("dena_store_tw_auth_forgot_password_err_msg_invalid_pwd"));
			put(412, R.getString("dena_store_tw_auth_forgot_password_err_msg_app_not_found"));
			put(500, R.getString("dena_store_tw_auth_forgot_password_err_msg_interl_error"));
			put(903, R.getString("dena_store_tw_auth_forgot_password_err_msg_without_net_error"));
		}

		/**
		 * Lookup never yields null: a code with no entry, such as 502, falls back to the
		 * unknown-error string.
		 */
		public String get(Object object) {
			String msg = super.get(object);
			if (TextUtils.isEmpty(msg)) {
				msg = R.getString("dena_store_cn_auth_forgot_password_err_msg_unknow_error");
			}
			return msg;
		}
	}

	/**
	 * Compared against the error code in onFailed; the values match the keys of ErrorMapping.
	 */
	static class ErrorCode {
		public static final int ERROR_CODE_REQUEST_BODY_ERROR = 400;
		public static final int ERROR_CODE_INVALID_SIGN = 401;
		public static final int ERROR_CODE_INVALID_PARAMETER = 401;
		public static final int ERROR_CODE_VERIFICATION_CODE_ERROR = 403;
		public static final int ERROR_CODE_ACCOUNT_NOT_EXIST = 404;
		public static final int ERROR_CODE_INVALID_PWD = 406;
		public static final int ERROR_CODE_APP_NOT_FOUND = 412;
		public static final int ERROR_CODE_INTERL_ERROR = 500;
		public static final int ERROR_CODE_WITHOUT_NET = 903;
	}


	private String getSign() {
		DenaAuthLog.d(TAG, "getSign()");
		
		DenaAuthLog.d(TAG, "account: "+(checkIsSpecialNumber(getAccount())? (getAreaWithSpecialNumber(getAccount())+getSpecialNumber(getAccount()))
				: (Utils.validatePhoneNumber(getAccount())? (getArea(getAccount()) + getAccount())
						: getAccount())));

		// MD5 over the request params followed by the app key
		StringBuilder sb = new StringBuilder();
	
		// Keys appear in alphabetical order and the key string follows verifyCode with no
		// separator. Every value is derived exactly as in the submit params map, so the two places
		// must change together or the sign no longer matches what is sent.
		sb.append("account=").append(
					checkIsSpecialNumber(getAccount())? (getAreaWithSpecialNumber(getAccount())+getSpecialNumber(getAccount()))
							: (Utils.validatePhoneNumber(getAccount())? (getArea(getAccount()) + getAccount())
									: getAccount())).append("&bundleId=")
									.append(mActivity.getPackageName()).append("&password=")
									.append(getEncodedNewPwd()).append("&verifyCode=")
									.append(verificodeEditText.getText().toString().trim()).append("YOUR_APP_KEY");
		return MD5.encode2Hex(sb.toString());
	}
	
	
	/**
	 * Lets outside code place a code in the field of the dialog that last ran initView; nothing
	 * happens before any dialog has done so.
	 */
	public static void setCode(String smsCode){
		
		if(verificodeEditText != null){
			verificodeEditText.setText(smsCode);
		}
	}

}
