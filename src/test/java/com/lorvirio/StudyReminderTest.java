/*
 * Robolectric tests of the study reminder, driven through preferences and the framework's shadow
 * services rather than through the reminder classes directly. setUp grabs the application and the
 * shadow AlarmManager before each test, and the helpers depend on it. setReminder writes the
 * preferences, boot delivers the boot broadcast, and the alarm shadow is then inspected or fired
 * so the notification shadow can be checked. The overlay test starts OverlayNoticeService and
 * advances the main looper's clock second by second to watch the vibration, the overlay window and
 * the self-stop.
 */
package com.lorvirio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import scheduler.AlarmScheduler;

/** The study reminder: boot arms the alarm, the alarm posts the notice, the overlay notice times out. */
@RunWith(RobolectricTestRunner.class)
public class StudyReminderTest {
    private Application app;
    /**
     * Shadow of the real AlarmManager, so it sees every alarm the receivers set during a test.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * commit is synchronous, so both values are stored before the boot broadcast reads them.
     */
    private void setReminder(boolean on, String time) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(AlarmScheduler.ENABLED, on).putString(AlarmScheduler.TIME, time).commit();
    }

    private void boot() {
        // sendBroadcast only queues delivery; the receivers run on the main looper.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Draining the main looper runs the boot receiver, so the alarm is set before any
        // assertion looks for it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bootReArmsTheReminderAlarmAtItsTime() {
        setReminder(true, "07:30");
        boot();
        // Returns the earliest alarm without removing it, and null when none is set; the
        // switched-off case below relies on that null.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // Together with the next assertion this pins the trigger to the next 07:30 within a day:
        // at 08:00 it lands tomorrow, 23.5 hours ahead; at 07:00 it lands today, 30 minutes ahead.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        // The alarm's PendingIntent must target AlarmReceiver, or firing it would never post the
        // reminder.
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // switched off, the next boot takes the alarm away
        setReminder(false, "07:30");
        boot();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void theAlarmPostsTheReminderThatOpensLearningProgress() {
        setReminder(true, "21:00");
        boot();
        // fireAlarm sends the alarm's PendingIntent; idling the looper then lets the receiver post
        // the notification.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        Notification notice = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(com.belmeza.R.string.bookplan_page), notice.extras.getString(Notification.EXTRA_TITLE));
        // The content intent is checked by class name as a string, so the target activity needs no
        // import here.
        assertEquals("com.belmeza.learningProgress",
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void overlayNoticeVibratesAndStopsAfterItsTime() {
        // The value "3" matches the three seconds the test later waits before the service stops
        // itself.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alarm_play_time_pref", "3").commit();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // create then startCommand with flags 0 and start id 1, as the system would deliver a
        // single start.
        ServiceController<OverlayNoticeService> controller =
                Robolectric.buildService(OverlayNoticeService.class).create().startCommand(0, 1);
        OverlayNoticeService service = controller.get();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Pattern read as no delay, 500 ms on, 500 ms off.
        assertArrayEquals(new long[]{0, 500, 500}, shadowOf(vibrator).getPattern());
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // The service must have added exactly one view to the window manager as its overlay.
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Advancing the clock two seconds runs only tasks due by then; the service must still be
        // running and must not have posted yet.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf(nm).size());

        // The third second reaches the preference's time: vibration stops, one notification is
        // posted and the service stops itself.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(1, shadowOf(nm).size());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroying the service must remove its overlay view, leaving the window manager with
        // none.
        controller.destroy();
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().isEmpty());
    }
}
