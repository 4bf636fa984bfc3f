/*
 * Restores background components (policy checker, login session, ObnoTor, audience, geo collector,
 * play status, info downloader) from a private JSON file at construction and saves them back in
 * saveState when an activity listener is removed. It wires each component's callbacks so they end
 * in dispatchEvent, which sends integer event codes to every registered SolvolorManager. It also
 * tracks whether the UI counts as "activated" from listener add/remove, screen on/off broadcasts,
 * an explicit flag and a running ObnoTor. Each change of that state starts or stops the
 * components. A TextToSpeech engine is set up lazily through a task, listener and runnable chain.
 */
package app.feed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import app.obnotor.ApiEndpoints;
import app.obnotor.ObnoTorInfo;
import app.obnotor.ObnoTorState;
import app.obnotor.LoginSessionInfo;
import app.obnotor.PlayStopReason;
import app.obnotor.Prefecture;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.Preferences;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.LibUtil.ThreadUtil;

import org.json.JSONObject;

public class BackgroundController {

    public final ApiEndpoints api;

    final PlayStatusReceiver playStatus;

    final InfoDownloader infoDownloader;

    final CollectGeoContinuation collectGeo;
    /**
     * Holds the activity of the most recently added listener; only dispose clears it,
     * removeListener does not.
     */
    private final AtomicReference<Activity> currentPlayer = new AtomicReference<>();

    private boolean ttsAvailable;
    private TextToSpeech speech;

    /**
     * Every access (add, remove, activationCheck, dispatchEvent) synchronizes on this set.
     */
    private final HashSet<SolvolorManager> listeners = new HashSet<>();
    /**
     * Stamped on each add/remove; activationCheck treats the UI as active for 1000 ms after this
     * time.
     */
    private long lastEventTime = System.currentTimeMillis();
    /**
     * Changed only through compareAndSet in applyState, so onUIActivated/onUIDeactivated run once
     * per real transition.
     */
    private final AtomicBoolean appActivated = new AtomicBoolean(false);
    /**
     * Stays null until the first screen broadcast arrives; null means the screen state is unknown,
     * and activationCheck then treats the UI as active.
     */
    private java.util.concurrent.atomic.AtomicBoolean screenOn = null;

    final java.util.concurrent.atomic.AtomicBoolean activateFlag = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Restored from "area_auth_required" (true when the key is absent) and written back by
     * saveState.
     */
    final java.util.concurrent.atomic.AtomicBoolean obnoTorRequired = new java.util.concurrent.atomic.AtomicBoolean(false);
    final java.util.concurrent.atomic.AtomicBoolean extraFlag = new java.util.concurrent.atomic.AtomicBoolean(false);

    public final LoginSession loginSession;

    public final PolicyChecker policyChecker;

    public final ObnoTor obnoTor;

    public final app.obnotor.TimeFreeLimiterStore timefreeStore;

    public final Preferences prefs;

    public final AudienceOne audience;

    /**
     * Last string written to disk; saveState skips the write when the new JSON equals it, and
     * because it starts null the first save always writes.
     */
    private String lastSavedJson;

    /**
     * When true, deactivating the UI while playing sends a play stop with DisabledBackgroundPlay.
     */
    public boolean enabled = false;

    /**
     * Order matters: saved state is read first so each component can be built from its own
     * section, then the screen receiver is registered, and finally a restored area is replayed
     * through uiCallback.
     */
    public BackgroundController(Context ctx, Handler h, ApiEndpoints api, boolean firstTime, boolean bb) {
        Context context = this.ctx = ctx;
        this.h = h;
        this.api = api;
        final Preferences prefs = this.prefs = SolvolorPrefs.getPrefs(ctx);
        {
            JSONObject app_state = null;
            // A first launch starts from an empty object, so every component below gets null state
            // and the file is not read.
            if (firstTime) {
                LOG.info("!!!! APP LAUNCHED !!!");
                if (bb) {
                    StatusCodeNames.getName(1);
                    api.getNameById(50);
                }
                app_state = new JSONObject();
            } else {
                // readSavedState never returns null, so the opt calls below need no null check.
                app_state = this.readSavedState();
                Object app_meta = app_state.opt("app_meta");
                if (app_meta instanceof JSONObject) {
                    api.parseJson((JSONObject) app_meta);
                }
            }
            // Each section follows the same pattern: a JSONObject under the key restores the
            // component, anything else passes null to its constructor.
            Object policy_checker = app_state.opt("policy_checker");
            if (policy_checker instanceof JSONObject) {
                this.policyChecker = new PolicyChecker(context, h, api, prefs, policyListener, (JSONObject) policy_checker);
            } else {
                this.policyChecker = new PolicyChecker(context, h, api, prefs, policyListener, null);
            }
            Object login_state = app_state.opt("login_state");
            if (login_state instanceof JSONObject) {
                this.loginSession = new LoginSession(context, h, api, prefs, sessionListener, (JSONObject) login_state);
            } else {
                this.loginSession = new LoginSession(context, h, api, prefs, sessionListener, null);
            }
            Object auth_result = app_state.opt("auth_result");
            if (auth_result instanceof JSONObject) {
                ObnoTorInfo info = ObnoTorInfo.fromJson((JSONObject) auth_result);
                this.obnoTor = new ObnoTor(context, h, api, uiCallback, info);
            } else {
                this.obnoTor = new ObnoTor(context, h, api, uiCallback, null);
            }
            Object audience_one = app_state.opt("audience_one");
            if (audience_one instanceof JSONObject) {
                audience = new AudienceOne(context, h, api, (JSONObject) audience_one);
            } else {
                audience = new AudienceOne(context, h, api, null);
            }
            // Defaults to true when the key is missing, for example on first launch.
            this.obnoTorRequired.set(app_state.optBoolean("area_auth_required", true));
        }

        this.collectGeo = new CollectGeoContinuation(context, h, api, collectListener);
        this.playStatus = new PlayStatusReceiver(context, h, api, playStatusListener);
        this.infoDownloader = new InfoDownloader(context, h, api, infoListener);
        this.timefreeStore = new app.obnotor.TimeFreeLimiterStore(context);
        // Counterpart of playStatusListener.onUpdate, which saves this state to the same
        // preferences.
        playStatus.restore(prefs);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        Intent screen;
        // On API 33 and above the overload taking a flag is used, with RECEIVER_EXPORTED.
        if (Build.VERSION.SDK_INT >= 33) {
            screen = context.registerReceiver(screenReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            screen = context.registerReceiver(screenReceiver, filter);
        }
        // Feeds the intent returned by registerReceiver, which may be null, to the receiver;
        // onReceive ignores null, so screenOn remains null until a real broadcast.
        screenReceiver.onReceive(context, screen);
        // A restored area is replayed with restored=true, which runs activationCheck and leads to
        // dispatch of 102 or 103 depending on its state.
        if (this.obnoTor.areaInfo.getArea() != null ) {
            uiCallback.onComplete(this.obnoTor.areaInfo, false, true);
        }
        LOG.info("ctor. AppActivated=%s,ScreenOn=%s",
                this.appActivated.get(),
                this.screenOn == null ? "?" : this.screenOn.get()
        );
        updateTts();
    }

    /**
     * Skipped while ObnoTor is running; any exception is printed and swallowed, leaving the
     * previous file in place.
     */
    private void saveState() {
        if (this.obnoTor.isRunning())
            return;
        try {
            JSONObject json = new JSONObject();
            JSONObject o = this.policyChecker.toJson();
            if (o != null) {
                json.put("policy_checker", o);
            }
            o = this.loginSession.toJson();
            if (o != null) {
                json.put("login_state", o);
            }
            o = this.audience.toJson();
            if (o != null) {
                json.put("audience_one", o);
            }
            json.put("area_auth_required", this.obnoTorRequired.get());
            o = this.obnoTor.areaInfo.toJson(true, true, true);
            if (o != null) {
                json.put("auth_result", o);
            }
            o = api.toJson();
            if (o != null) {
                json.put("app_meta", o);
            }
            String s = json.toString();
            // Identical content means nothing changed since the last write, so the file is not
            // rewritten.
            if(s.equals(lastSavedJson)) return;
            lastSavedJson = s;
            byte[] bb = TextUtil.toBytes(s);
            // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier file contents.
            try (FileOutputStream out = this.ctx.openFileOutput("UIBackground.json", 0)) {
                out.write(bb);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty implementation, relying on the interface's default methods.
     */
    private final CollectGeoContinuation.Listener collectListener = new CollectGeoContinuation.Listener() {};

    private final InfoDownloader.InfoListener infoListener = new InfoDownloader.InfoListener() {
        @Override
        public void onInvalidated(int identifier) {
            dispatchEvent(identifier);
        }
    };

    /**
     * Maps playback callbacks to codes 201, 202 and 203; onUpdate persists play status instead of
     * dispatching.
     */
    private final PlayStatusReceiver.PlayStatusListener playStatusListener =new PlayStatusReceiver.PlayStatusListener() {
        @Override
        public void onPlaying() {
            dispatchEvent(201);
        }

        @Override
        public void onUpdate() {
            try {
                SharedPreferences.Editor editor = prefs.edit();
                playStatus.saveState(editor);
                // commit writes synchronously, on whichever thread delivered onUpdate.
                editor.commit();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStopped() {
            // The event is dispatched first, then the stop reason decides follow-up work.
            dispatchEvent(202);
            PlayStopReason reason = playStatus.getStatus();
            LOG.info("onPlayStop: reason=%s", reason);
            // A login-state stop with a valid account is downgraded to LoginStateChangedSilent and
            // forces a login refresh; an off-timer stop without repeat clears the timer to 0
            // seconds.
            if (reason == PlayStopReason.LoginStateChanged) {
                if (loginSession.isAccountValid()) {
                    playStatus.setStatus(PlayStopReason.LoginStateChangedSilent);
                    loginSession.forceBackgroundUpdate();
                }
            } else if (reason == PlayStopReason.Offtimer_Elapsed) {
                if (!playStatus.isOffTimerRepeat()) {
                    playStatus.setOffTimerSeconds(0);
                }
            }
        }

        @Override
        public void onStatus() {
            dispatchEvent(203);
        }
    };

    /**
     * Called only from applyState when activation turns on; starts or resumes each component,
     * mirrored step by step by onUIDeactivated.
     */
    protected void onUIActivated() {
        LOG.info("onUIActivated");
        this.policyChecker.onShow();
        this.loginSession.runSessionUpdate();
        this.obnoTor.scheduleProcTimer();

        this.collectGeo.start();
        this.infoDownloader.startThread();
        this.playStatus.onStart();
    }

    protected void onUIDeactivated() {
        LOG.info("onUIDeactivated");
        this.policyChecker.onReject();
        this.loginSession.cancelWorker();
        this.obnoTor.onUiDeactivated();
        this.collectGeo.stop();
        this.infoDownloader.stopThread();
        this.playStatus.onStop();
    }

    /**
     * Maps session callbacks to codes 501 to 503 and reports appActivated as the screen-active
     * state.
     */
    private final LoginSession.SessionListener sessionListener = new LoginSession.SessionListener() {
        @Override
        public void onRollChanged() {
            dispatchEvent(502);
        }

        @Override
        public boolean isScreenActive() {
            return appActivated.get();
        }

        @Override
        public void onUnpaid() {
            dispatchEvent(503);
        }

        @Override
        public void onPermanentError(String type) {
            dispatchEvent(501);
        }

    };

    private final PolicyChecker.PolicyListener policyListener = new PolicyChecker.PolicyListener() {
        @Override
        public void onPolicyChecked() {
            dispatchEvent(504);
        }
    };

    /**
     * Creates screenOn lazily on the first on/off broadcast and posts activationCheck to the
     * handler instead of running it inline.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (Intent.ACTION_SCREEN_ON.equals(action)) {
                        // 画面が点いた
                        LOG.info("ACTION_SCREEN_ON received.");
                        if (screenOn == null) {
                            screenOn = new java.util.concurrent.atomic.AtomicBoolean();
                        }
                        screenOn.set(true);
                        h.post(activationCheck);
                    } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        // 画面が消えた
                        LOG.info("ACTION_SCREEN_OFF received.");
                        if (screenOn == null) {
                            screenOn = new java.util.concurrent.atomic.AtomicBoolean();
                        }
                        screenOn.set(false);
                        h.post(activationCheck);
                    }
                }
            }
        }
    };

    /**
     * Decides activation in priority order: the explicit activated flag, a running ObnoTor, an
     * add/remove within the last 1000 ms, no listeners (inactive), the known screen state, and
     * otherwise active.
     */
    private final Runnable activationCheck = new Runnable() {

        private void applyState(boolean state) {
            // compareAndSet(!state, state) succeeds only when the value actually flips; repeated
            // calls with the same state do nothing.
            if (appActivated.compareAndSet(!state, state)) {
                LOG.info("Activate State changed.%s", state);
                if (state) {
                    onUIActivated();
                } else {
                    onUIDeactivated();
                    if (enabled && playStatus.isPlaying()) {
                        playStatus.sendPlayStop(PlayStopReason.DisabledBackgroundPlay, 0);
                    }
                }
            }
        }

        @Override
        public void run() {
            // Removing pending copies first keeps at most one delayed recheck queued.
            h.removeCallbacks(activationCheck);

            if (activated) {
                LOG.info("check_ui_activate:(T)area_auth is running.");
                applyState(true);
                return;
            }
            if (obnoTor.isRunning()) {
                LOG.info("check_ui_activate:(T)area_auth is running.");
                applyState(true);
                return;
            }
            // a recent resume/pause keeps the UI active and schedules a recheck
            long now = System.currentTimeMillis();
            // Example: the last add/remove 300 ms ago gives dt = 700, so a recheck is posted in
            // 700 ms, and at that time dt <= 0 and the later rules decide; the delay is capped at
            // 1000 ms.
            long dt = (lastEventTime + 1000L) - now;
            if (dt > 0) {
                long delay;
                if (dt <= 1000L) {
                    delay = dt;
                } else {
                    delay = 1000L;
                }
                h.postDelayed(activationCheck, delay);
                LOG.info("check_ui_activate:(T)activity resume/pause recently.");
                applyState(true);
                return;
            }
            // With no registered listeners the UI is inactive regardless of the screen.
            synchronized (listeners) {
                if (listeners.isEmpty()) {
                    LOG.info("check_ui_activate:(F)no resumed activity.");
                    applyState(false);
                    return;
                }
            }
            if (screenOn != null) {
                LOG.info("check_ui_activate:(%s)screen state.", screenOn.get());
                applyState(screenOn.get());
                return;
            }
            LOG.info("check_ui_activate:(T)unknown screen state.");
            applyState(true);
        }

    };

    private final ObnoTor.Callback uiCallback = new ObnoTor.Callback() {
        @Override
        public boolean isUiActive() {
            return appActivated.get();
        }

        @Override
        public LoginSessionInfo getAreaRequest() {
            return loginSession.accountData;
        }

        @Override
        public void onComplete(ObnoTorInfo session, boolean newSession, boolean restored) {
            // Re-evaluates activation first, since a finished ObnoTor run no longer forces the
            // active state.
            activationCheck.run();
            // On Complete the area id (null when there is no area) and app type go to collectGeo,
            // and the station list and info refresh go to the other components; restored adds 102,
            // and restored together with newSession adds 104. Any other state dispatches 103 only
            // when restored.
            if (session.getState() == ObnoTorState.Complete) {
                Prefecture newArea = obnoTor.areaInfo.getArea();
                String newType = obnoTor.areaInfo.getAppType();
                collectGeo.collect(newArea != null ? newArea.id : null, newType);
                playStatus.setStationList(obnoTor.areaInfo);
                infoDownloader.refresh(obnoTor.areaInfo);
                if (restored) {
                    dispatchEvent(102);
                }
                if (newSession && restored) {
                    dispatchEvent(104);
                }
            } else {
                if (restored) {
                    dispatchEvent(103);
                }
            }
        }

        @Override
        public void onUpdate(ObnoTorInfo session) {
            dispatchEvent(101);

        }
    };

    /**
     * Notifies the leaving listener with code 2, saves state, then removes it; the fresh
     * lastEventTime makes activationCheck keep the UI active and recheck within 1000 ms, so
     * deactivation comes about a second later.
     */
    void removeListener(SolvolorManager listener) {
        listener.notifyListeners(2);

        this.saveState();

        synchronized (listeners) {
            listeners.remove(listener);
        }
        lastEventTime = System.currentTimeMillis();
        activationCheck.run();
    }

    /**
     * The fresh timestamp makes activationCheck activate the UI, so onUIActivated runs before this
     * listener receives code 1.
     */
    void addListener(SolvolorManager listener) {
        synchronized (listeners) {
            listeners.add(listener);
            currentPlayer.set(listener.activity);
        }
        lastEventTime = System.currentTimeMillis();
        activationCheck.run();
        listener.notifyListeners(1);
    }

    /**
     * While true, activationCheck always applies the active state.
     */
    public void setActivated(boolean activated) {
        this.activated = activated;
        activationCheck.run();
    }

    private boolean activated;

    /**
     * Shared by all instances and incremented on each speak call to build the utterance id string.
     */
    private static int utteranceId = 0;

    private int ttsState = 0;    // 0:none, 1:initializing, 2:ready

    /**
     * Runs on a worker thread; empty text returns quietly, a missing engine logs a warning, and
     * QUEUE_FLUSH drops anything still being spoken.
     */
    public void speak(final String text) {
        ThreadUtil.runOnWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    if (TextUtils.isEmpty(text)) {
                        return;
                    }
                    if (speech == null) {
                        LOG.warn("addSpeech: tts is null");
                        return;
                    }
                    speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, Integer.toString(++utteranceId));
                } catch (Throwable e) {
                    e.printStackTrace();
                    LOG.warn("addSpeech failed.");
                }
            }
        });
    }

    private boolean isTtsEnabled() {
        return true;
    }

    /**
     * ttsState 1 marks an initialization in flight, so repeated calls do not start a second task.
     */
    private void updateTts() {
        this.ttsAvailable = isTtsEnabled();
        if (this.ttsAvailable && this.speech == null && this.ttsState == 0) {
            this.ttsState = 1;
            LOG.info("initializing TextToSpeech…");
            new TtsInitTask(this).execute();
        }
        if (this.ttsAvailable == false && this.speech != null) {
            LOG.info("shutdown TextToSpeech…");
            this.speech.shutdown();
            this.speech = null;
            this.ttsState = 0;
        }
    }

    /**
     * Builds the engine in doInBackground; the init result arrives through TtsInitListener, and
     * each link of the chain keeps the previous one so TtsInitRunnable can reach both the engine
     * and the controller.
     */
    class TtsInitTask extends AsyncTask<Void, Void, TextToSpeech> {
        final BackgroundController controller;
        TextToSpeech speech;

        TtsInitTask(BackgroundController clshndlr) {
            this.controller = clshndlr;
        }

        private final TextToSpeech.OnInitListener listener = new TtsInitListener(this);

        @Override
        protected TextToSpeech doInBackground(Void... voids) {
            return speech = new TextToSpeech(controller.ctx, listener);
        }
    }

    class TtsInitListener implements TextToSpeech.OnInitListener {

        final TtsInitTask task;

        TtsInitListener(TtsInitTask tt) {
            this.task = tt;
        }

        @Override
        public void onInit(int status) {
            // On failure ttsState stays 1 and speech stays null, so speak keeps returning early.
            if (status != TextToSpeech.SUCCESS) {
                LOG.info("speech initialize failed. status=%s", status);
                return;
            }
            ThreadUtil.runOnWorker(new TtsInitRunnable(this));
        }
    }

    /**
     * Publishes the new engine and marks ttsState 2 only if TTS is still wanted, otherwise shuts
     * it down.
     */
    class TtsInitRunnable implements Runnable {

        final TtsInitListener listener;

        TtsInitRunnable(TtsInitListener tt) {
            this.listener = tt;
        }

        @Override
        public void run() {
            TtsInitTask task = listener.task;
            if (task.controller.ttsAvailable == false) {
                LOG.info("shutdown TextToSpeech…");
                task.speech.shutdown();
            } else {
                task.controller.speech = task.speech;
                task.controller.ttsState = 2;
                LOG.info("speech initialize completed.");
            }
        }
    }

    public int getTtsState() {
        return ttsState;
    }

    /**
     * Unregisters the screen receiver and releases every component; unregisterReceiver throws
     * IllegalArgumentException if the receiver is already unregistered, so this runs once per
     * instance.
     */
    public void dispose() {
        LOG.info("dispose");
        this.ctx.unregisterReceiver(this.screenReceiver);
        this.policyChecker.cancel();
        this.loginSession.cancelBackgroundUpdate();
        this.obnoTor.dispose();
        this.timefreeStore.close();
        this.collectGeo.cancel();
        this.infoDownloader.release();
        this.playStatus.unregister();
        this.currentPlayer.set(null);
    }

    final Handler h;
    final Context ctx;
    

    /**
     * Off the main thread it re-posts itself through h and returns; the listener set is copied
     * under the lock so notifyListeners runs unlocked and listeners may add or remove themselves
     * during dispatch.
     */
    private void dispatchEvent(final int identifier) {
        if (ThreadUtil.isMainThread() == false) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    dispatchEvent(identifier);
                }
            });
            return;
        }
        ArrayList<SolvolorManager> clones = new ArrayList<>(3);
        boolean trace = false;
        synchronized (listeners) {
            clones.addAll(listeners);
            // Codes 101 and 203 are delivered without a log line; all others are logged per
            // listener.
            switch (identifier) {
                case 101:
                case 203: {
                    // trace off
                } break;
                default: {
                    trace = true;
                } break;
            }
        }
        String identifierName = StatusCodeNames.getName(identifier);
        for (SolvolorManager mng : clones) {
            if (trace) {
                LOG.info("fireSoraEvent %s to %s", identifierName, mng.activity.getClass().getSimpleName());
            }
            mng.notifyListeners(identifier);
        }
    }

    /**
     * Reads the whole file in 4096-byte chunks; a missing file, unreadable bytes or bad JSON all
     * yield an empty object instead of an exception.
     */
    private JSONObject readSavedState() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (FileInputStream fis = this.ctx.openFileInput("UIBackground.json")) {
                byte[] tmp = new byte[4096];
                int l;
                // read returns -1 at end of file, which ends the loop.
                while ((l = fis.read(tmp, 0, tmp.length)) > 0) {
                    out.write(tmp, 0, l);
                }
            }
            byte[] bb = out.toByteArray();
            String s = TextUtil.fromBytes(bb);
            return s == null ? new JSONObject() : new JSONObject(s);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    static final Logger LOG = new Logger("RkBack");
}
