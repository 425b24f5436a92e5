/*
 * Settings screen that fills its widgets from the app's shared preferences in onCreate and writes
 * them back in one batch through saveSettings when the user taps OK or confirms on Back. Some
 * choices act at once and skip that batch: ringer mode and music volume go straight to
 * AudioManager, and the chosen font file or background image is written to preferences as soon as
 * its picker returns in onActivityResult. Values edited through pickers or the font seek bar live
 * in fields and raise settingsChanged. hasChanges combines that flag with a comparison of each
 * checkbox against its stored value. Unless primary mode is on, the screen goes fullscreen, shows
 * a banner ad, and sometimes loads an interstitial in onStart.
 */
package com.belmeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cropview.CropImageActivity;

import app.data.WordSelector;
import app.speech.AppUtil;

import java.io.File;
import java.io.FileOutputStream;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class SettingActivity extends Activity{
	private AdView adView = null;
	/**
	 * Font size in dp, kept equal to the font seek bar's progress plus 3; the initial 20 is
	 * replaced from preferences in onCreate.
	 */
	private int fontSize = 20;
	private TextView fontSizeText = null;
	/**
	 * Kept as a field so onStart can set it to the current music-stream volume each time the
	 * screen becomes visible.
	 */
	private SeekBar voiceSeekBar = null;
	private CheckBox testCountCheck = null;
	/**
	 * Count chosen in the range picker (5 to 50); written to preferences as test_count only by
	 * saveSettings.
	 */
	private int testCount = 10;
	private CheckBox timeLimitCheck = null;
	private RadioButton byTotalRadio = null;
	private RadioButton byEachRadio = null;
	private int timeLimitStyle = 1;//0:total 1:each
	/**
	 * Seconds for the whole test, used when timeLimitStyle is 0. Both limits are kept and saved
	 * whatever the style, so switching style does not lose the other value.
	 */
	private int totalTimeLimit = 200;
	private int eachTimeLimit = 20; //seconds
	/**
	 * Raised by edits that hasChanges cannot find by comparing checkboxes with preferences: font
	 * size, test count, time limits and time-limit style.
	 */
	private boolean settingsChanged = false;
	/**
	 * Obtained in onCreate; onStart refreshes the sound widgets only when it is non-null.
	 */
	private AudioManager audioManager;	
	
	/**
	 * Only unchecking acts. Checking the box stores nothing by itself; a font is stored only after
	 * one is picked through the file dialog.
	 */
	private void onFontTypefaceToggled(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            clearFonts();
        }
    }

    /**
     * Removes the stored font path at once, without waiting for OK, restores the button's default
     * label and typeface, then calls AppUtil.resetTypeface.
     */
    private void clearFonts() {
        SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
        editor.remove("m_fontTypeFace");
        editor.apply();
        Button btnFontTypeface = findViewById(R.id.btnFontTypeface);
        btnFontTypeface.setText(R.string.edit_name);
        btnFontTypeface.setTypeface(Typeface.DEFAULT);
        AppUtil.resetTypeface();
    }

    private void onFontTypefaceClick(View v) {
        String baseDir = AppUtil.getFontDir(SettingActivity.this, false);
        // A null font directory means there is nothing to browse, so only a toast is shown.
        if (baseDir != null) {
            Intent intent = new Intent(getBaseContext(), FileDialog.class);
            intent.putExtra("START_PATH", baseDir);
            intent.putExtra("CAN_SELECT_DIR", false);
            intent.putExtra("FORMAT_FILTER", new String[]{"ttf"});
            // Request code 90 routes the chosen file back to the font branch of onActivityResult,
            // which reads it from the RESULT_PATH extra.
            startActivityForResult(intent, 90);
        } else {
            Toast.makeText(getBaseContext(), R.string.unfound_typeface, Toast.LENGTH_LONG).show();
        }
    }

    private void onTestCountClick(View v) {
        // The picker is bounded to 5 to 50 and starts at the current count; the chosen value goes
        // to setTestCount.
        AppUtil.showRangePicker(SettingActivity.this, 5, 50, testCount, null, this::setTestCount);
    }

    /**
     * Stores the picked seconds in whichever limit the current style selects and rewrites only
     * that radio's label. For example, with style 1 and 15 picked, eachTimeLimit becomes 15 and
     * the per-question radio shows 15.
     */
    private void onTimeLimitPicked(int s) {
        if (timeLimitStyle == 0) {
            totalTimeLimit = s;
            byTotalRadio.setText(getString(R.string.testingByTotal) + totalTimeLimit + getString(R.string.testingTimeLimitUnit));
        } else if (timeLimitStyle == 1) {
            eachTimeLimit = s;
            byEachRadio.setText(getString(R.string.testingByEach) + eachTimeLimit + getString(R.string.testingTimeLimitUnit));
        }
        settingsChanged = true;
    }

    private void onTimeLimitClick(View v) {
        // Bounds depend on the style: 10 to 3600 seconds for the whole test, or 3 to 60 per
        // question. The picker starts from the limit of the active style.
        int min = timeLimitStyle == 0 ? 10 : 3;
        int max = timeLimitStyle == 0 ? 3600 : 60;
        int value = timeLimitStyle == 0 ? totalTimeLimit : eachTimeLimit;
        AppUtil.showRangePicker(SettingActivity.this, min, max, value, "sec", this::onTimeLimitPicked);
    }

    /**
     * Switching style puts the value on the selected radio's label and strips it from the other,
     * so the number shown always belongs to the active style.
     */
    private void onByTotalClick(View v) {
        timeLimitStyle = 0;
        settingsChanged = true;
        byTotalRadio.setText(getString(R.string.testingByTotal) + totalTimeLimit + getString(R.string.testingTimeLimitUnit));
        byEachRadio.setText(getString(R.string.testingByEach));
    }

    private void onByEachClick(View v) {
        timeLimitStyle = 1;
        settingsChanged = true;
        byTotalRadio.setText(getString(R.string.testingByTotal));
        byEachRadio.setText(getString(R.string.testingByEach) + eachTimeLimit + getString(R.string.testingTimeLimitUnit));
    }

    /**
     * The time-limit options are hidden whenever the checkbox is unchecked; onCreate applies the
     * same rule once after loading the stored state.
     */
    private void onTimeLimitCheckClick(View v) {
        View llTimeLimit = findViewById(R.id.llTimeLimit);
        llTimeLimit.setVisibility(timeLimitCheck.isChecked() ? View.VISIBLE : View.GONE);
    }

    private void onBackgroundPickClick(View v) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        // Request code 788 sends the picked image to the background branch of onActivityResult.
        startActivityForResult(photoPickerIntent, 788);
    }

    /**
     * Saves and then closes. Cancel below closes without saving, but ringer mode, volume, font and
     * background choices have already been applied by then.
     */
    private void onOkClick(View v) {
        saveSettings();
        finish();
    }

    private void onCancelClick(View v) {
        finish();
    }

    private void onVoiceManageClick(View v) {
        // If no activity answers this settings action, the exception is swallowed and the tap does
        // nothing.
        try {
            Intent intent = new Intent();
            intent.setAction("com.android.settings.TTS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    private void onNormalModeClick(View v) {
        try {
            // Ringer changes apply to the device immediately, not on OK. Any exception from
            // setRingerMode is ignored, which leaves the mode as it was.
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        } catch (Exception e) {
        }
    }

    private void onSilentModeClick(View v) {
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } catch (Exception e) {
        }
    }

    private void onVibrateModeClick(View v) {
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        } catch (Exception e) {
        }
    }

    private void onInstallTtsClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uses a store-app link when AppUtil reports one is available, otherwise the web address
        // of the same listing. The dialog is dismissed after the store is launched.
        String ttspackage = AppUtil.isMarketAvailable(this) ?
                "market://details?id=jp.kddilabs.n2tts" :
                "https://play.google.com/store/apps/details?id=jp.kddilabs.n2tts";
        intent.setData(Uri.parse(ttspackage));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        dialog.dismiss();
    }

    private static void onTtsDialogCancel(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void onTtsRadioClick(View v) {
        // Reacts only when the WordSelector singleton's active flag is false. The install button
        // is added only when a network connection is reported, and the radio stays selected
        // whatever the user answers.
        if (!WordSelector.getInstance().active) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.notfoundtts);
            if (AppUtil.isNetworkConnected(this))
                builder.setPositiveButton(R.string.installtts, (dialog, id) -> onInstallTtsClick(dialog, id));
            builder.setNeutralButton(R.string.cancel, (dialog, id) -> onTtsDialogCancel(dialog, id));
            builder.show();
        }
    }

    /**
     * Callback from the test-count picker. It raises settingsChanged because hasChanges compares
     * only checkbox states.
     */
    private void setTestCount(int t) {
        testCount = t;
        testCountCheck.setText(getString(R.string.testingCount) + testCount + getString(R.string.testingCountUni));
        settingsChanged = true;
    }

    /**
     * YES in the Back dialog; it does the same as OK.
     */
    private void onSaveConfirmClick(DialogInterface dialog, int which) {
        saveSettings();
        finish();
    }

    /**
     * NO in the Back dialog closes it and leaves without saving.
     */
    private void onDiscardClick(DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
    }

    /**
     * Returns true at once if a picker or seek-bar value was edited. Otherwise it compares each
     * checkbox with its stored value, using the same defaults onCreate used to fill the boxes, so
     * an untouched box never counts. For example, chkDisplayNum checked with no m_bDispNumber
     * stored compares true with the default true, which is no change.
     */
    protected boolean hasChanges() {
        if (settingsChanged) return true;
        SharedPreferences pref = AppUtil.getPrefs(this);
        return ((CheckBox) findViewById(R.id.chkDisplayNum)).isChecked() != pref.getBoolean("m_bDispNumber", true) ||
                ((CheckBox) findViewById(R.id.chkDisplayDate)).isChecked() != pref.getBoolean("m_bDispLastday", true) ||
                ((CheckBox) findViewById(R.id.chkModifyNumDate)).isChecked() != pref.getBoolean("m_bModifyNumber", false) ||
                ((CheckBox) findViewById(R.id.chkBtnTestCount)).isChecked() != pref.getBoolean("m_bBtnTestCount", false) ||
                ((CheckBox) findViewById(R.id.chkKanjiSound)).isChecked() != pref.getBoolean("web_Kanji_snd", true) ||
                ((CheckBox) findViewById(R.id.chkKanaSound)).isChecked() != pref.getBoolean("web_Kana_snd", true) ||
                ((CheckBox) findViewById(R.id.chkChinaSound)).isChecked() != pref.getBoolean("web_chinese_snd", true) ||
                ((CheckBox) findViewById(R.id.chkDisplayStar)).isChecked() != pref.getBoolean("m_bDispStar", true) ||
                ((CheckBox) findViewById(R.id.chkBtnWrongReset)).isChecked() != pref.getBoolean("m_bWrongReset", true) ||
                ((CheckBox) findViewById(R.id.chkBtnTimeLimit)).isChecked() != pref.getBoolean("m_bTimeLimit", true);
    }

    protected void saveSettings() {
        // Every setting goes into one editor and is committed together by apply at the end.
        SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
        editor.putInt("font_size", fontSize);
        editor.putBoolean("web_Kanji_snd", ((CheckBox) findViewById(R.id.chkKanjiSound)).isChecked());
        editor.putBoolean("web_Kana_snd", ((CheckBox) findViewById(R.id.chkKanaSound)).isChecked());
        editor.putBoolean("web_chinese_snd", ((CheckBox) findViewById(R.id.chkChinaSound)).isChecked());
        editor.putBoolean("m_bDispStar", ((CheckBox) findViewById(R.id.chkDisplayStar)).isChecked());
        editor.putBoolean("m_bDispNumber", ((CheckBox) findViewById(R.id.chkDisplayNum)).isChecked());
        editor.putBoolean("m_bDispLastday", ((CheckBox) findViewById(R.id.chkDisplayDate)).isChecked());
        editor.putBoolean("m_bModifyNumber", ((CheckBox) findViewById(R.id.chkModifyNumDate)).isChecked());
        editor.putBoolean("m_bBtnTestCount", ((CheckBox) findViewById(R.id.chkBtnTestCount)).isChecked());
        editor.putInt("test_count", testCount);
        editor.putInt("test_timelimit", totalTimeLimit);
        editor.putInt("test_eachtimelimit", eachTimeLimit);
        editor.putInt("timelimit_style", timeLimitStyle);
        editor.putBoolean("m_bTimeLimit", ((CheckBox) findViewById(R.id.chkBtnTimeLimit)).isChecked());
        editor.putBoolean("m_bWrongReset", ((CheckBox) findViewById(R.id.chkBtnWrongReset)).isChecked());
        // If the group is missing, no button is checked, or the id is unknown, background_style
        // stays 0.
        int background_style = 0;
        RadioGroup radioGroup1 = findViewById(R.id.radioBackgroudGroup);
        if (radioGroup1 != null) {
            int id = radioGroup1.getCheckedRadioButtonId();
            if (id == R.id.RBtabelBGPic)
                background_style = 0;
            else if (id == R.id.RBgradienBGPic)
                background_style = 1;
            else if (id == R.id.RBselectBGPic)
                background_style = 2;
        }
        editor.putInt("background_style", background_style);

        RadioGroup radioGroup2 = findViewById(R.id.radioSpeak);
        // If the speech group is absent, UseWebSpeak is not written and the stored value stays.
        if (radioGroup2 != null)
            editor.putBoolean("UseWebSpeak", radioGroup2.getCheckedRadioButtonId() == R.id.RBByWeb);
        editor.apply();
    }

    /**
     * Handles the two pickers started by this screen. Any other request code, or a result other
     * than RESULT_OK, goes to the superclass.
     */
    @Override
    public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
            if (requestCode == 788) {
                if (data == null) return;
                Uri uri = data.getData();
                if (uri != null) {
                    //try to get the file path from the media store
                    String[] proj = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
                    if (cursor != null) {
                        // getColumnIndex returns -1 when the provider has no DATA column, and
                        // moveToFirst fails on an empty cursor; either case gives a null file
                        // name, not an exception.
                        int columnIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        String fileName = (columnIdx >= 0 && cursor.moveToFirst()) ? cursor.getString(columnIdx) : null;
                        cursor.close();

                        //no file path, save a copy of the image instead
                        if (fileName == null || fileName.length() == 0) {
                            try {
                                // Fallback that decodes the whole image and writes it as WEBP at
                                // quality 100 into the icon directory, replacing any earlier copy
                                // with the same name. On any failure fileName stays empty and
                                // nothing is stored.
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                                File fileImgPath = new File(AppUtil.getIconDir(this, false), "desktop._webp");
                                FileOutputStream outputStream = new FileOutputStream(fileImgPath);
                                bitmap.compress(Bitmap.CompressFormat.WEBP, 100, outputStream);
                                outputStream.flush();
                                outputStream.close();
                                fileName = fileImgPath.getAbsolutePath();
                            } catch (Exception e) {
                            }
                        }

                        //try to crop image
                        if (fileName != null && fileName.length() > 0) {
                            // The background path and style 2 are stored at once, before OK.
                            // saveSettings later writes background_style from the radio group,
                            // where the picture option is still checked after this flow.
                            editor.putString("m_sBackground", fileName);
                            editor.putInt("background_style", 2);
                            AppUtil.initialized = true;
                            editor.apply();
                            // The crop screen receives the original URI, not the stored file path.
                            Intent intent = new Intent(this, CropImageActivity.class);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    }
                }
            } else if (requestCode == 90) {
                String fontTypeface = data.getStringExtra("RESULT_PATH");
                CheckBox cbFontTypeface = findViewById(R.id.cbFontTypeface);
                // A null path unchecks the box. If the box was checked, this also fires
                // onFontTypefaceToggled, which removes the same key.
                cbFontTypeface.setChecked(fontTypeface != null);
                Button btnFontTypeface = findViewById(R.id.btnFontTypeface);
                Typeface typeface;
                if (fontTypeface != null) {
                    editor.putString("m_fontTypeFace", fontTypeface);
                    File file = new File(fontTypeface);
                    btnFontTypeface.setText(file.getName());
                    // The font is loaded from the file so the button previews it.
                    typeface = Typeface.createFromFile(file);
                } else {
                    editor.remove("m_fontTypeFace");
                    btnFontTypeface.setText(R.string.edit_name);
                    typeface = Typeface.DEFAULT;
                }
                btnFontTypeface.setTypeface(typeface);
                editor.apply();
                // Runs after apply, whose in-memory update is immediate, so the reset sees the new
                // font key.
                AppUtil.resetTypeface();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The saved locale is reapplied so the new configuration does not revert the screen's
        // language.
        AppUtil.applyLocale(this, newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppUtil.applySavedLocale(this);
        setContentView(R.layout.activity_setting);

        // The screen is made fullscreen only when primary mode is off.
        if (!AppUtil.isPrimaryModeOn(this))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        settingsChanged = false;
        SharedPreferences preferences = AppUtil.getPrefs(this);
        try {
            View scView = findViewById(R.id.setcontainer);
            // Paints a two-colour top-to-bottom gradient; any failure leaves the layout's own
            // background.
            int colors[] = {0xFFFFDB9D, 0xFF38C3FE};
            GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            d.setCornerRadius(0f);
            scView.setBackground(d);
        } catch (Exception e) {
        }
        SeekBar seekBar = findViewById(R.id.seekBarFont);
        fontSize = preferences.getInt("font_size", AppUtil.defaultFontSize);

        fontSizeText = findViewById(R.id.textFontSize);
        fontSizeText.setText(getString(R.string.fontsizeSetting) + " (" + fontSize + "dp)");

        // A max of 81 with an offset of 3 maps the bar to sizes 3 to 84 dp. For example, a stored
        // 20 puts the thumb at 17.
        seekBar.incrementProgressBy(1);
        seekBar.setMax(81);
        seekBar.setProgress(fontSize - 3);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Dragging updates the label live through onProgressChanged, but a change is
                // marked only on release; the secondary progress records the released position.
                seekBar.setSecondaryProgress(seekBar.getProgress());
                settingsChanged = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fontSize = progress + 3;
                fontSizeText.setText(getString(R.string.fontsizeSetting) + " (" + fontSize + "dp)");
            }
        });

        CheckBox chkDisplayStar = findViewById(R.id.chkDisplayStar);
        chkDisplayStar.setChecked(preferences.getBoolean("m_bDispStar", true));
        CheckBox chkDisplayNum = findViewById(R.id.chkDisplayNum);
        chkDisplayNum.setChecked(preferences.getBoolean("m_bDispNumber", true));
        CheckBox chkDisplayDate = findViewById(R.id.chkDisplayDate);
        chkDisplayDate.setChecked(preferences.getBoolean("m_bDispLastday", true));
        CheckBox chkModifyNumDate = findViewById(R.id.chkModifyNumDate);
        chkModifyNumDate.setChecked(preferences.getBoolean("m_bModifyNumber", false));

        String fontTypeface = preferences.getString("m_fontTypeFace", null);
        CheckBox cbFontTypeface = findViewById(R.id.cbFontTypeface);
        cbFontTypeface.setChecked(fontTypeface != null);
        // The listener is attached after setChecked, so restoring the saved state here does not
        // run clearFonts.
        cbFontTypeface.setOnCheckedChangeListener((buttonView, isChecked) -> onFontTypefaceToggled(buttonView, isChecked));

        Button btnFontTypeface = findViewById(R.id.btnFontTypeface);
        btnFontTypeface.setOnClickListener(v -> onFontTypefaceClick(v));
        if (fontTypeface != null) {
            File file = new File(fontTypeface);
            btnFontTypeface.setText(file.getName());
            btnFontTypeface.setTypeface(Typeface.createFromFile(file));
        }

        Button btnManage = findViewById(R.id.btnVoiceManage);
        btnManage.setOnClickListener(v -> onVoiceManageClick(v));

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        RadioButton radioNormal = findViewById(R.id.radioNormal);
        radioNormal.setOnClickListener(v -> onNormalModeClick(v));
        RadioButton radioSlient = findViewById(R.id.radioSlient);
        radioSlient.setOnClickListener(v -> onSilentModeClick(v));
        RadioButton radioVibrate = findViewById(R.id.radioVibrate);
        radioVibrate.setOnClickListener(v -> onVibrateModeClick(v));
        voiceSeekBar = findViewById(R.id.seekBarVoice);
        // The bar's range is the music stream's number of volume steps, so each progress value is
        // one volume index.
        voiceSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        voiceSeekBar.setKeyProgressIncrement(1);
        voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser guard keeps onStart's own setProgress from setting the volume again
                // and showing the system volume UI.
                if (fromUser)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI);
            }
        });

        boolean useWebSpeak = preferences.getBoolean("UseWebSpeak", true);
        RadioGroup radioSpeak = findViewById(R.id.radioSpeak);
        if (radioSpeak != null)
            if (useWebSpeak)
                radioSpeak.check(R.id.RBByWeb);
            else
                radioSpeak.check(R.id.RBByTTS);
        RadioButton radioByTTS = findViewById(R.id.RBByTTS);
        // Only the TTS option has a click handler; choosing web speech needs no availability
        // check.
        radioByTTS.setOnClickListener(v -> onTtsRadioClick(v));

        CheckBox chkKanjiSound = findViewById(R.id.chkKanjiSound);
        chkKanjiSound.setChecked(preferences.getBoolean("web_Kanji_snd", true));
        CheckBox chkKanaSound = findViewById(R.id.chkKanaSound);
        chkKanaSound.setChecked(preferences.getBoolean("web_Kana_snd", true));
        CheckBox chkChinaSound = findViewById(R.id.chkChinaSound);
        chkChinaSound.setChecked(preferences.getBoolean("web_chinese_snd", true));
        testCountCheck = findViewById(R.id.chkBtnTestCount);
        testCountCheck.setChecked(preferences.getBoolean("m_bBtnTestCount", false));
        testCount = preferences.getInt("test_count", 10);
        testCountCheck.setText(getString(R.string.testingCount) + testCount + getString(R.string.testingCountUni));
        Button btnTestCount = findViewById(R.id.btnTestCount);
        btnTestCount.setOnClickListener(v -> onTestCountClick(v));
        CheckBox wrongReset = findViewById(R.id.chkBtnWrongReset);
        wrongReset.setChecked(preferences.getBoolean("m_bWrongReset", true));

        timeLimitStyle = preferences.getInt("timelimit_style", 1); //0:total 1:each
        // These defaults of 60 and 8 seconds replace the field initializers when nothing is
        // stored.
        totalTimeLimit = preferences.getInt("test_timelimit", 60);
        eachTimeLimit = preferences.getInt("test_eachtimelimit", 8); //seconds
        byTotalRadio = findViewById(R.id.RBByTotal);
        byEachRadio = findViewById(R.id.RBByEach);
        RadioGroup radioTimeLimit = findViewById(R.id.radioTimeLimit);
        // A stored style other than 0 or 1 leaves both radios unchecked and without a value in
        // their labels.
        if (radioTimeLimit != null) {
            if (timeLimitStyle == 0) {
                radioTimeLimit.check(R.id.RBByTotal);
                byTotalRadio.setText(getString(R.string.testingByTotal) + totalTimeLimit + getString(R.string.testingTimeLimitUnit));
            } else if (timeLimitStyle == 1) {
                radioTimeLimit.check(R.id.RBByEach);
                byEachRadio.setText(getString(R.string.testingByEach) + eachTimeLimit + getString(R.string.testingTimeLimitUnit));
            }
        }
        Button btnTimeLimit = findViewById(R.id.btnTimeLimit);
        btnTimeLimit.setOnClickListener(v -> onTimeLimitClick(v));
        byTotalRadio.setOnClickListener(v -> onByTotalClick(v));
        byEachRadio.setOnClickListener(v -> onByEachClick(v));

        timeLimitCheck = findViewById(R.id.chkBtnTimeLimit);
        timeLimitCheck.setOnClickListener(v -> onTimeLimitCheckClick(v));
        // setChecked does not fire click listeners, so the visibility line below applies the
        // stored state once by hand.
        timeLimitCheck.setChecked(preferences.getBoolean("m_bTimeLimit", true));
        findViewById(R.id.llTimeLimit).setVisibility(timeLimitCheck.isChecked() ? View.VISIBLE : View.GONE);

        int backgroundStyle = preferences.getInt("background_style", 0); //1 for color gradient, 2 for a selected picture
        RadioGroup radioBackground = findViewById(R.id.radioBackgroudGroup);
        if (radioBackground != null) {
            if (backgroundStyle == 0)
                radioBackground.check(R.id.RBtabelBGPic);
            else if (backgroundStyle == 1)
                radioBackground.check(R.id.RBgradienBGPic);
            else if (backgroundStyle == 2)
                radioBackground.check(R.id.RBselectBGPic);
        }
        RadioButton radioBGPic = findViewById(R.id.RBselectBGPic);
        // Tapping the picture option always opens the picker, even when it is already selected.
        radioBGPic.setOnClickListener(v -> onBackgroundPickClick(v));
        findViewById(R.id.btnOK).setOnClickListener(v -> onOkClick(v));
        findViewById(R.id.btnCancel).setOnClickListener(v -> onCancelClick(v));

        //banner ad
        try {
            // In primary mode the ad area is hidden and no AdView is created. Otherwise a banner
            // is added and loaded, and any exception leaves the screen without an ad.
            LinearLayout adLayout = findViewById(R.id.linearLayoutAdmob);
            if (AppUtil.isPrimaryModeOn(this)) {
                adLayout.setVisibility(View.GONE);
            } else
                adView = new AdView(this);

            if (adView != null && adLayout != null) {
                adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                adView.setAdSize(AdSize.BANNER);
                adLayout.addView(adView);
                AdRequest ar = new AdRequest.Builder().build();
                adView.loadAd(ar);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        // The banner is released and the field cleared so no later lifecycle call touches it.
        if (adView != null) adView.destroy();
        adView = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted. With pending changes a dialog asks whether to save, and either
        // answer finishes; with none the screen finishes directly. Returning true stops the
        // default Back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasChanges()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.settingDataChanged);
                builder.setPositiveButton("YES", (dialog, which) -> onSaveConfirmClick(dialog, which));
                builder.setNegativeButton("NO", (dialog, which) -> onDiscardClick(dialog, which));
                builder.show();
            } else
                finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the ringer mode and music volume each time the screen becomes visible, since both
        // can change outside this screen while it is hidden.
        if (audioManager != null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            RadioGroup radioSoundMode = findViewById(R.id.radioSoundMode);
            if (radioSoundMode != null) {
                int ringerMode = audioManager.getRingerMode();
                // An unrecognised ringer mode leaves the group's selection unchanged.
                switch (ringerMode) {
                    case AudioManager.RINGER_MODE_NORMAL:
                        radioSoundMode.check(R.id.radioNormal);
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        radioSoundMode.check(R.id.radioVibrate);
                        break;
                    case AudioManager.RINGER_MODE_SILENT:
                        radioSoundMode.check(R.id.radioSlient);
                        break;
                }
            }
            if (voiceSeekBar != null)
                voiceSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        try {
            if (!AppUtil.isPrimaryModeOn(this)) {
                // (int)(Math.random() * 40) gives 0 to 39, and ten of those are multiples of 4, so
                // about one start in four loads an interstitial. The ad is shown as soon as it
                // loads.
                if (((int) (Math.random() * 40)) % 4 == 0) {
                    InterstitialAd.load(SettingActivity.this, "YOUR_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            interstitialAd.show(SettingActivity.this);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                        }
                    });
                }
            }
        } catch (Exception e) {
        }
    }
}
