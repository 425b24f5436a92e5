/*
 * Drives the start screen with Robolectric: its menu's level and score views, each button's target
 * screen, the language menu, zip backup and restore, the ad-removal purchase, daily missions, and
 * the level, readme and about entries. The helpers share one pattern: click an action, idle the
 * main looper so posted work runs, then read the next started intent from the activity's shadow.
 * Some choices start their screen or finish their work from a worker thread, so nextFromWorker and
 * await poll the looper and sleep until the result appears. setUp marks storage mounted, empties
 * the WordBook singleton and clears AppUtil.appLocale, so neither words nor language carry over
 * between tests.
 */
package com.belmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.data.WordBook;
import app.speech.AppUtil;

/** The start screen: level and score, its buttons and menus. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordBook.getInstance().clearEntries();
        AppUtil.appLocale = null;
    }

    /**
     * Idles once after setup so work the start posts to the main looper has run before a test
     * inspects the screen.
     */
    private static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Returns the class name of the next started activity, or null when nothing was started. Each
     * call takes that intent off the shadow's queue, so a second read sees the following one.
     */
    private static String next(Activity a) {
        Intent intent = Shadows.shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Clicks an item in the latest dialog's list by its zero-based position, then idles so the
     * handler's posted steps run.
     */
    private static void pick(int item) {
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for an activity started from a worker thread. */
    private static Intent nextFromWorker(Activity a) throws InterruptedException {
        // Polls up to 300 times at 10 ms each, about three seconds, idling the looper every round
        // so work posted back from the worker can start the activity.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            Intent intent = Shadows.shadowOf(a).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing started");
    }

    @Test
    public void startsWithLevelAndScoreAndEachButtonOpensItsScreen() throws Exception {
        // Initialises the book and sets 260 before the screen starts. The menu built afterwards
        // then shows the level name for 260 in item 4 and the plain number in item 5.
        WordBook.getInstance().init(RuntimeEnvironment.getApplication(), null);
        WordBook.getInstance().setTotalScore(260);
        MainActivity a = start();
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertEquals(AppUtil.getLevelName(a, 260), ((TextView) menu.findItem(4).getActionView()).getText().toString());
        assertEquals("260", ((TextView) menu.findItem(5).getActionView()).getText().toString());

        // Pairs each button id with the activity class it must start. The loop clicks each button
        // once and checks the next started intent, consuming it.
        Object[][] buttons = {
                {R.id.btnMainPage, dictionary_activity.class}, {R.id.btnTranslate, translate_activity.class},
                {R.id.btnCollectPage, explain_activity.class}, {R.id.btnWrongRec, explain_activity.class},
                {R.id.btnLearningPlan, studyplan_activity.class}, {R.id.btnMyFolder, com.ralrodor.myfolder_activity.class},
                {R.id.btnMyClassify, com.ralrodor.myfolder_activity.class}};
        for (Object[] b : buttons) {
            a.findViewById((Integer) b[0]).performClick();
            assertEquals(((Class) b[1]).getName(), next(a));
        }
        // A second click on btnWrongRec is needed because the loop already consumed the first
        // intent. This one's HashObject must carry ItemName WrongRecAnswer.
        a.findViewById(R.id.btnWrongRec).performClick(); // labelled as the wrong-answer list it opens
        assertEquals("WrongRecAnswer", hash(Shadows.shadowOf(a).getNextStartedActivity()).get("ItemName"));
        assertEquals(a.getString(R.string.wrong_rec_word), ((TextView) a.findViewById(R.id.btnWrongRec)).getText().toString());
        String cloud = ((TextView) a.findViewById(R.id.btnMyDrive)).getText().toString();
        assertTrue(cloud, cloud.toLowerCase().contains("import")); // it opens the cloud import picker
        // The drive picker is started for a result. An empty RESULT_OK answer is enough for the
        // screen to go on and open explain_activity with ItemName user_classify.
        a.findViewById(R.id.btnMyDrive).performClick();
        ShadowActivity.IntentForResult drive = Shadows.shadowOf(a).getNextStartedActivityForResult();
        assertEquals(pickerDriveFile.class.getName(), drive.intent.getComponent().getClassName());
        Shadows.shadowOf(a).receiveResult(drive.intent, Activity.RESULT_OK, new Intent());
        assertEquals("user_classify", hash(Shadows.shadowOf(a).getNextStartedActivity()).get("ItemName"));

        // In the alphabet dialog, item 0 opens the HTML chart and item 2 the drawing screen. Each
        // needs its own click, because the dialog is gone after a pick.
        a.findViewById(R.id.btnAlphabet).performClick();
        pick(0);
        assertEquals(html_activity.class.getName(), next(a));
        a.findViewById(R.id.btnAlphabet).performClick();
        pick(2);
        assertEquals(com.welraNix.DrawSvgMainActivity.class.getName(), next(a));
        // In the one-to-three-character dialog, position 1 must arrive as ItemInfo "2" in the
        // numChar list.
        a.findViewById(R.id.btnOneThreeChar).performClick();
        pick(1);
        Map numChar = hash(Shadows.shadowOf(a).getNextStartedActivity());
        assertEquals("numChar", numChar.get("ItemName"));
        assertEquals("2", numChar.get("ItemInfo"));

        // Choice 0 of the system classify dialog starts its list from a worker thread, hence
        // nextFromWorker. The list arrives as levelChar with ItemInfo "5".
        a.findViewById(R.id.btnSysClassify).performClick();
        pick(0);
        Map level = hash(nextFromWorker(a));
        assertEquals("levelChar", level.get("ItemName"));
        assertEquals("5", level.get("ItemInfo"));

        // Testing item 6 shows a popup window rather than a screen, also after background work.
        // The loop therefore waits up to three seconds for a popup to appear before checking that
        // it is showing.
        a.findViewById(R.id.btnTesting).performClick();
        pick(6);
        for (int i = 0; i < 300 && Shadows.shadowOf(a.getApplication()).getLatestPopupWindow() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(Shadows.shadowOf(a.getApplication()).getLatestPopupWindow().isShowing());

        Shadows.shadowOf(a).clickMenuItem(7);
        assertEquals(SettingActivity.class.getName(), next(a));
    }

    /**
     * Asserts the intent targets explain_activity and returns its HashObject map, which carries
     * the ItemName and ItemInfo keys read by the tests.
     */
    private static Map hash(Intent intent) {
        assertEquals(explain_activity.class.getName(), intent.getComponent().getClassName());
        return (HashMap) intent.getSerializableExtra("HashObject");
    }

    @Test
    public void languageChoiceIsStoredAndApplied() throws Exception {
        // One controller serves all three choices. A language pick replaces the activity, so
        // screen.get() is read again after each pick to reach the current instance.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Per choice 1-3: the recreated screen's button, menu and a level list's meaning of 先生.
        String[][] texts = {{"词典", "语言", "老师"}, {"辭典", "語言", "老師"}, {"Dictionary", "Language", "teacher"}};
        for (int choice = 1; choice <= 3; choice++) {
            Shadows.shadowOf(screen.get()).clickMenuItem(2);
            pick(choice);
            MainActivity a = screen.get();
            // The choice must be both stored under UseLanguage and returned by getUseLanguage.
            // Choice n is checked against row n-1 of texts, e.g. choice 3 expects Dictionary,
            // Language and teacher.
            assertEquals(choice, AppUtil.getPrefs(a).getInt("UseLanguage", 0));
            assertEquals(choice, AppUtil.getUseLanguage(a));
            assertEquals(texts[choice - 1][0], ((TextView) a.findViewById(R.id.btnMainPage)).getText().toString());
            assertEquals(texts[choice - 1][1], Shadows.shadowOf(a).getOptionsMenu().findItem(2).getTitle().toString());
            // Opens the level list to check that word meanings follow the language too. Adapter
            // items are maps with the word under JN and its meaning under Ch; meaning stays null
            // if 先生 is missing, which fails the check.
            a.findViewById(R.id.btnSysClassify).performClick();
            pick(0);
            explain_activity list = Robolectric.buildActivity(explain_activity.class, nextFromWorker(a)).setup().get();
            ListAdapter words = ((ListView) list.findViewById(R.id.list)).getAdapter();
            String meaning = null;
            for (int i = 0; i < words.getCount(); i++)
                if ("先生".equals(((Map) words.getItem(i)).get("JN"))) meaning = (String) ((Map) words.getItem(i)).get("Ch");
            assertEquals(texts[choice - 1][2], meaning);
        }
    }

    /** The name the document picker reports for the chosen file. */
    static class NameCursor extends BaseCursor {
        private final String name;

        NameCursor(String name) {
            this.name = name;
        }

        @Override
        public boolean moveToFirst() {
            // Reports a row, so the reader takes the first row as the result.
            return true;
        }

        @Override
        public int getColumnIndex(String column) {
            // Only DISPLAY_NAME resolves, to column 0; any other column gives -1. getString
            // returns the name for any index.
            return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1;
        }

        @Override
        public String getString(int column) {
            return name;
        }

        @Override
        public void close() {
        }
    }

    /**
     * Polls the condition up to 300 times at 20 ms, about six seconds, idling the main looper each
     * round so background work posting back can finish. The final assert fails the test if the
     * condition still does not hold.
     */
    private static void await(Activity a, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void backupToAZipAndRestoreFromIt() throws Exception {
        // Marks 猫 with Mk 3 and saves, so the backup holds that mark. The dirty flag is set first
        // so saveMarks writes the change out.
        MainActivity a = start();
        Map cat = WordBook.getInstance().findEntry("猫", "ねこ");
        cat.put("Mk", "3");
        WordBook.getInstance().setMarksDirty(true);
        WordBook.getInstance().saveMarks(false);

        // In menu item 8's dialog, the positive button starts a backup through
        // ACTION_CREATE_DOCUMENT and the negative button starts a restore through
        // ACTION_OPEN_DOCUMENT.
        Shadows.shadowOf(a).clickMenuItem(8);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult create = Shadows.shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        String name = create.intent.getStringExtra(Intent.EXTRA_TITLE);
        assertTrue(name, name.contains("-backup-") && name.endsWith(".zip"));
        // The file the document picker would create is made in the app's files folder under the
        // suggested title and handed back as a file URI. The backup counts as done once the zip
        // has bytes and its dialog has closed.
        File zip = new File(a.getFilesDir(), name);
        zip.createNewFile();
        Uri uri = Uri.fromFile(zip);
        Shadows.shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(uri));
        await(a, () -> zip.length() > 0 && !ShadowAlertDialog.getLatestDialog().isShowing());

        // Resets the mark to 0 and saves it, so only a successful restore can bring back 3.
        cat.put("Mk", "0");
        WordBook.getInstance().setMarksDirty(true);
        WordBook.getInstance().saveMarks(false);

        Shadows.shadowOf(a).clickMenuItem(8);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult open = Shadows.shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        // Primes the content resolver with NameCursor so the restore can read the picked file's
        // display name, which the confirmation message must contain.
        Shadows.shadowOf(a.getContentResolver()).setCursor(uri, new NameCursor(name));
        Shadows.shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(uri));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Shadows.shadowOf(confirm).getMessage().toString().contains(name));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The restore runs behind a ProgressDialog, and its closing marks the end of the work.
        android.app.Dialog progress = ShadowAlertDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        await(a, () -> !progress.isShowing());

        // Reloads the book from storage so the check sees the restored marks rather than the
        // in-memory map edited above.
        WordBook.getInstance().clearEntries();
        WordBook.getInstance().init(a, null);
        assertEquals("3", WordBook.getInstance().findEntry("猫", "ねこ").get("Mk"));
    }

    @Test
    public void adRemovalPurchaseStaysUnpaid() {
        MainActivity a = start();
        // Item 3 starts the purchase. Afterwards the toast must begin with the cancel message,
        // primary mode must stay off, and a rebuilt menu must still offer item 3.
        Shadows.shadowOf(a).clickMenuItem(3);
        ShadowLooper.idleMainLooper();
        assertFalse(AppUtil.isPrimaryModeOn(a));
        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Billing is canceled!"));
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(3));
    }

    @Test
    public void missionsDialogStartsTheDailyMissionOnce() {
        MainActivity a = start();
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        // The score view in menu item 5 opens the missions dialog. While no daily mission time is
        // stored, its first entry offers the mission, and picking it starts mission_activity with
        // startval 8.
        menu.findItem(5).getActionView().performClick();
        AlertDialog missions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.mission_geteveryday), missions.getListView().getAdapter().getItem(0));
        pick(0);
        Intent mission = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(mission_activity.class.getName(), mission.getComponent().getClassName());
        assertEquals(8, mission.getIntExtra("startval", 0));

        // Storing the current time under mission_everyday changes the first entry to the
        // expired-mission message, and picking it starts nothing.
        AppUtil.getPrefsEditor(a).putLong("mission_everyday", System.currentTimeMillis()).commit();
        missions.dismiss();
        menu.findItem(5).getActionView().performClick();
        assertEquals(a.getString(R.string.mission_expeveryday),
                ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
        pick(0);
        assertEquals(null, Shadows.shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void levelInfoReadmeAndAbout() {
        MainActivity a = start();
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        // The level dialog pairs each level name with the score_beyond text and its threshold,
        // e.g. names[1] followed by that text and getLevelThreshold(1).
        menu.findItem(4).getActionView().performClick();
        AlertDialog levels = ShadowAlertDialog.getLatestAlertDialog();
        String info = Shadows.shadowOf(levels).getMessage().toString();
        String[] names = a.getResources().getStringArray(R.array.level_name_array);
        assertTrue(info, info.contains(names[1] + a.getString(R.string.score_beyond) + AppUtil.getLevelThreshold(1)));

        levels.dismiss();
        // Options item 0 opens the readme page with searchkey read_me. Item 1 must show a new
        // dialog, not the dismissed level one.
        Shadows.shadowOf(a).clickMenuItem(0);
        Intent readme = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(com.dorrorio.to_web_activity.class.getName(), readme.getComponent().getClassName());
        assertEquals("read_me", readme.getStringExtra("searchkey"));

        Shadows.shadowOf(a).clickMenuItem(1);
        assertTrue(ShadowAlertDialog.getLatestDialog() != levels && ShadowAlertDialog.getLatestDialog().isShowing());
    }
}
