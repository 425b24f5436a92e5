/*
 * Runs one timed round of a word game on Android: the player spells words on the custom drawing
 * view, and each submitted word is looked up in the WordBook entries by a background task. A found
 * word counts as a hit; it is spoken, recorded and scored, and pickWord checks that the board can
 * still form another word. A word that is not found counts as a miss and costs a point. Hit, miss
 * and bonus counts live on the shared WordSelector singleton, and totals live on WordBook. The
 * round ends at seven hits or when no word can be picked, and the finish dialog then offers quit,
 * replay or the list of used words.
 */
package com.taltarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmeza.R;
import com.dorrorio.WebDictRepository;
import com.dorrorio.to_web_activity;

import app.popup.ActionMenu;
import app.popup.PopupMenu;
import app.data.WordBook;
import app.data.WordSelector;
import app.speech.AppUtil;
import app.speech.SpeechTask;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Implements TextToSpeech.OnInitListener so that onInit can record whether offline speech is
 * usable before speakWord relies on it.
 */
public class spell_seven_activity extends Activity implements TextToSpeech.OnInitListener {

    private final int letterCount = 7;
    private TextToSpeech tts = null;
    /**
     * Set once in onCreate from the network state and not refreshed afterwards, so it only
     * reflects connectivity at launch.
     */
    private boolean online = false;
    /**
     * Whether found words are read aloud; loaded from the "game_read_vocab" preference and toggled
     * and saved by menu action 5.
     */
    private boolean readVocab = true;
    /**
     * From the "UseWebSpeak" preference; it only matters when online is also true.
     */
    private boolean useWebSpeak = true;

    private Chronometer timer = null;
    private spell_seven_draw_word drawView = null;
    /**
     * Holds the finish dialog so that setupNegativeButton can reach its negative button after the
     * dialog is shown.
     */
    private AlertDialog dialog;
    private PopupMenu popupMenu = null;

    private static void cancelDialog(DialogInterface di, int which) {
        di.cancel();
    }
    private static void cancelInfoDialog(DialogInterface di, int which) {
        di.cancel();
    }

    /**
     * Replaces the negative button's click listener once the dialog is shown, so pressing it opens
     * the used-words list and the finish dialog stays open underneath; the default listener passed
     * to the builder would have dismissed it.
     */
    private void setupNegativeButton(DialogInterface di) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showAlreadyUsedInfo(view);
            }

        });
    }

    /**
     * Builds its message from WordSelector's wrong-words text, the same text that menu action 1
     * shows.
     */
    private void showAlreadyUsedInfo(View view)
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.already_used)
                .setMessage(WordSelector.getInstance().buildWrongWordsText(true))
                .setNeutralButton(R.string.cancel, (di, w) -> cancelAlert(di, w))
                .show();
    }

    /**
     * Clearing timer makes any later timer checks skip it, and RESULT_OK tells the caller that the
     * round was finished, unlike the back key and home button, which return RESULT_CANCELED.
     */
    private void quitGame(DialogInterface di, int which) 
    {
        di.cancel();
        timer = null;
        setResult(RESULT_OK,null);
        finish();
    }

    private static void cancelAlert(DialogInterface di, int which) {
        di.cancel();
    }
    /**
     * Starts a new round in the same activity: it resets the shared counters and the board, then
     * restarts the chronometer from zero and stamps a new session start time for the next history
     * entry.
     */
    private void restartGame(DialogInterface di, int birdColorIndex) {
        di.dismiss();
        // Once the session index has reached the session count, it is rewound so the replayed
        // round has session words to draw from again.
        if( WordSelector.getInstance().getSessionIndex() >= WordSelector.getInstance().getSessionCount() )
            WordSelector.getInstance().resetSessionIndex();
        WordSelector.getInstance().clearWrongWords();
        WordSelector.getInstance().hitCount = 0;
        WordSelector.getInstance().missCount = 0;
        WordSelector.getInstance().skipCount = 0;
        this.drawView.clearBoard();
        this.drawView.startRound();
        this.updateScoreLabels();
        if( timer != null )
        {
            timer.setBase(SystemClock.elapsedRealtime());
            timer.start();
        }
        WordSelector.getInstance().setSessionStartTime( System.currentTimeMillis() );
    }
    private static void ignoreDialog(DialogInterface di, int birdColorIndex) {

    }
    /**
     * Adds the found word to WordSelector's wrong-words collection, which feeds the "already used"
     * lists.
     */
    private void recordWordResult( Map nt ) 
    {
        WordSelector.getInstance().addWrongWord(nt);
    }
    /**
     * Ends the round: it stops the timer, writes a history entry, awards the bonus and shows a
     * modal dialog that cannot be cancelled and is pinned to the top of the screen.
     */
    private void showFinishDialog()
    {
        String string;

        long spendTime = 0;
        if( timer != null )
        {
            // Elapsed milliseconds since the chronometer base; it stays 0 when timer is null. It
            // is cast to int for the history entry.
            spendTime = SystemClock.elapsedRealtime() - timer.getBase();
            timer.stop();
        }

        // The attempt count is hits plus misses. For example, 7 hits and 2 misses are stored as 9
        // attempts, 7 correct and 2 wrong.
        WordBook.getInstance().addHistory( 
            WordSelector.getInstance().getSessionStartTime(), 
            (int) spendTime, 
            WordSelector.getInstance().hitCount + WordSelector.getInstance().missCount, 
            WordSelector.getInstance().hitCount, 
            WordSelector.getInstance().missCount );

        // skipCount is used here as a bonus. A positive value is added to the total and shown as a
        // subscore; otherwise the message is the plain game-over text.
        if( WordSelector.getInstance().skipCount > 0 )
        {
            WordBook.getInstance().addPoints( WordSelector.getInstance().skipCount );
            string = getString(R.string.test_finish) + " " + getString( R.string.subscore ) + WordSelector.getInstance().skipCount + " ";
        }
        else
            string = getString(R.string.game_over) + "\n";
        // Appended after addPoints, so the total shown already includes the bonus.
        string += getString(R.string.test_title6) + String.valueOf(WordBook.getInstance().getTotalScore() );

        // The negative button's builder listener does nothing and is replaced by
        // setupNegativeButton once the dialog is shown.
        dialog = new AlertDialog.Builder(this).setMessage(string)
         .setCancelable(false)
         .setNeutralButton( R.string.quit, (dialog, w) -> quitGame(dialog, w) )
         .setNegativeButton(R.string.already_used, (dialog, w) -> ignoreDialog(dialog, w) )
         .setPositiveButton(R.string.play_again, (dialog, w) -> restartGame(dialog, w) ).create();

        dialog.setOnShowListener(dialog -> setupNegativeButton(dialog));
        // getWindow can return null, so gravity is set only when a window exists.
        Window dialogWindow = dialog.getWindow();
        if( dialogWindow != null )
            dialogWindow.setGravity(Gravity.TOP);
        dialog.show();
        ((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getTotalScore()) );
    }

    /**
     * Also clears tvQuizCount, which removes any hint word that onHintChoice placed there.
     */
    private void updateScoreLabels()
    {
        ((TextView)findViewById(R.id.tvQuizCount)).setText("");
        ((TextView)findViewById(R.id.tvCorrect)).setText(String.valueOf(WordSelector.getInstance().hitCount));
        ((TextView)findViewById(R.id.tvAcross)).setText(String.valueOf(WordSelector.getInstance().missCount));
        ((TextView)findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getTotalScore()));
    }
    /**
     * Strips tags before speaking, then uses web speech when online and enabled. Otherwise it uses
     * the offline engine, but only if onInit marked the language as usable; in any other case
     * nothing is spoken.
     */
    private void speakWord( String string )
    {
        String s = AppUtil.stripTags(string);
        if( s != null )
            s = s.replaceAll("[,.~-\u2026]"," ");
        if( this.online && useWebSpeak )
            new SpeechTask( this, 4, s, false, null).execute();
        else if(WordSelector.getInstance().active && tts != null)
            // use offline speak engine
            tts.speak(s, TextToSpeech.QUEUE_FLUSH, null);
    }

    /**
     * Callback used by WordSearchTask to hand its result back. The argument is null when no entry
     * matched.
     */
    interface WordResultListener {
        void onWordFound(Map result);
    }

    /**
     * Searches all WordBook entries off the UI thread and delivers the first matching entry to the
     * listener on the UI thread.
     */
    private class WordSearchTask extends AsyncTask<Void, Void, Void>
    {
        String query;
        Map matchedWord;
        WordResultListener listener;

        WordSearchTask( String searchText, WordResultListener callback )
        {
            query = searchText;
            matchedWord = null;
            listener = callback;
        }

        protected Void doInBackground( Void... voids )
        {
            return searchWords( voids );
        }

        protected void onPostExecute( Void param )
        {
            deliverResult( param );
        }

        /**
         * Each entry's "Hr" text, with tags stripped, is compared with the query. Entries shorter
         * than the query are skipped. Without "=" the match must be exact; with "=" the whole
         * entry must match the compiled pattern. Any exception is swallowed, which leaves
         * matchedWord null.
         */
        protected Void searchWords( Void... voids )
        {
            Map word;
            Pattern pattern = null;
            boolean regex = false;
            try {
                List words = WordBook.getInstance().getEntries();
                if (words == null)
                    return null;

                final int query_length = query.length();
                String str2 = query;
                // "=" acts as a single-character wildcard
                if (str2.contains("=")) {
                    // Each "=" becomes the regex "." and the rest of the query is used as regex as
                    // it stands. For example, "c=t" becomes "c.t", which matches "cat" but not
                    // "cart". If the pattern fails to compile, pattern stays null and no entry
                    // matches.
                    str2 = str2.replaceAll("=", ".");
                    regex = true;
                    try {
                        pattern = Pattern.compile(str2);
                    } catch (PatternSyntaxException ex) {
                        pattern = null;
                    }
                }

                for (Iterator iterator = words.iterator(); iterator.hasNext(); ) {
                    word = (Map) iterator.next();
                    String str3 = AppUtil.stripTags((String) word.get("Hr"));
                    // An empty branch means the entry is rejected and the loop goes on; the else
                    // branch keeps the first acceptable entry and stops searching.
                    if (str3 == null ||
                            query_length > str3.length() ||
                            (regex ? pattern == null || !pattern.matcher(str3).matches() : !str3.equals(str2))) {
                    } else {
                        matchedWord = word;
                        break;
                    }
                }
            }
            catch(Exception ignored)
            {
            }

            // The result travels through the matchedWord field rather than through the return
            // value.
            return null;
        }

        /**
         * Called from onPostExecute, so the listener runs on the UI thread. Exceptions thrown by
         * the listener are swallowed.
         */
        protected void deliverResult(Void aVoid) {

            super.onPostExecute(aVoid);
            try 
            {
                if ( listener != null)
                    listener.onWordFound(matchedWord);
            }
            catch( Exception ignored )
            {}
        }

    }

    /**
     * Handles the lookup result: it always hides the spinner and unlocks the board, then scores a
     * hit for a non-null word or a miss for null. Exceptions are swallowed.
     */
    private void onLookupResult(Map word)
    {
        try
        {
            findViewById(R.id.marker_progress).setVisibility(View.GONE);
            drawView.setInputLocked(false);
            if( word != null )
            {
                String str3 = AppUtil.stripTags((String) word.get("Hr"));
                if (readVocab) {
                    speakWord(str3);
                }
                recordWordResult(word);
                ++WordSelector.getInstance().hitCount;
                drawView.showEffectAtCenter(1);
                drawView.submitRow();
                WordBook.getInstance().updateScore(word, 1, false);
                // The round ends on the seventh hit. The bonus is a third of the spelled-letter
                // count, rounded down; for example, 20 letters give a bonus of 6.
                if(7 <= WordSelector.getInstance().hitCount){
                    updateScoreLabels();
                    WordSelector.getInstance().skipCount = drawView.getSpellLetters() / 3;
                    showFinishDialog();
                    return;
                }
                // pickWord is called only to check that the board can still form a word; if it
                // returns null, the round ends early with a no-data toast.
                if(pickWord() == null){
                    AppUtil.showToastResAt(this, R.string.no_data,250,Gravity.TOP);
                    updateScoreLabels();
                    showFinishDialog();
                    return;
                }
                else updateScoreLabels();
            }
            else
            {
                // A miss costs one point from the WordBook total and refreshes the board tiles;
                // the round continues.
                ++WordSelector.getInstance().missCount;
                drawView.showEffectAtCenter(-1);
                WordBook.getInstance().addPoints(-1);
                AppUtil.showToastResAt(this, R.string.dictionary_unfound_word,-150,Gravity.CENTER);
                drawView.refreshTiles();
                updateScoreLabels();
            }
        }
        catch( Exception ignored )
        {}
    }

    /**
     * Reads the spelled text from the board and starts a lookup for it.
     */
    private void submitAnswer(View view) 
    {
        String string = drawView.getText();
        // Words shorter than two characters are rejected before any search. pickWord also skips
        // such words, so a hint never suggests one.
        if (string.length() < 2) {
            AppUtil.showToastResAt(this, R.string.two_char_at_least,250,Gravity.TOP);
            return;
        }
        else
        {
            // The button is hidden, the board is locked and a spinner is shown while the
            // background search runs; onLookupResult unlocks the board and hides the spinner.
            view.setVisibility(View.INVISIBLE);
            drawView.setInputLocked(true);
            findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
            new WordSearchTask( string, result -> onLookupResult(result) ).execute();
        }
    }

    private void onPopupItemClick(PopupMenu menu, int which)
    {
        this.handleMenuAction(which);
    }

    /**
     * Opens at most one popup at a time. Item ids 1, 5 and 7 are routed to handleMenuAction
     * through onPopupItemClick. Returns true so the click counts as handled.
     */
    private boolean showOptionsMenu(View view) 
    {
        if( popupMenu != null && popupMenu.isShowing() )
            return true;
        popupMenu = new PopupMenu(this, 1);
        popupMenu.setOnItemClickListener( (menu,  which) -> onPopupItemClick(menu, which) );
        popupMenu.addItem(0, 1, 0, getString(R.string.already_used));        
        // The label shows the current read-aloud state, so it is rebuilt each time the menu opens.
        popupMenu.addItem(0, 5, 0, getString(R.string.game_engvoice_switch) + ":"  + getString( readVocab ? R.string.on : R.string.off)  );
        popupMenu.addItem(2, 7, 0, R.string.readme );
        popupMenu.show( view );
        popupMenu.setAnimStyle(4);

        return true;
    }

    /**
     * Returns true for the handled ids 1, 5 and 7 and false for any other id.
     */
    private boolean handleMenuAction( int which )
    {
        SharedPreferences.Editor sprefedit = AppUtil.getPrefsEditor(this);
        switch (which)
        {
            case 1: 
                String string2 = WordSelector.getInstance().buildWrongWordsText(true);
                new AlertDialog.Builder(this).setTitle(R.string.already_used)
                        .setMessage(string2)
                        .setNeutralButton(R.string.cancel, (dialog, arg1) -> cancelDialog(dialog, arg1)).show();                
                return true;

            // Flips read-aloud, shows the new state in a toast and saves it as "game_read_vocab",
            // which onCreate reads on the next launch.
            case 5:
                readVocab = !readVocab;
                Toast.makeText(getApplication(), readVocab ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
                sprefedit.putBoolean("game_read_vocab", readVocab);
                sprefedit.apply();
                return true; 
            case 7:
                String string3 = getString(R.string.spell_seven_info);
                new AlertDialog.Builder(this).setTitle(R.string.readme)
                        .setMessage(string3)
                        .setNeutralButton(R.string.quit, (dialog, arg1) -> cancelInfoDialog(dialog, arg1)).show();                
                return true;
        }
        return false;
    }

    /**
     * Finds a word that the board can form, in up to three stages. The first stage makes random
     * draws from the view's own word list and returns the first one that matchText accepts. The
     * second stage samples session words and keeps the one with the highest matchText value. The
     * third stage samples the whole WordBook, but only when the second stage found nothing.
     * Returns null when no stage finds a match.
     */
    private Map pickWord()
    {
        Map word = null;
        if( drawView == null )
            return word;
        // Draws are made with replacement, k times in all, so some entries may never be tried even
        // when one of them would match.
        if( drawView.getWordList() != null )
        {
            // random pick one, if no matched one continue picking
            int i, k = drawView.getWordList().size();
            Random rand = new SecureRandom();
            for( i = 0; i < k; i++ ) 
            {
                word = (Map) drawView.getWordList().get(rand.nextInt(k));
                String string = AppUtil.stripTags((String) word.get("Hr"));
                if( drawView.matchText(string) != -1 ) 
                    return word;
            }
        }
        // sq_k is a random cap on how many matches the session stage accepts. For example, with k
        // = 10 and Math.random() = 0.35, sq_k = 3, so the stage stops by the third match at the
        // latest.
        Map score = null;
        int n, index = -1;
        int k = WordSelector.getInstance().getSessionCount();
        double sq;
        sq = Math.random() * k;
        int sq_k = (int)sq;            
        Random rand = new SecureRandom();
        // After each match the loop also stops when a second random value exceeds 67, which
        // happens about a third of the time, so it seldom scans all k draws.
        for( n = 0; n < k; n++ )
        {
            HashMap hashMap = WordSelector.getInstance().getWordAt(rand.nextInt(k)); 
            String str2 = AppUtil.stripTags((String) hashMap.get("Hr"));
            if( str2.length() < 2 ) continue;
            int matchedWords = drawView.matchText(str2);
            if( matchedWords != -1)
            {
                // Only a strictly higher matchText value replaces the current best, so among equal
                // values the first one drawn is kept.
                if( matchedWords > index )
                {
                    score = hashMap;
                    index = matchedWords;
                }                     
                // If sq_k started at 0, it drops below 0 after the first match and the loop stops
                // there.
                sq_k--;
                if( sq_k <= 0 ) break;
                sq = Math.random() * 100.0;
                if( sq > 67.0 )
                    break;
            }
        }

        // index still -1 means no session word matched, so the whole book is sampled next.
        if( index == -1 )
        {
            List filteredWords;
            // 再遍历全書整體.
            filteredWords = WordBook.getInstance().getEntries();
            if( filteredWords == null ) return null;
            rand = new SecureRandom();
            k = filteredWords.size();
            // The loop keeps drawing while nothing has matched. Once a match exists, each further
            // draw happens only when a random value exceeds 68, about 32% of the time. Draws stop
            // after the list size is reached in either case.
            for( n = 0; n < k && (index == -1 || Math.random()*100.0 > 68.0); n++ )
            {
                Map nt = (Map) filteredWords.get(rand.nextInt(filteredWords.size()));
                if( nt != null )
                {
                    word = nt;
                    String str2 = AppUtil.stripTags((String) word.get("Hr"));
                    if( str2.length() < 2 ) continue;
                    int matchedWords = drawView.matchText(str2);
                    if( matchedWords != -1 && matchedWords > index )
                    {
                        score = word;
                        index = matchedWords;
                    }
                }
            }    
        }
        return score;
    }
    /**
     * Shows the confirm button only while the board reports a multi-selection.
     */
    private spell_seven_draw_word.BroadcastListener drawViewListener = new spell_seven_draw_word.BroadcastListener(){
    	
    	public void onMultiSelectChanged(boolean multiSelected)
    	{
            findViewById(R.id.btnNextQuiz).setVisibility(multiSelected?View.VISIBLE:View.INVISIBLE);
    	}    	
    };

    /**
     * Lays out the title bar horizontally in landscape and vertically in portrait, hiding
     * horizontal_hide in landscape. It then rebuilds the banner ad. Exceptions in the ad part are
     * swallowed.
     */
    private void applyOrientation(int orientation) 
    {    
        if( Configuration.ORIENTATION_LANDSCAPE == orientation)
        {
            ((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL );
            findViewById(R.id.horizontal_hide).setVisibility(View.GONE );
        }
        else if( Configuration.ORIENTATION_PORTRAIT == orientation)
        {
            ((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL );
            findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE );
        }

        try
        {
            if( AppUtil.isNetworkConnected ( this ) )
            {
                LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
                // Any existing banner is detached and destroyed first, so each call leaves at most
                // one AdView in the layout.
                if( adView != null )
                {
                    if( layout != null )
                        layout.removeView(adView);
                    adView.removeAllViews();
                    adView.destroy();
                    adView = null;
                }
                // In primary mode the ad area is hidden and no AdView is created.
                if( AppUtil.isPrimaryModeOn(this) )
                {
                    if(layout != null) layout.setVisibility(View.GONE);
                }
                else
                {
                    if( AppUtil.isNetworkConnected( this ) )
                        adView = new AdView(this);
                }
                // The ad is added and loaded only when a new AdView exists and the layout was
                // found.
                if ( adView != null && layout != null )
                {
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    adView.setAdSize(AdSize.BANNER);                    
                    layout.addView(adView);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            }
        }
        catch(Exception ignored)
        {

        }               
    }

    /**
     * Runs the layout and ad setup on each start and refreshes the score labels before applying
     * the app typeface to the title, score and timer views.
     */
    public void onStart()
    {
        super.onStart();
        applyOrientation( getResources().getConfiguration().orientation );
        updateScoreLabels();

        int[] ids = new int[] { 
        	R.id.tvTestTitle,
        	R.id.tvScore,
        	R.id.tvQuizCount,
        	R.id.tvCorrect,
        	R.id.tvAcross,
        };
        AppUtil.applyTypefaceToIds(this, false, ids);
        AppUtil.applyTypefaceToViews(this, false, timer);
    }
    
    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        
        // Orientation values other than landscape or portrait are ignored.
        int orientation = configuration.orientation;
        if ( Configuration.ORIENTATION_LANDSCAPE == orientation || Configuration.ORIENTATION_PORTRAIT == orientation )
            applyOrientation(orientation);
    }

    /**
     * Forwards the resume event to the banner, when one exists.
     */
    public void onResume() {

        super.onResume();
        if( adView != null )
            adView.resume();
    }

    /**
     * Pauses the banner before the superclass call.
     */
    public void onPause()
    {
        if( adView != null )
            adView.pause();
        super.onPause();
    }

    /**
     * Choice 1 shows a word the board can form, both in a toast and in tvQuizCount. Choice 2 opens
     * the web dictionary for the spelled text.
     */
    private void onHintChoice( ActionMenu menu, int which )
    {
        switch( which )
        {
        case 1:
            {
                Map map = pickWord();
                if(map != null){
                    String string = AppUtil.stripTags((String) map.get("Hr"));

                    AppUtil.showToastWithOffset( this, String.format( getString(R.string.hint_word_message), string ),250,Gravity.TOP);
                    
                    //To show Hiragana at Quiz Count
                    ((TextView)findViewById(R.id.tvQuizCount)).setText(string);
                    
                }
                else AppUtil.showToastResAt( this, R.string.no_data,250,Gravity.TOP);
            }
            break;
        case 2:
            {
                String string = drawView.getText();
                if(string != null && string.length() > 0 )
                {
                    SharedPreferences sprefs = AppUtil.getPrefs(this);
                    // On first use, the default dictionary index is stored as "m_nWebDictSelect"
                    // and the first-run flag is cleared, so later launches keep whatever selection
                    // was made.
                    if( sprefs.getBoolean("first_time_run_word_bubble_pop", true) )
                    {
                        android.content.SharedPreferences.Editor sprefedit = sprefs.edit();                    
                        int nWebDictSelect = WebDictRepository.defaultIndex;
                        sprefedit.putInt( "m_nWebDictSelect", nWebDictSelect );
                        sprefedit.putBoolean("first_time_run_word_bubble_pop", false);
                        sprefedit.apply();
                    }
                     Intent intent = new Intent(this, to_web_activity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString( "searchkey", string);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                else AppUtil.showToastResAt( this, R.string.search_hint3,250,Gravity.TOP);
            }
            break;
        }
    }

    /**
     * The dictionary item is offered only when a network connection exists at the moment the menu
     * opens.
     */
    private void showHintMenu( View view )
    {
        ActionMenu menu = new ActionMenu(this, 0);
        menu.addItem( 1, R.string.testingHintText2 );
        if( AppUtil.isNetworkConnected( this ) )
            menu.addItem( 2, R.string.dictionary );
        menu.setOnItemClickListener( (itrm,s)-> onHintChoice(itrm,s) );
        menu.show( view );
    }

    /**
     * Finishes with RESULT_CANCELED but, unlike the back key, leaves the session and the
     * wrong-words list as they are.
     */
    private void onHomeClicked(View view)
    {
        setResult(RESULT_CANCELED, null);
        finish();
    }

    private void onQuizCountClicked(View view)
    {
        this.handleMenuAction(1);
    }
    private AdView adView = null;

    public spell_seven_activity()
    {
        super();
    }

    /**
     * Back clears the shared session and wrong-words state before finishing with RESULT_CANCELED;
     * other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) 
    {
        if ( keyCode == android.view.KeyEvent.KEYCODE_BACK) 
        {
            WordSelector.getInstance().clearSession();
            WordSelector.getInstance().clearWrongWords();    
            setResult(RESULT_CANCELED,null);
            finish();
            return true;
        }
        else return super.onKeyDown(keyCode, event);
    }

    /**
     * The hardware menu key acts like a tap on the menu icon, which opens showOptionsMenu.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if( keyCode == KeyEvent.KEYCODE_MENU )
        {
            View bar = findViewById(R.id.ivMenu);
            if( bar != null )
                bar.callOnClick();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Sets up the screen, loads preferences, builds the word session, starts speech setup, wires
     * the buttons and starts the board and the timer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.spell_seven_test);
        if( !AppUtil.isPrimaryModeOn(this) )
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        // WordBook must be initialised before the session is built, because pickWord and the
        // search task read its entries.
        WordBook.getInstance().init(this, null);

        int k;
        SharedPreferences sprefs = AppUtil.getPrefs(this);
        if( sprefs != null )
        {
            readVocab = sprefs.getBoolean("game_read_vocab", true);
            // The "m_nLearningAtleast" value, 3 by default, is passed to rebuildSession.
            k = sprefs.getInt("m_nLearningAtleast", 3);
            useWebSpeak = sprefs.getBoolean("UseWebSpeak", true);            
        }
        else k = 3;

        WordSelector.getInstance().rebuildSession(k);

        // With an empty session the activity finishes before tts, the board and the timer are set,
        // leaving them null; onDestroy checks each of them for null.
        if( WordSelector.getInstance().isSessionEmpty() ) 
        {
            finish();
            return;
        }    

        online = AppUtil.isNetworkConnected( this );

        // Uses the application context. Its result arrives later in onInit, and until then
        // speakWord skips offline speech unless active was already true.
        tts = new TextToSpeech(getApplicationContext(), this);

        ((ImageView) findViewById(R.id.ivBack2Main)).setOnClickListener( v->onHomeClicked(v) );
        ((TextView)findViewById(R.id.tvTestTitle)).setText( getIntent().getStringExtra("TestKind"));
        ImageView iv = (ImageView)findViewById(R.id.ivMenu);            
        if( iv != null ) 
        {
            iv.setVisibility(View.VISIBLE);
            iv.setOnClickListener( v->showOptionsMenu(v) );
        }
        findViewById(R.id.ivCrow).setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.ivHint)).setOnClickListener( v->showHintMenu(v) );
        ((ImageView)findViewById(R.id.ivQuizCount)).setOnClickListener( v->onQuizCountClicked(v) );
        Button button = (Button) findViewById(R.id.btnNextQuiz);
        button.setText(R.string.sure);
        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.correct,0,0,0);
        // Stays hidden until drawViewListener reports a multi-selection.
        button.setVisibility(View.INVISIBLE);
        button.setOnClickListener( v->submitAnswer(v) );
        drawView = (spell_seven_draw_word) findViewById(R.id.surfaceView1);
        drawView.setBackgroundColor(0);
        drawView.startRound();
        drawView.setBroadcastListener( drawViewListener );        
        // The base is set to now, so showFinishDialog measures time from this point until a
        // restart resets it.
        timer = (Chronometer) findViewById(R.id.crChronometer);
        timer.setFormat("%s");
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
    }

    /**
     * Saves scores first, then releases the board, shuts down speech and destroys the banner
     * before the superclass call.
     */
    @Override
    public void onDestroy() {

        WordBook.getInstance().saveScores();
        if( drawView != null )
        {
            drawView.release();
            drawView = null;
        }
        if( tts != null )
        {
            tts.stop();
            tts.shutdown();
            tts = null;
        }

        if( adView != null )
        {
            LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
            if( layout != null )
                layout.removeView(adView);
            adView.removeAllViews();
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    /**
     * Sets WordSelector.active, which speakWord checks before offline speech: it is true only when
     * initialisation succeeded and Japanese is available.
     */
    @Override
    public void onInit(int status) 
    {    
        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
        if (status == TextToSpeech.SUCCESS && tts != null) 
        {
            try
            {
                // Note that a language may not be available, and the result will indicate this.    
                int result = tts.setLanguage(Locale.JAPAN);

                // Both a missing-data result and a not-supported result turn offline speech off;
                // any other result turns it on.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) 
                {
                    // Lanuage data is missing or the language is not supported.
                    WordSelector.getInstance().active = false;
                }
                else 
                {
                    WordSelector.getInstance().active = true;
                }
            }
            catch(Exception ignored)
            {
                WordSelector.getInstance().active = false;
            }
        } 
        else 
        {
            // Initialization failed.
            WordSelector.getInstance().active = false;
        }
    }

}
