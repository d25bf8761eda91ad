// Stand-in for the Play Games AchievementsClient class. Unlocked achievement ids are kept, once each,
// in the static list UNLOCKED; the achievements screen is an Intent with action
// ACTION_SHOW_ACHIEVEMENTS that the app starts and the host answers.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AchievementsClient {
    private static final String TAG = "AchievementsClient";
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final List<String> UNLOCKED = Collections.synchronizedList(new ArrayList<String>());

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }

    public void unlock(String id) {
        synchronized (UNLOCKED) {
            if (!UNLOCKED.contains(id)) {
                UNLOCKED.add(id);
            }
        }
        Log.i(TAG, "unlock: " + id);
    }
}
