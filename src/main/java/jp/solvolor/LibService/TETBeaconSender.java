/*
 * Sends periodic HTTP GET beacons describing the current playback while a stream plays.
 * notify_play_start cancels any running worker and starts a new BeaconWorker thread that sends at
 * once and then every 60 seconds; notify_play_stop and stop cancel it without waiting. Each beacon
 * reads live state through the weakly held Callback on the worker thread, builds a query string,
 * and uses the time-shift URL when a time-shift stream time is reported. tet_screen_on is shared
 * with other threads and overrides the background check when false.
 */
package jp.solvolor.LibService;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.solvolor.LibBase.SolvolorMeta;
import jp.solvolor.LibBase.SolvolorPlaySpec;
import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibUtil.CancelChecker;
import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.HTTPClientReceiver;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.WorkerBase;

public class TETBeaconSender {

    private static final boolean DEBUG = true;

    static final LogCategory log = new LogCategory("RkTET");

    private final WeakReference<Callback> refCallback;

    private final ActivityManager am;
    private final String url_log2_tet_beacon;
    private final String url_log2_tstet_beacon;
    private final String package_name;

    /**
     * Read by the worker on every beacon; while false, the bg parameter is 3 and check_background
     * is not called.
     */
    final AtomicBoolean tet_screen_on = new AtomicBoolean(true);
    private BeaconWorker tet_worker;

    TETBeaconSender(Context context, SolvolorMeta solvolor_meta, Callback cb){
        context = context.getApplicationContext();
        // Held weakly, so a callback that is no longer referenced elsewhere makes send_beacon
        // return without sending rather than being kept alive by the sender.
        refCallback = new WeakReference<>(cb);
        am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // setting ids of the live and time-shift TET beacon URLs
        url_log2_tet_beacon = solvolor_meta.getURL(133);
        url_log2_tstet_beacon = solvolor_meta.getURL(134);
        package_name = context.getPackageName();
    }

    public void stop() {
        if (tet_worker != null) {
            tet_worker.joinASync(log, "tet");
            tet_worker = null;
        }
    }

    void notify_play_start() {
        if (tet_worker != null) {
            tet_worker.joinASync(log, "tet");
        }
        // A fresh worker restarts the schedule, so every play start sends a beacon immediately
        // (start offset 0) and then one each 60_000 ms.
        tet_worker = new BeaconWorker(0, 60_000, url_log2_tet_beacon, url_log2_tstet_beacon);
        tet_worker.start();
    }

    void notify_play_stop() {
        if (tet_worker != null) {
            tet_worker.joinASync(log, "tet");
            tet_worker = null;
        }
    }

    class BeaconWorker extends WorkerBase {
        final AtomicBoolean bCancelled = new AtomicBoolean(false);

        /**
         * The request timeout is 30 seconds, and bCancelled::get lets cancel abort a request in
         * progress.
         */
        final HTTPClient client = new HTTPClient(30_000, 1, "tet-beacon", bCancelled::get);
        final HTTPClientReceiver receiver = new HTTPClientReceiver() {
            final byte[] dummy = new byte[1];

            @Override
            public byte[] onHTTPClientStream(CancelChecker cancelled, InputStream is, int contentLength) {
                int done = 0;
                try {
                    while (done < contentLength && !bCancelled.get()) {
                        long len = is.skip(contentLength - done);
                        if (len <= 0) break;
                        done += len;
                    }
                    if (done == 0) return null;
                } catch (Throwable th) {
                    return null;
                }
                return dummy;
            }
        };

        private final int startTime;
        private final int interval;
        private final String tetUrl;
        private final String tsTetUrl;

        BeaconWorker(int startTime, int interval, String tetUrl, String tsTetUrl) {
            this.startTime = startTime;
            this.interval = interval;
            this.tetUrl = tetUrl;
            this.tsTetUrl = tsTetUrl;
        }

        @Override
        public void cancel() {
            // The flag stops the run loop, notifyEx wakes a pending waitEx, and interrupt breaks
            // blocking I/O.
            bCancelled.set(true);
            notifyEx();
            interrupt();
        }

        @Override
        public void run() {
            // Sleeps until the next scheduled time, sends, then moves the target forward.
            long l_next_time = System.currentTimeMillis() + startTime;
            while (!bCancelled.get()) {
                long delta = l_next_time - System.currentTimeMillis();
                if (delta > 0) {
                    waitEx(delta);
                } else {
                    send_beacon();
                    long l = System.currentTimeMillis();
                    // Advances by whole intervals past the current time so slots missed during a
                    // slow send are dropped rather than sent in a burst: with next 0, interval
                    // 60000 and a send ending at 150000, next becomes 180000.
                    while (l_next_time < l) {
                        l_next_time += interval;
                    }
                }
            }
        }

        void send_beacon(){
            // Sends nothing when the callback is gone, playback is not running, or no play spec
            // exists.
            Callback cb = refCallback.get();
            if (cb == null){
                return;
            }

            if (!cb.isPlaying()){
                return;
            }
            SolvolorPlaySpec lps = cb.getLastPlaySpec();
            if (lps == null) {
                return;
            }
            String area_id="OUT";
            try{
                // Keeps "OUT" if the local area lookup throws, for example when auth_result or its
                // area is null.
                area_id = lps.auth_result.getLocalArea().id;
            }catch (Throwable ignored){
            }
            String station_id = lps.station.id;
            if (station_id == null){
                station_id = "OUT";
            }
            // Falls back to the app type when no TET type is set or it is empty.
            String device = lps.auth_result.getTETType();
            if (device == null || device.length()==0){
                device = lps.auth_result.getAppType();
            }
            // Converts the delay from milliseconds to whole seconds, rounding half up: 1499 gives
            // 1 and 1500 gives 2.
            final String delay = Integer.toString((cb.getDelay()+500)/1000);
            final long tsTime = cb.getTSStreamTime();
            // A positive time-shift stream time selects the time-shift URL and later adds the ts
            // parameter.
            final StringBuilder sb = new StringBuilder(tsTime>0?tsTetUrl:tetUrl);
            sb.append(tetUrl.indexOf('?')==-1?'?':'&')
                    .append("area_id=").append(area_id)
                    .append("&station_id=").append(station_id)
                    .append("&device=").append(Uri.encode(device))
                    .append("&delay=").append(delay)
                    .append("&uid=").append(cb.getInstallID())
                    .append("&bg=").append(!tet_screen_on.get() ?3:check_background());
            if (tsTime > 0){
                sb.append("&ts=").append(SolvolorTime.formatTSTimeSpec(tsTime));
            }
            if (lps.member_ukey!=null) {
                sb.append("&user_key=").append(lps.member_ukey);
            }
            if (lps.from_share){
                sb.append("&share=1");
            }

            String url = sb.toString();
            log.d("tet url: %s", url);
            client.getHTTP(url, receiver);
        }
    }

    /**
     * Returns 2 when another package's activity is on top, 0 when the top activity's class name
     * ends with ActNowOnAir or no task is reported, and 1 for any other activity of this package.
     */
    private int check_background() {
        List<ActivityManager.RunningTaskInfo> task_infos = am.getRunningTasks(1);
        if (task_infos != null && !task_infos.isEmpty()) {
            ComponentName component_name = task_infos.get(0).topActivity;
            String pkgName = component_name.getPackageName();
            if (!pkgName.equals(package_name)) {
                return 2;
            }
            if (component_name.getClassName().endsWith("ActNowOnAir")) {
                return 0;
            } else {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Every method is called on the beacon worker thread, not on the thread that started playback.
     */
    public interface Callback {
        SolvolorPlaySpec getLastPlaySpec();

        boolean isPlaying();
        String getInstallID();
        int getDelay();
        long getTSStreamTime();
    }
}
