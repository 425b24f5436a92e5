/*
 * Keeps a floating view that shows the latest copied text, running as a foreground service. Before
 * Android Q it listens for clipboard changes and passes the first clip item to showClip. From Q
 * on, the foreground notification instead offers an action that opens GetClipboardActivity, which
 * binds here and calls showClip. The static instance field is set in onCreate and cleared on
 * destroy or stop, and it lets ClipboardStopActivity end the service without binding. Each call to
 * onStartCommand puts the service in the foreground again.
 */
package com.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.belmeza.R;

/*
    実際にフローティングビューを表示するServiceです。
 */

public class ClipboardService extends Service {
    /**
     * Returned from onBind so that a client in the same process can call showClip directly on this
     * instance.
     */
    public class ClipboardBinder extends Binder {
        ClipboardService getService() {
            return ClipboardService.this;
        }
    }

    /**
     * The live service, or null when none has been created or it has been stopped;
     * stopForegroundService reads it.
     */
    static ClipboardService instance;

    private FloatingClipView floatingView = null;
    private final IBinder binder = new ClipboardBinder();

    /**
     * Registered only below Q; the field holds one listener object so that onDestroy can remove
     * that same object.
     */
    ClipboardManager.OnPrimaryClipChangedListener clipListener = () -> checkClipboard();
    @SuppressLint("UnspecifiedImmutableFlag")
    private static Notification buildNotification(Context context) {
        String channelId = context.getString(R.string.default_floatingview_channel_id);
        String channelName = context.getString(R.string.copy_dict_service);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when missing; later calls find it by id and reuse it.
            if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                notificationManager.createNotificationChannel(channel);
            }
        }
        Intent dummyIntent = new Intent(context, ClipboardStopActivity.class);
        // Both pending intents use request code 0 but target different activities, so they stay
        // distinct.
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        flags |= PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent cancelIntent = PendingIntent.getActivity(context, 0, dummyIntent, flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(R.drawable.media_manul)
            .setOngoing(true)
            .setColor(Color.WHITE)
            .setCategory(Notification.CATEGORY_SERVICE);
        // Below Q, tapping the notification stops the service; from Q on, a tap reads the
        // clipboard, and stopping moves to a separate cancel action.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            builder.setContentTitle(context.getString(R.string.stop_dict_service))
                    .setContentText(context.getString(R.string.close_copy_dict_service))
                    .setContentIntent(cancelIntent);
        }
        else {
            Intent copyIntent = new Intent(context, GetClipboardActivity.class);
            PendingIntent dictIntent = PendingIntent.getActivity(context, 0, copyIntent, flags);
            NotificationCompat.Action dictAction = new NotificationCompat.Action(R.drawable.media_manul, context.getString(R.string.copy_dict_service), dictIntent);
            NotificationCompat.Action cancelAction = new NotificationCompat.Action(android.R.drawable.ic_menu_delete, context.getString(R.string.cancel), cancelIntent);
            builder.setContentTitle(context.getString(R.string.copy_dict_service))
                    .setContentIntent(dictIntent)
                    .addAction(dictAction)
                    .addAction(cancelAction);
        }
        return builder.build();
    }
    private void checkClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager == null)
        {
            return;
        }
        // floatingView is null before onCreate has set it and after onDestroy, so clips arriving
        // then are ignored.
        if (floatingView != null && clipboardManager.hasPrimaryClip()) {
            ClipData clip = clipboardManager.getPrimaryClip();
            if(clip != null && clip.getItemCount() > 0){
                // Only the first item is used, coerced to text and trimmed, so "  word \n" becomes
                // "word".
                showClip(clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(getApplicationContext()).toString().trim());
            }
        }
    }
    /**
     * Removes the foreground state and notification and stops the service. Clearing
     * instance makes repeated calls do nothing.
     */
    public static void stopForegroundService () {
        ClipboardService service = instance;
        if(service != null){
            try {
                service.stopForeground(true);
            }catch (Exception ignored){}
            service.stopSelf();
            instance = null;
        }
    }

    public void showClip(String copiedWord) {
        // Empty text is ignored. The view is refreshed only when it is hidden or the text differs,
        // so copying the same word while it is still shown does nothing.
        if (copiedWord.length() > 0) {
            if (floatingView.getVisibility() == View.GONE || !copiedWord.equals(floatingView.getClipString())) {
                floatingView.setClipString(copiedWord);
                floatingView.display();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override public void onCreate () {
        super.onCreate();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                clipboardManager.addPrimaryClipChangedListener(clipListener);
            }
        }
        // showClip does not check floatingView for null, so it relies on the view being created
        // here before any client can reach the service.
        floatingView = new FloatingClipView(this);
        floatingView.initialize();
        instance = this;
    }

    @Override
    public void onDestroy() {
        try {
            // Mirrors onCreate: the listener was only added below Q.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    clipboardManager.removePrimaryClipChangedListener(clipListener);
                }
            }
            if (floatingView != null) {
                floatingView.release();
                floatingView = null;
            }
            instance = null;
        }catch (Exception ignored){}
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = buildNotification(this);
        // The fixed id means repeated starts update one notification instead of adding more.
        startForeground(9083154, notification);
        // START_REDELIVER_INTENT has the system restart the service with its last intent if the
        // service is killed.
        return Service.START_REDELIVER_INTENT;
    }

}
