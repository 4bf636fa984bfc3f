/*
 * Sends a periodic listening beacon while playback is active. startBeacon replaces any running
 * BeaconThread with one that fires at once and then every 60000 ms. Each firing reads the
 * callback, builds a URL with area, station, device type, delay, user id, background state and,
 * for time-shifted playback, the position. It is requested with a reader that discards the body. A
 * firing is skipped when the callback is gone, not playing or has no spec. foreground is only read
 * here.
 */
package app.beacon;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import app.obnotor.ApiEndpoints;
import app.obnotor.PlaySpec;
import app.obnotor.ProgramTime;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.solvolor.LibUtil.CancelChecker;

import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.StreamReader;
import jp.solvolor.LibUtil.WorkerThread;

public class TetBeacon {
    public interface BeaconCallback {
        PlaySpec getSpec();

        boolean isPlaying();

        long getPosition();

        int getDelay();

        String getUserId();
    }

    static final Logger log = new Logger("RkTET");

    /**
     * Weak, so the beacon does not keep the callback alive; a cleared reference makes every firing
     * a no-op.
     */
    private final WeakReference callbackRef;
    private final ActivityManager activityManager;
    private final String liveBeaconUrl;
    private final String timeshiftBeaconUrl;
    private final String packageName;
    private BeaconThread beaconThread;

    /**
     * When false, bg is sent as 3 and running tasks are not queried.
     */
    final AtomicBoolean foreground = new AtomicBoolean(true);

    class BeaconThread extends WorkerThread {
        /**
         * Set by cancel. It ends the run loop and the body skip, and serves as the HttpRequest
         * cancel check.
         */
        final AtomicBoolean stopped = new AtomicBoolean(false);
        final HttpRequest client = new HttpRequest(30000, 1, "tet-beacon", this.stopped::get);
        final StreamReader responseReader = new StreamReader() {
            // Never written; it is returned only as a non-null marker.
            final byte[] buffer = new byte[1];

            // The response body is skipped; a non-null result only signals that something was received.
            @Override
            public byte[] read(CancelChecker cancelChecker, InputStream in, int contentLength) {
                // Skips up to contentLength bytes and stops early on stop, a zero skip or end of
                // stream. A zero or negative contentLength skips nothing and returns null.
                int totalSkipped = 0;
                try {
                    do {
                        long space = (long) (contentLength - totalSkipped);
                        if (space <= 0 || BeaconThread.this.stopped.get()) {
                            break;
                        }
                        long skipped = in.skip(space);
                        if (skipped <= 0) {
                            break;
                        }
                        totalSkipped = (int) (((long) totalSkipped) + skipped);
                    } while (totalSkipped < contentLength);
                    if (totalSkipped == 0) {
                        return null;
                    }
                    return this.buffer;
                } catch (Throwable th) {
                    return null;
                }
            }
        };
        private final int initialDelayMs;
        private final int periodMs;
        private final String liveBaseUrl;
        private final String timeshiftBaseUrl;

        BeaconThread(int delayMs, int periodMs, String liveUrl, String timeshiftUrl) {
            this.initialDelayMs = delayMs;
            this.periodMs = periodMs;
            this.liveBaseUrl = liveUrl;
            this.timeshiftBaseUrl = timeshiftUrl;
        }

        @Override
        public void cancel() {
            this.stopped.set(true);
            wake();
            interrupt();
        }

        @Override
        public void run() {
            // startBeacon passes 0, so the first beacon is sent on the first pass.
            long nextFireTime = System.currentTimeMillis() + ((long) this.initialDelayMs);
            while (true) {
                if (this.stopped.get()) {
                    return;
                }
                // The loop re-evaluates after every wait, so an early wake leads only to another
                // wait or a stop check.
                long waitMs = nextFireTime - System.currentTimeMillis();
                if (waitMs > 0) {
                    waitMillis(waitMs);
                } else {
                    sendBeacon();
                    long now = System.currentTimeMillis();
                    // Advances by whole periods past now, so missed slots are dropped rather than
                    // fired in a burst. Example: with a 60000 ms period and nextFireTime 0, a
                    // beacon finishing at 130000 moves nextFireTime to 180000.
                    while (nextFireTime < now) {
                        nextFireTime += (long) this.periodMs;
                    }
                }
            }
        }

        void sendBeacon() {
            BeaconCallback beaconCallback = (BeaconCallback) TetBeacon.this.callbackRef.get();
            if (beaconCallback == null) {
                return;
            }
            if (!beaconCallback.isPlaying()) {
                return;
            }
            PlaySpec playSpec = beaconCallback.getSpec();
            if (playSpec == null) {
                return;
            }
            // The area falls back to OUT when reading it throws, for example when authResult or
            // its area is null.
            String area_id = "OUT";
            try {
                area_id = playSpec.authResult.getArea().id;
            } catch (Throwable th) {
            }
            String station_id = playSpec.station.stationId;
            if (station_id == null) {
                station_id = "OUT";
            }
            String device = playSpec.authResult.getTetType();
            // An empty or null TET type falls back to the app type.
            if (device == null || device.length() == 0) {
                device = playSpec.authResult.getAppType();
            }
            // The delay is in milliseconds, rounded to the nearest second: 1499 gives 1 and 1500
            // gives 2.
            String delay = Integer.toString((beaconCallback.getDelay() + 500) / 1000);
            long position = beaconCallback.getPosition();
            // A positive position selects the time-shift base URL and later adds ts. The separator
            // depends only on whether the live base URL already contains '?'.
            StringBuilder url = new StringBuilder(position > 0 ? this.timeshiftBaseUrl : this.liveBaseUrl);
            url.append(this.liveBaseUrl.indexOf('?') == -1 ? '?' : '&');
            url.append("area_id=").append(area_id);
            url.append("&station_id=").append(station_id);
            url.append("&device=").append(Uri.encode(device));
            url.append("&delay=").append(delay);
            url.append("&uid=").append(beaconCallback.getUserId());
            // Sends 3 when not in the foreground; otherwise 0, 1 or 2 from getTopActivityState.
            url.append("&bg=").append(!TetBeacon.this.foreground.get() ? 3 : TetBeacon.this.getTopActivityState());
            if (position > 0) {
                url.append("&ts=").append(ProgramTime.formatCompactTimestampFull(position));
            }
            if (playSpec.memberUkey != null) {
                url.append("&user_key=").append(playSpec.memberUkey);
            }
            if (playSpec.fromShare) {
                url.append("&share=1");
            }
            log.debug("tet url: %s", url.toString());
            this.client.request(url.toString(), this.responseReader);
        }
    }

    // ==================== コンストラクタ ====================

    TetBeacon(Context context, ApiEndpoints endpoints, BeaconCallback beaconCallback) {
        Context appContext = context.getApplicationContext();
        this.callbackRef = new WeakReference(beaconCallback);
        // "activity" is the Context.ACTIVITY_SERVICE name.
        this.activityManager = (ActivityManager) appContext.getSystemService("activity");
        this.liveBeaconUrl = endpoints.getUrl(133);
        this.timeshiftBeaconUrl = endpoints.getUrl(134);
        this.packageName = appContext.getPackageName();
    }

    // ==================== アクティビティ状態 ====================

    private int getTopActivityState() {
        List<ActivityManager.RunningTaskInfo> tasks = this.activityManager.getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            ComponentName cn = tasks.get(0).topActivity;
            if (!cn.getPackageName().equals(this.packageName)) {
                return 2;
            }
            return cn.getClassName().endsWith("ActNowOnAir") ? 0 : 1;
        }
        return 0;
    }

    // ==================== スレッド制御 ====================

    void startBeacon() {
        // The previous thread is always shut down first, so each instance runs at most one beacon
        // thread.
        if (this.beaconThread != null) {
            this.beaconThread.shutdown(log, "tet");
        }
        this.beaconThread = new BeaconThread(0, 60000, this.liveBeaconUrl, this.timeshiftBeaconUrl);
        this.beaconThread.start();
    }

    void stopBeacon() {
        if (this.beaconThread != null) {
            this.beaconThread.shutdown(log, "tet");
            this.beaconThread = null;
        }
    }

    /**
     * Same effect as stopBeacon; safe to call when no thread exists.
     */
    public void shutdown() {
        if (this.beaconThread != null) {
            this.beaconThread.shutdown(log, "tet");
            this.beaconThread = null;
        }
    }

}
