package com.sydelix.lcm.tracking.core.storage;

import com.sydelix.lcm.tracking.core.model.BaseInfo;

import java.util.HashMap;

/**
 * A process-wide in-memory key/value store. add and get lock on the single instance, and base info
 * is kept under one fixed key.
 */
public class Cache {

    private HashMap<String, Object> mMemCache;

    private static final String CACHE_KEY_BASE_INFO = "base_info";

    private static Cache mInstance = new Cache();

    private Cache(){
        mMemCache = new HashMap<>();
    }

    public static Cache instance(){
        return mInstance;
    }

    /**
     * Adding an existing key replaces its earlier value.
     */
    public void add(String key, Object value){
        synchronized (this){
            mMemCache.put(key, value);
        }
    }

    public Object get(String key){
        synchronized (this){
            return mMemCache.get(key);
        }
    }

    public void addBaseInfo(BaseInfo baseInfo){
        add(CACHE_KEY_BASE_INFO, baseInfo);
    }

    public BaseInfo getBaseInfo(){
        Object object = get(CACHE_KEY_BASE_INFO);
        // Returns null when nothing has been added under the base info key.
        return object != null ? (BaseInfo)object : null;
    }

    public void clear(){
        if(mMemCache != null) {
            mMemCache.clear();
        }
    }
}
