/*
 * Keeps a few text resources, each found by id, current from URLs built by ApiEndpoints.
 * invalidate sets an entry's URL, expiry and version under the shared lock, then wakes InfoThread.
 * The thread repeatedly picks the entry due soonest and waits while none is due. It then downloads
 * that entry with If-Modified-Since and stores the text. getState reads the same entries under the
 * lock, and onInvalidated fires on the worker thread when new text arrives. The constructor
 * registers ids 301 and 303 and schedules 301 one second later; 303 loads only after refresh.
 */
package app.feed;

import android.content.Context;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import app.obnotor.ApiEndpoints;
import app.obnotor.ObnoTorInfo;

import jp.solvolor.LibUtil.CancelChecker;

import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.LibUtil.WorkerThread;

public class InfoDownloader {

    static final Logger log = new Logger("InfoDownloader");

    /**
     * Static, so every instance shares this one monitor. It guards the InfoEntry fields read and
     * written by getState, invalidate and the worker.
     */
    static final Date lock = new Date();

    static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.JAPAN);

    final ArrayList entries = new ArrayList<>();

    /**
     * Maps each URL to its last 200 body and fetch time, for conditional requests and 304
     * handling. invalidate removes the entry's URL, so the next load of it is unconditional.
     */
    final HashMap cachedInfo = new HashMap<>();

    final Context context;
    final Handler handler;
    final InfoListener listener;
    final ApiEndpoints api;

    InfoThread thread = null;

    public InfoDownloader(Context context, Handler handler, ApiEndpoints api, InfoListener listener) {

        this.context = context;
        this.handler = handler;
        this.listener = listener;
        this.api = api;

        addEntry(false, 301, 107);

        addEntry(false, 303, 109);

        invalidate(301, 1000L);
    }

    private InfoEntry findEntry(int id) {
        for (Object _entry : entries) {
            InfoEntry entry = (InfoEntry) _entry;
            if (entry.id == id) {
                return entry;
            }
        }

        return null;
    }

    public void addEntry(boolean withPcv, int id, int code) {
        entries.add(new InfoEntry(withPcv, id, code));
    }

    public void release() {
        stopThread();
    }

    /**
     * A version above zero means a load is pending, giving LOADING. After a finished load, null
     * data gives ERROR, as does an entry that was never invalidated, such as 303 before refresh.
     */
    public LoadStatus getState(int id) {

        LoadStatus result;

        synchronized (lock) {

            InfoEntry entry = findEntry(id);

            if (entry != null) {

                if (entry.version > 0) {
                    result = LoadStatus.LOADING;
                } else if (entry.data == null) {
                    result = LoadStatus.ERROR;
                } else {
                    result = new LoadStatus(null, entry.data);
                }
            } else {
                result = LoadStatus.MISSING;
            }
        }

        return result;
    }

    public void refresh(ObnoTorInfo info) {
        invalidate(303, 800L, info.getArea().id);
    }

    public void startThread() {
        this.thread = new InfoThread();
        this.thread.start();
    }

    public void stopThread() {
        if (thread != null) {
            thread.shutdown(log, "info_dl");
            thread = null;
        }
    }

    /**
     * Each argument equal to "{app_id}" is replaced by the app id before it reaches getUrl, and an
     * unknown id returns false. For example, lifeMillis 1000 makes the entry due one second later.
     * Bumping version makes any load in progress discard its result. If the entry is being loaded,
     * the thread is replaced rather than just woken.
     */
    public boolean invalidate(int id, long lifeMillis, String... args) {

        InfoEntry entry;

        Object[] subst = new Object[args.length];
        int k = 0;
        for (String arg : args) {
            if ("{app_id}".equals(arg)) {
                arg = api.getAppId();
            }
            subst[k++] = arg;
        }

        synchronized (lock) {

            entry = findEntry(id);
            if (entry == null) {
                return false;
            }

            entry.url = api.getUrl(entry.code, subst);
            entry.expiresAt = System.currentTimeMillis() + lifeMillis;
            entry.data = null;

            log.info("invalidate %s %s", StatusCodeNames.getName(entry.id), entry.url);

            cachedInfo.remove(entry.url);

            entry.version++;
        }

        if (thread != null) {
            if (entry.loading) {
                thread.shutdown(log, "info_dl");
                thread = new InfoThread();
                thread.start();
            } else {
                thread.wakeUp();
            }
        }

        return true;
    }

    public interface InfoListener {
        void onInvalidated(int id);
    }

    static class CachedInfo {

        String data;

        Date lastModified;
    }

    /**
     * expiresAt is when the entry is next due, and Long.MAX_VALUE means never. version counts
     * invalidations not yet served; loading marks the entry the worker has picked.
     */
    static class InfoEntry {

        int id;

        int code;

        boolean flag;

        String url;

        long expiresAt = Long.MAX_VALUE;

        String data;

        int version = 0;

        boolean loading = false;

        InfoEntry(boolean flag, int id, int resId) {
            this.id = id;
            this.code = resId;
            this.flag = flag;
        }
    }

    /**
     * Runs the download loop. cancel sets the flag, aborts the HTTP call and wakes the thread so
     * run can exit.
     */
    class InfoThread extends WorkerThread implements CancelChecker {

        HttpRequest http;

        volatile boolean cancelled;

        InfoThread() {
            super();
            http = new HttpRequest(10000, 10, "InfoDownloader", this);
        }

        @Override
        public void cancel() {
            cancelled = true;
            http.cancel();
            this.wakeUp();
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void run() {

            while (!this.cancelled) {

                long delay;

                long min_time = Long.MAX_VALUE;

                InfoEntry todo = null;
                int todoversion = 0;

                synchronized (InfoDownloader.lock) {

                    long t = System.currentTimeMillis();

                    for (Object _entry : entries) {

                        InfoEntry entry = (InfoEntry) _entry;

                        long dt = entry.expiresAt - t;

                        // Picks the entry with the least time left, and ties keep the earlier
                        // entry. For example, entries due in -200 ms and 5000 ms give the first,
                        // and delay -200 means load now. With no entries, delay stays
                        // Long.MAX_VALUE and is capped below.
                        if (todo == null || dt < min_time) {

                            todo = entry;
                            min_time = dt;
                        }
                    }

                    if (todo != null) {
                        todoversion = todo.version;
                        todo.loading = true;
                    }

                    delay = min_time;
                }

                if (delay > 0) {

                    // Capping the wait at 30 seconds lets a changed expiry be seen even without a
                    // wakeUp.
                    if (delay > 30000) {
                        delay = 30000;
                    }

                    waitFor(delay);
                    continue;
                }

                try {

                    Date now = new Date();

                    String url = todo.url;

                    CachedInfo old = (CachedInfo) cachedInfo.get(url);
                    if (old == null) {
                        old = new CachedInfo();
                    }

                    ArrayList headers = new ArrayList<>();

                    // The header carries the time of the last 200 response, and is sent only once
                    // a body is cached.
                    if (old.data != null) {
                        headers.add("If-Modified-Since");
                        headers.add(dateFormat.format(old.lastModified));
                    }

                    String[] extras = (String[]) headers.toArray(new String[0]);

                    http.conditional = true;
                    http.extraHeaders = extras;

                    byte[] bytes = http.getBytes(url);

                    String newdata = bytes != null ? TextUtil.bytesToString(bytes) : null;

                    // unchanged content is treated like a 304 response
                    if (http.responseCode == 200 && newdata != null && newdata.equals(old.data)) {
                        http.responseCode = 304;
                    }

                    synchronized (lock) {

                        long now_l = System.currentTimeMillis();

                        todo.loading = false;

                        // The entry was invalidated while this request ran, so the result belongs
                        // to an old URL and is dropped. The expiry set by invalidate stays in
                        // force.
                        if (todo.version != todoversion) {
                            log.debug("drop data because it was invalidated while loading.");
                            continue;
                        }

                        todo.version = 0;

                        todo.data = newdata;

                        // A 200 with new text updates the cache. A 304, real or from the equality
                        // check, reuses the cached text. Any other result leaves data null.
                        if (newdata != null && http.responseCode == 200) {

                            old.data = newdata;
                            old.lastModified = now;

                            cachedInfo.put(todo.url, old);

                        } else if (http.responseCode == 304) {

                            newdata = old.data;
                            todo.data = newdata;

                        } else {

                            // A 4xx code is treated as permanent. The entry is not retried for ten
                            // days, and the rescheduling and listener call below are skipped,
                            // leaving data null.
                            if (http.responseCode >= 400 && http.responseCode < 500) {

                                log.debug("%s permanent error %d.", StatusCodeNames.getName(todo.id), http.responseCode);

                                todo.expiresAt = now_l + 1000 * 60 * 60 * 24 * 10L;

                                continue;

                            } else if (http.responseCode >= 100) {
                                http.logError(log);
                            } else {
                                log.debug("network error. %s", StatusCodeNames.getName(todo.id));
                            }
                        }

                        boolean ok = newdata != null;

                        // For 303: reloaded an hour after success, two minutes after failure. For
                        // other ids, expiresAt is left as it is.
                        switch (todo.id) {
                            case 301: {
                                // kept until invalidated; retried soon after a failure
                                todo.expiresAt = ok ? Long.MAX_VALUE : now_l + 10000L;
                                break;
                            }
                            case 303: {
                                todo.expiresAt = now_l + (ok ? 1000 * 60 * 60 : 1000 * 60 * 2);
                                break;
                            }
                            default: {
                                break;
                            }
                        }

                        // Fires only when the text differs from the cached copy. It runs on this
                        // worker thread while the lock is held.
                        if (newdata != null && http.responseCode != 304) {
                            listener.onInvalidated(todo.id);
                        }
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
