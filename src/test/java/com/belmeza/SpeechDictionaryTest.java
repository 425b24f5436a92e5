/*
 * Drives the speech card screen the way a user reaches it. Each test opens the kana chart through
 * HtmlActivityTest.open, clicks its play-speech button and builds speech_dictionary from the
 * intent the chart started. setUp mounts the simulated external storage and empties the shared
 * WordBook singleton, so every test starts from the same word data. The number of cards comes from
 * WordSelector's filtered list, which the chart leaves behind. The tests check the position
 * counter and word name while stepping, the settings entry behind the menu key, and that an empty
 * list closes the screen at once.
 */
package com.belmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.data.WordBook;
import com.ralrodor.Popups;
import app.data.WordSelector;

/** Audio flash cards over the chosen list, opened from the kana chart. */
@RunWith(RobolectricTestRunner.class)
public class SpeechDictionaryTest {

    @Before
    public void setUp() {
        // Storage is reported as mounted before any activity is built, so code that checks the
        // storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // WordBook is a process-wide singleton, so entries left by an earlier test would otherwise
        // carry into this one.
        WordBook.getInstance().clearEntries();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cardsStepThroughTheChartsWords() {
        html_activity chart = HtmlActivityTest.open(0);
        chart.findViewById(R.id.btnPlaySpeech).performClick();
        // Building the cards from the intent the chart actually started passes on whatever extras
        // the chart put in it.
        Intent intent = Shadows.shadowOf(chart).getNextStartedActivity();
        speech_dictionary cards = Robolectric.buildActivity(speech_dictionary.class, intent).setup().get();
        // The counter reads position/total over this list, so with n = 10 the first card shows
        // "1/10".
        int n = WordSelector.getInstance().getFilteredWords().size();
        // At least three words are needed so that next, end and start each land on a different
        // position.
        assertTrue(n > 2);
        TextView count = cards.findViewById(R.id.tvNumWords);
        TextView name = cards.findViewById(R.id.ItemName);
        assertEquals("1/" + n, count.getText().toString());
        String first = name.getText().toString();
        // The player's controls each show their word, and play shows pause while it plays.
        View play = cards.findViewById(R.id.ivPlay);
        Ui.assertEachShowsItsWord(cards.findViewById(R.id.ivBack2Main), cards.findViewById(R.id.ivBackward2start),
                cards.findViewById(R.id.ivPrevious), play, cards.findViewById(R.id.ivStop),
                cards.findViewById(R.id.ivNext), cards.findViewById(R.id.ivForward2end),
                cards.findViewById(R.id.btnHideSetting));
        // The idle icon is captured first, so later pictures can show the switch to pause and
        // back.
        Bitmap idle = Ui.picture(play);
        play.performClick();
        assertTrue(!idle.sameAs(Ui.picture(play)));
        cards.findViewById(R.id.ivStop).performClick();
        // Runs any work the stop click posted to the main looper before the icon is compared
        // again.
        ShadowLooper.idleMainLooper();
        assertTrue(idle.sameAs(Ui.picture(play)));

        cards.findViewById(R.id.ivNext).performClick();
        assertEquals("2/" + n, count.getText().toString());
        assertNotEquals(first, name.getText().toString());
        // With n = 10, forward-to-end shows "10/10" and backward-to-start returns to "1/10" and
        // the first word.
        cards.findViewById(R.id.ivForward2end).performClick();
        assertEquals(n + "/" + n, count.getText().toString());
        cards.findViewById(R.id.ivBackward2start).performClick();
        assertEquals("1/" + n, count.getText().toString());
        assertEquals(first, name.getText().toString());
    }

    @Test
    public void menuKeyOffersTheSettings() {
        html_activity chart = HtmlActivityTest.open(0);
        chart.findViewById(R.id.btnPlaySpeech).performClick();
        speech_dictionary cards = Robolectric.buildActivity(speech_dictionary.class,
                Shadows.shadowOf(chart).getNextStartedActivity()).setup().get();
        // The menu key is delivered as a key-up event, which is the one this screen is driven by
        // here.
        cards.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Popups.click(cards.getString(R.string.setting));
        assertEquals(SettingActivity.class.getName(),
                Shadows.shadowOf(cards).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyListClosesTheCards() {
        HtmlActivityTest.open(0);
        WordSelector.getInstance().getFilteredWords().clear();
        // Built with no intent after the filtered list was emptied; the activity finishes during
        // setup, so isFinishing is already true when get() returns.
        assertTrue(Robolectric.buildActivity(speech_dictionary.class).setup().get().isFinishing());
    }
}
