/*
 * Lets the player sign in to Google Play Games, submit the WordBook total score to a leaderboard
 * and open the leaderboard screen, and shows the best known score next to the current total.
 * Sign-in tries a silent sign-in first and falls back to the interactive sign-in Intent, whose
 * result comes back through onActivityResult; sign-out signs the client out and swaps the buttons
 * without waiting for the result. After a submit, the player's own leaderboard entry is fetched,
 * and it can raise the score kept in this activity and WordBook.maxScore. When that kept score is
 * above 800 but the local total is not, a sync button copies the score into WordBook and saves it.
 * onResume redraws the background, fonts and summary, and the banner ad follows the activity
 * lifecycle.
 */
package com.belmeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;

import app.speech.AppUtil;

import app.data.WordBook;

public class leaderboard extends Activity
{
    /**
     * Null in primary mode or if ad setup threw; each lifecycle method checks it before use.
     */
    private AdView adView = null;
	/**
	 * Request code for the leaderboard screen; onActivityResult does not act on it.
	 */
	private static final int RC_LEADERBOARD_UI = 9003;
	private static final int RC_SIGN_IN = 9013;

	// The score is kept twice, scaled differently, so a changed value can be detected
	private int encodedScoreTimes3 = 0;
	/**
	 * Example: setScore(120) stores 360 and 840, both divide back to 120, and getScore returns
	 * 120.
	 */
	private int encodedScoreTimes7 = 0;

	/**
	 * Starts at -1 so the first onResume applies a background, unless the stored style is itself
	 * -1.
	 */
	private int backgroundStyle = -1;

	public int getScore()
	{
		int times3 = encodedScoreTimes3 / 3;
		int times7 = encodedScoreTimes7 / 7;
		// If the two copies disagree, the score reads as 0: changing only the first copy to 363
		// gives 121 against 120. Scores above 306,783,378 overflow the times-7 copy when
		// multiplied, so they also read back as 0.
		if (times3 != times7)
		{
			return 0;
		}
		else
		{
			return times3;
		}
	}

	public void setScore(int score)
	{
		encodedScoreTimes3 = score * 3;
		encodedScoreTimes7 = score * 7;
	}

	private void signIn()
	{
		// Any nonzero result from isGooglePlayServicesAvailable ends sign-in here and leaves the signed-out buttons showing.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != 0)
		{
			Toast.makeText(this, "Google play services not available.", Toast.LENGTH_LONG).show();
			showSignedOutButtons();
			return;
		}
		// The silent sign-in result is delivered on this activity and handled by
		// handleSilentSignIn.
		GoogleSignIn.getClient(this,
				GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).silentSignIn()
				.addOnCompleteListener(this, r -> handleSilentSignIn(r));
	}

	private void signInSilently()
	{
		// Signs the games client out and discards the completion; onSignOutClick switches the
		// buttons without waiting for it.
		GoogleSignIn.getClient(this,
				GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut()
				.addOnCompleteListener(this, r -> ignoreSignInResult(r));
	}

	/**
	 * On failure this falls back to the Intent from getSignInIntent(), whose result arrives in onActivityResult
	 * under RC_SIGN_IN.
	 */
	private void handleSilentSignIn(Task<GoogleSignInAccount> task)
	{
		if (task.isSuccessful())
		{
			Toast.makeText(this, "Sign-in success.", Toast.LENGTH_LONG).show();
			showSignedInButtons();
		}
		else
		{
			startActivityForResult(GoogleSignIn.getClient(this,
					GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).getSignInIntent(),
					RC_SIGN_IN);
		}
	}
	private static void ignoreSignInResult(Task<Void> task)
	{
		// The result is not used.
	}

	private void onSignInClick(View view)
	{
		// Sign-in is attempted only with a network connection; otherwise a toast centred
		// vertically explains why nothing happened.
		if (AppUtil.isNetworkConnected(getApplicationContext()))
		{
			signIn();
		}
		else
		{
			Toast toast = Toast.makeText(getApplicationContext(), this.getString(R.string.NetUnconnect), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
	}

	private void onSignOutClick(View view)
	{
		signInSilently();
		findViewById(R.id.btnSignIn).setVisibility(View.VISIBLE);
		findViewById(R.id.btnSignOut).setVisibility(View.GONE);
	}

	private void onRankingClick(View view)
	{
		Toast toast = null;
		// Needs both a connection and a previously signed-in account. With both, the current total
		// is submitted before the leaderboard screen is requested; each failure branch builds its
		// own toast, so toast is set whenever the show call is reached.
		if (AppUtil.isNetworkConnected(getApplicationContext()))
		{
			GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(this);
			if (acct != null)
			{
				submitLearningScore();
				loadLeaderboardScore();
				return;
			}
			else
			{
				toast = Toast.makeText(getApplicationContext(), this.getString(R.string.signin_message), Toast.LENGTH_LONG);
			}
		}
		else
		{
			toast = Toast.makeText(getApplicationContext(), this.getString(R.string.NetUnconnect), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		}
		toast.show();
	}

	private void onSyncScoreClick(View view)
	{
		// orgValue is read before any change, so the save below runs only when the total actually
		// moved. Example: a kept score of 900 and a total of 500 set the total to 900 and save it;
		// the summary refresh then hides the sync button because the total is no longer at most
		// 800.
		int orgValue = WordBook.getInstance().getTotalScore();
		if (getScore() > 800 && 
			orgValue <= 800)
		{
			WordBook.getInstance().setTotalScore(getScore());
			updateScoreSummary();
			if (orgValue != WordBook.getInstance().getTotalScore())
			{
				WordBook.getInstance().saveScores();
			}
		}
	}

	private void onBackButtonClick(View view)
	{
		finish();
	}

	private void startLeaderboardIntent(Intent intent)
	{
		startActivityForResult(intent, RC_LEADERBOARD_UI);
	}
	
	/**
	 * Raises the kept score to the signed-in player's fetched entry and never lowers it. maxScore and the
	 * summary are updated only when that changes the score.
	 */
	private void applyLeaderboardScores(AnnotatedData task)
	{
		LeaderboardScore score = (LeaderboardScore) task.get();
		if (score != null)
		{
			// getRawScore returns a long, and the cast keeps only its low 32 bits, so a raw score
			// above Integer.MAX_VALUE would be compared as a different, possibly negative, int.
			int rawScore = (int) score.getRawScore();
			if (rawScore > getScore())
			{
				setScore(rawScore);
			}
			// maxScore is compared with the kept score rather than with the fetched one, so it is
			// rewritten whenever the two differ, even when the fetch did not raise the kept score.
			if (WordBook.getInstance().maxScore != getScore())
			{
				WordBook.getInstance().maxScore = getScore();
				updateScoreSummary();
			}
		}
	}

	private void updateScoreSummary()
	{
		// The sync button appears only in the case onSyncScoreClick acts on: a kept score above
		// 800 with a local total of at most 800.
		boolean showSyncButton = (getScore() > 800 &&
			WordBook.getInstance().getTotalScore() <= 800);
		findViewById(R.id.btnSyncScore).setVisibility(showSyncButton ? View.VISIBLE : View.GONE);
		String text = getString(R.string.leaderboard_score) + WordBook.getInstance().maxScore
			+ "\n" + getString(R.string.leaderboard_curscore) + WordBook.getInstance().getTotalScore();
		((TextView) findViewById(R.id.SummaryScore)).setText(text);
	}

	void submitLearningScore()
	{
		// Submit the score:
		if (WordBook.getInstance().maxScore > 10000000 + 100) return;
		if (WordBook.getInstance().getTotalScore() > 10000000) return;

		GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(this);
		if (acct == null)
		{
			return;
		}
		LeaderboardsClient scoreClient =
			Games.getLeaderboardsClient(this, acct);

		// submitScore gives back no task, so its outcome is not observed; the separate load
		// request that follows updates the kept score through applyLeaderboardScores.
		scoreClient.submitScore(getResources().getString(R.string.leaderboard_learning_score),
			WordBook.getInstance().getTotalScore());

		// Update the UI after the score is submitted.
		scoreClient.loadCurrentPlayerLeaderboardScore(getResources().getString(R.string.leaderboard_learning_score), 2,
			0).addOnSuccessListener(result -> applyLeaderboardScores((AnnotatedData) result))
			;

		// The encouragement toast depends only on the local total and is shown whether or not the
		// submit succeeded.
		if (WordBook.getInstance().getTotalScore() < 50)
		{
			Toast toast = Toast.makeText(this.getApplicationContext(), R.string.board_encourage_test, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	void showSignedOutButtons()
	{
		findViewById(R.id.btnSignIn).setVisibility(View.VISIBLE);
		findViewById(R.id.btnSignOut).setVisibility(View.GONE);
	}

	void showSignedInButtons()
	{
		findViewById(R.id.btnSignIn).setVisibility(View.GONE);
		findViewById(R.id.btnSignOut).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Opens the leaderboard screen for the signed-in account.
	 */
	void loadLeaderboardScore()
	{
		GoogleSignInAccount acct =
			GoogleSignIn.getLastSignedInAccount(this);
		if (acct != null)
		{
			LeaderboardsClient scoreClient = Games.getLeaderboardsClient(this, acct);
			// The intent arrives asynchronously, and startLeaderboardIntent launches it with
			// RC_LEADERBOARD_UI; without a signed-in account nothing happens.
			scoreClient.getLeaderboardIntent(getString(R.string.leaderboard_learning_score))
				.addOnSuccessListener(result -> startLeaderboardIntent((Intent) result));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
		Intent data)
	{
		String message = null;
		super.onActivityResult(requestCode, resultCode, data);
		// Only the interactive sign-in result is handled; the leaderboard screen's result falls
		// through.
		if (requestCode == RC_SIGN_IN)
		{
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			if (result.isSuccess())
			{
				Toast.makeText(this, "Sign-in success.", Toast.LENGTH_LONG).show();
				showSignedInButtons();
			}
			else
			{
				message = result.getStatus().getStatusMessage();
				// A missing or empty status message is replaced by fixed text, so the dialog is
				// not blank.
				if (message == null || message.isEmpty())
				{
					message = "Sign-in failed.";
				}
				new AlertDialog.Builder(this).setMessage(message)
					.setNeutralButton(android.R.string.ok, null).show();
				showSignedOutButtons();
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	    {
	        super.onConfigurationChanged(newConfig);
	        AppUtil.applyLocale(this, newConfig);
	    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppUtil.applySavedLocale(this);
    	setContentView(R.layout.activity_leaderboard);

        if(!AppUtil.isPrimaryModeOn(this))
        {
        	getWindow().setFlags(
        		  WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    	

		// WordBook is initialised here, before onResume reads its scores for the summary; onStart
		// also sets its context again each time the activity starts.
		WordBook.getInstance().init(this, null);
		
		LinearLayout adlayout = null;
        try
        {
	        adlayout = (LinearLayout) this.findViewById(R.id.linearLayoutAdmob);
	        if (AppUtil.isPrimaryModeOn(this))
	        {
	        	adlayout.setVisibility(View.GONE);
	        }
	        else
	        {
		        // Create an ad.
				adView = new AdView(this);
	        }
	        if (adView != null && adlayout != null)
	        {
	        	adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	        	adView.setAdSize(AdSize.BANNER);
        	    adlayout.addView(adView);
				AdRequest.Builder requestBuilder = new AdRequest.Builder();
				// Initiate a generic request to load it with an ad.
				adView.loadAd(requestBuilder.build());
	        }
        }
        catch (Exception e)
        {
        }

        // Set the button listeners
        GoogleSignInOptions signInOption = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        // The first button state comes from whether the last signed-in account holds the games
        // scopes, so a previous sign-in shows the sign-out button straight away.
        if (GoogleSignIn.hasPermissions(
        	GoogleSignIn.getLastSignedInAccount(this), signInOption.getScopeArray()))
        {
    		showSignedInButtons();
        }
        else
        {
    		showSignedOutButtons();
        }
		// Each listener is attached only if the layout contains that view, so a layout without a
		// given button just loses that action.
		View btnView = findViewById(R.id.btnSignIn);
		if (btnView != null)
		{
			btnView.setOnClickListener(v -> onSignInClick(v));
		}
		btnView = findViewById(R.id.btnSignOut);
		if (btnView != null)
		{
			btnView.setOnClickListener(v -> onSignOutClick(v));
		}
		btnView = findViewById(R.id.btnRanking);
		if (btnView != null)
		{
            btnView.setOnClickListener(v -> onRankingClick(v));
		}
		btnView = findViewById(R.id.btnSyncScore);
		if (btnView != null)
		{
            btnView.setOnClickListener(v -> onSyncScoreClick(v));
		}
		btnView = findViewById(R.id.btnBack2Main);
		if (btnView != null)
		{
			btnView.setOnClickListener(v -> onBackButtonClick(v));
		}
	}

	/** Called when leaving the activity */
	@Override
	public void onPause()
	{
		if (adView != null)
		{
			adView.pause();
		}
		super.onPause();
	}

	/** Called before the activity is destroyed */
	@Override
	public void onDestroy()
	{
		if (adView != null)
		{
			adView.destroy();
		}
		super.onDestroy();
	}

	/** Called when returning to the activity */
	@Override
	public void onResume()
	{
		super.onResume();
		if (adView != null)
		{
			adView.resume();
		}
		try
		{
	    	// Everything after adView.resume is in one try block, so a failure while applying the
	    	// background also skips the typeface and summary refresh.
	    	SharedPreferences prefs = AppUtil.getPrefs(this);
			int bkStyle = prefs.getInt("background_style", 0);
			// The background is redrawn only when the saved style differs from the last one
			// applied, so returning from another screen keeps the current background unless the
			// style changed.
			if (backgroundStyle != bkStyle)
			{
				backgroundStyle = bkStyle; 
				View backView = findViewById(R.id.leadbgcontainer);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				
				AppUtil.applyRandomBackground(this, backView, new int[] { R.drawable.def_bg1, R.drawable.def_bg2, R.drawable.def_bg3
					, R.drawable.def_bg4, R.drawable.def_bg5, R.drawable.def_bg6 }, dm.widthPixels, dm.heightPixels);
			}
			final int[] siIDS =
				{
					R.id.SummaryScore, R.id.btnSignIn, R.id.btnRanking,
					R.id.btnSyncScore, R.id.btnSignOut, R.id.btnBack2Main
				};
			AppUtil.applyTypefaceToIds(this, true, siIDS);
			// The summary is refreshed on every resume, so changes to WordBook scores made while
			// this screen was hidden show up on return.
			updateScoreSummary();
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Points the shared WordBook at this activity each time it starts.
		WordBook.getInstance().setContext(this);
	}
}
