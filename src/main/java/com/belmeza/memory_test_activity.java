/*
 * Runs a timed pairs game over vocabulary entries: each word gives two face-down buttons, one face
 * showing the word and the other its meaning or reading, and the player turns two at a time to
 * find matching pairs. onStart reads the board size from preferences and, when it changed, calls
 * setupBoard to build the button grid and then shuffleCards to scatter card values and load enough
 * words; the popup presets and the custom size dialog run the same rebuild sequence.
 * CardClickListener reveals a card, may speak its reading, and after a second card posts a delayed
 * message so MatchHandler can score the pair or turn it back. Card selection state is guarded by a
 * static lock shared with the timer thread, while the WordBook and WordSelector singletons hold
 * scores, history, word lists and the speech flag.
 */
package com.belmeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.data.WordBook;
import app.data.WordSelector;

import app.popup.PopupMenu;

import app.speech.AppUtil;
import app.speech.SpeechTask;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimerTask;

public class memory_test_activity extends Activity implements TextToSpeech.OnInitListener {

    // member variables
    private static Object LOCK = new Object();
    /**
     * Created in onCreate on the main thread, so handleMessage and check_answer run on the UI
     * thread even though the message is sent from a Timer thread.
     */
    private MatchHandler handler;
    private TableLayout table;
    private AdView adView = null;
    private Chronometer chronometer = null;
    /**
     * Both null means no card is face up; only firstCard set means one card is turned; both set
     * means a pair is waiting for check_answer, and clicks are ignored until it clears both.
     */
    private CardPosition firstCard;
    private CardPosition secondCard;
    /**
     * Indexed [column][row]; each value is wordIndex * 100 + face, with face 0 or 1, so two cells
     * share a word index. For example, 300 and 301 are the two faces of word 3.
     */
    private int[][] cards;
    private CardClickListener m_cardListner;
    private int rows = 0;
    private int cols = 0;
    /**
     * rows * cols / 2 with integer division, so an odd board loses one cell; for example, 3 x 5
     * gives 7 pairs.
     */
    private int pairCount;

    /**
     * Word entries as Maps, looked up by card value / 100, so it must hold at least pairCount
     * entries before any card is shown.
     */
    private List m_listDicData = null;
    /**
     * Matched pairs so far; the game ends when it reaches pairCount.
     */
    int m_nCountAmount = 0;
    /**
     * Mismatched pairs, shown in the tvAcross label.
     */
    int m_nCountError = 0;
    private float fontSize = 3.0f;
    /**
     * Score threshold passed to shuffleFilteredByScore; onStart overwrites it from preferences
     * before any shuffle runs.
     */
    private int m_nLearningAtLeast = 1;
    /**
     * Read from the "TestMethod" intent extra; 1 selects word-plus-reading against meaning faces,
     * and any other value selects reading against word-plus-meaning.
     */
    private int testKind = 1;
    private  boolean m_bMemoryShowSpeech = true;
    private TextToSpeech tts = null;
    /**
     * Refreshed on each onStart; together with m_bUseWebSpeak it picks web speech over the device
     * engine.
     */
    private boolean m_bOnline = false;
    private boolean m_bUseWebSpeak = true;
    private boolean m_bWrongReset = true;
    private PopupMenu popupMenu = null;

    // class definition
    public class CardPosition
    {
        public int rows, cols;
        public Button button;
        public CardPosition(Button button, int row, int col)
        {
            rows = row;
            cols = col;
            this.button = button;
        }
    }

    /**
     * Receives the empty message posted 500 ms after a second card is turned, and checks the pair
     * while holding the shared lock.
     */
    class MatchHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            synchronized (LOCK) {
                check_answer();
            }
        }
        
        /**
         * Compares the word index (value / 100) of the two turned cards: 300 and 301 match, 300
         * and 401 do not. A match disables both buttons, tints them, credits the word and may end
         * the game; a miss turns both face down. Both selections are cleared at the end in either
         * case.
         */
        public void check_answer() {
            TextView tx=null;
            if (cards[secondCard.rows][secondCard.cols] / 100 == cards[firstCard.rows][firstCard.cols] / 100) {
                // a match
                firstCard.button.setEnabled(false);
                secondCard.button.setEnabled(false);
        
                // set the matched items background to a random colour
                int colour = Color.rgb((int)(Math.random() * 200), (int)(Math.random() * 200), (int)(Math.random() * 200));
        
                firstCard.button.setTextColor(colour);
                secondCard.button.setTextColor(colour);

                // count score
                int cardId = cards[secondCard.rows][secondCard.cols] / 100;
                // cardId indexes the word list filled by shuffleCards.
                Map items = (Map)m_listDicData.get(cardId);

                WordBook.getInstance().updateScore(items, 1, m_bWrongReset);

                // if all items have been matched, go to finished layout
                m_nCountAmount++;
                // Once every pair is found, the elapsed time is scored and a finishing dialog is
                // shown.
                if (m_nCountAmount >= pairCount) {
                    // Milliseconds since the chronometer base, which setupBoard resets when the
                    // board is built.
                    long end = SystemClock.elapsedRealtime() - chronometer.getBase();
                
                    chronometer.stop();
                    chronometer = null;

                    // create a dialog
                    AlertDialog.Builder alert = new AlertDialog.Builder(memory_test_activity.this);
                    alert.setTitle(R.string.finishMatch);
                    alert.setCancelable(false);
                    
                    int score = 0;
                    // Bonus window in seconds: 6 per pair minus 8. For 6 pairs it is 28 s;
                    // finishing in 20000 ms gives 56 - 40 = 16 bonus points. Each half second
                    // costs a point, so the bonus reaches 0 exactly at the limit, which is why the
                    // test is strict.
                    int nMaxTime = pairCount * 6 - 8;
                    if (end < nMaxTime * 1000) {
                        score = nMaxTime * 2 - (int)(end / 500);
                        WordBook.getInstance().addPoints(score);

                        alert.setMessage(getString(R.string.speedMatch) + score + getString(R.string.test_title6)
                                + WordBook.getInstance().getTotalScore());
                        alert.setIcon(R.drawable.sm9);
                    } else {
                        alert.setIcon(R.drawable.sm7);
                    }

                    // One point per pair is added on top of any bonus for the history entry,
                    // giving 22 in the example; only the bonus went to addPoints.
                    score += pairCount;
                    long now = System.currentTimeMillis();

                    // now - end is the wall-clock start of the game.
                    WordBook.getInstance().addHistory(now - end, (int)end, pairCount, score, 0);

                    // The dialog cannot be cancelled, so OK is the only way out, and it closes the
                    // activity.
                    alert.setNeutralButton(R.string.ok, (dialog, which) -> {
                        dialog.cancel();
                        finish();
                    });
                    alert.show();
                }
            
                // set label
                tx = (TextView)findViewById(R.id.tvScore);
                // The labels update after every match, including the final one.
                tx.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
                tx = (TextView)findViewById(R.id.tvCorrect);
                tx.setText(String.valueOf(m_nCountAmount));
            } else {
                // if no match, turn them face down again
                firstCard.button.setBackgroundResource(R.drawable.widgetbk_bg);
                firstCard.button.setText("");
                secondCard.button.setBackgroundResource(R.drawable.widgetbk_bg);
                secondCard.button.setText("");

                ++m_nCountError;
                tx = (TextView)findViewById(R.id.tvAcross);
                tx.setText(String.valueOf(m_nCountError));
            }
        
            // Clearing both re-opens clicks in CardClickListener.
            firstCard = null;
            secondCard = null;
        }
        
    }

    /**
     * The button id packs the position as x * 100 + y, so a row index must stay below 100 for
     * CardClickListener to decode it; the row picker stops at 16. Text size comes from the
     * font_size preference read in onStart.
     */
    private View createCard(int x, int y) {
        Button button = new Button(table.getContext());
        button.setBackgroundResource(R.drawable.widgetbk_bg);
        button.setId(x*100+y);
        button.setOnClickListener(m_cardListner);
        button.setMaxLines(2);

        button.setTextSize(fontSize);
        button.setTransformationMethod(null); // keep the text's original case
        AppUtil.applyTypefaceToViews(this, false, button);

        return button;
    }

    private TableRow createRow(int row) {
        TableRow tr = new TableRow(table.getContext());
        tr.setHorizontalGravity(Gravity.CENTER);

        TableRow.LayoutParams params = new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT);
        // Buttons are created column-first as createCard(column, row), matching the [column][row]
        // layout of cards.
        for (int i = 0; i < cols; i++) {
            // On an odd board, the last cell of the last row gets no button, so every visible card
            // has a partner; for 3 columns x 5 rows, the last row holds 2 buttons.
            if ((row + 1 == rows) && (i + 1 == cols) && (rows * cols % 2 == 1))
                break;
            else
                tr.addView(createCard(i,row),params);
        }
        return tr;
    }

    /**
     * Must run before shuffleCards, since it allocates a fresh cards array that shuffleCards
     * fills. It also rebuilds all rows and restarts the clock from the moment the board is made.
     */
    private void setupBoard() {
        // get the tablelayout and start generating the table
        cards = new int[cols][rows];
        pairCount = rows * cols / 2;

        // 완성된 quiz board
        ((TextView)findViewById(R.id.tvQuizCount)).setText(String.valueOf(pairCount));

        // Old buttons are dropped, so no stale listener or id survives a size change.
        table.removeAllViews();
        TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1);
        for (int i = 0; i < rows; i++) {
            TableRow row = createRow(i);
            table.addView(row, tableParams);
        }

        chronometer.setBase(SystemClock.elapsedRealtime());
    }

    private static void setColsLabel(View v, int cols) {
        ((Button)v).setText(String.valueOf(cols));
    }

    /**
     * Opens a range picker from 1 to 4 starting at the current column count; the choice is only
     * written into the dialog button's label and is read back in onBoardSizeConfirmed.
     */
    private void pickColumns(View v) {
        AppUtil.showRangePicker(memory_test_activity.this, 1, 4, cols, null, v1 -> setColsLabel(v, v1));
    }

    private static void setRowsLabel(View v, int rows) {
        ((Button)v).setText(String.valueOf(rows));
    }

    /**
     * Same as pickColumns but for rows, limited to 4 through 16.
     */
    private void pickRows(View v) {
        AppUtil.showRangePicker(memory_test_activity.this, 4, 16, rows, null, v1 -> setRowsLabel(v, v1));
    }

    /**
     * Parses the two dialog labels, saves them and rebuilds in the same order as the menu presets:
     * save, setupBoard, clear the first card, shuffleCards, reset counters. Any exception is
     * swallowed; if only the row parse fails, cols has already changed.
     */
    private void onBoardSizeConfirmed(Button btnCols, Button btnRows, DialogInterface dlg, int btn) {
        dlg.dismiss();
        try {
            String buf = btnCols.getText().toString().trim();
            cols = Integer.valueOf(buf);
            buf = btnRows.getText().toString().trim();
            rows = Integer.valueOf(buf);

            // Saving the size means onStart later finds the same size and does not rebuild a
            // second time.
            SharedPreferences.Editor editor = AppUtil.getPrefsEditor(memory_test_activity.this);
            editor.putInt("test_turn_col", cols);
            editor.putInt("test_turn_row", rows);
            editor.apply();

            setupBoard();
            firstCard = null;
            shuffleCards();
            m_nCountAmount = 0;
            m_nCountError = 0;
        } catch(Exception e) {}
    }

    private static void onDialogCancel(DialogInterface d, int btn) {
        d.cancel();
    }

    private void onPopupItemClick(PopupMenu popup, int id) {
        handleMenuItem(id);
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Flips spoken readings on or off, swaps the icon and persists the choice so onStart restores
     * it.
     */
    private void toggleSpeech(View v) {
        m_bMemoryShowSpeech = !m_bMemoryShowSpeech;
        ImageView imageView = (ImageView)v;
        imageView.setImageResource(m_bMemoryShowSpeech ? R.drawable.lighter_on : R.drawable.lighter_off);
        SharedPreferences.Editor editor = AppUtil.getPrefsEditor(memory_test_activity.this);
        editor.putBoolean("m_bMemoryShowSpeech",m_bMemoryShowSpeech);
        editor.apply();
    }

    class CardClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //lock the view and check if the player clicked the same card
            //twice. If not, check if the card has the same value as the stored card
            synchronized (LOCK) {
                // Clicks are ignored while a pair is waiting for its delayed check.
                if ((firstCard == null ) || (secondCard == null)) {
                    int id = v.getId();
                    // Decodes the id set in createCard: the quotient is the column index and the
                    // remainder the row index, despite the local names, which matches the
                    // cards[column][row] order.
                    int rows = id / 100;
                    int cols = id % 100;
                    showCard((Button)v, rows, cols);
                }
            }
        }

        /**
         * Draws the face picked by value % 100, may speak the reading, then records the card. With
         * testKind 1, value 300 shows word 3's JN and Hr and is spoken, while 301 shows up to 8
         * meaning terms and is silent. With any other testKind, face 1 shows only the reading and
         * face 0 shows JN plus 2 meaning terms.
         */
        private void showCard(Button button, int rows, int cols)
        {
            boolean speakReading = true;
            button.setBackgroundResource(R.drawable.widget_bg);
            int wordPosition = cards[rows][cols];
            int cardId = wordPosition / 100;
            Map items = (Map)m_listDicData.get(cardId);
            String buf = "";
            if (testKind == 1) {
                if ((wordPosition % 100) == 0)
                    buf = AppUtil.stripTags((String)items.get("JN")) + " " + AppUtil.stripTags((String)items.get("Hr"));
                else {
                    buf = AppUtil.truncateTerms(WordSelector.getInstance().getMeaning(items), 8);
                    speakReading = false;
                }
            } else {
                if ((wordPosition % 100) != 0) {
                    String buf2 = AppUtil.stripTags((String)items.get("Hr")); // hiragana or roomaji
                    // Falls back to JN when the entry has no Hr reading.
                    if (buf2 == null || buf2.length() == 0)
                        buf2 = AppUtil.stripTags((String)items.get("JN")); // katakana
                    buf = buf2;
                }
                else
                    buf = AppUtil.stripTags((String)items.get("JN")) + " " + AppUtil.truncateTerms(WordSelector.getInstance().getMeaning(items), 2);
            }
            button.setText(buf);

            // The spoken text always uses the reading, with JN as fallback, whatever face is
            // shown.
            if (m_bMemoryShowSpeech && speakReading) {
                buf = AppUtil.stripTags((String)items.get("Hr")); // hiragana or roomaji
                if (buf == null || buf.length() == 0)
                    buf = AppUtil.stripTags((String)items.get("JN")); // katakana

                // The listed punctuation is replaced by spaces before speaking.
                if (buf != null)
                    buf = buf.replaceAll("[,.~…-]"," ");

                // Web speech is used when online and enabled; otherwise the device engine speaks
                // only if onInit marked Japanese as available and the engine still exists.
                if (m_bOnline && m_bUseWebSpeak) {
                    SpeechTask task = new SpeechTask(memory_test_activity.this, 4, buf, false, null);
                    task.execute();
                } else if (WordSelector.getInstance().active && tts != null)
                    tts.speak(buf, TextToSpeech.QUEUE_FLUSH, null);
            }

            // The first turned card is only remembered; the check starts when a second, different
            // card is turned.
            if (firstCard == null)
                firstCard = new CardPosition(button, rows, cols);
            else {
                // same card clicked twice
                if (firstCard.rows == rows && firstCard.cols == cols)
                {
                    return;
                }
                secondCard = new CardPosition(button, rows, cols);
                // Runs on a Timer thread after 500 ms, so both faces stay visible that long, and
                // sends a message so the check runs on the UI thread.
                final TimerTask matchCheck = new TimerTask() {
                    @Override
                    public void run() {
                        try
                        {
                            synchronized (LOCK) {
                                handler.sendEmptyMessage(0);
                            }
                        }
                        catch (Exception e) {}
                    }
                };
                // A new non-daemon Timer is created for each pair.
                new java.util.Timer(false).schedule(matchCheck, 500);
            }
        }
    }

    /**
     * Fills cards in column-major order so consecutive cells hold both faces of one word, then
     * swaps each cell with a random cell, then loads at least pairCount words, padding from the
     * full word book if the filtered list is short. For 2 columns x 3 rows, the first pass gives
     * {0,1,100} and {101,200,201}.
     */
    private void shuffleCards()
    {
        try
        {
            // count runs over every cell; on an odd board the last cell gets word index pairCount,
            // which no shown button uses.
            int count = 0;
            int row1 = 0;
            int col1 = 0;
            Random coordinates = new Random();

            for (int x = 0; x < cols; x++) {
                for (int y = 0; y < rows; y++) {
                    int wordNum = count / 2;
                    int answ = count % 2;
                    cards[x][y] = wordNum * 100 + answ;
                    count++;
                }
            }

            for (int x = 0; x < cols; x++) {
                for (int y = 0; y < rows; y++) {
                    // row1 is a random column index and col1 a random row index, matching
                    // cards[column][row].
                    row1 = coordinates.nextInt(cols);
                    col1 = coordinates.nextInt(rows);
                    // Swaps are skipped when the target is the same cell, or when either cell is
                    // the hidden odd-board cell, so that value stays in the cell that has no
                    // button.
                    if ((x != row1 || y != col1)
                            && (!(((x + 1) == cols) && ((y + 1) == rows) && (rows * cols % 2 == 1)))
                            && (!(((row1 + 1) == cols) && ((col1 + 1) == rows) && (rows * cols % 2 == 1)))) {
                        int b = cards[x][y];
                        cards[x][y] = cards[row1][col1];
                        cards[row1][col1] = b;
                    }
                }
            }

            // Word entries are fetched after the positions are fixed; a null list ends the
            // activity.
            m_listDicData = WordSelector.getInstance().shuffleFilteredByScore(m_nLearningAtLeast);
            if (m_listDicData == null)
            {
                finish();
                return;
            }

            // 카드단어가 모자라는 경우 DB에서 랜덤하게 뽑는다.
            if (m_listDicData.size() < pairCount)
            {
                List listAll = WordBook.getInstance().getEntries();
                if (listAll == null) {
                    finish();
                    return;
                }
                Map items;
                HashSet<Object> available = new HashSet<>();
                // Only the first 50000 entries are counted, the same range the random draw below
                // can reach.
                for (int i = 0; i < Math.min(listAll.size(), 50000); i++) {
                    if (!m_listDicData.contains(listAll.get(i)))
                        available.add(listAll.get(i));
                }
                // If even the spare entries cannot fill every pair, the activity ends instead of
                // showing cards without words.
                if (m_listDicData.size() + available.size() < pairCount) {
                    finish();
                    return;
                }
                while (m_listDicData.size() < pairCount) {
                    // Math.random() * 50000 lies in [0, 50000), so the modulo covers every entry
                    // of a smaller book and only the first 50000 of a larger one. Duplicates are
                    // retried, and the earlier count guarantees enough distinct candidates for the
                    // loop to end.
                    int nSeqWord = (int) (Math.random() * 50000) % listAll.size();
                    items = (Map) listAll.get(nSeqWord);
                    if (m_listDicData.contains(items))
                        continue;
                    m_listDicData.add(items);
                }
            }
        }
        catch(Exception e){}
    }

    /**
     * Landscape lays the title bar out horizontally and hides horizontal_hide; portrait reverses
     * both. When the network is up, any existing banner is detached and destroyed, then a new one
     * is built unless primary mode is on, in which case the ad area is hidden. Any exception is
     * swallowed.
     */
    private void updateLayoutForOrientation(int orientation) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            LinearLayout ll = findViewById(R.id.title_bar_ctrl_hv);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            View v = findViewById(R.id.horizontal_hide);
            v.setVisibility(View.GONE);
        } else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            LinearLayout ll = findViewById(R.id.title_bar_ctrl_hv);
            ll.setOrientation(LinearLayout.VERTICAL);
            View v = findViewById(R.id.horizontal_hide);
            v.setVisibility(View.VISIBLE);
        }
        try {
            if (AppUtil.isNetworkConnected(this)) {
                LinearLayout layoutAd = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
                if (adView != null)
                {
                    if (layoutAd != null) {
                        layoutAd.removeView(adView);
                    }
                    adView.removeAllViews();
                    adView.destroy();
                    adView = null;
                }
                if (AppUtil.isPrimaryModeOn(this) == true) {
                    //Free ads.
                    layoutAd.setVisibility(View.GONE);
                } else {
                    adView = new AdView(this);
                }

                if (adView != null && layoutAd != null) {
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    adView.setAdSize(AdSize.BANNER);
                    // Add the AdView to the view hierarchy.
                    layoutAd.addView(adView);
                    // Start loading the ad in the background.
                    adView.loadAd(new AdRequest.Builder().build());
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Ids match the popup: 2 to 5 set preset column x row sizes and fall through to save and
     * rebuild, for example id 4 gives 3 x 4 and 6 pairs. Id 6 opens the custom size dialog and
     * returns without rebuilding, id 0 opens settings, and any other id returns false.
     */
    private boolean handleMenuItem(int id) {

        switch(id) {
            case 2:
                cols = 2;
                rows = 6;
                break;
            case 3:
                cols = 2;
                rows = 8;
                break;
            case 4:
                cols = 3;
                rows = 4;
                break;
            case 5:
                cols = 3;
                rows = 6;
                break;
            case 6:
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(memory_test_activity.this);
                    alert.setTitle(R.string.testingTurnPoker);

                    LinearLayout layout = new LinearLayout(memory_test_activity.this);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    LinearLayout linearHoriz = new LinearLayout(memory_test_activity.this);
                    linearHoriz.setOrientation(LinearLayout.HORIZONTAL);

                    TextView txLabelLeft = new TextView(memory_test_activity.this);
                    txLabelLeft.setText(R.string.testingTurnCols);
                    linearHoriz.addView(txLabelLeft);

                    Button btnLeft = new Button(memory_test_activity.this);
                    // Both dialog buttons start with the current size, so pressing OK without
                    // picking rebuilds at the same size.
                    btnLeft.setText(String.valueOf(cols));
                    btnLeft.setOnClickListener(v -> pickColumns(v));
                    linearHoriz.addView(btnLeft);
                    layout.addView(linearHoriz);

                    linearHoriz = new LinearLayout(memory_test_activity.this);
                    linearHoriz.setOrientation(LinearLayout.HORIZONTAL);

                    TextView txLabelRight = new TextView(memory_test_activity.this);
                    txLabelRight.setText(R.string.testingTurnRows);
                    linearHoriz.addView(txLabelRight);

                    Button btnRight = new Button(memory_test_activity.this);
                    btnRight.setText(String.valueOf(rows));
                    btnRight.setOnClickListener(v -> pickRows(v));
                    linearHoriz.addView(btnRight);
                    layout.addView(linearHoriz);


                    alert.setView(layout);
                    // OK passes both label buttons so the chosen values can be read from their
                    // text.
                    alert.setPositiveButton(R.string.ok, (dialog, whichButton) ->
                            onBoardSizeConfirmed(btnLeft, btnRight, dialog, whichButton));
                    alert.setNegativeButton(R.string.cancel, (dialog, whichButton) -> onDialogCancel(dialog, whichButton));
                    alert.show();
                    return true;
                }

            case 0:
                startActivity(new Intent(memory_test_activity.this, SettingActivity.class));
                return true;

            default:
                return false;
        }
        // Saving before the rebuild means onStart sees no size change and leaves the new game
        // alone.
        SharedPreferences.Editor editor = AppUtil.getPrefsEditor(memory_test_activity.this);
        editor.putInt("test_turn_col", cols);
        editor.putInt("test_turn_row", rows);
        editor.apply();

        setupBoard();
        firstCard = null;
        shuffleCards();
        m_nCountAmount = 0;
        m_nCountError = 0;
        return true;
    }

    private boolean showPopupMenu(View v) {
        // A new menu is built each time unless one is already showing; item ids are the
        // handleMenuItem cases, and the labels read columns*rows.
        if ((popupMenu == null) || (popupMenu.isShowing() == false)) {
            popupMenu = new PopupMenu(memory_test_activity.this, 1);
            popupMenu.setOnItemClickListener((popup, id) -> onPopupItemClick(popup, id));
            popupMenu.addItem(0, 2, 0, "2*6");
            popupMenu.addItem(0, 3, 0, "2*8");
            popupMenu.addItem(0, 4, 0, "3*4");
            popupMenu.addItem(0, 5, 0, "3*6");
            popupMenu.addItem(0, 6, 0, R.string.testingTurnUser);
            popupMenu.addItem(0, 0, 0, R.string.setting);
            popupMenu.show(v);
            popupMenu.setAnimStyle(4);
            return true;
        }
        return true;
    }

    // implements for extended classes
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        // Only landscape and portrait change the layout; other orientation values are ignored.
        if (Configuration.ORIENTATION_LANDSCAPE == orientation || Configuration.ORIENTATION_PORTRAIT == orientation) {
            updateLayoutForOrientation(orientation);
        }
    }

    // implements for extended classes
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler must exist on the main looper before any card can be clicked.
        handler = new MatchHandler();

        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.memory_test);
        if (!AppUtil.isPrimaryModeOn(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Loads the word book before onStart's shuffle reads entries from it.
        WordBook.getInstance().init(this, null);

        Intent intent = getIntent();
        testKind = intent.getIntExtra("TestMethod", 1);

        //Back
        {
            ImageView v = (ImageView)findViewById(R.id.ivMenu);
            if (v != null) {
                v.setOnClickListener(vv -> showPopupMenu(vv));
            }
            v = (ImageView)findViewById(R.id.ivBack2Main);
            v.setOnClickListener(vv -> onBackClick(vv));
        }

        {
            TextView tv = (TextView)findViewById(R.id.tvTestTitle);
            tv.setText(intent.getStringExtra("TestKind"));
        }

        {
            ImageView v = (ImageView)findViewById(R.id.ivHint);
            v.setImageResource(m_bMemoryShowSpeech ? R.drawable.lighter_on : R.drawable.lighter_off);
            v.setOnClickListener(vv -> toggleSpeech(vv));
        }

        {
            ImageView v = (ImageView)findViewById(R.id.ivCrow);
            v.setVisibility(View.GONE);
        }

        m_cardListner = new CardClickListener();
        table = (TableLayout)findViewById(R.id.MyTableLayout);

        // The engine starts asynchronously; onInit later decides whether it can speak Japanese.
        tts = new TextToSpeech(getApplicationContext(), this);

        // Start time
        chronometer = (Chronometer)findViewById(R.id.crChronometer);
        chronometer.setFormat("%s");
        // The clock starts here, but the board is built in onStart, since rows and cols start at 0
        // and the stored size (2 x 5 by default) always differs; setupBoard then resets the base.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();

    }

    @Override
    public void onDestroy()
    {
        //Finish admob.
        if (adView != null)
        {
            // The banner is detached and destroyed, and the speech engine is stopped and shut
            // down, so neither outlives the activity.
            LinearLayout layoutAd=(LinearLayout)findViewById(R.id.linearLayoutAdmob);
            if (layoutAd!=null) {
                layoutAd.removeView(adView);
            }
            // Destroy the AdView.
            adView.removeAllViews();
            adView.destroy();
            adView = null;
        }
        if (tts != null)
        {
            tts.stop();
            tts.shutdown();
            tts = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The banner is paused while the activity is not in the foreground and resumed when it
        // returns.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        updateLayoutForOrientation(this.getResources().getConfiguration().orientation);

        SharedPreferences prefs = AppUtil.getPrefs(this);
        if (prefs != null) {
            // Font size and score threshold are read before any rebuild, so new buttons and the
            // word filter use the current settings.
            fontSize = prefs.getInt("font_size", AppUtil.defaultFontSize);
            m_nLearningAtLeast = prefs.getInt("m_nLearningAtleast", 10);
            int testCol = prefs.getInt("test_turn_col", 2);
            int testRow = prefs.getInt("test_turn_row", 5);
            // The board is rebuilt only when the stored size differs, so returning from
            // SettingActivity keeps a game in progress unless its size changed.
            if ((testCol != cols) || (testRow != rows)) {
                cols = testCol;
                rows = testRow;
                setupBoard();
                firstCard = null;
                shuffleCards();
                m_nCountAmount = 0;
                m_nCountError = 0;
            }
            m_bUseWebSpeak = prefs.getBoolean("UseWebSpeak", true);
            m_bWrongReset = prefs.getBoolean("m_bWrongReset", true);
            m_bMemoryShowSpeech = prefs.getBoolean("m_bMemoryShowSpeech", true);
        }

        // Network state is rechecked on every start and decides web speech in showCard.
        m_bOnline = AppUtil.isNetworkConnected(this);

        // All four counters are redrawn because a rebuild or a return from another screen may have
        // changed them.
        TextView tv = (TextView)findViewById(R.id.tvScore);
        tv.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
        tv = (TextView)findViewById(R.id.tvQuizCount);
        tv.setText(String.valueOf(pairCount));
        tv = (TextView)findViewById(R.id.tvCorrect);
        tv.setText(String.valueOf(m_nCountAmount));
        tv = (TextView)findViewById(R.id.tvAcross);
        tv.setText(String.valueOf(m_nCountError));
        AppUtil.applyTypefaceToViews(this, false,
                chronometer,
                (TextView)findViewById(R.id.tvScore),
                (TextView)findViewById(R.id.tvQuizCount),
                (TextView)findViewById(R.id.tvCorrect),
                (TextView)findViewById(R.id.tvAcross));
    }

    @Override
    public void onStop()
    {
        // Scores are written out whenever the activity leaves the screen.
        WordBook.getInstance().saveScores();
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Simply go back to the previous screen
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back clears the selector's session, reports RESULT_CANCELED and closes; returning
            // true consumes the key.
            WordSelector.getInstance().clearSession();
            setResult(RESULT_CANCELED, null);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The hardware menu key reuses the menu icon's click, opening the same popup.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            View menu = findViewById(R.id.ivMenu);
            if (menu != null)
                menu.callOnClick();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onInit(int status) {
        // setLanguage returns a negative code when Japanese data is missing or unsupported, so
        // only a result of 0 or more counts as usable. Any failure leaves active false, and the
        // flag is stored on the shared WordSelector, where showCard reads it.
        boolean active = false;
        if (status == TextToSpeech.SUCCESS) {
            if (tts != null) {
                try {
                    int result = tts.setLanguage(Locale.JAPAN);
                    active = result >= 0;
                } catch (Exception e) {
                }
            }
        }

        WordSelector.getInstance().active = active;
    }
}
