/*
 * Holds the device, app and event fields sent as the baseInfo part of each tracking payload. Every
 * field is a String left null until set, and the shown methods do no checking or conversion.
 * fastjson takes the JSON keys from the getters, so getUuid_new produces the key uuid_new.
 */
package com.sydelix.lcm.tracking.core.model;

/**
 * 设备信息
 */
public class BaseInfo {

    /**
     * 时间
     */
    private String time;

    private String lid;

    /**
     * 产品ID, 表示物品或者服务id
     */
    private String productId;

    /**
     * 系统，包括安卓和ios
     */
    private String system;

    /**
     * 包名
     */
    private String bundleId;

    /**
     * 渠道id
     */
    private String affcode;

    /**
     * 设备
     */
    private String device;

    /**
     * 签名
     */
    private String signature;

    /**
     * 事件编号, 自定义埋点事件唯一ID
     */
    private String number;

    /**
     * The JSON key keeps the underscore because the getter and setter use the same spelling.
     * Renaming the accessors changes the key in the payload.
     */
    private String uuid_new;

    /**
     * 应用商店
     */
    private String store;

    /**
     * SDK版本
     */
    private String sdkVersion;

    /**
     * 设备唯一标识码
     */
    private String imei;

    /**
     * 环境变量,比如开发环境，测试环境，生产环境
     */
    private String env;

    /**
     * fastjson reads these getters to serialize the object. A private field with no getter would
     * be left out of the JSON.
     */
    public String getAffcode() {
        return affcode;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getDevice() {
        return device;
    }

    public String getEnv() {
        return env;
    }

    public String getImei() {
        return imei;
    }

    public String getLid() {
        return lid;
    }

    public String getNumber() {
        return number;
    }

    public String getProductId() {
        return productId;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getSignature() {
        return signature;
    }

    public String getStore() {
        return store;
    }

    public String getSystem() {
        return system;
    }

    public String getTime() {
        return time;
    }

    public String getUuid_new() {
        return uuid_new;
    }

    /**
     * Setters store any string, null included, exactly as given; nothing is trimmed or checked
     * here.
     */
    public void setAffcode(String affcode) {
        this.affcode = affcode;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setLid(String lid) {
        this.lid = lid;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    /**
     * time is a plain String, so its format is whatever the caller writes.
     */
    public void setTime(String time) {
        this.time = time;
    }

    public void setUuid_new(String uuid_new) {
        this.uuid_new = uuid_new;
    }
}
