/*
 * Tests the web dictionary screen, its list editor and the repository behind them against the
 * local server. A look-up goes through the word menu's dictionary item into to_web_activity, which
 * loads the chosen dictionary's address with the word filled in. The spinner switches dictionaries
 * and remembers the choice in preferences. Shared text and the read-me page take other routes into
 * the same screen. editWebDict_activity adds, renames, reorders and deletes entries and saves only
 * user addresses. A user file is merged with the bundled defaults, and reset deletes that file.
 */
package com.dorrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belmeza.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.popup.WordMenu;
import app.speech.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.ralrodor.Popups;

@RunWith(RobolectricTestRunner.class)
public class WebDictionaryTest {
    /**
     * Read from a system property after the server starts, and reassigned before every test.
     */
    private static String SERVER;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The bundled dictionaries' pages come from the local server (stubs/server).
        Class.forName("LocalServer").getMethod("startForTests").invoke(null);
        SERVER = System.getProperty("belmeza.server");
        // Clears cached lists so that each test reads the dictionaries afresh.
        WebDictRepository.clearCache();
    }

    /** Looks a word up through the word menu's dictionary item. */
    private ActivityController<to_web_activity> lookUp(Activity from, String word) {
        // The word goes into both "Hr" and "JN", so the menu has the same word under either key.
        HashMap<String, String> entry = new HashMap<>();
        entry.put("Hr", word);
        entry.put("JN", word);
        new WordMenu(from).show(from.getWindow().getDecorView(), entry);
        // Chooses the menu item by its label text, which is the dictionary string of the calling
        // activity.
        Popups.click(from.getString(R.string.dictionary));
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The look-up must name to_web_activity explicitly; the returned controller is already set
        // up.
        assertEquals(to_web_activity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(to_web_activity.class, intent).setup();
    }

    private static String fetch(String url) throws Exception {
        // toASCIIString percent-encodes non-ASCII characters such as ねこ as UTF-8, so URL can open
        // the address.
        try (java.io.InputStream in = new java.net.URL(new java.net.URI(url).toASCIIString()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String loadedUrl(Activity web) {
        // Reads the last address handed to the shadow WebView; no page is actually loaded.
        return shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    @Test
    public void looksAWordUpInTheChosenWebDictionary() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        to_web_activity web = lookUp(host, "ねこ").get();
        // The first dictionary of the bundled list answers from this machine's server.
        assertEquals(SERVER + "/webdict?lang=en&d=word&q=ねこ", loadedUrl(web));
        assertEquals("ねこ", ((TextView) web.findViewById(R.id.ItemName)).getText().toString());
        // The page that address brings gives the word's meaning.
        assertTrue(fetch(loadedUrl(web)).contains("cat"));

        Spinner spinner = web.findViewById(R.id.webdict_spinner);
        assertEquals(2, spinner.getCount());
        // Choosing index 1 reloads the page with the kanji dictionary's template for the same
        // word.
        spinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(SERVER + "/webdict?lang=en&d=kanji&q=ねこ", loadedUrl(web));
        // The choice is kept for the next look-up.
        assertEquals(1, AppUtil.getPrefs(web).getInt("m_nWebDictSelect", 0));
        // This new look-up starts from the saved selection, so it uses the kanji template, and the
        // space in "ice cream" appears as %20.
        assertEquals(SERVER + "/webdict?lang=en&d=kanji&q=ice%20cream", loadedUrl(lookUp(host, "ice cream").get()));
    }

    @Test
    public void sharedTextIsLookedUpAndOtherSharesClose() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "いぬ");
        // A text/plain ACTION_SEND is looked up from EXTRA_TEXT in the first dictionary.
        to_web_activity web = Robolectric.buildActivity(to_web_activity.class, share).setup().get();
        assertEquals(SERVER + "/webdict?lang=en&d=word&q=いぬ", loadedUrl(web));

        Intent image = new Intent(Intent.ACTION_SEND).setType("image/png");
        // A share that is not plain text finishes the screen right away.
        assertTrue(Robolectric.buildActivity(to_web_activity.class, image).setup().get().isFinishing());
    }

    @Test
    public void readMeShowsTheBundledPage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), to_web_activity.class)
                .putExtra("searchkey", "read_me");
        to_web_activity web = Robolectric.buildActivity(to_web_activity.class, intent).setup().get();
        // "read_me" loads the bundled English read-me asset instead of a dictionary, and the
        // spinner is hidden.
        assertEquals("file:///android_asset/readme_en.htm", loadedUrl(web));
        assertNotNull(web.getAssets().open("readme_en.htm"));
        assertEquals(View.GONE, web.findViewById(R.id.webdict_spinner).getVisibility());
    }

    private static View rowText(ListView list, String name) {
        // Only rows that currently exist as child views are searched, so layout must run first;
        // null if the name is not on a visible row.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.row1_text_view);
            if (name.equals(t.getText().toString())) return t;
        }
        return null;
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        // Reads every adapter item, not only the visible rows, and returns the entries' names in
        // list order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((WebDictEntry) list.getAdapter().getItem(i)).name);
        return out;
    }

    private static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        // A ListView creates its row views only during layout, so the decor is measured and laid
        // out at 480×800 before rows are looked up or touched.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button of the dialog shown last. */
    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Fills the fields of the entry dialog: name, explanation, address. */
    private static void fillEntryDialog(AlertDialog dialog, String name, String explain, String src) {
        // Fields are collected in tree order and expected to be name, explanation and address; a
        // null argument leaves that field as it is.
        List<EditText> edits = new ArrayList<>();
        collectEdits(dialog.getWindow().getDecorView(), edits);
        if (name != null) edits.get(0).setText(name);
        if (explain != null) edits.get(1).setText(explain);
        if (src != null) edits.get(2).setText(src);
        // The dialog itself decides whether to close, so a refused entry leaves it showing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void collectEdits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectEdits(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void addsEditsReordersAndDeletesWebDictionaries() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        to_web_activity web = lookUp(host, "ねこ").get();
        web.findViewById(R.id.ivMenu).performClick();
        Popups.click(web.getString(R.string.edit_website_list));
        Intent editIntent = shadowOf(web).getNextStartedActivityForResult().intent;
        ActivityController<editWebDict_activity> controller = Robolectric.buildActivity(editWebDict_activity.class, editIntent).setup();
        editWebDict_activity edit = controller.get();
        ListView list = edit.getListView();
        layout(edit);
        assertEquals(2, list.getAdapter().getCount());

        // add: an address without "%s" is refused and the dialog stays open
        edit.findViewById(R.id.ivNewItem).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The address has no "%s" for the word, so it is refused and the dialog stays open.
        fillEntryDialog(dialog, "Sentences", "Example sentences", SERVER + "/webdict?d=sentence");
        assertTrue(dialog.isShowing());
        // Only the address is replaced; the name and explanation typed before are kept, and the
        // dialog accepts the entry.
        fillEntryDialog(dialog, null, null, "https://dictionary.example/webdict?lang=en&d=sentence&q=%s");
        assertFalse(dialog.isShowing());
        layout(edit);
        assertEquals(3, list.getAdapter().getCount());

        // edit: rename the kanji dictionary
        rowText(list, "Kanji look-up").performClick();
        Popups.click(edit.getString(R.string.properties_name));
        fillEntryDialog((AlertDialog) ShadowDialog.getLatestDialog(), "Kanji", null, null);
        layout(edit);

        // reorder: drag the first row one row down
        edit.findViewById(R.id.ivMenu).performClick();
        Popups.click(edit.getString(R.string.ugp_sort));
        // Chooses index 2, the third item of the sort dialog, before the list is laid out for the
        // drag.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        layout(edit);
        View first = list.getChildAt(0);
        // The touch starts at the centre of the first row.
        float x = first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The later events are stamped past the long-press timeout, so the list sees a held press
        // before the move.
        long late = down + ViewConfiguration.getLongPressTimeout() + 10;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves half a row, then lifts a full row lower. For a 100-pixel row with y = 50, the move
        // is at 100 and the lift at 150, which drops the first row into the second place.
        list.dispatchTouchEvent(MotionEvent.obtain(down, late, MotionEvent.ACTION_MOVE, x, y + first.getHeight() / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, late, MotionEvent.ACTION_UP, x, y + first.getHeight(), 0));
        // The OK button ends sorting and keeps the new order.
        edit.findViewById(R.id.btnOK).performClick();
        layout(edit);
        // Before the drag the order was Word look-up, Kanji look-up (now Kanji), Sentences; moving
        // the first row down gives this order.
        assertEquals(List.of("Kanji", "Word look-up", "Sentences"), names(list));

        // delete the word dictionary
        rowText(list, "Word look-up").performClick();
        Popups.click(edit.getString(R.string.delete_name));
        // Confirms the delete dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        layout(edit);
        assertEquals(List.of("Kanji", "Sentences"), names(list));

        // leaving asks to save; saving writes the user's list and answers OK
        edit.findViewById(R.id.ivBack2Main).performClick();
        // Answers yes to the prompt that leaving shows, which saves the list and sets RESULT_OK.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        File saved = new File(AppUtil.getWebDictDir(edit, false), "web_dictionary.xml");
        String xml = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Only addresses of the user's own are written; the bundled ones come from the defaults.
        assertTrue(xml.contains("d=sentence&amp;q=%s"));
        // The renamed kanji entry keeps its bundled address, so no d=kanji address is written.
        assertFalse(xml.contains("d=kanji"));

        // The look-up's spinner shows the saved list, in the saved order.
        shadowOf(web).receiveResult(editIntent, Activity.RESULT_OK, null);
        Spinner spinner = web.findViewById(R.id.webdict_spinner);
        assertEquals(2, spinner.getCount());
        // Spinner items are the dictionaries' names, in the saved order.
        assertEquals("Kanji", spinner.getAdapter().getItem(0));
        assertEquals("Sentences", spinner.getAdapter().getItem(1));
        // With the cache cleared, the next look-up reads the saved list, where Kanji is now first,
        // so it loads the kanji address.
        WebDictRepository.clearCache();
        assertEquals(SERVER + "/webdict?lang=en&d=kanji&q=ねこ", loadedUrl(lookUp(host, "ねこ").get()));
    }

    @Test
    public void userListKeepsBundledAddressesAndResetRestoresTheDefaults() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = new File(AppUtil.getWebDictDir(host, true));
        File file = new File(dir, "web_dictionary.xml");
        // A user list that renames the word dictionary (shortcut h) without its own address, and
        // disables the kanji one.
        Files.write(file.toPath(), ("<list><item name=\"Mine\" short=\"h\"/>"
                + "<item name=\"Kanji look-up\" short=\"k\" enable=\"false\"/></list>").getBytes(StandardCharsets.UTF_8));
        // Loading merges the user file with the bundled entries, so "Mine" takes the bundled word
        // address and has no custom address.
        List entries = new WebDictRepository().loadEntries(host, file);
        WebDictEntry mine = (WebDictEntry) entries.get(0);
        assertEquals("https://dictionary.example/webdict?lang=en&d=word&q=%s", mine.getSrc());
        assertNull(mine.getCustomSrc());
        // The disabled kanji entry is left out of the enabled names.
        assertEquals(List.of("Mine"), WebDictRepository.getEnabledNames(host));

        ActivityController<editWebDict_activity> controller = Robolectric.buildActivity(editWebDict_activity.class).setup();
        editWebDict_activity edit = controller.get();
        edit.findViewById(R.id.ivMenu).performClick();
        Popups.click(edit.getString(R.string.reset_default));
        // Confirming reset deletes the user file and brings back the bundled names in their
        // default order.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertEquals(List.of("Word look-up", "Kanji look-up"), names(edit.getListView()));
    }
}
