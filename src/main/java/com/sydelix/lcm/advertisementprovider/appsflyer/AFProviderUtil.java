/*
 * Reads one named value from the application's manifest meta-data and never returns null. A
 * missing or empty value and a failed package lookup each yield the empty string, and an error is
 * logged through AppsFlyerAPLog.
 */
package com.sydelix.lcm.advertisementprovider.appsflyer;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

public class AFProviderUtil {

	private static final String TAG = AFProviderUtil.class.getSimpleName();
	
    /**
     * The result is the raw Bundle value, so its type follows the manifest; android:value="true"
     * comes back as a Boolean. Callers use toString to get text.
     */
    public static Object readMetaDataFromApplication(Activity activity, String name) {
        Object metaData = "";
        try {
            // 通过pm获得当前包的ApplicationInfo
            PackageManager packageManager = activity.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
            // 获得activity所在的包的AndroidManifest.xml Bundle中的数据
            Bundle bundle = applicationInfo.metaData;
            // 获得Bundle里面的数据
            metaData = bundle != null ? bundle.get(name) : null;
            // An empty string is treated like an absent key, so both log the same error and return
            // "".
            if(metaData==null || "".equals(metaData)){
            	AppsFlyerAPLog.e(TAG, "meta-data can not be found. name:"+name+". Please check your AndroidManifest.xml");
            	metaData = "";
            }else{
            	AppsFlyerAPLog.d(TAG, "get meta-data. name:"+name+", value:"+metaData);
            }
        } catch (NameNotFoundException e) {
            AppsFlyerAPLog.e(TAG, "application with the given package name cannot be found on the system. packageName:"+activity.getPackageName(), e);
        }
		return metaData;
    }
}
