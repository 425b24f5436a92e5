/*
 * Static helpers that the app's screens call for storage paths, shared preferences, level icons,
 * dialogs and toasts, text cleanup, locale switching and mail or share intents. Several methods
 * share mutable static state. baseDir feeds every directory getter called without a Context. The
 * cached star modes decide getStarCount and, through it, the star masks. The typeface, translation
 * map, icon name and toast are each created once and reused. initBaseDir must run with a Context
 * before context-less path lookups return anything, and isPrimaryModeOn, isSecondaryModeOn or a
 * setter must run before getStarCount reflects stored settings.
 */
package app.speech;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.belmeza.R;
import com.belrevel.StarFilterPopup;
import com.belrevel.StarSwatchView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.data.WordSelector;
import app.popup.ValueSelector;

import rating.RateReminder;

// Static utility class for app-wide helpers
public abstract class AppUtil {
    // App constants
    public static boolean initialized;
    public static int defaultWidth = 480;
    public static int defaultFontSize = 16;
    /**
     * Number of items for the next test; chooseTestCount overwrites it just before calling its
     * callback, so readers should consult it only after that callback.
     */
    public static int testCount = 10;
    /**
     * Nineteen colors that getDimmedPaletteColor indexes modulo their count; when either star mode
     * is 99, getStarCount returns this length instead of 6, so adding or removing an entry changes
     * how many star bits the masks use.
     */
    public static int[] colorPalette = new int[]{16711422, 15335424, 15492608, 15724288, 55808, 234, 8388847,
            16419971, 16623920, 15990655, 8780381, 6908410, 16744703, 15663200, 8388608, 10131995, 32768, 33023,
            16711935};

    /**
     * Root storage path, set only by initBaseDir; the directory getters and replaceRootPath fall
     * back to it when no Context is given, and while it is null they return null or leave paths
     * unchanged.
     */
    static private String baseDir = null;

    /**
     * Built on the first translateTenses call from the resource array and never rebuilt, so a
     * later locale change keeps the first map.
     */
    static Map<String, String> translationMap = null;


    /**
     * Computed once at class initialization, while both star mode fields are still 0, so
     * getStarCount gives 6 and this is (1 << 6) - 1 = 63; unlike readStarMask, it does not follow
     * later mode changes.
     */
    public static final int starMask = (1 << getStarCount()) - 1;

    /**
     * Name of the icon file last extracted from icon.zip, so loadLevelIcon skips unzipping again
     * while the level stays the same within this process.
     */
    static String cachedIconName = null;

    // Globals
    static Typeface customTypeface = null;
    /**
     * Color chosen in the picker dialog; showColorPicker seeds it, the picker listener updates it
     * and onColorOk hands it to the callback.
     */
    static int selectedColor;
    /**
     * Toast currently shown, kept so that the next toast can cancel it and only one is on screen
     * at a time.
     */
    static private Toast currentToast = null;
    /**
     * Locale forced onto activities; null means follow the system, and applySavedLocale fills it
     * from the UseLanguage preference.
     */
    public static Locale appLocale = null;
    /**
     * Cached star mode values: 0 means not yet read from preferences, 99 means the mode is on, and
     * 2 or 3 are the off values that the setters write.
     */
    static private int primaryStarMode = 0, secondaryStarMode = 0;
    /**
     * While true, setPrimaryMode and setSecondaryMode return without touching the cache or the
     * preferences.
     */
    static private boolean settingsLocked = false;

    /**
     * Returns the external cache directory when external storage is mounted and the internal one
     * otherwise; any exception gives null, and getExternalCacheDir itself can also return null.
     */
    @Nullable
    public static File getCacheDirectory(Context context) {
        // Get the external app cache directory, or the internal one when no storage is mounted.
        File mCacheDir;
        try {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                mCacheDir = context.getExternalCacheDir();
            } else {
                mCacheDir = context.getCacheDir();
            }
        } catch (Exception e) {
            return null;
        }
        return mCacheDir;
    }

    /**
     * Splits text on commas and replaces each piece that is a key in translationMap, keeping
     * unknown pieces and the commas; with the entry "past=P", "past,now" becomes "P,now". Text
     * that is null, empty or whose first character lies outside the 'A'..'z' range is returned
     * unchanged.
     */
    public static String translateTenses(final Context context, String text) {
        // only translate text that starts with a Latin letter
        if (text == null || text.length() == 0 ||
                (text.charAt(0) >= 'A' && 'z' >= text.charAt(0)) == false)
            return text;

        String translated = "";
        // The map is filled from entries of the form key=value, split at the first '=', so a value
        // may itself contain '='.
        if (translationMap == null) {
            translationMap = new HashMap<String, String>();
            final String[] tensesArray = context.getResources().getStringArray(R.array.translate_tense_array);
            for (String tense : tensesArray) {
                final int i = tense.indexOf('=');
                // Entries without '=' are skipped rather than mapped.
                if (i == -1) continue;
                final String key = tense.substring(0, i);
                final String value = tense.substring(i + 1);
                translationMap.put(key, value);
            }
        }

        // A resource array with no valid entries leaves the map empty, and the text is returned
        // before any splitting.
        if (translationMap.size() == 0)
            return text;

        // Each pass cuts the piece before the first comma off text, so the loop ends when only the
        // last piece remains, which is handled after it; an empty piece between two commas stays
        // empty.
        int k = text.indexOf(',');
        while (k != -1) {
            final String tense = text.substring(0, k);
            text = text.substring(k + 1);
            if (translationMap.containsKey(tense))
                translated += translationMap.get(tense);
            else
                translated += tense;
            translated += ",";
            k = text.indexOf(',');
        }

        // append the last element
        if (translationMap.containsKey(text))
            translated += translationMap.get(text);
        else
            translated += text;
        return translated;
    }

    /**
     * Opens the app's store listing, using the market: scheme when isMarketAvailable finds a
     * handler and the web address otherwise, so that a browser can take it.
     */
    public static void openStorePage(final Context context) {
        Uri uri = Uri.parse(isMarketAvailable(context) ?
                "market://details?id=com.belmeza" :
                "https://play.google.com/store/apps/details?id=com.belmeza");

        Intent storeIntent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is set because context may be a non-activity Context, and starting an activity
        // from one requires that flag.
        storeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(storeIntent);
    }
    // file save path
    @Nullable
    public static String getUserClassifyDir(final Context context, final boolean bCreate) {
        // With a Context the folder is resolved, and created when asked, by getStorageDir; without
        // one the name is only joined onto baseDir, not checked or created, and bCreate is
        // ignored. The font, grammar, icon, notes and webdict getters follow the same rule.
        return context != null ?
                getStorageDir(context, "user_classify", bCreate) :
                baseDir != null ? baseDir + File.separator + "user_classify" : null;
    }

    @Nullable
    public static String getFontDir(final Context context, final boolean bCreate) {
        return context != null ?
                getStorageDir(context, "font", bCreate) :
                baseDir != null ? baseDir + File.separator + "font" : null;
    }

    @Nullable
    public static String getGrammarDir(final Context context, final boolean bCreate) {
        return context != null ?
                getStorageDir(context, "grammar", bCreate) :
                baseDir != null ? baseDir + File.separator + "grammar" : null;
    }

    @Nullable
    public static String getIconDir(final Context context, final boolean bCreate) {
        return context != null ?
                getStorageDir(context, "icon", bCreate) :
                baseDir != null ? baseDir + File.separator + "icon" : null;
    }

    @Nullable
    public static String getNotesDir(final Context context, final boolean bCreate) {
        return context != null ?
                getStorageDir(context, "notes", bCreate) :
                baseDir != null ? baseDir + File.separator + "notes" : null;
    }

    /**
     * Resolves the storage root with no subfolder and stores it in baseDir; with a null context
     * baseDir stays as it was and is returned.
     */
    @Nullable
    public static String initBaseDir(final Context context, final boolean bCreate) {
        if (context != null)
            baseDir = getStorageDir(context, null, bCreate);
        return baseDir;
    }

    /**
     * Returns the absolute path of a storage folder, or null when external storage is not mounted,
     * when the folder is missing and bCreate is false, when mkdirs fails, or on any exception.
     */
    @Nullable
    public static String getStorageDir(final Context context, final String subPath, final boolean bCreate) {
        try {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                String sdcardPath = "";
                // From Android Q the app-specific external files directory is used, with subPath
                // as a child folder; getExternalFilesDir can return null, in which case getPath
                // throws and the catch returns null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    sdcardPath = context.getExternalFilesDir(subPath).getPath();
                else {
                    // Before Q the folder jap_memo.rc at the external storage root is used, with
                    // subPath appended as a child; replaceRootPath relies on this folder name.
                    sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                            File.separator + "jap_memo.rc";
                    if (subPath != null) sdcardPath += File.separator + subPath;
                }
                File dir = new File(sdcardPath);
                if (dir.exists() == false) {
                    if (bCreate == false) return null;
                    if (dir.mkdirs() == false) return null;
                }
                return dir.getAbsolutePath();
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Nullable
    public static String getWebDictDir(final Context context, final boolean bCreate) {
        return context != null ?
                getStorageDir(context, "webdict", bCreate) :
                baseDir != null ? baseDir + File.separator + "webdict" : null;
    }

    /**
     * Editor on the same private preferences file as getPrefs; callers must apply or commit it for
     * changes to persist.
     */
    public static SharedPreferences.Editor getPrefsEditor(@NonNull Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.edit();
    }

    /**
     * Converts 32 dp to pixels with the screen density, so density 2.0 gives 64; 36 is returned
     * when no WindowManager is available.
     */
    public static int getDefaultIconSize(@NonNull final Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
            return (int) (metrics.density * 32.0);
        }
        return 36;
    }

    /**
     * Shows the icon for the level reached with marks as the left compound drawable of view. An
     * icon file already in the icon folder is loaded directly; otherwise other icon files are
     * cleared, the matching entry of icon.zip is extracted and copied to current_level.png_, and a
     * load is started. Does nothing without mounted external storage, swallows all failures, and
     * treats defaultSize -1 as getDefaultIconSize.
     */
    public static void loadLevelIcon(final Context context, final int marks, final int defaultSize, final TextView view) {
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) return;
        final int levelIndex = getLevelIndex(marks);
        // Indexes 0 to 2 share "01" and higher ones are zero-padded to two digits, so index 7
        // looks for icon07._png and for zip entries starting with "07".
        final String level = levelIndex > 2 ?
                String.format(Locale.getDefault(), "%02d", levelIndex) : "01";
        try {
            String dirPath = getIconDir(context, true);
            File iconFile = new File(dirPath, "icon" + level + "._png");
            if (iconFile.exists()) {
                final int size = defaultSize == -1 ? AppUtil.getDefaultIconSize(context) : defaultSize;
                if (size <= 0 || view == null) return;
                // Glide hands the decoded drawable to this target, which sets it as the left
                // drawable; when the request is cleared the placeholder drawable is put back in
                // its place.
                CustomTarget fileTarget = new CustomTarget(size, size) {
                    @Override
                    public void onResourceReady(Object resource, Transition transition) {
                        applyDrawable((Drawable) resource, transition);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        view.setCompoundDrawablesWithIntrinsicBounds(placeholder, null, null, null);
                    }

                    public void applyDrawable(Drawable resource, Transition transition) {
                        view.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null);
                    }
                };
                // star1 is shown while loading and again if loading fails.
                Glide.with(view.getContext()).load(iconFile).placeholder(R.drawable.star1).error(R.drawable.star1).into(fileTarget);
            } else {
                // delete the other icon file in the directory
                try {
                    // listFiles returns null when the path is not a readable directory; the
                    // exception this causes in the loop is swallowed and the extraction below
                    // still runs.
                    File iDir = new File(dirPath);
                    if (iDir.exists()) {
                        File[] files = iDir.listFiles();
                        for (File file : files) {
                            final String fileName = file.getName();
                            // Removes every file whose name starts with icon and ends with png
                            // except the one wanted now, plus current_level.png.
                            if (fileName.startsWith("icon") && fileName.endsWith("png")) {
                                if (fileName.equals(iconFile.getName()) == false)
                                    file.delete();
                            } else if (fileName.equals("current_level.png"))
                                file.delete();
                        }
                    }
                } catch (Exception e) {
                }
                // extract the level icon from icon.zip into the icon directory
                if (cachedIconName == null || iconFile.getName().equals(cachedIconName) == false) {
                    // getIconDir with a null context uses baseDir, so extraction needs initBaseDir
                    // to have run; without it the method returns here.
                    String iDirPath = getIconDir(null, true);
                    if (iDirPath == null) return;
                    File externalDir = new File(iDirPath);
                    if (externalDir.exists() == false)
                        externalDir.mkdirs();
                    File extractFile = new File(externalDir, iconFile.getName());
                    extractFile.createNewFile();
                    InputStream in = context.getAssets().open("icon.zip");
                    ZipInputStream zip = new ZipInputStream(in);
                    ZipEntry se;
                    // Entries are scanned in order, and the first non-directory entry whose name
                    // starts with the level string is written to extractFile; the zip stream is
                    // then closed and the loop left.
                    while ((se = zip.getNextEntry()) != null) {
                        if (se.isDirectory()) continue;
                        final String fileName = se.getName();
                        if (!fileName.startsWith(level)) continue;
                        OutputStream out = new FileOutputStream(extractFile);
                        try {
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = zip.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }
                        } finally {
                            out.flush();
                            out.close();
                        }
                        // Closing the ZipInputStream also closes the asset stream beneath it.
                        zip.close();
                        break;
                    }
                    in.close();
                    try {
                        // A copy of the extracted icon is kept as current_level.png_; a failed
                        // copy is ignored.
                        File currentIconFile = new File(externalDir, "current_level.png_");
                        FileChannel src = new FileInputStream(extractFile).getChannel();
                        FileChannel dst = new FileOutputStream(currentIconFile).getChannel();
                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();
                    } catch (Exception e) {
                    }
                    // Recorded only after extraction has finished, so an exception above leaves it
                    // unchanged and the next call tries again.
                    cachedIconName = iconFile.getName();
                }
                // When current_level.png_ is absent, nothing is shown.
                File filePath = new File(dirPath, "current_level.png_");
                if (filePath.exists() == false) return;
                final int size = defaultSize == -1 ? AppUtil.getDefaultIconSize(context) : defaultSize;
                if (size <= 0 || view == null) return;
                CustomTarget fileTarget = new CustomTarget(size, size) {
                    @Override
                    public void onResourceReady(Object resource, Transition transition) {
                        applyDrawable((Drawable) resource, transition);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        view.setCompoundDrawablesWithIntrinsicBounds(placeholder, null, null, null);
                    }

                    public void applyDrawable(Drawable resource, Transition transition) {
                        view.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null);
                    }
                };
                Glide.with(view.getContext()).load(iconFile).placeholder(R.drawable.star1).error(R.drawable.star1).into(fileTarget);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Color for a star index: the palette entry at index modulo the palette length is converted to
     * HSV, and for unchecked swatches saturation is scaled by 0.4 and value by 0.8, so 1.0 and 1.0
     * become 0.4 and 0.8. The result always has alpha 0x9f, whatever the palette entry holds.
     */
    static private int getDimmedPaletteColor(int index, boolean isFace) {
        final float[] hsv = new float[3];
        Color.colorToHSV(colorPalette[index % colorPalette.length], hsv);
        if (isFace == false) {
            hsv[1] *= 0.4f;
            hsv[2] *= 0.8f;
        }
        return Color.HSVToColor(0x9f, hsv);
    }

    /**
     * Target of the method reference given to the picker listener, keeping selectedColor in step
     * with the wheel.
     */
    static private void setSelectedColor(int color) {
        selectedColor = color;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // These functions are used for settings
    static public SharedPreferences getPrefs(Context context) {
        // Every setting this class reads or writes, including the star modes, UseLanguage, the
        // font and the background, lives in this one private preferences file.
        return context.getSharedPreferences("japanmemo", Context.MODE_PRIVATE);
    }

    /**
     * 6 stars normally, or the palette length of 19 when either cached mode is 99. Only the cached
     * fields are read, so until isPrimaryModeOn, isSecondaryModeOn or a setter has run this
     * returns 6 whatever is stored.
     */
    static public int getStarCount() {
        return primaryStarMode == 99 || secondaryStarMode == 99 ?
                colorPalette.length : 6;
    }

    /**
     * UseLanguage 0 means automatic, and the system locale is then mapped to 1 for zh-CN, 4 for
     * zh-HK, 2 for other Chinese and 3 for anything else. A stored nonzero value is returned as
     * is, and the derived value is not saved.
     */
    static public int getUseLanguage(Context context) {
        int useLanguage = getPrefs(context).getInt("UseLanguage", 0);
        if (useLanguage == 0) {
            useLanguage = 3;
            Configuration config = context.getResources().getConfiguration();
            Locale locale = config.locale;
            if (locale.getLanguage().equals("zh")) {
                if (locale.getCountry().equals("CN"))
                    useLanguage = 1;
                else if (locale.getCountry().equals("HK"))
                    useLanguage = 4;
                else
                    useLanguage = 2;
            }
        }
        return useLanguage;
    }

    /**
     * Reads the mode from preferences only while the cache is 0, with 2 as default, and keeps it;
     * true only for 99.
     */
    static public boolean isPrimaryModeOn(Context context) {
        if (primaryStarMode == 0) {
            final SharedPreferences prefs = getPrefs(context);
            primaryStarMode = prefs.getInt("sitrverda", 2);
        }
        return primaryStarMode == 99;
    }

    /**
     * Same lazy read as isPrimaryModeOn, with its own key and a default of 3.
     */
    public static boolean isSecondaryModeOn(Context context) {
        if (secondaryStarMode == 0) {
            final SharedPreferences prefs = getPrefs(context);
            secondaryStarMode = prefs.getInt("daolnwodeerf", 3);
        }
        return secondaryStarMode == 99;
    }

    /**
     * Asks the package manager for activities that resolve a market: search URI; true when any
     * resolving package name contains "android".
     */
    static public boolean isMarketAvailable(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=dummy"));
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        ComponentName cn = null;
        for (ResolveInfo info : list) {
            ActivityInfo ai = info.activityInfo;
            final String packageName = ai.applicationInfo.packageName;
            // The first matching package ends the scan; the ComponentName only serves as the found
            // flag.
            if (packageName.contains("android")) {
                cn = new ComponentName(packageName, ai.name);
                break;
            }
        }
        return cn != null;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Interface help functions
    public interface ColorSelectCallback {
        void onColorSelected(int color);
    }

    /**
     * Dismisses first, then reports the last color the picker delivered.
     */
    static private void onColorOk(Dialog dialog, ColorSelectCallback callback, View v) {
        dialog.dismiss();
        callback.onColorSelected(AppUtil.selectedColor);
    }

    static private void onColorCancel(Dialog dialog, View v) {
        dialog.cancel();
    }

    /**
     * clearFocus makes NumberPicker commit a value typed into its text field before getValue reads
     * it; with a null callback the dialog just closes.
     */
    static private void onPickerOk(NumberPicker nv, IntValueCallback callback, DialogInterface dialog, int which) {
        // ok, return the numbers selected
        nv.clearFocus();
        if (callback != null)
            callback.onValueSelected(nv.getValue());
        dialog.dismiss();
    }

    /**
     * Counterpart of onPickerOk for the ValueSelector that showRangePicker uses with negative
     * ranges.
     */
    static private void onRangeOk(IntValueCallback callback, ValueSelector valueSelector, DialogInterface dialog, int which) {
        if (callback != null)
            callback.onValueSelected(valueSelector.getValue());
        dialog.dismiss();
    }

    static private void onRangeCancel(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    static private void onQuitClicked(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Generic utility functions

    // Strip HTML tags from the string
    static public String stripTags(String string) {
        // Removes everything from each '<' through the next '>', so "a<b>c" gives "ac"; a '<' with
        // no closing '>' drops the rest of the string. Null and strings without '<' are returned
        // as given.
        if (string == null)
            return string;
        if (-1 == string.indexOf('<'))
            return string;
        int l = string.length();
        StringBuilder sb = new StringBuilder(l);
        for (int i = 0; i < l; i++) {
            char ch = string.charAt(i);
            if (ch != '<') {
                sb.append(ch);
            } else {
                // Moving i to the '>' makes the loop's i++ carry on just after it.
                i = string.indexOf('>', i);
                if (i == -1) break;
            }
        }
        return sb.toString();
    }

    /**
     * Text goes through the HTML parser only when it contains a closing tag "</", so "a<br>b" is
     * returned untouched while "<b>x</b> " becomes "x"; the parsed text is trimmed.
     */
    @Nullable
    static public String stripHtmlIfNeeded(String content) {
        if (content == null)
            return null;
        int idx = content.indexOf("</");
        if (idx == -1) return content;
        final String plainText = AppUtil.fromHtmlCompat(content).toString();
        return plainText.trim();
    }

    // Replace '=' and its full-width form with '≈', turn new lines into "<br>", drop control
    // characters, and turn tags that do not start with a lowercase letter or '/' into
    // full-width brackets so they are shown as text
    public static String escapeHtml(String in) {
        StringBuffer out = new StringBuffer();

        for (int i = 0; i < in.length(); i++) {

            if (in.charAt(i) == '=' || in.charAt(i) == '＝') {

                out.append('≈');

                continue;
            } else if (in.charAt(i) == '\n') {

                // The break is emitted before the regex runs, and "<br>" survives it as a tag
                // because it contains lowercase letters.
                out.append("<br>");

                continue;
            } else if (Character.isISOControl(in.charAt(i))) {

                continue;
            }

            out.append(in.charAt(i));

        }

        // Matches tags whose content has no lowercase letter and no '/', so "<N1>" becomes "＜N1＞"
        // while "<b>" and "</b>" stay tags; the lazy *? keeps each match to the nearest closing
        // bracket.
        String reg = "<([^a-z/]*?)>";
        String out_string = out.toString();
        return out_string.replaceAll(reg, "＜$1＞");
    }

    /**
     * Scrolls only when pos lies outside the visible rows; a null list and positions outside
     * 0..count-1 are ignored.
     */
    static public void ensureVisible(final ListView listView, final int pos) {
        if (listView == null) return;
        int count = listView.getCount();
        if (pos < 0 || pos >= count) return;
        // The position of the first visible item in the list, and the last
        int top = listView.getFirstVisiblePosition(), bottom = listView.getLastVisiblePosition();

        // Positions before the first visible row, and those at or beyond the last visible row
        // including that row itself, are moved to with setSelection.
        if (pos < top)
            listView.setSelection(pos);
        else if (pos >= bottom) {
            listView.setSelection(pos);
        }
    }

    /**
     * Shows a dialog with a color wheel and opacity, saturation and value bars; OK reports
     * selectedColor to callback, and Cancel closes without calling it. oldColor is shown in the
     * centre of the wheel for comparison.
     */
    static public void showColorPicker(Context context, int oldColor, ColorSelectCallback callback) {
        final Dialog d = new Dialog(context);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.pickcolor);
        d.findViewById(R.id.btnOK).setOnClickListener(v -> onColorOk(d, callback, v));
        d.findViewById(R.id.btnCancel).setOnClickListener(v -> onColorCancel(d, v));
        ColorPicker picker = (ColorPicker) d.findViewById(R.id.picker);
        OpacityBar opacityBar = (OpacityBar) d.findViewById(R.id.opacitybar);
        SaturationBar saturationBar = (SaturationBar) d.findViewById(R.id.saturationbar);
        ValueBar valueBar = (ValueBar) d.findViewById(R.id.valuebar);
        picker.addOpacityBar(opacityBar);
        picker.addSaturationBar(saturationBar);
        picker.addValueBar(valueBar);
        // Seeding selectedColor with the picker's starting color means OK without touching the
        // wheel reports that color, not one left over from a previous dialog.
        selectedColor = picker.getColor();
        picker.setOldCenterColor(oldColor);
        picker.setOnColorChangedListener(AppUtil::setSelectedColor);
        picker.setShowOldCenterColor(true);
        d.show();
    }

    /**
     * Uses a fixed placement: centred, with yOffset -50 moving the toast up from the centre.
     */
    static public void showToastFromResource(Context context, int strRes) {
        showToastWithOffset(context, context.getString(strRes), -50, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    /**
     * Loads the font whose path is stored under m_fontTypeFace and caches it, so later changes to
     * that preference are seen only after resetTypeface. A missing preference or a file that fails
     * to load leaves it null, and the next call tries again.
     */
    static public Typeface getCustomTypeface(@NonNull Context context) {
        if (AppUtil.customTypeface == null) {
            try {
                final SharedPreferences prefs = getPrefs(context);
                final String fontFile = prefs.getString("m_fontTypeFace", null);
                if (fontFile != null) {
                    File font = new File(fontFile);
                    AppUtil.customTypeface = Typeface.createFromFile(font);
                }
            } catch (Exception e) {
            }
        }
        return AppUtil.customTypeface;
    }

    /**
     * Like showToastFromResource, but with an offset and gravity chosen by the caller.
     */
    static public void showToastResAt(Context context, int strRes, int yOffset, int gravity) {
        showToastWithOffset(context, context.getString(strRes), yOffset, gravity);
    }

    /**
     * Puts appLocale into config and the activity's resources and makes it the JVM default; does
     * nothing while appLocale is null, and failures are ignored.
     */
    static public void applyLocale(Activity activity, Configuration config) {
        if (appLocale == null) return;
        try {
            config.locale = appLocale;
            Locale.setDefault(appLocale);
            Resources res = activity.getResources();
            res.updateConfiguration(config, res.getDisplayMetrics());
        } catch (Exception e) {
        }
    }

    static public void showToastText(Context context, String string) {
        showToastWithOffset(context, string, -50, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    /**
     * Fills appLocale from UseLanguage when it is unset: 1 gives Locale.CHINA, 2 Locale.TAIWAN and
     * any other nonzero value English, while 0 leaves it null so the system locale stays.
     */
    static public void applySavedLocale(@NonNull Activity activity) {
        if (appLocale == null) {
            int language = getPrefs(activity).getInt("UseLanguage", 0);
            if (language != 0)
                appLocale = language == 1 ? Locale.CHINA : language == 2 ?
                        Locale.TAIWAN : Locale.ENGLISH;
        }
        if (appLocale == null)
            return;
        try {
            Resources res = activity.getResources();
            Configuration conf = res.getConfiguration();
            // Compared by reference, so an equal Locale held as a different object still causes an
            // update.
            if (conf.locale != appLocale) {
                Locale.setDefault(appLocale);
                conf.locale = appLocale;
                res.updateConfiguration(conf, res.getDisplayMetrics());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cancels the previous toast before showing the new one so toasts do not queue; if creating or
     * showing fails, the field is cleared so that a later call starts fresh.
     */
    static public void showToastWithOffset(Context context, String string, int yOffset, int gravity) {
        try {
            if (currentToast != null)
                currentToast.cancel();
            currentToast = Toast.makeText(context, string, Toast.LENGTH_SHORT);
            currentToast.setGravity(gravity, 0, yOffset);
            currentToast.show();
        } catch (Exception e) {
            if (currentToast != null)
                currentToast.cancel();
            currentToast = null;
        }
    }


    /**
     * Moves a path that contains jap_memo.rc under baseDir by appending the text after that
     * 11-character name to baseDir, so "/x/jap_memo.rc/font/f" becomes baseDir + "/font/f".
     * Without baseDir, or when the name is absent, the path is returned unchanged.
     */
    static public String replaceRootPath(@NonNull String defaultPath) {
        String retPath = defaultPath;
        if (baseDir != null) {
            int k = defaultPath.indexOf("jap_memo.rc");
            if (k != -1) {
                final String subPath = defaultPath.substring(k + 11);
                retPath = baseDir + subPath;
            }
        }
        return retPath;
    }

    /**
     * Clears the cached font so that the next getCustomTypeface call reads the preference again.
     */
    static public void resetTypeface() {
        customTypeface = null;
    }

    /**
     * Shows a dialog for choosing an int from min to max, starting at curValue and titled like
     * "Range: 1 ~ 50(min)" for suffix "min". OK passes the value to callback and Cancel closes
     * without calling it; the dialog cannot be dismissed any other way.
     */
    static public void showRangePicker(@NonNull Context context, int min, int max, int curValue, String suffix, IntValueCallback callback) {
        RelativeLayout relLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(150, 150);
        RelativeLayout.LayoutParams numPickerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        numPickerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relLayout.setLayoutParams(relParams);

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        DialogInterface.OnClickListener onOK;
        // NumberPicker rejects a negative minimum, so ranges starting below zero use ValueSelector
        // instead.
        if (min >= 0) {
            final NumberPicker nv = new NumberPicker(context);
            nv.setMaxValue(max);
            nv.setMinValue(min);
            nv.setValue(curValue);
            relLayout.addView(nv, numPickerParams);
            onOK = (dialog, which) -> onPickerOk(nv, callback, dialog, which);
        } else {
            final ValueSelector valueSelector = new ValueSelector(context);
            valueSelector.setMinValue(min);
            valueSelector.setMaxValue(max);
            valueSelector.setValue(curValue);
            relLayout.addView(valueSelector, numPickerParams);
            onOK = (dialog, which) -> onRangeOk(callback, valueSelector, dialog, which);
        }
        alert.setPositiveButton(R.string.ok, onOK);
        alert.setTitle("Range: " + min + " ~ " + max + (suffix != null ? "(" + suffix + ")" : ""));
        alert.setView(relLayout);
        alert.setCancelable(false).setNegativeButton(R.string.cancel, AppUtil::onRangeCancel);
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Sets the checked image with the full palette color when bFace is true, or the unchecked
     * image with the dimmed color otherwise; star 0 is shown untinted.
     */
    static public void setStarSwatch(ImageView view, int star, boolean bFace) {
        if (bFace) {
            view.setImageResource(R.drawable.star_check_swatch);
            if (star == 0)
                view.clearColorFilter();
            else
                view.setColorFilter(getDimmedPaletteColor(star, true));
        } else {
            view.setImageResource(R.drawable.star_uncheck_swatch);
            if (star == 0)
                view.clearColorFilter();
            else
                view.setColorFilter(getDimmedPaletteColor(star, false));
        }
        view.setBackgroundResource(R.drawable.iv_bg_oval);
    }

    /**
     * Maps points to a level index from 0 to 29, with each bound exclusive: 99 gives 0, 100 gives
     * 1, 250 gives 2, and 1000000 or more gives 29. Negative points give 0.
     */
    public static int getLevelIndex(int points) {
        return points < 100 ? 0 : points < 250 ? 1 :
                points < 500 ? 2 : points < 1000 ? 3 :
                        points < 1500 ? 4 : points < 2000 ? 5 :
                                points < 3000 ? 6 : points < 4000 ? 7 :
                                        points < 5000 ? 8 : points < 6000 ? 9 :
                                                points < 7000 ? 10 : points < 8000 ? 11 :
                                                        points < 9000 ? 12 : points < 10000 ? 13 :
                                                                points < 12000 ? 14 : points < 15000 ? 15 :
                                                                        points < 20000 ? 16 : points < 25000 ? 17 :
                                                                                points < 30000 ? 18 : points < 40000 ? 19 :
                                                                                        points < 50000 ? 20 : points < 75000 ? 21 :
                                                                                                points < 100000 ? 22 : points < 150000 ? 23 :
                                                                                                        points < 200000 ? 24 : points < 300000 ? 25 :
                                                                                                                points < 500000 ? 26 : points < 750000 ? 27 :
                                                                                                                        points < 1000000 ? 28 : 29
        ;
    }

    /**
     * Points needed for level index level, the inverse of getLevelIndex: getLevelThreshold(2) is
     * 250, the lowest value getLevelIndex maps to 2. Level 0, negatives and anything above 29 give
     * 0.
     */
    public static int getLevelThreshold(int level) {
        return level == 1 ? 100 : level == 2 ? 250 :
                level == 3 ? 500 : level == 4 ? 1000 :
                        level == 5 ? 1500 : level == 6 ? 2000 :
                                level == 7 ? 3000 : level == 8 ? 4000 :
                                        level == 9 ? 5000 : level == 10 ? 6000 :
                                                level == 11 ? 7000 : level == 12 ? 8000 :
                                                        level == 13 ? 9000 : level == 14 ? 10000 :
                                                                level == 15 ? 12000 : level == 16 ? 15000 :
                                                                        level == 17 ? 20000 : level == 18 ? 25000 :
                                                                                level == 19 ? 30000 : level == 20 ? 40000 :
                                                                                        level == 21 ? 50000 : level == 22 ? 75000 :
                                                                                                level == 23 ? 100000 : level == 24 ? 150000 :
                                                                                                        level == 25 ? 200000 : level == 26 ? 300000 :
                                                                                                                level == 27 ? 500000 : level == 28 ? 750000 :
                                                                                                                        level == 29 ? 1000000 : 0;
    }

    public static String getLevelName(Context context, int points) {
        final int levelIndex = getLevelIndex(points);
        String[] levelNames = context.getResources().getStringArray(R.array.level_name_array);
        // Indexes past the end of the name array use its last name, so an array with fewer names
        // than levels still works.
        return levelNames[levelIndex >= levelNames.length ? levelNames.length - 1 : levelIndex];
    }

    /**
     * Decodes the image at pathName, reduced by calculateInSampleSize towards reqWidth by
     * reqHeight; returns null on any failure, running out of memory included.
     */
    static public Bitmap decodeSampledBitmap(String pathName, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating pixels, and
            // calculateInSampleSize needs both.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathName, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(pathName, options);
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // apply the background chosen in the preferences: a random gradient, an image file, or a random default
    static public void applyRandomBackground(Context context, View bkView, @NonNull int[] defaultBackgrounds, int screenWidth, int screenHeight) {
        // background_style 1 builds a random vertical gradient and 2 loads the image stored in
        // m_sBackground, scaled to the screen. Any other value, or an image that cannot be loaded,
        // picks a random resource from defaultBackgrounds. Exceptions are swallowed, leaving the
        // background unchanged.
        try {
            SharedPreferences pref = getPrefs(context);
            final int nIdx = pref.getInt("background_style", 0);
            Drawable drawable = null;
            if (nIdx == 1) {
                // (int)(random * 1024) % n yields 0..n-1, so red lies in 64..127 and the other two
                // channels in 55..254.
                int red = (int) (Math.random() * 1024.0) % 64 + 64;
                int blue = (int) (Math.random() * 1024.0) % 200 + 55;
                int green = (int) (Math.random() * 1024.0) % 200 + 55;
                int c0 = Color.rgb(red, blue, green);
                // The bottom color inverts and dims the top one through (256 - v) * 0.6, so 55
                // becomes 120 and 254 becomes 1, with red fixed at 38.
                blue = (int) ((256 - blue) * 0.6);
                green = (int) ((256 - green) * 0.6);
                red = 38;
                int c1 = Color.rgb(red, green, blue);
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{c0, c1});
                gradientDrawable.setCornerRadius(0f);
                drawable = gradientDrawable;
            } else if (nIdx == 2) {
                final String szFile = pref.getString("m_sBackground", null);
                if (szFile != null && !szFile.equals("")) {
                    File f = new File(szFile);
                    if (f.exists()) {
                        Bitmap bitmap = decodeSampledBitmap(szFile, screenWidth, screenHeight);
                        if (bitmap != null) {
                            Resources resources = context.getResources();
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
                            drawable = bitmapDrawable;
                        }
                    }
                }
            }
            // The fallback index (int)(random * 9) is 0..8 and is then taken modulo the array
            // length; an empty array throws, and the catch swallows it.
            if (drawable != null)
                bkView.setBackground(drawable);
            else
                bkView.setBackgroundResource(defaultBackgrounds[(int) (Math.random() * 9.0) % defaultBackgrounds.length]);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the rounded ratio of raw to requested size on the side with the smaller ratio, or 1
     * when the image already fits. For 3000x2000 against 1080x1920, the height ratio 1.04 rounds
     * to 1 and the width ratio 2.78 to 3, so 1 is used.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = Math.round((float) height / reqHeight);
            final int halfWidth = Math.round((float) width / reqWidth);
            inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
        }

        return inSampleSize;
    }

    /**
     * Opens a StarFilterPopup anchored at anchorView, with 6 as its count argument whatever
     * getStarCount says and with the inverse of bTestMode; the popup reports through listener.
     */
    static public void showStarPopup(Context context, SharedPreferences spf, View anchorView, boolean bTestMode, int nStar, boolean bReverse, StarSwatchView.SwatchListener listener) {
        StarFilterPopup starPopup = new StarFilterPopup(context, spf, 6, nStar, !bTestMode, bReverse);
        starPopup.setListener(listener);
        starPopup.showAnchored(anchorView);
    }

    /**
     * Where a market is available, starts a RateReminder with setMinCount(1), then shows the
     * version and three buttons: storage report, store page (only when online) and cancel. Missing
     * package info shows "version:Unknown".
     */
    static public void showAboutDialog(@NonNull Activity activity) {
        if (AppUtil.isMarketAvailable(activity)) {
            final RateReminder appRate = new RateReminder(activity);
            appRate.setMinCount(1).start();
        }
        String versionName = "";
        try {
            versionName = "version:" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "version:" + "Unknown";
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setMessage(activity.getString(R.string.about_content) + versionName);
        DialogInterface.OnClickListener lk;
        lk = (dialog, which) -> AppUtil.showStorageInfo(activity, dialog, which);
        alertDialog.setPositiveButton(R.string.store_place, lk);
        if (AppUtil.isNetworkConnected(activity))
            alertDialog.setNegativeButton(R.string.updateversion, (dialog, which) -> onUpdateClicked(activity, dialog, which));
        lk = (dialog, which) -> onAboutCancel(dialog, which);
        alertDialog.setNeutralButton(R.string.cancel, lk);
        alertDialog.show();
    }

    /**
     * A null getActiveNetworkInfo means there is no active network, reported as false.
     */
    static public boolean isNetworkConnected(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMgr.getActiveNetworkInfo();
        if (info != null)
            return info.isConnected();
        return false;
    }

    /**
     * Applies the custom font to each TextView id in the activity; in test mode a missing custom
     * font falls back to Typeface.DEFAULT, otherwise nothing changes. An id that is not found, or
     * is not a TextView, fails only for itself.
     */
    public static void applyTypefaceToIds(@NonNull Activity activity, boolean bTest, int[] IDs) {
        final Typeface face = getCustomTypeface(activity.getApplicationContext());
        final Typeface theFace = bTest && face == null ? Typeface.DEFAULT : face;
        if (theFace != null) {
            for (int id : IDs) {
                try {
                    final TextView txt = activity.findViewById(id);
                    txt.setTypeface(theFace);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Same font choice, applied to views passed directly; null entries are skipped.
     */
    public static void applyTypefaceToViews(@NonNull Activity activity, boolean bTest, TextView... views) {
        final Typeface face = getCustomTypeface(activity.getApplicationContext());
        final Typeface theFace = bTest && face == null ? Typeface.DEFAULT : face;
        if (theFace != null) {
            try {
                for (TextView txt : views) {
                    if (txt != null)
                        txt.setTypeface(theFace);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets testCount and calls callback.onComplete, either at once or after the user picks from a
     * list. With no filtered words it shows a no-data toast and never calls back. Test mode uses
     * every filtered word, and when m_bBtnTestCount is set the stored test_count (default 10) is
     * used.
     */
    static public void chooseTestCount(@NonNull Activity activity, boolean bTestMode, TestCountCallback callback) {
        try {
            WordSelector selector = WordSelector.getInstance();
            if (selector.isFilteredEmpty()) {
                AppUtil.showToastFromResource(activity, R.string.no_data);
                return;
            }
            int maxCount = WordSelector.getInstance().getFilteredWords().size();
            if (bTestMode) {
                testCount = maxCount;
                callback.onComplete();
            } else {
                final SharedPreferences spf = getPrefs(activity);
                if (spf.getBoolean("m_bBtnTestCount", false) == true) {
                    testCount = spf.getInt("test_count", 10);
                    callback.onComplete();
                } else {
                    // One choice per ten words, at most nine: 35 words give 34 / 10 + 1 = 4
                    // choices, while 10 words give 1, which skips the dialog and uses 10.
                    int numCases = Math.min(9, (maxCount - 1) / 10 + 1);
                    if (numCases <= 1) {
                        testCount = 10;
                        callback.onComplete();
                        return;
                    }
                    String[] strAry = new String[numCases];
                    Resources res = activity.getResources();
                    // Only the first numCases labels of test_num_array are shown; an array shorter
                    // than numCases makes arraycopy throw, and the catch swallows it.
                    System.arraycopy(res.getStringArray(R.array.test_num_array), 0, strAry, 0, numCases);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.test_items);
                    builder.setIcon(R.drawable.quiz_item1);
                    builder.setItems(strAry, (dialogInterface, i) -> onTestCountSelected(maxCount, callback, dialogInterface, i));
                    builder.show();
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Builds a text report on the external storage state, the write permission, the save folder,
     * and the size and date of the marks and score files and their backups, then shows it with a
     * quit button. The about dialog that opened it is dismissed first.
     */
    static private void showStorageInfo(@NonNull Activity activity, DialogInterface dialog, int id) {
        dialog.dismiss();
        String content = "";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            content = "\nStorage info:";
            content += "\n*.external storage writable";
            boolean bPermitted = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            content += "\n*.permission granted:" + (bPermitted ? "true" : "false");
            // get path
            String dictDir = getStorageDir(activity, null, true);
            if (dictDir != null) {
                content += "\n*.save path:" + dictDir;
                File fMark = new File(dictDir, "marks15.rc");
                if (fMark.exists()) {
                    content += "\n*.mark file:" + fMark.getName() + ", size:" + fMark.length() +
                            ", date:" + DateFormat.getDateInstance().format(new Date(fMark.lastModified()));
                }
                File file_bak = new File(dictDir, "marks15.bak");
                if (file_bak.exists()) {
                    content += "\n*.backup mark file:" + file_bak.getName() + ", size:" + file_bak.length() +
                            ", date:" + DateFormat.getDateInstance().format(new Date(file_bak.lastModified()));
                }
                fMark = new File(dictDir, "test_score_v2.rc");
                if (fMark.exists()) {
                    content += "\n*.score file:" + fMark.getName() + ", size:" + fMark.length() +
                            ", date:" + DateFormat.getDateInstance().format(new Date(fMark.lastModified()));
                }
                file_bak = new File(dictDir, "test_score_v2.bak");
                if (file_bak.exists()) {
                    content += "\n*.backup score file:" + file_bak.getName() + ", size:" + file_bak.length() +
                            ", date:" + DateFormat.getDateInstance().format(new Date(file_bak.lastModified()));
                }
            } else {
                content += "\n*.can not create dictdata_rm";
            }
        } else {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                content = "\nStorage info:";
                content += "\n*.external storage readonly";
            } else {
                content = "\nStorage info:";
                content += "\n*.no external storage";
            }
            File ExFilesPath = activity.getExternalFilesDir(null);
            if (ExFilesPath != null) {
                content += "\n*.external file dir";
                content += "\n*.file dir = " + ExFilesPath.getAbsolutePath();
            } else {
                content += "\n*.no external file dir";
            }
        }
        new AlertDialog.Builder(activity)
                .setMessage(content)
                .setNeutralButton(R.string.quit, (dialog1, id1) -> onQuitClicked(dialog1, id1))
                .show();
    }

    public interface IntValueCallback {
        void onValueSelected(int value);
    }

    static private void onUpdateClicked(Activity activity, DialogInterface dialog, int id) {
        openStorePage(activity);
        dialog.dismiss();
    }

    static private void onAboutCancel(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * The ninth list entry (which 8) means all filtered words, and any other entry n means (n + 1)
     * * 10, so entry 2 gives 30.
     */
    static private void onTestCountSelected(int maxCount, TestCountCallback callback, DialogInterface dialog, int which) {
        dialog.dismiss();
        testCount = which == 8 ? maxCount : (which + 1) * 10;
        callback.onComplete();
    }

    public interface TestCountCallback {
        void onComplete();
    }

    /**
     * Returns today's festival mission text or the generic festival-day text. The generic text is
     * returned while the current year is not after nLast, while the stored mission_everyday time
     * is later than now, or when today's mission_festival_ flag is set. Otherwise each "key=name"
     * entry of mission_festival_array is matched against "C" plus today's month/day or "L" plus
     * the CalendarDate key.
     */
    static public String getFestivalMission(final Context context) {
        final int nLast = 2014;
        // get current date
        Date currentDate = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy", Locale.US);
        String today = formatter1.format(currentDate);
        // The year is formatted with Locale.US so that Integer.valueOf can parse its digits in any
        // device locale.
        if (nLast >= Integer.valueOf(today))
            return context.getResources().getString(R.string.mission_festivalday);
        final SharedPreferences prefs = getPrefs(context);
        // With no stored time the default is now, so the check below lets the search go on.
        Date mission_date = new Date(prefs.getLong("mission_everyday", currentDate.getTime()));
        if (currentDate.getTime() < mission_date.getTime())
            return context.getResources().getString(R.string.mission_festivalday);
        // already satisfied, just return
        formatter1 = new SimpleDateFormat("yyyy_M_d", Locale.US);
        String missionName = formatter1.format(currentDate);
        // Per-day flag, keyed as mission_festival_ plus year_month_day without zero padding.
        if (prefs.getBoolean("mission_festival_" + missionName, false)) {
            return context.getResources().getString(R.string.mission_festivalday);
        }
        SimpleDateFormat formatter = new SimpleDateFormat("M/d", Locale.US);
        String szBuf = "C" + formatter.format(currentDate);
        CalendarDate date = new CalendarDate(currentDate);
        String szLunar = "L";
        // When CalendarDate is undefined the key is just "L", which matches only an entry keyed
        // "L".
        if (!date.isUndefined())
            szLunar += date.getKey();
        String[] saString = context.getResources().getStringArray(R.array.mission_festival_array);
        for (String s : saString) {
            // search for mission
            int idx = s.indexOf('=');
            if (idx == -1) continue;
            String currentFestival = s.substring(0, idx);
            // The first entry whose key matches either form wins, and the text is
            // mission_festival1, then the name, then mission_flearn2.
            if (currentFestival.equals(szBuf) || currentFestival.equals(szLunar)) {
                String str = context.getResources().getString(R.string.mission_festival1);
                str += s.substring(idx + 1);
                str += context.getResources().getString(R.string.mission_flearn2);
                return str;
            }
        }
        return context.getResources().getString(R.string.mission_festivalday);
    }

    /**
     * Builds a mailto: intent with the address, subject and body encoded, and returns it if any
     * activity handles it; otherwise it returns a chooser for ACTION_SEND with type message/rfc822
     * carrying the same fields.
     */
    static public Intent buildMailIntent(@NonNull Context context, String addressString, String subjectString, String bodyString) {
        Intent i = new Intent(Intent.ACTION_SENDTO);
        Uri data = Uri.parse("mailto:"
                        + Uri.encode(addressString)
                        + "?subject=" + Uri.encode(subjectString)
                        + "&body=" + Uri.encode(bodyString)
        );
        i.setData(data);
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(i, 0);
        if (activities.isEmpty() == false)
            return i;
        i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{addressString});
        i.putExtra(Intent.EXTRA_SUBJECT, subjectString);
        i.putExtra(Intent.EXTRA_TEXT, bodyString);
        return Intent.createChooser(i, subjectString);
    }

    // Plain text without bracketed parts, cut at the first ',' or ';' after maxLength characters
    public static String shortenText(String text, int maxLength) {
        // "cat [noun], feline" with maxLength 3 skips the bracket, reaches ',' holding "cat " (4 >
        // 3) and returns "cat"; a comma reached before the limit is passed is kept. Null text
        // gives null.
        final String plain = stripHtmlIfNeeded(text);
        if (plain == null)
            return text;
        StringBuilder sb = new StringBuilder(plain.length());
        for (int i = 0; i < plain.length(); i++) {
            char ch = plain.charAt(i);
            if (ch == ',' || ch == ';') {
                if (sb.length() > maxLength) break;
            } else if (ch == '{' || ch == '[' || ch == '<' || ch == '\u3010') {
                // skip up to the closing bracket
                final char close = ch == '<' ? '>' : ch == '[' ? ']' : ch == '{' ? '}' : '\u3011';
                // i lands on the closing bracket and the loop's i++ moves past it; an unclosed
                // bracket drops the rest.
                i = plain.indexOf(close, i);
                if (i == -1) break;
                continue;
            }
            sb.append(ch);
        }
        return sb.toString().trim();
    }

    // Plain text of the first maxTerms terms: tags dropped, cut before the separator (',' ';' or
    // their CJK forms) that would start term maxTerms + 1, so "a,b;c" with 2 gives "a,b"
    public static String truncateTerms(String text, int maxTerms) {
        final String plain = stripTags(text);
        if (plain == null)
            return null;
        int terms = 1;
        for (int i = 0; i < plain.length(); i++) {
            // A maxTerms of 0 or less cuts at the first separator, just like 1, since terms is
            // already 2 there.
            if (",;\u3001\uff0c\uff1b".indexOf(plain.charAt(i)) != -1 && ++terms > maxTerms)
                return plain.substring(0, i).trim();
        }
        return plain.trim();
    }

    /**
     * When extraText exceeds 50000 characters it is written to a temporary file in the external
     * cache and attached through EXTRA_STREAM, with content as the body. Shorter text, or any
     * failure while writing, falls back to a mail intent with content and extraText joined.
     */
    static public Intent buildShareIntent(Context context, String addressString, String subjectString, String content, String extraText) {
        try {
            if (extraText.length() > 50000) {
                File tempFile = File.createTempFile("word_list", ".txt", context.getExternalCacheDir());
                FileWriter writer = new FileWriter(tempFile);
                writer.write(extraText);
                writer.close();
                Uri uri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(context, "com.belmeza.provider", tempFile);
                } else
                    uri = Uri.fromFile(tempFile);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{addressString});
                i.putExtra(Intent.EXTRA_SUBJECT, subjectString);
                i.putExtra(Intent.EXTRA_TEXT, content);
                i.putExtra(Intent.EXTRA_STREAM, uri);
                return Intent.createChooser(i, subjectString);
            }
        } catch (Exception e) {

        }
        return buildMailIntent(context, addressString, subjectString, content + extraText);
    }

    /**
     * Caches the mode as 99 for on or 2 for off and stores it; ignored while settingsLocked.
     * getStarCount follows the change at once, but starMask does not.
     */
    static public void setPrimaryMode(Context context, boolean bEnable) {
        if (settingsLocked) return;
        primaryStarMode = bEnable ? 99 : 2;
        SharedPreferences.Editor editor = getPrefsEditor(context);
        editor.putInt("sitrverda", primaryStarMode);
        editor.apply();
    }

    /**
     * Same as setPrimaryMode for the secondary mode, with 3 as the off value.
     */
    static public void setSecondaryMode(Context context, boolean bEnable) {
        if (settingsLocked) return;
        secondaryStarMode = bEnable ? 99 : 3;
        SharedPreferences.Editor editor = getPrefsEditor(context);
        editor.putInt("daolnwodeerf", secondaryStarMode);
        editor.apply();
    }

    public static void setSettingsLocked(boolean locked) {
        settingsLocked = locked;
    }

    /**
     * Reads the star mask from the named preferences file, or from the default one when prefsName
     * is null.
     */
    public static int getStarMaskFromPrefs(Context context, String prefsName, boolean bIncludeStar0) {
        return readStarMask(prefsName != null ? context.getSharedPreferences(prefsName, Context.MODE_PRIVATE) : getPrefs(context), bIncludeStar0);
    }

    /**
     * Bit i-1 is set for each enabled btnStar1 to btnStarN-1, with missing keys counting as on,
     * and star 0, when requested, takes the top bit N-1. With 6 stars all on this gives 31 without
     * star 0 and 63 with it.
     */
    private static int readStarMask(SharedPreferences preferences, boolean bIncludeStar0) {
        int stars = 0;
        for (int i = 1; i < getStarCount(); i++) {
            if (preferences.getBoolean("btnStar" + i, true)) {
                stars |= (1 << (i - 1));
            }
        }
        if (bIncludeStar0 && preferences.getBoolean("btnStar" + 0, true)) {
            stars |= (1 << (getStarCount() - 1));
        }
        return stars;
    }

    /**
     * FROM_HTML_MODE_LEGACY gives the same parsing as the one-argument fromHtml used before N.
     */
    @Nullable
    public static Spanned fromHtmlCompat(final String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else
            return Html.fromHtml(source);
    }
}
