/*
 * Builds the bank endpoint URLs by appending fixed paths to the shared domain from BaseApiConst.
 * Each getter checks the domain first and throws LCMException when it is empty, so callers must
 * handle that before sending any order, balance or bundle request.
 */
package com.sydelix.lcm.sdk.bank;

import com.sydelix.lcm.common.BaseApiConst;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.exception.LCMException;

/**
 * bank api
 */
public class BankApiConst extends BaseApiConst {

    /**
     * API: bankApi + “/bank/order/create”
     */
    public static String getGetCreateOrderApi() throws LCMException {
        // Every getter here has the same guard, so with no domain no URL is returned.
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        return getDomain() + "/bank/order/create";
    }

    /**
     * API: bankApi + “/bank/balance/”; the caller appends the lid
     */
    public static String getGetCurrentBalanceApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        // The trailing slash lets the caller append the lid directly: D/bank/balance/ plus lid 42
        // gives D/bank/balance/42.
        return getDomain() + "/bank/balance/";
    }

    /**
     * API: bankApi + “/bank/bundle/list”
     */
    public static String getGetAsListApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        // With domain D this is D/bank/bundle/list; no query or suffix is added.
        return getDomain() + "/bank/bundle/list";
    }

    /**
     * API: bankApi + “/bank/order/notify”
     */
    public static String getNotifyApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        // The order endpoints share the /bank/order/ prefix; only the last segment differs.
        return getDomain() + "/bank/order/notify";
    }

    /**
     * API: bankApi + “/bank/order/recovery”
     */
    public static String getRecoveryApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        return getDomain() + "/bank/order/recovery";
    }

    /**
     * API: bankApi + “/bank/order/repay”
     */
    public static String getRepayApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        return getDomain() + "/bank/order/repay";
    }

    /**
     * API: bankApi + “/bank/order/track”
     */
    public static String getTrackApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        return getDomain() + "/bank/order/track";
    }

    /**
     * API: bankApi + “/bank/balance/info”
     */
    public static String getBalanceInfoApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        // Unlike the balance URL above, this path is complete and takes no lid suffix.
        return getDomain() + "/bank/balance/info";
    }
}
