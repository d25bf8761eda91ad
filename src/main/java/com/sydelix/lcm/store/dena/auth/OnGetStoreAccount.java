/*
 * Receives store account data on success, or error code and message.
 */
package com.sydelix.lcm.store.dena.auth;

public interface OnGetStoreAccount {

	public void onSuccess(String storeUserId, String deviceToken, String advertisingId);

	public void onError(int errorCode, String msg);
	
}
