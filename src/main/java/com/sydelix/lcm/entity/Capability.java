/*
 * Holds device, app and environment details as a plain bean that travels as JSON. parseFromJson
 * builds an instance from a string with Gson, and the inherited toJson turns one back into a
 * JSONObject; both use the same Const date format, so the two directions agree. Gson matches each
 * JSON key to the field of the same name, so renaming a field changes the wire format. Keys
 * missing from the input leave strings null, numbers 0 and booleans false.
 */
package com.sydelix.lcm.entity;

import com.sydelix.lcm.common.Const;
import com.sydelix.lcm.sdk.LCMLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Capability extends BaseEntity {

    /**
     * Hides BaseEntity.TAG, so log lines from this class carry its own name.
     */
    private static final String TAG = Capability.class.getSimpleName();

    private String apiProvider;

    /**
     * Application Bundle Identifier
     */
    private String bundleId;

    /**
     * Os version of device
     */
    private String osVersion;

    /**
     * Manufacturer of device
     */
    private String manufacturer;

    /**
     * Name of device model
     */
    private String deviceName;

    /**
     * The identifier fields that follow are opaque strings with no format check here. Any left
     * null is omitted from toJson output, because the Gson builder there does not enable null
     * serialization.
     */
    private String imei;

    private String imsi;

    private String androidId;

    private String googleClientId;

    private String idfa;

    private String advertisingId;

    private String deviceToken;

    /**
     * As a primitive, sandbox, like stage, always appears in toJson output and reads false when
     * the parsed JSON lacks it.
     */
    private boolean sandbox;

    /**
     * MAC address of device
     */
    private String mac;

    /**
     * Language of device
     */
    private String deviceLanguage;

    private String region;

    private String activeCodeM;

    private String locale;

    /**
     * SDK version of LCM
     */
    private String sdkVersion;

    /**
     * Application version of client
     */
    private String appVersion;

    private String storeType;

    private String carrier;

    /**
     * Screen height
     */
    private int deviceHeight;

    /**
     * Screen width
     */
    private int deviceWidth;

    private String env;

    /**
     * Product ID
     */
    private String productId;

    private String networkType;

    private boolean stage;

    private String affcode;

    /**
     * Stored as a plain number; nothing in this class converts or checks its unit or range.
     */
    private long timeZoneOffset;

    /**
     * Time zone name
     */
    private String timeZoneName;

    /**
     * Kept exactly as received or set; no hashing is done in this class.
     */
    private String signatureSHA1;

    /**
     * Builds a fresh Gson on each call, with the date format that BaseEntity.toJson uses. Unknown
     * keys are ignored, a null string yields null, and malformed JSON makes fromJson throw
     * JsonSyntaxException, which is not caught here.
     */
    public static Capability parseFromJson(String json) {
        LCMLog.d(TAG, "parseFromJson json=" + json);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat(Const.GSON_DATE_FORMAT);
        Gson gson = gsonBuilder.create();
        return gson.fromJson(json, Capability.class);
    }

    /**
     * The getters from here on return fields as stored, adding no defaults beyond those Java or
     * Gson leave.
     */
    public String getActiveCodeM() {
        return activeCodeM;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getAffcode() {
        return affcode;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getApiProvider() {
        return apiProvider;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getCarrier() {
        return carrier;
    }

    public int getDeviceHeight() {
        return deviceHeight;
    }

    public String getDeviceLanguage() {
        return deviceLanguage;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public int getDeviceWidth() {
        return deviceWidth;
    }

    public String getEnv() {
        return env;
    }

    public String getGoogleClientId() {
        return googleClientId;
    }

    public String getIdfa() {
        return idfa;
    }

    public String getImei() {
        return imei;
    }

    public String getImsi() {
        return imsi;
    }

    public String getLocale() {
        return locale;
    }

    public String getMac() {
        return mac;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getProductId() {
        return productId;
    }

    public String getRegion() {
        return region;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getSignatureSHA1() {
        return signatureSHA1;
    }

    public String getStoreType() {
        return storeType;
    }

    public String getTimeZoneName() {
        return timeZoneName;
    }

    public long getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    public boolean isStage() {
        return stage;
    }

    /**
     * The setters from here on assign without validation or notification. A value reaches JSON
     * only when toJson is called after it is set.
     */
    public void setActiveCodeM(String activeCodeM) {
        this.activeCodeM = activeCodeM;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void setAffcode(String affcode) {
        this.affcode = affcode;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setApiProvider(String apiProvider) {
        this.apiProvider = apiProvider;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setDeviceHeight(int deviceHeight) {
        this.deviceHeight = deviceHeight;
    }

    public void setDeviceLanguage(String deviceLanguage) {
        this.deviceLanguage = deviceLanguage;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setDeviceWidth(int deviceWidth) {
        this.deviceWidth = deviceWidth;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public void setGoogleClientId(String googleClientId) {
        this.googleClientId = googleClientId;
    }

    public void setIdfa(String idfa) {
        this.idfa = idfa;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Unlike null string fields, the values set by setSandbox and setStage are always serialized.
     */
    public void setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setSignatureSHA1(String signatureSHA1) {
        this.signatureSHA1 = signatureSHA1;
    }

    public void setStage(boolean stage) {
        this.stage = stage;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public void setTimeZoneName(String timeZoneName) {
        this.timeZoneName = timeZoneName;
    }

    /**
     * No range is enforced, so any long passed in is serialized unchanged.
     */
    public void setTimeZoneOffset(long timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }
}
