package jp.solvolor.Player.common;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import jp.solvolor.LibUtil.Logger;
import jp.solvolor.Player.ResIds;
import jp.solvolor.Player.service.NotificationHelper;

/**
 * Foreground service of the FM tuner's FM-only mode (no online session): while the tuner screen
 * has started playback and the FM receiver reports FmOn, it keeps a notification that opens the
 * app. setRunning(false) at app exit or FmOn false ends it. Written from its callers
 * (ActCustomSchema.exitApp, FmTunerFragment).
 */
public class FmTunerOnlyService extends Service {
	static final Logger log = new Logger("FmTunerOnlyService");

	static boolean running = false;
	static boolean fmOn = false;
	static boolean started = false;

	/** The tuner has started playback (true), or the app exits (false). */
	public static synchronized void setRunning(Context context, boolean value) {
		running = value;
		update(context);
	}

	/** FmOn as the FM receiver reports it. */
	public static synchronized void setFmOn(Context context, boolean value) {
		fmOn = value;
		update(context);
	}

	private static void update(Context context) {
		Context appContext = context.getApplicationContext();
		Intent intent = new Intent(appContext, FmTunerOnlyService.class);
		boolean wanted = running && fmOn;
		if (wanted == started) return;
		started = wanted;
		log.debug("update running=%s fmOn=%s", running, fmOn);
		try {
			if (wanted) {
				ContextCompat.startForegroundService(appContext, intent);
			} else {
				appContext.stopService(intent);
			}
		} catch (Throwable t) {
			log.error(t, "update failed.");
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch.setComponent(new ComponentName(getPackageName(), "jp.solvolor.Player.ActCustomSchema"));
		startForeground(2, NotificationHelper.generalChannel.createBuilder(this)
				.setSmallIcon(ResIds.icNotification)
				.setContentTitle("FM受信中")
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE))
				.build());
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
