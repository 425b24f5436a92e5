/*
 * Drives the kana chart screen through Robolectric. Each test boots the start screen first so the
 * word book is loaded, then opens the chart with an HtmlInfo index and checks either the page it
 * loads or the test it starts. setUp marks external storage mounted and empties the shared
 * WordBook singleton, so each test sees only the words its own start loaded.
 */
package com.belmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.data.WordBook;
import app.data.WordSelector;
import app.speech.AppUtil;

/** The kana charts: the page for the language, its sounds, and the tests it starts. */
@RunWith(RobolectricTestRunner.class)
public class HtmlActivityTest {

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordBook.getInstance().clearEntries();
    }

    /**
     * Builds MainActivity before the chart because the chart relies on the words that start loads.
     * htmlInfo picks the chart: 0 gives hiragana.html, and 1 gives the katakana page for the
     * stored language, as the assertions below show.
     */
    static html_activity open(int htmlInfo) {
        Robolectric.buildActivity(MainActivity.class).setup(); // the program's start loads the words
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), html_activity.class)
                .putExtra("ShowTitle", "Kana").putExtra("HtmlInfo", htmlInfo);
        return Robolectric.buildActivity(html_activity.class, intent).setup().get();
    }

    @Test
    public void chartPageForTheLanguageWithItsKanaAndSounds() throws Exception {
        html_activity a = open(0);
        WebView web = a.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/hiragana.html", Shadows.shadowOf(web).getLastLoadedUrl());
        try (InputStream in = a.getAssets().open("hiragana.html")) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Reads the asset directly because the shadow WebView only records the URL. The page
            // must link a kana glyph and its s000.mp3 sound.
            assertTrue(page.contains(">あ</a>") && page.contains("href=\"s000.mp3\""));
        }
        assertTrue(WordSelector.getInstance().getFilteredWords().size() > 0);

        // Stores UseLanguage 2 and clears the cached AppUtil.appLocale, so the next chart takes
        // its language from the stored preference. With that choice the same HtmlInfo 1 yields the
        // _tw katakana page.
        AppUtil.getPrefsEditor(a).putInt("UseLanguage", 2).commit();
        AppUtil.appLocale = null;
        WebView tw = open(1).findViewById(R.id.webView1);
        assertEquals("file:///android_asset/katakana_tw.html", Shadows.shadowOf(tw).getLastLoadedUrl());
    }

    @Test
    public void memoryTestGetsItsMethodAsANumber() {
        html_activity a = open(1);
        // Item 1 of the test-type dialog must arrive as the int extra TestMethod 1 on the memory
        // test intent. Idling the main looper lets the click's posted work run before the started
        // activity is read.
        a.findViewById(R.id.btnTest).performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        Intent started = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(memory_test_activity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TestMethod", -1));
    }
}
