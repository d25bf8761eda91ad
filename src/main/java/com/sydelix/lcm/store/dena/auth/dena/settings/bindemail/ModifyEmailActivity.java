/*
 * A settings screen that changes the account's bound email. It shows the currently bound address
 * passed in by the caller, asks the server to mail a verification code, counts down before another
 * request is allowed, and then submits the new address with the code. A countdown timer drives the
 * send/resend area through a Handler, while text watchers and a focus listener restyle and enable
 * the inputs. Both network calls go through one lazily created SettingsTask. On a successful bind
 * the updated user info is returned to the caller with RESULT_OK; leaving any other way reports
 * RESULT_CANCELED.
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

import javax.net.ssl.HttpsURLConnection;

public class ModifyEmailActivity extends Activity {
	private static final String TAG = ModifyEmailActivity.class
			.getSimpleName();

	/**
	 * Length of the resend countdown in timer ticks, and the base from which the remaining count
	 * shown in remainTv is computed.
	 */
	private static final int MAX_TIMES = 60;

	private ModifyEmailActivity mActivity;
	private TextView oldTv;
	private TextView remainTv;
	private LinearLayout sendLl;
	/**
	 * Static so the static setCode can fill the verification field from outside an instance; being
	 * shared, it refers to the field of whichever instance ran initView last.
	 */
	private static EditText verifyEt;
	private EditText newEt;
	private EditText newAgainEt;
	private Button confirmBtn;
	private ImageView backIv;

	/**
	 * Resource lookup by name, used in place of generated resource ids for layouts, view ids and
	 * strings.
	 */
	private SPResource R;

	private DenaStoreTimerManager timer;

	private SettingsTask taskHelper;

	/**
	 * The currently bound address, read from the "email" extra; it stays null when the intent has
	 * no extras. It is both shown in oldTv and used as the target of the verification mail.
	 */
	private String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mActivity = this;
		this.R = SPResource.getInstance(mActivity);

		setContentView(R.getLayoutForId("dena_store_tw_settings_modify_email"));

		//Get bound emails from previous activity.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			email = bundle.getString("email");
		}
		
		// Views must exist before the timer's handler and the listeners use them. The timer is
		// created here so onDestroy and the send button can rely on it being non-null.
		initView();
		initTimer();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// goBack marks the result as RESULT_CANCELED so the caller sees no change when the user
		// leaves with the back key.
		goBack();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so no further ticks reach the handler after the views are gone.
		timer.closeTimer();
	}

	private void initView() {
		this.sendLl = (LinearLayout) findViewById(R
				.getId("id_settings_modify_email_send_ll"));
		this.oldTv = (TextView) findViewById(R
				.getId("id_settings_modify_email_old_tv"));
		this.remainTv = (TextView) findViewById(R
				.getId("id_settings_modify_email_remain_tv"));
		this.newEt = (EditText) findViewById(R
				.getId("id_settings_modify_email_new_et"));
		this.newAgainEt = (EditText) findViewById(R
				.getId("id_settings_modify_email_new_again_et"));
		verifyEt = (EditText) findViewById(R
				.getId("id_settings_modify_email_verify_code_et"));
		this.confirmBtn = (Button) findViewById(R
				.getId("id_settings_modify_email_confirm_btn"));
		this.backIv = (ImageView) findViewById(R
				.getId("id_settings_modify_email_back_iv"));

		// Show last bound email
		DenaAuthLog.d(TAG, "currently bind email: " + email);
		oldTv.setText(email);

		// One watcher type is attached to all three inputs, so an edit in any of them re-evaluates
		// the confirm button.
		newEt.addTextChangedListener(new TextWatcher());
		newEt.setOnFocusChangeListener(new OnFocusChangeListener());
		newAgainEt.addTextChangedListener(new TextWatcher());
		newAgainEt.setOnFocusChangeListener(new OnFocusChangeListener());
		verifyEt.addTextChangedListener(new TextWatcher());
		verifyEt.setOnFocusChangeListener(new OnFocusChangeListener());

		sendLl.setOnClickListener(new SendClickListener());
		confirmBtn.setOnClickListener(new ConfirmClickListener());
		backIv.setOnClickListener(new BackClickListener());
	}

	private void initTimer() {
		// Receives the timer's messages: what 0 is a tick carrying its index in arg1, and what 1
		// signals that the timer closed.
		Handler handler = new Handler() {

			@Override
			public void handleMessage(final Message msg) {
				String resendDisp = null;

				switch (msg.what) {
				case 0: // timer tick
					int timerId = msg.arg1;
					DenaAuthLog.d(TAG, "Timer in processing. timerId: "
							+ timerId);
					// Only the first tick flips the send area into its countdown state; later
					// ticks just update the number.
					if (timerId == 1) {
						sendVerifyBtnSwitcher();
					}
					// For example, tick 1 shows "(59)" and tick 59 shows "(1)".
					int remain = MAX_TIMES - timerId;
					resendDisp = "(" + remain + ")";
					if (remainTv != null) {
						remainTv.setText(resendDisp);
					}
					break;
				case 1: // timer closed
					DenaAuthLog.d(TAG, "Timer closed.");
					// Second flip of the toggle, restoring the send text and re-enabling the send
					// area.
					sendVerifyBtnSwitcher();
					break;
				default:
					break;
				}

				super.handleMessage(msg);
			}
		};
		timer = new DenaStoreTimerManager(handler, 0, 1000, MAX_TIMES);
	}

	/**
	 * Toggles the send area between child 0 (send text) and child 1 (resend countdown). The
	 * direction depends on the current visibility of child 0, so the tick-1 call and the close
	 * call must alternate for the states to stay paired. While the countdown shows, the whole area
	 * is disabled so it cannot be clicked again.
	 */
	private void sendVerifyBtnSwitcher() {
		if (sendLl != null) {
			View sendTv = sendLl.getChildAt(0);
			View resendLl = sendLl.getChildAt(1);
			if (sendTv != null && resendLl != null
					&& sendTv.getVisibility() == View.VISIBLE) {
				sendTv.setVisibility(View.GONE);
				resendLl.setVisibility(View.VISIBLE);
				componentsEnable(false, sendLl);
			} else if (sendTv != null && resendLl != null
					&& sendTv.getVisibility() == View.GONE) {
				sendTv.setVisibility(View.VISIBLE);
				resendLl.setVisibility(View.GONE);
				componentsEnable(true, sendLl);
			} else {
				DenaAuthLog.w(TAG, "sendTv or resendLl not found, check it!");
			}
		}
	}

	/**
	 * Only the array itself is null-checked; each view passed in must be non-null.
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
	 * Fills the code field from outside the activity; it does nothing before any instance has
	 * created its views.
	 */
	public static void setCode(String code) {
		if (verifyEt != null) {
			verifyEt.setText(code);
		}
	}

	/**
	 * Handle back image view's click event
	 */
	private class BackClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			goBack();
		}
	}

	/**
	 * Enables the confirm button only while all inputs are filled in.
	 */
	private class TextWatcher implements android.text.TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// All three fields must be non-empty; what they contain is checked only on confirm.
			if (!Utils.isEditTextEmpty(newEt) && !Utils.isEditTextEmpty(verifyEt)
					&& !Utils.isEditTextEmpty(newAgainEt)) {
				componentsEnable(true, confirmBtn);
			} else {
				componentsEnable(false, confirmBtn);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}

	/**
	 * Validates all three inputs locally and submits the new email and code only when every check
	 * passes.
	 */
	private class ConfirmClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// Check if input email is valid or not.
			if (Utils.isEditTextEmpty(newEt)) {
				Utils.showShortToast(mActivity,
						R.getString("settings_modify_email_error_empty_email"));
				Utils.changeBackgroundRes(mActivity, newEt, 2);
				Utils.changeBackgroundRes(mActivity, newAgainEt, 0);
				Utils.changeBackgroundRes(mActivity, verifyEt, 0);
			} else if (Utils.isEditTextEmpty(verifyEt)) {
				Utils.showShortToast(mActivity,
						R.getString("settings_modify_email_error_empty_code"));
				Utils.changeBackgroundRes(mActivity, newEt, 0);
				Utils.changeBackgroundRes(mActivity, newAgainEt, 0);
				Utils.changeBackgroundRes(mActivity, verifyEt, 2);
			} else if (Utils.isEditTextEmpty(newAgainEt)) {
				Utils.showShortToast(mActivity,
						R.getString("settings_modify_email_error_empty_email"));
				Utils.changeBackgroundRes(mActivity, newEt, 0);
				Utils.changeBackgroundRes(mActivity, newAgainEt, 2);
				Utils.changeBackgroundRes(mActivity, verifyEt, 0);
			} else if (!Utils.isEmail(newEt.getText().toString().trim())) {
				Utils.showShortToast(
						mActivity,
						R.getString("settings_modify_email_error_invalid_email"));
				Utils.changeBackgroundRes(mActivity, newEt, 2);
				Utils.changeBackgroundRes(mActivity, newAgainEt, 0);
				Utils.changeBackgroundRes(mActivity, verifyEt, 0);
			} else if (!Utils.isEmail(newAgainEt.getText().toString().trim())) {
				Utils.showShortToast(
						mActivity,
						R.getString("settings_modify_email_error_invalid_email"));
				Utils.changeBackgroundRes(mActivity, newEt, 0);
				Utils.changeBackgroundRes(mActivity, newAgainEt, 2);
				Utils.changeBackgroundRes(mActivity, verifyEt, 0);
			} else if (!Utils.isValidVerifyCode(verifyEt.getText().toString().trim())) {
				Utils.showShortToast(
						mActivity,
						R.getString("settings_modify_email_error_invalid_code"));
				Utils.changeBackgroundRes(mActivity, newEt, 0);
				Utils.changeBackgroundRes(mActivity, newAgainEt, 0);
				Utils.changeBackgroundRes(mActivity, verifyEt, 2);
			} else if (!newEt.getText().toString().trim()
					.equals(newAgainEt.getText().toString().trim())) {
				Utils.showShortToast(
						mActivity,
						R.getString("settings_modify_email_error_different_two_emails"));
				Utils.changeBackgroundRes(mActivity, newEt, 2);
				Utils.changeBackgroundRes(mActivity, newAgainEt, 2);
				Utils.changeBackgroundRes(mActivity, verifyEt, 0);
			} else {
				Utils.changeBackgroundRes(mActivity, newEt, 0);
				Utils.changeBackgroundRes(mActivity, newAgainEt, 0);
				Utils.changeBackgroundRes(mActivity, verifyEt, 0);
				// Inputs stay disabled while the bind request is in flight and are re-enabled in
				// both callbacks.
				componentsEnable(false, newEt, verifyEt, newAgainEt);
				DenaAuthLog.d(TAG, "All checks OK, send request!");

				if (taskHelper == null) {
					taskHelper = new SettingsTask(mActivity);
				}
				final String email = newEt.getText().toString().trim();
				String verifyCode = verifyEt.getText().toString().trim();
				taskHelper.bindEmail(email, verifyCode,
						new SettingsTask.OnBindEmail() {

							@Override
							public void onSuccess(JSONObject response) {
								componentsEnable(true, newEt, verifyEt,
										newAgainEt);
								// A missing "code" yields -1, which falls to the default branch
								// and is shown to the user as status -1.
								int code = response.optInt("code", -1);
								response.optString("message");
								JSONObject jo = response
										.optJSONObject("userInfo");
								// Parsed before the switch, although it is only used on HTTP_OK.
								UserInfo userInfo = UserInfo.fromJson(jo);
								// Handle the bind result according to the code.
								// 409 : Email already bound to another account.
								// 404 : Invalid verify code.
								// 500 : Internal error.
								switch (code) {
								case HttpsURLConnection.HTTP_OK:
									Utils.showShortToast(
											mActivity,
											R.getString("settings_modify_email_msg_success"));
									// Pass the result back to father activity
									Intent intent = new Intent(mActivity,
											AccountInfoActivity.class);
									// The updated user info travels back to the starting activity
									// as the result data.
									intent.putExtra("userInfo", userInfo);

									setResult(Activity.RESULT_OK, intent);
									finish();
									break;
								case HttpsURLConnection.HTTP_NOT_FOUND:
									Utils.showShortToast(
											mActivity,
											R.getString("dena_store_tw_common_error_invalid_verify_code"));
									Utils.changeBackgroundRes(mActivity, newEt,
											0);
									Utils.changeBackgroundRes(mActivity,
											verifyEt, 2);
									break;
								case HttpsURLConnection.HTTP_CONFLICT:
									Utils.showShortToast(
											mActivity,
											R.getString("settings_bind_email_error_bind_to_another_account"));
									Utils.changeBackgroundRes(mActivity, newEt,
											2);
									Utils.changeBackgroundRes(mActivity,
											verifyEt, 0);
									break;
								case HttpsURLConnection.HTTP_INTERNAL_ERROR:
									Utils.showShortToast(
											mActivity,
											R.getString("dena_store_tw_common_error_server_error"));
									Utils.changeBackgroundRes(mActivity, newEt,
											0);
									Utils.changeBackgroundRes(mActivity,
											verifyEt, 0);
									break;
								default:
									Utils.showShortToast(
											mActivity,
											R.getString("settings_common_error_unknown_error")
													+ "\n"
													+ R.getString("settings_common_error_status_code")
													+ code);
									Utils.changeBackgroundRes(mActivity, newEt,
											0);
									Utils.changeBackgroundRes(mActivity,
											verifyEt, 0);
									break;
								}
							}

							@Override
							public void onError(DStoreError dError) {
								componentsEnable(true, newEt, verifyEt,
										newAgainEt);
								Utils.showShortToast(
										mActivity,
										R.getString("dena_store_tw_common_error_without_net"));
							}
						});
			}

		}
	}

	/**
	 * Send verify email Btn's click event listener.
	 */
	private class SendClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			DenaAuthLog.d(TAG, "Start to check inputs!");

			// Clears any error styling left from an earlier confirm before a new code is
			// requested.
			Utils.changeBackgroundRes(mActivity, newEt, 0);
			Utils.changeBackgroundRes(mActivity, newAgainEt, 0);
			Utils.changeBackgroundRes(mActivity, verifyEt, 0);

			// The address inputs are locked while the send request runs and re-enabled in either
			// callback. The code field stays editable, so a code can be typed as soon as it
			// arrives.
			componentsEnable(false, newEt, newAgainEt);
			// Started before the request, so the send area enters its countdown immediately. It is
			// closed early only when the server reports 404 or the request fails; otherwise the
			// countdown runs its full length.
			timer.startTimer();
			DenaAuthLog.d(TAG, "All checks OK, send request!");

			if (taskHelper == null) {
				taskHelper = new SettingsTask(mActivity);
			}

			// The code is mailed to the currently bound address from the intent, not to the new
			// address typed in newEt.
			taskHelper.sendVerifyEmail(email,
					new SettingsTask.OnSendVerifyEmail() {

						@Override
						public void onSuccess(JSONObject response) {
							if (response != null) {
								// This response is read by "status", whereas the bind response
								// uses "code"; a missing key gives -1 and reaches the default
								// branch.
								int status = response.optInt("status", -1);
								response.optString("message");
								// Handle the result according to the status.
								switch (status) {
								case HttpsURLConnection.HTTP_OK:
									DenaAuthLog.d(TAG,
											"Send verify email success");
									Utils.showShortToast(
											mActivity,
											R.getString("dena_store_tw_common_send_verify_msg_success"));
									break;
								case HttpsURLConnection.HTTP_NOT_FOUND:
									DenaAuthLog.d(TAG, "Invalid email");
									Utils.showShortToast(
											mActivity,
											R.getString("settings_modify_email_error_invalid_email"));
									// Ends the countdown early for an address the server rejects.
									timer.closeTimer();
									break;
								case HttpsURLConnection.HTTP_INTERNAL_ERROR:
									DenaAuthLog.d(TAG,
											"Send verify email failed");
									Utils.showShortToast(
											mActivity,
											R.getString("dena_store_tw_common_error_server_error"));
									break;
								default:
									DenaAuthLog.d(TAG,
											"Send verify email unknown code. status="
													+ status);
									Utils.showShortToast(
											mActivity,
											R.getString("settings_common_error_unknown_error")
													+ "\n"
													+ R.getString("settings_common_error_status_code")
													+ status);
									break;
								}
							}
							// Runs for every successful callback, including one with a null
							// response.
							componentsEnable(true, newEt, newAgainEt);
						}

						@Override
						public void onError(DStoreError dError) {
							Utils.showShortToast(
									mActivity,
									R.getString("dena_store_tw_common_error_without_net"));
							timer.closeTimer();
							componentsEnable(true, newEt, newAgainEt);
						}
					});
		}

	}

	/**
	 * Handle text view's focus event, linear layout background resources should
	 * be changed according to the focus event.
	 */
	private class OnFocusChangeListener implements
			android.view.View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Background state 1 marks the focused field and 0 the unfocused one, so error state 2
			// set by confirm is replaced as soon as focus changes.
			if (hasFocus) {
				Utils.changeBackgroundRes(mActivity, v, 1);
			} else {
				Utils.changeBackgroundRes(mActivity, v, 0);
			}
		}
	}
}
