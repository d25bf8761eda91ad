/*
 * Holds process-wide session state for the LCM SDK: access token, region, sandbox flag, the
 * product id to buy, store info, signature hash, repay flag, user, and a registry of social
 * providers by name. onCreate creates the preferences helper and loads app info once through
 * Utils.loadAppInfo. getAppInfo reloads that info lazily whenever the map is empty. clear resets
 * the session fields and the provider registry. It keeps the first-link flag, signature, repay
 * flag and preferences helper.
 */
package com.sydelix.lcm;

import android.content.Context;
import android.util.Log;

import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.tools.LCMToolsSpUtil;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.socialprovider.SocialProvider;
import com.sydelix.lcm.store.StoreProviderApplication;

import java.util.HashMap;
import java.util.Map;

public class LCMApplication extends StoreProviderApplication {

    private static final String TAG = LCMApplication.class.getSimpleName();
    private String accessToken;

    /**
     * A plain flag set by callers; clear does not reset it.
     */
    private boolean isFirstToLinkOrLoad;
    /**
     * Filled from Utils.loadAppInfo; getAppInfo and loadAppInfo both treat an empty map as not
     * loaded yet and load it.
     */
    private Map<String, String> appInfo = new HashMap<>();

    /**
     * Keyed by provider name, and the first registration for a name wins.
     */
    private Map<String, SocialProvider> socialProviderMap = new HashMap<>();

    private String region;
    // sandbox标志位状态,默认是false
    private boolean sandbox;
    // 需要充值的商品id
    private String productId;

    private String signatureSHA1;
    private Map<String, String> storeInfoMap;
    private boolean repayFlag = false;
    private User user;

    private LCMToolsSpUtil envSpUtils;

    /**
     * 进入到当前应用进程
     *
     * @param base context
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

    }

    /**
     * 当前应用进程创建
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "LCMApplication onCreate");

        envSpUtils = new LCMToolsSpUtil(this);

        loadAppInfo();
    }

    /**
     * 插入SocialProvider
     *
     * @param socialProviderName socialProviderName
     * @param socialProvider     socialProvider
     */
    public void putSocialProvider(String socialProviderName, SocialProvider socialProvider) {
        // A second put under an existing name is ignored; to replace a provider, call clear first,
        // which empties the whole registry.
        if (!socialProviderMap.containsKey(socialProviderName)) {
            socialProviderMap.put(socialProviderName, socialProvider);
        }
    }

    /**
     * 获取所有已经插入的 SocialProvider
     *
     * @return SocialProvider
     */
    public Map<String, SocialProvider> getAllSocialProviders() {
        // Returns the live map rather than a copy, so changes a caller makes affect the registry.
        return socialProviderMap;
    }


    /**
     * 返回AccessToken
     *
     * @return accessToken
     */
    public String getAccessToken() {
        return accessToken;
    }


    /**
     * 设置AccessToken
     *
     * @param accessToken accessToken
     */
    public void setAccessToken(String accessToken) {
        LCMLog.i(TAG, "setAccessToken invoked.");

        this.accessToken = accessToken;

    }

    public boolean isFirstToLinkOrLoad() {
        return isFirstToLinkOrLoad;
    }

    public void setFirstToLinkOrLoad(boolean firstToLinkOrLoad) {
        this.isFirstToLinkOrLoad = firstToLinkOrLoad;
    }

    /**
     * 获取应用信息，为空时先加载
     *
     * @return 应用信息
     */
    public Map<String, String> getAppInfo() {
        // After clear has emptied the map, the next call loads it again from Utils.loadAppInfo.
        if (appInfo.isEmpty()) {
            loadAppInfo();
        }
        return appInfo;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * 返回当前SANDBOX的标志位
     *
     * @return true or false
     */
    public boolean getSandbox() {
        return sandbox;
    }

    public void setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
    }


    /**
     * 返回需要充值的商品id
     *
     * @return product id
     */
    public String getProductId() {
        return productId;
    }


    public void setProductId(String productId) {
        this.productId = productId;
    }


    /**
     * 读取LCM记录的sdk相关信息
     *
     * @return sdk相关信息
     */
    public Map<String, String> loadAppInfo() {
        // Loads only when nothing is cached, so repeated calls return the same map without reading
        // it again.
        if (appInfo == null || appInfo.isEmpty()) {
            appInfo = Utils.loadAppInfo(this);
            LCMLog.d(TAG, "appInfo: " + appInfo.toString());
        }
        return appInfo;
    }


    /**
     * 清空appInfo、accessToken、storeInfoMap和SocialProvider等
     */
    public void clear() {
        // The existing map is emptied in place rather than replaced, so any map earlier returned
        // by getAppInfo also becomes empty.
        if (!(appInfo == null || appInfo.isEmpty())) {
            appInfo.clear();
        }
        accessToken = null;
        region = null;
        // Sandbox returns to its default of false.
        sandbox = false;
        storeInfoMap = null;
        productId = null;
        LCMLog.d(TAG, "Clear social provider!");
        socialProviderMap.clear();
        user = null;
    }


    public String getSignatureSHA1() {
        return signatureSHA1;
    }

    public void setSignatureSHA1(String signatureSHA1) {
        this.signatureSHA1 = signatureSHA1;
    }

    public Map<String, String> getStoreInfoMap() {
        return storeInfoMap;
    }

    public void setStoreInfoMap(Map<String, String> storeInfoMap) {
        this.storeInfoMap = storeInfoMap;
    }

    public boolean getRepayFlag() {
        return repayFlag;
    }

    public void setRepayFlag(boolean repayFlag) {
        this.repayFlag = repayFlag;
    }

    public User getUser_2() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

}
