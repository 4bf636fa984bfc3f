/*
 * Handles each start intent by loading every enabled alarm, collecting its trigger times and
 * sorting them by time. Triggers already past but no more than a day old are queued for
 * notification, and older ones are dismissed. The first future trigger, capped at ten days ahead,
 * becomes the one exact wake-up broadcast to AlarmReceiver and replaces any earlier one. Queued
 * alarms are shown through send_notification on env.handler, while the worker thread waits out the
 * wake-lock span before returning.
 */
package jp.solvolor.Player.alarm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Collections;

import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibUtil.HelperEnv;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.Player.R;
import jp.solvolor.Player.common.SolvolorMeta1;
import jp.solvolor.Player.service.NotificationHelper;

public class AlarmService extends IntentService {
	static final LogCategory log = new LogCategory("AlarmService");
	HelperEnv env;

	NotificationManager notificationManager;
	AlarmManager alarmManager;
	SolvolorMeta1 app_meta;

	public AlarmService(String name) {
		super(name);
	}

	public AlarmService() {
		super("AlarmService");
	}

	/**
	 * Eight seconds in milliseconds, used both as the wake-lock timeout and as the worker's wait
	 * after posting notifications.
	 */
	static final long screen_lock_time = 1000 * 8;

	@Override
	public void onCreate() {
		super.onCreate();
		init();
	}

	/**
	 * Runs from onCreate, so the system services and app_meta are ready before any intent is
	 * handled.
	 */
	void init() {
		env = new HelperEnv(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		app_meta = new SolvolorMeta1(env);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		log.d("onHandleIntent");
		boolean need_sleep = false;
		// Only a start carrying fromReceiver=true enters the foreground, and it leaves at once,
		// with stopForeground(true) removing that notification.
		if (intent.getBooleanExtra("fromReceiver", false)) {
			log.d("onHandleIntent fromReceiver=true, action=%s", intent.getAction());

			NotificationCompat.Builder notification = NotificationHelper.MyListChecker.getNotificationBuilder(this);
			notification
					.setWhen(System.currentTimeMillis())
					.setShowWhen(false)
					.setDefaults(0)
					.setOngoing(true)
					.setSmallIcon(R.drawable.ic_status23_solvolor)
					.setContentTitle(app_meta.getAppName())
					.setContentText("マイリスト通知の確認中…");
			startForeground(153, notification.build());
			stopForeground(true);
		}

		try {
			ContentResolver resolver = getContentResolver();

			Thread.sleep(1000);

			long now = System.currentTimeMillis();

			ArrayList<AlarmNext> next_list = new ArrayList<>();
			{
				ArrayList<AlarmData> alarm_list = AlarmData.loadAll(resolver);
				for (AlarmData a : alarm_list) {
					if (!a.enabled)
						continue;
					// next_list is passed in so the alarm can add its trigger entries to the
					// shared list.
					a.calcNextAlarm(now, next_list);
				}
			}
			//ソートする
			Collections.sort(next_list);

			// 86400000 ms is 24 hours, so with now = 100,000,000 any trigger before 13,600,000 is
			// too old to ring.
			long limit_old = now - 86400000L;

			ArrayList<AlarmNext> queue = new ArrayList<>();
			for (AlarmNext next : next_list) {
				AlarmData alarm = next.data;
				// Because the list is sorted, past entries come first, and the loop stops at the
				// first future one, so only one wake-up is ever scheduled.
				if (next.next <= now) {
					//ぎりぎり1日以内ならかぶせてアラーム鳴動する
					if (next.next < limit_old) {
						log.d("ignore old data %s %s",
								DateUtils.formatDateTime(this, next.next, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME),
								alarm.title);
						alarm.dismiss(this, limit_old);
					} else {
						queue.add(next);
					}
					continue;
				}

				long t = next.next;
				//10日より先なら10日後にあわせる。
				long limit = now + 10 * 24 * 60 * 60 * 1000L;
				if (t > limit) {
					log.d("次のアラームは  %s:%.3fs // max interval",
							SolvolorTime.formatLong(limit), (limit % 60000) / 1000.0f);
					t = limit;
				} else {
					log.d("次のアラームは  %s:%.3fs // id=%s,title=%s"
							, SolvolorTime.formatLong(t), (t % 60000) / 1000.0f, alarm.id, alarm.title);
				}
				// The request code and intent are the same on every call, so this always refers to
				// one shared PendingIntent, and cancel followed by set leaves a single pending
				// alarm.
				PendingIntent pending = PendingIntent.getBroadcast(this, 0,
						new Intent(this, AlarmReceiver.class),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				alarmManager.cancel(pending);

				// Dozeモード中でも発火させるため setExactAndAllowWhileIdle を使う
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pending);
				break;
			}

			// With nothing queued, need_sleep stays false and the method returns without waiting.
			if (queue.size() > 0) {
				need_sleep = true;
				log.d("通知を行います");
				env.handler.post(
						new Runnable() {
							@Override
							public void run() {
								send_notification(queue);
							}
						}
				);
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Keeps onHandleIntent from returning for as long as the wake lock holds while the posted
		// notifications are built.
		if (need_sleep) {
			try {
				Thread.sleep(screen_lock_time);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds one notification per queued alarm that opens the alarm's station through the custom
	 * scheme URL, then dismisses the alarm at the time captured on entry.
	 */
	void send_notification(ArrayList<AlarmNext> queue) {
		long now = System.currentTimeMillis();


		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(
				PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE | PowerManager.ACQUIRE_CAUSES_WAKEUP, getPackageName() + ":alarm");
		// The timeout releases the lock by itself after eight seconds, so no release call is
		// needed.
		wl.acquire(screen_lock_time);

		for (AlarmNext alarm_pair : queue) {
			AlarmData alarm = alarm_pair.data;
			PendingIntent pending = PendingIntent.getActivity(this, 0, app_meta.makeCustomSchemaURL(alarm.station_id), PendingIntent.FLAG_IMMUTABLE);

			String alarm_message = getString(R.string.alarm_ticker, alarm.station_name, alarm.title, alarm.hour, alarm.minute);
			String alarm_long_message = getString(R.string.alarm_message, alarm.station_name, alarm.title);
			String alarm_title = env.getString(R.string.AppName);

			NotificationCompat.Builder builder = NotificationHelper.MyList.getNotificationBuilder(this);

			// Shown time is the trigger plus prior minutes, e.g. prior = 5 adds 300,000 ms.
			builder.setWhen(alarm_pair.next + alarm.prior * 60 * 1000)
					.setContentIntent(pending)
					.setAutoCancel(true)
					.setDefaults(0)
					.setSmallIcon(R.drawable.ic_status50_alarm);

			if (!TextUtils.isEmpty(alarm_message)) {
				builder.setTicker(alarm_message);
			}
			if (!TextUtils.isEmpty(alarm_title)) {
				builder.setContentTitle(alarm_title);
			}
			if (!TextUtils.isEmpty(alarm_long_message)) {
				builder.setContentText(alarm_long_message);
			}

			Notification notification = builder.build();
			// Set on the built Notification so builder defaults add no system sound or vibration.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = 0;

			if (alarm.sound != null) {
				//「音名/…」の形式。2要素目があればバイブする
				String[] parts = alarm.sound.split("/");
				if (parts.length >= 1) {
					SoundName sound = SoundName.find(parts[0]);
					if (sound != null && sound.resid != 0) {
						notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + sound.resid);
					}
					if (parts.length >= 2) {
						notification.vibrate = new long[]{0, 200, 200, 200, 200, 200, 200, 200, 200};
					}
				}
			}

			// The tag is the long message with id 1, so alarms with the same station and title
			// replace each other's notification.
			notificationManager.notify(alarm_long_message, 1, notification);

			alarm.dismiss(this, now);
		}


	}
}
