/*
 * Holds one dialing area: its numeric area code and the text shown for it, both of which can be
 * changed through setters.
 */
package com.sydelix.lcm.socialprovider.cellphone.cellphone;

public class AreaBean {
    private int code;               //電話區碼
    private String dispName;     //顯示字串

    /**
     * 建構子
     */
    public AreaBean(int code, String dispName) {
        this.code = code;
        this.dispName = dispName;
    }

    /**
     * 取得電話區碼
     */
    public int getCode() {
        return code;
    }

    /**
     * 取得顯示字串
     */
    public String getDispName() {
        return dispName;
    }

    /**
     * 設定電話區碼
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * 設定顯示字串
     */
    public void setDispName(String dispName) {
        this.dispName = dispName;
    }

    @Override
    /**
     * 回傳資料
     */
    public String toString() {
        // e.g. code 886 and dispName "Taiwan" give {code:886, dispName:Taiwan}; a null dispName
        // prints as null.
        return "{code:" + code + ", dispName:" + dispName + "}";
    }
}
