/*
 * After the device boots, rebuilds the alarm schedule from the app's shared preferences and starts
 * it again; restore runs before start so the scheduler starts from the saved settings.
 */
package com.lorvirio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import preference.PreferenceHelper;
import scheduler.AlarmScheduler;

/*
    端末の起動時処理。
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sp = PreferenceHelper.getSharedPreferences(context);
        AlarmScheduler alarmScheduler = new AlarmScheduler(context);
        alarmScheduler.restore(sp);
        alarmScheduler.start();
    }
}
