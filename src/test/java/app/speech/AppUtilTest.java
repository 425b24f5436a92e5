/*
 * Checks AppUtil's dialogs and helpers. The range and colour pickers return the chosen value
 * through their callbacks, and the level icon is unpacked to storage and set on a TextView. The
 * test count dialog offers counts up to the selection size, and festival missions follow the solar
 * and lunar calendar. Dialog tests reach the dialog through ShadowDialog.getLatestDialog, press
 * its buttons and idle the main looper so the callbacks run. Calendar tests move Robolectric's
 * SystemClock with setToday and read lunar keys from CalendarDate.
 */
package app.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belmeza.R;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import app.data.WordBook;
import app.data.WordSelector;

/**
 * Classes in app.speech are instrumented by Robolectric, which the festival test relies on when it
 * moves the clock through SystemClock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.speech"})
public class AppUtilTest {

    // Depth-first search for the first view of the given type, the root itself included; null if
    // none.
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    // Opens the range picker, either presses plusButton or sets the NumberPicker to cur + 7,
    // confirms, and returns what the callback got; MIN_VALUE means it was never called.
    private static int pickRange(Activity activity, int min, int max, int cur, boolean plus) {
        int[] picked = {Integer.MIN_VALUE};
        AppUtil.showRangePicker(activity, min, max, cur, "s", v -> picked[0] = v);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        if (plus)
            root.findViewById(R.id.plusButton).performClick();
        else
            find(root, NumberPicker.class).setValue(cur + 7);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        return picked[0];
    }

    @Test
    public void rangePickerReturnsThePickedValue() {
        // With cur + 7, the first call moves 5 to 12, and one press of plus takes -5 to -4.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // from 0 up: a NumberPicker
        assertEquals(12, pickRange(activity, 1, 20, 5, false));
        // a negative minimum: the +/- selector
        assertEquals(-4, pickRange(activity, -5, 50, -5, true));
    }

    @Test
    public void colorPickerReturnsThePickedColour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] picked = {0};
        AppUtil.showColorPicker(activity, Color.RED, c -> picked[0] = c);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ColorPicker wheel = dialog.findViewById(R.id.picker);
        // The expected value is the wheel's own getColor, and red and blue are checked only within
        // 8 of 0x20 and 0xc0.
        wheel.setColor(0xff2060c0);
        final int shown = wheel.getColor();
        dialog.findViewById(R.id.btnOK).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(shown, picked[0]);
        assertNotEquals(Color.RED, picked[0]);
        assertEquals(0x20, Color.red(picked[0]), 8);
        assertEquals(0xc0, Color.blue(picked[0]), 8);
    }

    @Test
    public void levelIconIsUnpackedAndShownBesideTheLevelName() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // initBaseDir sets up the base folder before the icon is unpacked into the icon folder.
        AppUtil.initBaseDir(activity, true);
        TextView level = new TextView(activity);
        activity.setContentView(level);
        // 1200 points: level 4, icon "04" of icon.zip
        AppUtil.loadLevelIcon(activity, 1200, 32, level);
        assertTrue(new File(AppUtil.getIconDir(activity, false), "icon04._png").length() > 0);
        // The drawable appears later, so the loop idles and sleeps for up to about 4 seconds until
        // a left drawable is set.
        for (int i = 0; i < 200 && level.getCompoundDrawables()[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNotNull(level.getCompoundDrawables()[0]);
    }

    @Test
    public void testCountDialogOffersTensUpToEveryWord() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WordBook.getInstance().clearEntries();
        // 95 words and eAny make a selection of 95.
        for (int i = 0; i < 95; i++) {
            Map<String, String> w = new HashMap<>();
            w.put("JN", "w" + i);
            WordBook.getInstance().getEntries().add(w);
        }
        WordSelector.getInstance().selectByMode(WordSelector.SelectionMode.eAny);
        int[] done = {0};
        AppUtil.chooseTestCount(activity, false, () -> done[0]++);
        ShadowAlertDialog dialog = Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        // Nine items: 10 through 80 in tens, then all 95, so index 2 gives 30 and index 8 gives
        // 95.
        assertEquals(9, dialog.getItems().length);
        dialog.clickOnItem(2);
        assertEquals(30, AppUtil.testCount);
        AppUtil.chooseTestCount(activity, false, () -> done[0]++);
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(8);
        assertEquals(95, AppUtil.testCount);
        // Each choice calls the done callback once.
        assertEquals(2, done[0]);
    }

    // the clock only moves forward
    private static void setToday(int year, int month, int day) {
        // GregorianCalendar months start at 0, hence month - 1; noon keeps the time away from
        // midnight.
        SystemClock.setCurrentTimeMillis(new GregorianCalendar(year, month - 1, day, 12, 0).getTimeInMillis());
    }

    @Test
    public void festivalMissionIsFoundOnSolarAndLunarDates() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String none = activity.getString(R.string.mission_festivalday);
        // Mid-Autumn 2024 fell on 17 September (lunar 8/15)
        setToday(2024, 9, 17);
        assertEquals(activity.getString(R.string.mission_festival1) + "Mid-Autumn Festival"
                + activity.getString(R.string.mission_flearn2), AppUtil.getFestivalMission(activity));
        setToday(2024, 9, 18);
        // The next day has no festival, so the default mission text comes back.
        assertEquals(none, AppUtil.getFestivalMission(activity));
        setToday(2024, 12, 25);
        assertEquals("Festival: Christmas mission", AppUtil.getFestivalMission(activity));
        // done today: no second mission
        AppUtil.getPrefsEditor(activity).putBoolean("mission_festival_2024_12_25", true).commit();
        assertEquals(none, AppUtil.getFestivalMission(activity));
    }

    @Test
    public void lunarDateOfALeapMonthHasNoKey() {
        // Dragon Boat 2023: 22 June is lunar 5/5; 5 April 2023 lies in the leap second month
        assertEquals("5/5", new CalendarDate(new GregorianCalendar(2023, Calendar.JUNE, 22, 12, 0).getTime()).getKey());
        // getKey gives lunar month/day, here 1/1 for 29 January 2025.
        assertEquals("1/1", new CalendarDate(new GregorianCalendar(2025, Calendar.JANUARY, 29, 12, 0).getTime()).getKey());
        assertTrue(new CalendarDate(new GregorianCalendar(2023, Calendar.APRIL, 5, 12, 0).getTime()).isUndefined());
    }
}
