/*
 * Tests the settings screen against its stored preferences. OK writes the checkbox states, and a
 * fresh screen shows them again; Back asks to confirm only after a change. The font button goes
 * through FileDialog filtered to ttf files. The background-picture choice goes through a content
 * query and CropImageActivity into a saved file shaped like the screen. Each test builds its own
 * SettingActivity and reads results through AppUtil.getPrefs, so values written in one step are
 * what the next screen or assertion sees.
 */
package com.belmeza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import app.speech.AppUtil;

/** The settings screen: OK stores the choices, and the next screen reads them back. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void okSavesAndTheScreenReadsThemBack() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        CheckBox star = a.findViewById(R.id.chkDisplayStar);
        CheckBox date = a.findViewById(R.id.chkDisplayDate);
        // Records the starting states so the test holds whatever the defaults are; after one click
        // each, both boxes must be inverted.
        boolean starWas = star.isChecked(), dateWas = date.isChecked();
        star.performClick();
        date.performClick();
        a.findViewById(R.id.btnOK).performClick();
        assertTrue(a.isFinishing());
        // The fallback passed in is the old state, so a missing key makes the check fail rather
        // than pass.
        assertEquals(!starWas, AppUtil.getPrefs(a).getBoolean("m_bDispStar", starWas));

        // A second screen built from the stored values must show both boxes inverted.
        SettingActivity b = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(!starWas, ((CheckBox) b.findViewById(R.id.chkDisplayStar)).isChecked());
        assertEquals(!dateWas, ((CheckBox) b.findViewById(R.id.chkDisplayDate)).isChecked());
    }

    @Test
    public void backAsksOnlyWhenSomethingChanged() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With nothing changed, Back closes at once and no dialog is created.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(a.isFinishing());

        SettingActivity b = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((CheckBox) b.findViewById(R.id.chkKanjiSound)).performClick();
        // After one box is toggled, Back shows a confirm dialog and the screen stays open.
        b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(b.isFinishing());

        // a new time-limit style is a change too
        SettingActivity c = Robolectric.buildActivity(SettingActivity.class).setup().get();
        c.findViewById(R.id.RBByTotal).performClick();
        c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(c.isFinishing());
    }

    @Test
    public void fontPickedInTheFileDialogBecomesTheFont() throws Exception {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        a.findViewById(R.id.btnFontTypeface).performClick();
        ShadowActivity shadow = Shadows.shadowOf(a);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(FileDialog.class.getName(), request.intent.getComponent().getClassName());
        assertArrayEquals(new String[]{"ttf"}, request.intent.getStringArrayExtra("FORMAT_FILTER"));

        // Creates the picker's start folder from the request and fills it with one ttf and one txt
        // file, so the format filter can be checked.
        File dir = new File(request.intent.getStringExtra("START_PATH"));
        dir.mkdirs();
        File font = new File(dir, "kana.ttf");
        Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), font.toPath());
        Files.write(new File(dir, "readme.txt").toPath(), new byte[]{1});
        FileDialog picker = Robolectric.buildActivity(FileDialog.class, request.intent).setup().get();
        // FileDialog's list is the first child of its content view. The ttf must be the last entry
        // and the txt must be absent, which shows the filter hides other extensions.
        ListView files = (ListView) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        int count = files.getAdapter().getCount();
        assertEquals("kana.ttf", files.getAdapter().getItem(count - 1));
        for (int i = 0; i < count; i++) assertFalse("readme.txt".equals(files.getAdapter().getItem(i)));
        // Clicking the last row picks kana.ttf, and the dialog must finish with RESULT_OK. Its
        // result intent is fed back, and settings must then store the absolute path under
        // m_fontTypeFace and check cbFontTypeface.
        files.performItemClick(null, count - 1, 0);
        ShadowActivity picked = Shadows.shadowOf(picker);
        assertEquals(Activity.RESULT_OK, picked.getResultCode());

        shadow.receiveResult(request.intent, Activity.RESULT_OK, picked.getResultIntent());
        assertEquals(font.getAbsolutePath(), AppUtil.getPrefs(a).getString("m_fontTypeFace", null));
        assertTrue(((CheckBox) a.findViewById(R.id.cbFontTypeface)).isChecked());
    }

    /** The media store's answer for a picked picture that has no file path. */
    static class NoPathCursor extends org.robolectric.fakes.BaseCursor {
        /**
         * Every column resolves to 0 and getString gives null, so any path the screen asks for
         * comes back empty; the picture then has to be read through its URI.
         */
        @Override
        public int getColumnIndex(String column) {
            return 0;
        }

        @Override
        public boolean moveToFirst() {
            return true;
        }

        @Override
        public String getString(int column) {
            return null;
        }

        @Override
        public void close() {
        }
    }

    /**
     * Native graphics mode lets the bitmap actually be encoded and decoded, so the cropped file's
     * pixel size can be measured.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void pickedBackgroundIsCroppedToTheScreen() throws Exception {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        a.findViewById(R.id.RBselectBGPic).performClick();
        ShadowActivity shadow = Shadows.shadowOf(a);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        File picture = new File(a.getFilesDir(), "photo.png");
        // A 400 by 300 PNG is written to the files folder and offered as the picked URI.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        android.net.Uri uri = android.net.Uri.fromFile(picture);
        Shadows.shadowOf(a.getContentResolver()).setCursor(uri, new NoPathCursor());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Picking a picture must set background_style to 2 and start the crop screen.
        assertEquals(2, AppUtil.getPrefs(a).getInt("background_style", 0));

        Intent cropIntent = shadow.getNextStartedActivity();
        assertEquals(com.cropview.CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
        Activity crop = Robolectric.buildActivity(com.cropview.CropImageActivity.class, cropIntent).setup().get();
        // Ui.clickText presses the crop screen's button found by its OK label. The crop is then
        // saved as desktop._webp, and its path is stored under m_sBackground.
        assertTrue(Ui.clickText(crop.getWindow().getDecorView(), crop.getString(android.R.string.ok)));
        File cropped = new File(AppUtil.getPrefs(a).getString("m_sBackground", ""));
        assertEquals("desktop._webp", cropped.getName());
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        // Decodes only the bounds, which gives the saved image's size without loading its pixels.
        size.inJustDecodeBounds = true;
        try (java.io.InputStream in = new java.io.FileInputStream(cropped)) {
            android.graphics.BitmapFactory.decodeStream(in, null, size);
        }
        android.util.DisplayMetrics dm = a.getResources().getDisplayMetrics();
        assertTrue(size.outHeight > 0);
        // The width must equal height times screen width divided by screen height, rounded, so the
        // crop keeps the screen's shape. For example, a 300-high crop on a 320 by 470 screen gives
        // 300 × 320 / 470 = 204.26, which rounds to 204.
        assertEquals(Math.round((float) size.outHeight * dm.widthPixels / dm.heightPixels), size.outWidth);
    }
}
