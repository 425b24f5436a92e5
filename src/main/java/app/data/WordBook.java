/*
 * Holds one shared, in-memory word list of string-keyed maps: dictionary rows read from a
 * per-language user dictionary file, plus word-book rows parsed from files, gzip assets or
 * streams, which are flagged with Pk "1" and ordered by Lid. Test results live on the rows (So,
 * Da, Ne, Mk) and in score counters, and are persisted to test_score_v2.rc, marks15.rc and a
 * per-book ".rc" sidecar file. Every file location comes from AppUtil and the context, so init
 * must run first; the loaded flag blocks saveScores, saveMarks and saveDictionary until the
 * dictionary has been read. Each parser indexes the list by "JN=Hr", so a book, marks, sidecar or
 * score line attaches to the existing row instead of adding a duplicate. Export writes in an
 * AsyncTask, and listeners are called on the main thread.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.SparseIntArray;

import app.speech.AppUtil;
import app.speech.ChunkInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Reached through getInstance; the constructor is protected, so outside code gets the shared
 * instance and must call init before loading or saving.
 */
public class WordBook {

    /**
     * Every path in this class that calls it delivers it on the main thread, either posted to the
     * main looper or from onPostExecute.
     */
    public interface OnCompleteListener {
        void onComplete();
    }

    /**
     * Replaced by getInstance whenever it is null or its list is null.
     */
    private static WordBook instance;
    private Context context = null;
    // Word entries
    protected List entries = null;
    /**
     * Set by RecordParser to the number of book lines read since Lids last restarted; zeroed by
     * resetPassFlags and clearEntries, and added into new IDs by saveEntry.
     */
    protected int wordCount = 0;
    /**
     * ChunkInfo records, one per addHistory call; loadScores replaces the list when the score file
     * exists, and pruneHistory filters it.
     */
    protected ArrayList history = null;
    // Test record variables
    private int level = 3;
    /**
     * correctCount and wrongCount are added to by addHistory and saved, together with
     * threshold-independent maxScore, in the "#S=" header.
     */
    public int correctCount = 0;
    public int wrongCount = 0;
    public int threshold = 5;
    public int maxScore = 0;
    /**
     * The total score is stored as total1 * 400 + total2; for example, 1250 is kept as total1 3
     * and total2 50.
     */
    private int total1 = 0;
    private int total2 = 0;
    /**
     * Each spent credit adds 3 to spend3 and 7 to spend7, so the two quotients match while only
     * addSpend has changed them.
     */
    private int spend3 = 0;
    private int spend7 = 0;
    /**
     * Set whenever a mark changes; saveMarks writes marks15.rc only while it is set, and clears it
     * only after a successful write.
     */
    boolean marksDirty = false;
    /**
     * The total at the last save or load, compared by saveIfDirty.
     */
    private int lastSavedScore = 0;
    /**
     * Made true by init (and by resetUserDictionary) after the dictionary, marks and scores are
     * read; clearEntries drops it, which stops every save until the next init.
     */
    private boolean loaded = false;
    boolean scoreDirty = false;
    public String date;
    // Current wordbook state
    private String currentSource = null;
    /**
     * Absolute path of a book loaded from a file, and null for asset or stream books; reload,
     * exportIfLoaded and saveSidecar need it.
     */
    private String currentPath = null;
    // Last Lid assigned while parsing, or number of exported lines
    private int lidCounter = 0;

    protected WordBook() {
        entries = new ArrayList();
        history = new ArrayList();
    }

    /**
     * A fresh instance has no context and loaded false, so a caller that gets a new one must call
     * init before anything touches files.
     */
    public static WordBook getInstance() {
        WordBook current = instance;
        if (current == null || current.entries == null) {
            instance = new WordBook();
        }
        return instance;
    }

    /**
     * Compares Hr followed by JN, ignoring case; for example, Hr "ab" with JN "c" sorts as "abc".
     * A missing key adds the text "null" through string concatenation.
     */
    private static int compareEntries(Map a, Map b) {
        String key1 = (String) a.get("Hr") + (String) a.get("JN");
        String key2 = (String) b.get("Hr") + (String) b.get("JN");
        return key1.compareToIgnoreCase(key2);
    }

    /**
     * Skips the load when this source is already current. Otherwise it takes every row out of the
     * previous book (Pk "0"), restarts Lids, parses the file and then applies its sidecar. A
     * missing file or any exception still leaves currentSource set to the new name with no rows
     * flagged.
     */
    private void loadFile(File f, String source) {
        if (currentSource != null && currentSource.equals(source)) return;
        currentSource = source;
        currentPath = f.getAbsolutePath();
        try {
            resetPassFlags();
            lidCounter = 0;
            if (f.exists()) {
                InputStream in = new FileInputStream(f);
                new RecordParser(in, null, false, false);
                in.close();
                loadSidecar(source);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds one book line that starts with a newline: "JN=Hr", then for user rows "=Ts" and
     * "=UsI" (or "=Ch" when UsI is absent), and for other rows with a UsI "=Ts=UsI". For example,
     * a user row a, b, t with Ch c gives "\na=b=t=c". The leading newline makes the first line of
     * a new file empty, which RecordParser skips.
     */
    private String formatEntryLine(Map entry) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        if (entry.containsKey("JN")) {
            sb.append((String) entry.get("JN"));
        }
        sb.append("=");
        if (entry.containsKey("Hr")) {
            sb.append((String) entry.get("Hr"));
        }
        if (entry.containsKey("USER")) {
            sb.append("=");
            if (entry.containsKey("Ts")) {
                sb.append((String) entry.get("Ts"));
            }
            if (!entry.containsKey("UsI")) {
                if (entry.containsKey("Ch")) {
                    sb.append("=");
                    sb.append((String) entry.get("Ch"));
                }
            } else {
                sb.append("=");
                sb.append((String) entry.get("UsI"));
            }
        } else if (entry.containsKey("UsI")) {
            sb.append("=");
            if (entry.containsKey("Ts")) {
                sb.append((String) entry.get("Ts"));
            }
            if (entry.containsKey("UsI")) {
                sb.append("=");
                sb.append((String) entry.get("UsI"));
            }
        }
        return sb.toString();
    }

    /**
     * Appends the formatted lines of the non-null rows to an existing file through FileWriter, or
     * creates the file and writes the same text as getBytes; both use the platform default
     * charset. Returns false for a null file or on any exception.
     */
    public boolean writeEntries(List entries, File file) {
        if (file == null) return false;
        try {
            if (file.exists()) {
                // The true flag appends, so callers that want a fresh file, such as exportWordbook
                // with replace, delete it first.
                Writer writer = new FileWriter(file, true);
                Iterator iter = entries.iterator();
                while (iter.hasNext()) {
                    Map entry = (Map) iter.next();
                    if (entry != null) {
                        writer.write(formatEntryLine(entry));
                    }
                }
                writer.close();
            } else {
                file.createNewFile();
                OutputStream writer = new FileOutputStream(file);
                Iterator iter = entries.iterator();
                while (iter.hasNext()) {
                    Map entry = (Map) iter.next();
                    if (entry != null) {
                        writer.write(formatEntryLine(entry).getBytes());
                    }
                }
                writer.flush();
                writer.close();
            }
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Looks for a row with the same JN and Hr (a missing key counts as ""). A match takes the
     * entry's UsI and, when it differs, its Mk; otherwise the entry itself is added as a new user
     * row of the current book. Either way, only this one entry's line is then appended to file.
     */
    public boolean saveEntry(Map entry, File file) {
        boolean isNew = true;
        try {
            String jn = entry.containsKey("JN") ? (String) entry.get("JN") : "";
            String hr = entry.containsKey("Hr") ? (String) entry.get("Hr") : "";
            Iterator iter = entries.iterator();
            while (iter.hasNext()) {
                Map item = (Map) iter.next();
                if (item == null) continue;
                if (!jn.equals(item.get("JN"))) continue;
                if (!hr.equals(item.get("Hr"))) continue;
                isNew = false;
                // Without a UsI in the entry, a match changes nothing in memory, but the line is
                // still appended below.
                if (entry.containsKey("UsI")) { // update Item or Mark
                    String mark;
                    item.put("UsI", (String) entry.get("UsI"));
                    if (entry.containsKey("Mk")) {
                        mark = (String) item.get("Mk");
                        if (mark == null || !mark.equals(entry.get("Mk"))) {
                            item.put("Mk", (String) entry.get("Mk"));
                            setMarksDirty(true);
                        }
                    }
                }
                break;
            }
        } catch (Exception ignored) {
            // A failure during the search falls back to adding the entry as new.
            isNew = true;
        }
        if (isNew) { // add a new entry to user user dictionary.
            // The ID is taken before the add, e.g. wordCount 100 and 5 entries give "106".
            entry.put("ID", Integer.toString(wordCount + entries.size() + 1));
            // Ch takes UsI when absent, so the row still has a meaning if UsI is later removed.
            if (!entry.containsKey("Ch")) {
                entry.put("Ch", (String) entry.get("UsI"));
            }
            // Pk puts the row into the current book; USER keeps it out of saveDictionary,
            // saveMarks and the score file, and puts it into the sidecar.
            entry.put("Pk", "1");
            entry.put("USER", "1");
            if (entry.containsKey("Mk")) {
                setMarksDirty(true);
            }
            this.entries.add(entry);
        }
        ArrayList entryList = new ArrayList();
        entryList.add(entry);
        return writeEntries(entryList, file);
    }

    /**
     * Counts rows whose Pk starts with '1'. An exception stops the scan, and the count so far is
     * returned; a null list gives 0.
     */
    public int countMarked() {
        int total = 0;
        if (entries != null) {
            try {
                Iterator iter = entries.iterator();
                while (iter.hasNext()) {
                    Map entry = (Map) iter.next();
                    if (entry != null && entry.containsKey("Pk")) {
                        if (((String) entry.get("Pk")).charAt(0) == '1') {
                            total++;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return total;
    }

    /**
     * Reads UTF-8 characters until end of stream or the first ISO control character other than CR,
     * LF or TAB. End of stream counts as special, so a stream with no other control character
     * gives true. The caller must have marked the stream so that reset can rewind it; if reset
     * throws, the result is false.
     */
    public boolean isPlainText(InputStream in) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF8"));
            int ch;
            boolean plainText;
            do {
                ch = reader.read();
                boolean isSpecial = ch == -1 | ch == 13 | ch == 10 | ch == 9;
                plainText = !Character.isISOControl(ch) | isSpecial;
            } while (plainText && ch != -1);
            in.reset();
            return plainText;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Keeps the records whose getOffset, taken as epoch milliseconds, lies fewer than maxAgeDays
     * whole days before now. toDays truncates, so with 7, a record 6.9 days old (6) stays and one
     * 7.2 days old (7) goes. Zero or less empties the history.
     */
    public void pruneHistory(int maxAgeDays) {
        if (history == null) return;
        ArrayList pruned = new ArrayList(history.size());
        if (maxAgeDays > 0) {
            Iterator iter = history.iterator();
            while (iter.hasNext()) {
                ChunkInfo chunk = (ChunkInfo) iter.next();
                long diff = System.currentTimeMillis() - chunk.getOffset();
                if (TimeUnit.MILLISECONDS.toDays(diff) < maxAgeDays) {
                    pruned.add(chunk);
                }
            }
        }
        history = pruned;
    }

    // --- Core load / save --------------------------------------------------

    public boolean copyToStorage(InputStream in, String filename) {
        // Copies only when the target file does not exist yet; an existing file gives false
        // without reading the stream. The streams are closed only on the success path.
        String folder = AppUtil.getUserClassifyDir(context, true);
        if (folder != null) {
            try {
                File out = new File(folder, filename);
                if (!out.exists()) {
                    out.createNewFile();
                    OutputStream os = new FileOutputStream(out);
                    byte[] data = new byte[8192];
                    int count;
                    while ((count = in.read(data)) != -1) {
                        os.write(data, 0, count);
                    }
                    in.close();
                    os.close();
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Parses into the list without resetting Pk flags, Lids or currentSource, so these words join
     * the current book with Lids that continue from the last counter.
     */
    public void loadStream(InputStream stream, boolean toUsI) {
        if (stream != null) {
            try {
                new RecordParser(stream, null, false, toUsI);
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Adds every row whose Mk digit equals level to the current book. It never clears other rows'
     * Pk, so repeated calls build up a union, and a level of 0 or less matches nothing.
     */
    public void markLevel(int level) {
        if (entries != null) {
            Iterator iter = entries.iterator();
            while (iter.hasNext()) {
                Map entry = (Map) iter.next();
                if (entry.containsKey("Mk")) {
                    // Mk holds one digit character; "3" gives 3.
                    int markLevel = ((String) entry.get("Mk")).charAt(0) - '0';
                    if (markLevel > 0 && markLevel == level) {
                        entry.put("Pk", "1");
                    }
                }
            }
        }
    }

    /**
     * Unlike loadFile, it neither resets flags and Lids nor checks or changes currentSource, so
     * the file's words are added to whatever book is current.
     */
    public void loadFromStorage(String source, boolean toUsI) {
        try {
            String folder = AppUtil.getUserClassifyDir(context, false);
            if (folder != null) {
                File file = new File(folder, source);
                if (file.exists()) {
                    InputStream in = new FileInputStream(file);
                    new RecordParser(in, null, false, toUsI);
                    in.close();
                    loadSidecar(source);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Drops the Ne key from every row; marks and scores are not flagged for saving.
     */
    public void clearNewFlags() {
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            Map entry = (Map) iter.next();
            if (entry != null && entry.containsKey("Ne")) {
                entry.remove("Ne");
            }
        }
    }

    /**
     * Deletes the book and its ".rc" sidecar. currentSource is forgotten only when it names this
     * file, so a later load of the same name reads it again.
     */
    public void deleteStorageFile(String source) {
        String folder = AppUtil.getUserClassifyDir(context, true);
        if (folder != null) {
            File file = new File(folder, source);
            if (file.exists()) {
                file.delete();
                if (currentSource != null && currentSource.equals(source)) {
                    currentSource = null;
                }
            }
            // Also delete companion .rc file if present
            File rc = new File(folder, source + ".rc");
            if (rc.exists()) rc.delete();
        }
    }

    /**
     * Deletes the language's dictionary file, which makes DictionaryLoader rebuild it from the
     * asset. Before clearing the list, it keeps each row's Mk, So, Da and Ne under JN+Hr (no
     * separator), then copies them back onto reloaded rows with the same key. Book rows not in the
     * asset dictionary are not brought back. After that it saves scores and marks. If the file
     * does not exist, it only clears the list.
     */
    public void resetUserDictionary() {
        try {
            String folder = AppUtil.initBaseDir(context, false);
            if (folder != null) {
                // Same language mapping as dictionaryName: 1 gives the cn file, 2 or 4 the plain
                // file, and anything else the en file.
                int lang = AppUtil.getUseLanguage(context);
                String filename;
                if (lang == 1) {
                    filename = "user_dictionary_cn.txt";
                } else if (lang == 2 || lang == 4) {
                    filename = "user_dictionary.txt";
                } else {
                    filename = "user_dictionary_en.txt";
                }
                File dictionary = new File(folder, filename);
                if (dictionary.exists()) {
                    if (dictionary.delete()) {
                        HashMap backup = new HashMap();
                        if (entries != null) {
                            Iterator iter = entries.iterator();
                            while (iter.hasNext()) {
                                Map entry = (Map) iter.next();
                                String key = (String) entry.get("JN") +
                                        (String) entry.get("Hr");
                                backup.put(key, entry);
                            }
                            entries.clear();
                        }
                        // The file was just deleted, so the loader copies the asset first; loaded
                        // stays false until the copy-back is finished.
                        new DictionaryLoader();
                        Iterator iter = entries.iterator();
                        while (iter.hasNext()) {
                            Map entry = (Map) iter.next();
                            String key = (String) entry.get("JN") +
                                    (String) entry.get("Hr");
                            Map item = (Map) backup.get(key);
                            if (item == null) continue;
                            if (item.containsKey("Mk")) {
                                entry.put("Mk", (String) item.get("Mk"));
                            } else {
                                entry.remove("Mk");
                            }
                            if (item.containsKey("So")) {
                                entry.put("So", (String) item.get("So"));
                            } else {
                                entry.remove("So");
                            }
                            if (item.containsKey("Da")) {
                                entry.put("Da", (String) item.get("Da"));
                            } else {
                                entry.remove("Da");
                            }
                            if (item.containsKey("Ne")) {
                                entry.put("Ne", (String) item.get("Ne"));
                            } else {
                                entry.remove("Ne");
                            }
                        }
                        // Setting loaded first is needed because saveScores and saveMarks do
                        // nothing while it is false; marks are forced dirty so marks15.rc is
                        // rewritten.
                        loaded = true;
                        saveScores();
                        setMarksDirty(true);
                        saveMarks(false);
                    }
                } else {
                    clearEntries();
                }
            }
        } catch (Exception e) {
            AppUtil.showToastText(getContext(),
                    "Error: Cannot delete Dictionary in SD card!");
        }
    }

    /**
     * Returns the first row with both JN and Hr equal; a null argument makes equals throw.
     */
    public Map findEntry(String baseWord, String syllable) {
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            Map entry = (Map) iter.next();
            if (!baseWord.equals(entry.get("JN"))) continue;
            if (syllable.equals(entry.get("Hr"))) return entry;
        }
        return null;
    }

    Context getContext() {
        return context;
    }

    public String getCurrentSource() {
        return currentSource;
    }

    /**
     * Each 250 points of total score earns one credit, minus the spend level; for example, total
     * 1250 gives 5, and with spend level 2 the result is 3.
     */
    public int getRemainingCredit() {
        return (getTotalScore() / 250) - getSpendLevel();
    }

    public int getLidCounter() {
        return lidCounter;
    }

    public List getEntries() {
        return entries;
    }

    /**
     * US-locale month/day, for example "03/07"; the result is also kept in date.
     */
    public String formatDate() {
        date = new SimpleDateFormat("MM/dd",Locale.US).format(new Date());
        return date;
    }

    /**
     * Returns the constant 44 when total2 is 999 or more. Otherwise it computes total1 * 400 +
     * total2, and if that exceeds level * 999 it uses (level - 3) * 999, or the constant 55 when
     * that is negative. For example, total1 3, total2 50 and level 3 give 1250, which is under
     * 2997. Values from setTotalScore always have total2 under 400 and fit their level.
     */
    public int getTotalScore() {
        int totalScore = total2;
        if (totalScore >= 999) return 44;
        totalScore += (total1 * 400);
        if (level * 999 < totalScore) {
            totalScore = (level - 3) * 999;
            if (totalScore < 0) return 55;
        }
        return totalScore;
    }

    /**
     * With addSpend alone, both quotients are equal; for example, 2 credits give 6/3 and 14/7,
     * both 2. When they differ, it returns the same total/250 that earns credits, so
     * getRemainingCredit becomes 0.
     */
    public int getSpendLevel() {
        int levelBy3 = spend3 / 3;
        int levelBy7 = spend7 / 7;
        return levelBy3 == levelBy7 ? levelBy3 : getTotalScore() / 250;
    }

    public ArrayList getHistory() {
        return history;
    }

    // --- Notebook / file load ----------------------------------------

    public void loadAsset(String asset) {
        if (asset == null) return;
        if (currentSource != null && currentSource.equals(asset)) return;
        currentSource = asset;
        currentPath = null;
        try {
            resetPassFlags();
            lidCounter = 0;
            InputStream baseIn = context.getResources().getAssets().open(asset);
            GZIPInputStream gzIn = new GZIPInputStream(baseIn);
            new RecordParser(gzIn, null, true, false);
            // Closing the asset stream is all the cleanup done here; the gzip wrapper is left to
            // be collected.
            baseIn.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Always reloads (no same-source check), decodes with the given charset (UTF-8 when null) and
     * applies the sidecar named after displayName. The stream is left open for the caller. On
     * failure, currentSource already holds the new name.
     */
    public boolean loadStreamAs(InputStream in, String charset, String displayName) {
        try {
            currentSource = displayName;
            currentPath = null;
            resetPassFlags();
            lidCounter = 0;
            new RecordParser(in, charset, false, false);
            loadSidecar(displayName);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Uses the file name without its last extension as the source; "verbs.txt" gives "verbs" and
     * "a.b.txt" gives "a.b". The sidecar is then looked up as source + ".rc" in the user classify
     * folder.
     */
    public void loadFileByName(File file) {
        if (file == null) return;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String source = dot != -1 ? name.substring(0, dot) : name;
        loadFile(file, source);
    }

    // --- Score update ---------------------------------------------------------

    public void updateScore(Map targetWord, int delta, boolean isPenalty) {
        if (targetWord == null) return;
        int clampedDelta = isPenalty && delta < 0 ? 1 : 0;
        String targetId = (String) targetWord.get("ID");
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            Map entry = (Map) iter.next();
            String id = (String) entry.get("ID");
            if (id != null && id.equals(targetId)) {
                int score = entry.containsKey("So") ? Integer.parseInt((String) entry.get("So")) : 0;
                // A wrong answer with the reset option first drops what the word had gained.
                if (clampedDelta == 1 && score > 0) score = 0;
                entry.put("So", Integer.toString(score + delta));
                entry.put("Da", formatDate());
                // A negative delta marks the word with Ne "1", which the score and sidecar files
                // keep.
                if (delta < 0) entry.put("Ne", "1");
                scoreDirty = true;
                break;
            }
        }
    }


    // --- Life cycle -----------------------------------------------------------

    /**
     * Sets the context and, the first time (or after clearEntries/reset), loads the dictionary,
     * marks, scores and history. The listener is called on the UI thread.
     */
    public void init(Context ctx, OnCompleteListener listener) {
        // The dictionary must be loaded before marks and scores, because those two look rows up by
        // JN=Hr; the listener is posted even when everything was already loaded.
        setContext(ctx);
        if (!loaded) {
            AppUtil.initBaseDir(ctx, true);
            entries.clear();
            new DictionaryLoader();
            loadMarks();
            loadScores(baseFile("test_score_v2.rc"));
            loaded = true;
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onComplete);
        }
    }

    public void setContext(Context ctx) {
        context = ctx;
    }

    /** Saves (when asked) and drops everything loaded, so the next init loads it again. */
    public void reset(Context ctx, boolean save) {
        // Saving must come before clearEntries, because clearing drops loaded, and every save
        // returns early without it.
        setContext(ctx);
        if (save) saveProgress();
        clearEntries();
    }

    /**
     * With loaded false, saves are blocked and the next init reads everything again.
     */
    public void clearEntries() {
        entries.clear();
        loaded = false;
        currentSource = null;
        currentPath = null;
        wordCount = 0;
    }

    /**
     * Forgets the book name, so the next load of the same name is not skipped.
     */
    public void clearSource() {
        currentSource = null;
    }

    /**
     * Every row that has Pk leaves the current book; rows without Pk stay without it.
     */
    public void resetPassFlags() {
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            Map entry = (Map) iter.next();
            if (entry != null && entry.containsKey("Pk")) entry.put("Pk", "0");
        }
        wordCount = 0;
    }

    public int getWordCount() {
        return wordCount;
    }

    /** Number of words of the current word book (rows whose Pk starts with '1'). */
    public int getCurrentScore() {
        return countMarked();
    }

    // --- Word books -----------------------------------------------------------

    public void loadStorageFile(String name) {
        String folder = AppUtil.getUserClassifyDir(context, false);
        if (folder != null && name != null) loadFile(new File(folder, name), name);
    }

    public void importFile(File file) {
        loadFileByName(file);
    }

    /** Loads the current word book again from its file. */
    public void reload() {
        // currentSource is cleared so that loadFile's same-source check does not skip the load.
        // For an asset or stream book the path is null, so nothing loads and the source stays
        // null.
        String source = currentSource;
        String path = currentPath;
        currentSource = null;
        if (path != null) loadFile(new File(path), source);
    }

    /**
     * Writes a word book (a name in user_classify, or a file path) from list (null: the current
     * book's words in their order). replace rewrites the file; otherwise the words are added to it.
     */
    public void exportWordbook(List list, String name, boolean replace, OnCompleteListener listener) {
        // The folder is created when needed; it is only required for relative names.
        String folder = AppUtil.getUserClassifyDir(context, true);
        // Parsed as name == null, or no folder with a relative name; both end with the listener
        // posted and nothing written.
        if (name == null || folder == null && !new File(name).isAbsolute()) {
            if (listener != null) new Handler(Looper.getMainLooper()).post(listener::onComplete);
            return;
        }
        File file = new File(name).isAbsolute() ? new File(name) : new File(folder, name);
        // Without replace, writeEntries appends to an existing file, while ExportTask still
        // rewrites the sidecar with the listed rows only.
        if (replace) file.delete();
        new ExportTask(list != null ? list : bookEntries(), file, listener).execute();
    }

    /** Rewrites the file of the current word book, when one is loaded. */
    public void exportIfLoaded(List list, OnCompleteListener listener) {
        // Both the path and the name are needed; the sidecar is named after currentSource.
        if (currentPath == null || currentSource == null) {
            if (listener != null) new Handler(Looper.getMainLooper()).post(listener::onComplete);
            return;
        }
        File file = new File(currentPath);
        // Deleting first makes writeEntries create the file anew instead of appending.
        file.delete();
        new ExportTask(list != null ? list : bookEntries(), file, listener).execute();
    }

    /** The rows of the current word book, in their order (Lid). */
    private List bookEntries() {
        ArrayList list = new ArrayList();
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            Map entry = (Map) iter.next();
            Object pk = entry == null ? null : entry.get("Pk");
            if (pk != null && ((String) pk).startsWith("1")) list.add(entry);
        }
        // Rows without a numeric Lid sort last, because lidOf gives Integer.MAX_VALUE.
        Collections.sort(list, (a, b) -> lidOf((Map) a) - lidOf((Map) b));
        return list;
    }

    /**
     * A missing or non-numeric Lid gives Integer.MAX_VALUE.
     */
    private static int lidOf(Map entry) {
        try {
            return Integer.parseInt((String) entry.get("Lid"));
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    /** Writes a word book file in the background, then calls back on the UI thread. */
    private class ExportTask extends AsyncTask<Void, Void, Boolean> {
        private final List list;
        private final File file;
        private final OnCompleteListener listener;
        private final String sidecar;

        ExportTask(List list, File file, OnCompleteListener listener) {
            // The list is copied and the sidecar text is built on the calling thread, so changes
            // made to the list during the write do not reach the file.
            this.list = new ArrayList(list);
            this.file = file;
            this.listener = listener;
            this.sidecar = sidecarText(this.list);
            // After an export, lidCounter holds the number of rows written.
            lidCounter = this.list.size();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Only the result of writing the rows is returned; the sidecar write's result is not
            // checked.
            boolean ok = writeEntries(list, file);
            writeText(new File(file.getParentFile(), file.getName() + ".rc"), sidecar, false);
            return ok;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // The listener runs whether or not the write succeeded.
            if (listener != null) listener.onComplete();
        }
    }

    // --- Parsing ----------------------------------------------------------------

    private HashMap indexEntries() {
        // Keyed "JN=Hr" (a missing value gives "null"); when two rows share a pair, the later row
        // wins.
        HashMap index = new HashMap();
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            Map entry = (Map) iter.next();
            if (entry != null) index.put(entry.get("JN") + "=" + entry.get("Hr"), entry);
        }
        return index;
    }

    /**
     * Reads word book lines JN=Hr[=Ts=meaning] into entries. A known word (same JN and Hr) is
     * flagged as part of the book (Pk "1", Lid its position); the meaning of a line becomes its
     * UsI (built-in lists keep the dictionary's meaning, user rows take it as Ch). An unknown word
     * is added, as a user row (USER) unless the list is built-in or it is taken into the
     * dictionary (toUsI).
     */
    private class RecordParser {
        RecordParser(InputStream in, String charset, boolean builtIn, boolean toUsI) throws IOException {
            // Defaults to UTF-8 when no charset is given.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in,
                    charset != null ? charset : "UTF-8"));
            // New rows are put into the index too, so a word repeated in the same file updates its
            // first row instead of adding another.
            HashMap index = indexEntries();
            String line;
            while ((line = reader.readLine()) != null) {
                // Byte-order marks are removed wherever they appear, then the line is trimmed.
                line = line.replace("\uFEFF", "").trim();
                // A limit of 4 keeps any further '=' in the meaning; "a=b=t=x=y" splits into a, b,
                // t and "x=y".
                String[] fields = line.split("=", 4);
                // Empty lines, lines without '=' and '#' comment lines are skipped.
                if (fields.length < 2 || line.startsWith("#")) continue;
                String key = fields[0] + "=" + fields[1];
                String meaning = fields.length > 3 ? fields[3] : null;
                Map entry = (Map) index.get(key);
                if (entry == null) {
                    entry = new HashMap();
                    entry.put("JN", fields[0]);
                    entry.put("Hr", fields[1]);
                    entry.put("Ts", fields.length > 2 ? fields[2] : "");
                    entry.put("Ch", meaning != null ? meaning : "");
                    entry.put("ID", Integer.toString(entries.size() + 1));
                    if (toUsI) {
                        if (meaning != null) entry.put("UsI", meaning);
                    } else if (!builtIn) {
                        entry.put("USER", "1");
                    }
                    entries.add(entry);
                    index.put(key, entry);
                } else if (meaning != null && !builtIn) {
                    if (entry.containsKey("USER")) {
                        // fields[2] exists here, because a meaning implies four fields.
                        entry.put("Ts", fields[2]);
                        entry.put("Ch", meaning);
                    } else if (toUsI || !meaning.equals(entry.get("Ch"))) {
                        entry.put("UsI", meaning);
                    }
                }
                // Every accepted line, including a repeat, gives the row the next Lid, so a
                // repeated word takes its last position.
                entry.put("Pk", "1");
                entry.put("Lid", Integer.toString(lidCounter++));
            }
            // Counts all lines read since the counter was last restarted, including repeats and,
            // for loadStream, earlier loads.
            wordCount = lidCounter;
        }
    }

    // --- Dictionary -------------------------------------------------------------

    /** The user dictionary file for the language (the names resetUserDictionary deletes). */
    private String dictionaryName() {
        int lang = AppUtil.getUseLanguage(context);
        return lang == 1 ? "user_dictionary_cn.txt"
                : (lang == 2 || lang == 4) ? "user_dictionary.txt" : "user_dictionary_en.txt";
    }

    /**
     * Loads the dictionary into entries from the user dictionary file, which is first built from
     * the built-in dictionary asset (same name without "user_", gzip) when it is missing. Lines
     * are JN, Hr, Ts, Ch, level (Hd) and user meaning (UsI), tab separated.
     */
    private class DictionaryLoader {
        DictionaryLoader() {
            String name = dictionaryName();
            File file = baseFile(name);
            // For example, "user_dictionary_en.txt" gives the asset "dictionary_en.dz".
            String asset = name.replace("user_", "").replace(".txt", ".dz");
            try {
                // The decompressed asset is copied only when the file is missing, so a saved
                // dictionary with its UsI values is kept.
                if (file != null && !file.exists()) {
                    InputStream in = new GZIPInputStream(context.getAssets().open(asset));
                    OutputStream out = new FileOutputStream(file);
                    byte[] data = new byte[8192];
                    int count;
                    while ((count = in.read(data)) != -1) out.write(data, 0, count);
                    out.close();
                    in.close();
                }
                // With no base folder, it reads the asset directly and stores nothing.
                InputStream in = file != null ? new FileInputStream(file)
                        : new GZIPInputStream(context.getAssets().open(asset));
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // The -1 limit keeps trailing empty columns, so "a\tb\tt\tc\t\t" still has 6
                    // fields.
                    String[] fields = line.split("\t", -1);
                    if (fields.length < 4) continue;
                    HashMap entry = new HashMap();
                    entry.put("JN", fields[0]);
                    entry.put("Hr", fields[1]);
                    entry.put("Ts", fields[2]);
                    entry.put("Ch", fields[3]);
                    if (fields.length > 4 && fields[4].length() > 0) entry.put("Hd", fields[4]);
                    if (fields.length > 5 && fields[5].length() > 0) entry.put("UsI", fields[5]);
                    // ID and Lid are the same, so a dictionary read into an empty list numbers its
                    // rows 1 to n in file order.
                    String id = Integer.toString(entries.size() + 1);
                    entry.put("ID", id);
                    entry.put("Lid", id);
                    entries.add(entry);
                }
                reader.close();
            } catch (Exception e) {
                // Rows read before the failure stay in the list.
                Log.w("WordBook", "dictionary: " + e);
            }
        }
    }

    /** Writes the dictionary rows (all but user rows) to the user dictionary file. */
    public void saveDictionary() {
        // Nothing is written before init has loaded the dictionary, so an empty list cannot
        // overwrite the file.
        if (!loaded) return;
        StringBuilder sb = new StringBuilder();
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            Map entry = (Map) iter.next();
            if (entry == null || entry.containsKey("USER")) continue;
            // Six tab-separated columns in the order DictionaryLoader reads; missing values are
            // written as empty text, and no backup is kept.
            sb.append(field(entry, "JN")).append('\t').append(field(entry, "Hr")).append('\t')
                    .append(field(entry, "Ts")).append('\t').append(field(entry, "Ch")).append('\t')
                    .append(field(entry, "Hd")).append('\t').append(field(entry, "UsI")).append('\n');
        }
        writeText(baseFile(dictionaryName()), sb.toString(), false);
    }

    /**
     * The argument is ignored, and the whole dictionary file is rewritten.
     */
    public void updateDictionaryLine(Map entry) {
        saveDictionary();
    }

    /** Drops the user rows (word book words), leaving the dictionary; returns how many remain. */
    public int removeUserEntries() {
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            Map entry = (Map) iter.next();
            // Null rows are removed along with user rows.
            if (entry == null || entry.containsKey("USER")) iter.remove();
        }
        // Forgetting the source lets the same book be loaded again.
        currentSource = null;
        return entries.size();
    }

    public void sortEntries() {
        // Sorting changes list order only; IDs and Lids stay as they were.
        Collections.sort(entries, (a, b) -> compareEntries((Map) a, (Map) b));
    }

    // --- Marks ------------------------------------------------------------------

    public void setMarksDirty(boolean dirty) {
        marksDirty = dirty;
    }

    /**
     * Gives every row whose mark k has bit k-1 set in srcMask (and every unmarked row when
     * destMark is positive) the mark destMark; 0 removes the mark. Returns the rows changed.
     */
    public int setMarksBulk(int srcMask, int destMark) {
        int count = 0;
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            Map entry = (Map) iter.next();
            if (entry == null) continue;
            int mark = entry.containsKey("Mk") ? ((String) entry.get("Mk")).charAt(0) - '0' : 0;
            if (mark != destMark && (mark == 0 && destMark > 0
                    || mark > 0 && (srcMask & (1 << (mark - 1))) != 0)) {
                // destMark must be 1 to 9 to stay one digit; for example, 2 becomes the character
                // '2'.
                if (destMark > 0) entry.put("Mk", String.valueOf((char) (destMark + '0')));
                else entry.remove("Mk");
                count++;
            }
        }
        if (count > 0) setMarksDirty(true);
        return count;
    }

    /** Applies marks15.rc (lines JN=Hr=Mk). */
    private void loadMarks() {
        // Marks are only added: rows without a line keep their current mark.
        HashMap index = indexEntries();
        for (String line : readLines(baseFile("marks15.rc"))) {
            String[] fields = line.split("=", -1);
            Map entry = fields.length < 3 ? null : (Map) index.get(fields[0] + "=" + fields[1]);
            // Lines with fewer than three fields, unknown pairs or an empty mark are ignored.
            if (entry != null && fields[2].length() > 0) entry.put("Mk", fields[2]);
        }
    }

    /**
     * Writes the dictionary's marks to marks15.rc (the old file becomes marks15.bak) when they
     * changed; toBook also writes the current word book's sidecar.
     */
    public void saveMarks(boolean toBook) {
        // Nothing is written before init has loaded the dictionary.
        if (!loaded) return;
        if (marksDirty) {
            StringBuilder sb = new StringBuilder();
            Iterator iter = entries.iterator();
            while (iter.hasNext()) {
                Map entry = (Map) iter.next();
                // User rows are left out; their marks travel in the book's sidecar.
                if (entry == null || entry.containsKey("USER") || !entry.containsKey("Mk")) continue;
                sb.append(entry.get("JN")).append('=').append(entry.get("Hr")).append('=')
                        .append(entry.get("Mk")).append('\n');
            }
            // A failed write leaves marksDirty set, so the next call tries again.
            if (writeText(baseFile("marks15.rc"), sb.toString(), true)) marksDirty = false;
        }
        // The sidecar is written on request even when no mark changed.
        if (toBook) saveSidecar();
    }

    // --- Sidecar: marks and scores of a word book's own words ----------------------------

    /** Lines JN=Hr=Mk=So=Da=Ne for the user rows among list. */
    private String sidecarText(List list) {
        StringBuilder sb = new StringBuilder();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            Map entry = (Map) iter.next();
            // Missing keys are written as empty text, so every line has the six fields that
            // loadSidecar requires.
            if (entry == null || !entry.containsKey("USER")) continue;
            sb.append(field(entry, "JN")).append('=').append(field(entry, "Hr")).append('=')
                    .append(field(entry, "Mk")).append('=').append(field(entry, "So")).append('=')
                    .append(field(entry, "Da")).append('=').append(field(entry, "Ne")).append('\n');
        }
        return sb.toString();
    }

    /**
     * Null when there is no folder or no source; readLines and writeText treat a null file as
     * nothing to read or write.
     */
    private File sidecarFile(String source) {
        String folder = AppUtil.getUserClassifyDir(context, false);
        return folder == null || source == null ? null : new File(folder, source + ".rc");
    }

    private void loadSidecar(String source) {
        HashMap index = indexEntries();
        String[] keys = {"Mk", "So", "Da", "Ne"};
        for (String line : readLines(sidecarFile(source))) {
            String[] fields = line.split("=", -1);
            // Lines with fewer than six fields, or with pairs not in the list, are skipped.
            Map entry = fields.length < 6 ? null : (Map) index.get(fields[0] + "=" + fields[1]);
            if (entry == null) continue;
            for (int i = 0; i < keys.length; i++) {
                // An empty value leaves the row's current value in place, unlike loadScores, which
                // removes it.
                if (fields[i + 2].length() > 0) entry.put(keys[i], fields[i + 2]);
            }
        }
    }

    private void saveSidecar() {
        // Only books loaded from a file have a sidecar written; it goes to the user classify
        // folder under currentSource.
        if (currentPath != null) writeText(sidecarFile(currentSource), sidecarText(bookEntries()), false);
    }

    // --- Scores, counters and history ----------------------------------------------

    public void setResult(Map word, int score, String date) {
        // No range check; the score is stored as given, and it is saved on the next saveScores or
        // saveIfDirty.
        word.put("So", Integer.toString(score));
        word.put("Da", date);
        scoreDirty = true;
    }

    /** Sets the total score; the level follows it so getTotalScore accepts it. */
    public void setTotalScore(int score) {
        // For example, 1250 gives total1 3, total2 50 and level max(3, 2248 / 999 = 2) = 3, while
        // 3100 gives level 4, so the total is never above level * 999.
        if (score < 0) score = 0;
        total1 = score / 400;
        total2 = score % 400;
        level = Math.max(3, (score + 998) / 999);
        scoreDirty = true;
    }

    public void setScore(int score) {
        setTotalScore(score);
    }

    public void addPoints(int points) {
        // For example, a stored 1250 plus 30 becomes setTotalScore(1280); a negative result is
        // clamped to 0.
        setTotalScore(total1 * 400 + total2 + points);
    }

    /** Spends credits (see getRemainingCredit). */
    public void addSpend(int credits) {
        // For example, 2 credits add 6 and 14, which keeps spend3 / 3 equal to spend7 / 7.
        spend3 += 3 * credits;
        spend7 += 7 * credits;
        scoreDirty = true;
    }

    /** Records one finished test and saves the test's scores with it. */
    public void addHistory(long start, int elapsedMs, int total, int correct, int wrong) {
        // The record is added even when saving is blocked; saveScores returns early until init has
        // loaded.
        history.add(new ChunkInfo(start, elapsedMs, total, correct, wrong, correct));
        correctCount += total;
        wrongCount += wrong;
        saveScores();
    }

    /**
     * test_score_v2.rc: "#S=" counters (total1, total2, level, spend3, spend7, maxScore,
     * correctCount, wrongCount), "#H=" history records, then JN=Hr=So=Da=Ne per scored word.
     */
    private class ScoreSaveTask implements Runnable {
        private final String text;

        /**
         * All text is built here, so the file gets a snapshot of the counters, history and rows as
         * they are when the task is created.
         */
        ScoreSaveTask() {
            StringBuilder sb = new StringBuilder();
            sb.append("#S=").append(total1).append('=').append(total2).append('=').append(level)
                    .append('=').append(spend3).append('=').append(spend7).append('=').append(maxScore)
                    .append('=').append(correctCount).append('=').append(wrongCount).append('\n');
            Iterator iter = history.iterator();
            while (iter.hasNext()) {
                ChunkInfo chunk = (ChunkInfo) iter.next();
                sb.append("#H=").append(chunk.getOffset()).append('=').append(chunk.getSize())
                        .append('=').append(chunk.getCapacity()).append('=').append(chunk.available())
                        .append('=').append(chunk.getPadding()).append('=').append(chunk.getLimit())
                        .append('\n');
            }
            iter = entries.iterator();
            while (iter.hasNext()) {
                Map entry = (Map) iter.next();
                // Only non-user rows with at least one of So, Da or Ne are written; book rows keep
                // their scores in the sidecar.
                if (entry == null || entry.containsKey("USER")) continue;
                if (!entry.containsKey("So") && !entry.containsKey("Da") && !entry.containsKey("Ne")) continue;
                sb.append(field(entry, "JN")).append('=').append(field(entry, "Hr")).append('=')
                        .append(field(entry, "So")).append('=').append(field(entry, "Da")).append('=')
                        .append(field(entry, "Ne")).append('\n');
            }
            text = sb.toString();
        }

        @Override
        public void run() {
            // Written with a backup, so the previous file becomes test_score_v2.bak.
            writeText(baseFile("test_score_v2.rc"), text, true);
        }
    }

    /** Writes scores, counters and history (the old file becomes test_score_v2.bak). */
    public void saveScores() {
        if (!loaded) return;
        // run is called directly, so the write happens on the caller's thread.
        new ScoreSaveTask().run();
        saveSidecar();
        scoreDirty = false;
        // Recording the total lets saveIfDirty skip the next save when nothing changed.
        lastSavedScore = getTotalScore();
    }

    public void saveIfDirty() {
        // Saves when something is flagged or when the computed total differs from the one at the
        // last save or load.
        if (scoreDirty || lastSavedScore != getTotalScore()) saveScores();
    }

    public void saveProgress() {
        saveScores();
        saveMarks(false);
    }

    /** Reads a score file into the counters, the history and the words' So/Da/Ne. */
    private void loadScores(File file) {
        HashMap index = indexEntries();
        ArrayList records = new ArrayList();
        for (String line : readLines(file)) {
            String[] fields = line.split("=", -1);
            try {
                if (line.startsWith("#S=") && fields.length >= 9) {
                    total1 = Integer.parseInt(fields[1]);
                    total2 = Integer.parseInt(fields[2]);
                    level = Integer.parseInt(fields[3]);
                    spend3 = Integer.parseInt(fields[4]);
                    spend7 = Integer.parseInt(fields[5]);
                    maxScore = Integer.parseInt(fields[6]);
                    correctCount = Integer.parseInt(fields[7]);
                    wrongCount = Integer.parseInt(fields[8]);
                } else if (line.startsWith("#H=") && fields.length >= 7) {
                    records.add(new ChunkInfo(Long.parseLong(fields[1]), Long.parseLong(fields[2]),
                            Integer.parseInt(fields[3]), Integer.parseInt(fields[4]),
                            Integer.parseInt(fields[5]), Integer.parseInt(fields[6])));
                } else if (fields.length >= 5) {
                    Map entry = (Map) index.get(fields[0] + "=" + fields[1]);
                    if (entry == null) continue;
                    String[] keys = {"So", "Da", "Ne"};
                    for (int i = 0; i < keys.length; i++) {
                        // An empty value removes the key, so the file's values replace a listed
                        // row's So, Da and Ne.
                        if (fields[i + 2].length() > 0) entry.put(keys[i], fields[i + 2]);
                        else entry.remove(keys[i]);
                    }
                }
            } catch (NumberFormatException ignored) {
            }
        }
        // A missing file keeps the current history, while a file with no "#H=" lines empties it.
        if (file != null && file.exists()) history = records;
        // Recording the loaded total keeps saveIfDirty from saving straight after a load.
        lastSavedScore = getTotalScore();
    }

    /**
     * Reads the header of test_score_v2.bak: out (when given) gets the level, total score and the
     * right and wrong counts in slots 0-3 (withCounts) and the backup's date as YYYYMMDD in slot 4
     * (withDate). True when the backup holds a higher total score than the current one.
     */
    public boolean readScoreBackup(boolean withCounts, boolean withDate, int[] out) {
        File file = baseFile("test_score_v2.bak");
        for (String line : readLines(file)) {
            String[] fields = line.split("=", -1);
            // Only the first "#S=" line with 9 or more fields is used.
            if (!line.startsWith("#S=") || fields.length < 9) continue;
            try {
                // The backup's total is computed directly, without getTotalScore's caps; for
                // example, 3 and 50 give 1250.
                int total = Integer.parseInt(fields[1]) * 400 + Integer.parseInt(fields[2]);
                if (out != null && withCounts) {
                    // out must have room for index 3 when withCounts is set, and for index 4 when
                    // withDate is set.
                    out[0] = Integer.parseInt(fields[3]);
                    out[1] = total;
                    out[2] = Integer.parseInt(fields[7]);
                    out[3] = Integer.parseInt(fields[8]);
                }
                if (out != null && withDate) {
                    // The file's modification time is written as digits, for example 20240307 for
                    // that day.
                    out[4] = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US)
                            .format(new Date(file.lastModified())));
                }
                return total > getTotalScore();
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /** Takes the scores, counters and history back from test_score_v2.bak and saves them. */
    public boolean restoreBackup() {
        File file = baseFile("test_score_v2.bak");
        if (file == null || !file.exists()) return false;
        // saveScores then renames the current file to test_score_v2.bak, so after a restore the
        // backup holds the scores from before it, and a second restore swaps them back. The
        // restored values are only saved once loaded is true.
        loadScores(file);
        saveScores();
        return true;
    }

    // --- Files --------------------------------------------------------------------

    private File baseFile(String name) {
        // Null when AppUtil gives no base folder; readLines and writeText accept a null file, and
        // DictionaryLoader falls back to the asset.
        String folder = AppUtil.initBaseDir(context, true);
        return folder == null ? null : new File(folder, name);
    }

    private static String field(Map entry, String key) {
        Object value = entry.get(key);
        // A missing key becomes empty text, which keeps the field count of every written line
        // fixed.
        return value == null ? "" : (String) value;
    }

    private static List<String> readLines(File file) {
        ArrayList<String> lines = new ArrayList<>();
        // A null or missing file gives an empty list, so loaders simply apply nothing.
        if (file == null || !file.exists()) return lines;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) lines.add(line);
        } catch (IOException e) {
            // On a read error, the lines read so far are still returned.
            Log.w("WordBook", "read " + file + ": " + e);
        }
        return lines;
    }

    /** Writes text to file (UTF-8); keepBackup first renames an existing file to name.bak. */
    private static boolean writeText(File file, String text, boolean keepBackup) {
        if (file == null) return false;
        try {
            if (keepBackup && file.exists()) {
                String name = file.getName();
                // The backup name replaces the last extension; for example, "marks15.rc" becomes
                // "marks15.bak". Any older backup is deleted first so the rename can succeed.
                File bak = new File(file.getParentFile(), name.substring(0, name.lastIndexOf('.')) + ".bak");
                bak.delete();
                file.renameTo(bak);
            }
            // The file is always overwritten, never appended.
            Writer writer = new BufferedWriter(new java.io.OutputStreamWriter(
                    new FileOutputStream(file), "UTF-8"));
            writer.write(text);
            writer.close();
            return true;
        } catch (IOException e) {
            Log.w("WordBook", "write " + file + ": " + e);
            return false;
        }
    }
}
