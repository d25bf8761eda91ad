package com.sydelix.lcm.google;

import org.json.JSONObject;

/**
 * Result of consuming a stored Google order.
 */
public interface OnConsume {
    void success(JSONObject info);

    /**
     * Counterpart of success for a failed consume; both receive the details as JSON.
     */
    void error(JSONObject info);
}
