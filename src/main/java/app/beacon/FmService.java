/*
 * Runs radio playback as an Android foreground service that drives either an FM tuner controller
 * or a stream engine, and keeps the wake and Wi-Fi locks, the foreground notification and the
 * status broadcasts in step with whichever one is active. Commands arrive through onStartCommand
 * or the in-process sendIntent path and go through handleCommand to startPlay or stopPlay, which
 * choose an engine and start or stop it. The engines report back through the callback objects held
 * in fields. Those callbacks end in onControllerStart or onControllerEnd, and from there in the
 * abstract hooks that a subclass implements. lastSpec is the state every callback reads,
 * user-facing texts pass through a queue drained on the main thread, and a weak static instance
 * lets other code find the running service between onCreate and onDestroy.
 */
package app.beacon;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import app.obnotor.ApiEndpoints;
import app.obnotor.FmApi;
import app.obnotor.GuideParser;
import app.obnotor.PlaySpec;
import app.obnotor.PlayStopReason;
import app.obnotor.PlayerStatus;
import app.obnotor.ResourceIds;
import app.obnotor.SessionState;
import app.obnotor.TimeFreeLimiterStore;
import app.obnotor.ProgramTime;

import app.util.CrashReporter;
import jp.solvolor.LibUtil.Logger;
import app.util.NetworkUtil;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.LibUtil.ThreadUtil;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses implement the four abstract hooks: starting and stopping playback, reacting to a
 * controller stop, and building each notification.
 */
public abstract class FmService extends Service
{
    public static final Logger log = new Logger("RkSrv");

    public final Context context = this;
    /**
     * onDestroy sets alive to false. The runnables posted by onPlaylistClosed, onBufferLevel,
     * onSessionError, stopSelfDelayed and onControllerEnd check it, so work they queued before
     * teardown is dropped.
     */
    final AtomicBoolean alive = new AtomicBoolean(true);
    final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * When true, startPlay skips the check that refuses FM after a station change. startPlay
     * resets it to false on every call, so it affects one start only. app_reset also clears it.
     */
    static volatile boolean restartSuppressed = false;
    /**
     * Decremented for each intent that sendIntent delivers in-process, giving -1, -2 and so on.
     * These can't collide with the positive startIds the system hands out.
     */
    static int directStartId = 0;
    /**
     * Only read in this class, through isRetryExtended, which reports it to the stream engine.
     */
    public final AtomicBoolean powerConnected = new AtomicBoolean(false);

    /**
     * Weak reference to the live service, set in onCreate and cleared in onDestroy. It is read and
     * written only under lock, so getInstance and sendIntent see a consistent value.
     */
    static WeakReference instance;
    static final Object lock = new Object();

    public Handler handler;
    public StreamEngine streamEngine;
    public TetBeacon sessionController;
    public ProgramTracker scheduler;
    public Timer2 timer;
    public FmTracker fmController;
    public PlaylistCreator requestQueue;
    public ApiEndpoints resources;
    public CompanionBeacon recorder;
    public PlayStatusSender uiCallbacks;
    /**
     * Set to 1 when startPlay chooses FM, and to 0 for the stream engine, a failed FM start, a
     * headset unplug or a reset. setLastUsedEngine mirrors it to the engineLastUsed preference.
     */
    public int lastUsedEngine;
    public TimeFreeLimiterStore timeFreeStore;
    /**
     * The PlaySpec of the current or most recent request. Every callback object below reads it,
     * and most of their getters dereference it directly, so they expect it to be set once playback
     * has begun.
     */
    public PlaySpec lastSpec;
    public SharedPreferences prefs;

    /**
     * startId of the most recent command. stopSelfDelayed compares against it to tell whether
     * another command came in during its delay.
     */
    int lastStartId;
    /**
     * Wall-clock millis at which the time-free remaining time was last read or charged.
     * recalcTimeshiftLimit subtracts it from the new position to get the time listened since then.
     */
    long lastPosition;
    /**
     * Stop time taken from a play_stop request that stopped the stream engine. It is held until
     * the posted part of onControllerEnd sends it with the stop broadcast and resets it to 0.
     * play_start also clears it.
     */
    long pendingStopAt;
    ConnectivityManager connectivity;

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    protected final Runnable acquireLocksTask = new AcquireLocksTask(this);
    protected final Runnable releaseLocksTask = new ReleaseLocksTask(this);

    /**
     * Texts waiting for commandDrainer. Being a ConcurrentLinkedQueue, it can be filled from any
     * thread; it is drained on the handler thread.
     */
    final ConcurrentLinkedQueue pendingCommands = new ConcurrentLinkedQueue();

    /**
     * Empties the queue in one pass and shows each text through ThreadUtil.showText. lastText and
     * lastTime persist across runs, so a text equal to the one shown less than 1000 ms earlier (by
     * elapsedRealtime) is skipped. For example, the same text queued at 5000 and 5600 ms shows
     * once, but at 5000 and 6100 ms it shows twice.
     */
    final Runnable commandDrainer = new Runnable()
    {
        String lastText = null;
        long lastTime = 0L;

        @Override
        public void run()
        {
            FmService.PendingCommand cmd;
            while ((cmd = (FmService.PendingCommand)pendingCommands.poll()) != null)
            {
                // Null or empty texts are dropped without touching the repeat tracking.
                if (TextUtils.isEmpty(cmd.text))
                {
                    continue;
                }

                long now = SystemClock.elapsedRealtime();

                if (cmd.text.equals(lastText) && now - lastTime < 1000L)
                {
                    continue;
                }

                String text = cmd.text;
                lastText = text;
                lastTime = now;

                // A failure for one text is printed and the loop goes on, so one bad entry doesn't
                // leave the rest of the queue stuck.
                try
                {
                    ThreadUtil.showText(context, text, cmd.force, resources.getIdentifierType(20), 25);
                }
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Callbacks from StreamEngine. Some may arrive off the main thread and re-post themselves to
     * handler before touching UI state. lastCommandText and lastCommandTime belong to
     * postCommand's throttle and are separate from commandDrainer's repeat check.
     */
    final StreamEngine.EngineCallback streamCallbacks = new StreamEngine.EngineCallback()
    {
        String lastCommandText;
        long lastCommandTime = 0L;

        @Override
        public long getTimeshiftLimit(PlaySpec state)
        {
            if (!state.isSeeking())
            {
                log.info("getTimeFreeLimitEnd: not timeshift.");
                return 0L;
            }

            if (state.availableTime <= 0L)
            {
                log.info("getTimeFreeLimitEnd: remaining_time<=0L");
                return 0L;
            }

            if ((state.flags & 2) != 0)
            {
                log.info("getTimeFreeLimitEnd: FLAG_NO_LIMIT");
                return 0L;
            }

            log.info("getTimeFreeLimitEnd %s %s %s %s %s",
                    ProgramTime.formatCompactTimestampFull(state.programStart),
                    ProgramTime.formatCompactTimestampFull(state.programEnd),
                    state.station.stationId, state.remainingTime, state.availableTime);

            TimeFreeLimiterStore.ProgramRecord rec =
                    timeFreeStore.findEntry(state.station.stationId, state.programStart, state.programEnd);

            if (rec == null)
            {
                log.info("getTimeFreeLimitEnd: missing entry.");
                return -1L;
            }

            // Resets the base from which recalcTimeshiftLimit measures elapsed listening time.
            lastPosition = System.currentTimeMillis();
            long maxEnd = rec.listenStart + state.availableTime;
            return Math.min(lastPosition + rec.remainingTime, maxEnd);
        }

        @Override
        public long recalcTimeshiftLimit(long pos, PlaySpec state)
        {
            long elapsed = pos - lastPosition;
            long remaining = state.remainingTime - elapsed;

            long listenStart;
            long availEnd = state.availableTime + pos;

            TimeFreeLimiterStore.ProgramRecord rec =
                    timeFreeStore.findEntry(state.station.stationId, state.programStart, state.programEnd);

            if (rec != null)
            {
                remaining = (int)rec.remainingTime - elapsed;
                listenStart = rec.listenStart;
                availEnd = state.availableTime + listenStart;
            }

            timeFreeStore.updateRemainingTime(
                    state.station.stationId, state.programStart, state.programEnd, remaining);

            lastPosition = pos;
            return Math.min(pos + remaining, availEnd);
        }

        @Override
        public void onDecodeError()
        {
            log.info("onDecoderReset");
            postCommand(true, resources.formatPath(ResourceIds.premiumResId));
        }

        @Override
        public long getTimeshiftStart(PlaySpec s)
        {
            if (!s.isSeeking())
            {
                log.info("setTimeFreeLimitListenStart: not timeshift.");
                return 0L;
            }

            if (s.availableTime <= 0L)
            {
                log.info("setTimeFreeLimitListenStart: remaining_time<=0L");
                return 0L;
            }

            if ((s.flags & 2) != 0)
            {
                log.info("setTimeFreeLimitListenStart: FLAG_NO_LIMIT");
                return 0L;
            }

            log.info("setTimeFreeLimitListenStart:  %s %s %s %s %s",
                    ProgramTime.formatCompactTimestampFull(s.programStart),
                    ProgramTime.formatCompactTimestampFull(s.programEnd),
                    s.station.stationId, s.remainingTime, s.availableTime);

            TimeFreeLimiterStore.ProgramRecord rec =
                    timeFreeStore.findEntry(s.station.stationId, s.programStart, s.programEnd);

            if (rec != null)
            {
                log.info("setTimeFreeLimitListenStart: entry already exists.");
            }
            else
            {
                rec = new TimeFreeLimiterStore.ProgramRecord();
                rec.programStart = s.programStart;
                rec.programEnd = s.programEnd;
                rec.listenStart = System.currentTimeMillis();
                rec.remainingTime = s.remainingTime;

                timeFreeStore.insertEntry(
                        s.station.stationId, s.programStart, s.programEnd,
                        rec.listenStart, rec.remainingTime);

                log.info("setTimeFreeLimitListenStart: entry created.");
            }

            lastPosition = System.currentTimeMillis();
            long maxEnd = rec.listenStart + s.availableTime;
            return Math.min(lastPosition + rec.remainingTime, maxEnd);
        }

        @Override
        public boolean createPlaylist(PlaylistCreator.PlaylistState out)
        {
            return requestQueue.createPlaylist(out);
        }

        @Override
        public void onPlaylistClosed()
        {
            if (!isMainThread())
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!alive.get())
                        {
                            return;
                        }
                        onPlaylistClosed();
                    }
                });
                return;
            }

            String log_out_phrase = resources.formatPath(ResourceIds.logoutResId);

            if (log_out_phrase.length() > 0)
            {
                enqueueCommand(false, log_out_phrase);
            }

            uiCallbacks.markBufferEnd();
        }

        @Override
        public void onSeek(long pos, long dur)
        {
            if (lastSpec != null)
            {
                uiCallbacks.updatePosition(pos, dur, lastSpec.isSeeking(), lastSpec.bufferDuration);
            }
        }

        @Override
        public void onRetryReason(int reason_id)
        {
            postCommand(true, resources.formatPath(reason_id));
        }

        @Override
        public void onStartPlaying(PlaySpec state)
        {
            uiCallbacks.setDurationInfo(state);
        }

        @Override
        public boolean isRetryExtended()
        {
            boolean x = powerConnected.get();
            log.info("isPowerConnected: %s", x);
            return x;
        }

        @Override
        public void onOffTimerChanged(PlaySpec state)
        {
            String line = resources.formatPath(ResourceIds.areaOutResId);

            if (line.length() > 0)
            {
                enqueueCommand(false, line);
            }
        }

        @Override
        public void onBufferLevel(int level)
        {
            if (!isMainThread())
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!alive.get())
                        {
                            return;
                        }
                        onBufferLevel(level);
                    }
                });
                return;
            }

            uiCallbacks.updateProgress(level);
        }

        @Override
        public void onSetPlaySpec()
        {
            uiCallbacks.clearPosition();
        }

        @Override
        public void onPlaylistTick()
        {
            handler.removeCallbacks(acquireLocksTask);
            handler.post(acquireLocksTask);
        }

        @Override
        public boolean isNetworkAvailable()
        {
            return NetworkUtil.getActiveNetworkInfo(connectivity) != null;
        }

        @Override
        public void onSessionOpen(PlaySpec state)
        {
            startController(FmService.this, state, false);
        }

        @Override
        public boolean loadStreamList(PlaylistCreator.PlaylistState out)
        {
            return requestQueue.loadStreamList(out);
        }

        @Override
        public ProgramTracker getProgramInfo()
        {
            return scheduler;
        }

        @Override
        public void onUnderrun()
        {
            log.info("onBufferUnderrun");
            uiCallbacks.markUpdated();
            postCommand(false, resources.formatPath(ResourceIds.areaChangedResId));
        }

        @Override
        public void onSessionError(final SessionState state, final String message)
        {
            if (!isMainThread())
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!alive.get())
                        {
                            return;
                        }
                        onSessionError(state, message);
                    }
                });
                return;
            }

            String line = resources.formatPath(
                    ResourceIds.loginResId,
                    resources.formatPath(state.getResourceId(FmService.this.context)),
                    message);

            if (line.length() > 0)
            {
                enqueueCommand(false, line);
            }

            uiCallbacks.markBufferEnd();
        }

        @Override
        public void onSegmentMarker(TrackingInfo state)
        {
            if (recorder != null)
            {
                Thread t = recorder.thread;
                if (t != null && t.isAlive())
                {
                    try
                    {
                        recorder.thread.join();
                    }
                    catch (InterruptedException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }

            recorder = new CompanionBeacon(FmService.this.context, resources, state, getDownloadCallbacks(FmService.this));
            recorder.start();
        }

        @Override
        public void setBufferSize(int length)
        {
            uiCallbacks.resetProgress(length);
        }

        @Override
        public void onSessionEnd(PlaySpec state, PlayStopReason reason)
        {
            endController(FmService.this, state, reason, false);
        }

        // Throttles messages before queueing them. After any message, non-forced ones are dropped
        // for 11 s and forced ones for 5 s, but a forced message with different text gets through
        // at once. For example, with last message A at t=0: non-forced B at 8 s is dropped, forced
        // A at 3 s is dropped, and forced B at 3 s is queued and becomes the new last message.
        void postCommand(final boolean force, final String text)
        {
            if (text == null || text.length() == 0)
            {
                return;
            }

            if (!isMainThread())
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        postCommand(force, text);
                    }
                });
                return;
            }

            long now = System.currentTimeMillis();
            long interval = force ? 5000 : 11000;

            if (now - lastCommandTime < interval)
            {
                // forced messages are only suppressed when they repeat the previous text
                if (!force || text.equals(lastCommandText))
                {
                    return;
                }
            }

            enqueueCommand(false, text);
            lastCommandText = text;
            lastCommandTime = now;
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy; it only forwards to onScreenEvent.
     */
    final BroadcastReceiver screenReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context ctx, android.content.Intent i)
        {
            onScreenEvent(ctx, i);
        }
    };

    /**
     * Set in onDestroy; after that, onScreenEvent ignores broadcasts.
     */
    public boolean shuttingDown = false;

    /**
     * State that TetBeacon reads on demand. The position is the stream time while seeking and 0
     * for live playback, the delay is the buffer duration as resolved by the status sender, and
     * the user id comes from the spec's auth result.
     */
    final TetBeacon.BeaconCallback sessionCallbacks = new TetBeacon.BeaconCallback()
    {
        @Override
        public PlaySpec getSpec()
        { return lastSpec; }

        @Override
        public boolean isPlaying()
        { return FmService.this.isPlaying(); }

        @Override
        public long getPosition()
        { return lastSpec.isSeeking() ? uiCallbacks.status.streamTime : 0L; }

        @Override
        public int getDelay()
        { return uiCallbacks.resolveDuration(lastSpec.bufferDuration); }

        @Override
        public String getUserId()
        { return lastSpec.authResult.getInstallId(); }
    };

    final Timer2.TimerCallbacks timerCallbacks = new Timer2.TimerCallbacks()
    {
        @Override
        public PlaySpec getSpec()
        { return lastSpec; }

        @Override
        public boolean isPlaying()
        { return FmService.this.isPlaying(); }

        @Override
        public long getStartTime()
        {
            if (lastSpec.isSeeking())
            {
                long t = uiCallbacks.status.streamTime;
                return t > 0L ? t : lastSpec.seekTime;
            }
            return System.currentTimeMillis() - uiCallbacks.resolveDuration(lastSpec.bufferDuration);
        }
    };

    static CompanionBeacon.BeaconSource getDownloadCallbacks(FmService svc) { return svc.downloadCallbacks; }
    static void endController(FmService svc, PlaySpec state, PlayStopReason reason, boolean updateUI) { svc.onControllerEnd(state, reason, updateUI); }
    static void startController(FmService svc, PlaySpec state, boolean force_notify) { svc.onControllerStart(state, force_notify); }

    /**
     * Prefers the running service's field. With no instance, it reads the same preference that
     * setLastUsedEngine writes, defaulting to 0.
     */
    public static int getLastUsedEngine(Context context)
    {
        FmService instance = FmService.getInstance();

        if (instance != null)
        {
            return instance.lastUsedEngine;
        }

        return context.getSharedPreferences("FmPref", Context.MODE_PRIVATE).getInt("engineLastUsed", 0);
    }

    private final FmTracker.FmListener fmCallbacks = new FmTracker.FmListener()
    {
        @Override
        public void onStatus(PlayerStatus status)
        {
            setLastUsedEngine(0);
            if (lastSpec != null)
            {
                log.info("onFmStartError");
                endController(FmService.this, lastSpec, PlayStopReason.UserControl, false);
            }
            else
            {
                log.warn("onFmStartError: last_spec is null!");
            }
        }

        @Override
        public void onStop(PlayStopReason reason)
        {
            log.info("onFmStop: stopReason=%s", reason);

            if (lastSpec == null)
            {
                log.warn("onFmStop: last_spec is null!");
            }
            else if (streamEngine.isRunning())
            {
                log.warn("onFmStop: stream_engine.isPlaying() detected. don't call onControllerEnd.");
            }
            else
            {
                log.info("onFmStop: calling onControllerEnd…");
                endController(FmService.this, lastSpec, reason, false);
            }
        }

        @Override
        public void onStart()
        {
            if (lastSpec == null)
            {
                log.warn("onFmFrequencyChanged: last_spec is null");
            }
            else if (fmController.isFmOn())
            {
                log.info("onFmFrequencyChanged: playing. %s %s", fmController.status.frequency, lastSpec.station.stationId);
                startController(FmService.this, lastSpec, true);
            }
            else
            {
                log.info("onFmFrequencyChanged: not playing. %s %s", fmController.status.frequency, lastSpec.station.stationId);
                uiCallbacks.refresh();
            }
        }

        @Override
        public void onRefresh()
        {
            if (lastSpec != null)
            {
                log.info("onFmStart");
                startController(FmService.this, lastSpec, true);
            }
            else
            {
                log.warn("onFmStart: last_spec is null!");
            }
        }
    };

    private final ProgramTracker.TrackerCallback notifierCallbacks = new ProgramTracker.TrackerCallback()
    {
        @Override
        public PlaySpec getSpec()
        { return lastSpec; }

        @Override
        public boolean isPlaying()
        { return FmService.this.isPlaying(); }

        @Override
        public long getPosition()
        {
            if (lastSpec.isSeeking())
            {
                return lastSpec.seekTime;
            }
            return System.currentTimeMillis() - uiCallbacks.resolveDuration(lastSpec.bufferDuration);
        }

        @Override
        public void onProgramChanged(GuideParser.ProgramItem item)
        {
            if (lastSpec.programStart == item.startMillis &&
                    lastSpec.programEnd == item.endMillis &&
                    FmService.this.lastSpec.station != null &&
                    !lastSpec.station.stationId.equals(item.stationId))
            {
                return;
            }
        }
    };

    /**
     * Returns the same values as sessionCallbacks; it is handed to each CompanionBeacon created in
     * onSegmentMarker.
     */
    private final CompanionBeacon.BeaconSource downloadCallbacks = new CompanionBeacon.BeaconSource()
    {
        @Override
        public PlaySpec getProgramState()
        { return lastSpec; }

        @Override
        public long getStartTime()
        { return lastSpec.isSeeking() ? uiCallbacks.status.streamTime : 0L; }

        @Override
        public int getOffsetMillis()
        { return uiCallbacks.resolveDuration(lastSpec.bufferDuration); }

        @Override
        public String getUserId()
        { return lastSpec.authResult.getInstallId(); }
    };

    /**
     * Returns null before onCreate, after onDestroy, or once the service has been
     * garbage-collected.
     */
    public static FmService getInstance()
    {
        synchronized (lock)
        {
            WeakReference ref = instance;
            return ref == null ? null : (FmService)ref.get();
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background.
     */
    public void setLastUsedEngine(int engine_id)
    {
        lastUsedEngine = engine_id;
        prefs.edit().putInt("engineLastUsed", engine_id).apply();
    }

    /**
     * Drops any still-queued acquire task first, then acquires each lock only if it isn't held.
     * Both locks are non-reference-counted (set in onCreate), so one release frees them however
     * often this ran.
     */
    protected void acquireLocks()
    {
        handler.removeCallbacks(acquireLocksTask);

        if (!wakeLock.isHeld())
        {
            wakeLock.acquire();
            log.info("wake_lock.acquire result=%s", wakeLock.isHeld());
        }

        if (!wifiLock.isHeld())
        {
            wifiLock.acquire();
            log.info("wifi_lock.acquire result=%s", wifiLock.isHeld());
        }
    }

    /**
     * Cancels a queued release and frees whichever locks are held; once both are free, further
     * calls do nothing.
     */
    protected void releaseLocks()
    {
        handler.removeCallbacks(releaseLocksTask);
        if (wakeLock.isHeld()) wakeLock.release();
        if (wifiLock.isHeld()) wifiLock.release();
    }

    /**
     * Registers on the application context. Any failure is only logged, and onScreenEvent is then
     * never called.
     */
    void registerScreenReceiver()
    {
        try
        {
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);

            if (Build.VERSION.SDK_INT >= 33)
            {
                getApplicationContext().registerReceiver(screenReceiver, filter, 2);
            }
            else
            {
                getApplicationContext().registerReceiver(screenReceiver, filter);
            }
        }
        catch (Throwable ex)
        {
            log.error(ex);
        }
    }

    /**
     * Unregistering a receiver that isn't registered throws; here that is only logged.
     */
    void unregisterScreenReceiver()
    {
        try
        {
            getApplicationContext().unregisterReceiver(screenReceiver);
        }
        catch (Throwable ex)
        {
            log.error(ex);
        }
    }

    /**
     * Screen on sets the session controller's foreground flag and screen off clears it; other
     * actions are logged and ignored.
     */
    public void onScreenEvent(Context ctx, Intent intent)
    {
        if (shuttingDown)
        {
            return;
        }

        if (intent == null)
        {
            return;
        }

        String action = intent.getAction();

        if (Intent.ACTION_SCREEN_ON.equals(action))
        {
            log.info("screen on!");
            sessionController.foreground.set(true);
        }
        else if (Intent.ACTION_SCREEN_OFF.equals(action))
        {
            log.info("screen off!");
            sessionController.foreground.set(false);
        }
        else
        {
            log.info("unknown action %s", action);
        }
    }

    /**
     * Delivers a command to the service from any thread. Off the main thread with no running
     * instance, it starts the service directly. With an instance, it re-posts itself to the main
     * looper so that the in-process call runs on the main thread, like a command delivered by the
     * system. On the main thread, a live instance gets the intent in-process; otherwise the
     * service is started as a foreground service. Start failures are rethrown as RuntimeException.
     */
    public static void sendIntent(final Context context, final Intent intent)
    {
        if (!ThreadUtil.isMainThread())
        {
            if (getInstance() == null)
            {
                try
                {
                    context.startForegroundService(intent);
                }
                catch (Throwable ex)
                {
                    throw new RuntimeException("sendIntent failed", ex);
                }
                return;
            }
            ThreadUtil.mainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    sendIntent(context, intent);
                }
            });
            return;
        }

        Service r = null;

        synchronized (lock)
        {
            WeakReference instanceRef = instance;
            r = instanceRef == null ? null : (Service)instanceRef.get();
        }

        if (r != null)
        {
            // A running instance gets the intent directly with flags of 0 and a new negative
            // startId. This updates lastStartId, so a pending stopSelfDelayed is cancelled.
            r.onStartCommand(intent, 0, --directStartId);
        }
        else
        {
            try
            {
                context.startForegroundService(intent);
            }
            catch (Throwable ex)
            {
                throw new RuntimeException("sendIntent failed", ex);
            }
        }
    }

    public static void setSkipRestart(boolean skip)
    {
        restartSuppressed = skip;
    }

    /**
     * The single entry point for both start callbacks. It records startId first so stopSelfDelayed
     * sees every newer command, then dispatches on the action. play_start starts playback, or
     * stops it when the spec carries a stop reason. play_stop stops and, for AppExit, schedules
     * the service stop. set_stopper moves the stream engine's stop position. app_reset clears the
     * engine and restart flag and stops. Unknown actions and null intents do nothing more, and any
     * exception is printed.
     */
    private int handleCommand(Intent intent, int flags, int startId)
    {
        log.info("handleCommand startId=%s", startId);
        lastStartId = startId;
        String action;

        if (intent == null)
        {
            log.info("onStartCommand: null intent with flag=0x%x,startId=%d,", flags, startId);
        }
        else
        {
            action = intent.getAction();
            log.info("onStartCommand action=%s,flag=0x%x,startId=%d,", action, flags,startId);

            try
            {
                if ("play_start".equals(action))
                {
                    pendingStopAt = 0L;
                    // A spec without an authResult is rejected the same way as one that can't be
                    // decoded.
                    PlaySpec spec = PlaySpec.fromBundle(intent.getBundleExtra("play_spec"));
                    if (spec == null || spec.authResult == null)
                    {
                        log.warn("cannot decode PlaySpec!");
                    }
                    else if (spec.stopReason != null)
                    {
                        stopPlay(spec.stopReason, spec.seekTime, spec);
                    }
                    else
                    {
                        startPlay(spec);
                    }
                }
                else if ("play_stop".equals(action))
                {
                    PlayStopReason reason = PlayStopReason.fromName(intent.getStringExtra("stop_reason"));
                    // A missing stop_at extra gives 0.
                    stopPlay(reason, intent.getLongExtra("stop_at", 0L), null);

                    if (reason == PlayStopReason.AppExit)
                    {
                        stopSelfDelayed();
                    }
                }
                else if ("set_stopper".equals(action))
                {
                    // Ignored unless the stream engine is running.
                    long seekTo = intent.getLongExtra("stop_at", 0L);
                    if (streamEngine.isRunning())
                    {
                        streamEngine.setSeekPosition(seekTo);
                    }
                }
                else if ("app_reset".equals(action))
                {
                    setSkipRestart(false);
                    setLastUsedEngine(0);

                    PlayStopReason reason = PlayStopReason.UserControl;
                    stopPlay(reason, 0L, null);
                    // The stop broadcast is sent directly here, so the UI hears of the reset even
                    // when nothing was playing and stopPlay ended no controller.
                    uiCallbacks.sendPlayStop(reason, 0L);
                }
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
            }
        }

        // START_STICKY
        return 1;
    }

    /**
     * Stops the service 3000 ms later, unless it is already gone or a command arrived in the
     * meantime. With startId 7 captured, a play_start delivered as 8, or as -1 through sendIntent,
     * changes lastStartId and cancels the stop.
     */
    void stopSelfDelayed()
    {
        log.info("stopSelfDelayed: waiting...");
        final int startId = lastStartId;
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (!alive.get())
                {
                    log.info("stopSelfDelayed: service already not alive.");
                }
                else if (startId != lastStartId)
                {
                    log.info("stopSelfDelayed: lastStartId not match. %s,%s", startId, lastStartId);
                }
                else
                {
                    stopThisService();
                }
            }
        }, 3000L);
    }

    @Override
    public void onCreate()
    {
        log.info("onCreate");
        super.onCreate();

        prefs = getSharedPreferences("FmPref", MODE_PRIVATE);

        lastUsedEngine = prefs.getInt("engineLastUsed", 0);

        synchronized (lock)
        {
            instance = new WeakReference(this);
        }

        Context appCtx = getApplicationContext();

        // Saves the stack trace of an uncaught crash to error.txt in the app's private files and
        // returns false in every case. Write and close failures are swallowed; a close failure is
        // attached to the write failure as suppressed.
        CrashReporter.install(appCtx, new CrashReporter.CrashHandler()
        {
            @Override
            public boolean handle(Context context, Throwable ex)
            {
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));

                try
                {
                    FileOutputStream fos = context.openFileOutput("error.txt", 0);

                    try
                    {
                        fos.write(TextUtil.encode(sw.toString()));
                    }
                    catch (Throwable t2)
                    {
                        try
                        {
                            fos.close();
                        }
                        catch (Throwable t3)
                        {
                            t2.addSuppressed(t3);
                        }
                        throw t2;
                    }

                    fos.close();
                }
                catch (Throwable ignore)
                {
                }

                return false;
            }
        });

        handler = new Handler();
        connectivity = (ConnectivityManager)getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        timeFreeStore = new TimeFreeLimiterStore(getApplicationContext());
        // resources is set by the subclass (PlayService) before it calls super.onCreate().
        uiCallbacks = new PlayStatusSender(this, resources);
        streamEngine = new StreamEngine(this, handler, resources, streamCallbacks);
        sessionController = new TetBeacon(this, resources, sessionCallbacks);
        scheduler = new ProgramTracker(this, handler, resources, notifierCallbacks);
        timer = new Timer2(this, scheduler, timerCallbacks);
        fmController = new FmTracker(this, handler, fmCallbacks);
        requestQueue = new PlaylistCreator(resources);

        registerScreenReceiver();
        timer.start();

        PowerManager pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | android.os.PowerManager.ON_AFTER_RELEASE, getPackageName());
        // Not reference-counted, so any number of acquire calls needs only one release.
        wakeLock.setReferenceCounted(false);

        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        wifiLock = wm.createWifiLock(1, "solvolor");
        wifiLock.setReferenceCounted(false);

        showNotification(4, null, PlayStopReason.SplashProgress);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        log.trace("(onDestroy");

        synchronized (lock)
        {
            instance = null;
        }

        shuttingDown = true;
        destroyed.set(true);
        alive.set(false);

        fmController.stopFm(PlayStopReason.Service_Exit);
        streamEngine.stop(PlayStopReason.Service_Exit);

        sessionController.shutdown();
        timer.stop();
        scheduler.stopTracking();
        fmController.release();

        if (recorder != null)
        {
            recorder.stop();
        }

        unregisterScreenReceiver();

        timeFreeStore.close();

        handler.removeCallbacks(commandDrainer);
        commandDrainer.run();
        handler.removeCallbacks(acquireLocksTask);
        releaseLocksTask.run();

        log.trace(")onDestroy");
    }

    public void resetPlayback()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                setLastUsedEngine(0);
                uiCallbacks.refresh();
            }
        });
    }

    @Override
    public void onStart(Intent intent, int startId)
    { handleCommand(intent, 0, startId); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    { return handleCommand(intent, flags, startId); }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        log.info("onTaskRemoved start.");
        super.onTaskRemoved(intent);
        NotificationManagerCompat.from(this).cancel(resources.getIdentifierType(21));
        log.info("calling stopService().");
        stopThisService();
        log.info("onTaskRemoved end.");
    }

    public void stopThisService()
    {
        onStopPlayback();

        try
        {
            log.info("stopForeground by stopThisService");
            stopForeground(true);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }

        log.info("stopThisService: calling stopSelf!");
        stopSelf();
    }

    /**
     * onStopPlayback runs first in stopThisService, onPlaybackStart runs last in
     * onControllerStart, onControllerStop runs in onControllerEnd before the recorder stops, and
     * createNotification builds each notification showNotification posts.
     */
    protected abstract void onStopPlayback();
    protected abstract void onPlaybackStart(PlaySpec spec, boolean forceNotify);
    protected abstract void onControllerStop(PlaySpec spec, PlayStopReason reason);
    protected abstract Notification createNotification(int notificationId, PlaySpec spec, PlayStopReason reason);

    public boolean isPlaying()
    {
        return streamEngine.isRunning() || fmController.isFmOn();
    }

    public final boolean isMainThread()
    {
        return Thread.currentThread().equals(getMainLooper().getThread());
    }

    private void onControllerEnd(PlaySpec state, PlayStopReason reason, boolean updateUI)
    {
        log.info("onControllerEnd: reason=%s %s", reason, resources.formatPath(reason.getMessageResId(this.context)));

        if (reason != PlayStopReason.WillRestart)
        {
            scheduler.clearCurrentProgram();
        }

        if (reason == PlayStopReason.Headset_Unplug)
        {
            setLastUsedEngine(0);
        }

        onControllerStop(state, reason);

        if (recorder != null)
        {
            recorder.stop();
        }

        if (reason != PlayStopReason.WillRestart)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!alive.get())
                    {
                        return;
                    }

                    releaseLocksTask.run();

                    if (!updateUI)
                    {
                        showNotification(3, lastSpec, reason);
                    }

                    uiCallbacks.sendPlayStop(reason, pendingStopAt);
                    pendingStopAt = 0L;
                }
            });
        }
    }

    /**
     * Posts lock acquisition, broadcasts the start and shows the playing notification before the
     * subclass hook runs with forceNotify.
     */
    private void onControllerStart(PlaySpec state, boolean forceNotify)
    {
        log.info("onControllerStart %s ", state.station.stationId);
        handler.post(acquireLocksTask);
        uiCallbacks.sendPlayStart(state);
        showNotification(2, state, PlayStopReason.NoError);
        onPlaybackStart(state, forceNotify);
    }

    public void startPlay(PlaySpec state)
    {
        // While playing, the current program is dropped when the program times, station or flags
        // differ, so tracking starts over for the new request.
        if (isPlaying() && lastSpec != null)
        {
            if (lastSpec.programStart != state.programStart ||
                    lastSpec.programEnd != state.programEnd ||
                    !lastSpec.station.stationId.equals(state.station.stationId) ||
                    lastSpec.flags != state.flags)
            {
                scheduler.clearCurrentProgram();
            }
        }

        boolean canFm;

        // The tuner station always goes to FM. Its frequency and place are looked up by station id
        // when none was given; if the lookup fails, they stay as they were.
        if (FmApi.tuner.equals(state.station))
        {
            if (state.fmFrequency <= 0)
            {
                FmApi.StationFrequency sf = FmApi.getFrequencyFromId(this, state.station.stationId);

                if (sf != null)
                {
                    state.fmFrequency = sf.frequency;
                    state.fmPlace = sf.place;
                }
            }

            canFm = true;
        }
        else
        {
            // Other stations use FM only if the device supports it, a frequency is known, the
            // request isn't time-shifted and hasFlag is false.
            canFm = fmController.fmSupported &&
                    state.fmFrequency > 0 &&
                    !state.isSeeking() &&
                    !state.hasFlag();

            // Unless restart is suppressed, FM is also refused when the station differs from the
            // previous spec. For example, with FM on station A, a request for B that has a
            // frequency goes to the stream engine, while a request for A again stays on FM. An
            // exception while comparing leaves canFm unchanged.
            if (canFm && !restartSuppressed)
            {
                try
                {
                    PlaySpec prev = lastSpec;
                    if (prev != null && !prev.station.stationId.equals(state.station.stationId))
                    {
                        canFm = false;
                    }
                }
                catch (Throwable ex)
                {
                    // keep canFm value
                }
            }
        }

        // Consumed here, so a setSkipRestart(true) affects only this one start.
        restartSuppressed = false;

        PlaySpec prev = lastSpec;
        lastSpec = state;

        if (canFm)
        {
            // Stopping the stream with WillRestart keeps its end from posting a stop notification
            // or broadcast while FM takes over.
            setLastUsedEngine(1);
            streamEngine.stop(PlayStopReason.WillRestart);

            int freq = state.fmFrequency;
            long stopAt = state.offTimerEpoch;
            fmController.startFm(freq, stopAt);
        }
        else
        {
            if (FmApi.tuner.equals(state.station))
            {
                setLastUsedEngine(0);
                fmController.stopFm(PlayStopReason.UserControl);
                return;
            }

            // When leaving FM for the stream, a fixed notice is queued and the previous session
            // ends as WillRestart with updateUI true, so program tracking carries on.
            if (fmController.isFmOn())
            {
                enqueueCommand(false, "FM受信からIPサイマルに切り替えます");
                if (prev != null)
                {
                    onControllerEnd(prev, PlayStopReason.WillRestart, true);
                }
            }

            setLastUsedEngine(0);
            fmController.stopFm(PlayStopReason.WillRestart);
            streamEngine.setPlaySpec(state);
        }

        // Tracking and the beacon start for either engine.
        scheduler.startTracking();
        sessionController.startBeacon();
    }

    public void stopPlay(PlayStopReason reason, long stopAt, PlaySpec state)
    {
        log.info("stopPlay: reason=" + reason);

        if (state != null)
        {
            lastSpec = state;
            uiCallbacks.setCurrentProgram(state);

            // A Stopper stop that comes with a spec records which engine it used: FM when the spec
            // has a frequency, otherwise the stream engine.
            if (reason == PlayStopReason.Stopper)
            {
                setLastUsedEngine(lastSpec.fmFrequency > 0 ? 1 : 0);
            }
        }

        // null and NoError become UserControl, so later steps and the stop broadcast get an actual
        // stop reason.
        if (reason == null || reason == PlayStopReason.NoError)
        {
            reason = PlayStopReason.UserControl;
        }

        // Only one engine is stopped, FM first. With neither running, the controller is ended here
        // with updateUI true, so only the broadcast is posted and no stop notification.
        if (fmController.isFmOn())
        {
            fmController.stopFm(reason);
        }
        else if (streamEngine.isRunning())
        {
            // Saved for the broadcast that goes out once the stream engine reports its end.
            pendingStopAt = stopAt;
            streamEngine.stop(reason);
        }
        else if (lastSpec != null)
        {
            onControllerEnd(lastSpec, reason, true);
        }

        scheduler.stopTracking();
        sessionController.stopBeacon();
    }

    public void showNotification(final int notificationId, final PlaySpec spec, final PlayStopReason reason)
    {
        if (!isMainThread())
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    showNotification(notificationId, spec, reason);
                }
            });
            return;
        }

        try
        {
            Notification notification = createNotification(notificationId, spec, reason);
            startForeground(resources.getIdentifierType(21), notification);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    protected void enqueueCommand(boolean force, String text)
    {
        try
        {
            pendingCommands.add(new PendingCommand(force, text));
        }
        catch (Throwable ignore)
        {
        }

        handler.post(commandDrainer);
    }

    static class AcquireLocksTask extends FmService.WeakTask
    {
        AcquireLocksTask(FmService r)
        { super(r); }

        @Override
        public void runWith(FmService service)
        { service.acquireLocks(); }
    }

    static class ReleaseLocksTask extends FmService.WeakTask
    {
        ReleaseLocksTask(FmService r)
        { super(r); }

        @Override
        public void runWith(FmService service)
        { service.releaseLocks(); }
    }

    static class PendingCommand
    {
        final boolean force;
        final String text;

        PendingCommand(boolean f, String t)
        {
            force = f;
            text = t;
        }
    }

    /**
     * A Runnable that holds the service weakly and calls runWith only while the service still
     * exists, so a task left in the handler queue doesn't keep it reachable.
     */
    public static abstract class WeakTask implements Runnable
    {
        private final WeakReference ref;

        WeakTask(FmService service)
        { ref = new WeakReference(service); }

        @Override
        public void run()
        {
            FmService service = (FmService)ref.get();
            if (service == null)
            {
                return;
            }
            runWith(service);
        }

        public abstract void runWith(FmService heartbeatService);
    }

}
