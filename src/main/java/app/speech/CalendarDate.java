/*
 * Converts a Gregorian date to its Chinese-calendar month and day once, in the constructor. getKey
 * formats them, and isUndefined reports when no key applies.
 */
package app.speech;

import android.icu.util.ChineseCalendar;

import java.util.Date;

/**
 * The Chinese lunar month and day of a date, keyed like the "L" entries of
 * mission_festival_array: month and day without leading zeros, so the Mid-Autumn festival is
 * "8/15". A day in a leap month has no festival, so it stays undefined.
 */
class CalendarDate {
    private int month = 0;
    private int day = 0;

    CalendarDate(Date date) {
        // Any exception from the calendar leaves month at 0, so the date counts as undefined and
        // getKey would give "0/0".
        try {
            ChineseCalendar lunar = new ChineseCalendar(date);
            if (lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 0) {
                // MONTH counts from 0, hence the + 1: month index 7 with day 15 gives "8/15".
                month = lunar.get(ChineseCalendar.MONTH) + 1;
                day = lunar.get(ChineseCalendar.DAY_OF_MONTH);
            }
        } catch (Exception e) {
        }
    }

    boolean isUndefined() {
        return month == 0;
    }

    String getKey() {
        return month + "/" + day;
    }
}
