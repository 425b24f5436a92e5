package com.belmeza;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.app.AlertDialog;
import android.os.Environment;
import android.widget.GridView;
import android.widget.PopupWindow;

import app.data.WordBook;
import app.data.WordSelector;
import app.speech.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The word book the tests run on, and the steps the program takes before a test screen opens. A
 * test class that extends it starts each test on a fresh book and closes its screens after it.
 */
class TestWords {
    Application app;

    @Before
    public void freshStart() {
        app = freshBook();
    }

    @After
    public void closeScreens() {
        closeAll();
    }

    /** A freshly started program: the built-in dictionary loaded, quiet tests, no web speech. */
    static Application freshBook() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        WordBook.getInstance().reset(app, false);
        WordBook.getInstance().init(app, null);
        // The book is one object for the whole run: drop what earlier tests left in it.
        WordBook.getInstance().pruneHistory(0);
        WordBook.getInstance().setTotalScore(0);
        WordBook.getInstance().maxScore = 0;
        AppUtil.getPrefsEditor(app).putBoolean("UseWebSpeak", false).putBoolean("game_read_vocab", false)
                .putBoolean("m_bTimeLimit", false).putInt("test_nCorrectDelay", 0).putInt("test_nWrongDelay", 0)
                .commit();
        WordSelector selector = WordSelector.getInstance();
        selector.hitCount = 0;
        selector.missCount = 0;
        selector.skipCount = 0;
        selector.clearWrongWords();
        return app;
    }

    /**
     * From the start screen: the test button, the level N4 words, then the test picker's method
     * (its place in the picker, 0-11) with count questions. Returns the intent the picker's
     * listener started.
     */
    static Intent pickTest(int method, int count) throws InterruptedException {
        return pickTest(8, method, count);
    }

    /** As above, with the words of the test menu's row (0-11) in place of the N4 words. */
    static Intent pickTest(int words, int method, int count) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        AppUtil.getPrefsEditor(app).putBoolean("m_bBtnTestCount", true).putInt("test_count", count).commit();
        MainActivity main = start(MainActivity.class, null).get();
        main.findViewById(R.id.btnTesting).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(words);
        PopupWindow picker = null;
        for (int i = 0; i < 300 && picker == null; i++) {
            settle(10);
            picker = shadowOf(app).getLatestPopupWindow();
        }
        GridView methods = picker.getContentView().findViewById(R.id.gv_test_picker);
        methods.getChildAt(method).performClick();
        settle(20);
        Intent started;
        while ((started = shadowOf(main).getNextStartedActivity()) != null)
            if (started.hasExtra("TestMethod")) return started;
        throw new AssertionError("the picker started no test");
    }

    private static final List<ActivityController<?>> running = new ArrayList<>();

    /** Starts an activity as Android would; closeAll ends it. */
    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        running.add(controller);
        return controller;
    }

    /** Runs the next activity that from started, as Android would. */
    static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        return start(expected, next).get();
    }

    /** Pauses and destroys what the test started, which stops the screens' clock threads. */
    static void closeAll() {
        for (ActivityController<?> c : running) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        running.clear();
    }

    /** Hands the finished child's result back to the host that started it for a result. */
    static void returnResult(Activity host, Activity child) {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Lets the main looper and background threads run for about ms milliseconds. */
    static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}
