/*
 * Holds one spinner choice: an integer code and its display text, with toString producing
 * {code:886, dispName:...} as written to the log on selection.
 */
package com.sydelix.lcm.store.dena.auth.dena.settings.bindmobile;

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
        String areaBean = "{code:"+ this.code+", dispName:"+ this.dispName +"}";
        return areaBean;
    }
}
