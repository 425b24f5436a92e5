/*
 * Runs translate_activity against the local server that DictionaryActivityTest starts. The first
 * test checks that translating into Japanese and then from Japanese fills both result boxes with
 * the expected text, polling with Ui.waitFor. The second test makes repeated requests until a
 * dialog offers the translation website, then confirms that accepting it starts an activity whose
 * "searchkey" holds a Google Translate address for the typed word.
 */
package com.belmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.data.WordBook;

/** Translation against the local server: each service fills its own result box. */
@RunWith(RobolectricTestRunner.class)
public class TranslateActivityTest {

    @Before
    public void setUp() throws Exception {
        // Storage is marked mounted and the book's entries are cleared before each test, and only
        // then is the server started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordBook.getInstance().clearEntries();
        DictionaryActivityTest.startLocalServer();
    }

    private static String text(translate_activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test
    public void translationsFillTheResultBoxes() throws Exception {
        translate_activity a = Robolectric.buildActivity(translate_activity.class).setup().get();
        ((EditText) a.findViewById(R.id.edinput)).setText("good morning");
        a.findViewById(R.id.btnTrans2J).performClick();
        // Polls until both the first and the third output box contain the expected greeting, and
        // fails with "timed out" otherwise.
        Ui.waitFor(() -> text(a, R.id.edoutput1).contains("おはよう")
                && text(a, R.id.edoutput3).contains("おはよう"));

        ((EditText) a.findViewById(R.id.edinput)).setText("ありがとう");
        // Runs the main looper over six seconds of simulated time before the second request, so
        // tasks posted after the first translation have come due.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        a.findViewById(R.id.btnTrans2C).performClick();
        Ui.waitFor(() -> text(a, R.id.edoutput1).contains("thank you")
                && text(a, R.id.edoutput3).contains("thank you"));
    }

    @Test
    public void everyFifthRequestOffersTheWebsites() {
        translate_activity a = Robolectric.buildActivity(translate_activity.class).setup().get();
        ((EditText) a.findViewById(R.id.edinput)).setText("hello");
        // Three calls with the same argument; the test expects the website offer to be the latest
        // alert dialog after the third one.
        a.translateWithWebsiteOption(2);
        a.translateWithWebsiteOption(2);
        a.translateWithWebsiteOption(2);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.translate_website), Shadows.shadowOf(offer).getMessage().toString());
        // Accepting the offer posts work, so the looper is idled before the started activity is
        // read.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent web = Shadows.shadowOf(a).getNextStartedActivity();
        // Only the start of the extra is checked: the Google Translate path with auto source,
        // Japanese target and the typed word.
        assertTrue(web.getStringExtra("searchkey").startsWith("https://translate.google.com/m/translate?#auto/ja/hello"));
    }
}
