/*
 * Runs radio playback as an Android service, using either an IP stream engine or an FM tuner
 * tracker, and reports play status to clients. Commands arrive as intents, through onStartCommand
 * or directly through sendIntent when an instance is live. handleCommand routes them to startPlay
 * or stopPlay. startPlay picks FM or IP, records last_spec and starts that engine. Both engines
 * report back through inner callback objects, which lead into onControllerStart and
 * onControllerEnd. Those manage the wake and Wi-Fi locks, the foreground notification, status
 * broadcasts and the subclass hooks. Work that touches UI or shared state is reposted to the main
 * thread through handler.
 */
package jp.solvolor.LibService;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.solvolor.LibBase.PlayStopReason;
import jp.solvolor.LibBase.SolvolorFmApi;
import jp.solvolor.LibBase.SolvolorFmStatus;
import jp.solvolor.LibBase.SolvolorMeta;
import jp.solvolor.LibBase.SolvolorPlaySpec;
import jp.solvolor.LibBase.SolvolorProgram;
import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibBase.SessionState;
import jp.solvolor.LibBase.TimeFreeLimiterDB;
import jp.solvolor.LibUtil.DebugUncaughtExceptionHandler;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.NetworkUtils;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.LibUtil.UIUtil;

public abstract class SolvolorServiceBase extends Service {
    /**
     * Name of the private file that the uncaught-exception handler set up in onCreate overwrites
     * with the last stack trace.
     */
    public static final String ERROR_FILE = "error.txt";
    /**
     * Notification type codes passed to makeNotification; the boot code is used once in onCreate
     * to enter the foreground.
     */
    public static final int NOTIFICATION_PLAY_START = 2;
    public static final int NOTIFICATION_PLAY_STOP = 3;
    public static final int NOTIFICATION_BOOT_START = 4;
    static final boolean debug = true;
    public static final LogCategory log = new LogCategory("RkSrv");
    /**
     * Volatile because it is written through the static setSwitchFm and read in startPlay. There
     * it lets FM be chosen even when the station differs from the previous spec, and startPlay
     * clears it after every call, so it acts only once.
     */
    static volatile boolean bSwitchFm = false;
    /**
     * Decremented by sendIntent for each direct dispatch. The resulting startIds are negative and
     * so never equal an id issued by the system.
     */
    static int directStartId = 0;
    /**
     * Guards refService. onCreate sets it, onDestroy clears it, and the static helpers read it.
     */
    static final Object refServiceLock = new Object();
    static WeakReference<SolvolorServiceBase> refService;
    public final Context context = this;
    /**
     * Cleared in onDestroy; runnables posted earlier check it and return, so they do not touch
     * components that have already been stopped.
     */
    final AtomicBoolean bAlive = new AtomicBoolean(true);
    final AtomicBoolean will_exit = new AtomicBoolean(false);
    /**
     * Reported to the stream engine through its isPowerConnected callback.
     */
    public final AtomicBoolean bPowerConnected = new AtomicBoolean(false);
    public Handler handler;
    public PlayStatusSender play_status;
    public AudienceOneSender audience_one_sender;
    public TreasureDataPlayStartSender treasure_data_sender;
    public SolvolorMeta app_meta;
    public ProgramTracker program_tracker;
    public SharedPreferences fmPref;
    public StreamEngine stream_engine;
    public SolvolorFmTracker fmTracker;
    /**
     * Holds ENGINE_IP or ENGINE_FM. setEngineLastUsed mirrors it to preferences, and onCreate
     * reads it back, so it survives a service restart.
     */
    public int engineLastUsed;
    ConnectivityManager connection_manager;
    public TimeFreeLimiterDB timefree_limiter;
    /**
     * Most recent play spec, replaced by startPlay and by stopPlay when a dummy spec is given.
     * Several callbacks dereference it without a null check, so they must only be invoked after a
     * spec has been set.
     */
    public SolvolorPlaySpec last_spec;
    public TETBeaconSender tet_beacon_sender;
    public CMTrackingController cmTrackingController;
    PlaylistCreator creator;
    /**
     * Wall-clock time of the last time-free limit calculation; updateTimeFreeLimitEnd subtracts it
     * to find how much listening time has elapsed.
     */
    long last_update_time;
    /**
     * Both runnables hold the service weakly and are removed and reposted on handler to acquire or
     * release the locks.
     */
    protected final Runnable wakelock_runnable = new RunnableWakelock(this);
    protected final Runnable wakelock_release_runnable = new RunnableWakelockRelease(this);
    /**
     * Filled from any thread by showToast and drained on the main thread by toast_runnable.
     */
    final ConcurrentLinkedQueue<ToastItem> toast_queue = new ConcurrentLinkedQueue<>();
    /**
     * Drains the whole queue on each run. Empty texts are dropped, as is a text equal to the last
     * one shown less than 1000 ms ago. Example: "A" shown at t=0, "A" again at t=500 is skipped,
     * and "A" at t=1200 is shown.
     */
    final Runnable toast_runnable = new Runnable() {
        // Kept across runs; only touched on the main thread because the runnable is only posted to
        // handler.
        String lastString = null;
        long lastTime = 0;

        @Override
        public void run() {
            while (true) {
                final ToastItem message = toast_queue.poll();
                if (message == null) break;
                if (TextUtils.isEmpty(message.text)) continue;

                final long tail = SystemClock.elapsedRealtime();
                if (message.text.equals(lastString) //
                        && tail - lastTime < 1000 /* msec */)
                    continue;

                lastString = message.text;
                lastTime = tail;
                // A failure to show one toast is printed and the loop goes on with the next queued
                // item.
                try {
                    UIUtil.showIconToast(context, message.text, message.bLong, app_meta.getResID(20), 25);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Receives StreamEngine events. Callbacks that show toasts or send status repost themselves to
     * the main thread when called from another thread.
     */
    final StreamEngine.Callback stream_listener = new StreamEngine.Callback() {
        // Time and text of the last minor error shown, used by showMinorError for throttling.
        long last_minor_error = 0L;
        String last_error_string;

        @Override
        public void onControllerEnd(final SolvolorPlaySpec play_spec, final PlayStopReason stopReason) {
            SolvolorServiceBase.this.onControllerEnd(play_spec, stopReason, false);
        }

        // Throttles error toasts. Within 11000 ms of the last shown error an unimportant message
        // is dropped. Within 5000 ms an important one is shown only if its text differs. Example:
        // last shown at t=0; unimportant at t=8000 is dropped, unimportant at t=12000 is shown;
        // important with the same text at t=3000 is dropped, with new text it is shown.
        void showMinorError(final boolean bImportant, final String str) {
            if (str == null) return;
            if (str.length() == 0) return;
            // Reposting makes the throttle state be read and written only on the main thread.
            if (!isUIThread()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showMinorError(bImportant, str);
                    }
                });
                return;
            }
            final long tail = System.currentTimeMillis();
            final long diff = tail - last_minor_error;
            if (diff < (bImportant ? 5000 /* msec */ : 11000 /* msec */)) {
                if (!bImportant) {
                    return;
                }
                if (str.equals(last_error_string)) {
                    return;
                }
            }
            showToast(false, str);
            last_error_string = str;
            last_minor_error = tail;
        }

        @Override
        public void onDecoderReset() {
            log.d("onDecoderReset");
            showMinorError(true,
                    app_meta.getText(R.string.StreamEngine_DecoderReset));
        }

        @Override
        public void onBufferUnderrun() {
            log.d("onBufferUnderrun");
            play_status.sendBufferUnderrun();
            showMinorError(false,
                    app_meta.getText(R.string.StreamEngine_BufferUnderrun));
        }

        @Override
        public void onProgress(final long time, final long length) {
            if (last_spec != null) {
                play_status.sendProgress(time, length, last_spec.isTimeShift(),
                        last_spec.buffer_duration);
            }
        }

        @Override
        public void invalidateStreamTime() {
            play_status.invalidateStreamTime();
        }

        // Returns 0 for "no limit": live play, no available time, or flag bit 2 set. Returns -1
        // when the limiter has no stored entry. Otherwise returns the earlier of two deadlines.
        // Example: now=1,000,000, entry.remaining_time=600,000, listen_start=900,000,
        // available_time=3,600,000 gives min(1,600,000, 4,500,000) = 1,600,000.
        @Override
        public long getTimeFreeLimitEnd(final SolvolorPlaySpec play_spec) {
            if (!play_spec.isTimeShift()) {
                log.d("getTimeFreeLimitEnd: not timeshift.");
                return 0L;
            }
            if (play_spec.available_time <= 0) {
                log.d("getTimeFreeLimitEnd: remaining_time<=0L");
                return 0L;
            }
            // flag 2: no time limit
            if ((play_spec.flags & 2) != 0) {
                log.d("getTimeFreeLimitEnd: FLAG_NO_LIMIT");
                return 0L;
            }
            log.d("getTimeFreeLimitEnd %s %s %s %s %s", //
                    SolvolorTime.formatTSTimeSpec(play_spec.program_start), //
                    SolvolorTime.formatTSTimeSpec(play_spec.program_end), //
                    play_spec.station.id, //
                    play_spec.remaining_time, //
                    play_spec.available_time);
            final TimeFreeLimiterDB.Entry entry = timefree_limiter
                    .getEntry(play_spec.station.id, play_spec.program_start,
                            play_spec.program_end);
            if (entry == null) {
                log.d("getTimeFreeLimitEnd: missing entry.");
                return -1L;
            }
            // Records now as the base for the next updateTimeFreeLimitEnd, which subtracts only
            // time elapsed after this point.
            last_update_time = System.currentTimeMillis();
            final long limitRemainTime = last_update_time + entry.remaining_time;
            final long limitListenEnd = entry.listen_start + play_spec.available_time;
            return Math.min(limitRemainTime, limitListenEnd);
        }

        // Same guards and result as getTimeFreeLimitEnd, but on first listen it creates and saves
        // an entry. An existing entry keeps its original listen_start and remaining_time, so
        // restarting the same program does not reopen its listening window.
        @Override
        public long setTimeFreeLimitListenStart(final SolvolorPlaySpec play_spec) {
            if (!play_spec.isTimeShift()) {
                log.d("setTimeFreeLimitListenStart: not timeshift.");
                return 0L;
            }
            if (play_spec.available_time <= 0) {
                log.d("setTimeFreeLimitListenStart: remaining_time<=0L");
                return 0L;
            }
            // flag 2: no time limit
            if ((play_spec.flags & 2) != 0) {
                log.d("setTimeFreeLimitListenStart: FLAG_NO_LIMIT");
                return 0L;
            }
            log.d("setTimeFreeLimitListenStart:  %s %s %s %s %s",
                    SolvolorTime.formatTSTimeSpec(play_spec.program_start),
                    SolvolorTime.formatTSTimeSpec(play_spec.program_end), play_spec.station.id,
                    play_spec.remaining_time, play_spec.available_time);
            TimeFreeLimiterDB.Entry e = timefree_limiter
                    .getEntry(play_spec.station.id, play_spec.program_start,
                            play_spec.program_end);

            // First listen of this station and program window: listen_start is now and
            // remaining_time comes from the spec.
            if (e == null) {
                e = new TimeFreeLimiterDB.Entry();
                e.program_start = play_spec.program_start;
                e.program_end = play_spec.program_end;
                e.listen_start = System.currentTimeMillis();
                e.remaining_time = play_spec.remaining_time;
                timefree_limiter
                        .save(play_spec.station.id, play_spec.program_start,
                                play_spec.program_end, e.listen_start, e.remaining_time);
                log.d("setTimeFreeLimitListenStart: entry created.");
            } else {
                log.d("setTimeFreeLimitListenStart: entry already exists.");
            }

            last_update_time = System.currentTimeMillis();
            final long limitRemainTime = last_update_time + e.remaining_time;
            final long limitListenEnd = e.listen_start + play_spec.available_time;
            return Math.min(limitRemainTime, limitListenEnd);
        }

        // Charges the time since last_update_time against the remaining time, preferring the
        // stored entry over the spec, and persists the result. Example:
        // last_update_time=1,000,000, tail=1,060,000, entry.remaining_time=600,000 gives remaining
        // 540,000 and limitRemainTime 1,600,000. Without an entry, the listen deadline is counted
        // from tail instead of listen_start.
        @Override
        public long updateTimeFreeLimitEnd(final long tail, final SolvolorPlaySpec play_spec) {
            final long diff = tail - last_update_time;
            long remaining_time = play_spec.remaining_time - diff;
            long limitListenEnd = tail + play_spec.available_time;

            final TimeFreeLimiterDB.Entry entry = timefree_limiter
                    .getEntry(play_spec.station.id, play_spec.program_start,
                            play_spec.program_end);
            if (entry != null) {
                remaining_time = (int) entry.remaining_time - diff;
                limitListenEnd = entry.listen_start + play_spec.available_time;
            }

            timefree_limiter.updateRemainingTime(play_spec.station.id,
                    play_spec.program_start, play_spec.program_end, remaining_time);

            final long limitRemainTime;
            // Moving the base forward ensures the next call subtracts only newly elapsed time and
            // does not charge the same interval twice.
            last_update_time = tail;
            limitRemainTime = last_update_time + remaining_time;
            return Math.min(limitRemainTime, limitListenEnd);
        }

        @Override
        public ProgramTracker getProgramTracker() {
            return program_tracker;
        }

        @Override
        public void resetDelay(final SolvolorPlaySpec play_spec) {
            play_status.resetDelay(play_spec);
        }

        // Waits for the previous controller's worker thread to end before creating a new
        // controller; join blocks the calling thread meanwhile. An interrupt is printed, and the
        // new controller is still started.
        @Override
        public void onStartCM(final CMTrackingData info) {
            if (cmTrackingController != null //
                    && cmTrackingController.worker != null //
                    && cmTrackingController.worker.isAlive()) {
                try {
                    cmTrackingController.worker.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            cmTrackingController = new CMTrackingController(context, app_meta, info, callback_cm_controller);
            cmTrackingController.start();
        }

        @Override
        public void onControllerStart(final SolvolorPlaySpec play_spec) {
            SolvolorServiceBase.this.onControllerStart(play_spec, false);
        }

        // Removing before posting leaves at most one pending acquire, so repeated idle events do
        // not queue duplicate lock requests.
        @Override
        public void onIdle() {
            handler.removeCallbacks(wakelock_runnable);
            handler.post(wakelock_runnable);
        }

        @Override
        public boolean isPowerConnected() {
            final boolean rval = bPowerConnected.get();
            log.d("isPowerConnected: %s", rval);
            return rval;
        }

        @Override
        public boolean createPlayList(final PlaylistCreator.Env env) {
            return creator.createPlaylist(env);
        }

        @Override
        public boolean loadStreamList(final PlaylistCreator.Env env) {
            return creator.loadStreamList(env);
        }

        @Override
        public void resetBufferState(final int bufferingDuration_msec) {
            play_status.resetBufferState(bufferingDuration_msec);
        }

        // When the event comes from another thread it is reposted and skipped if the service has
        // died in between.
        @Override
        public void onBufferChanged(final int second) {
            if (!isUIThread()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!bAlive.get()) return;
                        onBufferChanged(second);
                    }
                });
                return;
            }
            play_status.sendBufferChanged(second);
        }

        // The toast text combines the session state's text with the detail and is shown only when
        // non-empty; the retry status is sent every time.
        @Override
        public void onSessionStartRetry(final SessionState session_state, final String detail) {
            if (!isUIThread()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!bAlive.get()) return;
                        onSessionStartRetry(session_state, detail);
                    }
                });
                return;
            }
            final String str = app_meta.getText(R.string.StreamEngine_PlaylistCreateFailed, //
                    app_meta.getText(session_state.getStringId(context)), detail);
            if (str.length() > 0) showToast(false, str);
            play_status.sendSessionRetry();
        }

        @Override
        public void onPlaylistError() {
            if (!isUIThread()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!bAlive.get()) return;
                        onPlaylistError();
                    }
                });
                return;
            }
            final String str = app_meta.getText(R.string.StreamEngine_PlaylistDropped);
            if (str.length() > 0) showToast(false, str);
            play_status.sendSessionRetry();
        }

        @Override
        public void onConfigChanged(final SolvolorPlaySpec play_spec) {
            final String str = app_meta.getText(R.string.StreamEngine_ConfigUpdate);
            if (str.length() > 0) showToast(false, str);
        }

        // The network counts as connected whenever NetworkUtils reports a non-null active network
        // string.
        @Override
        public boolean isNetworkConnected() {
            return NetworkUtils.getActiveNetworkString(connection_manager) != null;
        }

        // Retry messages use the important throttle, so a new text is shown at once but a repeat
        // within 5000 ms is not.
        @Override
        public void onPlaylistRetry(final int ID) {
            showMinorError(true, app_meta.getText(ID));
        }
    };
    /**
     * Registered in onCreate and unregistered in onDestroy to feed screen on/off broadcasts to
     * onScreenEvent.
     */
    final BroadcastReceiver screen_receiver = new WeakReceiver(this, "onScreenEvent");
    /**
     * Set in onDestroy; onScreenEvent ignores events after that.
     */
    public boolean isDestroyed = false;
    /**
     * Gives the beacon sender a read-only view of the current play. Every method except isPlaying
     * dereferences last_spec directly.
     */
    final TETBeaconSender.Callback callback_tet_sender = new TETBeaconSender.Callback() {
        @Override
        public boolean isPlaying() {
            return SolvolorServiceBase.this.isPlaying();
        }

        @Override
        public SolvolorPlaySpec getLastPlaySpec() {
            return last_spec;
        }

        @Override
        public int getDelay() {
            return play_status.getDelay(last_spec.buffer_duration);
        }

        @Override
        public String getInstallID() {
            return last_spec.auth_result.getInstallID();
        }

        // For live play it reports 0, because a stream position is only tracked for time-shift
        // play.
        @Override
        public long getTSStreamTime() {
            if (last_spec.isTimeShift()) {
                return play_status.status.stream_time;
            } else {
                return 0L;
            }
        }
    };
    /**
     * Same read-only view for this sender. Its stream time differs from the program tracker's:
     * time-shift play uses the reported stream_time, or seek_time while that is still 0.
     */
    final AudienceOneSender.Callback callback_aos_sender = new AudienceOneSender.Callback() {
        @Override
        public boolean isPlaying() {
            return SolvolorServiceBase.this.isPlaying();
        }

        @Override
        public SolvolorPlaySpec getLastPlaySpec() {
            return last_spec;
        }

        @Override
        public String getInstallID() {
            return last_spec.auth_result.getInstallID();
        }

        @Override
        public long getStreamTime() {
            if (last_spec.isTimeShift()) {
                return play_status.status.stream_time > 0 ?
                        play_status.status.stream_time : last_spec.seek_time;
            } else {
                // Live position estimated as now minus the buffering delay. Example: now=1,000,000
                // with a delay of 3,000 gives 997,000.
                return System.currentTimeMillis() -
                        play_status.getDelay(last_spec.buffer_duration);
            }
        }
    };
    /**
     * Turns tuner events into the shared start and end paths, always with bFm true on start.
     */
    private final SolvolorFmTracker.Callback callback_fm_tracker = new SolvolorFmTracker.Callback() {
        @Override
        public void onFmStart() {
            if (last_spec != null) {
                log.d("onFmStart");
                onControllerStart(last_spec, true);
            } else {
                log.e("onFmStart: last_spec is null!");
            }
        }

        @Override
        public void onFmStop(final PlayStopReason stopReason) {
            log.d("onFmStop: stopReason=%s", stopReason);
            if (last_spec == null) {
                log.e("onFmStop: last_spec is null!");
                return;
            }
            // A tuner stop is ignored while the IP engine plays, so the end path does not report
            // as stopped a play the IP engine now carries.
            if (stream_engine.isPlaying()) {
                log.e("onFmStop: stream_engine.isPlaying() detected. don't call onControllerEnd.");
                return;
            }

            log.d("onFmStop: calling onControllerEnd…");
            onControllerEnd(last_spec, stopReason, false);
        }

        // While the tuner plays, a new frequency goes through the start path again to refresh the
        // notification and status. Otherwise only the status is resent.
        @Override
        public void onFmFrequencyChanged() {
            if (last_spec == null) {
                log.e("onFmFrequencyChanged: last_spec is null");
                return;
            }
            if (fmTracker.isPlaying()) {
                log.d("onFmFrequencyChanged: playing. %s %s",
                        fmTracker.status.frequency, last_spec.station.id);
                onControllerStart(last_spec, true);
            } else {
                log.d("onFmFrequencyChanged: not playing. %s %s",
                        fmTracker.status.frequency, last_spec.station.id);
                play_status.send();
            }
        }

        // A tuner failure makes IP the remembered engine and ends play as a user stop.
        @Override
        public void onFmStartError(final SolvolorFmStatus status) {
            setEngineLastUsed(SolvolorServiceBase.ENGINE_IP);
            if (last_spec != null) {
                log.d("onFmStartError");
                onControllerEnd(last_spec, PlayStopReason.UserControl, false);
            } else {
                log.e("onFmStartError: last_spec is null!");
            }
        }
    };
    /**
     * Both locks are set non-reference-counted in onCreate, so one release frees them however many
     * times acquire ran.
     */
    private PowerManager.WakeLock wake_lock;
    private WifiManager.WifiLock wifi_lock;
    /**
     * Tracker view of the current play. For time-shift play its stream time is the seek position,
     * not the reported stream_time.
     */
    private final ProgramTracker.Callback callback_program_tracker = new ProgramTracker.Callback() {
        @Override
        public boolean isPlaying() {
            return SolvolorServiceBase.this.isPlaying();
        }

        @Override
        public SolvolorPlaySpec getLastPlaySpec() {
            return last_spec;
        }

        @Override
        public long getStreamTime() {
            if (last_spec.isTimeShift()) {
                return last_spec.seek_time;
            } else {
                return System.currentTimeMillis() -
                        play_status.getDelay(last_spec.buffer_duration);
            }
        }

        @Override
        public void changeProgram(final SolvolorProgram.Item item) {
            if (last_spec.program_start != item.time_start) return;
            if (last_spec.program_end != item.time_end) return;
            if (last_spec.station == null) return;
            if (!last_spec.station.id.equals(item.station_id)) return;
        }
    };
    private final CMTrackingController.Callback callback_cm_controller = new CMTrackingController.Callback() {

        @Override
        public SolvolorPlaySpec getLastPlaySpec() {
            return last_spec;
        }

        @Override
        public int getDelay() {
            return play_status.getDelay(last_spec.buffer_duration);
        }

        @Override
        public String getInstallID() {
            return last_spec.auth_result.getInstallID();
        }

        @Override
        public long getTSStreamTime() {
            if (last_spec.isTimeShift()) {
                return play_status.status.stream_time;
            } else {
                return 0L;
            }
        }
    };
    /**
     * Stop time given with a play_stop intent. The end path includes it in the stop status and
     * then resets it to 0.
     */
    long stop_at;

    /**
     * True only on the thread of the main looper; used to decide whether to repost to handler.
     */
    public final boolean isUIThread() {
        return Thread.currentThread().equals(//
                getMainLooper().getThread());
    }

    /**
     * Cancels any pending acquire post, then acquires each lock only if it is not already held.
     */
    protected void getWakelock() {
        handler.removeCallbacks(wakelock_runnable);
        if (!wake_lock.isHeld()) {
            wake_lock.acquire();
            log.d("wake_lock.acquire result=%s", wake_lock.isHeld());
        }
        if (!wifi_lock.isHeld()) {
            wifi_lock.acquire();
            log.d("wifi_lock.acquire result=%s", wifi_lock.isHeld());
        }
    }

    /**
     * Cancels any pending release post before releasing whichever locks are held.
     */
    protected void releaseWakeLock() {
        handler.removeCallbacks(wakelock_release_runnable);
        if (wake_lock.isHeld()) wake_lock.release();
        if (wifi_lock.isHeld()) wifi_lock.release();
    }

    /**
     * Reposts itself to the main thread, then enters or stays in the foreground. Each call uses
     * the ID from app_meta.getResID(21), which is the same ID onTaskRemoved cancels, so every
     * notification replaces the previous one. Errors are printed and swallowed.
     */
    public void showNotification(final int notification_type, final SolvolorPlaySpec spec,
                                 final PlayStopReason stop_reason) {
        if (!isUIThread()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showNotification(notification_type, spec, stop_reason);
                }
            });
            return;
        }
        try {
            final Notification notification = makeNotification(notification_type, spec, stop_reason);
            startForeground(app_meta.getResID(21), notification);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void setSwitchFm(final boolean b) {
        bSwitchFm = b;
    }

    /**
     * Callable from any thread: the item goes on the concurrent queue and the drain runs later on
     * the main thread.
     */
    protected void showToast(final boolean bLong, final String message) {
        try {
            toast_queue.add(new ToastItem(bLong, message));
        } catch (Throwable e) {
        }
        handler.post(toast_runnable);
    }

    /**
     * Order: post a lock acquire, broadcast the start, show the play notification, then run the
     * subclass hook.
     */
    private void onControllerStart(final SolvolorPlaySpec play_spec, final boolean bFm) {
        log.d("onControllerStart %s ", play_spec.station.id);
        handler.post(wakelock_runnable);
        play_status.sendPlayStart(play_spec);
        showNotification(NOTIFICATION_PLAY_START, play_spec, PlayStopReason.NoError);
        onControllerStart__(play_spec, bFm);
    }

    /**
     * WillRestart means another start follows at once, so the program info is kept and no lock
     * release, stop notification or stop status is sent. silent suppresses only the stop
     * notification. An unplugged headset makes IP the remembered engine.
     */
    private void onControllerEnd(final SolvolorPlaySpec play_spec, final PlayStopReason stop_reason, final boolean silent) {
        log.d("onControllerEnd: reason=%s %s", stop_reason, //
                app_meta.getText(stop_reason.getStringId(context)));
        if (stop_reason != PlayStopReason.WillRestart) {
            program_tracker.clearProgram();
        }
        if (stop_reason == PlayStopReason.Headset_Unplug) {
            setEngineLastUsed(ENGINE_IP);
        }
        onControllerEnd__(play_spec, stop_reason);
        if (cmTrackingController != null) cmTrackingController.stop();
        if (stop_reason != PlayStopReason.WillRestart) {
            // Posted so that the release, notification and status run on the main thread after the
            // subclass hook. It reads last_spec when it runs, not play_spec.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!bAlive.get()) return;
                    wakelock_release_runnable.run();
                    if (!silent) {
                        showNotification(NOTIFICATION_PLAY_STOP, last_spec, stop_reason);
                    }
                    play_status.sendPlayStop(stop_reason, stop_at);
                    stop_at = 0L;
                }
            });
        }
    }

    /**
     * Keeps the beacon sender's screen flag in step with screen on/off broadcasts; other actions
     * are only logged.
     */
    public void onScreenEvent(final Context context, final Intent intent) {
        if (isDestroyed) return;
        if (intent == null) return;
        final String actionString = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(actionString)) {
            log.d("screen on!");
            tet_beacon_sender.tet_screen_on.set(true);
        } else if (Intent.ACTION_SCREEN_OFF.equals(actionString)) {
            log.d("screen off!");
            tet_beacon_sender.tet_screen_on.set(false);
        } else {
            log.d("unknown action %s", actionString);
        }
    }

    /**
     * Registered on the application context, which is why unregistration also uses the application
     * context. Failures are logged, not thrown.
     */
    void screen_receiver_regist() {
        try {
            final IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            getApplicationContext().registerReceiver(screen_receiver, filter);
        } catch (Throwable e) {
            log.e(e);
        }
    }

    void screen_receiver_unregist() {
        try {
            getApplicationContext().unregisterReceiver(screen_receiver);
        } catch (Throwable e) {
            log.e(e);
        }
    }

    /**
     * Order matters: preferences are read first so engineLastUsed is known, and handler is created
     * before the components that take it. The static reference is set early so sendIntent can find
     * this instance.
     */
    @Override
    public void onCreate() {
        log.d("onCreate");
        super.onCreate();

        fmPref = getSharedPreferences(FM_PREF_FILE, Context.MODE_PRIVATE);
        engineLastUsed = fmPref.getInt(PREF_ENGINE_LAST_USED, ENGINE_IP);

        synchronized (refServiceLock) {
            refService = new WeakReference<>(this);
        }

        // Writes the stack trace of an uncaught exception to ERROR_FILE, replacing any earlier
        // one; write failures are ignored.
        DebugUncaughtExceptionHandler.set(getApplicationContext(), new DebugUncaughtExceptionHandler.Callback() {
            @Override
            public boolean onError(final Context context, final Throwable e) {
                final StringWriter str = new StringWriter();
                e.printStackTrace(new PrintWriter(str));
                try (final FileOutputStream file = context.openFileOutput(ERROR_FILE, Context.MODE_PRIVATE)) {
                    file.write(TextUtil.encodeUTF8(str.toString()));
                } catch (Throwable ignored) {
                }
                return false;
            }
        });

        handler = new Handler();
        connection_manager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        timefree_limiter = new TimeFreeLimiterDB(getApplicationContext());
        play_status = new PlayStatusSender(this, app_meta);
        stream_engine = new StreamEngine(this, handler, app_meta, stream_listener);
        tet_beacon_sender = new TETBeaconSender(this, app_meta, callback_tet_sender);
        program_tracker = new ProgramTracker(this, handler, app_meta, callback_program_tracker);
        audience_one_sender = new AudienceOneSender(this, program_tracker, callback_aos_sender);
        treasure_data_sender = new TreasureDataPlayStartSender(this, program_tracker);
        fmTracker = new SolvolorFmTracker(this, handler, callback_fm_tracker);
        creator = new PlaylistCreator(app_meta);
        screen_receiver_regist();

        audience_one_sender.start();
        treasure_data_sender.start();

        final PowerManager power_manager = (PowerManager) getApplicationContext() //
                .getSystemService(Service.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off while streaming.
        wake_lock = power_manager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE
                        , getPackageName());
        wake_lock.setReferenceCounted(false);
        final WifiManager wifi_manager = (WifiManager) getApplicationContext() //
                .getSystemService(Context.WIFI_SERVICE);
        wifi_lock = wifi_manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "solvolor");
        wifi_lock.setReferenceCounted(false);

        // Enters the foreground at creation, because a service started through
        // startForegroundService, as sendIntent does, must call startForeground soon after it
        // starts.
        showNotification(NOTIFICATION_BOOT_START, null, PlayStopReason.SplashProgress);
    }

    /**
     * The static reference is cleared first so sendIntent and getInstance stop delivering to this
     * instance. The flags are set before the engines are stopped so posted runnables return early.
     * Pending toasts are drained synchronously and the locks are released directly.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        log.i("(onDestroy");

        synchronized (refServiceLock) {
            refService = null;
        }

        isDestroyed = true;
        will_exit.set(true);
        bAlive.set(false);

        fmTracker.stopFm(PlayStopReason.Service_Exit);

        stream_engine.stop(PlayStopReason.Service_Exit);
        tet_beacon_sender.stop();
        audience_one_sender.stop();
        treasure_data_sender.stop();
        program_tracker.stop();

        fmTracker.dispose();
        if (cmTrackingController != null) cmTrackingController.stop();
        screen_receiver_unregist();
        timefree_limiter.dispose();

        handler.removeCallbacks(toast_runnable);
        toast_runnable.run();
        handler.removeCallbacks(wakelock_runnable);
        wakelock_release_runnable.run();

        log.i(")onDestroy");
    }

    /**
     * When the app's task is removed, the foreground notification is cancelled and the service
     * stops itself.
     */
    @Override
    public void onTaskRemoved(final Intent intent) {
        log.d("onTaskRemoved start.");
        super.onTaskRemoved(intent);
        NotificationManagerCompat.from(this).cancel(app_meta.getResID(21));
        log.d("calling stopService().");
        stopThisService();
        log.d("onTaskRemoved end.");
    }

    /**
     * The legacy start entry forwards with flags 0; its return value is not needed.
     */
    @Override
    public void onStart(final Intent intent, final int startId) {
        handleCommand(intent, 0, startId);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        return handleCommand(intent, flags, startId);
    }

    /**
     * Id of the newest command. stopSelfDelayed compares it to detect commands that arrived later.
     */
    int last_startId;
    /**
     * Always returns START_STICKY, so the system may restart the service with a null intent, which
     * is only logged. Unknown actions do nothing, and any exception during handling is printed,
     * not thrown.
     */
    private int handleCommand(final Intent intent, final int flags, final int startId) {
        log.d("handleCommand startId=%s", startId);
        last_startId = startId;
        if (intent == null) {
            log.d("onStartCommand: null intent with flag=0x%x,startId=%d,", //
                    flags, startId);
            return Service.START_STICKY;
        }
        final String action = intent.getAction();
        log.d("onStartCommand action=%s,flag=0x%x,startId=%d,", //
                action, flags, startId);
        try {
            if ("play_start".equals(action)) {
                // A new play clears a stop time left from an earlier stop.
                stop_at = 0;
                final Bundle bundle = intent.getBundleExtra("play_spec");
                final SolvolorPlaySpec play_spec = SolvolorPlaySpec.decodeBundle(bundle);
                if (play_spec == null || play_spec.auth_result == null) {
                    log.e("cannot decode PlaySpec!");
                } else {
                    // A spec that carries a stop reason is treated as a stop request that also
                    // installs this spec.
                    if (play_spec.dummy_stop_reason != null) {
                        stopPlay(play_spec.dummy_stop_reason,
                                play_spec.seek_time, play_spec);
                    } else {
                        startPlay(play_spec);
                    }
                }
            } else if ("play_stop".equals(action)) {
                final PlayStopReason stop_reason = //
                        PlayStopReason.parse(intent.getStringExtra("stop_reason"));
                stopPlay(stop_reason, intent.getLongExtra("stop_at", 0L), null);
                // App exit stops the service 3000 ms later unless another command arrives first.
                if (stop_reason == PlayStopReason.AppExit) {
                    stopSelfDelayed();
                }
            } else if ("set_stopper".equals(action)) {
                final long stop_at = intent.getLongExtra("stop_at", 0L);
                // A stop time is only passed to the IP engine while it plays; it is ignored
                // otherwise.
                if (stream_engine.isPlaying()) {
                    stream_engine.setStopper(stop_at);
                }
            } else if ("app_reset".equals(action)) {
                bSwitchFm = false;
                setEngineLastUsed(ENGINE_IP);
                stopPlay(PlayStopReason.UserControl, 0L, null);
                // The stop status is sent explicitly because stopPlay sends it only through the
                // end path, which may post it later or skip it.
                play_status.sendPlayStop(PlayStopReason.UserControl, 0L);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return Service.START_STICKY;
    }

    public boolean isPlaying() {
        return stream_engine.isPlaying() || fmTracker.isPlaying();
    }

    /**
     * Clears program info when a different program, station or flag set replaces one that is
     * playing. FM is used for the tuner station, or for a live, non-shared spec with a frequency
     * when an FM provider exists. Unless bSwitchFm is set, FM also needs the same station as
     * before. Example: previous station A, new station B with a frequency, bSwitchFm false: IP is
     * used.
     */
    public void startPlay(SolvolorPlaySpec play_spec) {
        if (isPlaying()
                && last_spec != null
                && (last_spec.program_start != play_spec.program_start //
                || last_spec.program_end != play_spec.program_end //
                || !last_spec.station.id.equals(play_spec.station.id)
                || last_spec.flags != play_spec.flags //
        )) {
            program_tracker.clearProgram();
        }

        boolean bFm = false;
        if (SolvolorFmApi.TUNER_STATION.equals(play_spec.station)) {
            // A tuner spec without a frequency gets it, and its place, by looking up the station
            // id; a failed lookup leaves both unchanged.
            if (play_spec.fmFrequency <= 0) {
                final SolvolorFmApi.FrequencyAndPlace f
                        = SolvolorFmApi.getFrequencyFromId(this, play_spec.station.id);
                if (f != null) {
                    play_spec.fmFrequency = f.frequency;
                    play_spec.fmPlace = f.place;
                }
            }
            bFm = true;
        } else {
            if (fmTracker.hasFmProvider //
                    && play_spec.fmFrequency > 0 //
                    && !play_spec.isTimeShift() //
                    && !play_spec.fromShareDialog())
                bFm = true;
            if (bFm && !bSwitchFm) {
                try {
                    // Any exception here, such as a previous spec without a station, leaves bFm
                    // true.
                    if (last_spec != null
                            && !last_spec.station.id.equals(play_spec.station.id))
                        bFm = false;
                } catch (Throwable ignored) {
                }
            }
        }
        bSwitchFm = false;
        // prev_spec keeps the spec being replaced so an FM-to-IP switch can end it.
        final SolvolorPlaySpec prev_spec = last_spec;
        last_spec = play_spec;
        // Stopping the IP engine with WillRestart keeps program info and locks, because the tuner
        // start follows.
        if (bFm) {
            if (engineLastUsed == ENGINE_IP) {
                treasure_data_sender.sendFmToggle(play_spec, true);
            }
            setEngineLastUsed(ENGINE_FM);
            stream_engine.stop(PlayStopReason.WillRestart);
            fmTracker.startFm(play_spec.fmFrequency, play_spec.offtimer_epoch);
        } else {
            if (SolvolorFmApi.TUNER_STATION.equals(play_spec.station)) {
                setEngineLastUsed(ENGINE_IP);
                fmTracker.stopFm(PlayStopReason.UserControl);
                return;
            }
            // Switching from FM to IP ends the previous spec silently with WillRestart before the
            // IP engine gets the new spec.
            if (fmTracker.isPlaying()) {
                showToast(false, "FM受信からIPサイマルに切り替えます");
                if (prev_spec != null) {
                    onControllerEnd(prev_spec, PlayStopReason.WillRestart, true);
                }
            }
            // A toggle event is sent only when the remembered engine actually changes between FM
            // and IP.
            if (engineLastUsed == ENGINE_FM) {
                treasure_data_sender.sendFmToggle(last_spec, false);
            }
            setEngineLastUsed(ENGINE_IP);
            fmTracker.stopFm(PlayStopReason.WillRestart);
            stream_engine.setPlaySpec(play_spec);
        }
        // Reached on both the FM and IP paths; the early return above skips it.
        treasure_data_sender.playStart(last_spec, bFm);
        program_tracker.start();
        tet_beacon_sender.notify_play_start();
    }

    /**
     * A dummy spec replaces last_spec and the status sender's spec, so stop status and
     * notification describe it. For a stopper stop, the remembered engine follows whether that
     * spec has a frequency. Only one engine is stopped, FM first. If neither plays, the end path
     * runs directly and silently so the stop status is still sent.
     */
    public void stopPlay(PlayStopReason stop_reason, final long stop_time,
                         final SolvolorPlaySpec dummy_spec) {
        log.d("stopPlay: reason=" + stop_reason);
        if (dummy_spec != null) {
            last_spec = dummy_spec;
            play_status.setDummySpec(dummy_spec);
            if (stop_reason == PlayStopReason.Stopper) {
                setEngineLastUsed(last_spec.fmFrequency > 0 ? ENGINE_FM : ENGINE_IP);
            }
        }
        if (stop_reason == null //
                || stop_reason == PlayStopReason.NoError) {
            // A missing or no-error reason is reported as a user stop.
            stop_reason = PlayStopReason.UserControl;
        }
        if (fmTracker.isPlaying()) {
            fmTracker.stopFm(stop_reason);
        } else if (stream_engine.isPlaying()) {
            // stop_at is recorded only for the IP engine; it is sent later when the end path runs.
            stop_at = stop_time;
            stream_engine.stop(stop_reason);
        } else if (last_spec != null) {
            onControllerEnd(last_spec, stop_reason, true);
        }
        program_tracker.stop();
        tet_beacon_sender.notify_play_stop();
    }

    /**
     * The subclass hook runs first, then stopForeground(true) removes the notification before
     * stopSelf.
     */
    public void stopThisService() {
        beforeStopThisService();
        try {
            log.d("stopForeground by stopThisService");
            stopForeground(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        log.d("stopThisService: calling stopSelf!");
        stopSelf();
    }

    /**
     * Stops the service after 3000 ms unless it has died or a newer command changed last_startId.
     * Example: app exit with startId 5; if sendIntent dispatches startId -1 within the delay, the
     * ids differ and the service keeps running.
     */
    void stopSelfDelayed() {
        log.d("stopSelfDelayed: waiting...");
        final int lastStartIdFinal = last_startId;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!bAlive.get()) {
                    log.d("stopSelfDelayed: service already not alive.");
                    return;
                }
                if (lastStartIdFinal != last_startId) {
                    log.d("stopSelfDelayed: lastStartId not match. %s,%s"
                            , lastStartIdFinal, last_startId);
                    return;
                }
                stopThisService();
            }
        }, 3000);
    }

    // ------------------------------------------------------------------------

    public static void sendIntent(final Context context, final Intent intent) {
        // Off the main thread, the service is started directly if no instance is live; otherwise
        // the call is reposted to the main thread. If the instance disappears before the repost
        // runs, the main-thread branch starts the service instead. Start failures are rethrown as
        // RuntimeException.
        if (!UIUtil.isMainThread()) {
            final boolean running;
            synchronized (refServiceLock) {
                running = refService != null && refService.get() != null;
            }
            if (!running) {
                try {
                    context.startForegroundService(intent);
                } catch (Throwable e) {
                    throw new RuntimeException("sendIntent failed", e);
                }
                return;
            }
            UIUtil.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    sendIntent(context, intent);
                }
            });
            return;
        }

        final SolvolorServiceBase service;
        synchronized (refServiceLock) {
            service = refService == null ? null : refService.get();
        }
        if (service != null) {
            // A live instance handles the intent directly on the main thread, with flags 0 and a
            // new negative startId, so a pending stopSelfDelayed is cancelled. Only when no
            // instance exists is the service started.
            service.onStartCommand(intent, 0, --directStartId);
        } else {
            try {
                context.startForegroundService(intent);
            } catch (Throwable e) {
                throw new RuntimeException("sendIntent failed", e);
            }
        }
    }

    /**
     * Returns null when no instance has been created or it has been destroyed or collected.
     */
    public static SolvolorServiceBase getInstance() {
        synchronized (refServiceLock) {
            if (refService == null) return null;
            return refService.get();
        }
    }

    private static final String FM_PREF_FILE = "FmPref";
    private static final String PREF_ENGINE_LAST_USED = "engineLastUsed";

    public static final int ENGINE_IP = 0;
    public static final int ENGINE_FM = 1;
    /**
     * Reads the live instance's field when one exists, otherwise the persisted preference,
     * defaulting to IP.
     */
    public static int getEngineLastUsed(Context context) {
        final SolvolorServiceBase service = getInstance();
        if (service != null) {
            return service.engineLastUsed;
        } else {
            final SharedPreferences fmPref
                    = context.getSharedPreferences(FM_PREF_FILE, Context.MODE_PRIVATE);
            return fmPref.getInt(PREF_ENGINE_LAST_USED, ENGINE_IP);
        }
    }
    /**
     * Updates memory at once. apply() writes the preference asynchronously, so getEngineLastUsed
     * without an instance may see the old value briefly.
     */
    public void setEngineLastUsed(int mode) {
        engineLastUsed = mode;
        fmPref.edit().putInt(PREF_ENGINE_LAST_USED, mode).apply();
    }

    /**
     * Callable from any thread; the update and status send run later on the main thread.
     */
    public void switchToIP() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (engineLastUsed == ENGINE_FM) {
                    treasure_data_sender.sendFmToggle(last_spec, false);
                }
                setEngineLastUsed(ENGINE_IP);
                play_status.send();
            }
        });
    }

    /**
     * Immutable toast request; bLong selects the long display duration.
     */
    static class ToastItem {
        final boolean bLong;
        final String text;

        ToastItem(final boolean bLong, final String text) {
            this.bLong = bLong;
            this.text = text;
        }
    }

    // ------------------------------------------------------------------------
    // Wakelock

    protected abstract Notification makeNotification(int notification_type, SolvolorPlaySpec spec, PlayStopReason stop_reason);

    /**
     * Called after the start broadcast and notification, with bFm true for tuner play.
     */
    protected abstract void onControllerStart__(SolvolorPlaySpec play_spec, boolean bFm);

    /**
     * Called on every end, including WillRestart, before the controller stop and the posted lock
     * release and status.
     */
    protected abstract void onControllerEnd__(final SolvolorPlaySpec play_spec, final PlayStopReason stop_reason);

    /**
     * Runs before the notification is removed and stopSelf is called.
     */
    protected abstract void beforeStopThisService();

    /**
     * Holds the service weakly so posted runnables do not keep it alive; run does nothing once it
     * has been collected.
     */
    public abstract static class RunnableWithService implements Runnable {
        private final WeakReference<SolvolorServiceBase> refService;

        RunnableWithService(final SolvolorServiceBase service) {
            refService = new WeakReference<>(service);
        }

        abstract public void runWithService(SolvolorServiceBase service);

        public void run() {
            final SolvolorServiceBase service = refService.get();
            if (service == null) return;
            runWithService(service);
        }
    }

    /**
     * Posted on idle and on start to acquire the wake and Wi-Fi locks.
     */
    static class RunnableWakelock extends RunnableWithService {
        RunnableWakelock(final SolvolorServiceBase service) {
            super(service);
        }

        public void runWithService(final SolvolorServiceBase service) {
            service.getWakelock();
        }
    }

    /**
     * Run on a non-restart end and in onDestroy to release both locks.
     */
    static class RunnableWakelockRelease extends RunnableWithService {
        RunnableWakelockRelease(final SolvolorServiceBase service) {
            super(service);
        }

        public void runWithService(final SolvolorServiceBase service) {
            service.releaseWakeLock();
        }
    }
}
