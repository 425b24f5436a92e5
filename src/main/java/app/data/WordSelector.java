/*
 * Picks subsets of the shared WordBook entries, which are maps keyed by short field codes such as
 * "So" (score), "Mk" (mark), "Da" (review date) and "Hr" (reading), into a filtered list, then
 * builds a test session from that list and hands its words out one at a time. selectByMode or
 * loadLearningPlan fills filteredWords through a mode-specific filter. Most filters pass each
 * candidate through addIfMatches, which applies the star mask and the optional score, review-day
 * and note filters kept in public fields. startSession or rebuildSession turns the filtered list
 * into sessionWords, and nextWord advances sessionIndex until isFinished. Review dates in "M/D"
 * form become day-of-year numbers through monthDayOffsets and are compared with today, so bitMask,
 * levelType, day, rangeText and today must be set before a selection reads them.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import app.speech.AppUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Singleton that selects and filters word lists from the word book
 * and holds the current study session.
 */
public class WordSelector {
	/**
	 * Modes of selection.
	 */
	public enum SelectionMode { eLearnPlan, eAny, eLevel, eMinusScoreWord, eWrongRec,
        eNumber, eMarkOnly, eReviewWord, eUserClassify }

    // --- Filter settings ---

    public boolean active = true;
    /**
     * Set by addIfMatches whenever it rejects an entry and cleared only by selectByMode, so after
     * a selection it tells whether any filter dropped at least one word.
     */
    public boolean filteredOut = false;

    /**
     * May be the same list object that WordBook.getEntries returns (eAny, or user class option 2
     * with all levels), so sorting it also reorders that list.
     */
    private List filteredWords = null;

    /**
     * Days before each month in a 365-day year, indexed by month minus one: "3/15" becomes 59 + 15
     * = 74.
     */
    private int[] monthDayOffsets = {
            0,31,59,90,120,151,181,212,243,273,304,334,365 };
    /**
     * Day of the year from computeTodayIndex; countReviewWords treats 0 as not yet computed.
     */
    private int today = 0;
    /**
     * When on, addIfMatches keeps words last reviewed at least filterDays days ago, or, with
     * filterDayWithin, fewer days ago.
     */
    public boolean filterDayOn = false;
    public int filterDays = 3;
    public boolean filterDayWithin = false;

    public boolean filterRangeOn = false;
    /**
     * Operators 0 to 4 compare the score with filterMax alone; filterMin is read only by operator
     * 5.
     */
    public int filterOperator = 5;  // 0: ==, 1: <, 2: >, 3: <=, 4: >=, 5: between min and max
    public int filterMin = -5;
    public int filterMax = 50;

    /**
     * When on, only entries with a note file named after their reading (or JN) plus ".txt" pass.
     */
    public boolean filterNotesBook = false;

    /**
     * Set by requestShuffle and consumed by rebuildSession, which does nothing while it is false.
     */
    private boolean needsShuffle = false;

    // --- Session state ---

    private List sessionWords = null;
    /**
     * Position of the next word nextWord returns; endTest moves it to the end of the session.
     */
    private int sessionIndex = 0;
    private long sessionStartTime;
    private long lastTime;

    /**
     * startSession and rebuildSession reset the hit, miss and skip counters; retryCorrectCount is
     * not reset by either.
     */
    public int hitCount = 0;
    public int missCount = 0;
    public int skipCount = 0;
    public int retryCorrectCount = 0;

    /**
     * Created on the first addWrongWord call; rebuildSession and clearWrongWords set it back to
     * null.
     */
    private ArrayList wrongWords = null;
    public int defaultUnit = 1;

    /**
     * Makes getMeaning read "UsI" instead of "Ch" for entries that have it.
     */
    public boolean useUsiKey = false;

    // --- Selection parameters ---

    private int bitMask;
    /**
     * Meaning depends on the mode: packed review parameters for eReviewWord, option for
     * eUserClassify, reading length for eNumber, unit number for the learning plan (0 derives it
     * from the start date, -5 stops the plan).
     */
    private int day;
    /**
     * Level character for eLevel; in review mode 'P' filters by a date period and 'R' inverts the
     * due test.
     */
    private char levelType;
    /**
     * Period in "start~end" form, read only when levelType is 'P'.
     */
    private String rangeText;

    // --- Selector methods ---

    private static WordSelector instance;

    /**
     * Creates the one shared instance on the first call; every caller then sees the same filter
     * and session state.
     */
    public static WordSelector getInstance() {
        if (instance == null) {
            instance = new WordSelector();
        }
        return instance;
    }

    // --- Session access ---

    public int getLimitedCount() {
        // Caps the session size by AppUtil.testCount: 20 session words with testCount 10 give 10.
        int count = getSessionCount();
        return (AppUtil.testCount < count) ? AppUtil.testCount : count;
    }

    @SuppressWarnings("unchecked")
    public HashMap nextWord() {
        // Hands out the word at sessionIndex and then advances it; once the index passes the end
        // it stays there and null is returned.
        if (sessionWords == null) {
            return null;
        }
        if (sessionIndex >= 0
                && sessionIndex < sessionWords.size()) {
            return (HashMap)sessionWords.get(sessionIndex++);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public HashMap getWordAt(int idx) {
        if (sessionWords == null) {
            return null;
        }
        if (idx >= 0 && idx < sessionWords.size()) {
            return (HashMap)sessionWords.get(idx);
        }
        return null;
    }

    // --- Getters ---

    public boolean isNeedsShuffle() { return needsShuffle; }
    public int getSessionIndex() { return sessionIndex; }
    public long getLastTime() { return lastTime; }
    /**
     * isWrongEmpty guards the null list before size is read.
     */
    public int getWrongCount() {
        return isWrongEmpty() ? 0 : wrongWords.size();
    }
    public long getSessionStartTime() { return sessionStartTime; }

    public int getSessionCount() { return sessionWords == null ? 0 : sessionWords.size(); }

    /**
     * Empty and never selected are treated alike by every caller of these checks.
     */
    public boolean isFilteredEmpty() {
        return filteredWords == null || filteredWords.size() == 0;
    }

    public boolean isWrongEmpty() {
        return wrongWords == null || wrongWords.size() == 0;
    }

    public boolean isSessionEmpty() {
        return sessionWords == null || sessionWords.size() == 0;
    }

    public boolean isUsingUsiKey() { return useUsiKey; }

    /** A selection has words to test. */
    public boolean isReady() { return !isFilteredEmpty(); }

    /** Every word of the session (up to the test count) has been asked. */
    public boolean isFinished() { return isSessionEmpty() || sessionIndex >= getLimitedCount(); }

    /** Ends the session: no further word is handed out. */
    public void endTest() { sessionIndex = getSessionCount(); }

    // --- Filter by mode ---

    /**
     * Compute the bit of the highest star level: 1 << (AppUtil.getStarCount() - 1).
     *
     * @return the level flag bit
     */
    private int bitOfLevel() {
        // With 5 stars this gives 16 (binary 10000), the bit that stands for unmarked words.
        return 1 << (AppUtil.getStarCount() - 1);
    }

    /**
     * With 5 stars this gives 31; addIfMatches skips the star test entirely when the mask equals
     * it.
     */
    private int allLevelsMask() {
        return ((1 << AppUtil.getStarCount()) - 1);
    }

    /**
     * Filter marked words.
     */
    private List filterByMark(int numStars) {
        // Only entries whose "Mk" starts with a digit above 0 reach addIfMatches; unmarked entries
        // or a "0" mark are skipped.
        List allEntries = WordBook.getInstance().getEntries();
        if (allEntries == null) {
            return null;
        }

        ArrayList result = new ArrayList();
        // Clears the unmarked-word bit, since unmarked entries never get here: 31 & 15 = 15.
        // Because the result no longer equals allLevelsMask, addIfMatches then applies the star
        // test.
        numStars &= (bitOfLevel() - 1);

        for (Object obj : allEntries) {
            Map entry = (Map)obj;
            if (entry == null) {
                continue;
            }
            if (entry.containsKey("Mk")) {
                char mark = ((String)entry.get("Mk")).charAt(0);
                if (mark - '0' > 0) {
                    addIfMatches(entry, numStars, result);
                }
            }
        }
        return result;
    }

    /**
     * Parses WordBook.formatDate: digits accumulate, and each '/' replaces today with the month
     * offset for the number read before it, so the field before the last '/' is the month; the
     * trailing digits add the day, e.g. "7/4" gives 181 + 4 = 185.
     */
    private void computeTodayIndex() {
        String todayDate = WordBook.getInstance().formatDate();
        today = 0;

        int intermediate = 0;
        for (int i = 0; i < todayDate.length(); i++) {
            char ch = todayDate.charAt(i);
            if (ch >= '0' && ch <= '9') {
                intermediate = intermediate * 10 + (ch - '0');
            } else if (ch == '/') {
                today = monthDayOffsets[intermediate - 1];
                intermediate = 0;
            }
        }
        today += intermediate;
    }

    /**
     * Filter by review date.
     */
    private List filterReviewWords(int index, int numStars) {
        // Keeps words whose review date and score fit the packed day value, then runs each one
        // through addIfMatches.
        List allEntries = WordBook.getInstance().getEntries();
        if (allEntries == null) {
            return null;
        }

        ArrayList result = new ArrayList();
        // The packed value holds min score + 50 in bits 16-23, max score + 50 in bits 8-15 and the
        // review interval in days in bits 0-7: 0x2D6403 gives min -5, max 50, interval 3.
        int scoreRange = (index & 0x00FF0000) >> 16;
        int minScore = scoreRange - 50;
        scoreRange = (index & 0x0000FF00) >> 8;
        int maxScore = scoreRange - 50;
        int scheduleDate = (index & 0x000000FF);
        boolean rangeReversed = false;
        // Defaults used in period mode when rangeText has no '~'; every date text that starts with
        // a digit sorts between "0" and "A".
        String startDate = "0";
        String endDate = "A";

        if (levelType == 'P') {
            int tildeIndex = rangeText.indexOf("~");
            if (tildeIndex != -1) {
                startDate = rangeText.substring(0, tildeIndex);
                endDate = rangeText.substring(tildeIndex + 1);
                // Dates are compared as strings, not as dates. A start that sorts after the end
                // marks a period that wraps, so texts at or after the start, or at or before the
                // end, pass.
                if (startDate.compareTo(endDate) > 0) {
                    rangeReversed = true;
                }
            }
        }

        for (Object obj : allEntries) {
            Map entry = (Map)obj;
            // Entries with no review date never match any review selection.
            if (entry == null || !entry.containsKey("Da")) {
                continue;
            }
            String dateText = (String)entry.get("Da");

            if (levelType != 'P') {
                int refDay = 0;
                int refMonth = 0;
                for (int i = 0; i < dateText.length(); i++) {
                    char ch = dateText.charAt(i);
                    // The infinity mark stands for a date too old to count; the -365 sentinel
                    // makes the check below skip such an entry.
                    if (ch == '\u221E') {
                        refDay = 0;
                        refMonth = -365;
                        break;
                    }
                    if (ch >= '0' && ch <= '9') {
                        refDay = refDay * 10 + (ch - '0');
                    } else if (ch == '/') {
                        refMonth = monthDayOffsets[refDay - 1];
                        refDay = 0;
                    }
                }
                int DateRef = refMonth + refDay;
                if (DateRef == -365) {
                    continue;
                }
                // The word is due once the interval has passed since the review day.
                int dueDate = DateRef + scheduleDate;

                boolean working;
                boolean past;
                // Entries dated more than 273 days back are marked with \u221E
                if (today >= DateRef) {
                    working = dueDate <= today;
                    past = DateRef + 273 < today;
                } else {
                    // A review day later in the year than today is taken as last year, so today is
                    // moved forward by 365: reviewed 12/30 (364), today 1/2 (2), interval 3 gives
                    // due 367 <= 367, so the word is due.
                    working = dueDate <= today + 365;
                    past = DateRef + 273 < today + 365;
                }
                // Mode 'R' keeps words that are not yet due.
                if (levelType == 'R') {
                    working = !working;
                }
                // Writes the infinity mark back into the shared entry, so later passes skip it;
                // the word can still be added in this pass if it is due.
                if (past) {
                    entry.put("Da", "\u221E");
                }
                if (!working) {
                    continue;
                }
            } else {
                // Date texts of three characters or fewer never pass the period test.
                if (dateText.length() <= 3) {
                    continue;
                }
                if (dateText.compareTo(startDate) >= 0) {
                    if (!rangeReversed && dateText.compareTo(endDate) > 0) {
                        continue;
                    }
                } else {
                    if (dateText.compareTo(endDate) > 0 || !rangeReversed) {
                        continue;
                    }
                }
            }

            // The pair -50 and 202 (bytes 0 and 252) means no score limit; otherwise an entry
            // without "So" counts as score 0.
            if (minScore != -50 || maxScore != 202) {
                int wordScore = 0;
                if (entry.containsKey("So")) {
                    wordScore = Integer.parseInt((String)entry.get("So"));
                }
                if (minScore > wordScore || wordScore > maxScore) {
                    continue;
                }
            }

            addIfMatches(entry, numStars, result);
        }
        return result;
    }

    /**
     * Filter by level (hiragana, katakana, JLPT) mode.
     */
    private List filterByLevel(char levelChar, int numStars) {
        // Kana and JLPT 4/5 characters load a named asset through WordBook and then keep the
        // entries selected by filterByUserClass option 0; every other character is matched against
        // the first character of "Hd" in the current book.
        String filename = null;

        switch (levelChar) {
            case 'H':
                filename = "hiragana_tw.dz";
                break;
            case 'h':
                filename = "hiragana.dz";
                break;
            case 'K':
                filename = "katakana_tw.dz";
                break;
            case 'k':
                filename = "katakana.dz";
                break;
            case '4':
                filename = "jlpt4.dz";
                break;
            case '5':
                filename = "jlpt5.dz";
                break;
        }

        if (filename != null) {
            WordBook.getInstance().loadAsset(filename);
            return filterByUserClass(0, numStars);
        }

        // Filter by Hd field
        List allEntries = WordBook.getInstance().getEntries();
        if (allEntries == null) {
            return null;
        }

        ArrayList result = new ArrayList();
        for (Object obj : allEntries) {
            Map entry = (Map)obj;
            if (entry == null) {
                continue;
            }
            if (entry.containsKey("Hd")) {
                // Entries with an empty "Hd" string would throw here, so each "Hd" value must be
                // non-empty.
                char userClass = ((String)entry.get("Hd")).charAt(0);
                if (levelChar == userClass) {
                    addIfMatches(entry, numStars, result);
                }
            }
        }
        return result;
    }

    /**
     * Filter by user classification mode.
     */
    private List filterByUserClass(int option, int numStars) {
        // Option 2 selects by star mark; other options select by whether "Pk" starts with '1'.
        List allEntries = WordBook.getInstance().getEntries();
        if (allEntries == null) {
            return null;
        }

        if (option == 2) {
            if (numStars != allLevelsMask()) {
                return filterByMark(numStars);
            } else {
                // With every level selected the book's own list is returned, not a copy.
                return allEntries;
            }
        } else {
            // Entries flagged by Pk, or the unflagged ones for option 1
            ArrayList result = new ArrayList();
            for (Object obj : allEntries) {
                Map entry = (Map)obj;
                if (entry == null) {
                    continue;
                }
                boolean isIncorrect = false;
                // Option 0 keeps entries whose "Pk" starts with '1'; option 1 keeps all the
                // others, including those without "Pk".
                if (entry.containsKey("Pk")) {
                    char status = ((String)entry.get("Pk")).charAt(0);
                    if (status == '1') {
                        isIncorrect = true;
                    }
                }
                if (option == 1) {
                    isIncorrect = !isIncorrect;
                }
                if (isIncorrect) {
                    addIfMatches(entry, numStars, result);
                }
            }
            return result;
        }
    }

    /**
     * Filter wrong records.
     */
    private List filterWrongRecords() {
        // Keeps entries that have an "Ne" key and either no score or a score below
        // WordBook.threshold. addIfMatches is not used, so the star mask and the optional filters
        // do not apply and filteredOut stays false.
        List allEntries = WordBook.getInstance().getEntries();
        if (allEntries == null) {
            return null;
        }

        int threshold = WordBook.getInstance().threshold;
        List result = new ArrayList();
        try {
            for (Object obj : allEntries) {
                Map entry = (Map)obj;
                if (entry == null) {
                    continue;
                }
                if (!entry.containsKey("Ne")) {
                    continue;
                }
                // A score that fails to parse throws to the catch below, which ends the loop and
                // returns the entries collected so far.
                if (entry.containsKey("So") &&
                        Integer.parseInt((String)entry.get("So")) >= threshold) {
                    continue;
                }
                result.add(entry);
            }
        } catch (Exception ex) {
            // Silently handle
        }
        return result;
    }

    /**
     * Filter by number of characters (length) in reading.
     */
    private List filterByLength(int numChars, int numStars) {
        // Matches reading length exactly, e.g. 2 keeps two-character readings; entries without
        // "Hr" are skipped.
        List allEntries = WordBook.getInstance().getEntries();
        if (allEntries == null) {
            return null;
        }

        ArrayList result = new ArrayList();
        for (Object obj : allEntries) {
            Map entry = (Map)obj;
            if (entry == null) {
                continue;
            }
            String readingText = (String)entry.get("Hr");
            if (readingText != null && numChars == readingText.length()) {
                // Readings containing '~', '-' or '.' are left out even when the length matches.
                if (-1 == readingText.indexOf('~')
                        && -1 == readingText.indexOf('-')
                        && -1 == readingText.indexOf('.')) {
                    addIfMatches(entry, numStars, result);
                }
            }
        }
        return result;
    }

    /**
     * Filter negative score words.
     */
    private List filterNegativeScore() {
        // Keeps entries with a score below zero, without the star mask or the optional filters; a
        // score that fails to parse throws out of this method.
        List allEntries = WordBook.getInstance().getEntries();
        if (allEntries == null) {
            return null;
        }

        List result = new ArrayList();
        for (Object obj : allEntries) {
            Map entry = (Map)obj;
            if (entry == null) {
                continue;
            }
            if (entry.containsKey("So") &&
                    Integer.parseInt((String)entry.get("So")) < 0) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Runs the star, score, review-day and note tests in that order; each runs only while the
     * entry still matches. Matches are appended to results, and any rejection sets filteredOut.
     */
    private boolean addIfMatches(Map entry, int mask, List results) {
        boolean match = true;

        // Level/star filter
        if (mask != allLevelsMask()) {
            // Unmarked entries pass only if the mask has the unmarked bit; a marked level n needs
            // bit n-1. With 5 stars and mask 18 (10010), an unmarked word and "Mk" 2 pass, while
            // "Mk" 1 fails.
            match = (bitOfLevel() & mask) != 0;
            try {
                int level = 0;
                if (entry.containsKey("Mk")) {
                    level = ((String)entry.get("Mk")).charAt(0) - '0';
                }
                if (level > 0) {
                    if ((mask & (level > 1 ? (1 << (level - 1)) : 1)) == 0) {
                        match = false;
                    } else {
                        match = true;
                    }
                }
            } catch (Exception ex) {
                // Ignore
            }
        }

        // Score range filter
        if (match && filterRangeOn) {
            // An entry with no "So" counts as 0; an operator outside 0 to 5 leaves the match
            // unchanged.
            int score = 0;
            if (entry.containsKey("So")) {
                score = Integer.parseInt((String)entry.get("So"));
            }
            switch (filterOperator) {
                case 0:
                    match = (score == filterMax);
                    break;
                case 1:
                    match = (score < filterMax);
                    break;
                case 2:
                    match = (score > filterMax);
                    break;
                case 3:
                    match = (score <= filterMax);
                    break;
                case 4:
                    match = (score >= filterMax);
                    break;
                case 5:
                    match = (filterMin <= score && score <= filterMax);
                    break;
            }
        }

        // Review date filter
        if (match && filterDayOn) {
            // Matches when at least filterDays days have passed since the review, with the same
            // year wrap as the review filter: today 100, reviewed on day 98, filterDays 3 gives
            // 101 > 100, so no match unless filterDayWithin inverts it.
            if (entry.containsKey("Da")) {
                String dateText = (String)entry.get("Da");
                int refDay = 0;
                int refMonth = 0;
                match = false;
                for (int i = 0; i < dateText.length(); i++) {
                    char ch = dateText.charAt(i);
                    // A too-old infinity mark counts as long ago, so it matches unless
                    // filterDayWithin asks for recent words.
                    if (ch == '\u221E') {
                        match = true;
                        break;
                    }
                    if (ch >= '0' && ch <= '9') {
                        refDay = refDay * 10 + (ch - '0');
                    } else if (ch == '/') {
                        refMonth = monthDayOffsets[refDay - 1];
                        refDay = 0;
                    }
                }

                if (!match) {
                    int DateRef = refMonth + refDay;
                    if (today >= DateRef) {
                        if (DateRef + filterDays > today) {
                            match = false;
                        } else {
                            match = true;
                        }
                    } else {
                        if (DateRef + filterDays > today + 365) {
                            match = false;
                        } else {
                            match = true;
                        }
                    }
                    if (filterDayWithin) {
                        match = !match;
                    }
                } else if (filterDayWithin) {
                    match = false;
                }
            } else {
                // Entries with no review date fail the day filter in either direction.
                match = false;
            }
        }

        // Note filter
        if (match && filterNotesBook) {
            // The note file is named after the reading, falling back to "JN" when the reading is
            // missing or empty.
            String fName = (String)entry.get("Hr");
            if (fName == null || fName.length() == 0) {
                fName = (String)entry.get("JN");
            }
            if (fName != null) {
                File f = new File(AppUtil.getNotesDir(null, false), fName + ".txt");
                match = f.exists();
            } else {
                match = false;
            }
        }

        if (match) {
            results.add(entry);
        } else {
            filteredOut = true;
        }
        return match;
    }

    /**
     * Get the word list for a preset selection.
     */
    public List getPresetList(int selection) {
        // -1 is the user classification, 0 marked words, 1 to 3 readings of that length, and 4 to
        // 8 JLPT levels 5 down to 1; any other number gives null.
        switch (selection) {
            case -1:
                return filterByUserClass(0, allLevelsMask());
            case 0:
                return filterByMark(allLevelsMask());
            case 1:
                return filterByLength(1, allLevelsMask());
            case 2:
                return filterByLength(2, allLevelsMask());
            case 3:
                return filterByLength(3, allLevelsMask());
            case 4:
                return filterByLevel('5', allLevelsMask());
            case 5:
                return filterByLevel('4', allLevelsMask());
            case 6:
                return filterByLevel('3', allLevelsMask());
            case 7:
                return filterByLevel('2', allLevelsMask());
            case 8:
                return filterByLevel('1', allLevelsMask());
            default:
                return null;
        }
    }

    /**
     * For each condition {days, inverted, minScore, maxScore}, count the words
     * whose review date and score match it.
     */
    public void countReviewWords(int[][] conditions, int[] counts) {
        // For each entry with a usable review date, adds one to counts[i] for every condition i
        // that the entry meets. conditions must hold at least counts.length rows of four values:
        // days, invert flag, min score, max score.
        List allEntries = WordBook.getInstance().getEntries();
        if (allEntries == null) {
            return;
        }
        // Computes today only if loadFilterPrefs has not done so yet.
        if (today == 0) {
            computeTodayIndex();
        }

        for (Object obj : allEntries) {
            Map entry = (Map)obj;
            if (entry == null || !entry.containsKey("Da")) {
                continue;
            }
            String dateText = (String)entry.get("Da");
            int refMonth = 0;
            int refDay = 0;
            for (int i = 0; i < dateText.length(); i++) {
                char ch = dateText.charAt(i);
                if (ch == '\u221E') {
                    refMonth = -365;
                    refDay = 0;
                    break;
                }
                if (ch >= '0' && ch <= '9') {
                    refDay = refDay * 10 + (ch - '0');
                } else if (ch == '/') {
                    refMonth = monthDayOffsets[refDay - 1];
                    refDay = 0;
                }
            }
            int dateRef = refMonth + refDay;
            if (dateRef == -365) {
                continue;
            }
            int wordScore = 0;
            if (entry.containsKey("So")) {
                wordScore = Integer.parseInt((String)entry.get("So"));
            }
            for (int i = 0; i < counts.length; i++) {
                int[] condition = conditions[i];
                int days = condition[0];
                int minScore = condition[2];
                int maxScore = condition[3];
                // The year wrap is computed per condition on a fresh copy, so it never leaks into
                // the next condition.
                int todayIndex = today;
                int dueDate = days + dateRef;
                boolean due;
                if (todayIndex >= dateRef) {
                    due = dueDate <= todayIndex;
                } else {
                    todayIndex += 365;
                    due = dueDate <= todayIndex;
                }
                // A positive second value counts words that are not yet due.
                if (condition[1] > 0) {
                    due = !due;
                }
                if (due && minScore <= wordScore && wordScore <= maxScore) {
                    counts[i]++;
                }
            }
        }
    }

    // --- Sorting ---

    /**
     * Sort the word list.
     */
    public void sortWords(List wordList, final boolean ascending, final int sortField) {
        // Sorts in place; lists with fewer than two words are left alone, and a comparison that
        // throws counts as equal.
        if (wordList == null || wordList.size() < 2) {
            return;
        }

        final String dataDir = AppUtil.getNotesDir(null, false);

        Collections.sort(wordList, new Comparator() {
            // Scratch fields reused by every comparison.
            String note1, note2;

            @Override
            public int compare(Object objL, Object objR) {
                Map L1 = (Map)objL;
                Map R1 = (Map)objR;
                int ret = 0;

                try {
                    if (ascending) {
                        ret = compareBy(L1, R1);
                    } else {
                        // Descending order simply negates the ascending result.
                        ret = compareBy(L1, R1) * -1;
                    }
                } catch (Exception ex) {
                    ret = 0;
                }
                return ret;
            }

            private int compareBy(Map L1, Map R1) {
                switch (sortField) {
                    case 0: {
                        try {
                            // Numeric "Lid" order by subtraction; a missing or non-numeric value
                            // makes the pair compare equal.
                            int amount1 = Integer.parseInt((String)L1.get("Lid"));
                            int amount2 = Integer.parseInt((String)R1.get("Lid"));
                            return (amount1 - amount2);
                        } catch (Exception ex) {
                            return 0;
                        }
                    }
                    case 1: {
                        note1 = (String)L1.get("JN");
                        note2 = (String)R1.get("JN");
                        // A missing "JN" throws here, and compare turns that into 0.
                        return note1.compareToIgnoreCase(note2);
                    }
                    case 2: {
                        note1 = (String)L1.get("Hr");
                        note2 = (String)R1.get("Hr");
                        return note1.compareToIgnoreCase(note2);
                    }
                    case 3: {
                        note1 = (String)L1.get("Ts");
                        note2 = (String)R1.get("Ts");
                        return note1.compareToIgnoreCase(note2);
                    }
                    case 4: {  // Meaning
                        note1 = getMeaning(L1);
                        note2 = getMeaning(R1);
                        return note1.compareToIgnoreCase(note2);
                    }
                    case 5: {  // Mark
                        try {
                            if (L1.containsKey("Mk")) {
                                if (R1.containsKey("Mk")) {
                                    // The higher mark sorts first in ascending order, and marked
                                    // words sort before unmarked ones.
                                    return Integer.parseInt((String)R1.get("Mk"))
                                            - Integer.parseInt((String)L1.get("Mk"));
                                } else {
                                    return -1;
                                }
                            } else if (R1.containsKey("Mk")) {
                                return 1;
                            }
                        } catch (Exception ex) {}
                        return 0;
                    }
                    case 6: {  // Note
                        // Without a notes directory every pair compares equal.
                        if (dataDir == null) {
                            return 0;
                        }
                        note1 = (String)L1.get("Hr");
                        if (note1 == null || note1.length() == 0) {
                            note1 = (String)L1.get("JN");
                        }
                        note2 = (String)R1.get("Hr");
                        if (note2 == null || note2.length() == 0) {
                            note2 = (String)R1.get("JN");
                        }
                        // Words that have a note file sort before those that do not; two with
                        // notes, or two without, compare equal.
                        if (note1 != null && new File(dataDir, note1 + ".txt").exists()) {
                            return (note2 == null || !new File(dataDir, note2 + ".txt").exists()) ? -1 : 0;
                        }
                        return (note2 == null || !new File(dataDir, note2 + ".txt").exists()) ? 0 : 1;
                    }
                    case 7: {  // Score
                        try {
                            note1 = (String)L1.get("So");
                            note2 = (String)R1.get("So");
                            if (note1 != null) {
                                if (note2 != null) {
                                    // A missing score counts as 0: "5" against no score returns 5,
                                    // so the scored word sorts after it.
                                    return (Integer.parseInt(note1) - Integer.parseInt(note2));
                                } else {
                                    return Integer.parseInt(note1);
                                }
                            } else if (note2 != null) {
                                return -(Integer.parseInt(note2));
                            }
                        } catch (Exception ex) {}
                        return 0;
                    }
                    default: {  // Review date
                        note1 = (String)L1.get("Da");
                        note2 = (String)R1.get("Da");
                        // An entry with no date gets -1 ascending and 1 descending, which compare
                        // negates, so dated entries come first in both directions.
                        if (note2 == null || note2.length() == 0) {
                            return (note1 == null || note1.length() == 0) ? 0 : (ascending ? -1 : 1);
                        }
                        if (note1 == null || note1.length() == 0) {
                            return ascending ? 1 : -1;
                        }
                        // The infinity mark (U+221E, 8734) sorts before every date in ascending
                        // order and after them in descending order.
                        int ccode = note2.charAt(0);  // \u221E
                        if (ccode == 8734) {
                            return (note1.charAt(0) == 8734) ? 0 : 1;
                        }
                        ccode = note1.charAt(0);  // \u221E
                        if (ccode == 8734) {
                            return -1;
                        }
                        // Plain "M/D" texts compare as strings, so "10/1" sorts before "9/1".
                        return note1.compareToIgnoreCase(note2);
                    }
                }
            }
        });
    }

    /**
     * Sort the currently filtered word list.
     */
    public void sortFiltered(boolean ascending, int sortField) {
        // Sorts filteredWords in place, which may also reorder the WordBook list it shares.
        if (isFilteredEmpty()) {
            return;
        }
        sortWords(filteredWords, ascending, sortField);
    }

    // --- Session building ---

    /**
     * Return a copy of the filtered words, shuffled within three score groups:
     * score up to 1, score up to the limit, and above the limit.
     */
    public List shuffleFilteredByScore(int scoreLimit) {
        // Builds a new list and leaves filteredWords in its order. Each word is inserted at a
        // random position from 0 to the group size, which gives a random order within each group.
        if (isFilteredEmpty()) {
            return null;
        }
        List lowScore = new ArrayList();
        List midScore = new ArrayList();
        List highScore = new ArrayList();
        for (int i = 0; i < filteredWords.size(); i++) {
            Map entry = (Map)filteredWords.get(i);
            if (entry == null) {
                continue;
            }
            // Group 0 holds words with no score or a score of 1 or less, group 1 scores from 2 to
            // scoreLimit, group 2 scores above it; with a limit of 5, scores 0, 3 and 7 land in
            // groups 0, 1 and 2.
            int group = 0;
            if (entry.containsKey("So")) {
                int score = Integer.parseInt((String)entry.get("So"));
                if (score > 1) {
                    group = (score > scoreLimit) ? 2 : 1;
                }
            }
            if (group == 0) {
                lowScore.add((int)(Math.random() * 30000.0) % (lowScore.size() + 1), entry);
            } else if (group == 1) {
                midScore.add((int)(Math.random() * 30000.0) % (midScore.size() + 1), entry);
            } else {
                highScore.add((int)(Math.random() * 30000.0) % (highScore.size() + 1), entry);
            }
        }
        lowScore.addAll(midScore);
        lowScore.addAll(highScore);
        return lowScore;
    }

    /**
     * Start a session with one randomly chosen word from the filtered list.
     */
    public void startSession(int numStars, long currentTime) {
        // Replaces any earlier session, even when nothing is filtered, so isSessionEmpty then
        // reports true.
        sessionWords = new ArrayList();
        if (isFilteredEmpty()) {
            return;
        }

        List entries = getFilteredWords();

        // Select first question at random
        int idx = (int)(Math.random() * 30000.0) % entries.size();
        // Only this single word starts the session; more can be appended through addToSession.
        Map firstWord = (Map)entries.get(idx);
        sessionWords.add(firstWord);

        // Counters and index reset only when a word was picked; an empty filtered list returns
        // before this point.
        sessionStartTime = currentTime;
        sessionIndex = 0;
        hitCount = 0;
        missCount = 0;
        skipCount = 0;
    }

    /**
     * Rebuild session shuffle if requested.
     */
    public void rebuildSession(int limitTime) {
        // Runs only once per requestShuffle call, and clears the flag first.
        if (!needsShuffle) {
            return;
        }
        needsShuffle = false;
        sessionWords = new ArrayList();
        if (isFilteredEmpty()) {
            return;
        }

        List entries = getFilteredWords();

        // Scores of 1 or less, or no score, go to ONE_CHOICE, scores up to limitTime to
        // TWO_CHOICES, the rest to THREE_CHOICES; each group is shuffled by random insertion, then
        // appended in that order.
        final int ONE_CHOICE = 0, TWO_CHOICES = 1, THREE_CHOICES = 2;
        List nohit = null, once = new ArrayList(), twice = new ArrayList();
        for (int i = 0; i < entries.size(); i++) {
            Map L1 = (Map)entries.get(i);
            if (L1 == null) {
                continue;
            }
            int ntype;
            if (L1.containsKey("So")) {
                int s = Integer.parseInt((String)L1.get("So"));
                ntype = (s > 1) ? ((s > limitTime) ? THREE_CHOICES : TWO_CHOICES) : ONE_CHOICE;
            } else {
                ntype = ONE_CHOICE;
            }
            if (ntype == ONE_CHOICE) {
                // The lowest-score group is built directly in sessionWords, so those words come
                // first.
                nohit = sessionWords;
                int pos = (int)(Math.random() * 30000.0) % (nohit.size() + 1);
                nohit.add(pos, L1);
            } else if (ntype == TWO_CHOICES) {
                int pos = (int)(Math.random() * 30000.0) % (once.size() + 1);
                once.add(pos, L1);
            } else {
                int pos = (int)(Math.random() * 30000.0) % (twice.size() + 1);
                twice.add(pos, L1);
            }
        }
        sessionWords.addAll(once);
        sessionWords.addAll(twice);

        // Uses the wall clock, while startSession takes its start time from the caller.
        sessionStartTime = System.currentTimeMillis();
        sessionIndex = 0;
        hitCount = 0;
        missCount = 0;
        skipCount = 0;
        wrongWords = null;
    }

    /**
     * Load the learning plan from the preferences and select the words of the current unit.
     */
    public void loadLearningPlan(Activity activity) {
        // Clears the selection first, so every early return leaves filteredWords null.
        filteredWords = null;
        SharedPreferences prefs = AppUtil.getPrefs(activity);
        if (prefs == null) {
            return;
        }
        // The user classification (-1) first loads the storage file whose name is kept in the
        // preferences.
        int selection = prefs.getInt("m_nLearningObjectSelect", 0);
        if (selection == -1) {
            String objective = prefs.getString("m_sUserClassifyObjective", null);
            if (objective == null) {
                return;
            }
            WordBook.getInstance().loadStorageFile(objective);
        }
        // A day value of -5 stops after the optional load, leaving no selection.
        if (day == -5) {
            return;
        }
        List list = getPresetList(selection);
        filteredWords = list;
        if (list == null || list.size() == 0) {
            return;
        }
        int order = prefs.getInt("m_nLearningAscendDescend", 0);
        int unitNumber = 1;
        // Sort direction and field come from the preferences; 0 means ascending.
        sortFiltered(order == 0, prefs.getInt("m_nLearningSorting", 0));
        List sorted = filteredWords;
        // A preset day is used as the unit; 0 derives it from the start date: 10 days after the
        // start with weekly units gives 10 / 7 + 1 = 2.
        int unit = day;
        if (unit == 0) {
            int unitType = prefs.getInt("m_nLearningUnit", 0);
            int daysPerUnit = unitType == 1 ? 7 : unitType == 2 ? 30 : 1;
            long beginning = prefs.getLong("m_beginningDate", 0L);
            if (beginning == 0L) {
                return;
            }
            unit = (int)((System.currentTimeMillis() - beginning) / DateUtils.DAY_IN_MILLIS) / daysPerUnit + 1;
        }
        // Units below 1 fall back to unit 1.
        if (unit >= 1) {
            unitNumber = unit;
        }
        int quantity = prefs.getInt("m_nLearningQuality", 5);
        int choiceType = prefs.getInt("m_nLearningCType", 0);
        // Unit n takes words (n-1)*quantity up to n*quantity, cut at the list end: unit 2 with
        // quantity 5 gives indices 5 to 9.
        int from = (unitNumber - 1) * quantity;
        int to = quantity * unitNumber;
        if (to > sorted.size()) {
            to = sorted.size();
        }
        // A unit that starts past the end of the list leaves no selection.
        if (from < sorted.size() && from >= 0 && to != 0) {
            if (choiceType == 0) {
                // subList returns a view backed by the sorted list, not a copy.
                filteredWords = sorted.subList(from, to);
            } else {
                // Fixed seed keeps the shuffled order stable between calls
                int size = sorted.size();
                // Seeding Random with the list size gives the same permutation whenever the size
                // is the same, so consecutive units take disjoint slices of it.
                ArrayList indices = new ArrayList(size);
                for (int i = 0; i < size; i++) {
                    indices.add(Integer.valueOf(i));
                }
                Collections.shuffle(indices, new Random(size));
                filteredWords = new ArrayList();
                for (; from < to; from++) {
                    filteredWords.add((Map)sorted.get(((Integer)indices.get(from)).intValue()));
                }
            }
        } else {
            filteredWords = null;
        }
    }

    // --- Filter management ---

    /**
     * Compute the filtered word list for the given mode.
     */
    public void selectByMode(SelectionMode mode) {
        // Reads bitMask, levelType, day and rangeText, which the setters must fill before this
        // call.
        filteredWords = null;
        filteredOut = false;

        switch (mode) {
            case eAny:
                filteredWords = WordBook.getInstance().getEntries();
                break;
            case eLevel:
                filteredWords = filterByLevel(levelType, bitMask);
                break;
            case eMarkOnly:
                filteredWords = filterByMark(bitMask);
                break;
            case eReviewWord:
                filteredWords = filterReviewWords(day, bitMask);
                break;
            case eMinusScoreWord:
                filteredWords = filterNegativeScore();
                break;
            case eUserClassify:
                filteredWords = filterByUserClass(day, bitMask);
                break;
            case eNumber:
                filteredWords = filterByLength(day, bitMask);
                break;
            case eWrongRec:
                filteredWords = filterWrongRecords();
                break;
            // The learning plan is not filtered here and leaves the selection null;
            // loadLearningPlan fills it instead.
            case eLearnPlan:
                break;
            default:
                break;
        }
    }

    /**
     * Reset all filter settings.
     */
    public void resetFilters() {
        // Only the on flags are cleared; the day count, operator and score bounds are kept for the
        // next time a filter is turned on.
        filterDayOn = false;
        filterRangeOn = false;
        filterNotesBook = false;
    }

    /**
     * Clear the current session.
     */
    public void clearSession() {
        sessionWords = null;
    }

    /**
     * Clear wrong words collection.
     */
    public void clearWrongWords() {
        wrongWords = null;
    }

    /**
     * Set the bit mask for level filtering.
     */
    public void setBitMask(int mask) {
        bitMask = mask;
    }

    /**
     * Get current filtered words list.
     */
    public List getFilteredWords() {
        return filteredWords;
    }
    /**
     * Reset bit mask to include all levels.
     */
    public void resetBitMask() {
        // Selects every star level and unmarked words too, which also turns off the star test in
        // addIfMatches.
        bitMask = allLevelsMask();
    }

    /**
     * Reset session index.
     */
    public void resetSessionIndex() {
        sessionIndex = 0;
    }

    /**
     * Set level type for filtering.
     */
    public void setLevelType(char type) {
        levelType = type;
    }

    /**
     * Set day value for filtering.
     */
    public void setDay(int d) {
        day = d;
    }

    /**
     * Set range text for review date filtering.
     */
    public void setRangeText(String text) {
        rangeText = text;
    }

    /**
     * Set session start time.
     */
    public void setSessionStartTime(long time) {
        sessionStartTime = time;
    }

    /**
     * Set last time.
     */
    public void setLastTime(long time) {
        lastTime = time;
    }

    /**
     * Set shuffle flag.
     */
    public void requestShuffle() {
        needsShuffle = true;
    }

    /**
     * Add a word to the session list.
     */
    public void addToSession(Map word) {
        // Ignored until startSession or rebuildSession has created the session list.
        if (sessionWords != null && word != null) {
            sessionWords.add(word);
        }
    }

    /**
     * Add word to wrong words list.
     */
    @SuppressWarnings("unchecked")
    public void addWrongWord(Map word) {
        // contains uses Map.equals, so two entries with equal contents are added only once.
        try {
            if (wrongWords == null) {
                wrongWords = new ArrayList();
            }
            if (!wrongWords.contains(word)) {
                wrongWords.add(word);
            }
        } catch (Exception ex) {
            // Silently handle
        }
    }

    /**
     * Keep only session words whose reading length lies within the range,
     * ordered by how close their length is to that of the first word.
     */
    public void filterSessionByLength(int minChars, int maxChars) {
        // Every session word needs a non-null "Hr". Groups words by how far their reading length
        // is from the first word's, nearest first, and drops lengths outside minChars to maxChars.
        // First length 3, range 2 to 4, lengths [3,5,2,4,3] give [3,3,4,2].
        if (sessionWords == null || sessionWords.size() == 0) {
            return;
        }

        Map firstWord = (Map)sessionWords.get(0);
        int wordLength = ((String)firstWord.get("Hr")).length();
        List noTestList = new ArrayList();
        int lengthDiff = 0;

        while (sessionWords.size() != 0) {
            if (minChars <= wordLength + lengthDiff
                    && wordLength + lengthDiff <= maxChars) {
                List alternative = new ArrayList();
                for (Object obj : sessionWords) {
                    Map entry = (Map)obj;
                    String key = (String)entry.get("Hr");
                    // Words of the current length move to the result, and other in-range words
                    // stay for later passes; out-of-range words are dropped here.
                    if (key.length() == wordLength + lengthDiff) {
                        noTestList.add(entry);
                    } else if (minChars <= key.length()
                            && key.length() <= maxChars) {
                        alternative.add(entry);
                    }
                }
                sessionWords = alternative;
            }
            // Shorter lengths are taken after the longer one at the same distance, and once only
            // at distance 0.
            if (lengthDiff != 0) {
                if (minChars <= wordLength - lengthDiff
                        && wordLength - lengthDiff <= maxChars) {
                    List alternative = new ArrayList();
                    for (Object obj : sessionWords) {
                        Map entry = (Map)obj;
                        String key = (String)entry.get("Hr");
                        if (key.length() == wordLength - lengthDiff) {
                            noTestList.add(entry);
                        } else if (minChars <= key.length()
                                && key.length() <= maxChars) {
                            alternative.add(entry);
                        }
                    }
                    sessionWords = alternative;
                }
            }
            lengthDiff++;
        }
        sessionWords = noTestList;
    }

    // --- Filter save/load ---

    /**
     * Save current filter settings to SharedPreferences.
     */
    public void saveFilterPrefs(Context ctx, String filterName) {
        // A named filter is written to its own preferences file, and otherwise to the
        // application's default preferences; apply writes in the background.
        SharedPreferences.Editor editor;
        if (filterName != null) {
            editor = ctx.getSharedPreferences(filterName, Context.MODE_PRIVATE).edit();
        } else {
            editor = AppUtil.getPrefsEditor(ctx);
        }
        editor.putBoolean("filter_word_day_on", filterDayOn);
        editor.putInt("filter_word_day", filterDays);
        editor.putBoolean("filter_day_within", filterDayWithin);
        editor.putBoolean("filter_word_range_on", filterRangeOn);
        editor.putInt("filter_word_operator", filterOperator);
        editor.putInt("filter_word_min", filterMin);
        editor.putInt("filter_word_max", filterMax);
        editor.putBoolean("filter_notes_book_on", filterNotesBook);
        editor.apply();
    }

    /**
     * Load filter settings from SharedPreferences.
     */
    public void loadFilterPrefs(Context ctx, String filterName) {
        // The fallback values match the field initializers, so a filter that was never saved
        // restores the defaults.
        SharedPreferences prefs;
        if (filterName != null) {
            prefs = ctx.getSharedPreferences(filterName, Context.MODE_PRIVATE);
        } else {
            prefs = AppUtil.getPrefs(ctx);
        }
        filterDayOn = prefs.getBoolean("filter_word_day_on", false);
        filterDays = prefs.getInt("filter_word_day", 3);
        filterDayWithin = prefs.getBoolean("filter_day_within", false);
        filterRangeOn = prefs.getBoolean("filter_word_range_on", false);
        filterOperator = prefs.getInt("filter_word_operator", 5);
        filterMin = prefs.getInt("filter_word_min", -5);
        filterMax = prefs.getInt("filter_word_max", 50);
        filterNotesBook = prefs.getBoolean("filter_notes_book_on", false);
        // Refreshes today, which the review filters and the day filter in addIfMatches compare
        // against.
        computeTodayIndex();
    }

    // --- Session stats and management ---

    public String buildWrongWordsText(boolean japaneseMode) {
        // One line per wrong word, or null when there are none; an exception stops the loop, and
        // the text built so far is returned.
        if (wrongWords == null || wrongWords.size() == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        try {
            for (Object obj : wrongWords) {
                Map L1 = (Map)obj;
                if (L1 == null) {
                    continue;
                }
                // Japanese mode writes the tag-stripped reading and, if "Ch" exists, '=' and the
                // meaning passed through AppUtil.truncateTerms with 8.
                if (japaneseMode) {
                    sb.append(AppUtil.stripTags((String)L1.get("Hr")));
                    if (L1.containsKey("Ch")) {
                        sb.append('=');
                        sb.append(AppUtil.truncateTerms(getMeaning(L1), 8));
                    }
                } else {
                    // The other mode writes JN=Hr, adding "Ts" and "Ch" only for entries that have
                    // a "USER" key.
                    sb.append((String)L1.get("JN"));
                    sb.append('=');
                    sb.append((String)L1.get("Hr"));
                    if (L1.containsKey("USER")) {
                        sb.append('=');
                        sb.append((String)L1.get("Ts"));
                        sb.append('=');
                        sb.append((String)L1.get("Ch"));
                    }
                }
                sb.append('\n');
            }
        } catch (Exception ex) {}
        return sb.toString();
    }

    /**
     * Returns "Ch", or "UsI" when useUsiKey is set and the entry has it; the result may be null.
     */
    public String getMeaning(Map L1) {
        String key = "Ch";
        if (useUsiKey) {
            if (L1.containsKey("UsI")) {
                key = "UsI";
            }
        }
        return (String)L1.get(key);
    }
}
