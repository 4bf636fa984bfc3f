/*
 * Finds the program airing at the current playback position and reports when it changes. A
 * TrackerThread loop reads play state, spec and position from the callback, calls findProgram, and
 * posts the result to the Handler. There currentProgram is compared and onProgramChanged is
 * called. findProgram chooses one of three guide URLs, downloads and parses the XML into one
 * station's program list, and keeps the three newest results in a cache shared by all instances.
 * The callback is held weakly, so the loop ends once it is collected. startTracking and
 * stopTracking manage the single thread.
 */
package app.beacon;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import app.obnotor.ApiEndpoints;
import app.obnotor.GuideParser;
import app.obnotor.PlaySpec;
import app.obnotor.Prefecture;
import app.obnotor.ProgramTime;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.LibUtil.WorkerThread;

public class ProgramTracker {
    static final Logger log = new Logger("ProgramTracker");

    /**
     * One download result keyed by url. stations holds the requested station's programs on success
     * and error describes a failure. timestamp is the wall-clock fetch time used for the
     * five-minute reuse window.
     */
    static class CacheEntry {
        String url;
        long timestamp;
        GuideParser.StationPrograms stations;
        String error;
    }

    public interface TrackerCallback {
        PlaySpec getSpec();

        boolean isPlaying();

        long getPosition();

        void onProgramChanged(GuideParser.ProgramItem program);
    }

    /**
     * Static, so shared by every tracker. It is kept newest first, capped at three entries, and
     * guarded by synchronizing on the list itself.
     */
    private static final ArrayList cacheEntries  = new ArrayList();

    private final ApiEndpoints resources;
    private final Handler handler;
    /**
     * Weak, so the tracker does not keep the callback alive. Once it is cleared, findProgram
     * returns null and the thread loop exits.
     */
    private final WeakReference callbackRef;
    /**
     * Written by the Handler runnable and by clearCurrentProgram; atomic so readers on other
     * threads see the latest value.
     */
    private final AtomicReference currentProgram = new AtomicReference(null);
    private final File cacheFile;
    private TrackerThread trackerThread;

    // ==================== コンストラクタ ====================

    ProgramTracker(Context ctx, Handler looperHandler, ApiEndpoints endpoints, TrackerCallback trackerCallback) {
        this.resources = endpoints;
        this.handler = looperHandler;
        this.callbackRef = new WeakReference(trackerCallback);
        // Every download is written to this one file under the _cache file path.
        this.cacheFile = new File(ctx.getFileStreamPath("_cache"), "aos_program_list");
    }

    // ==================== キャッシュ管理 ====================

    private void addToCache(CacheEntry entry) {
        ArrayList arrayList = cacheEntries;
        synchronized (arrayList) {
            arrayList.add(0, entry);
            while (cacheEntries.size() > 3)
                cacheEntries.remove(cacheEntries.size() - 1);
        }
    }

    /**
     * Linear scan from the newest entry; returns null when no entry has this url.
     */
    private CacheEntry findCacheEntry(String url) {
        ArrayList arrayList = cacheEntries;
        synchronized (arrayList) {
            Iterator iterator = cacheEntries.iterator();
            while (iterator.hasNext()) {
                CacheEntry next = (CacheEntry)iterator.next();
                if (next.url.equals(url))
                    return next;
            }
            return null;
        }
    }

    // ==================== 番組検索 ====================

    void clearCurrentProgram() {
        this.currentProgram.set(null);
    }

    /**
     * Returns null on any exception, a cleared callback, a failed or cached-failed fetch, a
     * missing station, no covering program, or a covering program with an empty title.
     */
    GuideParser.ProgramItem findProgram(HttpRequest httpRequest, String stationId, long millis) {
        try {
            String dateStr = ProgramTime.formatYmdMillis(millis);
            TrackerCallback cb = (TrackerCallback) callbackRef.get();
            if (cb == null) return null;
            PlaySpec spec = cb.getSpec();

            String url;
            // Seeking builds a URL from stationId and the date of millis. A known area uses the
            // area URL, and anything else uses the all-area now list. The integers select URLs
            // from ApiEndpoints.
            if (spec.isSeeking()) {
                url = resources.getUrl(123, stationId, dateStr);
            } else if (Prefecture.findById(spec.stationArea) != null) {
                url = resources.getUrl(120, spec.stationArea);
            } else {
                url = resources.getUrl(51) + "/v3/program/now/ALL.xml";
            }

            long now = System.currentTimeMillis();
            CacheEntry cached = findCacheEntry(url);

            // A cached entry is reused only while seeking and only within 300000 ms. Live lookups
            // always refetch but still add to the cache. Cached failures are reused too, so a
            // failed seek fetch is not retried for five minutes.
            if (spec.isSeeking() && cached != null && (now - cached.timestamp) < 300000) {
                log.debug("use cached program data. error=%s,url=%s", cached.error, url);
            } else {
                cached = new CacheEntry();
                cached.url = url;
                cached.timestamp = now;
                try {
                    log.debug("get program data. url=%s", url);
                    httpRequest.cacheEnabled = false;
                    File xmlFile = httpRequest.fetchToFile(this.cacheFile, new String[]{url}, null);
                    if (xmlFile == null) {
                        log.debug("get error. %s", httpRequest.lastError);
                        cached.error = httpRequest.lastError;
                    } else {
                        // parseRoot gives a map by station id; only the requested stationId is
                        // kept, and a null map is reported as a parse error.
                        AbstractMap<String, GuideParser.StationPrograms> stationMap = GuideParser.parseRoot(TextUtil.loadXml(xmlFile), log);
                        if (stationMap != null) {
                            GuideParser.StationPrograms stationPrograms = stationMap.get(stationId);
                            if (stationPrograms == null) {
                                log.debug("missing station in xml");
                                cached.error = "missing station in xml";
                            } else {
                                cached.stations = stationPrograms;
                            }
                        } else {
                            cached.error = "station list parse error";
                        }
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                    cached.error = String.format("%s:%s", th.getClass().getSimpleName(), th.getMessage());
                } finally {
                    // The finally block stores successes and failures alike, each stamped with the
                    // time of this attempt.
                    addToCache(cached);
                }
            }

            if (cached.stations != null) {
                // Seeking uses a half-open window, start <= millis < end. The live branch uses an
                // inclusive end and also requires spec's station id. Example: for a program
                // 10:00–11:00, 11:00:00 matches only in the live branch. The first covering
                // program with an empty title ends the search.
                if (spec.isSeeking()) {
                    Iterator i = cached.stations.iterator();
                    while (i.hasNext()) {
                        GuideParser.ProgramItem item = (GuideParser.ProgramItem) i.next();
                        if (item.startMillis <= millis && millis < item.endMillis) {
                            if (!TextUtils.isEmpty(item.title)) {
                                return item;
                            }
                            break;
                        }
                    }
                } else {
                    Iterator i = cached.stations.iterator();
                    while (i.hasNext()) {
                        GuideParser.ProgramItem item = (GuideParser.ProgramItem) i.next();
                        if (item.stationId.equals(spec.station.stationId) &&
                                item.startMillis <= millis && millis <= item.endMillis) {
                            if (!TextUtils.isEmpty(item.title)) {
                                return item;
                            }
                            break;
                        }
                    }
                }
                // Reached when no program matched, or when the match had no title.
                log.debug("program not found in list  %s", cached.stations.size());
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return null;
    }

    String getProgramTitle(HttpRequest httpRequest, String stationId, long millis) {
        GuideParser.ProgramItem program = findProgram(httpRequest, stationId, millis);
        // "?" stands for every kind of lookup failure.
        return program == null ? "?" : program.title;
    }

    GuideParser.ProgramItem getCurrentProgram() {
        return (GuideParser.ProgramItem) currentProgram.get();
    }

    // ==================== スレッド制御 ====================

    public void startTracking() {
        // One thread per tracker; a call while one exists is ignored.
        if (this.trackerThread == null) {
            this.trackerThread = new TrackerThread();
            this.trackerThread.start();
        }
    }

    public void stopTracking() {
        if (this.trackerThread != null) {
            // Clearing the field lets a later startTracking create a fresh thread.
            this.trackerThread.shutdown(log, "program_tracker");
            this.trackerThread = null;
        }
    }

    // ==================== 内部クラス ====================

    class TrackerThread extends WorkerThread {
        final AtomicBoolean running;
        /**
         * Set by cancel. The loop, the posted runnable and the HttpRequest cancel check all read
         * it.
         */
        final AtomicBoolean stopRequested;
        final HttpRequest client;

        TrackerThread() {
            this.running = new AtomicBoolean(true);
            this.stopRequested = new AtomicBoolean(false);
            this.client = new HttpRequest(30000, 1, "program_tracker", this.stopRequested::get);
        }

        @Override
        public void cancel() {
            // The flag is set before rousing the thread, so the loop sees it on its next check.
            this.stopRequested.set(true);
            wake();
            interrupt();
        }

        @Override
        public void run() {
            log.debug("thread start");
            this.running.set(true);
            while (!stopRequested.get()) {
                TrackerCallback cb = (TrackerCallback) callbackRef.get();
                if (cb == null) {
                    log.debug("callback is null");
                    break;
                }
                // While idle the loop checks every 20000 ms. After a lookup the wait is 300000 ms,
                // shortened to the time left in the program. Example: a position of 10:58 in a
                // program ending 11:00 waits 120000 ms.
                long sleepTime = 20000;
                if (!cb.isPlaying()) {
                    log.debug("not playing");
                } else {
                    PlaySpec spec = cb.getSpec();
                    if (spec == null) {
                        log.debug("missing spec");
                    } else {
                        long pos = cb.getPosition();
                        final GuideParser.ProgramItem program = findProgram(this.client, spec.station.stationId, pos);
                        sleepTime = 300000;
                        if (program == null) {
                            log.debug("missing program");
                        } else {
                            long endMillis = program.endMillis - pos;
                            // Only a positive remainder under five minutes shortens the wait, so a
                            // program already past its end keeps the full 300000 ms.
                            if (endMillis > 0 && 300000 > endMillis) {
                                sleepTime = endMillis;
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Drops results that reach the Handler after cancel.
                                    if (TrackerThread.this.stopRequested.get()) {
                                        return;
                                    }
                                    GuideParser.ProgramItem old = (GuideParser.ProgramItem) ProgramTracker.this.currentProgram.get();
                                    // A program counts as new when there was none or its start or
                                    // end differs. It also counts as new when both station ids are
                                    // non-null and differ. With equal times and a null station id,
                                    // it is treated as the same program.
                                    if (old == null || old.startMillis != program.startMillis || old.endMillis != program.endMillis
                                            || (old.stationId != null && !old.stationId.equals(program.stationId) && program.stationId != null)) {
                                        ProgramTracker.this.currentProgram.set(program);
                                        cb.onProgramChanged(program);
                                    }
                                }
                            });
                        }
                    }
                }
                waitMillis(sleepTime);
            }
            log.debug("thread end");
        }
    }
}
