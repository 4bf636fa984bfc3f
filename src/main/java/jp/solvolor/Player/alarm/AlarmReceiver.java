/*
 * Handles the alarm broadcast by holding a partial wake lock with a ten-second timeout while it
 * asks SolvolorMeta to schedule the alarm work. Any failure is logged and not thrown back to the
 * broadcast.
 */
package jp.solvolor.Player.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import jp.solvolor.LibUtil.Logger;

import app.meta.SolvolorMeta;

public class AlarmReceiver extends BroadcastReceiver {
    private static Logger log = new Logger("AlarmReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService("power");
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName() + ":AlarmReceiver");
        wakeLock.acquire(10 * 1000L /*10秒*/);
        try {
            SolvolorMeta.scheduleAlarmWork(context, true);
        } catch (Throwable th) {
            log.error(th, "startAlarmService failed.");
        }
    }
}
