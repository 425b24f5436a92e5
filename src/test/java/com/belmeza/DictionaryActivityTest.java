/*
 * Exercises dictionary_activity in four ways: the full word list shown on open, live narrowing as
 * the search text changes, a translation from the local server when no word matches, and a search
 * taken from shared text. WordBook is a singleton that outlives each test. setUp therefore empties
 * it, and the activity loads its words afresh.
 */
package com.belmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.data.WordBook;

/** The dictionary: the whole list, the live search, the translator for unknown words, shared text. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryActivityTest {

    static void startLocalServer() throws Exception {
        Class.forName("LocalServer").getMethod("startForTests").invoke(null);
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordBook.getInstance().clearEntries(); // the book outlives each test's files
    }

    @Test
    public void searchNarrowsTheWholeListToTheMatches() {
        dictionary_activity a = Robolectric.buildActivity(dictionary_activity.class).setup().get();
        ListView list = a.findViewById(R.id.list5);
        // With an empty search every WordBook entry is listed, and more than ten confirms that the
        // dictionary actually loaded.
        assertEquals(WordBook.getInstance().getEntries().size(), list.getAdapter().getCount());
        assertTrue(list.getAdapter().getCount() > 10);

        ((EditText) a.findViewById(R.id.search_keyword)).setText("ねこ");
        // Setting the text is enough to filter, with no key press or submit, and a kana reading
        // finds its kanji entry.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("猫", ((Map) list.getAdapter().getItem(0)).get("JN"));
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void aWordNotInTheDictionaryIsTranslated() throws Exception {
        // The server is started here because an unmatched search is sent for translation.
        startLocalServer();
        dictionary_activity a = Robolectric.buildActivity(dictionary_activity.class).setup().get();
        ((EditText) a.findViewById(R.id.search_keyword)).setText("good morning");
        // The list hides at once while the translation arrives later, so the content view is
        // awaited.
        assertEquals(View.GONE, a.findViewById(R.id.list5).getVisibility());
        TextView content = a.findViewById(R.id.show_content);
        Ui.waitFor(() -> content.getVisibility() == View.VISIBLE);
        assertTrue(content.getText().toString(), content.getText().toString().contains("おはよう"));
    }

    @Test
    public void sharedTextFillsTheSearch() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "いぬ")
                .setClass(RuntimeEnvironment.getApplication(), dictionary_activity.class);
        // An ACTION_SEND intent of type text/plain puts the shared text into the search box and
        // filters as if it had been typed.
        dictionary_activity a = Robolectric.buildActivity(dictionary_activity.class, share).setup().get();
        assertEquals("いぬ", ((EditText) a.findViewById(R.id.search_keyword)).getText().toString());
        ListView list = a.findViewById(R.id.list5);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("犬", ((Map) list.getAdapter().getItem(0)).get("JN"));

        Intent image = new Intent(Intent.ACTION_SEND).setType("image/png")
                .setClass(RuntimeEnvironment.getApplication(), dictionary_activity.class);
        // Any other shared type makes the activity finish during onCreate.
        assertTrue(Robolectric.buildActivity(dictionary_activity.class, image).create().get().isFinishing());
    }
}
