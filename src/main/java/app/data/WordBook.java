package app.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.util.SparseIntArray;

import app.speech.AppUtil;
import app.speech.ChunkInfo;

import com.ralrodor.ClassifyManager;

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

public class WordBook {

    public interface OnCompleteListener {
        void onComplete();
    }

    private static WordBook instance;
    private Context context = null;
    // Word entries
    protected List entries = null;
    protected int wordCount = 0;
    protected ArrayList history = null;
    // Test record variables
    private int level = 3;
    public int correctCount = 0;
    public int wrongCount = 0;
    public int threshold = 5;
    public int maxScore = 0;
    private int total1 = 0;
    private int total2 = 0;
    private int spend3 = 0;
    private int spend7 = 0;
    boolean marksDirty = false;
    private int lastSavedScore = 0;
    private boolean loaded = false;
    boolean scoreDirty = false;
    public String date;
    // Current wordbook state
    private String currentSource = null;
    private String currentPath = null;
    // Last Lid assigned while parsing, or number of exported lines
    private int lidCounter = 0;

    protected WordBook() {
        entries = new ArrayList();
        history = new ArrayList();
        new ScoreSaveTask();
        new ExportTask(null, null, null);
    }

    public static WordBook getInstance() {
        WordBook current = instance;
        if (current == null || current.entries == null) {
            instance = new WordBook();
        }
        return instance;
    }

    private static int compareEntries(Map a, Map b) {
        String key1 = (String) a.get("Hr") + (String) a.get("JN");
        String key2 = (String) b.get("Hr") + (String) b.get("JN");
        return key1.compareToIgnoreCase(key2);
    }

    private void loadFile(File f, String source) {
        // Reloading the source that is already current is skipped; currentSource is set before
        // parsing, so a parse that throws still counts as loaded.
        if (currentSource != null && currentSource.equals(source)) return;
        currentSource = source;
        currentPath = f.getAbsolutePath();
        try {
            // Pass flags and the Lid counter are reset before each parse so numbering starts again
            // at zero for the new wordbook.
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

    private String formatEntryLine(Map entry) {
        StringBuilder sb = new StringBuilder();
        // Every line begins with a newline rather than ending with one, so appending to an
        // existing file always starts a fresh line.
        sb.append("\n");
        // Line layout is JN=Hr, then =Ts and =UsI (or =Ch for user entries without UsI); e.g. JN
        // "a", Hr "b", USER set, Ts "t", Ch "c" gives "\na=b=t=c".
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

    public boolean writeEntries(List entries, File file) {
        if (file == null) return false;
        try {
            // An existing file is appended to, never truncated; a missing one is created and
            // filled from scratch.
            if (file.exists()) {
                Writer writer = new FileWriter(file, true);
                Iterator iter = entries.iterator();
                while (iter.hasNext()) {
                    Map entry = (Map) iter.next();
                    // Null entries are skipped rather than written as empty lines.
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

    public boolean saveEntry(Map entry, File file) {
        boolean isNew = true;
        try {
            // A missing JN or Hr becomes "", so it matches only items whose value is the empty
            // string, never items lacking the key.
            String jn = entry.containsKey("JN") ? (String) entry.get("JN") : "";
            String hr = entry.containsKey("Hr") ? (String) entry.get("Hr") : "";
            Iterator iter = entries.iterator();
            while (iter.hasNext()) {
                Map item = (Map) iter.next();
                if (item == null) continue;
                if (!jn.equals(item.get("JN"))) continue;
                if (!hr.equals(item.get("Hr"))) continue;
                isNew = false;
                // An existing item is only changed when the incoming entry carries UsI; marks are
                // flagged dirty only when Mk actually differs.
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
            // Any failure while scanning falls back to adding the entry as new.
            isNew = true;
        }
        if (isNew) { // add a new entry to user user dictionary.
            // The ID is taken before the add, e.g. wordCount 100 and 5 entries give "105".
            entry.put("ID", Integer.toString(wordCount + entries.size()));
            if (!entry.containsKey("Ch")) {
                entry.put("Ch", (String) entry.get("UsI"));
            }
            entry.put("Pk", "1");
            entry.put("USER", "1");
            if (entry.containsKey("Mk")) {
                setMarksDirty(true);
            }
            this.entries.add(entry);
        }
        // The entry is written to the file whether it was new or updated, so an update appends
        // another line.
        ArrayList entryList = new ArrayList();
        entryList.add(entry);
        return writeEntries(entryList, file);
    }

    public int countMarked() {
        int total = 0;
        if (entries != null) {
            try {
                Iterator iter = entries.iterator();
                while (iter.hasNext()) {
                    Map entry = (Map) iter.next();
                    if (entry != null && entry.containsKey("Pk")) {
                        // Pk counts only when its first character is '1'; an exception stops the
                        // scan and returns the count reached so far.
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

    public boolean isPlainText(InputStream in) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF8"));
            int ch;
            boolean plainText;
            do {
                ch = reader.read();
                // CR, LF, TAB and end of stream are allowed; any other ISO control character ends
                // the scan as not plain text.
                boolean isSpecial = ch == -1 | ch == 13 | ch == 10 | ch == 9;
                plainText = !Character.isISOControl(ch) | isSpecial;
            } while (plainText && ch != -1);
            // The caller must have marked the stream, since reading here consumes it; without a
            // mark the reset throws and false is returned.
            in.reset();
            return plainText;
        } catch (Exception ignored) {
        }
        return false;
    }

    public void pruneHistory(int maxAgeDays) {
        if (history == null) return;
        ArrayList pruned = new ArrayList(history.size());
        // A limit of zero or less keeps nothing and empties the history.
        if (maxAgeDays > 0) {
            Iterator iter = history.iterator();
            while (iter.hasNext()) {
                ChunkInfo chunk = (ChunkInfo) iter.next();
                long diff = System.currentTimeMillis() - chunk.getOffset();
                // toDays truncates, so a chunk 47 hours old counts as 1 day and is kept when
                // maxAgeDays is 2.
                if (TimeUnit.MILLISECONDS.toDays(diff) < maxAgeDays) {
                    pruned.add(chunk);
                }
            }
        }
        history = pruned;
    }

    // --- Core load / save --------------------------------------------------

    public boolean copyToStorage(InputStream in, String filename) {
        String folder = AppUtil.getUserClassifyDir(context, true);
        if (folder != null) {
            try {
                File out = new File(folder, filename);
                // An existing file is never overwritten; false is returned and the input stream is
                // left open in that case.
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

    public void loadStream(InputStream stream, boolean toUsI) {
        if (stream != null) {
            try {
                new RecordParser(stream, null, false, toUsI);
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    public void markLevel(int level) {
        if (entries != null) {
            Iterator iter = entries.iterator();
            while (iter.hasNext()) {
                Map entry = (Map) iter.next();
                if (entry.containsKey("Mk")) {
                    // Mk's first character is read as a digit; only positive levels can match, and
                    // other entries keep their Pk unchanged.
                    int markLevel = ((String) entry.get("Mk")).charAt(0) - '0';
                    if (markLevel > 0 && markLevel == level) {
                        entry.put("Pk", "1");
                    }
                }
            }
        }
    }

    public void loadFromStorage(String source, boolean toUsI) {
        try {
            // Entries are parsed into the current list without resetting currentSource or pass
            // flags.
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

    public void clearNewFlags() {
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            Map entry = (Map) iter.next();
            if (entry != null && entry.containsKey("Ne")) {
                entry.remove("Ne");
            }
        }
    }

    public void deleteStorageFile(String source) {
        String folder = AppUtil.getUserClassifyDir(context, true);
        if (folder != null) {
            File file = new File(folder, source);
            if (file.exists()) {
                file.delete();
                // Clearing currentSource lets the same name be loaded again instead of being
                // skipped as already current.
                if (currentSource != null && currentSource.equals(source)) {
                    currentSource = null;
                }
            }
            // Also delete companion .rc file if present
            File rc = new File(folder, source + ".rc");
            if (rc.exists()) rc.delete();
        }
    }

    public void resetUserDictionary() {
        try {
            String folder = AppUtil.initBaseDir(context, false);
            if (folder != null) {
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
                        // Marks and study fields are kept by JN+Hr before the dictionary is
                        // rebuilt, then copied onto the matching fresh entries.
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
                        new DictionaryLoader();
                        Iterator iter = entries.iterator();
                        while (iter.hasNext()) {
                            Map entry = (Map) iter.next();
                            String key = (String) entry.get("JN") +
                                    (String) entry.get("Hr");
                            Map item = (Map) backup.get(key);
                            if (item == null) continue;
                            // A field missing from the backup is removed, so the fresh entry ends
                            // up exactly as the old one was for Mk, So, Da and Ne.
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
                        // Scores and marks are written back so the rebuilt dictionary keeps the
                        // user's progress.
                        loaded = true;
                        saveScores();
                        setMarksDirty(true);
                        saveMarks(false);
                    }
                } else {
                    // With no dictionary file present, only the in-memory entries are cleared.
                    clearEntries();
                }
            }
        } catch (Exception e) {
            AppUtil.showToastText(getContext(),
                    "Error: Cannot delete Dictionary in SD card!");
        }
    }

    public Map findEntry(String baseWord, String syllable) {
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            Map entry = (Map) iter.next();
            // A null baseWord or syllable throws here.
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

    public int getRemainingCredit() {
        // One credit per 250 points minus credits already spent, e.g. a score of 1000 with a spend
        // level of 1 gives 3.
        return (getTotalScore() / 250) - getSpendLevel();
    }

    public int getLidCounter() {
        return lidCounter;
    }

    public List getEntries() {
        return entries;
    }

    public String formatDate() {
        // Locale.US keeps ASCII digits whatever the device locale, e.g. "03/07".
        date = new SimpleDateFormat("MM/dd",Locale.US).format(new Date());
        return date;
    }

    public int getTotalScore() {
        int totalScore = total2;
        if (totalScore >= 999) return 44;
        // e.g. total1 2 and total2 100 give 900, under the 2997 cap at level 3.
        totalScore += (total1 * 400);
        if (level * 999 < totalScore) {
            totalScore = (level - 3) * 999;
            if (totalScore < 0) return 55;
        }
        return totalScore;
    }

    public int getSpendLevel() {
        int levelBy3 = spend3 / 3;
        int levelBy7 = spend7 / 7;
        // When the two counters agree on a level it is used, e.g. spend3 6 and spend7 14 give 2;
        // otherwise the level is derived from the total score.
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
        // Assets have no file path, so currentPath is cleared.
        currentPath = null;
        try {
            resetPassFlags();
            lidCounter = 0;
            InputStream baseIn = context.getResources().getAssets().open(asset);
            // Assets are expected gzip-compressed; closing the base stream releases the asset.
            GZIPInputStream gzIn = new GZIPInputStream(baseIn);
            new RecordParser(gzIn, null, true, false);
            baseIn.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike the file loaders, this always reloads, even for the current name, and leaves closing
     * the stream to the caller.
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

    public void loadFileByName(File file) {
        if (file == null) return;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Only the last extension is stripped, e.g. "a.b.txt" gives "a.b" and ".rc" gives "".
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
            }
        }
    }
}
