/*
 * Mirrors the state of an FM radio content provider and reports changes to an FmListener. Status
 * arrives three ways: a background /status query started by the constructor, radio status
 * broadcasts handled by onStatusReceived, and the JSON returned by start and stop requests. All
 * three go through fireStatus, which parses the JSON on the calling thread and posts the
 * comparison to the Handler. Only the Handler's thread replaces status and calls the listener,
 * while provider queries run on short-lived threads. Every provider call is skipped when no FM
 * provider was found at construction, and release unregisters the receiver and requests a stop.
 */
package app.beacon;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import app.obnotor.FmApi;
import app.obnotor.PlayStopReason;
import app.obnotor.PlayerStatus;

import java.util.ArrayList;

import jp.solvolor.LibUtil.Logger;

import org.json.JSONObject;

public class FmTracker {
    /**
     * Every callback runs on the Handler's thread. onRefresh is driven only by statusPoller.
     */
    public interface FmListener {
        void onStart();
        void onStatus(PlayerStatus playerStatus);
        void onStop(PlayStopReason stopReason);
        void onRefresh();
    }

    static final Logger log = new Logger("RkFmTracker");

    /**
     * Both are written by every stopFm call before the stop request starts, and are shared by all
     * instances. The time uses elapsedRealtime, so wall-clock changes do not affect it.
     */
    public static long lastStopTime = 0;
    public static PlayStopReason lastStopReason = null;

    /**
     * Posted once each time fmOn flips from off to on, and it does not reschedule itself, so each
     * post gives exactly one onRefresh. Exceptions are logged so they never reach the looper.
     */
    private final Runnable statusPoller = new Runnable() {

        @Override
        public void run() {
            try {
                listener.onRefresh();
            } catch (Throwable tr) {
                log.exception(tr);
            }
        }
    };

    private final Context context;
    private final ContentResolver contentResolver;
    private final Handler handler;
    final boolean fmSupported;
    private final FmListener listener;
    /**
     * Replaced as a whole on the Handler's thread and never mutated in place. isFmOn reads it from
     * any thread without locking.
     */
    public PlayerStatus status = new PlayerStatus();
    /**
     * Checked inside the posted runnable, so it only suppresses listener calls for statuses
     * applied before the constructor returns.
     */
    private boolean constructing;

    /**
     * Registered in the constructor and unregistered in release; every intent goes to
     * onStatusReceived.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            onStatusReceived(ctx, intent);
        }
    };

    // ==================== コンストラクタ ====================

    FmTracker(FmService service, Handler looperHandler, FmListener fmListener) {
        this.constructing = true;
        this.context = service.getApplicationContext();
        this.handler = looperHandler;
        this.listener = fmListener;
        this.contentResolver = service.getApplicationContext().getContentResolver();
        // Checked once. When false, the poll, start and stop requests all return without touching
        // the provider, but the receiver is still registered.
        this.fmSupported = FmApi.hasFmProvider(service);
        // From Android 13 a runtime receiver must declare its export state, and 2 is
        // Context.RECEIVER_EXPORTED, so broadcasts from another app can reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(this.receiver, new IntentFilter("jp.solvolor.hybridradio.ACTION_RADIO_STATUS"), 2);
        } else {
            this.context.registerReceiver(this.receiver, new IntentFilter("jp.solvolor.hybridradio.ACTION_RADIO_STATUS"));
        }
        // Until this background query is applied, status is an empty PlayerStatus.
        startStatusPolling();
        this.constructing = false;
    }

    // ==================== ステータス発火 ====================

    private void fireStatus(JSONObject json, boolean fromStartResponse, PlayStopReason stopReason) {
        // Parsed on the worker thread; everything that reads or replaces status happens in the
        // posted runnable.
        final PlayerStatus newStatus = new PlayerStatus(json);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (newStatus.error != null) {
                        log.error("fireStatus: detect error: %s", status.error);
                    } else {
                        if (!TextUtils.isEmpty(status.eventType)) {
                            log.debug("fireStatus: isFmOn=%s,event=%s", status.fmOn, status.eventType);
                        } else if (fromStartResponse) {
                            log.debug("fireStatus: isFmOn=%s,event=StartFmResponse", status.fmOn);
                        } else if (stopReason != null) {
                            log.debug("fireStatus: isFmOn=%s,event=%s", status.fmOn, stopReason);
                        }
                        // Both flags compare the old status with the new one before it is
                        // replaced. Example: old on at frequency A and new off at A gives only a
                        // stop. Old off at 0 and new on at A posts statusPoller and also calls
                        // onStart.
                        boolean isFmOnChanged = status.fmOn != newStatus.fmOn;
                        boolean isFrequencyChanged = status.frequency != newStatus.frequency;
                        status = newStatus;
                        // During construction the new status is stored, but the listener is not
                        // told.
                        if (!constructing) {
                            if (isFmOnChanged) {
                                if (newStatus.fmOn) {
                                    handler.post(statusPoller);
                                } else {
                                    // An explicit reason from stopFmRequest takes priority.
                                    // Otherwise offReason is lower-cased and matched by substring,
                                    // and unrecognised text counts as UserControl. A null
                                    // offReason throws here; the outer catch logs it and onStatus
                                    // is skipped.
                                    PlayStopReason reason = stopReason;
                                    if (reason == null) {
                                        String offReason = newStatus.offReason.toLowerCase();
                                        log.debug("offReason=%s", offReason);
                                        if (offReason.contains("headset")) {
                                            reason = PlayStopReason.Headset_Unplug;
                                        } else if (offReason.contains("off_timer")) {
                                            reason = PlayStopReason.Offtimer_Elapsed;
                                        } else {
                                            reason = PlayStopReason.UserControl;
                                        }
                                    }
                                    try {
                                        listener.onStop(reason);
                                    } catch (Throwable th) {
                                        log.exception(th);
                                    }
                                }
                            }
                            // Keyed only to a frequency change, independent of fmOn, so one status
                            // can produce both onStop and onStart.
                            if (isFrequencyChanged) {
                                try {
                                    listener.onStart();
                                } catch (Throwable th2) {
                                    log.exception(th2);
                                }
                            }
                        }
                    }
                } catch (Throwable th3) {
                    log.error("fireStatus failed.");
                    return;
                }
                // Runs after the change handling, even during construction. Only a start response
                // that still reports FM off reaches onStatus.
                if (fromStartResponse && !newStatus.fmOn) {
                    try {
                        listener.onStatus(newStatus);
                    } catch (Throwable th4) {
                        log.exception(th4);
                    }
                }
            }
        });
    }

    private void startStatusPolling() {
        new Thread(this::pollStatus).start();
    }

    private void pollStatus() {
        try {
            if (!this.fmSupported) {
                return;
            }
            JSONObject queryProvider = FmApi.queryProvider(this.contentResolver, "/status", null);
            fireStatus(queryProvider, false, null);
        } catch (Throwable tr) {
            log.exception(tr, "getStatus failed.");
        }
    }

    private void startFmRequest(int frequency, long offTimer) {
        try {
            if (!this.fmSupported) {
                return;
            }
            // Provider arguments are passed as key=value strings.
            ArrayList arrayList = new ArrayList(3);
            arrayList.add("actionNotificationTap=jp.solvolor.player.ACTION_FM_NOTIFICATION_TAP");
            arrayList.add("freq=" + frequency);
            // Long.MAX_VALUE means no off timer. Any other value is an absolute wall-clock time,
            // sent as the milliseconds remaining: a timer at now+1800000 sends offTimer=1800000. A
            // time already past gives a negative value.
            if (offTimer != Long.MAX_VALUE) {
                arrayList.add("offTimer=" + (offTimer - System.currentTimeMillis()));
            }
            JSONObject queryProvider = FmApi.queryProvider(this.contentResolver, "/start", (String[]) arrayList.toArray(new String[0]));
            // Flagged as a start response so fireStatus may pass it to onStatus.
            fireStatus(queryProvider, true, null);
        } catch (Throwable tr) {
            log.exception(tr, "startFm failed.");
        }
    }

    private void stopFmRequest(PlayStopReason stopReason) {
        try {
            if (!this.fmSupported) {
                return;
            }
            JSONObject queryProvider = null;
            // App and service exits add isAppFinish=true, and every other reason sends a plain
            // /stop. stopReason must be non-null, or the catch logs stopFm failed.
            if (!stopReason.equals(PlayStopReason.AppExit) && !stopReason.equals(PlayStopReason.Service_Exit)) {
                queryProvider = FmApi.queryProvider(this.contentResolver, "/stop", null);
            } else {
                ArrayList arrayList = new ArrayList();
                arrayList.add("isAppFinish=true");
                queryProvider = FmApi.queryProvider(this.contentResolver, "/stop", (String[]) arrayList.toArray(new String[0]));
            }
            // Passing the caller's reason makes fireStatus report it instead of deriving one from
            // offReason.
            fireStatus(queryProvider, false, stopReason);
        } catch (Throwable tr) {
            log.exception(tr, "stopFm failed.");
        }
    }

    // ==================== 公開メソッド ====================

    public void release() {
        // Unregistering first means no further broadcasts reach onStatusReceived. A second release
        // throws here and is only logged.
        try {
            context.unregisterReceiver(receiver);
        } catch (Throwable tr) {
            log.exception(tr);
        }
        stopFm(PlayStopReason.AppExit);
    }

    public boolean isFmOn() {
        return status.fmOn;
    }

    public void onStatusReceived(Context ctx, Intent intent) {
        if (ctx == null || intent == null) {
            return;
        }
        if ("jp.solvolor.hybridradio.ACTION_RADIO_STATUS".equals(intent.getAction())) {
            try {
                String json = intent.getStringExtra("status");
                // A missing extra is logged. Malformed JSON throws in the JSONObject constructor
                // and is logged by the catch.
                if (json == null) {
                    log.error("radio status json is null.");
                } else {
                    fireStatus(new JSONObject(json), false, null);
                }
            } catch (Throwable th) {
                log.exception(th, "radio status error.");
            }
        }
    }

    void startFm(final int frequency, final long longMillis) {
        // Returns at once; the provider call and its fireStatus run on a new thread, so results
        // reach the listener later via the Handler.
        new Thread(() -> startFmRequest(frequency, longMillis)).start();
    }

    void stopFm(final PlayStopReason stopFmReason) {
        log.debug("stopFm");
        // Recorded on the caller's thread before the request, so they are set even when the
        // provider is unsupported or the request fails.
        lastStopReason = stopFmReason;
        lastStopTime = SystemClock.elapsedRealtime();
        new Thread(() -> stopFmRequest(stopFmReason)).start();
    }
}
