/*
 * Keeps the schedule in fields. restore() loads them from preferences, and start() turns them into
 * one repeating AlarmManager broadcast or cancels it. restore must run first, or start uses the
 * defaults: off, at 20:00. The launch intent is stored only so attachTo can copy its extras.
 */
package scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lorvirio.AlarmReceiver;

import java.util.Calendar;

/**
 * Arms the daily study-reminder alarm that AlarmReceiver answers, from the reminder preferences:
 * {@link #ENABLED} (boolean) and {@link #TIME} ("HH:mm").
 */
public class AlarmScheduler {
    public static final String ENABLED = "alarm_enable_pref";
    public static final String TIME = "alarm_time_pref";

    private final Context context;
    private boolean enabled = false;
    private int hour = 20;
    private int minute = 0;
    private Intent launchIntent = null;

    public AlarmScheduler(Context context) {
        this.context = context;
    }

    /** Reads the reminder schedule from the preferences. */
    public void restore(SharedPreferences sp) {
        enabled = sp.getBoolean(ENABLED, false);
        // A missing value means 20:00. A value without a colon, or with non-numbers, keeps the
        // earlier hour and minute, though the hour may be taken first: "7" sets hour 7 and keeps
        // the minute.
        String[] time = sp.getString(TIME, "20:00").split(":");
        try {
            hour = Integer.parseInt(time[0].trim());
            minute = Integer.parseInt(time[1].trim());
        } catch (RuntimeException ignored) {
        }
    }

    /** Arms the alarm for the next reminder time, daily after that; cancels it when switched off. */
    public void start() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same request code and intent give the same PendingIntent each time, so cancel()
        // matches it and a new start() replaces the old alarm; a mutability flag is required when
        // targeting Android 12.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (!enabled) {
            alarmManager.cancel(alarm);
            return;
        }
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Example: at 21:15 with time 20:00, today's time has passed, so the first alarm is
        // tomorrow at 20:00; a time equal to now also rolls over.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Inexact repeating lets the system batch the alarm, so it may arrive somewhat late;
        // RTC_WAKEUP wakes the device for it.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarm);
    }

    /** The alarm's own intent, whose extras go on to the notice service. */
    public void setLaunchIntent(Intent intent) {
        launchIntent = intent;
    }

    public void attachTo(Intent intent) {
        // Copies nothing when no launch intent was set or it carries no extras.
        if (launchIntent != null && launchIntent.getExtras() != null) {
            intent.putExtras(launchIntent.getExtras());
        }
    }
}
