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
        boolean starWas = star.isChecked(), dateWas = date.isChecked();
        star.performClick();
        date.performClick();
        a.findViewById(R.id.btnOK).performClick();
        assertTrue(a.isFinishing());
        assertEquals(!starWas, AppUtil.getPrefs(a).getBoolean("m_bDispStar", starWas));

        SettingActivity b = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(!starWas, ((CheckBox) b.findViewById(R.id.chkDisplayStar)).isChecked());
        assertEquals(!dateWas, ((CheckBox) b.findViewById(R.id.chkDisplayDate)).isChecked());
    }

    @Test
    public void backAsksOnlyWhenSomethingChanged() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(a.isFinishing());

        SettingActivity b = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((CheckBox) b.findViewById(R.id.chkKanjiSound)).performClick();
        b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(b.isFinishing());
    }

    @Test
    public void fontPickedInTheFileDialogBecomesTheFont() throws Exception {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        a.findViewById(R.id.btnFontTypeface).performClick();
        ShadowActivity shadow = Shadows.shadowOf(a);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(FileDialog.class.getName(), request.intent.getComponent().getClassName());
        assertArrayEquals(new String[]{"ttf"}, request.intent.getStringArrayExtra("FORMAT_FILTER"));

        File dir = new File(request.intent.getStringExtra("START_PATH"));
        dir.mkdirs();
        File font = new File(dir, "kana.ttf");
        Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), font.toPath());
        Files.write(new File(dir, "readme.txt").toPath(), new byte[]{1});
        FileDialog picker = Robolectric.buildActivity(FileDialog.class, request.intent).setup().get();
        ListView files = (ListView) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        int count = files.getAdapter().getCount();
        assertEquals("kana.ttf", files.getAdapter().getItem(count - 1));
        for (int i = 0; i < count; i++) assertFalse("readme.txt".equals(files.getAdapter().getItem(i)));
        files.performItemClick(null, count - 1, 0);
        ShadowActivity picked = Shadows.shadowOf(picker);
        assertEquals(Activity.RESULT_OK, picked.getResultCode());

        shadow.receiveResult(request.intent, Activity.RESULT_OK, picked.getResultIntent());
        assertEquals(font.getAbsolutePath(), AppUtil.getPrefs(a).getString("m_fontTypeFace", null));
        assertTrue(((CheckBox) a.findViewById(R.id.cbFontTypeface)).isChecked());
    }
}
