/*
 * Reacts to a fired alarm. On Android O and later it only posts the learning-progress notification
 * through OverlayNoticeService. Older versions start that service with the alarm intent attached.
 * Any exception is swallowed, so the broadcast ends quietly.
 */
package com.lorvirio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import scheduler.AlarmScheduler;

/*
    アラームを受け取ったときの処理。
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                OverlayNoticeService.postNotification(context);
            }
            else{
                Intent startIntent = new Intent(context, OverlayNoticeService.class);
                AlarmScheduler alarmScheduler = new AlarmScheduler(context);
                // The received alarm intent is given to the scheduler, which attaches it to
                // startIntent.
                alarmScheduler.setLaunchIntent(intent);
                alarmScheduler.attachTo(startIntent);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startService(startIntent);
            }
        }catch (Exception ignored){}
    }
}
