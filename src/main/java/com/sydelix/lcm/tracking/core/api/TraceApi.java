/*
 * Turns a tracking Data object into JSON with fastjson and posts it to the fixed analytics
 * endpoint through NetUtils, without waiting on or using the result.
 */
package com.sydelix.lcm.tracking.core.api;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sydelix.lcm.tracking.core.model.Data;
import com.sydelix.lcm.tracking.lib.utils.NetUtils;

/**
 * 插桩的核心接口
 */
public class TraceApi {

    public final static String API_URL = "https://analytics-api.example/";

    public static void trace(Context context, Data data){
        if(context == null || data == null){
            return;
        }
        // WriteMapNullValue writes unset fields as JSON null, so sections such as common and crash
        // still appear when empty.
        String json = JSON.toJSONString(data, SerializerFeature.WriteMapNullValue);
        try {
            // Both callbacks are empty, so the response and any reported failure are ignored. The
            // catch covers only post; serialization above sits outside it.
            NetUtils.getInstance().post(context, API_URL, json, new NetUtils.HttpCallback() {
                @Override
                public void onSuccess(String response) {
                }

                @Override
                public void onFailure(String errMsg, int code) {
                }
            });
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}
