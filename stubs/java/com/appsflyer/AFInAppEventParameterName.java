// Stand-in for the AppsFlyer SDK's AFInAppEventParameterName class: the event parameter keys.
package com.appsflyer;

public class AFInAppEventParameterName {
    public static final String REVENUE = "af_revenue";
    public static final String CONTENT_TYPE = "af_content_type";
    public static final String CONTENT_ID = "af_content_id";
    public static final String QUANTITY = "af_quantity";
    public static final String CURRENCY = "af_currency";
    public static final String PARAM_1 = "af_param_1";
    public static final String PARAM_2 = "af_param_2";
    public static final String PARAM_3 = "af_param_3";
    public static final String CUSTOMER_USER_ID = "af_customer_user_id";
}
