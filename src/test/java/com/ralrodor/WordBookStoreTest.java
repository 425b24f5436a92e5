/*
 * Robolectric tests of the word book store, opened from My word books through a start-for-result.
 * setUp reuses the folder test's storage resets, starts the local server and clears the store's
 * static list so each test fetches it again. openStore opens the store and waits for its three
 * entries; the tests pick rows, press OK, wait for the store to finish, then check the files
 * written, the credit left and the result sent back. waitFor polls the main looper because
 * fetching and downloading run in the background.
 */
package com.ralrodor;

import static com.ralrodor.MyFolderTest.openFolder;
import static com.ralrodor.MyFolderTest.settle;
import static com.ralrodor.MyFolderTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belmeza.R;
import com.belmeza.SettingActivity;
import com.belmeza.drive_storage_activity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import app.data.WordBook;
import app.speech.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WordBookStoreTest {

    @Before
    public void setUp() throws Exception {
        // Resets the same static storage state as the folder tests before each store test.
        new MyFolderTest().setUp();
        // The store's list and books come from the local server (stubs/server).
        Class.forName("LocalServer").getMethod("startForTests").invoke(null);
        // The store keeps the list it fetched for the whole process.
        Field f = drive_storage_activity.class.getDeclaredField("loadedItems");
        f.setAccessible(true);
        // Setting the static list to null makes the store fetch it from the server again.
        f.set(null, null);
    }

    /** Waits for the store's background work, as the user waits for its progress dialog. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Like the folder test's row, but matches the store's ItemName text; null when the row is not
     * laid out.
     */
    static View storeRow(ListView list, String name) {
        settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.ItemName)).getText().toString())) return row;
        }
        return null;
    }

    /**
     * Looks in the adapter's data maps by "ItemName", so it finds entries whether or not their
     * rows are laid out.
     */
    static Map<?, ?> item(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> m = (Map<?, ?>) list.getAdapter().getItem(i);
            if (name.equals(m.get("ItemName"))) return m;
        }
        return null;
    }

    /**
     * The request goes out through the array so the caller can later hand the store's result back
     * to the book list.
     */
    private static drive_storage_activity openStore(myfolder_activity books, ShadowActivity.IntentForResult[] request)
            throws InterruptedException {
        books.findViewById(R.id.ivDownloadItem).performClick();
        request[0] = shadowOf(books).getNextStartedActivityForResult();
        assertEquals(drive_storage_activity.class.getName(), request[0].intent.getComponent().getClassName());
        drive_storage_activity store = Robolectric.buildActivity(drive_storage_activity.class, request[0].intent).setup().get();
        ListView list = store.findViewById(R.id.list6);
        // Waits until the fetched list has arrived with all three books.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return store;
    }

    @Test
    public void downloadsABookWithTheCreditAScoreEarned() throws Exception {
        myfolder_activity books = openFolder(R.id.btnMyClassify).get();
        // A finished game adds its score; 500 points earn two credits.
        WordBook.getInstance().addPoints(500);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        drive_storage_activity store = openStore(books, request);
        ListView list = store.findViewById(R.id.list6);
        // The store shows the two credits the score earned.
        assertEquals("2", ((TextView) store.findViewById(R.id.btnToken)).getText().toString());

        storeRow(list, "N4 school").findViewById(R.id.ItemTexts).performClick();
        // A picked entry has "Pk" set to "1".
        assertEquals("1", item(list, "N4 school").get("Pk"));
        store.findViewById(R.id.btnOK).performClick();
        // OK starts the download, and the store finishes once it is done.
        waitFor(store::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
        File book = new File(AppUtil.getUserClassifyDir(store, false), "N4 school");
        assertTrue(new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8).contains("=がっこう="));
        // The two credits are used up, so this book cost two.
        assertEquals(0, WordBook.getInstance().getRemainingCredit());

        // My word books lists the new book, with the list's description.
        shadowOf(books).receiveResult(request[0].intent, Activity.RESULT_OK, shadowOf(store).getResultIntent());
        // settle lets the book list handle the result before its titles are read.
        settle();
        assertTrue(titles(books.getListView()).contains("N4 school"));
        assertTrue(new String(Files.readAllBytes(new File(AppUtil.initBaseDir(books, false), "user_classify.xml").toPath()),
                StandardCharsets.UTF_8).contains("name=\"N4 school\""));
    }

    @Test
    public void refusesABookTheCreditDoesNotCover() throws Exception {
        myfolder_activity books = openFolder(R.id.btnMyClassify).get();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        drive_storage_activity store = openStore(books, request);
        ListView list = store.findViewById(R.id.list6);
        // With no points added the store shows no credit.
        assertEquals("0", ((TextView) store.findViewById(R.id.btnToken)).getText().toString());

        // Free books can be taken; the one costing two credits is locked.
        storeRow(list, "N5 food").findViewById(R.id.ItemTexts).performClick();
        assertEquals("1", item(list, "N5 food").get("Pk"));
        storeRow(list, "N4 school").findViewById(R.id.ItemTexts).performClick();
        // The locked book's "Pk" never becomes "1", so it is not downloaded.
        assertFalse("1".equals(item(list, "N4 school").get("Pk")));
        store.findViewById(R.id.btnOK).performClick();
        waitFor(store::isFinishing);
        File dir = new File(AppUtil.getUserClassifyDir(store, false));
        assertTrue(new File(dir, "N5 food").exists());
        // Only the free book was written to the books directory.
        assertFalse(new File(dir, "N4 school").exists());
    }

    @Test
    public void menuKeyOffersTheSettings() {
        // Built without an intent, since the menu key needs no request data.
        drive_storage_activity store = Robolectric.buildActivity(drive_storage_activity.class).setup().get();
        // Only the key-up is sent; the menu pop-up is expected to open on it.
        store.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Popups.click(store.getString(R.string.setting));
        assertEquals(SettingActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
    }
}
