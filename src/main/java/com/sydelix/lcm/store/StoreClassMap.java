/*
 * Maps lookup keys to provider class names, callback class names and callback method names, where
 * each key is a store-type prefix followed by a suffix constant, such as "GOOGLE" +
 * PURCHASE_CALLBACK. The constructor records the known suffixes in keyList, then stores a fixed
 * set of entries for each store type plus a DEFAULT_STORE_TYPE set. The overridden get tries the
 * exact key first. When that gives nothing, it rebuilds the key from DEFAULT_STORE_TYPE and the
 * matching suffix, so a store type without its own entry borrows the default one. Only get falls
 * back; containsKey, entrySet and the other HashMap views see the stored entries alone.
 */
package com.sydelix.lcm.store;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 以渠道名+原key作为键值；<p/>
 * 渠道未配置的键回退到DEFAULT_STORE_TYPE对应的值
 */
public class StoreClassMap extends HashMap<String, String> {
	
	/**
	 * Suffix constants appended to a store type. The CALLBACK ones select a callback class entry,
	 * and the _SUCCESS, _ERROR and similar ones select the method to call on it, e.g. "GOOGLE" +
	 * PURCHASE_CALLBACK_SUCCESS maps to onSuccess.
	 */
	public static final String STORE_CREDENTIAL_CALLBACK = "StoreCredentialCallback";
	public static final String STORE_CREDENTIAL_CALLBACK_SUCCESS = "StoreCredentialCallbackSuccess";
	public static final String STORE_CREDENTIAL_CALLBACK_ERROR = "StoreCredentialCallbackError";
	public static final String STORE_ACCOUNT_CALLBACK = "StoreAccountCallback";
	public static final String STORE_ACCOUNT_CALLBACK_SUCCESS = "StoreAccountCallbackSuccess";
	public static final String STORE_ACCOUNT_CALLBACK_ERROR = "StoreAccountCallbackError";
	public static final String PURCHASE_CALLBACK = "PurchaseCallback";
	public static final String PURCHASE_CALLBACK_SUCCESS = "PurchaseCallbackSuccess";
	public static final String PURCHASE_CALLBACK_ERROR = "PurchaseCallbackError";
	public static final String CONSUME_CALLBACK = "ConsumeCallback";
	public static final String CONSUME_CALLBACK_SUCCESS = "ConsumeCallbackSuccess";
	public static final String CONSUME_CALLBACK_ERROR = "ConsumeCallbackError";
	public static final String STRORE_LOGOUT_CALLBACK = "OnLogoutListener";
	public static final String STRORE_LOGOUT_CALLBACK_LOGOUT = "onLogout";
	public static final String RECOVERY_CALLBACK = "RecoveryCallback";
	public  static final String RECOVERY_CALLBACK_SUCCESS = "RecoveryCallbackSuccess";
	public  static final String RECOVERY_CALLBACK_ERROR = "RecoveryCallbackError";
	/**
	 * This suffix is a fully qualified class name, so quit keys look like
	 * "FRIDAYcom.sydelix.lcm.store.dena.OnQuitListener".
	 */
	public static final String STORE_QUIT_CALLBACK = "com.sydelix.lcm.store.dena.OnQuitListener";
	public static final String STORE_QUIT_CALLBACK_ONQUIT = "onQuitComplete";
	public static final String DO_REAL_NAME_CALLBACK = "OnRealNameListener";
	public static final String DO_REAL_NAME_CALLBACK_COMPLETE = "onComplete";
	/**
	 * Not added to keyList, so a missed key ending in it, e.g. "GOOGLEgetInstance", matches no
	 * suffix, and get returns the bare default provider class.
	 */
	public static final String METHOD_GETINSTANCE = "getInstance";
	public static final String REPAY_CALLBACK = "RepayCallback";
	public static final String REPAY_CALLBACK_SUCCESS = "RepayCallbackSuccess";
	public static final String REPAY_CALLBACK_ERROR = "RepayCallbackError";
	
	/**
	 * get tests a missed key against these suffixes and uses the first one in list order that the
	 * key ends with. A suffix that is the tail of another would therefore shadow it if listed
	 * earlier.
	 */
	private List<String> keyList = null;
	
	/**
	 * Keys are case-sensitive concatenations with no separator, so the prefix must match the
	 * store-type string exactly; "googlePurchaseCallback" misses and falls back to the default
	 * entries.
	 */
	public StoreClassMap() {
		super();
		keyList = new ArrayList<String>();
		keyList.add(STORE_CREDENTIAL_CALLBACK);
		keyList.add(STORE_CREDENTIAL_CALLBACK_SUCCESS);
		keyList.add(STORE_CREDENTIAL_CALLBACK_ERROR);
		keyList.add(STORE_ACCOUNT_CALLBACK);
		keyList.add(STORE_ACCOUNT_CALLBACK_SUCCESS);
		keyList.add(STORE_ACCOUNT_CALLBACK_ERROR);
		keyList.add(PURCHASE_CALLBACK);
		keyList.add(PURCHASE_CALLBACK_SUCCESS);
		keyList.add(PURCHASE_CALLBACK_ERROR);
		keyList.add(CONSUME_CALLBACK);
		keyList.add(CONSUME_CALLBACK_SUCCESS);
		keyList.add(CONSUME_CALLBACK_ERROR);
		keyList.add(STRORE_LOGOUT_CALLBACK);
		keyList.add(STRORE_LOGOUT_CALLBACK_LOGOUT);
		keyList.add(RECOVERY_CALLBACK);
		keyList.add(RECOVERY_CALLBACK_SUCCESS);
		keyList.add(RECOVERY_CALLBACK_ERROR);
		keyList.add(STORE_QUIT_CALLBACK);
		keyList.add(STORE_QUIT_CALLBACK_ONQUIT);
		keyList.add(DO_REAL_NAME_CALLBACK);
		keyList.add(DO_REAL_NAME_CALLBACK_COMPLETE);
		keyList.add(REPAY_CALLBACK);
		keyList.add(REPAY_CALLBACK_SUCCESS);
		keyList.add(REPAY_CALLBACK_ERROR);
		
		// A bare store-type key gives the provider class. A prefix plus a suffix ending in
		// Callback or Listener gives that store's callback class, and the Success, Error and
		// method-name suffixes give the method to call on it.
		put("GOOGLE", "com.sydelix.lcm.store.googleplay.GooglePlayStoreProvider");
		put("GOOGLEStoreCredentialCallback", "com.sydelix.lcm.store.googleplay.OnGetCredential");
		put("GOOGLEStoreCredentialCallbackSuccess", "onGetToken");
		put("GOOGLEStoreCredentialCallbackError", "onError");
		put("GOOGLEStoreAccountCallback", "com.sydelix.lcm.store.googleplay.OnGetStoreAccount");
		put("GOOGLEStoreAccountCallbackSuccess", "onSuccess");
		put("GOOGLEStoreAccountCallbackError", "onError");
		put("GOOGLEPurchaseCallback", "com.sydelix.lcm.store.googleplay.OnPurchase");
		put("GOOGLEPurchaseCallbackSuccess", "onSuccess");
		put("GOOGLEPurchaseCallbackError", "onError");
		put("GOOGLEConsumeCallback", "com.sydelix.lcm.store.googleplay.OnConsume");
		put("GOOGLEConsumeCallbackSuccess", "onSuccess");
		put("GOOGLEConsumeCallbackError", "onError");
		put("GOOGLERecoveryCallback", "com.sydelix.lcm.store.googleplay.OnStoreRecovery");
		put("GOOGLERecoveryCallbackSuccess", "onFinish");
		put("GOOGLERecoveryCallbackError", "onError");
		put("GOOGLEOnLogoutListener", "com.sydelix.lcm.store.googleplay.OnLogoutListener");
		put("GOOGLEonLogout", "onLogout");
		// The key embeds the full class-name suffix, while the value is this store's own listener
		// class.
		put("GOOGLEcom.sydelix.lcm.store.dena.OnQuitListener", "com.sydelix.lcm.store.googleplay.OnQuitListener");
		put("GOOGLEonQuitComplete", "onQuitComplete");
		// Only this store has Repay entries, and DEFAULT_STORE_TYPE has none, so any other store's
		// Repay key makes get return null.
		put("GOOGLERepayCallback", "com.sydelix.lcm.store.googleplay.OnStoreRepay");
		put("GOOGLERepayCallbackSuccess", "onSuccess");
		put("GOOGLERepayCallbackError", "onError");

		// This store has no Consume entries, and DEFAULT_STORE_TYPE has none either, so
		// get("LCM_A_TWConsumeCallback") returns null.
		put("LCM_A_TW", "com.sydelix.lcm.store.dena.DenaStoreProvider");
		put("LCM_A_TWStoreCredentialCallback", "com.sydelix.lcm.store.dena.OnGetCredential");
		put("LCM_A_TWStoreCredentialCallbackSuccess", "onGetToken");
		put("LCM_A_TWStoreCredentialCallbackError", "onError");
		put("LCM_A_TWStoreAccountCallback", "com.sydelix.lcm.store.dena.OnGetStoreAccount");
		put("LCM_A_TWStoreAccountCallbackSuccess", "onSuccess");
		put("LCM_A_TWStoreAccountCallbackError", "onError");
		put("LCM_A_TWPurchaseCallback", "com.sydelix.lcm.store.dena.OnPurchase");
		put("LCM_A_TWPurchaseCallbackSuccess", "onSuccess");
		put("LCM_A_TWPurchaseCallbackError", "onError");
		put("LCM_A_TWRecoveryCallback", "com.sydelix.lcm.store.dena.OnStoreRecovery");
		put("LCM_A_TWRecoveryCallbackSuccess", "onFinish");
		put("LCM_A_TWRecoveryCallbackError", "onError");
		put("LCM_A_TWOnLogoutListener", "com.sydelix.lcm.store.dena.OnLogoutListener");
		put("LCM_A_TWonLogout", "onLogout");
		put("LCM_A_TWcom.sydelix.lcm.store.dena.OnQuitListener", "com.sydelix.lcm.store.dena.OnQuitListener");
		put("LCM_A_TWonQuitComplete", "onQuitComplete");

		// This block and GOOGLE are the only ones with Consume entries, so consume lookups return
		// non-null only for these two prefixes.
		put("LCM_A_KR", "com.sydelix.lcm.store.onestore.OneStoreProvider");
		put("LCM_A_KRStoreCredentialCallback", "com.sydelix.lcm.store.onestore.OnGetCredential");
		put("LCM_A_KRStoreCredentialCallbackSuccess", "onGetToken");
		put("LCM_A_KRStoreCredentialCallbackError", "onError");
		put("LCM_A_KRStoreAccountCallback", "com.sydelix.lcm.store.onestore.OnGetStoreAccount");
		put("LCM_A_KRStoreAccountCallbackSuccess", "onSuccess");
		put("LCM_A_KRStoreAccountCallbackError", "onError");
		put("LCM_A_KRPurchaseCallback", "com.sydelix.lcm.store.onestore.OnPurchase");
		put("LCM_A_KRPurchaseCallbackSuccess", "onSuccess");
		put("LCM_A_KRPurchaseCallbackError", "onError");
		put("LCM_A_KRConsumeCallback", "com.sydelix.lcm.store.onestore.OnConsume");
		put("LCM_A_KRConsumeCallbackSuccess", "onSuccess");
		put("LCM_A_KRConsumeCallbackError", "onError");
		put("LCM_A_KRRecoveryCallback", "com.sydelix.lcm.store.onestore.OnStoreRecovery");
		put("LCM_A_KRRecoveryCallbackSuccess", "onFinish");
		put("LCM_A_KRRecoveryCallbackError", "onError");
		put("LCM_A_KROnLogoutListener", "com.sydelix.lcm.store.onestore.OnLogoutListener");
		put("LCM_A_KRonLogout", "onLogout");
		put("LCM_A_KRcom.sydelix.lcm.store.dena.OnQuitListener", "com.sydelix.lcm.store.onestore.OnQuitListener");
		put("LCM_A_KRonQuitComplete", "onQuitComplete");
		
		// Uses the same provider and callback classes as LCM_A_TW, plus real-name entries that
		// only this store and SAMSUNG have.
		put("LCM_A_CN", "com.sydelix.lcm.store.dena.DenaStoreProvider");
		put("LCM_A_CNStoreCredentialCallback", "com.sydelix.lcm.store.dena.OnGetCredential");
		put("LCM_A_CNStoreCredentialCallbackSuccess", "onGetToken");
		put("LCM_A_CNStoreCredentialCallbackError", "onError");
		put("LCM_A_CNStoreAccountCallback", "com.sydelix.lcm.store.dena.OnGetStoreAccount");
		put("LCM_A_CNStoreAccountCallbackSuccess", "onSuccess");
		put("LCM_A_CNStoreAccountCallbackError", "onError");
		put("LCM_A_CNPurchaseCallback", "com.sydelix.lcm.store.dena.OnPurchase");
		put("LCM_A_CNPurchaseCallbackSuccess", "onSuccess");
		put("LCM_A_CNPurchaseCallbackError", "onError");
		put("LCM_A_CNRecoveryCallback", "com.sydelix.lcm.store.dena.OnStoreRecovery");
		put("LCM_A_CNRecoveryCallbackSuccess", "onFinish");
		put("LCM_A_CNRecoveryCallbackError", "onError");
		put("LCM_A_CNOnLogoutListener", "com.sydelix.lcm.store.dena.OnLogoutListener");
		put("LCM_A_CNonLogout", "onLogout");
		put("LCM_A_CNcom.sydelix.lcm.store.dena.OnQuitListener", "com.sydelix.lcm.store.dena.OnQuitListener");
		put("LCM_A_CNonQuitComplete", "onQuitComplete");
		// A store without these keys, such as GOOGLE, gets null for them, because
		// DEFAULT_STORE_TYPE defines no real-name entries.
		put("LCM_A_CNOnRealNameListener","com.sydelix.lcm.store.dena.OnRealNameListener");
		put("LCM_A_CNonComplete","onComplete");

		// No quit entries here, so "ZHIFANDIcom.sydelix.lcm.store.dena.OnQuitListener" falls back
		// to the alliance OnQuitListener, and "ZHIFANDIonQuitComplete" falls back to
		// onQuitComplete from the default set.
		put("ZHIFANDI", "com.sydelix.lcm.store.gfi.GfiStoreProvider");
		put("ZHIFANDIStoreCredentialCallback", "com.sydelix.lcm.store.gfi.OnGetCredential");
		put("ZHIFANDIStoreCredentialCallbackSuccess", "onGetToken");
		put("ZHIFANDIStoreCredentialCallbackError", "onError");
		put("ZHIFANDIStoreAccountCallback", "com.sydelix.lcm.store.gfi.OnGetStoreAccount");
		put("ZHIFANDIStoreAccountCallbackSuccess", "onSuccess");
		put("ZHIFANDIStoreAccountCallbackError", "onError");
		put("ZHIFANDIPurchaseCallback", "com.sydelix.lcm.store.gfi.OnPurchase");
		put("ZHIFANDIPurchaseCallbackSuccess", "onSuccess");
		put("ZHIFANDIPurchaseCallbackError", "onError");
		put("ZHIFANDIRecoveryCallback", "com.sydelix.lcm.store.gfi.OnStoreRecovery");
		put("ZHIFANDIRecoveryCallbackSuccess", "onFinish");
		put("ZHIFANDIRecoveryCallbackError", "onError");
		put("ZHIFANDIOnLogoutListener", "com.sydelix.lcm.store.gfi.OnLogoutListener");
		put("ZHIFANDIonLogout", "onLogout");

		// Its classes live in a dena.payment package rather than dena, and it carries real-name
		// entries like LCM_A_CN.
		put("SAMSUNG", "com.sydelix.lcm.store.dena.payment.SamsungProvider");
		put("SAMSUNGStoreCredentialCallback", "com.sydelix.lcm.store.dena.payment.OnGetCredential");
		put("SAMSUNGStoreCredentialCallbackSuccess", "onGetToken");
		put("SAMSUNGStoreCredentialCallbackError", "onError");
		put("SAMSUNGStoreAccountCallback", "com.sydelix.lcm.store.dena.payment.OnGetStoreAccount");
		put("SAMSUNGStoreAccountCallbackSuccess", "onSuccess");
		put("SAMSUNGStoreAccountCallbackError", "onError");
		put("SAMSUNGPurchaseCallback", "com.sydelix.lcm.store.dena.payment.OnPurchase");
		put("SAMSUNGPurchaseCallbackSuccess", "onSuccess");
		put("SAMSUNGPurchaseCallbackError", "onError");
		put("SAMSUNGRecoveryCallback", "com.sydelix.lcm.store.dena.payment.OnStoreRecovery");
		put("SAMSUNGRecoveryCallbackSuccess", "onFinish");
		put("SAMSUNGRecoveryCallbackError", "onError");
		put("SAMSUNGOnLogoutListener", "com.sydelix.lcm.store.dena.payment.OnLogoutListener");
		put("SAMSUNGonLogout", "onLogout");
		put("SAMSUNGcom.sydelix.lcm.store.dena.OnQuitListener","com.sydelix.lcm.store.dena.payment.OnQuitListener");
		put("SAMSUNGonQuitComplete", "onQuitComplete");
		put("SAMSUNGOnRealNameListener","com.sydelix.lcm.store.dena.payment.OnRealNameListener");
		put("SAMSUNGonComplete", "onComplete");

		// Defines neither Consume nor real-name entries; its quit key is the one shown in the
		// STORE_QUIT_CALLBACK comment.
		put("FRIDAY", "com.sydelix.lcm.store.friday.FridayProvider");
		put("FRIDAYStoreCredentialCallback", "com.sydelix.lcm.store.friday.OnGetCredential");
		put("FRIDAYStoreCredentialCallbackSuccess", "onGetToken");
		put("FRIDAYStoreCredentialCallbackError", "onError");
		put("FRIDAYStoreAccountCallback", "com.sydelix.lcm.store.friday.OnGetStoreAccount");
		put("FRIDAYStoreAccountCallbackSuccess", "onSuccess");
		put("FRIDAYStoreAccountCallbackError", "onError");
		put("FRIDAYPurchaseCallback", "com.sydelix.lcm.store.friday.OnPurchase");
		put("FRIDAYPurchaseCallbackSuccess", "onSuccess");
		put("FRIDAYPurchaseCallbackError", "onError");
		put("FRIDAYRecoveryCallback", "com.sydelix.lcm.store.friday.OnStoreRecovery");
		put("FRIDAYRecoveryCallbackSuccess", "onFinish");
		put("FRIDAYRecoveryCallbackError", "onError");
		put("FRIDAYOnLogoutListener", "com.sydelix.lcm.store.friday.OnLogoutListener");
		put("FRIDAYonLogout", "onLogout");
		put("FRIDAYcom.sydelix.lcm.store.dena.OnQuitListener", "com.sydelix.lcm.store.friday.OnQuitListener");
		put("FRIDAYonQuitComplete", "onQuitComplete");

		// The fallback set read by get. It covers credential, account, purchase, recovery, logout
		// and quit, but not consume, real-name or repay, so those keys stay null for any store
		// lacking its own entry.
		put("DEFAULT_STORE_TYPE", "com.sydelix.lcm.store.alliance.DeNAAllianceStoreProvider");
		put("DEFAULT_STORE_TYPEStoreCredentialCallback", "com.sydelix.lcm.store.alliance.OnGetCredential");
		put("DEFAULT_STORE_TYPEStoreCredentialCallbackSuccess", "onGetToken");
		put("DEFAULT_STORE_TYPEStoreCredentialCallbackError", "onError");
		put("DEFAULT_STORE_TYPEStoreAccountCallback", "com.sydelix.lcm.store.alliance.OnGetStoreAccount");
		put("DEFAULT_STORE_TYPEStoreAccountCallbackSuccess", "onSuccess");
		put("DEFAULT_STORE_TYPEStoreAccountCallbackError", "onError");

		put("DEFAULT_STORE_TYPEPurchaseCallback", "com.sydelix.lcm.store.alliance.OnPurchase");
		put("DEFAULT_STORE_TYPEPurchaseCallbackSuccess", "onSuccess");
		put("DEFAULT_STORE_TYPEPurchaseCallbackError", "onError");

		put("DEFAULT_STORE_TYPERecoveryCallback", "com.sydelix.lcm.store.alliance.OnStoreRecovery");
		put("DEFAULT_STORE_TYPERecoveryCallbackSuccess", "onFinish");
		put("DEFAULT_STORE_TYPERecoveryCallbackError", "onError");
		put("DEFAULT_STORE_TYPEOnLogoutListener", "com.sydelix.lcm.store.alliance.OnLogoutListener");
		put("DEFAULT_STORE_TYPEonLogout", "onLogout");
		put("DEFAULT_STORE_TYPEcom.sydelix.lcm.store.dena.OnQuitListener", "com.sydelix.lcm.store.alliance.OnQuitListener");
		put("DEFAULT_STORE_TYPEonQuitComplete", "onQuitComplete");
}
	
	@Override
	public String get(Object key) {
		String value = super.get(key);

		// TextUtils.isEmpty treats null and "" alike, so a stored empty value also triggers the
		// fallback. A non-String key, including null, skips it and returns the raw lookup.
		if (TextUtils.isEmpty(value) && key instanceof String){
			if(key == null || keyList == null || keyList.isEmpty()){
				return value;
			}
			
			String picKey = null;
			// For example, "SAMSUNGConsumeCallback" misses, matches suffix ConsumeCallback and
			// becomes "DEFAULT_STORE_TYPEConsumeCallback", which is also absent, so null comes
			// back. "OTHERPurchaseCallback" likewise becomes "DEFAULT_STORE_TYPEPurchaseCallback"
			// and yields the alliance OnPurchase class.
			for(String keysuffix : keyList){
				if(!TextUtils.isEmpty(keysuffix) && ((String) key).endsWith(keysuffix)){
					picKey = "DEFAULT_STORE_TYPE"+keysuffix;
					break;
				}
				
			}
			// A key matching no suffix is treated as a bare store type, so an unlisted "OTHER"
			// gets the alliance provider class.
			if(picKey == null){
				picKey = "DEFAULT_STORE_TYPE";
			}
			
			// Only one fallback level is tried; a missing default entry returns null rather than
			// falling back again.
			return super.get(picKey);
		}
		
		return value;
	}
	
}
