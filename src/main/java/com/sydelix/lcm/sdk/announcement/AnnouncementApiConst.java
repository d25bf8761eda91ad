/*
 * Gives the announcement check URL, built on the shared domain.
 */
package com.sydelix.lcm.sdk.announcement;

import com.sydelix.lcm.common.BaseApiConst;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.exception.LCMException;

/**
 * announcement api
 */
public class AnnouncementApiConst extends BaseApiConst {

    /**
     * API: announcementApi + “/announcement/check”
     */
    public static String getCheckAnnouncementApi() throws LCMException {
        // With no domain there is no URL; callers get LCMException instead.
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        return getDomain() + "/announcement/check";
    }
}
