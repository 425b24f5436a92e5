/*
 * Home screen of the app: it wires each home button to a screen, a choice dialog or a background
 * loader, shows the learner's total score and level as action-bar views, and runs the backup,
 * restore, language, purchase and storage-permission flows. Buttons disable themselves on tap and
 * onResume enables them again, so a quick second tap cannot open the same screen twice. Word
 * loading for the level and test lists runs on LevelExplainThread or TestStartThread, and each of
 * them dismisses the shared progressDialog that is set just before the thread starts.
 * WordBook.init reports back through refreshScoreView, and system pickers and child screens return
 * through onActivityResult by request code.
 */
package com.belmeza;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.welraNix.DrawSvgMainActivity;
import com.ralrodor.FolderStore;
import com.ralrodor.myfolder_activity;
import com.ralrodor.ClassifyManager;
import com.valrivel.InAppBilling;
import com.dorrorio.to_web_activity;

import app.speech.BackupManager;
import app.speech.AppUtil;

import app.data.WordBook;
import app.data.WordSelector;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends Activity implements TextToSpeech.OnInitListener {
    /**
     * Set on the UI thread by onLevelSelected or onTestingSelected right before a loader thread
     * starts; it is package-private so those threads can dismiss it when their loading ends.
     */
    ProgressDialog progressDialog;

    /**
     * Created in onCreate with this activity as its init listener, and stopped, shut down and
     * cleared in onDestroy.
     */
    private TextToSpeech tts = null;
    /**
     * First bound to hidden layout views in onCreate, then replaced by the action-bar views built
     * in onCreateOptionsMenu; later updates write to whichever view the field holds at that
     * moment.
     */
    private TextView levelView = null;
    private TextView scoreView = null;
    /**
     * Pixel size for the level icon, 0.56 of the action-bar height; it stays -1 until
     * onCreateOptionsMenu resolves that height, and onResume and refreshScoreView skip the icon
     * while it is -1.
     */
    private int scoreTextSize = -1;
    /**
     * Default locale captured on first creation, before the saved language is applied;
     * onLanguageSelected writes it back into the resource configuration.
     */
    private Locale language = null;

    /**
     * Each dialog field keeps the last dialog its show method built, so that method can return
     * early while that dialog is still on screen instead of stacking a second copy.
     */
    private AlertDialog classifyDialog = null;
    private AlertDialog alphabetDialog = null;
    private AlertDialog numCharDialog = null;
    private AlertDialog testingDialog = null;

    private AlertDialog levelInfoDialog = null;
    private AlertDialog missionDialog = null;
    /**
     * Obtained once in onCreate; the purchase menu item uses it only when it reports being
     * connected.
     */
    private InAppBilling billing = null;

    /**
     * Last applied "background_style" preference value; the initial -1 never matches a stored
     * value of 0 or more, so the first onResume always draws a background.
     */
    private int backgroundStyle = -1;

    /**
     * Attached to the action-bar views in onCreateOptionsMenu: tapping the level view lists the
     * level thresholds, tapping the score view opens the mission list.
     */
    private final View.OnClickListener levelClickListener = v -> showLevelInfoDialog(v);
    private final View.OnClickListener scoreClickListener = this::showMissionDialog;


    /**
     * Routes results by request code: 4410 comes from onBackupChosen, 4411 from onRestoreChosen
     * and 4333 from openMyDrive; any other code, and every case that does not return early, falls
     * through to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The backup target is a document the user just created; BackupManager writes into it
        // while the horizontal dialog shows 0 to 100 progress, and cancelProgress closes the
        // dialog whatever the outcome.
        if (requestCode == 4410) {
            if ((resultCode == Activity.RESULT_OK) && (data != null) && (data.getData() != null)) {
                ProgressDialog progress = new ProgressDialog(MainActivity.this);
                progress.setTitle(R.string.backup_name);
                progress.setCancelable(false);
                progress.setIndeterminate(false);
                progress.setMax(100);
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.show();

                BackupManager backupManager = new BackupManager(this);
                backupManager.startBackup(data.getData(), progress, aBoolean -> cancelProgress(progress, aBoolean));
            }

        } else if (requestCode == 4411) {
            if ((resultCode == Activity.RESULT_OK) && (data != null) && (data.getData() != null)) {
                // Reads the picked document's display name so that only files that look like this
                // app's backups are offered for restore.
                Cursor returnCursor = getContentResolver().query(data.getData(), null, null, null, null, null);
                try {
                    if (returnCursor != null) {
                        if (returnCursor.moveToFirst()) {
                            String fileName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            // Accepts names shaped like the one onBackupChosen suggests, such as
                            // "<app name>-backup-<date>.zip"; any other name is ignored without a
                            // message, and nothing is restored until the user confirms.
                            if (fileName.contains("-backup-") && fileName.endsWith(".zip")) {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(R.string.restore_name)
                                        .setMessage(String.format(getString(R.string.restore_info), fileName))
                                        .setPositiveButton(R.string.ok, (dialogInterface, i) -> startRestore(data, dialogInterface, i))
                                        .setNeutralButton(R.string.cancel, (dialog, which) -> cancelRestoreDialog(dialog, which))
                                        .show();
                            }
                        }
                    }
                } finally {
                    // Closing in finally keeps the cursor from leaking when the column lookup or
                    // the dialog build throws.
                    if (returnCursor != null)
                        returnCursor.close();
                }
            }
        } else if ((requestCode == 4335) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            // Only reports the outcome: when overlay drawing is still not allowed after returning,
            // a short toast says so.
            if (!Settings.canDrawOverlays(this))
                Toast.makeText(this, "permission not granted", Toast.LENGTH_SHORT).show();
        } else if (requestCode == 4333) {
            // After a successful drive pick, opens the explanation page on the user's drive list
            // with "LoadWord" and "NoJumpPage" set to "1"; returning here skips
            // super.onActivityResult.
            if (resultCode == Activity.RESULT_OK) {
                Intent explain = new Intent(this, explain_activity.class);
                HashMap<String, String> hash = new HashMap<>();
                hash.put("ItemName", "user_classify");
                hash.put("ItemInfo", getString(R.string.my_drive));
                hash.put("LoadWord", "1");
                hash.put("NoJumpPage", "1");
                explain.putExtra("HashObject", hash);
                startActivity(explain);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The default handling runs first, so AppUtil.applyLocale works on the already updated
        // configuration.
        super.onConfigurationChanged(newConfig);
        AppUtil.applyLocale(this, newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured before AppUtil.applySavedLocale runs, so the field holds the locale that was in
        // force before any saved language choice.
        if (language == null)
            language = Locale.getDefault();
        AppUtil.applySavedLocale(this);
        setContentView(R.layout.activity_main);

        levelView = findViewById(R.id.tvLevel);
        scoreView = findViewById(R.id.tvScore);
        // The layout's score and level views stay hidden; onCreateOptionsMenu shows score and
        // level in the action bar instead.
        levelView.setVisibility(View.GONE);
        scoreView.setVisibility(View.GONE);

        findViewById(R.id.btnMainPage).setOnClickListener(view -> openDictionary(view));
        findViewById(R.id.btnMyDrive).setOnClickListener(view -> openMyDrive(view));
        findViewById(R.id.btnTranslate).setOnClickListener(view -> openTranslate(view));
        findViewById(R.id.btnSysClassify).setOnClickListener(view -> showClassifyDialog(view));
        // These two buttons are null-checked because the layout may lack them; onResume covers the
        // same case with a caught exception.
        View myClassifyButton = findViewById(R.id.btnMyClassify);
        if (myClassifyButton != null)
            myClassifyButton.setOnClickListener(view -> openMyClassify(view));
        findViewById(R.id.btnCollectPage).setOnClickListener(view -> openCollectPage(view));
        findViewById(R.id.btnTesting).setOnClickListener(view -> showTestingDialog(view));
        View wrongRecButton = findViewById(R.id.btnWrongRec);
        if (wrongRecButton != null)
            wrongRecButton.setOnClickListener(view -> openWrongRecPage(view));
        findViewById(R.id.btnAlphabet).setOnClickListener(view -> showAlphabetDialog(view));
        findViewById(R.id.btnOneThreeChar).setOnClickListener(view -> showNumCharDialog(view));
        findViewById(R.id.btnLearningPlan).setOnClickListener(view -> openLearningPlan(view));
        findViewById(R.id.btnMyFolder).setOnClickListener(view -> openMyFolder(view));

        // The spinner stays visible until WordBook finishes its init and calls refreshScoreView,
        // which hides it and shows the loaded totals.
        ProgressBar progress = findViewById(R.id.progressBar1);
        progress.setVisibility(View.VISIBLE);
        WordBook.getInstance().init(this, () -> MainActivity.this.refreshScoreView());

        synchronized (InAppBilling.class) {
            if (billing == null) {
                // The client is created with two product ids; each purchase result and error is
                // delivered through the listener below.
                billing = InAppBilling.getInstance(MainActivity.this,
                        new String[]{"com.belmeza.hide_advertis", "com.belmeza.free_download"}, null,
                        new InAppBilling.PurchaseListener() {
                            // Turns a billing error code into a long toast: codes 1 to 4 have
                            // fixed texts, every other code gets "Billing Error.", and a non-empty
                            // message is added on a new line.
                            private void showBillingError(int errorCode, String message) {
                                StringBuilder stringBuilder = new StringBuilder();
                                switch (errorCode) {
                                    case 1: {
                                        stringBuilder.append("Billing is canceled!");
                                        break;
                                    }
                                    case 2: {
                                        stringBuilder.append("Public key signature doesn't match!");
                                        break;
                                    }
                                    case 3: {
                                        stringBuilder.append("Billing is not supported.");
                                        break;
                                    }
                                    case 4: {
                                        stringBuilder.append("The item is not available.");
                                        break;
                                    }
                                    default: {
                                        stringBuilder.append("Billing Error.");
                                    }
                                }
                                // Every switch branch appends text, so this check is always true
                                // and the toast is always shown.
                                if (stringBuilder.length() > 0) {
                                    if ((message != null) && (!message.isEmpty()))
                                        stringBuilder.append('\n').append(message);
                                    Toast toast = Toast.makeText(MainActivity.this, stringBuilder, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                // The toast is posted with runOnUiThread so it is shown on the UI
                                // thread whichever thread reports the error.
                                MainActivity.this.runOnUiThread(() -> showBillingError(errorCode, message));
                            }

                            @Override
                            public void onSkuPurchased(String sku) {
                                try {
                                    if ("com.belmeza.hide_advertis".equals(sku)) {
                                        AppUtil.setPrimaryMode(getApplicationContext(), true);
                                    } else if ("com.belmeza.free_download".equals(sku)) {
                                        AppUtil.setSecondaryMode(getApplicationContext(), true);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
            }
        }
        // onInit is called once the engine is ready and decides whether Japanese speech can be
        // used.
        tts = new TextToSpeech(this, this);

        // Storage permission is requested only below API 33: API 29 to 32 asks for read access,
        // API 23 to 28 asks for write and read, showing the rationale dialog first when the system
        // says one is due; API 22 and lower asks nothing, and any exception is swallowed.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        requestStoragePermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
                } else { // Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setMessage(R.string.request_write_permission)
                                        .setPositiveButton(R.string.ok, (dialogInterface, i) -> onStoragePermissionConfirmed(dialogInterface, i))
                                        .show();
                            } else
                                requestStoragePermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Replacing the field points later score updates at the action bar rather than at the
        // hidden layout view.
        levelView = new TextView(this);
        TypedValue typedValue = new TypedValue();
        // Scales the level icon to the theme's action-bar height: for 56 px, (int)(56 × 0.56)
        // gives 31 px; if the attribute does not resolve, scoreTextSize keeps its previous value,
        // -1 on first use.
        if (getTheme().resolveAttribute (android.R.attr.actionBarSize, typedValue, true)) {
            int actionBarSize = TypedValue.complexToDimensionPixelSize(
                    typedValue.data, getResources().getDisplayMetrics());
            scoreTextSize = (int) (actionBarSize * 0.56);
        }
        AppUtil.loadLevelIcon(getApplicationContext(), WordBook.getInstance().getTotalScore(), scoreTextSize, levelView);
        levelView.setText(AppUtil.getLevelName(this, WordBook.getInstance().getTotalScore()));
        levelView.setTextColor(Color.WHITE);
        levelView.setOnClickListener(levelClickListener);
        levelView.setGravity(Gravity.CENTER_VERTICAL);
        levelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.setting_button_size));
        // Ids 4 and 5 carry the level and score as always-shown action views; the text items below
        // use ids 7, 3, 2, 8, 0 and 1, which are the cases onMenuItemSelected switches on.
        MenuItem item = menu.add(Menu.NONE, 4, Menu.NONE, null);
        item.setActionView(levelView);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        scoreView = new TextView(this);
        scoreView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cash, 0, 0, 0);
        scoreView.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
        scoreView.setTextColor(Color.WHITE);
        scoreView.setOnClickListener(scoreClickListener);
        scoreView.setPadding(3,0,3,0);
        scoreView.setGravity(Gravity.CENTER_VERTICAL);
        scoreView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.setting_button_size));
        item = menu.add(Menu.NONE, 5, Menu.NONE, null);
        item.setActionView(scoreView);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, 7, Menu.NONE, R.string.setting).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // The purchase item is left out once primary mode is on, so a bought ad removal cannot be
        // offered again.
        if (!AppUtil.isPrimaryModeOn(this)) {
            item = menu.add(Menu.NONE, 3, Menu.NONE, R.string.buyAdvertis);
        }
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.set_language);
        menu.add(Menu.NONE, 8, Menu.NONE, R.string.backup_restore);
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.readme);
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.about);
        return true;
    }

    @Override
    public void onDestroy() {
        // Stopping and shutting down releases the speech engine with the activity; the null field
        // makes onInit's null check fail if it runs afterwards.
        if (tts != null) { //動的に追加したテキスト読み上げデータをストップさせる
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) { // 初期化完了時に呼び出される
        // WordSelector.active becomes true only when the engine started and
        // setLanguage(Locale.JAPAN) returns LANG_AVAILABLE or a higher value (country or variant
        // available); missing data, an unsupported language, a null engine or an exception leave
        // it false.
        if (status == TextToSpeech.SUCCESS) {
            try {
                if (tts != null) {
                    int result = tts.setLanguage(Locale.JAPAN);
                    WordSelector.getInstance().active = (result >= TextToSpeech.LANG_AVAILABLE);
                    return;
                }
            } catch (Exception e) {
            }
        }
        WordSelector.getInstance().active = false;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Intent intent;
        // Ids 4 and 5 are not cases here because their action views handle taps with their own
        // listeners; they and any unknown id go to super.
        switch (item.getItemId()) {
            case 0: {
                // Read-me item: opens the web page screen with "read_me" as its search key.
                intent = new Intent(this, to_web_activity.class);
                Bundle data = new Bundle();
                data.putString("searchkey", "read_me");
                intent.putExtras(data);
                startActivity(intent);
                return true;
            }
            case 1: {
                AppUtil.showAboutDialog(this);
                return true;
            }
            case 2: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.set_language);
                builder.setIcon(R.drawable.language);
                builder.setItems(R.array.language_array, (dialog, which) -> onLanguageSelected(dialog, which));
                builder.show();
                return true;
            }
            case 3: {
                // Starts the ad-hiding purchase only when billing exists and is connected;
                // otherwise a toast says billing is not ready, and a launch exception is only
                // printed.
                if ((this.billing != null) && this.billing.isConnected()) {
                    try {
                        this.billing.launchPurchaseFlow(this, "com.belmeza.hide_advertis");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else
                    AppUtil.showToastText(this, "Billing not initialized.");
                return true;
            }
            case 7:
                startActivity(new Intent(this, SettingActivity.class));
                return true;
            case 8: {
                // Offers backup or restore; each choice opens a system document picker whose
                // result returns through onActivityResult.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.backup_restore)
                        .setMessage(R.string.backup_restore_info)
                        .setPositiveButton(R.string.backup_name, (dialog, which) -> onBackupChosen(dialog, which))
                        .setNegativeButton(R.string.restore_name, (dialog, which) -> onRestoreChosen(dialog, which))
                        .setNeutralButton(R.string.cancel, (dialog, which) -> cancelBackupDialog(dialog, which))
                        .show();
                return true;
            }
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 4334 from requestStoragePermissions is handled: a granted first permission
        // recreates the activity, while a refusal or an empty result offers to ask again with the
        // same permissions or to close the screen.
        if (requestCode == 4334) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                this.recreate();
            } else {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(R.string.request2_write_permission)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> onPermissionRetry(permissions, dialog, which))
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> onPermissionDenied(dialog, which))
                        .show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes display-dependent state on every return: stores the display height in
        // AppUtil.defaultWidth, redraws the background, measures the default font size once,
        // enables the buttons and updates the totals; any exception silently stops the rest of the
        // refresh.
        try {
            DisplayMetrics size = new DisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();
            display.getMetrics(size);
            AppUtil.defaultWidth = size.heightPixels;

            SharedPreferences preferences = AppUtil.getPrefs(this);
            int backId = preferences.getInt("background_style", 0);
            // A changed style or a set AppUtil.initialized redraws the background; the flag is
            // cleared here so the next resume skips the redraw when nothing changed.
            if ((backgroundStyle != backId) || AppUtil.initialized) {
                AppUtil.initialized = false;
                backgroundStyle = backId;
                View background = this.findViewById(R.id.maincontainer);
                AppUtil.applyRandomBackground(this, background, new int[]{R.drawable.def_bg4, R.drawable.def_bg6}, size.widthPixels, size.heightPixels);
            }
            // 16 serves as the not-yet-measured value: the sample view is measured at the shorter
            // screen side and scaled so 27 units fill it, for example 1080 px over a measured 540
            // px gives 54; if measuring fails, 1080 / 21 gives 51.
            if (AppUtil.defaultFontSize == 16) {
                int width = Math.min(size.widthPixels, size.heightPixels);
                try {
                    TextView demo = findViewById(R.id.tvEvaluateSize);
                    demo.measure(width, width);
                    AppUtil.defaultFontSize = (int) (width * 27.0f / demo.getMeasuredWidth());
                } catch (Exception e) {
                    AppUtil.defaultFontSize = (int) (width / 21.0f);
                }
            }
            // Buttons disable themselves when tapped; enabling all of them here makes them usable
            // again once the opened screen returns. A button missing from the layout yields null,
            // and the caught exception skips it.
            int[] btnIds = {R.id.btnMyClassify, R.id.btnMainPage, R.id.btnMyDrive, R.id.btnTranslate, R.id.btnCollectPage,
                    R.id.btnAlphabet, R.id.btnWrongRec, R.id.btnLearningPlan, R.id.btnMyFolder,
                    R.id.btnSysClassify, R.id.btnTesting, R.id.btnOneThreeChar};
            for (int id : btnIds)
                try {
                    findViewById(id).setEnabled(true);
                } catch (Exception e) {
                }
            AppUtil.applyTypefaceToIds(this, true, btnIds);
            AppUtil.applyTypefaceToViews(this, true, levelView, scoreView);

            // With a total of zero the views keep the text they already show.
            if (WordBook.getInstance().getTotalScore() != 0) {
                if (scoreView != null)
                    scoreView.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
                if (levelView != null) {
                    levelView.setText(AppUtil.getLevelName(this, WordBook.getInstance().getTotalScore()));
                    // The icon is reloaded only after onCreateOptionsMenu has measured the action
                    // bar.
                    if (scoreTextSize != -1)
                        AppUtil.loadLevelIcon(getApplicationContext(), WordBook.getInstance().getTotalScore(), scoreTextSize, levelView);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        // Screens whose size class is above SIZE_LARGE get the special path; all others open the
        // menu unchanged.
        if ( (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >
                Configuration.SCREENLAYOUT_SIZE_LARGE ) {
            // Temporarily report a large screen so the overflow menu can be shown
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            // config is the object returned by getResources().getConfiguration(), so the real size
            // is put back right after the call rather than left lowered for the rest of the app.
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    private static void dismissLevelInfoDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void showLevelInfoDialog(View v) {
        // Lists each level name with its score threshold, one per line after the score_describe
        // text; the index into level_name_array is also the level passed to
        // AppUtil.getLevelThreshold.
        if ((this.levelInfoDialog != null) && this.levelInfoDialog.isShowing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.level_name_title);

        String s = getString(R.string.score_describe);
        String[] names = getResources().getStringArray(R.array.level_name_array);
        for (int i = 0; i < names.length; i++) {
            int threshold = AppUtil.getLevelThreshold(i);
            s += (names[i] + getString(R.string.score_beyond) + threshold + "\n");
        }

        builder.setMessage(s);
        builder.setNeutralButton(R.string.ok, (dlg, btn) -> dismissLevelInfoDialog(dlg, btn));
        this.levelInfoDialog = builder.create();
        this.levelInfoDialog.show();
    }

    private static void dismissEverydayDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void dismissFestivalDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onRecoverConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The views are refreshed with the restored total only when WordBook reports a successful
        // restore.
        if (WordBook.getInstance().restoreBackup()) {
            if (scoreView != null)
                scoreView.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
            if (levelView != null)
                levelView.setText(AppUtil.getLevelName(this, WordBook.getInstance().getTotalScore()));
        }
    }

    private static void cancelRecoverDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void dismissFinishLearnDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onMissionSelected(String[] names, long remainingDelay, boolean chinese, DialogInterface dialog, int which) {
        Intent intent;
        // Indexes follow the order built in showMissionDialog: 0 is the daily entry, 1 is the
        // festival entry only when chinese is true, and later entries are finished-learning or
        // recover items, told apart by their text. Claimable entries open mission_activity with
        // start, step and special extras that differ per branch.
        if (which == 0) {
            // The daily entry can be claimed only when its text is mission_geteveryday; the other
            // text means the 24-hour wait is still running, so a countdown dialog replaces the
            // mission screen.
            if (names[which].equals(getString(R.string.mission_geteveryday)))
                intent = new Intent(this, mission_activity.class);
            else {
                dialog.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.mission_expeveryday);
                builder.setIcon(R.drawable.cash);
                // remainingDays holds whole seconds, remainingHours first whole minutes and
                // remainingSeconds the leftover seconds; then remainingDays1 holds hours and
                // remainingHours the leftover minutes. For 3,725,000 ms: 3725 s, 62 min and 5 s,
                // then 1 h and 2 min, shown as "01 hour, 02 min, 05 sec".
                int remainingDays = (int) (remainingDelay / 1000);
                int remainingHours = remainingDays / 60;
                int remainingSeconds = remainingDays % 60;
                int remainingDays1 = remainingHours / 60;
                remainingHours = remainingHours % 60;

                String dateText;
                // Leading parts that are zero are dropped: 125 seconds shows "02 min, 05 sec" and
                // 5 seconds shows "05 sec".
                if (remainingDays1 > 0)
                    dateText = String.format(Locale.US, "%02d hour, %02d min, %02d sec", remainingDays1, remainingHours, remainingSeconds);
                else {
                    if (remainingHours > 0)
                        dateText = String.format(Locale.US, "%02d min, %02d sec", remainingHours, remainingSeconds);
                    else
                        dateText = String.format(Locale.US, "%02d sec", remainingSeconds);
                }

                builder.setMessage(getString(R.string.mission_expeveryday_describe) + dateText + getString(R.string.mission_webscore_describe1) + WordBook.getInstance().maxScore + getString(R.string.mission_webscore_describe2));
                builder.setNeutralButton(R.string.ok, (dlg, btn) -> dismissEverydayDialog(dlg, btn));
                builder.show();
                return;
            }
            intent.putExtra("title", names[which]);
            intent.putExtra("startval", 8);
            intent.putExtra("step", 1);
            intent.putExtra("special1", 100);
            intent.putExtra("special2", 300);
        } else if (chinese && (which == 1)) {
            // Joins the text after the first '=' of each festival entry with commas; entries
            // without '=' add nothing.
            if (names[which].equals(getString(R.string.mission_festivalday))) {
                dialog.cancel();
                String description = null;
                String[] festivals = getResources().getStringArray(R.array.mission_festival_array);
                for (String s : festivals) {
                    int index = s.indexOf('=');
                    if (index != -1) {
                        if (description == null)
                            description = s.substring(index + 1);
                        else
                            description += ("," + s.substring(index + 1));
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.mission_festivalday);
                builder.setIcon(R.drawable.cash);
                builder.setMessage(getString(R.string.mission_festivalday_describe) + "{" + description + "}" + getString(R.string.mission_webscore_describe1) + WordBook.getInstance().maxScore + getString(R.string.mission_webscore_describe2));
                builder.setNeutralButton(R.string.ok, (dlg, btn) -> dismissFestivalDialog(dlg, btn));
                builder.show();
                return;
            }
            // A second item whose text is not mission_festivalday opens the mission screen with
            // the second set of values.
            intent = new Intent(this, mission_activity.class);
            intent.putExtra("title", names[which]);
            intent.putExtra("startval", 16);
            intent.putExtra("step", 2);
            intent.putExtra("special1", 200);
            intent.putExtra("special2", 400);
        } else {
            // Reads the backup again, this time filling scores; nothing is shown when that read
            // fails. The date splits scores[4] by decimal digits: 1234567 shows as "123/45/67".
            if (names[which].equals(getString(R.string.recoverscore))) {
                dialog.dismiss();
                int[] scores = new int[] { 0, 0, 0, 0, 0 };
                if (WordBook.getInstance().readScoreBackup(true, true, scores)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.recoverscore);
                    String dateText = String.format(Locale.getDefault(), "%d/%d/%d",
                            scores[4] / 10000 % 10000, scores[4] / 100 % 100, scores[4] % 100);
                    builder.setMessage(String.format(getString(R.string.recovermessage), dateText, scores[1], scores[2], scores[3]));
                    builder.setPositiveButton(R.string.ok, (dlg, btn) -> onRecoverConfirmed(dlg, btn));
                    builder.setNegativeButton(R.string.cancel, (dlg, btn) -> cancelRecoverDialog(dlg, btn));
                    builder.show();
                }
                return;
            }
            // Finished-learning missions only get an information dialog and do not open the
            // mission screen.
            if (names[which].equals(getString(R.string.mission_finish_learn))) {
                dialog.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.mission_finish_learn);
                builder.setIcon(R.drawable.cash);
                builder.setMessage(R.string.mission_finishlearn_describe);
                builder.setNeutralButton(R.string.ok, (dlg, btn) -> dismissFinishLearnDialog(dlg, btn));
                builder.show();
                return;
            }
            // Any other later entry opens the mission screen with the third set of values.
            intent = new Intent(this, mission_activity.class);
            intent.putExtra("title", names[which]);
            intent.putExtra("startval", 40);
            intent.putExtra("step", 5);
            intent.putExtra("special1", 500);
            intent.putExtra("special2", 1000);
        }
        startActivity(intent);
    }

    private void showMissionDialog(View v) {
        // Builds the list in a fixed order that onMissionSelected relies on: the daily entry, the
        // festival entry when the default language's ISO 639-2 code is "zho", the
        // finished-learning entries, and the recover item when a score backup exists.
        if ((this.missionDialog != null) && this.missionDialog.isShowing())
            return;
        long remainingDelay = 0;
        boolean chinese = false;

        List<String> classify = new ArrayList<>();
        SharedPreferences pref = AppUtil.getPrefs(this);
        if (pref != null) {
            long currentTime = System.currentTimeMillis();
            // The default marks the last claim exactly one day ago, so with no stored time the
            // division gives 1 and the daily reward is claimable. After 23 hours it gives 0,
            // leaving remainingDelay at one hour.
            long lastTime = pref.getLong("mission_everyday", currentTime - 24 * 3600 * 1000);
            if ((currentTime - lastTime) / (24 * 3600 * 1000) >= 1)
                classify.add(getString(R.string.mission_geteveryday));
            else {
                remainingDelay = lastTime + 24 * 3600 * 1000 - currentTime;
                classify.add(getString(R.string.mission_expeveryday));
            }

            chinese = Locale.getDefault().getISO3Language().equals("zho");
            if (chinese)
                classify.add(AppUtil.getFestivalMission(this));

            Set<String> defaultVal = new HashSet<>();
            defaultVal.add(getString(R.string.mission_finish_learn));
            // When nothing is stored, the default set with the single mission_finish_learn entry
            // is used; a HashSet gives no defined order, so these entries can appear in any order.
            Set<String> completed = pref.getStringSet("mission_finish_learn", defaultVal);
            classify.addAll(completed);
        }

        if (WordBook.getInstance().readScoreBackup(false, false, null))
            classify.add(getString(R.string.recoverscore));

        String[] items = classify.toArray(new String[classify.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mission_title);
        builder.setIcon(R.drawable.cash);
        // Copies are needed because remainingDelay and chinese are reassigned above, and a lambda
        // can only capture effectively final variables.
        long delay = remainingDelay;
        boolean legacy = chinese;
        builder.setItems(items, (dialog, which) -> onMissionSelected(items, delay, legacy, dialog, which));
        this.missionDialog = builder.create();
        missionDialog.show();
    }

    private static void cancelProgress(ProgressDialog progress, boolean backupDone) {
        // The backup result is ignored; the dialog closes either way.
        progress.cancel();
    }

    private void onRestoreDone(ProgressDialog progress, boolean restored) {
        // On success the in-memory entries are cleared and the progress saved before recreate
        // rebuilds the screen; a failed restore only closes the dialog.
        if (restored) {
            WordBook.getInstance().clearEntries();
            WordBook.getInstance().saveProgress();
            recreate();
        }
        progress.cancel();
    }

    private void startRestore(Intent data, DialogInterface stateDialog, int dialogID) {
        // The confirmation closes first, then a non-cancelable 0 to 100 dialog follows
        // BackupManager restoring from the picked document.
        stateDialog.dismiss();
        ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle(R.string.restore_name);
        progress.setCancelable(false);
        progress.setIndeterminate(false);
        progress.setMax(100);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.show();
        new BackupManager(this).startRestore(data.getData(), progress, aBoolean -> onRestoreDone(progress, aBoolean));
    }

    private static void cancelRestoreDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void openDictionary(View view) {
        view.setEnabled(false);
        Intent dictionary = new Intent(this, dictionary_activity.class);
        startActivity(dictionary);
    }

    private void openMyDrive(View view) {
        // Needs a network connection; the picker's result returns under 4333. Without a network a
        // centered toast appears and the button stays enabled.
        if (AppUtil.isNetworkConnected(this)) {
            view.setEnabled(false);
            Intent drive = new Intent(this, pickerDriveFile.class);
            startActivityForResult(drive, 4333);
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), this.getString(R.string.NetUnconnect), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    private void onAlphabetSelected(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent;
        // Item 2 opens the SVG drawing screen; every other item opens the HTML page with its title
        // from alphabet_array and its list index as "HtmlInfo".
        if (which == 2)
            intent = new Intent(this, DrawSvgMainActivity.class);
        else {
            intent = new Intent(this, html_activity.class);
            String showTitle = this.getResources().getStringArray(R.array.alphabet_array)[which];
            intent.putExtra("ShowTitle", showTitle);
            intent.putExtra("HtmlInfo", which);
        }
        startActivity(intent);
    }

    private void showAlphabetDialog(View view) {
        if ((this.alphabetDialog != null) && this.alphabetDialog.isShowing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alphabet_page);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setItems(R.array.alphabet_array, (dialog, which) -> onAlphabetSelected(dialog, which));
        this.alphabetDialog = builder.create();
        alphabetDialog.show();
    }

    private void onNumCharSelected(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent explain = new Intent(this, explain_activity.class);
        HashMap<String, String> hash = new HashMap<>();
        hash.put("ItemName", "numChar");
        // ItemInfo is one-based: the first list item sends "1".
        hash.put("ItemInfo", String.valueOf(which + 1));
        explain.putExtra("HashObject", hash);
        startActivity(explain);
    }

    private void showNumCharDialog(View view) {
        if ((this.numCharDialog != null) && this.numCharDialog.isShowing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.oneThree_page);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setItems(R.array.numchar_array, (dialog, which) -> onNumCharSelected(dialog, which));
        this.numCharDialog = builder.create();
        numCharDialog.show();
    }

    private void openLearningPlan(View view) {
        view.setEnabled(false);
        Intent learningPlan = new Intent(this, studyplan_activity.class);
        startActivity(learningPlan);
    }

    private void openMyFolder(View view) {
        // Needs mounted external storage; when no stored folder file exists yet, the defaults are
        // imported before the folder screen opens.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            view.setEnabled(false);
            FolderStore folderStore = new FolderStore();
            if (!folderStore.hasStoredFile())
                folderStore.importDefaults(this);
            Intent myfolder = new Intent(this, myfolder_activity.class);
            myfolder.putExtra("folder", "myfolder");
            myfolder.putExtra("wordfolder", false);
            myfolder.putExtra("title", this.getString(R.string.my_folder));
            startActivity(myfolder);
        } else {
            Toast.makeText(this.getApplicationContext(), R.string.no_sd_card, Toast.LENGTH_SHORT).show();
        }
    }

    private void refreshScoreView() {
        // Called back from WordBook.init: hides the loading spinner, then shows the loaded total
        // and level in whichever views the fields hold.
        findViewById(R.id.progressBar1).setVisibility(View.GONE);
        if (scoreView != null)
            scoreView.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
        if (levelView != null) {
            levelView.setText(AppUtil.getLevelName(this, WordBook.getInstance().getTotalScore()));
            if (scoreTextSize != -1)
                AppUtil.loadLevelIcon(getApplicationContext(), WordBook.getInstance().getTotalScore(), scoreTextSize, levelView);
        }
    }

    private void onStoragePermissionConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Accepting the rationale asks for both storage permissions at once, same as the path
        // without a rationale.
        requestStoragePermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE });
    }

    private void openTranslate(View view) {
        if (AppUtil.isNetworkConnected(this)) {
            view.setEnabled(false);
            Intent translate = new Intent(this, translate_activity.class);
            startActivity(translate);
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), this.getString(R.string.NetUnconnect), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    private void onLevelSelected(DialogInterface dialog, int which) {
        // Shows the loading dialog and hands the chosen index to LevelExplainThread, which
        // dismisses it and opens the explanation page once loading ends.
        progressDialog = ProgressDialog.show(MainActivity.this, null, getString(R.string.load_data));
        new LevelExplainThread(this, which).start();
    }

    private void showClassifyDialog(View view) {
        if ((this.classifyDialog != null) && this.classifyDialog.isShowing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.japan_classify);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setItems(R.array.japan_array, (dialog, which) -> onLevelSelected(dialog, which));
        this.classifyDialog = builder.create();
        classifyDialog.show();
    }

    private void openMyClassify(View view) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            view.setEnabled(false);
            ClassifyManager classifyManager = new ClassifyManager();
            // The old list is migrated only when no classify file exists yet and
            // "user_classify.rc" is present in the base directory.
            if (!classifyManager.hasClassifyFile()) {
                String dirPath = AppUtil.initBaseDir(this, true);
                File file;
                if ((dirPath != null) && ((file = new File(dirPath, "user_classify.rc")) != null) && file.exists())
                    classifyManager.migrateLegacyList();
            }
            Intent myclassify = new Intent(this, myfolder_activity.class);
            myclassify.putExtra("folder", "user_classify");
            myclassify.putExtra("wordfolder", true);
            myclassify.putExtra("title", this.getString(R.string.myclassify));
            startActivity(myclassify);
        } else {
            Toast.makeText(this.getApplicationContext(), R.string.no_sd_card, Toast.LENGTH_SHORT).show();
        }
    }

    private void openCollectPage(View view) {
        view.setEnabled(false);
        Intent explain = new Intent(this, explain_activity.class);
        HashMap<String, String> hash = new HashMap<>();
        hash.put("ItemName", "Mark_Only");
        explain.putExtra("HashObject", hash);
        startActivity(explain);
    }

    private void onTestingSelected(View view, DialogInterface dialog, int which) {
        // Same pattern as the level list: TestStartThread gets the index and the tapped button,
        // which later anchors the test-method popup.
        progressDialog = ProgressDialog.show(MainActivity.this, null, getString(R.string.load_data));
        new TestStartThread(this, which, view).start();
    }

    private void showTestingDialog(View view) {
        if ((this.testingDialog != null) && this.testingDialog.isShowing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.testing);
        builder.setIcon(R.drawable.testing);
        builder.setItems(R.array.testing_array, (dialog, which) -> onTestingSelected(view, dialog, which));
        this.testingDialog = builder.create();
        testingDialog.show();
    }

    private void openWrongRecPage(View view) {
        view.setEnabled(false);
        Intent explain = new Intent(this, explain_activity.class);
        HashMap<String, String> hash = new HashMap<>();
        hash.put("ItemName", "WrongRecAnswer");
        explain.putExtra("HashObject", hash);
        startActivity(explain);
    }

    private void onLanguageSelected(DialogInterface dialog, int which) {
        dialog.dismiss();
        SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
        // Stores the chosen list index under "UseLanguage", puts the locale captured in onCreate
        // back into the resources, clears AppUtil.appLocale and resets WordBook; recreate then
        // runs onCreate again, which calls AppUtil.applySavedLocale with the new choice stored.
        editor.putInt("UseLanguage", which);
        editor.apply();

        Resources resource = getResources();
        Configuration config = resource.getConfiguration();
        Locale.setDefault(config.locale = language);
        resource.updateConfiguration(config, resource.getDisplayMetrics());
        AppUtil.appLocale = null;

        WordBook.getInstance().reset(this, true);
        this.recreate();
    }

    private void onBackupChosen(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // Filter to only show results that can be "opened"
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Filter to show only zip files
        intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip"));
        // The suggested name contains "-backup-" and ends in ".zip", which is what
        // onActivityResult checks before offering a restore.
        @SuppressLint("SimpleDateFormat") String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // Suggested name of the backup file
        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name) + "-backup-" + date + ".zip");
        startActivityForResult(intent, 4410);
    }

    private void onRestoreChosen(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Filter to only show results that can be "opened"
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Filter to show only zip files
        intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip"));
        startActivityForResult(intent, 4411);
    }

    private static void cancelBackupDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void onPermissionRetry(String[] permissions, DialogInterface dialog, int which) {
        dialog.dismiss();
        // Asks again with the same permissions, which leads back to onRequestPermissionsResult.
        requestStoragePermissions(permissions);
    }

    private void onPermissionDenied(DialogInterface dialog, int which) {
        dialog.cancel();
        // Refusing the retry closes the home screen.
        finish();
    }

    protected void requestStoragePermissions(String[] permissions) {
        // Runtime permissions exist from API 23; below that nothing is requested. 4334 is the code
        // onRequestPermissionsResult checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ActivityCompat.requestPermissions(this, permissions, 4334);
    }
}
