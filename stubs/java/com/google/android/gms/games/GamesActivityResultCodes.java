// Stand-in for the Play Games GamesActivityResultCodes class: the result codes of the games screens.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
