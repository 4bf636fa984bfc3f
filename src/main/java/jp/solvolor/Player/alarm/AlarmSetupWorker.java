/*
 * Turns stored alarms into notifications and the next wake-up. doWork loads every enabled alarm,
 * collects its trigger times, sorts them and walks them in order. Triggers more than a day old are
 * marked finished without a notice. Recent past triggers are gathered and shown by
 * postNotifications. The first future trigger goes to scheduleNext, which sets an exact
 * AlarmManager alarm that fires AlarmReceiver. initServices must run first, because the other
 * methods use the fields it sets.
 */
package jp.solvolor.Player.alarm;

import android.app.AlarmManager;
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
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.obnotor.ProgramTime;

import java.util.ArrayList;
import java.util.Collections;

import jp.solvolor.Player.ResIds;
import jp.solvolor.Player.StringIds;
import jp.solvolor.Player.service.NotificationHelper;

import jp.solvolor.LibUtil.AppContainer;
import jp.solvolor.LibUtil.Logger;

import app.meta.SolvolorMeta;

public class AlarmSetupWorker extends Worker {

    static final Logger log = new Logger("AlarmSetupWorker");

    private final Context context;
    private AppContainer settings;
    private NotificationManager notificationManager;
    private AlarmManager alarmManager;
    private ContentResolver resolver;
    private SolvolorMeta intentFactory;

    public AlarmSetupWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }


    private void initServices() {
        settings = new AppContainer(context, true);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        resolver = context.getContentResolver();
        intentFactory = new SolvolorMeta(settings);
    }

    // アラームの通知を表示
    private void postNotifications(ArrayList<AlarmTrigger> alarms) {
        PowerManager pm = (PowerManager) context.getSystemService("power");
        // ACQUIRE_CAUSES_WAKEUP with FULL_WAKE_LOCK turns the screen on for the alarm. The lock is
        // acquired below with an eight-second timeout.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK, context.getPackageName() + ":alarm");
        try {
            wakeLock.acquire(8 * 1000L /*8秒*/);
            long timestamp = System.currentTimeMillis();
            for (AlarmTrigger at : alarms) {
                AlarmData ad = at.alarm;

                PendingIntent pintent = PendingIntent.getActivity(context, 0, intentFactory.buildSchemaIntent(ad.stationId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                String title = context.getString(StringIds.alarmTitle, ad.stationName, ad.title, ad.targetHour, ad.targetMinute);
                String tag = context.getString(StringIds.alarmTag, ad.stationName, ad.title);
                String info = settings.getString(StringIds.alarmInfo);

                // The shown time is the trigger time plus prior minutes; for example, prior = 5
                // adds 5 * 60 * 1000 = 300000 ms.
                NotificationCompat.Builder builder = NotificationHelper.myListChannel.createBuilder(context)
                        .setWhen(at.triggerTime + ad.prior * 60 * 1000)
                        .setContentIntent(pintent)
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setSmallIcon(ResIds.notificationIcon);
                if (!TextUtils.isEmpty(title)) builder.setTicker(title);
                if (!TextUtils.isEmpty(info)) builder.setContentTitle(info);
                if (!TextUtils.isEmpty(tag)) builder.setContentText(tag);

                Notification notification = builder.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                // Clearing defaults leaves sound and vibration to the alarm's own setting, parsed
                // below.
                notification.defaults = 0;

                // The setting is split on '/'. The first part is a sound key, and any second part
                // turns on vibration whatever its value. So "k/v" plays sound k and vibrates,
                // while "k" only plays the sound.
                String[] notificationSetting = ad.notification != null ? ad.notification.split("/") : null;
                if (notificationSetting != null && notificationSetting.length >= 1) {
                    SoundOption so = SoundOption.fromKey(notificationSetting[0]);
                    if (so != null && so.resId != 0) {
                        notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + so.resId);
                    }
                    if (notificationSetting.length >= 2) {
                        // No initial delay, then four 200 ms pulses separated by 200 ms pauses.
                        notification.vibrate = new long[]{0, 200, 200, 200, 200, 200, 200, 200, 200};
                    }
                }

                // The tag together with the fixed id 1 identifies the notification, so alarms
                // whose tag strings match replace each other instead of stacking.
                notificationManager.notify(tag, 1, notification);
                // Every alarm in this batch is finished with the same timestamp, taken before the
                // loop.
                ad.finishOccurrence(context, timestamp);
            }
        } finally {
            release_wakelock:
            {
                // The timed acquire may already have lapsed. Checking isHeld avoids calling
                // release on a lock no longer held, which WakeLock rejects with an exception.
                if (!wakeLock.isHeld()) break release_wakelock;
                wakeLock.release();
            }
        }
    }

    private void scheduleNext(AlarmTrigger at) {
        AlarmData ad = at.alarm;

        long nextEvent;
        long now = System.currentTimeMillis();
        long lastEvent = now;
        long triggerTime = at.triggerTime;

        // A trigger further out than ten days is rescheduled at now + 10 days, where doWork runs
        // again and picks it up.
        long tenDays = 1000L * 60 * 60 * 24 * 10;
        // The += inside the condition leaves lastEvent at now + ten days, and that value becomes
        // nextEvent only when the trigger lies beyond it.
        if (triggerTime > (lastEvent += tenDays)) {
            nextEvent = lastEvent;
            // The trailing figure is the seconds within the minute; for example, nextEvent % 60000
            // = 12345 logs 12.345s.
            log.info("次のアラームは %s:%.3fs // max interval", ProgramTime.formatDateTimeWeekdayHourMinute(nextEvent), (float) (nextEvent % (1000 * 60)) / 1000);
        } else {
            nextEvent = triggerTime;
            log.info("次のアラームは %s:%.3fs // id=%s,title=%s", ProgramTime.formatDateTimeWeekdayHourMinute(nextEvent), (float) (nextEvent % (1000 * 60)) / 1000, ad.rowId, ad.title);
        }
        Intent intent = new Intent(context, AlarmReceiver.class);
        // The same component, request code 0 and FLAG_UPDATE_CURRENT give one shared
        // PendingIntent, so the cancel and set below replace any earlier wake-up instead of adding
        // another.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0 /*requestCode*/, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        alarmManager.cancel(pendingIntent);
        // setExactAndAllowWhileIdle fires even while the device is idle, and RTC_WAKEUP wakes it
        // at that wall-clock time.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextEvent, pendingIntent);
    }

    @Override
    public Result doWork() {
        log.info("doWork: 処理を開始します");
        initServices();

        try {
            Thread.sleep(1000L);
            long now = System.currentTimeMillis();

            ArrayList<AlarmTrigger> alarms = new ArrayList<>();
            for (AlarmData ad : AlarmData.loadAll(resolver)) {
                if (!ad.enabled) continue;
                // Disabled alarms contribute no triggers, so they are neither notified nor
                // scheduled.
                ad.collectTriggers(now, alarms);
            }

            Collections.sort(alarms);

            // One day before now; for example, now = 100000000 gives 오래전 = 13600000.
            long 오래전 = now - 1000L * 60 /* 1分 */ * 60 /* 1時間 */ * 24 /* 1日 */;
            ArrayList<AlarmTrigger> toNotify = new ArrayList<>();
            for (AlarmTrigger at : alarms) {
                AlarmData ad = at.alarm;
                long timestamp = at.triggerTime;
                // Only the first future trigger in sorted order is scheduled. The break leaves any
                // later triggers to the run that this wake-up starts. If no trigger is in the
                // future, no alarm is set here.
                if (timestamp > now) {
                    scheduleNext(at);
                    break;
                }
                if (timestamp < 오래전) {
                    log.info("ignore old data %s %s", DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME), ad.title);
                    // Stale triggers are finished with the cutoff time rather than now, and they
                    // produce no notification.
                    ad.finishOccurrence(context, 오래전);
                } else {
                    toNotify.add(at);
                }
            }
            if (!toNotify.isEmpty()) {
                log.info("通知処理を実行します");
                postNotifications(toNotify);
            }

            log.info("doWork: 処理が正常に完了しました");
            return Result.success();
        } catch (Throwable th) {
            log.error(th, "AlarmSetupWorkerの処理中にエラーが発生しました");
            return Result.failure();
        }
    }
}
