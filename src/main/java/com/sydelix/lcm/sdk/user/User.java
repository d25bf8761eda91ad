/*
 * Holds a user's id, location and store account as parsed by Gson, and drives account linking,
 * loading, unlinking and link-info queries against the server through LCMAuthorizationTask.
 * linkAccount, linkOrLoadAccount and loadAccount check their arguments. Then, unless the social
 * type is oneTimeCode, each first fetches the social account from a SocialProvider cached in
 * LCMApplication, writes it into the caller's SocialInfo, and only then calls its private
 * do-method. The do-methods turn the server's JSONObject or VolleyError into one callback call,
 * and the load paths store the access token and resulting User on LCMApplication. Results arrive
 * asynchronously through the nested callback interfaces.
 */
package com.sydelix.lcm.sdk.user;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.common.Const;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.authorize.LCMAuthorizationTask;
import com.sydelix.lcm.sdk.authorize.LCMAuthorizationTask.GetLinkInfoListener;
import com.sydelix.lcm.sdk.authorize.LCMAuthorizationTask.LinkAccountListener;
import com.sydelix.lcm.sdk.authorize.LCMAuthorizationTask.LinkOrLoadAccountListener;
import com.sydelix.lcm.sdk.authorize.LCMAuthorizationTask.LoadAccountListener;
import com.sydelix.lcm.sdk.authorize.LCMAuthorizationTask.UnlinkAccountListener;
import com.sydelix.lcm.sdk.social.SocialInfo;
import com.sydelix.lcm.socialprovider.SocialProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
	private static final String TAG = "User";
	/**
	 * Gson sets these fields from matching JSON keys in parseFromJson; a key absent from the JSON
	 * leaves the default, so userId reads 0 and the strings null.
	 */
	private long userId;
	private String city;
	private String stateprov;
	private String country;
	private String region;
	private StoreAccount storeAccount;

	/**
	 * Sends the link request and reports a JSON string with up to three keys: serverInfo (the raw
	 * response), socialInfo (the provider data parsed back into an object) and socialAccount (the
	 * server's message).
	 */
	private void doLCMLink(Activity activity, final SocialInfo socialInfo, final LinkAccountCallback callback) {
		LCMAuthorizationTask.getInstance(activity).linkAccount(socialInfo, new LinkAccountListener() {

			@Override
			public void onSuccess(JSONObject response) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("serverInfo", response);
				// If the stored social info string does not parse, the socialInfo key is left out
				// and the rest of the map is still reported.
				try {
					map.put("socialInfo", new JSONObject(socialInfo.getSocialInfo()));
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				LCMLog.i(TAG, "doLCMLink response:" + response);
				// A null response and a response without code both give 0, because optInt returns
				// 0 for a missing key.
				int status = response == null ? 0 : response.optInt("code");
				String message = "";

				if (response != null) {
					message = response.optString("message");
					map.put("socialAccount", message);
				}
				JSONObject jsonObject = new JSONObject(map);
				LCMLog.i(TAG, "account:" + jsonObject.toString());
				// Both branches pass a null error, so the caller must read serverInfo.code in the
				// JSON to tell a 200 link from a refused one.
				if (status != 200) {
					LCMLog.d(TAG, "linkAccount failed. response:" + response);
					callback.onComplete(socialInfo.getSocialType(), jsonObject.toString(), null);
				} else {
					LCMLog.d(TAG, "linkAccount success");
					callback.onComplete(socialInfo.getSocialType(), jsonObject.toString(), null);
				}
			}

			@Override
			public void onError(VolleyError error) {
				LCMLog.e(TAG, "linkAccount error", error);
				// Clears the account and info that the provider step wrote into the caller's
				// SocialInfo, so after a failed request the object no longer carries them.
				socialInfo.setSocialAccount(null);
				socialInfo.setSocialInfo(null);
				callback.onComplete(null, null, new LCMError(error, LCMError.ErrorType.AUTH_LINK_ACCOUNT_ERROR));
			}
		});

	}

	/**
	 * Sends one request that the server answers either as a link or as a load. The code field
	 * decides which: 0 or absent means load, anything else means link.
	 */
	private void doLCMLinkOrLoad(Activity activity, final SocialInfo socialInfo, final LinkOrLoadAccountCallback callback) {
		LCMAuthorizationTask.getInstance(activity).linkOrLoadAccount(socialInfo, new LinkOrLoadAccountListener() {

			@Override
			public void onSuccess(JSONObject response) {
				LCMLog.d(TAG, "linkOrLoadAccount onSuccess. response: " + response);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("serverInfo", response);
				try {
					map.put("socialInfo", new JSONObject(socialInfo.getSocialInfo()));
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// These defaults survive a null response, which then lands in the load branch with
				// no token and is reported as an error.
				int status = 0;
				String message = null;
				String accessToken = null;
				User userBefore = null;
				User userAfter = null;
				JSONObject account = response;
				// When the response is null, status stays 0 and accessToken stays null, so the load
				// path below reports an error.
				if (account != null) {
					status = account.optInt("code");
					message = account.optString("message");
					JSONObject acountInfoBefore = account.optJSONObject("userInfoBefore");
					JSONObject acountInfoAfter = account.optJSONObject("userInfoAfter");
					// optString returns an empty string, not null, when accessToken is absent, so
					// the link branch can hand the callback "" as the token.
					accessToken = account.optString("accessToken");
					userBefore = acountInfoBefore == null ? null : User.parseFromJson(acountInfoBefore.toString());
					userAfter = acountInfoAfter == null ? null : User.parseFromJson(acountInfoAfter.toString());
					map.put("socialAccount", message);
				}
				JSONObject jsonObject = new JSONObject(map);
				LCMLog.i(TAG, "jsonObject:" + jsonObject.toString());
				// Example: {"accessToken":"abc","userInfoAfter":{...}} has no code, so status is 0
				// and the token is non-empty. The token and userAfter go to LCMApplication and the
				// callback gets them with a null error. {"code":0} with no token reports
				// AUTH_LINKORLOAD_ACCOUNT_ERROR instead.
				if (status == 0) {
					if (!TextUtils.isEmpty(accessToken)) {
						LCMLog.d(TAG, "linkOrLoadAccount success. It's a LOAD process.");
						if (!TextUtils.isEmpty(accessToken)) {
							// getApplication must return an LCMApplication or this cast throws
							// ClassCastException inside the listener.
							LCMApplication lcmApplication = (LCMApplication)activity.getApplication();
							lcmApplication.setAccessToken(accessToken);
							lcmApplication.setUser(userAfter);
						}
						callback.onComplete(socialInfo.getSocialType(), jsonObject.toString(), userAfter, userBefore, accessToken, null);
					} else {
						LCMLog.d(TAG, "linkOrLoadAccount failed. No access token. response:" + response);
						callback.onComplete(null, null, null, null, null, new LCMError(LCMError.ErrorType.AUTH_LINKORLOAD_ACCOUNT_ERROR));
					}
				} else {
					// Example: {"code":200,"message":"ok"} and {"code":500} both reach the
					// callback with a null error and the application state left unchanged. The
					// caller tells them apart through serverInfo.code in the JSON string.
					LCMLog.d(TAG, "linkOrLoadAccount success. It's a LINK process.");
					if (status != 200) {
						LCMLog.d(TAG, "Link process failed. response:" + response);
						callback.onComplete(socialInfo.getSocialType(), jsonObject.toString(), userAfter, userBefore, accessToken, null);
					} else {
						LCMLog.d(TAG, "Link process success.");
						callback.onComplete(socialInfo.getSocialType(), jsonObject.toString(), userAfter, userBefore, accessToken, null);
					}
				}
			}

			@Override
			public void onError(VolleyError error) {
				LCMLog.e(TAG, "linkOrLoadAccount error", error);
				socialInfo.setSocialAccount(null);
				socialInfo.setSocialInfo(null);
				callback.onComplete(null, null, null, null, null, new LCMError(error, LCMError.ErrorType.AUTH_LINKORLOAD_ACCOUNT_ERROR));
			}
		});
	}

	/**
	 * Unlike doLCMLinkOrLoad, any successful response is treated as a load, with no code check.
	 */
	private void doLCMLoad(final Activity activity, SocialInfo socialInfo, final LoadAccountCallback callback) {
		LCMAuthorizationTask.getInstance(activity).loadAccount(socialInfo, new LoadAccountListener() {

			@Override
			public void onSuccess(JSONObject response) {
				User userAfter = null;
				String accessToken = null;
				User userBefore = null;
				if (response != null) {
					JSONObject jsonBefore = response.optJSONObject("userInfoBefore");
					JSONObject jsonAfter = response.optJSONObject("userInfoAfter");
					accessToken = response.optString("accessToken");
					// Both userInfoBefore and userInfoAfter are optional. A missing object leaves
					// that User null instead of failing.
					userBefore = jsonBefore == null ? null : User.parseFromJson(jsonBefore.toString());
					userAfter = jsonAfter == null ? null : User.parseFromJson(jsonAfter.toString());
				}
				// The token and user on LCMApplication are overwritten on every successful
				// response, with null when the response is null or lacks the objects. A response
				// without accessToken stores "" as the token.
				LCMApplication lcmApplication = (LCMApplication)activity.getApplication();
				lcmApplication.setAccessToken(accessToken);
				lcmApplication.setUser(userAfter);
				callback.onComplete(userAfter, userBefore, accessToken, null);
			}

			@Override
			public void onError(VolleyError error) {
				LCMLog.e(TAG, "loadAccount error", error);
				callback.onComplete(null, null, null, new LCMError(error, LCMError.ErrorType.AUTH_LOAD_ACCOUNT_ERROR));
			}
		});
	}

	/**
	 * Reports true with a null error on success, or false with AUTH_UNLINK_ACCOUNT_ERROR on a
	 * network or server error.
	 */
	private void doLCMUnlink(Activity activity, SocialInfo socialInfo, final UnlinkAccountCallback callback) {
		LCMAuthorizationTask.getInstance(activity).unlinkAccount(socialInfo, new UnlinkAccountListener() {

			@Override
			public void onSuccess() {
				callback.onComplete(true, null);
			}

			@Override
			public void onError(VolleyError error) {
				LCMLog.e(TAG, "unlinkAccount error", error);
				callback.onComplete(false, new LCMError(error, LCMError.ErrorType.AUTH_UNLINK_ACCOUNT_ERROR));
			}
		});
	}

	/**
	 * The date format from Const applies to any date-typed field Gson meets. Malformed JSON makes
	 * Gson throw JsonSyntaxException, which is not caught here and so escapes into the calling
	 * listener.
	 */
	public static User parseFromJson(String json) {
		LCMLog.d(TAG, "parseFromJson json=" + json);
		GsonBuilder gsonb = new GsonBuilder();
		gsonb.setDateFormat(Const.GSON_DATE_FORMAT);
		Gson gson = gsonb.create();
		return gson.fromJson(json, User.class);
	}

	/**
	 * Gson uses this constructor when parsing, so every field not in the JSON keeps its default.
	 */
	public User() {}

	public User(long userId, String city, String stateprov, String country, String region, StoreAccount storeAccount) {
		this.userId = userId;
		this.city = city;
		this.stateprov = stateprov;
		this.country = country;
		this.region = region;
		this.storeAccount = storeAccount;
	}

	public String getCity() {
		return this.city;
	}

	public String getCountry() {
		return this.country;
	}

	/**
	 * Asks the server which social accounts are linked and reports them as a list of SocialInfo
	 * objects parsed from the socialList array.
	 */
	public void getLinkInfo(Activity activity, final GetLinkInfoCallback callback) {
		LCMLog.d(TAG, "Invoke getLinkInfo()");
		// With a null callback there is nobody to tell, so the method logs and returns without any
		// callback call.
		if (activity == null || callback == null) {
			LCMLog.e(TAG, "getLinkInfo error. errorMsg: " + "activity & callback can not be null");
			if (callback != null) {
				callback.onComplete(null, new LCMError(LCMError.ErrorType.PARAMETER_ERROR));
			}
		} else {
			LCMAuthorizationTask.getInstance(activity).getLinkInfo(new GetLinkInfoListener() {

				@Override
				public void onSuccess(String socialJson) {
					LCMLog.d(TAG, "getLinkInfo success");
					List<SocialInfo> socialInfoList = new ArrayList<SocialInfo>();
					// A missing socialList gives an empty list. If an entry fails, for example the
					// second of three is not an object, getJSONObject throws at index 1, and the
					// list keeps only the first entry.
					try {
						JSONObject parentArray = new JSONObject(socialJson);
						JSONArray jsonArray = parentArray.optJSONArray("socialList");
						for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							SocialInfo info = SocialInfo.parseFromJson(jsonObject.toString());
							socialInfoList.add(info);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Called with a null error even when parsing stopped early, so a short or
					// empty list does not by itself mean failure.
					callback.onComplete(socialInfoList, null);
				}

				@Override
				public void onError(VolleyError error) {
					LCMLog.e(TAG, "getLinkInfo error", error);
					callback.onComplete(null, new LCMError(error, LCMError.ErrorType.AUTH_GET_LINK_INFO_ERROR));
				}
			});
		}
	}

	public String getRegion() {
		return this.region;
	}

	public String getStateprov() {
		return this.stateprov;
	}

	public StoreAccount getStoreAccount() {
		return this.storeAccount;
	}

	public long getUserId() {
		return this.userId;
	}

	/**
	 * A oneTimeCode type goes straight to the server. Any other type first needs the social
	 * account from its SocialProvider, and only a successful fetch reaches doLCMLink.
	 */
	public void linkAccount(final Activity activity, final SocialInfo socialInfo, final LinkAccountCallback callback) {
        LCMLog.d(TAG,"Invoke linkAccount()");
        // A null callback means the failure is only logged; no result is ever delivered.
        if (activity == null || socialInfo == null || callback == null){
            Log.e(TAG,"linkAccount error. errorMsg: " + "activity & socialInfo & callback can not be null");
            if (callback != null) {
                callback.onComplete(null, null, new LCMError(LCMError.ErrorType.PARAMETER_ERROR));
            }
            return;
        }
        LCMLog.d(TAG,socialInfo.toString());
        if("oneTimeCode".equals(socialInfo.getSocialType())){
            doLCMLink(activity, socialInfo, callback);
        }else{
            SocialProvider socialProvider = null;
            // Providers are cached in LCMApplication by social type, so repeated calls reuse one
            // instance. A type that SocialProvider.getInstance cannot build returns null and is
            // not cached, so the next call tries again.
            LCMApplication lcmApplication = (LCMApplication)activity.getApplication();
            if (lcmApplication != null){
                Map<String, SocialProvider> allSocialProviders = lcmApplication.getAllSocialProviders();
                if (allSocialProviders.containsKey(socialInfo.getSocialType())) {
                    socialProvider = (SocialProvider)allSocialProviders.get(socialInfo.getSocialType());
                } else {
                    LCMLog.d("======getSocialType()", socialInfo.getSocialType());
                    socialProvider = SocialProvider.getInstance(activity, socialInfo.getSocialType());
                    if (socialProvider != null) {
                        lcmApplication.putSocialProvider(socialInfo.getSocialType(), socialProvider);
                    }
                }
            }else{
                // Without an application object the provider is built fresh each time and not
                // cached.
                socialProvider = SocialProvider.getInstance(activity, socialInfo.getSocialType());
            }

            if(socialProvider != null) {
                // A null app id is sent as an empty string.
                socialProvider.getSocialAccount(activity, socialInfo.getSocialAppId() != null ? socialInfo.getSocialAppId() : "", new SocialProvider.OnGetSocialAccount() {
                    public void onError(int errorCode, String errorMsg) {
                        LCMLog.e(TAG, "linkAccount/getSocialAccount error. errorCode: " + errorCode + "; errorMsg: " + errorMsg);
                        callback.onComplete(null, null, new LCMError(errorCode, errorMsg, LCMError.ErrorType.AUTH_SOCIAL_ACCOUNT_ERROR));
                    }

                    public void onSuccess(JSONObject response) {
                        Log.d(TAG, "linkAccount/getSocialAccount success. socialJson=" + response);
                        // This writes into the caller's SocialInfo before the server call; a
                        // missing userId stores "" as the social account.
                        socialInfo.setSocialAccount(response.optString("userId"));
                        socialInfo.setSocialInfo(response.toString());
                        LCMLog.d(TAG, "doLCMLink >> socialInfo ");
                        doLCMLink(activity, socialInfo, callback);
                    }
                });
            } else {
                LCMLog.e(TAG, "socialProvider is null.Skip linkAccount.");
                // Reports INIT_SOCIAL_PROVIDER_ERROR when no provider exists for the social type,
                // and no server request is made.
                callback.onComplete(null, null, new LCMError(LCMError.ErrorType.INIT_SOCIAL_PROVIDER_ERROR));
            }
        }
	}

	/**
	 * Follows the same argument check, oneTimeCode shortcut and provider lookup as linkAccount,
	 * but ends in doLCMLinkOrLoad. Every failure reports null for all five result values along
	 * with the error.
	 */
	public void linkOrLoadAccount(final Activity activity, final SocialInfo socialInfo, final LinkOrLoadAccountCallback callback) {
		LCMLog.d(TAG, "Invoke linkOrLoadAccount()");
		if (activity == null || socialInfo == null || callback == null) {
			Log.e(TAG, "linkOrLoadAccount error. errorMsg: " + "activity & socialInfo & callback can not be null");
			if (callback != null) {
				callback.onComplete(null, null, null, null, null, new LCMError(LCMError.ErrorType.PARAMETER_ERROR));
			}
			return;
		}
		LCMLog.d(TAG, socialInfo.toString());
		if("oneTimeCode".equals(socialInfo.getSocialType())){
			doLCMLinkOrLoad(activity, socialInfo, callback);
		}else{
			SocialProvider socialProvider = null;
			LCMApplication lcmApplication = (LCMApplication)activity.getApplication();
			if (lcmApplication != null) {
				Map<String, SocialProvider> allSocialProviders = lcmApplication.getAllSocialProviders();
				if (allSocialProviders.containsKey(socialInfo.getSocialType())) {
					socialProvider = (SocialProvider)allSocialProviders.get(socialInfo.getSocialType());
				}else{
					LCMLog.d("======getSocialType()", socialInfo.getSocialType());
					socialProvider = SocialProvider.getInstance(activity, socialInfo.getSocialType());
					if (socialProvider != null) {
						lcmApplication.putSocialProvider(socialInfo.getSocialType(), socialProvider);
					}
				}
			} else {
				socialProvider = SocialProvider.getInstance(activity, socialInfo.getSocialType());
			}
		
			if(socialProvider != null){
				socialProvider.getSocialAccount(activity, socialInfo.getSocialAppId() != null ? socialInfo.getSocialAppId() : "", new SocialProvider.OnGetSocialAccount() {
					public void onError(int errorCode, String errorMsg) {
						LCMLog.e(TAG, "linkOrLoadAccount/getSocialAccount error. errorCode: " + errorCode + "; errorMsg: " + errorMsg);
						callback.onComplete(null, null, null, null, null, new LCMError(errorCode, errorMsg, LCMError.ErrorType.AUTH_SOCIAL_ACCOUNT_ERROR));
					}
		
					public void onSuccess(JSONObject response) {
						Log.d(TAG, "linkOrLoadAccount/getSocialAccount success. socialJson=" + response);
						// Sets the social account and info on the caller's SocialInfo before the
						// request; doLCMLinkOrLoad re-parses that info string for its socialInfo
						// key.
						socialInfo.setSocialAccount(response.optString("userId"));
						socialInfo.setSocialInfo(response.toString());
						doLCMLinkOrLoad(activity, socialInfo, callback);
					}
				});
			} else {
				LCMLog.e(TAG, "socialProvider is null.Skip linkOrLoadAccount.");
				callback.onComplete(null, null, null, null, null, new LCMError(LCMError.ErrorType.INIT_SOCIAL_PROVIDER_ERROR));
			}
		}
	}

	/**
	 * Follows the same argument check, oneTimeCode shortcut and provider lookup as linkAccount,
	 * but ends in doLCMLoad. The load writes the token and user into LCMApplication.
	 */
	public void loadAccount(final Activity activity, final SocialInfo socialInfo, final LoadAccountCallback callback) {
		LCMLog.d(TAG, "Invoke loadAccount()");
		if (activity == null || socialInfo == null || callback == null) {
			Log.e(TAG, "loadAccount error. errorMsg: " + "activity & socialInfo & callback can not be null");
			if (callback != null) {
				callback.onComplete(null, null, null, new LCMError(LCMError.ErrorType.PARAMETER_ERROR));
			}
			return;
		}
        LCMLog.d(TAG, socialInfo.toString());
		if("oneTimeCode".equals(socialInfo.getSocialType())){
			doLCMLoad(activity, socialInfo, callback);	
		}else{
			SocialProvider socialProvider = null;
			LCMApplication lcmApplication = (LCMApplication)activity.getApplication();
			if (lcmApplication != null) {
				Map<String, SocialProvider> allSocialProviders = lcmApplication.getAllSocialProviders();
				if (allSocialProviders.containsKey(socialInfo.getSocialType())) {
					socialProvider = (SocialProvider)allSocialProviders.get(socialInfo.getSocialType());
				}else{
					LCMLog.d("======getSocialType()", socialInfo.getSocialType());
					socialProvider = SocialProvider.getInstance(activity, socialInfo.getSocialType());
					if (socialProvider != null) {
						lcmApplication.putSocialProvider(socialInfo.getSocialType(), socialProvider);
					}
				}
			} else {
				socialProvider = SocialProvider.getInstance(activity, socialInfo.getSocialType());
			}
		
			if(socialProvider != null) {
				socialProvider.getSocialAccount(activity, socialInfo.getSocialAppId() != null ? socialInfo.getSocialAppId() : "", new SocialProvider.OnGetSocialAccount() {
					public void onError(int errorCode, String errorMsg) {
						LCMLog.e(TAG, "loadAccount/getSocialAccount error. errorCode: " + errorCode + "; errorMsg: " + errorMsg);
						callback.onComplete(null, null, null, new LCMError(errorCode, errorMsg, LCMError.ErrorType.AUTH_SOCIAL_ACCOUNT_ERROR));
					}
		
					public void onSuccess(JSONObject response) {
						Log.d(TAG, "loadAccount/getSocialAccount success. socialJson=" + response);
						socialInfo.setSocialAccount(response.optString("userId"));
						socialInfo.setSocialInfo(response.toString());
						doLCMLoad(activity, socialInfo, callback);
					}
				});
			} else {
				LCMLog.e(TAG, "socialProvider is null.Skip loadAccount.");
				callback.onComplete(null, null, null, new LCMError(LCMError.ErrorType.INIT_SOCIAL_PROVIDER_ERROR));
			}
		}
	}

	public void setStateprov(String stateprov) {
		this.stateprov = stateprov;
	}

	public void setStoreAccount(StoreAccount storeAccount) {
		this.storeAccount = storeAccount;
	}
	
	public String toString() {
		return "{userId:" + this.userId + ", city:" + this.city
			+ ", stateprov:" + this.stateprov + ", country:" + this.country
			+ ", region:" + this.region + ", storeAccount:" + this.storeAccount + "}";
	}

	/**
	 * Skips the SocialProvider step for every social type and sends the caller's SocialInfo as it
	 * is to doLCMUnlink.
	 */
	public void unlinkAccount(Activity activity, SocialInfo socialInfo, UnlinkAccountCallback callback) {
		LCMLog.d(TAG, "Invoke loadAccount()");
		if (activity == null || socialInfo == null || callback == null) {
			Log.e(TAG, "UnlinkAccount error. errorMsg: " + "activity & socialInfo & callback can not be null");
			if (callback != null) {
				callback.onComplete(false, new LCMError(LCMError.ErrorType.PARAMETER_ERROR));
			}
		} else {
			LCMLog.d(TAG, socialInfo.toString());
			doLCMUnlink(activity, socialInfo, callback);
		}
	}

	/**
	 * Gets the parsed list and a null error on success, or a null list and an error on a parameter
	 * or network failure.
	 */
	public interface GetLinkInfoCallback {
		public void onComplete(List<SocialInfo> socialInfoList, LCMError error);
	}

	/**
	 * On any server response error is null and userInfoJson carries serverInfo, socialInfo and
	 * socialAccount. On failure before or during the request, socialType and userInfoJson are
	 * null.
	 */
	public interface LinkAccountCallback {
		public void onComplete(String socialType, String userInfoJson, LCMError error);
	}

	/**
	 * On any server response error is null. userAfter and userBefore may still be null when the
	 * response lacks userInfoAfter or userInfoBefore. On failure all five values are null.
	 */
	public interface LinkOrLoadAccountCallback {
		public void onComplete(String socialType, String socialInfo, User userAfter, User userBefore, String accessToken, LCMError error);
	}

	/**
	 * On success error is null, but the users and token may be null or empty if the response
	 * lacked them.
	 */
	public interface LoadAccountCallback {
		public void onComplete(User userAfter, User userBefore, String accessToken, LCMError error);
	}

	public interface UnlinkAccountCallback {
		public void onComplete(boolean success, LCMError error);
	}
}
