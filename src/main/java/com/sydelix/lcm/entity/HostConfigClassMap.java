package com.sydelix.lcm.entity;

import java.util.HashMap;

/**
 * Region (upper case, from appinfo) to the HostConfig class that holds that region's server
 * domains. The class is built by reflection with a (boolean sandbox, String env) constructor.
 */
public class HostConfigClassMap extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public HostConfigClassMap() {
        super();

        // Keys are matched exactly, so a region that is not upper case or not listed gets null
        // from get.
        this.put("AP", "com.sydelix.lcm.region.ap.APHostConfig");
        this.put("CN", "com.sydelix.lcm.region.cn.CNHostConfig");
        this.put("NA", "com.sydelix.lcm.region.na.NAHostConfig");
    }
}
