// Stand-in for the Play Games GamesClient class: remembers the view games popups would attach to.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient {
    private View viewForPopups;

    public Task<Void> setViewForPopups(View gamesContentView) {
        viewForPopups = gamesContentView;
        return Tasks.forResult(null);
    }
}
