package com.sydelix.lcm.common;

import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.sdk.HostConfig;

/**
 * Base of the LCM api URL builders: the server domain of the current region config.
 */
public abstract class BaseApiConst {

    /**
     * Any LCMException from HostConfig is passed on to the caller unchanged.
     */
    public static String getDomain() throws LCMException {
        return HostConfig.getInstance().getDomain();
    }
}
