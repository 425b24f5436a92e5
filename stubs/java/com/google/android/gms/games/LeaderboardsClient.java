// Stand-in for Google Play Games' LeaderboardsClient (Play Games can't be had here): the
// leaderboards live in this process only, each player's best score per board.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

    private static final Map<String, Map<String, Long>> BOARDS = new HashMap<>();
    private final GoogleSignInAccount account;

    LeaderboardsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (BOARDS) {
            Map<String, Long> board = BOARDS.computeIfAbsent(leaderboardId, k -> new HashMap<>());
            // Always keeps the higher score; a Play Games board can instead be set to rank lower
            // scores first.
            board.merge(account.getEmail(), score, Math::max);
        }
    }

    /** The signed-in player's score on the board, or null data when the player has none; span and collection are not kept apart. */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int leaderboardCollection) {
        Long best;
        synchronized (BOARDS) {
            Map<String, Long> board = BOARDS.get(leaderboardId);
            best = board != null ? board.get(account.getEmail()) : null;
        }
        return Tasks.forResult(new AnnotatedData<>(best != null ? new LeaderboardScore(best) : null));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
    }
}
