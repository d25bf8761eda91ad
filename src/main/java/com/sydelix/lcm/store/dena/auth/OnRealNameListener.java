package com.sydelix.lcm.store.dena.auth;

/**
 * Callback once the real-name step ends, with openId, action code and message.
 */
public interface OnRealNameListener {
    /**
     * 实名关卡接入回调。
     * @param openId openId
     * @param actionCode 关卡走完标示
     * @param message 附加信息
     **/
    void onComplete(String openId, int actionCode, String message);
}
