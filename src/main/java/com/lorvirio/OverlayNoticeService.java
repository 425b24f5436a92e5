/*
 * Runs the alarm alert: onCreate prepares the notification ringtone, the vibrator, an overlay view
 * and a main-thread timeout, and onStartCommand shows the overlay and starts sound or vibration
 * according to the ringer mode. When the timeout fires, or the overlay reports its own alert
 * timeout, the alerts stop and a notification that opens the learning progress screen is left
 * behind. Hiding the overlay stops the service, and onDestroy cancels everything and drops the
 * pending timeout. The alarm receiver also calls postNotification on its own on newer Android
 * versions.
 */
package com.lorvirio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.belmeza.R;
import com.belmeza.learningProgress;
import com.service.BaseOverlayService;

public class OverlayNoticeService extends BaseOverlayService {

	private OverlayController overlayView = null;
	private Ringtone ringtone = null;
	private Vibrator vibrator = null;
	/**
	 * Used with repeat index 0: no delay, 500 ms on, 500 ms off, then looping from the start until
	 * cancel is called.
	 */
	private final long[] vibratePattern = {0,500,500}; //バイブレーションのパターン
	private Handler handler = null; //タイムアウト処理を担うHandlerオブジェクト

	/*
		学習進捗画面を開く通知を表示する。
	 */
	static void postNotification(Context context) {
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager == null) {
			return;
		}
		Intent startIntent = new Intent(context, learningProgress.class);
		// FLAG_UPDATE_CURRENT refreshes an existing pending intent for the same activity and
		// request code 0; FLAG_IMMUTABLE is added only from M on, where the platform defines it.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent intent = PendingIntent.getActivity(context, 0, startIntent, flags);
		final Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "54569";
			String channelName = context.getString(R.string.bookplan_page);
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
			channel.enableLights(true);
			channel.setLightColor(Color.RED);
			channel.enableVibration(true);
			final long[] vibrationPattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
			channel.setVibrationPattern(vibrationPattern);
			// Channels are required from O on; the compat builder below is given the same channel
			// id string.
			notificationManager.createNotificationChannel(channel);
			Notification.Builder builder = new Notification.Builder(context, channelId);
			notification = builder.setContentTitle(context.getString(R.string.bookplan_page))
					.setContentText(context.getString(R.string.learningProgress))
					.setContentIntent(intent).setSmallIcon(R.mipmap.ic_launcher)
					.setAutoCancel(false)
					.build();
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "54569");
			notification = builder.setContentTitle(context.getString(R.string.bookplan_page))
					.setContentText(context.getString(R.string.learningProgress))
					.setContentIntent(intent).setSmallIcon(R.mipmap.ic_launcher)
					.setAutoCancel(false)
					.build();
		}
		// The fixed id 0 means each call replaces the previous notification rather than adding
		// another.
		notificationManager.notify(0, notification);
	}

	/*
		実際のタイムアウト処理。Notificationを残して、Overlayをhideして、音を止める。
	 */
	private void stopAlerts() {
		try {
			postNotification(getApplicationContext());
			if(overlayView != null){overlayView.setVisibility(View.GONE);}
			if (vibrator != null && vibrator.hasVibrator()) {vibrator.cancel();}
			if(ringtone != null && ringtone.isPlaying()){ringtone.stop();}
		}catch (Exception e){
			// If any step fails, the whole service is stopped, and onDestroy then releases what
			// remains.
			stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		final Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// The preference holds seconds as a string; the default "15" gives 15000 ms. A non-numeric
		// value makes parseInt throw here.
		long alarmtime = 1000L * Integer.parseInt(sp.getString("alarm_play_time_pref", "15"));

		ringtone = RingtoneManager.getRingtone(getApplicationContext(), tone);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		handler = new Handler(Looper.getMainLooper());
		// Posted to the main looper so stopAlerts changes the overlay on the UI thread; onDestroy
		// removes this callback if the service ends first.
		handler.postDelayed(()->this.stopAlerts(), alarmtime);
		overlayView = new OverlayController(this);
		// The overlay drives the service's lifetime: once hidden it stops the service, and its own
		// alert timeout repeats the steps of stopAlerts.
		overlayView.setAfterHideListener(new OverlayController.AfterHideListener() {
			@Override
			public void onHidden() {
				OverlayNoticeService.this.stopSelf();
			}

			@Override
			public void onAlertTimeout() {
				postNotification(getApplicationContext());
				if(overlayView != null){overlayView.setVisibility(View.GONE);}
				if (vibrator != null && vibrator.hasVibrator()) {vibrator.cancel();}
				if(ringtone != null && ringtone.isPlaying()){ringtone.stop();}
			}
		});
	}

	@Override
	public void onDestroy() {
		if (vibrator != null && vibrator.hasVibrator()) {vibrator.cancel();}
		vibrator = null;
		if (ringtone != null && ringtone.isPlaying()) {ringtone.stop();}
		ringtone = null;
		if(overlayView != null){
			overlayView.release();
			overlayView = null;
		}
		// Removing the pending timeout keeps stopAlerts from running after the fields have been
		// nulled.
		if(handler != null){handler.removeCallbacksAndMessages(null);}
		handler = null;
		super.onDestroy();
	}

	/*
		Overlayを表示して、音とバイブレーションを開始する。
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// overlayView is created in onCreate, which runs before the first onStartCommand.
		overlayView.show();
		try {
			final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Sound plays in both normal and vibrate modes; only silent mode suppresses it.
			if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
				if (ringtone != null) {ringtone.play();}
			}
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				// Vibration is added only in vibrate mode and repeats the pattern until cancelled.
				if (vibrator != null && vibrator.hasVibrator()) {vibrator.vibrate(vibratePattern, 0);}
			}
		}catch (Exception ignored){}
		return Service.START_STICKY_COMPATIBILITY;
	}


}
