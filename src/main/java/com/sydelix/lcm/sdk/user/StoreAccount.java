/*
 * Holds one store account record as plain string fields, with a getter and setter for each and no
 * checks, so any field may be null. User keeps one as its storeAccount, and Gson fills it from the
 * nested JSON object when a User is parsed.
 */
package com.sydelix.lcm.sdk.user;

public class StoreAccount {
	private String advertisingId;
	private String deviceToken;
	private String from;
	private String newUserFlag;
	private String storeCredential;
	private String storeType;
	private String storeUserId;

	public String getAdvertisingId() {
		return this.advertisingId;
	}

	public String getDeviceToken() {
		return this.deviceToken;
	}

	public String getFrom() {
		return this.from;
	}

	public String getNewUserFlag() {
		return this.newUserFlag;
	}

	public String getStoreCredential() {
		return this.storeCredential;
	}

	public String getStoreType() {
		return this.storeType;
	}

	public String getStoreUserId() {
		return this.storeUserId;
	}

	public void setAdvertisingId(String advertisingId) {
		this.advertisingId = advertisingId;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setNewUserFlag(String newUserFlag) {
		this.newUserFlag = newUserFlag;
	}

	public void setStoreCredential(String storeCredential) {
		this.storeCredential = storeCredential;
	}

	public void setStoreType(String storeType) {
		this.storeType = storeType;
	}

	public void setStoreUserId(String storeUserId) {
		this.storeUserId = storeUserId;
	}

	/**
	 * Builds brace-wrapped key:value text for logging. It is not JSON: values are unquoted and a
	 * null field prints as the word null.
	 */
	public String toString() {
		return "{advertisingId:" + this.advertisingId
			+ ", storeType:" + this.storeType + ", storeUserId:" + this.storeUserId
			+ ", deviceToken:" + this.deviceToken + ", from:" + this.from
			+ ", storeCredential:" + this.storeCredential + ", newUserFlag:" + this.newUserFlag + "}";
	}
}
