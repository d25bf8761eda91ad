/*
 * A HashMap filled in its constructor with a fixed table from each AdvertisementProvider.AdType
 * key to the fully qualified adapter class that getInstance loads by reflection. It also holds the
 * method names that AdvertisementProvider looks up on an adapter, and the TrackEvent names passed
 * to trackEvent.
 */
package com.sydelix.lcm.advertisementprovider;

import java.util.HashMap;

public class AdvertisementProviderClassMap extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    /**
     * Event names that callers pass to AdvertisementProvider.trackEvent; this class only defines
     * them.
     */
    public static class TrackEvent {
        public static final String TRACK_REGISTER = "trackRegister";
        public static final String TRACK_PURCHASE = "trackPurchase";
        public static final String TRACK_LOGIN = "trackLogin";
        public static final String TRACK_LEVEL = "trackLevel";
    }

    public static final String INIT_METHOD_NAME = "init";
    public static final String TRACKING_PURCHASE_METHOD_NAME = "trackingPurchase";
    public static final String TRACK_EVENT_METHOD_NAME = "trackEvent";
    public static final String TALKINGDATA_ONLOGIN = "onLogin";
    public static final String TALKINGDATA_ONREGISTER = "onRegister";

    public AdvertisementProviderClassMap() {
        super();

        // Keys must match the AdType values exactly, including case, because lookups use
        // HashMap.get; for example TalkingData is keyed with capitals, so talkingdata finds
        // nothing. A new adapter needs both an AdType constant and an entry here.
        put(AdvertisementProvider.AdType.TAPJOY, "com.sydelix.lcm.advertisementprovider.tapjoy.TapjoyAdProvider");
        put(AdvertisementProvider.AdType.FACEBOOK, "com.sydelix.lcm.advertisementprovider.facebook.FacebookAdProvider");
        put(AdvertisementProvider.AdType.APPSFLYER, "com.sydelix.lcm.advertisementprovider.appsflyer.AppsFlyerAdProvider");
        put(AdvertisementProvider.AdType.ADJUST, "com.sydelix.lcm.advertisementprovider.adjust.AdjustAdProvider");
        put(AdvertisementProvider.AdType.MAT, "com.sydelix.lcm.advertisementprovider.mat.MATAdProvider");
        put(AdvertisementProvider.AdType.ADBRIX, "com.sydelix.lcm.advertisementprovider.adbrix.AdbrixProvider");
        put(AdvertisementProvider.AdType.FOX, "com.sydelix.lcm.advertisementprovider.fox.FOXProvider");
        put(AdvertisementProvider.AdType.TALKINGDATA, "com.sydelix.lcm.advertisementprovider.talkingdata.TalkingDataAdProvider");
        put(AdvertisementProvider.AdType.TOUTIAO, "com.sydelix.lcm.advertisementprovider.toutiao.ToutiaoAdProvider");
    }
}
