package com.sydelix.lcm.store.dena.auth.dena.settings;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Account info of the store user (GET /tw/user/info and the "userInfo" object of the bind
 * responses). Serializable so the settings screens can hand it back as the "userInfo" extra.
 */
public class UserInfo implements Serializable {

    /**
     * Fixed, so a stored or passed instance still deserializes after compatible field changes.
     * Change it only when the serialized form becomes incompatible.
     */
    private static final long serialVersionUID = 1L;

    private long userId;
    private String nickname;
    private String phoneNo;
    private String email;
    /**
     * Bit mask of the bound login methods (1 = password, 0x10 = facebook).
     */
    private int level;
    /**
     * Safety level index.
     */
    private int levelType;

    public UserInfo(long userId, String nickname, String phoneNo, String email, int level, int levelType) {
        this.userId = userId;
        this.nickname = nickname;
        this.phoneNo = phoneNo;
        this.email = email;
        this.level = level;
        this.levelType = levelType;
    }

    /**
     * Builds the user info from a "userInfo" JSON object; null when the response has none.
     */
    public static UserInfo fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        // opt* gives 0 or "" for missing keys, so a partial object has zeros and empty strings,
        // never null fields. The nickname key is "nickName" with a capital N.
        return new UserInfo(json.optLong("userId"),
                json.optString("nickName"),
                json.optString("phoneNo"),
                json.optString("email"),
                json.optInt("level"),
                json.optInt("levelType"));
    }

    public long getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public String getEmail() {
        return email;
    }

    public int getLevel() {
        return level;
    }

    public int getLevelType() {
        return levelType;
    }

    @Override
    public String toString() {
        // The text includes the phone number and the email.
        return "UserInfo{userId=" + userId + ", nickname=" + nickname + ", phoneNo=" + phoneNo
                + ", email=" + email + ", level=" + level + ", levelType=" + levelType + "}";
    }
}
