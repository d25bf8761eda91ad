package com.sydelix.lcm.socialprovider.facebook;

import com.facebook.AccessToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Facebook /me answer with the token it was read with. toJson gives the social account JSON;
 * its "userId" is the Facebook id, which the SDK links as the social account.
 */
public class FacebookGraphUser {
    private static final String TAG = FacebookGraphUser.class.getSimpleName();

    private AccessToken accessToken;
    private String id;
    private String birthday;
    private String name;
    private String gender;
    private String link;
    private String locale;

    public FacebookGraphUser(AccessToken accessToken, String id, String birthday, String name, String gender, String link, String locale) {
        this.accessToken = accessToken;
        this.id = id;
        this.birthday = birthday;
        this.name = name;
        this.gender = gender;
        this.link = link;
        this.locale = locale;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so missing profile fields are left
            // out rather than sent as null.
            json.put("userId", id);
            json.put("birthday", birthday);
            json.put("name", name);
            json.put("gender", gender);
            json.put("link", link);
            json.put("locale", locale);
            if (accessToken != null) {
                json.put("accessToken", accessToken.getToken());
                // Epoch milliseconds, as the store's Facebook login sends it.
                json.put("expires", String.valueOf(accessToken.getExpires().getTime()));
            }
        } catch (JSONException e) {
            // On an error the object built so far is returned; the result is never null.
            SPLog.e(TAG, "toJson error.", e);
        }
        return json;
    }
}
