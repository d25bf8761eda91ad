/*
 * Builds absolute endpoint URLs by appending fixed paths to the inherited domain. Every getter
 * first checks that getDomain() is non-empty and throws LCMException otherwise, so callers get a
 * failure instead of a bare relative path. With a domain D, for example, getLoadAccountApi returns
 * D + "/auth/load". The domain is read twice per call, once for the check and once for the result,
 * and nothing is cached.
 */
package com.sydelix.lcm.sdk.authorize;

import com.sydelix.lcm.common.BaseApiConst;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.exception.LCMException;

/**
 * auth api
 */
public class AuthApiConst extends BaseApiConst {

    /**
     * @return api=/auth/init
     */
    public static String getGetStoreTypeApi() throws LCMException {
        // Rejects an empty domain. Because nothing is cached, a domain set later is picked up on
        // the next call.
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        // No separator is inserted, so the domain is expected to have no trailing '/'. A domain
        // ending in '/' would produce two slashes before "auth".
        return getDomain() + "/auth/init";
    }

    /**
     * @return api=/auth/session/create
     */
    public static String getCreateSessionApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        return getDomain() + "/auth/session/create";
    }

    /**
     * @return api=/auth/session/update
     */
    public static String getUpdateSessionApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        return getDomain() + "/auth/session/update";
    }

    /**
     * @return api=/auth/load
     */
    public static String getLoadAccountApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        return getDomain() + "/auth/load";
    }

    /**
     * API: authApi + “/auth/link/info”
     */
    public static String getGetLinkInfoApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        return getDomain() + "/auth/link/info";
    }

    /**
     * API: authApi + “/auth/link”
     */
    public static String getLinkAccountApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        // Every getter throws with the same message, "domain is null", so the message alone does
        // not tell which endpoint was being built.
        return getDomain() + "/auth/link";
    }

    /**
     * API: authApi + “/auth/unlink”
     */
    public static String getUnlinkAccountApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        return getDomain() + "/auth/unlink";
    }

    /**
     * API: authApi + “/auth/link/load”
     */
    public static String getLinkOrLoadAccountApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        // This path sits under /auth/link, like the link info path, with "/load" appended.
        return getDomain() + "/auth/link/load";
    }

    /**
     * API: authApi + “/auth/phone/code”
     */
    public static String getLinkVerifyCodeApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        // The path is under /auth/phone, not /auth/link, even though the getter's name mentions
        // link.
        return getDomain() + "/auth/phone/code";
    }

    /**
     * API: authApi + “/auth/lid/list”
     */
    public static String getGetAllUserIdsApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        // This getter and the switch and reset getters below share the /auth/lid prefix and differ
        // only in the last segment.
        return getDomain() + "/auth/lid/list";
    }

    /**
     * API: authApi + “/auth/lid/switch”
     */
    public static String getSwitchUserApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        return getDomain() + "/auth/lid/switch";
    }

    /**
     * API: authApi + “/auth/lid/reset”
     */
    public static String getResetUserApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        return getDomain() + "/auth/lid/reset";
    }

    /**
     * @return api=/rest/data/track/
     */
    public static String getTrackDataApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        // Unlike the /auth paths, this one ends in '/', so the result is D + "/rest/data/track/"
        // with the slash kept.
        return getDomain() + "/rest/data/track/";
    }


    /**
     * @return api=/rest/event/
     */
    public static String getSetExtraApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        // This path also ends in '/' and sits under /rest like the track path, not under /auth.
        return getDomain() + "/rest/event/";
    }

}
