/*
 * Opens word_notebook for one word through its "a_name" and "a_info" extras, edits the note in the
 * RichEditText, and styles the selection with a toolbar button or the colour picker. It then stops
 * the screen and reads the saved note file, which is named after the word, from the notes
 * directory. The checks cover the HTML written for bold and colour, the bold span restored when
 * the note is reopened, and deletion of the file once the note is emptied and the screen stopped.
 */
package com.belmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.Editable;
import android.text.style.StyleSpan;
import android.widget.Button;
import android.widget.TableRow;

import com.custom_view.richedit.RichEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.speech.AppUtil;

/** A word's note: written with the rich editor, saved when the screen stops, reopened. */
@RunWith(RobolectricTestRunner.class)
public class WordNotebookTest {

    @Before
    public void setUp() {
        // The notes directory is on external storage, so storage is marked mounted before any
        // screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private ActivityController<word_notebook> open() {
        // The "a_name" value is also the note's file name, as noteFile expects with 食べる.txt.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), word_notebook.class)
                .putExtra("a_name", "食べる").putExtra("a_info", "to eat");
        return Robolectric.buildActivity(word_notebook.class, intent).setup();
    }

    private File noteFile() {
        return new File(AppUtil.getNotesDir(RuntimeEnvironment.getApplication(), false), "食べる.txt");
    }

    @Test
    public void noteIsSavedWithItsStyleAndReopened() throws Exception {
        ActivityController<word_notebook> c = open();
        RichEditText editor = c.get().findViewById(R.id.editor);
        editor.setText("my ノート");
        // Selects the first two characters, "my", so that only they receive the style.
        editor.setSelection(0, 2);
        TableRow toolbar = c.get().findViewById(R.id.ToolBar_TableRow);
        ((Button) toolbar.getChildAt(0)).performClick(); // B
        // Going through pause and stop is what writes the note; destroy then ends the screen
        // before a new one reads the file.
        c.pause().stop().destroy();

        String saved = new String(Files.readAllBytes(noteFile().toPath()), StandardCharsets.UTF_8);
        // The saved text is passed as the assertion message, so a failure shows what was written.
        assertTrue(saved, saved.contains("<b>my</b> ノート"));

        ActivityController<word_notebook> again = open();
        Editable text = ((RichEditText) again.get().findViewById(R.id.editor)).getText();
        // The comparison uses trimmed text, because text loaded back from HTML can carry trailing
        // whitespace.
        assertEquals("my ノート", text.toString().trim());
        // Exactly one StyleSpan must cover the first two characters, and it must be bold.
        StyleSpan[] bold = text.getSpans(0, 2, StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
    }

    @Test
    public void emptiedNoteDeletesItsFile() throws Exception {
        ActivityController<word_notebook> c = open();
        ((RichEditText) c.get().findViewById(R.id.editor)).setText("something");
        // Pause and stop are enough to write the file; this screen is left undestroyed while the
        // next one opens.
        c.pause().stop();
        assertTrue(noteFile().exists());
        ActivityController<word_notebook> again = open();
        ((RichEditText) again.get().findViewById(R.id.editor)).setText("");
        again.pause().stop();
        assertFalse(noteFile().exists());
    }

    @Test
    public void colourPickedForTheSelectionIsSavedWithTheNote() throws Exception {
        ActivityController<word_notebook> c = open();
        RichEditText editor = c.get().findViewById(R.id.editor);
        editor.setText("red word");
        // Selects "red", the first three characters.
        editor.setSelection(0, 3);
        TableRow toolbar = c.get().findViewById(R.id.ToolBar_TableRow);
        ((Button) toolbar.getChildAt(3)).performClick(); // A
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((com.larswerkman.holocolorpicker.ColorPicker) picker.findViewById(R.id.picker)).setColor(0xffff0000);
        picker.findViewById(R.id.btnOK).performClick();
        // The OK click may post the span change, so the looper is idled before stop saves the
        // note.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        c.pause().stop();

        String saved = new String(Files.readAllBytes(noteFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("<span style=\"color:#FF0000;\">red</span> word"));
    }
}
