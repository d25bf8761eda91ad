/*
 * Carries an error as a numeric code, a message and a category, with DErrorType supplying each
 * category's default code and message. The constructors fill the code and message from a category,
 * from a Volley failure, or from explicit values. In the last two cases the category is stored
 * alongside but does not change the code or message. Callers read the result through the getters
 * or toString.
 */
package com.sydelix.lcm.store.dena.auth.dena;

import com.android.volley.VolleyError;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;

public class DStoreError {
    
    private final static String TAG = DStoreError.class.getSimpleName();
    
    private int errorCode;
    private String errorMsg;
    private DErrorType dErrorType;
    
    /**
     * Leaves the code at 0 and the message and category null.
     */
    public DStoreError() {}
    
    public DStoreError(DErrorType dErrorType) {
        this.errorCode = dErrorType.getErrorCode();
        this.errorMsg = dErrorType.getErrorMsg();
        this.dErrorType = dErrorType;
    }
    
    public DStoreError(VolleyError volleyError, DErrorType dErrorType) {
        // For example, a 500 response gives 500, while a failure with no response, such as a
        // timeout, gives 903, whatever category is passed.
        this.errorCode = volleyError.networkResponse == null ? DErrorType.NETWORK_ERROR.getErrorCode() : volleyError.networkResponse.statusCode;
        this.errorMsg = Utils.getErrorMsgFromVolleyError(volleyError);
        this.dErrorType = dErrorType;
    }
    
    public DStoreError(int errorCode, String errorMsg, DErrorType dErrorType) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.dErrorType = dErrorType;
    }
    
    public int getErrorCode() {
        return errorCode;
    }
    
    public String getErrorMsg() {
        return errorMsg;
    }
    
    public DErrorType getErrorType() {
        return dErrorType;
    }
    
    @Override
    public String toString() {
        // For example, this produces {errorCode:101, errorMsg:login error,
        // dErrorType:AUTH_LOGIN_ERROR}.
        String result = "{errorCode:" + errorCode
                        + ", errorMsg:" + errorMsg
                        + ", dErrorType:" + dErrorType + "}";
        return result;
    }
    
    /**
     * The codes are grouped by hundreds: 1xx for auth, 2xx for payment and 3xx for settings, with
     * 406, 411 and 903 outside those groups. Every code listed is distinct.
     */
    public enum DErrorType {
        
        AUTH_LOGIN_ERROR(101, "login error"),
        
        AUTH_GET_INIT_PARAMS_ERROR(102, "Get init params error"),
        
        PAYMENT_GET_PAY_WAY_ERROR(201, "Get pay way error"),
        
        PAYMENT_GET_PURCHASE_INFO_ERROR(202, "Get purchase info error"),
        
        PAYMENT_NOTIFY_SERVER_ORDER_CREATED(203, "D-Store notify response: server order created"),
        
        PAYMENT_NOTIFY_SERVER_ORDER_CANCEL(204, "D-Store notify response: server order canceled"),
        
        PAYMENT_NOTIFY_SERVER_ORDER_FAILURE(205, "D-Store notify response: server order failed"),
        
        PAYMENT_NOTIFY_SERVER_ORDER_UNKNOWN(206,"D-Store notify response: server order query failed"),
        
        PAYMENT_NOTIFY_SERVER_ORDER_TIMEOUT(207,"D-Store notify response: server order timed out"),
        
        PAYMENT_NOTIFY_SERVER_ORDER_ERROR(208,"D-Store notify response: server order error"),
        
        PAYMENT_NOTIFY_UNKNOWN_STATUS(298,"D-Store notify response: unknown status code (Consider to be failed)"),
        
        PAYMENT_NOTIFY_ERROR(299,"D-Store notify onError response (Consider to be failed)"),
        
        SETTINGS_SET_PWD_ERROR(301, "Set password error"),
        
        SETTINGS_SEND_VERIFY_CODE_ERROR(302, "Send verify code error"),
        
        SETTINGS_BIND_MOBILE_ERROR(303, "Bind mobile error"),
        
        SETTINGS_SEND_VERIFY_EMAIL_ERROR(304, "Send verify email error"),
        
        SETTINGS_BIND_EMAIL_ERROR(305, "Bind email error"),

        SENSITIVE_WORDS_ERROR(406, "Sensitive words error"),
        
        
        /**
         * 903 is also the fallback code the Volley constructor uses when no network response
         * arrived.
         */
        NETWORK_ERROR(903, "Network error"),

        BIND_ACCOUNT_FREQUENT_ERROR(411, "bind account too frequent"),
        
        ;

        private int code;
        private String errorMsg;

        private DErrorType(int code, String errorMsg) {
            this.code = code;
            this.errorMsg = errorMsg;
        }

        public int getErrorCode() {
            return code;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

    }
    
}
