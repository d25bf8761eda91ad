/*
 * Receives a credential result: extension and token, or error code and message.
 */
package com.sydelix.lcm.store.dena.auth;

public interface OnGetCredential {
	
	public void onGetToken(String extension, String token);
	
	public void onError(int errorCode, String msg);

}
