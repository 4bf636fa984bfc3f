/*
 * Queues play-start and FM-switch events and posts them to TreasureDataManager from one background
 * worker thread. playStart and sendFmToggle add an Item stamped with the request time and wake the
 * worker, so start must be called first or the wake-up fails and is logged. The worker waits one
 * second, then drains the queue, sleeping up to a day whenever it is empty. For each item it looks
 * up the program through ProgramTracker, except for the tuner station, and passes the spec's area
 * and station ids. The constructor clears the cached files in the td_program_list directory.
 */
package jp.solvolor.LibService;

import android.content.Context;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.solvolor.LibBase.SolvolorFmApi;
import jp.solvolor.LibBase.SolvolorPlaySpec;
import jp.solvolor.LibBase.SolvolorProgram;
import jp.solvolor.LibBase.TreasureDataManager;
import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.WorkerBase;

public class TreasureDataPlayStartSender {

    private static final boolean DEBUG = true;

    static final LogCategory log = new LogCategory("RkTD");

    final Context appContext;

    private final ProgramTracker program_tracker;
    private BeaconWorker worker;
    private final ConcurrentLinkedQueue<Item> queue = new ConcurrentLinkedQueue<>();

    TreasureDataPlayStartSender(Context context, ProgramTracker program_tracker) {
        this.appContext = context.getApplicationContext();
        this.program_tracker = program_tracker;

        // clean cache files.
        final File dir = new File(appContext.getFileStreamPath("_cache"), "td_program_list");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // Deletes only plain files, leaving subdirectories; any failure is ignored so construction
        // always completes.
        try {
            final File[] files = dir.listFiles();
            if (files != null) {
                for (File file: files) {
                    if (file.isFile()) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    void sendFmToggle(SolvolorPlaySpec spec, boolean willFm) {
        try {
            final Item item = new Item();
            item.event = "fm_switching";
            item.spec = spec;
            item.willFm = willFm;
            item.requestTime = System.currentTimeMillis();
            // The item is queued before the wake-up, so if the worker is null the exception is
            // logged and the item stays queued for a later worker.
            queue.add(item);
            worker.notifyEx();
        } catch (Throwable th) {
            log.w(th, "sendFmToggle failed.");
        }
    }

    void playStart(SolvolorPlaySpec spec, boolean willFm) {
        try {
            final Item item = new Item();
            item.event = "playback";
            item.spec = spec;
            item.willFm = willFm;
            item.requestTime = System.currentTimeMillis();
            queue.add(item);
            worker.notifyEx();
        } catch (Throwable th) {
            log.w(th, "playStart failed.");
        }
    }

    public void start() {
        // Creates a new worker each call; the queue is shared, so items added earlier are handled
        // by whichever worker runs.
        worker = new BeaconWorker();
        worker.start();
    }

    public void stop() {
        if (worker != null) {
            worker.joinASync(log, "TreasureDataPlayStartSender");
        }
    }

    private static class Item {
        String event;
        SolvolorPlaySpec spec;
        boolean willFm;
        long requestTime;
    }

    class BeaconWorker extends WorkerBase {
        final AtomicBoolean bCancelled = new AtomicBoolean(false);
        final HTTPClient client = new HTTPClient(30_000, 1, "TreasureDataPlayStartSender", bCancelled::get);

        @Override
        public void cancel() {
            bCancelled.set(true);
            notifyEx();
            interrupt();
        }

        @Override
        public void run() {
            log.d("thread start");
            // The first item is handled no sooner than one second after the thread starts.
            waitEx(1_000);
            while (!bCancelled.get()) {
                final Item item;
                try {
                    item = queue.poll();
                } catch (Throwable th) {
                    continue;
                }
                if (item == null) {
                    // A one-day wait that notifyEx from an enqueue or from cancel cuts short.
                    waitEx(86_400_000);
                } else {
                    try {
                        handleItem(item);
                    } catch (Throwable th) {
                        // One failing item is logged and skipped so the loop keeps serving the
                        // queue.
                        log.e(th, "handleItem failed.");
                    }
                }
            }
            log.d("thread end");
        }

        void handleItem(Item item) {
            final SolvolorPlaySpec spec = item.spec;
            if (spec == null) {
                log.d("missing spec");
                return;
            }
            // Looks up the program at the spec's program start when it is positive, otherwise at
            // the time the event was queued.
            final long time = spec.program_start > 0 ? spec.program_start : item.requestTime;
            final SolvolorProgram.Item prog;
            // The tuner station is matched with equals and gets no program lookup, so prog is
            // null.
            if (SolvolorFmApi.TUNER_STATION.equals(spec.station)) {
                prog = null;
            } else {
                prog = program_tracker.getProgram(client, spec.station.id, time);
            }
            // Any event other than "fm_switching" is posted as a play start.
            if ("fm_switching".equals(item.event)) {
                TreasureDataManager.postFmToggle(appContext, item.willFm, spec.auth_result.getLocalArea().id, spec.station.id, prog);
            } else {
                TreasureDataManager.postPlayStart(appContext, spec.auth_result.getLocalArea().id, spec.station.id, prog, spec.isTimeShift());
            }
        }
    }
}
