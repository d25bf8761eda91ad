/*
 * Wraps the account server's HTTP calls for login, SMS and email verification, and password reset.
 * Each call is a JSON POST queued through VolleyManager, and its outcome reaches the caller
 * through a callback or a toast. Login runs in two stages: getCapabilities chains asynchronous
 * device lookups that each add a field to one shared map, and login then posts the credential with
 * that map as "capability". Both loginAndCallback variants run that pipeline, store the returned
 * tokens, build a credential JSON for the caller and add the menubar; they differ in how errors
 * are reported. The verification senders start the caller's timer before sending, and close it on
 * the listed rejection codes and on request errors.
 */
package com.sydelix.lcm.store.dena.auth.dena;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.sydelix.lcm.permission.PermissionUtils;
import com.sydelix.lcm.permission.async.AsyncJob;
import com.sydelix.lcm.permission.async.Callback;
import com.sydelix.lcm.permission.async.Func;
import com.sydelix.lcm.store.dena.auth.dena.common.DenaStoreTimerManager;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.store.dena.auth.dena.common.MD5;
import com.sydelix.lcm.common.NetworkUtils;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;
import com.sydelix.lcm.store.dena.auth.dena.forgotpassword.ForgotPasswordDialog;
import com.sydelix.lcm.store.dena.auth.dena.http.VolleyManager;
import com.sydelix.lcm.store.dena.auth.dena.settings.SettingsApiConst;
import com.sydelix.lcm.store.dena.menubar.MenubarController;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthTask {

	private static final String TAG = AuthTask.class.getSimpleName();

	/**
	 * Holds the most recently created instance; getInstance overwrites it on every call.
	 */
	private static AuthTask mInstance;

	/**
	 * Supplies the context for API URLs, Volley, toasts and resource lookups, and is the activity
	 * finished when capability collection fails.
	 */
	private Activity mActivity;
	/**
	 * Created by the no-argument Handler constructor, so it posts to the looper of the thread that
	 * built this object; it is used only to delay the process exit.
	 */
	private Handler handler;
	/**
	 * Looks up strings by key name for toasts and error messages.
	 */
	private SPResource R;

	/**
	 * The no-argument Handler needs a Looper on the calling thread, so construct this on a thread
	 * that has one, such as the main thread.
	 */
	private AuthTask(Activity activity) {
		mActivity = activity;
		handler = new Handler();
		R = SPResource.getInstance(activity);
	}

	/**
	 * Returns a new instance bound to the given activity on each call. A caller still holding an
	 * earlier instance keeps that instance's activity.
	 */
	public static AuthTask getInstance(Activity activity) {
		mInstance = new AuthTask(activity);
		return mInstance;
	}

	/**
	 * Posts {"credential": ..., "capability": ...} to the login API and hands the raw response
	 * JSON to the listener unchanged. Any Volley error is wrapped as AUTH_LOGIN_ERROR, whose code
	 * is the HTTP status, or 903 when no response arrived.
	 */
	public void login(String credential, final JSONObject capability, final OnLoginListener onLoginListener) {
		String api = Utils.getLoginAPI(mActivity);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("credential", credential);
		params.put("capability", capability);
		JSONObject json = new JSONObject(params);

		LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, api, json,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						DenaAuthLog.i(TAG, "D-Store login success.");
						onLoginListener.onSuccess(response);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DenaAuthLog.e(TAG, "D-Store login error", error);
				onLoginListener.onError(new DStoreError(error, DStoreError.DErrorType.AUTH_LOGIN_ERROR));
			}
		});

		// The request is only queued here, so this method returns before either listener runs.
		VolleyManager.getInstance(mActivity).onRunHttp(request);
	}

	/**
	 * Each step writes the previous lookup's result into the shared map and then starts the next
	 * lookup, so the map is complete only when the last step converts it to JSON. The lookup order
	 * is IMEI, IMSI and MAC in compatible mode, or MAC alone otherwise; after that come Android ID
	 * and IP in both cases.
	 */
	public AsyncJob<JSONObject> getCapabilities() {
		// Final so that the anonymous Func steps can write into it; all steps share this one map.
		final Map<String, Object> capabilityMap = new HashMap<String, Object>();
		capabilityMap.put("sdkVersion", "RC9.5.6");
		// These keys are stored with null values.
		capabilityMap.put("uuid", null);
		capabilityMap.put("idfa", Build.SERIAL);
		capabilityMap.put("advertisingId", null);
		capabilityMap.put("bundleId", Utils.getPackageName(mActivity));
		capabilityMap.put("deviceId", 16);

		// Gives the bare language code of the default locale, for example "en" or "zh".
		String lag = Locale.getDefault().getLanguage();
		capabilityMap.put("deviceLanguage", lag);

		DenaAuthLog.d(TAG, "login Capabilities=" + capabilityMap.toString());

		// Both branches end with getMacAddress, so the value this job emits is the MAC address,
		// which the next step stores under "mac".
		final AsyncJob<String> imei;
		// The "imei" and "imsi" keys are added only in compatible mode; otherwise they never
		// appear in the map.
		if (Utils.isCompatibleMode(mActivity)) {
			imei = PermissionUtils.getIMEI(mActivity)
					.flatMap(new Func<String, AsyncJob<String>>() {
						@Override
						public AsyncJob<String> call(String imei) {
							capabilityMap.put("imei", imei);
							return PermissionUtils.getIMSI(mActivity);
						}
					})
					.flatMap(new Func<String, AsyncJob<String>>() {
						@Override
						public AsyncJob<String> call(String imsi) {
							capabilityMap.put("imsi", imsi);
							return PermissionUtils.getMacAddress(mActivity);
						}
					});
		} else {
			imei = PermissionUtils.getMacAddress(mActivity);
		}


		return imei
				.flatMap(new Func<String, AsyncJob<String>>() {
					@Override
					public AsyncJob<String> call(String mac) {
						capabilityMap.put("mac", mac);
						return PermissionUtils.getAndroidId(mActivity);
					}
				})
				.flatMap(new Func<String, AsyncJob<String>>() {
					@Override
					public AsyncJob<String> call(String androidId) {
						capabilityMap.put("androidId", androidId);
						return PermissionUtils.getIp(mActivity);
					}
				})
				.flatMap(new Func<String, AsyncJob<JSONObject>>() {
					@Override
					public AsyncJob<JSONObject> call(String ip) {
						capabilityMap.put("ip", ip);
						// The completed map becomes the capability JSONObject emitted to the
						// caller's Callback.
						return AsyncJob.wrapper(new JSONObject(capabilityMap));
					}
				});
	}

	/**
	 * Echoes extensionFrom back to the caller as "from". Any login failure is reported with code
	 * 503, and the message depends on whether extensionFrom is "sso".
	 */
	public void loginAndCallbackToLSDK(
			final String extensionFrom,
			final String dSdkCredential,
			final OnGetCredential onGetCredential) {
		DenaAuthLog.d(TAG, "Invoke loginAndCallbackToLSDK().\nextensionFrom: " + extensionFrom);

		// If capability collection fails, the error message is shown as a toast, and 1000 ms later
		// the activity finishes and the process exits.
		getCapabilities().start(new Callback<JSONObject>() {
			@Override
			public void onResult(final JSONObject capability) {
				login(dSdkCredential, capability, new OnLoginListener() {
					@Override
					public void onSuccess(JSONObject response) {
						DenaAuthLog.d(TAG, "loginAndCallbackToLSDK-> login success.");
						try {
							// optString returns "" for a missing key, so these tokens are never
							// null. For the SSO token, the length check below is therefore the
							// test that matters.
							String accessToken = response.optString("accessToken");
							String ssoToken = response.optString("ssoToken");
							JSONObject userInfo = response.optJSONObject("userInfo");
							String newUserFlag = response.optString("newUserFlag");
							DenaAuthLog.d(TAG, "loginAndCallbackToLSDK-> TW login success. "
									+ " newUserFlag=" + newUserFlag);

							// For example, this produces {"from":"sso","newUserFlag":"1"}.
							JSONObject extensionJson = new JSONObject();
							extensionJson.put("from", extensionFrom);
							extensionJson.put("newUserFlag", newUserFlag);
							DenaAuthLog.d(TAG, "loginAndCallbackToLSDK-> TW login success. "
									+ " extensionJson=" + extensionJson.toString());

							// D-Store internal use
							DenaAuth.mAccessToken = accessToken;
							// Together with DenaAuth.mAccessToken just above, the token is stored
							// in three places before the caller is notified.
							Utils.setAccessToken(mActivity, accessToken);
							MenubarController.setAccessToken(accessToken);
							// An empty SSO token is logged as an error, but login still proceeds
							// to the callback.
							if (ssoToken != null && ssoToken.length() > 0) {
								DenaAuthLog.d(TAG, "D-Store TW save sso token.");
								Utils.saveSsoToken(mActivity, ssoToken);
							} else {
								DenaAuthLog.e(TAG, "D-Store TW sso token format error.");
							}

							// When userInfo is absent, the credential stays {} and DenaAuth.openId
							// keeps its earlier value.
							JSONObject credential = new JSONObject();
							if (userInfo != null) {
								credential.put("openId", userInfo.optString("openId"));
								credential.put("mid", userInfo.optString("mid"));
								DenaAuth.openId = userInfo.optString("openId");
							}

							// The resulting shape is {"loginMethod": DenaAuth.loginMethod,
							// "credential": {"openId": ..., "mid": ...}}.
							JSONObject lSdkCredential = new JSONObject();
							lSdkCredential.put("loginMethod", DenaAuth.loginMethod);
							lSdkCredential.put("credential", credential);

							DenaAuthLog.i(TAG, "extensionJson:" + extensionJson.toString());
							DenaAuthLog.i(TAG, "extensionFrom:" + extensionFrom);
							DenaAuthLog.i(TAG, "loginMethod:" + DenaAuth.loginMethod);
							DenaAuthLog.i(TAG, "lSdkCredential:" + lSdkCredential.toString());

							// Both JSON objects are passed as strings, and the menubar is added
							// only after onGetToken returns.
							onGetCredential.onGetToken(extensionJson.toString(), lSdkCredential.toString());
							// Add menubar
							MenubarController.addMenubar(mActivity);
						} catch (JSONException e) {
							// Only the put calls can throw here; the failure is reported exactly
							// like a login error, with code 503.
							DenaAuthLog.e(TAG, "Error generating json.", e);
							String errMsg;
							// An "sso" origin gets a fixed English message saying a common login
							// follows; every other origin gets the localized login-failed string.
							if ("sso".equals(extensionFrom)) {
								errMsg = "SSO Login failed, do common login";
								DenaAuthLog.w(TAG, errMsg);
							} else {
								errMsg = R.getString("dena_store_tw_auth_picker_error_message_login_failed");
							}
							onGetCredential.onError(503, errMsg);
						}
					}

					@Override
					public void onError(DStoreError dStoreError) {
						// The DStoreError's own code and message are discarded in favour of 503.
						DenaAuthLog.e(TAG, "loginAndCallback-> login error. dStoreError=" + dStoreError);
						String errMsg;
						if ("sso".equals(extensionFrom)) {
							errMsg = "SSO Login failed, do common login";
							DenaAuthLog.w(TAG, errMsg);
						} else {
							errMsg = R.getString("dena_store_tw_auth_picker_error_message_login_failed");
						}
						onGetCredential.onError(503, errMsg);
					}
				});
			}

			@Override
			public void onError(Exception e) {
				DenaAuthLog.e(TAG, e.getMessage(), e);
				Utils.showShortToast(mActivity, e.getMessage());
				// The 1000 ms delay comes before the activity is finished and System.exit ends the
				// process.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mActivity.finish();
						System.exit(0);
					}
				}, 1000);

			}
		});


	}

	
	
	/**
	 * Success handling matches loginAndCallbackToLSDK, but errors pass through with the
	 * DStoreError's own code and message. For example, an HTTP 401 arrives as 401, and a failure
	 * with no response arrives as 903.
	 */
	public void loginAndCallback(
			final String extensionFrom,
			final String dSdkCredential, 
			final OnGetCredential onGetCredential) {
		DenaAuthLog.d(TAG, "Invoke loginAndCallback()."
				+ "\nextensionFrom: " + extensionFrom);

		getCapabilities().start(new Callback<JSONObject>() {
			@Override
			public void onResult(JSONObject capability) {
				login(dSdkCredential, capability, new OnLoginListener() {
					@Override
					public void onSuccess(JSONObject response) {
						DenaAuthLog.d(TAG, "loginAndCallback-> login success.");
						try {
							String accessToken = response.optString("accessToken");
							String ssoToken = response.optString("ssoToken");
							JSONObject userInfo = response.optJSONObject("userInfo");
							String newUserFlag = response.optString("newUserFlag");
							DenaAuthLog.d(TAG, "loginAndCallback-> login success. newUserFlag="
									+ newUserFlag);

							JSONObject extensionJson = new JSONObject();
							extensionJson.put("from", extensionFrom);
							extensionJson.put("newUserFlag", newUserFlag);
							DenaAuthLog.d(TAG, "loginAndCallback-> login success. extensionJson="
									+ extensionJson.toString());

							// D-Store internal use
							DenaAuth.mAccessToken = accessToken;
							Utils.setAccessToken(mActivity, accessToken);
							MenubarController.setAccessToken(accessToken);
							if (ssoToken != null && ssoToken.length() > 0) {
								DenaAuthLog.d(TAG, "D-Store TW save sso token.");
								Utils.saveSsoToken(mActivity, ssoToken);
							} else {
								DenaAuthLog.e(TAG, "D-Store TW sso token format error.");
							}

							JSONObject credential = new JSONObject();
							if (userInfo != null) {
								credential.put("openId", userInfo.optString("openId"));
								credential.put("mid", userInfo.optString("mid"));
								DenaAuth.openId = userInfo.optString("openId");
							}

							JSONObject lSdkCredential = new JSONObject();
							lSdkCredential.put("loginMethod", DenaAuth.loginMethod);
							lSdkCredential.put("credential", credential);

							onGetCredential.onGetToken(extensionJson.toString(),lSdkCredential.toString());
							// Add menubar
							MenubarController.addMenubar(mActivity);
						} catch (JSONException e) {
							// A JSON build failure is reported as code 503 with an empty message
							// string.
							String errMsg = "";
							if (e != null) {
								e.getMessage();
							}
							onGetCredential.onError(503, errMsg);
						}
					}

					@Override
					public void onError(DStoreError dStoreError) {
						onGetCredential.onError(dStoreError.getErrorCode(), dStoreError.getErrorMsg());
					}
				});
			}

			// Capability collection failures take the same toast-then-exit path as in
			// loginAndCallbackToLSDK.
			@Override
			public void onError(Exception e) {
				DenaAuthLog.e(TAG, e.getMessage(), e);
				Utils.showShortToast(mActivity, e.getMessage());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mActivity.finish();
						System.exit(0);
					}
				}, 1000);

			}
		});
	}

	/**
	 * Posts the bundle ID, phone, area ID, type and a signature to the SMS API. The signature is
	 * the MD5 hex of the phone number followed by a fixed suffix string. The outcome is shown only
	 * as a toast.
	 */
	public void sendVerificationCode(
			final DenaStoreTimerManager timer,
			final String phoneNum,
			int areaId,
			int type) {
		String api = Utils.getVerifySmsAPI(mActivity);
		Map<String, Object> param = new HashMap<String, Object>();
		String sig = phoneNum + "SIG_SALT_PLACEHOLDER";
		param.put("bundleId", mActivity.getPackageName());
		param.put("phone", phoneNum);
		param.put("areaId", areaId);
		param.put("sig", MD5.encode2Hex(sig));
		param.put("type", type);
		JSONObject jo = new JSONObject(param);
		// The timer starts before the request is queued, so the countdown runs while the request
		// is in flight.
		timer.startTimer();
		LCMJsonObjectRequest request = new LCMJsonObjectRequest(
				Request.Method.POST,
				api, jo,
				new Response.Listener<JSONObject>() {  
					@Override
					public void onResponse(JSONObject response) {
						DenaAuthLog.i(TAG, "D-Store sendVerificationCode response success. response=" + response);
						if (response != null) {
							// The status is compared as a string. "1" keeps the timer running.
							// "2", "3" and "404" close it and show their own message. Any other
							// value shows the generic unknown error and leaves the timer running.
							String status = response.optString("status");
							String message = response.optString("message");
							if("1".equals(status)) {
								DenaAuthLog.d(TAG, "Send verify code success");
								Utils.showShortToast(mActivity, R.getString("dena_store_tw_auth_mobile_send_verify_success"));
							} else if("2".equals(status)) {
								timer.closeTimer();
								DenaAuthLog.d(TAG, "Interval not reached");
								Utils.showShortToast(mActivity, R.getString("dena_store_tw_auth_mobile_error_interval_not_reached"));
							} else if ("3".equals(status)) {
								timer.closeTimer();
								DenaAuthLog.d(TAG, "Server response: Send failed");
								Utils.showShortToast(mActivity, R.getString("dena_store_tw_auth_mobile_error_send_verify_failed"));
							} else if ("404".equals(status)) {
								timer.closeTimer();
								DenaAuthLog.d(TAG, "Invalid phone number");
								Utils.showShortToast(mActivity, R.getString("dena_store_tw_auth_forgot_password_no_account"));
							} else {
								DenaAuthLog.d(TAG, "Send verify unknown status. status=" + status);
								// For status "7", the toast shows the unknown-error text, a
								// newline, then the status-code label followed by "7". A missing
								// status leaves nothing after the label.
								Utils.showShortToast(mActivity, R.getString("settings_common_error_unknown_error") + '\n'
										+ R.getString("settings_common_error_status_code") + status);
							}
						}
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						DenaAuthLog.e(TAG, "D-Store sendVerificationCode error", error);
						// The toast message depends on connectivity, and the timer is closed
						// either way.
						if (NetworkUtils.getInstance(mActivity).isOnline()) {
							Utils.showShortToast(mActivity, R.getString("dena_store_tw_auth_mobile_error_send_verification_error"));
						} else {
							Utils.showShortToast(mActivity, R.getString("dena_store_tw_common_error_without_net"));
						}
						timer.closeTimer();
					}
				}
				);
		VolleyManager.getInstance(mActivity).onRunHttp(request);
	}
	
	/**
	 * Toasts go to the activity argument, while the API URL, connectivity check and Volley queue
	 * use mActivity.
	 */
	public void sendVerifyEmail(final DenaStoreTimerManager timer, final Activity activity, String email) {
		String api = SettingsApiConst.getSendVerifyEmailApi(mActivity);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("email", email);
		JSONObject jo = new JSONObject(param);
		timer.startTimer();
		DenaAuthLog.i(TAG, "sendVerifyEmail request/url=" + api);
		LCMJsonObjectRequest request = new LCMJsonObjectRequest(
				Request.Method.POST, 
				api, jo,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						DenaAuthLog.i(TAG, "sendVerifyEmail response success. response=" + response);
						if (response != null) {
							// A missing or non-numeric status becomes -1 and falls into the
							// default branch, which leaves the timer running.
							int status = response.optInt("status", -1);
							String message = response.optString("message");
							switch (status) {
							case 200:
								DenaAuthLog.d(TAG, "Send verify email success");
								Utils.showShortToast(activity,
										R.getString("dena_store_tw_common_send_verify_msg_success"));
								break;
							case 404:
								DenaAuthLog.d(TAG, "Invalid email");
								Utils.showShortToast(activity,
										R.getString("dena_store_tw_auth_forgot_password_no_account"));
								timer.closeTimer();
								break;
							case 500:
								DenaAuthLog.d(TAG, "Send verify email failed");
								Utils.showShortToast(activity,
										R.getString("dena_store_tw_common_error_server_error"));
								timer.closeTimer();
								break;
							default:
								DenaAuthLog.d(TAG, "Send verify email unknown code. code="+ status);
								Utils.showShortToast(activity,
										R.getString("settings_common_error_unknown_error") + '\n'
										+ R.getString("settings_common_error_status_code") + status);
								break;
							}
						}
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						DenaAuthLog.e(TAG, "sendVerifyEmail error", error);
						if (NetworkUtils.getInstance(mActivity).isOnline()) {
							Utils.showShortToast(activity,
									R.getString("dena_store_tw_common_error_server_error"));
						} else {
							Utils.showShortToast(activity,
									R.getString("dena_store_tw_common_error_without_net"));
						}
						timer.closeTimer();
					}
				}
				);
		VolleyManager.getInstance(mActivity).onRunHttp(request);
	}
	
	/**
	 * Posts the caller-built JSON unchanged. Any success response calls onSuccess without its body
	 * being inspected. Errors are wrapped with AUTH_GET_INIT_PARAMS_ERROR, and the request is
	 * queued on the VolleyManager of the activity argument.
	 */
	public void submit2GetPassword(Activity activity, JSONObject summitJson, final ForgotPasswordDialog.OnSetPwdCallback onSetPwdCallback) {
		
		String api = Utils.getSetNewPwdApi(mActivity);
		DenaAuthLog.i(TAG, "submit2GetPassword request/url=" + api);
		
		LCMJsonObjectRequest request = new LCMJsonObjectRequest(
				Request.Method.POST, 
				api, 
				summitJson, 
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						DenaAuthLog.i(TAG, "D-Store submit2GetPassword success. response=" + response);
						onSetPwdCallback.onSuccess();
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						DenaAuthLog.e(TAG, "D-Store submit2GetPassword error", error);
						onSetPwdCallback.onFailed(new DStoreError(error, DStoreError.DErrorType.AUTH_GET_INIT_PARAMS_ERROR));
					}
				});
		VolleyManager.getInstance(activity).onRunHttp(request);
	}

	/**
	 * For each login request, Volley calls exactly one of these: onSuccess on a response, or
	 * onError on failure.
	 */
	public interface OnLoginListener {
		void onSuccess(JSONObject response);
		void onError(DStoreError dStoreError);
	}
}
