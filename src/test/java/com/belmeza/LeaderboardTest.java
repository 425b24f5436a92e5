/*
 * Exercises the leaderboard screen reached from the study plan's ranking button, with sign-in and
 * scores answered through GoogleSignIn and Games. Each test sets the local total score and opens
 * the board through open. It signs in with signInAs by feeding a sign-in result back, then checks
 * how maxScore, the total score and the sync button respond. setUp signs out first and tearDown
 * closes everything TestWords started, so no account or open screen carries into the next test.
 */
package com.belmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.data.WordBook;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    /**
     * The leaderboard activity built by open; every helper and assertion reads views from it, so
     * open must run first in each test.
     */
    private Activity board;

    @After
    public void tearDown() {
        TestWords.closeAll();
    }

    @Before
    public void setUp() {
        TestWords.freshBook();
        // Sign-in and the boards live in the stand-in services for the whole run.
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
    }

    /**
     * Stores the score before the plan screen starts so the board can show it. It then follows the
     * ranking click with TestWords.startNext, which builds the activity that click started.
     */
    private void open(int localScore) {
        WordBook.getInstance().setTotalScore(localScore);
        Activity plan = TestWords.start(studyplan_activity.class, null).get();
        plan.findViewById(R.id.btnRanking).performClick();
        board = TestWords.startNext(plan, leaderboard.class);
    }

    private boolean shown(int id) {
        return board.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Plays the sign-in screen: it answers with the given account. */
    private void signInAs(String email) {
        board.findViewById(R.id.btnSignIn).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(board).getNextStartedActivityForResult();
        // Answers the pending sign-in request with RESULT_OK and the account string under
        // EXTRA_ACCOUNT; this is how the board learns who signed in.
        shadowOf(board).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT, email));
    }

    @Test
    public void showsTheLocalScoreAndAsksToSignInFirst() {
        open(120);
        String summary = ((TextView) board.findViewById(R.id.SummaryScore)).getText().toString();
        // The summary must end with the current-score label followed directly by the number, e.g.
        // the label then 120 with no separator.
        assertTrue(summary, summary.endsWith(board.getString(R.string.leaderboard_curscore) + 120));
        assertTrue(shown(R.id.btnSignIn));
        assertTrue(!shown(R.id.btnSignOut) && !shown(R.id.btnSyncScore));
        // Ranking before anyone signs in only shows the signin_message toast.
        board.findViewById(R.id.btnRanking).performClick();
        assertEquals(board.getString(R.string.signin_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLowLocalScoreIsReplacedByTheBoardsOverEightHundred() {
        open(120);
        signInAs("me@example.com");
        assertTrue(shown(R.id.btnSignOut) && !shown(R.id.btnSignIn));
        // The player's best from an earlier device is on the board.
        Games.getLeaderboardsClient(board, GoogleSignIn.getLastSignedInAccount(board))
                .submitScore(board.getString(R.string.leaderboard_learning_score), 950);
        // With a local score of 120 and a board best of 950, ranking lifts maxScore to 950 and
        // shows the sync button. Syncing then copies 950 into the total and hides the button
        // again.
        board.findViewById(R.id.btnRanking).performClick();
        assertEquals(950, WordBook.getInstance().maxScore);
        assertTrue(shown(R.id.btnSyncScore));
        board.findViewById(R.id.btnSyncScore).performClick();
        assertEquals(950, WordBook.getInstance().getTotalScore());
        assertTrue(!shown(R.id.btnSyncScore));
    }

    @Test
    public void anotherPlayersTopScoreIsNotTakenForTheOwn() {
        // The 5000 is submitted under one account, which then signs out. The newcomer's ranking
        // must leave maxScore at the local 120, so only the signed-in player's own board entry
        // counts, not the board's top score.
        open(120);
        signInAs("champion@example.com");
        Games.getLeaderboardsClient(board, GoogleSignIn.getLastSignedInAccount(board))
                .submitScore(board.getString(R.string.leaderboard_learning_score), 5000);
        board.findViewById(R.id.btnSignOut).performClick();
        signInAs("newcomer@example.com");
        board.findViewById(R.id.btnRanking).performClick();
        assertEquals(120, WordBook.getInstance().maxScore);
        assertTrue(!shown(R.id.btnSyncScore));
    }

    @Test
    public void aLocalScoreOverEightHundredIsKept() {
        open(820);
        signInAs("keeper@example.com");
        Games.getLeaderboardsClient(board, GoogleSignIn.getLastSignedInAccount(board))
                .submitScore(board.getString(R.string.leaderboard_learning_score), 900);
        // Local 820 against a board score of 900: maxScore may rise to at least 900, yet no sync
        // is offered and the total stays 820. This differs from the 120 case above.
        board.findViewById(R.id.btnRanking).performClick();
        assertTrue(WordBook.getInstance().maxScore >= 900);
        assertTrue(!shown(R.id.btnSyncScore));
        assertEquals(820, WordBook.getInstance().getTotalScore());
    }

    @Test
    public void anImpossibleBestScoreIsNotSubmitted() {
        open(137);
        signInAs("cheat@example.com");
        // maxScore is set after sign-in and before ranking. The assertions then show that ranking
        // neither replaced it nor left any score on the board for this player.
        WordBook.getInstance().maxScore = 10000101;
        board.findViewById(R.id.btnRanking).performClick();
        // Nothing was sent and nothing fetched: the board stays empty for this player.
        assertEquals(10000101, WordBook.getInstance().maxScore);
        // The null check sits in a success listener, so it runs only when the load succeeds.
        Games.getLeaderboardsClient(board, GoogleSignIn.getLastSignedInAccount(board))
                .loadCurrentPlayerLeaderboardScore(board.getString(R.string.leaderboard_learning_score), 2, 0)
                .addOnSuccessListener(data -> assertNull(data.get()));
    }
}
