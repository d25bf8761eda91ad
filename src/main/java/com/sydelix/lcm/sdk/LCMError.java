/*
 * Carries one error result as a numeric code, a message and a category from the nested ErrorType
 * enum, which pairs each category with a fixed default code and message. The constructors fill the
 * fields in different ways: from explicit values, from a Volley network failure, or only from an
 * ErrorType. The fields have no setters, so an instance keeps whatever its constructor set.
 */
package com.sydelix.lcm.sdk;

import com.android.volley.VolleyError;
import com.sydelix.lcm.common.Utils;

/**
 * This class wraps error information.
 */
public class LCMError {
    private static final String TAG = LCMError.class.getSimpleName();
    /**
     * Holds either an ErrorType code or, when built from a Volley failure that has a response, the
     * raw HTTP status, so it need not match errorType.getErrorCode().
     */
    private int errorCode;
    private String errorMsg;
    private ErrorType errorType;

    /**
     * Leaves errorCode at 0 and errorMsg and errorType null, so toString prints errorCode:0 with a
     * null message and a null type.
     */
    public LCMError() {
    }

    /**
     * Takes all three values as given, without checking that the code agrees with the type.
     */
    public LCMError(int statusCode, String errorMsg, ErrorType errorType) {
        this.errorCode = statusCode;
        this.errorMsg = errorMsg;
        this.errorType = errorType;
    }

    public LCMError(VolleyError error, ErrorType errorType) {
        // A failure that carried a response reports its HTTP status, e.g. 500. One with no
        // networkResponse falls back to 903, the LCM_NETWORK_ERROR code, while errorType stays the
        // one passed in.
        this.errorCode = error.networkResponse != null ? error.networkResponse.statusCode : ErrorType.LCM_NETWORK_ERROR.getErrorCode();
        // The message text comes from Utils, not from errorType.
        this.errorMsg = Utils.getErrorMsgFromVolleyError(error);
        this.errorType = errorType;
    }

    /**
     * Copies the enum's default pair, e.g. PARAMETER_ERROR gives code 901 and message "Parameter
     * error".
     */
    public LCMError(ErrorType errorType) {
        this.errorCode = errorType.getErrorCode();
        this.errorMsg = errorType.getErrorMsg();
        this.errorType = errorType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return "{errorCode:" + errorCode + ", errorMsg:" + errorMsg + ", errorType:" + errorType + "}";
    }

    /**
     * contains all kinds of error type
     */
    public enum ErrorType {
        // auth error start
        AUTH_STORE_CREDENTIAL_ERROR(100, "Get store credential error"),
        AUTH_STORE_TYPE_ERROR(101, "Get store type error"),
        AUTH_SESSION_ERROR(102, "Update or create session error"),
        AUTH_SOCIAL_ACCOUNT_ERROR(103, "Get social account error"),
        AUTH_STORE_ACCOUNT_ERROR(104, "Get store account error"),
        AUTH_GET_LINK_INFO_ERROR(105, "Get link info error"),
        AUTH_LINK_ACCOUNT_ERROR(106, "Link account error"),
        AUTH_LOAD_ACCOUNT_ERROR(107, "Load account error"),
        AUTH_SESSION_OCCUPIED(108, "Session occupied by other devices"),
        AUTH_STORE_PROVIDER_ERROR(109, "Instantiate store provider error"),
        AUTH_PUSH_MESSAGE_PROVIDER_ERROR(110, "Instantiate push message provider error"),
        AUTH_UNLINK_ACCOUNT_ERROR(111, "Unlink account error"),
        AUTH_GET_ALL_USER_IDS_ERROR(112, "Get all user ids error"),
        AUTH_RESET_USER_ERROR(113, "Reset user error"),
        AUTH_SWITCH_USER_ERROR(114,"Switch user error"),
        AUTH_LINKORLOAD_ACCOUNT_ERROR(115, "Link or load account error"),
        AUTH_USER_FREEZE_TEMPORARY(116, "Freeze temporary"),
        AUTH_USER_FREEZE_PERMANENT(117, "Freeze permanent"),
        AUTH_FETCH_AGREEMENT_ERROR(118, "Fetch agreement error"),
        AUTH_CREDENTIAL_NO_GOOGLE_ACCOUNT(119,"Get store credential error，no google account"),

        // bank error start
        BANK_CREATE_ORDER_ERROR(200, "Create order error"),
        /**
         * Codes are not grouped strictly by range: this constant and the next use 410 and 406,
         * while the rest of the bank group uses 2xx values, so a code's range alone does not
         * identify its group.
         */
        BANK_CREATE_ORDER_PAYMENT_OFF_ERROR(410, "Create order error Cause payment off"),
        BANK_CREATE_ORDER_PURCHASE_INTERCEPT(406, "Create order error Cause purchase intercept"),
        BANK_GET_VCBUNDLE_ERROR(201, "Get vcbundle error"),
        BANK_PURCHASE_SUCCESS_WITH_SERVER_ORDER_UNKNOWN(202, "Purchase success with server order unknown"),
        BANK_PURCHASE_SUCCESS_WITH_SERVER_ORDER_CANCEL(203, "Purchase success with server order cancel"),
        BANK_PURCHASE_SUCCESS_WITH_SERVER_ORDER_FAILURE(204, "Purchase success with server order failure"),
        BANK_PURCHASE_FAILURE(205, "Purchase failure"),
        BANK_PURCHASE_CANCEL(206, "Purchase cancel"),
        BANK_PURCHASE_SUCCESS_WITH_NOTIFY_ERROR(213, "Purchase success with notify error"),
        BANK_PURCHASE_FAILURE_WITH_NOTIFY_ERROR(214, "Purchase failure with notify error"),
        BANK_PURCHASE_CANCEL_WITH_NOTIFY_ERROR(215, "Purchase cancel with notify error"),
        BANK_PURCHASE_RESULT_UNKNOWN(216, "Purchase result unknown"),
        BANK_GET_CURRENT_BALANCE_ERROR(217, "Get current balance error"),
        BANK_GET_BALANCE_INFO_ERROR(218, "Get balance info error."),
        BANK_GET_PAY_WAY_ERROR(219, "Get buy way error"),
        BANK_PURCHASE_NO_GOOGLE_ACCOUNT(220,"Purchase failure，no google account"),
        BANK_NOTIFY_ERROR(299, "Notify error"),
        BANK_REPAY_ERROR(222, "Repay error"),

        //update error start
        UPDATE_DOWNLOAD_ERROR(301, "Download encounter error"),

        //announcement error start
        ANNOUNCEMENT_ERROR(302, "Check announcement error"),
        ANNOUNCEMENT_NONE_ERROR(303, "NO announcement"),

        //real name error start
        REAL_NAME_CANCEL_AND_CAN_SKIP(601, "real name cancel and can skip"),
        REAL_NAME_CANCEL_AND_NOT_SKIP(602, "real name cancel and can not skip"),

        // other error start
        UNKNOWN_ERROR(900, "Unknown error"),
        PARAMETER_ERROR(901, "Parameter error"),
        LCM_ERROR(902, "LCM error"),
        LCM_NETWORK_ERROR(903, "Network error"),
        INIT_SOCIAL_PROVIDER_ERROR(904, "Init social provider error"),
        /**
         * These two binding errors carry 409 and 411 even though they sit in the 9xx group.
         */
        BIND_ACCOUNT_ERROR(409, "account has been bound"),
        BIND_ACCOUNT_FREQUENT_ERROR(411, "bind account too frequent");

        /**
         * Fixed per constant; LCMError reads it through getErrorCode().
         */
        private int code;
        private String errorMsg;

        private ErrorType(int code, String msg) {
            this.code = code;
            this.errorMsg = msg;
        }

        public int getErrorCode() {
            return this.code;
        }

        public String getErrorMsg() {
            return this.errorMsg;
        }
    }
}
