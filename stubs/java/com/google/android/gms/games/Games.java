// Stand-in for the Play Games Games class: hands out the stand-in games clients of a signed-in
// account.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class Games {
    public static final Scope SCOPE_GAMES_LITE = new Scope("https://www.googleapis.com/auth/games_lite");

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount signInAccount) {
        return new GamesClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount signInAccount) {
        return new AchievementsClient();
    }
}
