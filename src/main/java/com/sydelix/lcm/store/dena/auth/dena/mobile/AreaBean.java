/*
 * Holds one calling-area option: a numeric dialing code and the text shown for it in the picker.
 * toString gives a compact form such as {code:886, dispName:...}, which is used in log output.
 */
package com.sydelix.lcm.store.dena.auth.dena.mobile;

public class AreaBean {
    private int code;
    private String dispName;

    public AreaBean(int code, String dispName) {
        this.code = code;
        this.dispName = dispName;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDispName() {
        return dispName;
    }

    public void setDispName(String dispName) {
        this.dispName = dispName;
    }

    @Override
    public String toString() {
        String areaBean = "{"
                + "code:" + code
                + ", dispName:" + dispName
                + "}";
        return areaBean;
    }
}
