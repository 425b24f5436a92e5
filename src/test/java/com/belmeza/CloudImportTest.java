/*
 * Drives the cloud import flow end to end. My word books or the main screen starts the
 * pickerDriveFile activity, and one of its three source icons starts the Dropbox chooser or the
 * system document picker. The picked word list is loaded, after which the picker finishes with a
 * result. The caller then turns that result into a saved book or an opened word list. Helpers and
 * the shared setUp come from MyFolderTest, and the Dropbox file is served by the local stub
 * server.
 */
package com.belmeza;

import static com.ralrodor.MyFolderTest.answerDocumentPicker;
import static com.ralrodor.MyFolderTest.edits;
import static com.ralrodor.MyFolderTest.latestDialog;
import static com.ralrodor.MyFolderTest.openFolder;
import static com.ralrodor.MyFolderTest.openFromMain;
import static com.ralrodor.MyFolderTest.press;
import static com.ralrodor.MyFolderTest.read;
import static com.ralrodor.MyFolderTest.settle;
import static com.ralrodor.MyFolderTest.titles;
import static com.ralrodor.MyFolderTest.wordList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.dropbox.chooser.android.DbxChooser;
import com.ralrodor.MyFolderTest;
import com.ralrodor.Popups;
import com.ralrodor.myfolder_activity;

import java.io.File;
import java.util.HashMap;

import app.data.WordBook;
import app.speech.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CloudImportTest {

    @Before
    public void setUp() throws Exception {
        // Reuses MyFolderTest's setup, whose static helpers this class calls throughout.
        new MyFolderTest().setUp();
        // The cloud file is fetched from the local server (stubs/server).
        Class.forName("LocalServer").getMethod("startForTests").invoke(null);
    }

    /** The picker's source icons: Google Drive (the document picker), OneDrive, Dropbox. */
    private static View sourceIcon(pickerDriveFile picker, int index) {
        // The icons are found as the first LinearLayout under user_group_id with exactly three
        // children; index 0, 1 or 2 picks the document picker, OneDrive or Dropbox, in that order.
        ViewGroup area = picker.findViewById(R.id.user_group_id);
        for (int i = 0; i < area.getChildCount(); i++)
            if (area.getChildAt(i) instanceof android.widget.LinearLayout && ((ViewGroup) area.getChildAt(i)).getChildCount() == 3)
                return ((ViewGroup) area.getChildAt(i)).getChildAt(index);
        throw new AssertionError("no source icons");
    }

    private static void waitForFinish(Activity a) throws InterruptedException {
        // Pumps for up to 500 rounds with 10 ms sleeps, about five seconds, since the picker
        // finishes only after its work completes on later looper turns.
        for (int i = 0; i < 500 && !a.isFinishing(); i++) {
            settle();
            Thread.sleep(10);
        }
        assertTrue(a.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void importsAWordListPickedInACloudDriveAsABook() throws Exception {
        myfolder_activity books = openFolder(R.id.btnMyClassify).get();
        books.findViewById(R.id.ivMenu).performClick();
        Popups.click(books.getString(R.string.ugp_imports));
        // The second item of the import dialog is the one that starts the cloud picker, as the
        // next assertion confirms.
        shadowOf(latestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(books).getNextStartedActivityForResult();
        assertEquals(pickerDriveFile.class.getName(), pick.intent.getComponent().getClassName());
        pickerDriveFile picker = Robolectric.buildActivity(pickerDriveFile.class, pick.intent).setup().get();
        Ui.assertEachShowsItsWord(sourceIcon(picker, 0), sourceIcon(picker, 1), sourceIcon(picker, 2));

        sourceIcon(picker, 2).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(DbxChooser.ACTION_CHOOSER, chooser.intent.getAction());
        // The user picks a word list in Dropbox; the chooser hands back its link.
        Uri link = Uri.parse(System.getProperty("belmeza.server") + "/wordbooks/n5_food_en.txt");
        // The link points at a word list on the local server, so the picker downloads real content
        // rather than contacting Dropbox.
        shadowOf(picker).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(DbxChooser.EXTRA_LINK, link).putExtra(DbxChooser.EXTRA_NAME, "n5_food_en.txt"));
        waitForFinish(picker);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Back in My word books the loaded words are saved as a new book.
        shadowOf(books).receiveResult(pick.intent, Activity.RESULT_OK, null);
        // Null result data is enough here, because the loaded words are held in WordBook rather
        // than carried by the intent; settling lets the name dialog appear.
        settle();
        AlertDialog name = latestDialog();
        edits(name.getWindow().getDecorView()).get(0).setText("food");
        press(name, DialogInterface.BUTTON_POSITIVE);
        // Saving the new book completes on later looper turns, so settle is repeated up to 200
        // times until the title appears.
        for (int i = 0; i < 200 && !titles(books.getListView()).contains("food"); i++) settle();
        assertTrue(titles(books.getListView()).contains("food"));
        String book = read(new File(AppUtil.getUserClassifyDir(books, false), "food"));
        assertTrue(book.contains("水=みず"));
        assertTrue(book.contains("お茶=おちゃ"));
    }

    @Test
    public void opensAWordListFromTheDocumentPicker() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.findViewById(R.id.btnMyDrive).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        pickerDriveFile picker = Robolectric.buildActivity(pickerDriveFile.class, pick.intent).setup().get();

        sourceIcon(picker, 0).performClick();
        // Three lines give three words, with fields separated by equals signs as in the other
        // word-list files.
        answerDocumentPicker(picker, wordList(picker, "colours.txt", "赤=あか=n=red\n青=あお=n=blue\n白=しろ=n=white\n"));
        waitForFinish(picker);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(3, WordBook.getInstance().getWordCount());

        // The main screen opens the loaded words as a word list.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, null);
        // Only the HashObject map carries the request, and its ItemName and LoadWord entries
        // select the words already loaded.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(explain_activity.class.getName(), open.getComponent().getClassName());
        HashMap<?, ?> list = (HashMap<?, ?>) open.getSerializableExtra("HashObject");
        assertEquals("user_classify", list.get("ItemName"));
        assertEquals("1", list.get("LoadWord"));
    }

    @Test
    public void cancellingTheDocumentPickerClosesTheCloudPicker() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.findViewById(R.id.btnMyDrive).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        pickerDriveFile picker = Robolectric.buildActivity(pickerDriveFile.class, pick.intent).setup().get();

        sourceIcon(picker, 0).performClick();
        ShadowActivity.IntentForResult documents = shadowOf(picker).getNextStartedActivityForResult();
        // Cancelling the inner picker must finish the cloud picker at once and pass the
        // cancellation on, with no settling needed.
        shadowOf(picker).receiveResult(documents.intent, Activity.RESULT_CANCELED, null);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }
}
