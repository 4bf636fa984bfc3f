/*
 * Plays an audio stream described by an HLS-style playlist through a chain of threads:
 * PlayListThread fetches and parses the playlist into timed chunk entries, LoaderThreads download
 * each chunk into a MusicBlock, DecodeThread turns blocks into PCMBlock samples, and AudioThread
 * writes them to an AudioTrack. Controller owns each run: it starts the decode and audio threads,
 * opens a session through the Callback, starts loaders and the playlist thread, handles seeks,
 * off-timer and retries, then tears everything down. The queues, the chunk list, url_map and the
 * seek stamp are shared state guarded by the loader_lock monitor. setPlaySpec is the entry point;
 * it either updates a running live session in place or stops it and starts a new Controller.
 */
package jp.solvolor.LibService;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.SystemClock;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.solvolor.LibBase.CompanionBannerData;
import jp.solvolor.LibBase.PlayStopReason;
import jp.solvolor.LibBase.SolvolorMeta;
import jp.solvolor.LibBase.SolvolorPlaySpec;
import jp.solvolor.LibBase.SolvolorProgram;
import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibBase.SessionState;
import jp.solvolor.LibUtil.CancelChecker;
import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.HTTPClientReceiver;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.LibUtil.WorkerBase;

public class StreamEngine {
    final static LogCategory log = new LogCategory("StreamEngine");
    final static boolean debug = true;
    static final boolean save_pcm = false && debug;
    static final boolean ENABLE_AAC_PLUS = true;
    // MusicBlockの状態
    static final int ERROR = 0;
    /**
     * Block lifecycle: MusicBlock.init sets PENDING_LOAD, a loader claims it as LOADING, and when
     * the download ends it becomes PENDING_DECODE on success or ERROR on failure; loader_abort can
     * also force ERROR. pull_loader_queue acts only on the last two states, and only at the head
     * of loader_queue.
     */
    static final int PENDING_LOAD = 1;
    static final int LOADING = 2;
    static final int PENDING_DECODE = 3;
    /**
     * Static, so every StreamEngine instance shares these pools; blocks are allocated in
     * parse_playlist only when the pool is empty and are returned after decoding, on ERROR, or by
     * clearQueue rather than being dropped.
     */
    final static LinkedBlockingQueue<MusicBlock> item_pool = new LinkedBlockingQueue<>();
    /**
     * Static PCM buffer pool: DecodeThread takes a block or allocates one when empty; AudioThread,
     * clearQueue, decode failures and stale-seek discards all put blocks back here.
     */
    final static LinkedBlockingQueue<PCMBlock> pcm_pool = new LinkedBlockingQueue<>();
    static final SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.JAPAN);
    /**
     * Nominal chunk length in ms: default EXTINF duration, the PCM/AAC buffering thresholds in the
     * decode and audio threads, and the divisor in clipChunkPosition.
     */
    static final int block_duration = 5000; // 5 sec
    /**
     * With ENABLE_AAC_PLUS true this is 48000; AudioThread uses it only when its own enableAacPlus
     * flag is set and otherwise opens the track at 24000.
     */
    static final int sample_rate = ENABLE_AAC_PLUS ? 48000 : 22050;
    /**
     * Number of LoaderThreads started together by loader_start; all of them pull from the one
     * loader_queue, so up to this many chunks download at once.
     */
    static final int loader_count = 4;
    final int volume_rate = Short.MAX_VALUE * 2 + 1;
    /**
     * Held weakly so the engine does not keep the Context reachable; context() therefore returns
     * null once the Context has been collected.
     */
    final WeakReference<Context> refContext;
    final Handler handler;
    /**
     * Captures the duration in seconds, possibly fractional; parse_playlist rounds it to whole
     * milliseconds.
     */
    static final Pattern reEXTINF = Pattern.compile("#EXTINF:([\\d.]+)", Pattern.CASE_INSENSITIVE);
    final static Pattern reENDLIST = Pattern.compile("#EXT-X-ENDLIST", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a path segment of "/" plus eight digits, "_", six digits and "_", capturing year,
     * month, day, hour, minute and second of the chunk's start time.
     */
    final static Pattern reChunkTime = Pattern.compile("/(\\d{4})(\\d{2})(\\d{2})_(\\d{2})(\\d{2})(\\d{2})_");
    /**
     * Fallback when reChunkTime finds nothing: a "ts=" parameter followed by fourteen digits, read
     * in the same six groups.
     */
    final static Pattern reFillerTime = Pattern.compile("\\bts=(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})");
    /**
     * Group 7 holds milliseconds, so this timestamp keeps sub-second precision while the URL
     * patterns above are whole seconds.
     */
    final static Pattern reEXTDATETIME = Pattern.compile("#EXT-X-PROGRAM-DATE-TIME:(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{3})");
    /**
     * This and the following tag patterns feed a CMTrackingData in parse_playlist; each captures
     * everything after the colon up to the end of the already trimmed line.
     */
    final static Pattern reEXT_X_IMPRESSION = Pattern.compile("#EXT-X-IMPRESSION:(.+)");
    final static Pattern reEXT_X_COMPANION_IMG_TRACKING = Pattern.compile("#EXT-X-COMPANION-IMG-TRACKING:(.+)");
    final static Pattern reEXT_X_COMPANION_IMG_PATH = Pattern.compile("#EXT-X-COMPANION-IMG-PATH:(.+)");
    final static Pattern reEXT_X_COMPANION_LINK = Pattern.compile("#EXT-X-COMPANION-LINK:(.+)");
    final static Pattern reEXT_X_TRACKING_EVENT_START = Pattern.compile("#EXT-X-TRACKING-EVENT-START:(.+)");
    final static Pattern reEXT_X_TRACKING_EVENT_FQ = Pattern.compile("#EXT-X-TRACKING-EVENT-FQ:(.+)");
    final static Pattern reEXT_X_TRACKING_EVENT_MP = Pattern.compile("#EXT-X-TRACKING-EVENT-MP:(.+)");
    final static Pattern reEXT_X_TRACKING_EVENT_TQ = Pattern.compile("#EXT-X-TRACKING-EVENT-TQ:(.+)");
    final static Pattern reEXT_X_TRACKING_EVENT_END = Pattern.compile("#EXT-X-TRACKING-EVENT-END:(.+)");
    final static Pattern reEXT_X_AD_ID = Pattern.compile("#EXT-X-AD-ID:(.+)");
    /**
     * Marks a section boundary; whether it opens or closes a CM section depends on whether an
     * AD-ID was seen since the last boundary.
     */
    final static Pattern reEXT_X_DISCONTINUITY = Pattern.compile("#EXT-X-DISCONTINUITY");
    /**
     * Duration for the CMTrackingData, truncated to milliseconds, unlike EXTINF which is rounded.
     */
    final static Pattern reEXT_X_DURATION = Pattern.compile("#EXT-X-DURATION:([\\d.]+)");

    /**
     * Replaced by setPlaySpec; other threads read it live, so an in-place update changes seek_time
     * and off-timer for the running threads.
     */
    public SolvolorPlaySpec spec;
    /**
     * Set by session_start from the creator environment and used both for fetching and as the base
     * for resolving relative chunk URLs; reset_buffer nulls it.
     */
    String _playlist_url;
    Controller controller;
    volatile StreamSource stream;
    AudioThread audio_thread;
    DecodeThread decode_thread;
    PlayListThread playlist_thread;
    /**
     * Always within 0..1 because setAudioFocus clamps it; setAudioTrackVolume maps it onto the
     * AudioTrack volume range.
     */
    volatile float focus_volume = 1;
    /**
     * The first reason recorded wins: Controller.cancel only replaces NoError, and reset_buffer
     * puts NoError back before a new run.
     */
    final AtomicReference<PlayStopReason> stop_reason = new AtomicReference<>(PlayStopReason.NoError);
    final SolvolorMeta app_meta;
    /**
     * Both are computed once in the constructor from AudioTrack's volume limits; width is max
     * minus min.
     */
    final private float stream_vol_min;
    final private float stream_vol_width;
    final Callback callback;

    /**
     * Blocks sit here in playlist order; loaders may finish out of order, but pull_loader_queue
     * releases only from the head, so the decoder still receives chunks in order.
     */
    final LinkedBlockingQueue<MusicBlock> loader_queue = new LinkedBlockingQueue<>();
    final LoaderThread[] loader_list = new LoaderThread[loader_count];
    /**
     * Used only as a monitor: it guards block states, the chunk-list fields, url_map and the CM
     * map, and is the wait/notify object that wakes idle loaders.
     */
    final Date loader_lock = new Date();
    /**
     * Non-null only when the first parsed playlist carried EXT-X-ENDLIST and was not already
     * marked continuous; its presence switches the engine to the seekable, index-driven branch of
     * parse_playlist.
     */
    ArrayList<URLWithTime> ts_chunk_list;
    /**
     * Dedupe key to expiry time, in the PlayListThread's elapsedRealtime clock; keys already
     * queued or dropped are skipped on later refreshes, and expired ones are pruned at the end of
     * parse_playlist.
     */
    final HashMap<String,Long> url_map = new HashMap<>();
    /**
     * Maps a chunk's url_map_key to the CM tracking data that begins at that chunk; AudioThread
     * removes an entry when it first writes that chunk.
     */
    final HashMap<String,CMTrackingData> start_cmtracking_hash_map = new HashMap <>();
    /**
     * Start of the first chunk and end (time plus duration) of the last, in ms; findChunkPosition
     * uses them to short-circuit seeks outside the list.
     */
    long ts_stream_start_time, ts_stream_end_time;
    /**
     * Index of the next chunk in ts_chunk_list to queue; seekIfRequired and the first chunk-list
     * parse set it through findChunkPosition.
     */
    int ts_chunk_next = -1;
    /**
     * ts_is_continuous becomes true when any fetched list lacks ENDLIST; ts_has_end is set only
     * when a list of an already continuous stream then shows ENDLIST.
     */
    boolean ts_is_continuous = false, ts_has_end = false;
    /**
     * Wall-clock stamp bumped on every seek and when the chunk list is built; decode and audio
     * threads read it when taking a block and discard their work if it has changed since.
     */
    final AtomicLong ts_last_seek_changed = new AtomicLong();
    /**
     * Filled by a seek with blocks that were already waiting for decode, keyed by the same
     * URLWithTime objects found in ts_chunk_list; URLWithTime keeps Object's equals, so only those
     * exact instances match.
     */
    final HashMap<URLWithTime, MusicBlock> aac_recycle_map = new HashMap<>();

    /**
     * Set when a session opens and cleared by a loader once at least 15 s of audio is buffered;
     * while true, loaders turn keep-alive off and use a fixed 4 s connect timeout.
     */
    final AtomicBoolean bInitialLoading = new AtomicBoolean(false);
    /**
     * Pause caused by audio focus; setAudioFocus sets it only when spec.isTimeShift() and the
     * volume is 0.
     */
    final AtomicBoolean af_pause = new AtomicBoolean(false);
    /**
     * Time of the last block whose playback started, kept as the resume position for a focus
     * pause.
     */
    final AtomicLong af_pause_seek_time = new AtomicLong(0);
    SolvolorPlaySpec af_pause_spec = new SolvolorPlaySpec();

    /**
     * Clamps v into [min, max]; if min exceeds max the result is min. With v at 12000 and max 5000
     * as in the loader's connect timeout, max(2000, min(12000, 5000)) gives 5000.
     */
    static int clip(int min,int v,int max) {
        return Math.max(min,Math.min(v,max));
    }



    /**
     * Returns the block's duration in ms when the put succeeds and 0 otherwise, so callers add to
     * queue_duration only on success; a null item makes put throw, which is caught and also gives
     * 0.
     */
    static int putQueue(BlockingQueue<MusicBlock> queue, MusicBlock item) {
        try {
            queue.put(item);
            return item.ut.duration_ms;
        } catch (InterruptedException e) {
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reusable decode output; data_used counts the shorts decoder.step wrote, and ut links the
     * samples back to their chunk for timing, seek checks and CM markers.
     */
    static class PCMBlock {
        final short[] data = new short[1152000];
        int data_used;
        URLWithTime ut;
        public PCMBlock() {
            log.d("PCMBlock allocated!");
        }
    }

    /**
     * One playlist entry: start time in epoch ms, resolved URL, the key used for dedupe and CM
     * lookup, and duration in ms.
     */
    static class URLWithTime {
        long time;
        String url;
        String url_map_key; // CM区間では広告IDを連結したMD5
        int duration_ms;
    }

    /**
     * A fresh instance is created per session and per seek, and loaders and the playlist thread
     * share it; after a seek the old loaders keep the old instance, so their errors no longer end
     * the new session.
     */
    static class LBErrorIndicator {
        final AtomicBoolean lb_error_detected = new AtomicBoolean(false);
    }
    /**
     * Uptime of the latest 4xx or empty-playlist error; Controller delays opening a new session
     * until 10 s after it.
     */
    final static AtomicLong last_lb_error = new AtomicLong(0);

    /**
     * Downloads one claimed block at a time into dl_target; bCancelled is both the thread's stop
     * flag and, through isCancelled, the HTTP client's cancel check.
     */
    class LoaderThread extends WorkerBase implements CancelChecker {
        MusicBlock dl_target;
        final AtomicBoolean bCancelled = new AtomicBoolean(false);
        final LBErrorIndicator lb_error_indicator;
        /**
         * Reads exactly content_length bytes into the target block and returns a non-null marker
         * only on a complete read; the returned array itself carries no data, the bytes stay in
         * dl_target.data.
         */
        final HTTPClientReceiver receiver = new HTTPClientReceiver() {
            final byte[] dummy = new byte[1024];

            @Override
            public byte[] onHTTPClientStream(CancelChecker cancel_checker, InputStream in, int content_length) {

                try {
                    // A missing or zero length is rejected, since the loop below needs an exact
                    // byte count to know when the block is complete.
                    if (content_length < 1) {
                        log.e("incorrect content_length %d", content_length);
                        return null;
                    }

                    // The block buffer is reused across downloads and only replaced when too
                    // small, so data.length may exceed data_used.
                    if (dl_target.data == null || dl_target.data.length < content_length) {
                        dl_target.data = new byte[content_length];
                    }

                    dl_target.data_used = 0;
                    int cnt;
                    // read may return fewer bytes than asked; end of stream stops early and the
                    // length check below then fails the download. The cancel flag is checked
                    // between reads.
                    while (dl_target.data_used < content_length) {
                        if (bCancelled.get()) {
                            return null;
                        }
                        cnt = in.read(dl_target.data, dl_target.data_used, content_length - dl_target.data_used);
                        if (cnt < 0) {
                            break;
                        }
                        dl_target.data_used += cnt;
                    }
                    if (content_length != dl_target.data_used) {
                        if (!bCancelled.get()) {
                            log.e("length mismatch.");
                        }
                        return null;
                    }

                    return dummy;
                } catch (Throwable e) {
                    log.e("read error. " + e.getClass().getSimpleName() + ":" + e.getMessage());
                    return null;
                }
            }
        };
        final HTTPClient client = new HTTPClient(0, 0, "musicdata", this);

        public LoaderThread(LBErrorIndicator err) {
            lb_error_indicator = err;
        }

        @Override
        public boolean isCancelled() {
            return bCancelled.get();
        }

        @Override
        public void cancel() {
            synchronized (loader_lock) {
                bCancelled.set(true);
                client.cancel();
                loader_lock.notifyAll();
            }
        }

        @Override
        public void run() {
            try {
                for (;;) {
                    MusicBlock item = null;

                    // 未実行ブロックを検索
                    int idle_count = 0, duration_sum = 0;
                    // One character per queued block for the pipeline log line, with "L!" marking
                    // the block this loader just claimed.
                    StringBuilder badge = new StringBuilder();
                    synchronized (loader_lock) {
                        if (bCancelled.get()) {
                            break;
                        }
                        // Claims the first PENDING_LOAD block by marking it LOADING under the
                        // lock, so no two loaders take the same block. idle_count counts blocks
                        // ahead of the claimed one, or all scanned blocks when none was claimed;
                        // duration_sum sums every scanned block.
                        for (MusicBlock b : loader_queue) {
                            if (bCancelled.get()) {
                                break;
                            }
                            duration_sum += b.ut.duration_ms;
                            if (item == null && b.state == PENDING_LOAD) {
                                item = b;
                                item.state = LOADING;
                                badge.append("L!");
                            } else {
                                char c = '?';
                                switch (b.state) {
                                    case ERROR:
                                        c = 'E';
                                        break;
                                    case PENDING_LOAD:
                                        c = 'P';
                                        break;
                                    case LOADING:
                                        c = 'L';
                                        break;
                                    case PENDING_DECODE:
                                        c = '_';
                                        break;
                                }
                                badge.append(c);
                            }
                            if (item == null) {
                                ++idle_count;
                            }
                        }
                        if (bCancelled.get()) {
                            break;
                        }
                    }
                    // Total buffered audio in ms: PCM ready to play, blocks awaiting decode, and
                    // everything still in loader_queue; parse_playlist reads this to decide how
                    // many more chunks to queue.
                    int play_duration = audio_thread.queue_duration.get();
                    int decode_duration = decode_thread.queue_duration.get();
                    pipeline_duration.set(play_duration + decode_duration + duration_sum);
                    // Nothing to download; the loop rescans after the wait.
                    if (item == null) {
                        // ロード不要なときは2.5秒待つ
                        wait_object(loader_lock, 2500);
                        continue;
                    }

                    {
                        // データロード開始
                        final String pipeline_new = String.format("pcm=%d,aac=%d,load=%s", play_duration, decode_duration, badge.toString());
                        // The previous string is static and swapped atomically, so identical
                        // status lines from several loaders are logged only once.
                        if (!pipeline_new.equals(pipeline_string_prev.getAndSet(pipeline_new))) {
                            log.v(pipeline_new);
                        }
                    }

                    // Only loaders clear this flag; Controller sets it again each time a session
                    // opens.
                    if (play_duration + decode_duration >= 15 * 1000) {
                        // パイプラインが15秒以上たまったら初期ロード終了
                        bInitialLoading.set(false);
                    }

                    int conn_timeout;
                    client.bDisableKeepAlive = bInitialLoading.get();
                    client.time_expect_connect = 1000;
                    client.time_expect_read = 4000;
                    // When spec.isTimeShift() is true, timeouts are long and retries many, since
                    // the buffer does not decide how long a fetch may take.
                    if (spec.isTimeShift()) {
                        client.timeout_connect = 60000;
                        client.timeout_read = 60000;
                        client.max_try = 300;
                    } else {
                        // 2～12秒。初期ロードは4秒。その後は残バッファ量+1秒
                        if (bInitialLoading.get()) {
                            conn_timeout = 4000;
                        } else {
                            conn_timeout = play_duration + decode_duration + 1000;
                        }
                        // The connect timeout is the buffered ms plus 1000, held within
                        // 2000..12000: 7000 ms buffered gives 8000, 15000 gives 12000, and 500
                        // gives 2000.
                        client.timeout_connect = clip(2000, 12000, conn_timeout);
                        client.timeout_read = 10000;
                        // More tries when more is buffered: 10000 ms buffered with 3 blocks ahead
                        // gives (10 + 3) / 2 + 2 = 8; an empty pipeline with the head block
                        // claimed gives 2.
                        client.max_try = ((play_duration + decode_duration) / 1000 + idle_count) / 2 + 2;
                    }
                    // Must be set before getHTTP because the receiver writes into dl_target.
                    dl_target = item;
                    byte[] res = client.getHTTP(item.ut.url, receiver);
                    // Any 4xx response flags the session for restart and starts the 10 s back-off,
                    // whether or not data was returned.
                    if (client.rCode >= 400 && client.rCode < 500) {
                        lb_error_indicator.lb_error_detected.set(true);
                        last_lb_error.set(SystemClock.uptimeMillis());
                    }

                    // 取得完了
                    synchronized (loader_lock) {
                        // If loader_abort marked the block ERROR during the download, the result
                        // is ignored and the block stays ERROR.
                        if (item.state == LOADING) {
                            item.state = (res != null) ? PENDING_DECODE : ERROR;
                        }
                        pull_loader_queue();
                    }
                }
            } catch (Throwable unused) {
                unused.printStackTrace();
            } finally {
                // Runs on every exit path, so the flag is set even after an exception.
                cancel();
                log.i("loader thread end");
            }
        }
    }

    /**
     * Moves finished blocks from the head of loader_queue only: PENDING_DECODE goes to the
     * decoder, ERROR goes back to item_pool and that chunk is not played. A head block still
     * loading holds back finished blocks behind it. Callers may already hold loader_lock; Java
     * monitors are re-entrant.
     */
    void pull_loader_queue() {
        // loader_lockをロックしてから
        synchronized (loader_lock) {
            for (; ; ) {
                MusicBlock b = loader_queue.peek();
                if (b == null) {
                    break;
                }
                if (b.state == PENDING_DECODE) {
                    // put the block
                    int dur = putQueue(decode_thread.queue, loader_queue.poll());
                    if (dur > 0) {
                        decode_thread.queue_duration.addAndGet(dur);
                    }
                    decode_thread.notifyEx();
                } else if (b.state == ERROR) {
                    // recycle the block
                    putQueue(item_pool, loader_queue.poll());
                } else {
                    // 先頭が未処理なら他のブロックも処理しない
                    break;
                }
            }
        }
    }

    /**
     * Creates new threads each call and overwrites loader_list; the old threads must already be
     * cancelled, as loader_abort and Controller do first.
     */
    void loader_start(LBErrorIndicator err) {
        synchronized (loader_lock) {
            for (int i = 0; i < loader_count; i++) {
                (loader_list[i] = new LoaderThread(err)).setDaemon(true);
                loader_list[i].start();
            }
        }
    }

    /**
     * Waits for every loader that is still alive, so a new session does not start while old
     * downloads run.
     */
    void loader_join() {
        for (int i = 0; i < loader_count; i++) {
            LoaderThread lt = loader_list[i];
            if (lt != null && lt.isAlive()) {
                lt.joinLoop(log, "loader_join");
            }
        }
    }
    /**
     * loader_start must have filled loader_list before this is called, since each slot is
     * dereferenced.
     */
    void loader_cancel() {
        synchronized (loader_lock) {
            for (LoaderThread lt : loader_list) {
                lt.cancel();
            }
        }
    }
    /**
     * Marking every queued block ERROR makes in-flight loaders drop their results (they only
     * promote LOADING blocks) and new loaders skip those blocks; pull_loader_queue then returns
     * them to item_pool. The fresh loaders carry the new error indicator.
     */
    void loader_abort(LBErrorIndicator err) {
        // loader_lockをロックしてから
        synchronized (loader_lock) {
            // キュー内のブロックを破棄してローダーを再作成。
            for (MusicBlock b : loader_queue) {
                b.state = ERROR;
            }
            loader_cancel();
            loader_start(err);
        }
    }

    class DecodeThread extends WorkerBase {
        /**
         * Holds blocks in playlist order; queue_duration is their summed ms and is adjusted in the
         * same locked sections that add or remove blocks.
         */
        final LinkedBlockingQueue<MusicBlock> queue = new LinkedBlockingQueue<>();
        final AtomicInteger queue_duration = new AtomicInteger(0);
        int idx = 0;
        final boolean enableAacPlus;

        public DecodeThread(boolean aacPlus) {
            enableAacPlus = aacPlus;
        }

        /**
         * Only wakes the thread; the run loop exits when controller.bStopRequest is set.
         */
        @Override
        public void cancel() {
            notifyEx();
        }

        /**
         * Moves undecoded blocks into the recycle map keyed by their URLWithTime, so that, if the
         * seek target still covers them, parse_playlist can requeue them without downloading
         * again.
         */
        void clearQueueForSeek(HashMap<URLWithTime, MusicBlock> recycle) {
            synchronized (loader_lock) {
                for (; ; ) {
                    MusicBlock item = queue.poll();
                    if (item == null) {
                        break;
                    }
                    try {
                        if (recycle != null) {
                            recycle.put(item.ut, item);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                queue_duration.set(0);
            }
        }

        /**
         * Returns every waiting block to item_pool and zeroes the duration; Controller calls this
         * after the thread has been joined.
         */
        public void clearQueue() {
            synchronized (loader_lock) {
                for (; ; ) {
                    MusicBlock item = queue.poll();
                    if (item == null) {
                        break;
                    }
                    try {
                        item_pool.put(item);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                queue_duration.set(0);
            }
        }

        @Override
        public void run() {
            log.d("decoder start");

            // One decoder per run; if it cannot start, playback stops with Error_Decoder before
            // any block is taken.
            final AACDecoder decoder = new AACDecoder(enableAacPlus);
            try {
                decoder.start();
            } catch (Throwable unused) {
                unused.printStackTrace();
                controller.cancel(PlayStopReason.Error_Decoder);
                log.d("decoder initialize failed.");
                return;
            }

            try {
                for (; !controller.bStopRequest.get(); ) {
                    // Decodes only while less than block_duration of PCM is queued, so roughly one
                    // block beyond 5 s of samples stays ahead of the audio thread.
                    if (audio_thread.queue_duration.get() >= block_duration) {
                        waitEx(1000 / 3);
                        continue;
                    }
                    MusicBlock item;
                    long last_seek;
                    // The seek stamp is read together with the poll under the lock, so it matches
                    // the state seekIfRequired leaves when it clears queues under the same lock.
                    synchronized (loader_lock) {
                        last_seek = ts_last_seek_changed.get();
                        item = queue.poll();
                        if (item != null) {
                            queue_duration.addAndGet(-item.ut.duration_ms);
                        }
                    }
                    if (item == null) {
                        waitEx(1000 / 3);
                        continue;
                    }

                    PCMBlock pcm;
                    pcm = pcm_pool.poll();
                    if (pcm == null) {
                        pcm = new PCMBlock();
                    }
                    pcm.ut = item.ut;
                    // A result of 0 or less means failure; the decoder is reset and the same block
                    // is tried once more before giving up.
                    pcm.data_used = decoder.step(controller, item.data, item.data_used, pcm.data);
                    if (pcm.data_used <= 0) {
                        log.d("first decode error!");
                        decoder.reset();
                        pcm.data_used = decoder.step(controller, item.data, item.data_used, pcm.data);
                    }
                    // The compressed block goes back to the pool whatever the decode result, since
                    // its data is no longer needed.
                    putQueue(item_pool, item);
                    // After the second failure the chunk is skipped: the PCM block is recycled,
                    // the decoder reset again and the host told through onDecoderReset.
                    if (pcm.data_used <= 0) {
                        log.d("decode error!");
                        // decoder error
                        try {
                            pcm_pool.put(pcm);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        decoder.reset();
                        callback.onDecoderReset();
                        continue;
                    }
                    synchronized (loader_lock) {
                        try {
                            // A seek happened while this block was being decoded; queuing it would
                            // play audio from before the seek, so it is recycled instead.
                            if (ts_last_seek_changed.get() != last_seek) {
                                pcm_pool.put(pcm); // seek移動済み。これは不要
                                continue;
                            }
                            audio_thread.queue.put(pcm);
                            audio_thread.queue_duration.addAndGet(pcm.ut.duration_ms);
                            audio_thread.notifyEx();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Throwable ex) {
                // Any unexpected exception stops playback with Error_Decoder; the finally releases
                // the decoder on every exit.
                ex.printStackTrace();
                controller.cancel(PlayStopReason.Error_Decoder);
            } finally {
                decoder.end();
                log.d("decoder end");
            }
        }
    }

    /**
     * Static, so it is shared by the loaders of all instances; it only suppresses repeated log
     * lines.
     */
    final static AtomicReference<String> pipeline_string_prev = new AtomicReference<>(null);
    /**
     * Written by loaders, read by parse_playlist to size the next batch of chunks.
     */
    final AtomicInteger pipeline_duration = new AtomicInteger(0);

    class Controller extends WorkerBase implements CancelChecker {
        final HTTPClient session_client = new HTTPClient(15000, 10, "session", this);
        /**
         * Set by setPlaySpec and consumed exactly once by seekIfRequired's compareAndSet, so
         * several quick requests collapse into one seek at the latest spec.
         */
        final AtomicBoolean seek_required = new AtomicBoolean(false);
        /**
         * One-way stop flag polled by every worker loop; also the cancel source for the creator
         * environment and session client.
         */
        final AtomicBoolean bStopRequest = new AtomicBoolean(false);
        /**
         * True only while a session's loaders and playlist thread run; AudioThread reports
         * underruns only then.
         */
        final AtomicBoolean bSessionOpen = new AtomicBoolean(false);
        final AtomicReference<SessionState> session_state = new AtomicReference<>(SessionState.Init);
        final AtomicReference<String> session_error_detail = new AtomicReference<>("");
        /**
         * Shared by every session attempt; the HTTP overload also records the response code as the
         * error detail passed to onSessionStartRetry.
         */
        final PlaylistCreator.Env creator_env = new PlaylistCreator.Env() {
            @Override
            public void setSessionState(SessionState s) {
                log.d("session state: %s %s", s.name(), app_meta.getText(s.getStringId(context())));
                session_state.set(s);
                session_error_detail.set("");
            }

            @Override
            public void setSessionState(HTTPClient c, SessionState s) {
                c.dump_res_header(log);
                log.d("session state: %s %s", s.name(), app_meta.getText(s.getStringId(context())));
                session_state.set(s);
                session_error_detail.set(String.format("HTTPエラー%d",c.rCode));
            }
        };
        /**
         * Epoch ms at which AudioThread stops with Stopper once a block at or past it starts; 0
         * disables it, and it is reset to 0 when it fires.
         */
        long stop_at = 0;
        /**
         * -1 means not started yet, so setTimefreeLimitStart asks the callback only once per
         * Controller.
         */
        private final AtomicLong timefree_limit_end = new AtomicLong(-1);

        @Override
        public boolean isCancelled() {
            return bStopRequest.get();
        }

        @Override
        public void cancel() {
            cancel(PlayStopReason.Unknown);
        }

        /**
         * Only the first reason is kept, the log line appears once, and the session client is
         * cancelled so a pending request returns promptly.
         */
        public void cancel(PlayStopReason why) {
            stop_reason.compareAndSet(PlayStopReason.NoError,why);
            if(!bStopRequest.get()){
                log.d("cancel controller. reason=%s", why);
            }
            bStopRequest.set(true);
            notifyEx();
            session_client.cancel();
        }

        /**
         * Returns ms until spec.offtimer_epoch, or 0 when stopping; an elapsed timer cancels with
         * Offtimer_Elapsed. Long.MAX_VALUE means no timer and is not logged. An epoch 90000 ms
         * ahead returns 90000.
         */
        long getOffTimerRemain() {
            if (bStopRequest.get()) {
                return 0;
            }
            final long val = spec.offtimer_epoch - System.currentTimeMillis();
            if (val <= 0) {
                log.i("offtimer elapsed.");
                cancel(PlayStopReason.Offtimer_Elapsed);
                return 0;
            }
            if(spec.offtimer_epoch!=Long.MAX_VALUE){
                log.d("getOffTimerRemain: off_timer=%s,remain=%s",
                        SolvolorTime.formatTime24(spec.offtimer_epoch),SolvolorTime.formatTimeDuration2(val));
            }
            return val;
        }

        /**
         * Called once before the session loop; an exception or false result from the callback ends
         * the run with StreamListError.
         */
        boolean load_stream_list() {
            try {
                creator_env.bCancelled = bStopRequest;
                creator_env.client = session_client;
                creator_env.spec = spec;
                creator_env.worker = this;
                creator_env.cache_dir = context().getDir("cache-PlaylistCreator", Context.MODE_PRIVATE);
                log.d("call loadStreamList");
                if (callback.loadStreamList(creator_env)) {
                    return true;
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            SessionState s = session_state.get();
            log.d("load_stream_list failed. last state=%s %s", s.name(), app_meta.getText(s.getStringId(context())));

            controller.cancel(PlayStopReason.StreamListError);
            return false;
        }

        /**
         * On success the chosen stream and playlist URL are copied out for PlayListThread and
         * parse_playlist. On failure playback is cancelled only if the environment set a stop
         * reason; otherwise run retries.
         */
        boolean session_start() {
            session_state.set(SessionState.Init);
            try {
                creator_env.bCancelled = bStopRequest;
                creator_env.client = session_client;
                creator_env.client.bDisableKeepAlive = true;
                creator_env.spec = spec;
                creator_env.worker = this;
                creator_env.cache_dir = context().getDir("cache-PlaylistCreator", Context.MODE_PRIVATE);
                log.d("call createPlayList");
                if (callback.createPlayList(creator_env)) {
                    stream = creator_env.stream_selected;
                    _playlist_url = creator_env.playlist_url;
                    return true;
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            SessionState s = session_state.get();
            log.d("createPlayList failed. last state=%s %s", s.name(), app_meta.getText(s.getStringId(context())));

            if (creator_env.stop_reason != PlayStopReason.NoError) {
                controller.cancel(creator_env.stop_reason);
            }
            return false;
        }

        @Override
        public void run() {
            try {
                log.d("controller start..");
                callback.onControllerStart(spec);
                start_cmtracking_hash_map.clear();

                // Both threads are created per Controller and run until bStopRequest, across every
                // session that follows.
                decode_thread = new DecodeThread(true);
                audio_thread = new AudioThread(true);
                audio_thread.setPriority(Thread.MAX_PRIORITY);
                decode_thread.start();
                audio_thread.start();

                // Uptime at controller start; the session retry limit below counts from here, not
                // from the last failure.
                long ts = SystemClock.uptimeMillis();
                // 起動時の時間制限チェック
                if (isTimefreeLimitEnd(System.currentTimeMillis(),true,0)) {
                    controller.cancel(PlayStopReason.TimeShiftLimiter);
                }

                if (!bStopRequest.get()) {
                    load_stream_list();
                }

                // One iteration per session attempt; the loop ends on stop, an elapsed off-timer,
                // or retry expiry.
                for (; !bStopRequest.get(); ) {
                    long off_remain = getOffTimerRemain();
                    if (off_remain <= 0) {
                        break;
                    }
                    // LBエラー後のリトライ間隔は10秒
                    final long ntm = SystemClock.uptimeMillis();
                    // Within 10 s of an error the old playlist thread and loaders are joined and
                    // the rest of the 10 s is waited out: an error at uptime 100000 seen at 104000
                    // gives a 6000 ms wait, capped by the off-timer.
                    if (last_lb_error.get() + 10000 - ntm > 0) {
                        if (playlist_thread != null) {
                            playlist_thread.joinLoop(log, "playlist_thread");
                        }
                        loader_join();

                        off_remain = getOffTimerRemain();
                        final long ntm1 = SystemClock.uptimeMillis();
                        final long held_duration = 10000 - (ntm1 - last_lb_error.get());
                        if (held_duration > 0) {
                            // エラー中はリトライを遅延
                            waitEx(Math.min(off_remain, held_duration));
                            continue;
                        }
                    }
                    if (session_start()) {
                        // One indicator is shared by this session's loaders and its playlist
                        // thread, so a loader's 4xx makes the playlist thread end the session.
                        LBErrorIndicator err = new LBErrorIndicator();
                        bSessionOpen.set(true);
                        bInitialLoading.set(true);
                        synchronized (loader_lock) {
                            // A new session starts with an empty loader queue and dedupe map, so
                            // the new playlist's chunks are all considered again.
                            loader_queue.clear();
                            url_map.clear();
                        }
                        loader_start(err);
                        (playlist_thread = new PlayListThread(this, err)).start();

                        // Polls at least once per second: an ended playlist thread closes the
                        // session, seeks are applied, and the off-timer is checked.
                        for (; !bStopRequest.get(); ) {
                            if (playlist_thread.time_cancelled.get() > 0) {
                                // プレイリスト取得エラーで終了
                                if (!bStopRequest.get()) {
                                    callback.onPlaylistError();
                                }
                                break;
                            }
                            seekIfRequired();
                            final long remain = getOffTimerRemain();
                            if (remain <= 0) {
                                break;
                            }
                            callback.onIdle();
                            waitEx(Math.min(remain, 1000));
                        }
                        log.d("(close session");
                        bSessionOpen.set(false);
                        // Decode and audio threads keep running and play what is buffered; the
                        // next outer iteration opens a new session.
                        synchronized (loader_lock) {
                            playlist_thread.cancel();
                            loader_cancel();
                        }
                        log.d(")close session");
                    } else {
                        if (bStopRequest.get()) {
                            break;
                        }
                        // Retries every 8 s on external power or 3 s otherwise, and gives up after
                        // 30 or 10 minutes since the controller started: on battery, 600001 ms
                        // elapsed cancels with SessionErrorRetryExpire.
                        final boolean bPowerStatus = callback.isPowerConnected();
                        final long dt = SystemClock.uptimeMillis() - ts;
                        final long retry_interval_ms = (bPowerStatus ? 8 : 3) * 1000;
                        if (dt > ((bPowerStatus ? 30 * 60 : 10 * 60) * 1000)) {
                            cancel(PlayStopReason.SessionErrorRetryExpire);
                            break;
                        }
                        callback.onSessionStartRetry(session_state.get(), session_error_detail.get());
                        callback.onIdle();
                        waitEx(Math.min(off_remain, retry_interval_ms));
                    }
                }
                // Threads are woken and joined before their queues are cleared, so the blocks go
                // back to the pools only after nothing else uses them.
                log.d("(cleanup");
                cancel(PlayStopReason.Unknown);
                audio_thread.cancel();
                decode_thread.cancel();
                audio_thread.joinLoop(log, "audio_thread");
                decode_thread.joinLoop(log, "decode_thread");
                audio_thread.clearQueue();
                decode_thread.clearQueue();
                log.d(")cleanup");
            } catch (Throwable unused) {
                unused.printStackTrace();
            } finally {
                // Runs on every exit, so the host always gets onControllerEnd with the recorded
                // reason, and any focus pause is dropped.
                callback.onControllerEnd(spec,stop_reason.get());
                af_pause.set(false);
                af_pause_spec = null;
            }
        }

        /**
         * Only seekable chunk-list playback seeks. Under the lock, loaders are aborted, pending
         * AAC blocks are set aside for reuse, PCM is dropped, the seek stamp changes and the next
         * chunk index is found. Waking the playlist thread afterwards makes parse_playlist refill
         * right away instead of at its next 1 s tick.
         */
        void seekIfRequired() {
            if (!seek_required.compareAndSet(true, false)) {
                return;
            }
            if (!hasTSChunkList()) {
                return;
            }
            synchronized (loader_lock) {
                LBErrorIndicator err = new LBErrorIndicator();
                playlist_thread.setLBErrorIndicator(err);
                loader_abort(err);
                // デコード待ちのブロックを再利用用に退避
                decode_thread.clearQueueForSeek(aac_recycle_map);
                // play_threadのpcm_queueを除去
                audio_thread.clearQueue();
                long t = System.currentTimeMillis();
                ts_last_seek_changed.set(t);
                ts_chunk_next = findChunkPosition(spec.seek_time);

                creator_env.retry_seek_time = 0;
                if (ts_chunk_next >= 0 && ts_chunk_next < ts_chunk_list.size()) {
                    long time = ts_chunk_list.get(ts_chunk_next).time;
                    log.d("seekIfRequired %s", SolvolorTime.formatTSTimeSpec(time));
                    callback.onProgress(t,time);
                }
            }
            playlist_thread.notifyEx();
        }

        /**
         * Does nothing unless spec.isTimeShift(), and asks the callback only while the limit is
         * still -1.
         */
        void setTimefreeLimitStart(){
            log.d("setTimefreeLimitStart isTimeShift=%s",spec.isTimeShift());
            if(!spec.isTimeShift()){
                return;
            }
            if(timefree_limit_end.get()==-1){
                this.timefree_limit_end.set(callback.setTimeFreeLimitListenStart(spec));
            }
        }

        /**
         * Returns true when a positive limit has been reached. With bHeavy the limit is reread
         * from the callback. If the tracked program covers chunkTime and matches spec, the limit
         * is refreshed; if its bounds differ, they are written into spec and the limit restarts.
         */
        boolean isTimefreeLimitEnd(long tNow, boolean bHeavy,long chunkTime) {
            if(!spec.isTimeShift()){
                return false;
            }
            log.d("isTimefreeLimitEnd bHeavy=%s,tle=%s",bHeavy,timefree_limit_end.get());

            if (bHeavy) {
                this.timefree_limit_end.set(callback.getTimeFreeLimitEnd(spec));
            }
            // 番組情報を取得してspecの変更を確認する
            SolvolorProgram.Item entry = callback.getProgramTracker().getTrackedProgram();
            if(entry==null){
                log.d("番組情報がない");
            }else{
                if(entry.station_id==null|| !entry.station_id.equals(spec.station.id)){
                    log.d("放送局が一致しない");
                }else if(entry.time_start<=chunkTime && chunkTime<entry.time_end){
                    if(entry.time_start==spec.program_start&&entry.time_end==spec.program_end){
                        // 何も変化がない
                        log.d("番組情報に変化はない");
                        timefree_limit_end.set(callback.updateTimeFreeLimitEnd(tNow,spec));
                    }else{
                        log.d("番組情報が変化した");
                        // 再取得
                        spec.program_start=entry.time_start;
                        spec.program_end = entry.time_end;
                        this.timefree_limit_end.set(callback.setTimeFreeLimitListenStart(spec));
                    }
                }else{
                    // チャンクの時刻が一致しない
                    log.d("番組時刻とストリームが一致しない");
                }
            }

            long tle = timefree_limit_end.get();
            boolean ret = (tle>0&&tNow>=tle);
            log.d("isTimefreeLimitEnd result=%s tle=%s",ret,tle);
            if (ret) {
                this.timefree_limit_end.set(callback.updateTimeFreeLimitEnd(tNow,spec));
            }

            return ret;
        }

        public void setStopper(long stop_at) {
            this.stop_at = stop_at;
        }
    }

    /**
     * Owns the AudioTrack: waits for enough buffer, writes PCM blocks, raises progress, stop and
     * CM events, and recreates the track whenever the write phase ends without a stop.
     */
    class AudioThread extends WorkerBase {
        final LinkedBlockingQueue<PCMBlock> queue = new LinkedBlockingQueue<>();
        /**
         * Guards the audio field between volume changes from other threads and track creation or
         * release here.
         */
        final Date lock = new Date();
        final AtomicInteger queue_duration = new AtomicInteger(0);
        volatile AudioTrack audio;
        /**
         * CM data waiting for its marker; entries are added in write order and removed one per
         * marker callback.
         */
        private final LinkedBlockingQueue<CMTrackingData> cmQueue = new LinkedBlockingQueue<>();

        final AudioTrack.OnPlaybackPositionUpdateListener position_listener
                = new AudioTrack.OnPlaybackPositionUpdateListener() {

            @Override
            public void onPeriodicNotification(AudioTrack track) {
                notifyEx();
            }

            @Override
            public void onMarkerReached(AudioTrack track) {
                CMTrackingData data = cmQueue.poll();
                callback.onStartCM(data);
            }
        };
        final boolean enableAacPlus;

        public AudioThread(boolean aacPlus) {
            enableAacPlus = aacPlus;
        }

        @Override
        public void cancel() {
            interrupt();
            notifyEx();
        }

        /**
         * Maps focus_volume linearly onto the track's range: with range 0..1, a focus volume of
         * 0.5 sets 0.5. Returns true when no track exists, so a change before creation is not an
         * error; a new track applies the level when created.
         */
        boolean setAudioTrackVolume() {
            synchronized (lock) {
                if (audio == null) {
                    return true;
                }
                final float vol_fraction = focus_volume * 1 * stream_vol_width + stream_vol_min;
                return audio.setStereoVolume(vol_fraction, vol_fraction) == AudioTrack.SUCCESS;
            }
        }

        public void clearQueue() {
            synchronized (loader_lock) {
                for (; ; ) {
                    PCMBlock item = queue.poll();
                    if (item == null) {
                        break;
                    }
                    try {
                        pcm_pool.put(item);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                queue_duration.set(0);
            }
        }

        @Override
        public void run() {
            try {
                long last_underrun=0;
                // Samples are interleaved stereo shorts, so one second is sampleRate * 2 shorts or
                // sampleRate * 4 bytes.
                final int sampleRate = enableAacPlus ? sample_rate : 24000;
                bringup:
                for (; !controller.bStopRequest.get(); ) {
                    /*--------------------------------------
                     * AudioTrack初期化
                     *--------------------------------------*/
                    final int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                    // One second of stereo 16-bit audio rounded up to a whole multiple of the
                    // minimum buffer: at 48000 Hz that is 192000 bytes, and a 10000-byte minimum
                    // gives 200000.
                    final int bufferSize_1sec = ((sampleRate * 4/*stereo 16bit*/) + minBufferSize - 1) / minBufferSize * minBufferSize;
                    log.d("(audio buffer check. min=%d,1sec=%d", minBufferSize, bufferSize_1sec);
                    synchronized (lock) {
                        audio = null;
                        int bufferSize = bufferSize_1sec;
                        // Starting at one second, the first branch below cannot apply, so each
                        // failure shrinks the buffer by one minimum size: 200000, 190000 and so on
                        // down to 10000, after which playback stops with Error_Audio_Output.
                        for (; ; ) {
                            try {
                                log.d("(create AudioTrack. buffer=%d", bufferSize);
                                audio = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                                        bufferSize,
                                        AudioTrack.MODE_STREAM);
                                audio.setPlaybackPositionUpdateListener(position_listener);
                                audio.setPositionNotificationPeriod(sampleRate / 2); //500ms毎にonPeriodicNotificationが呼ばれる
                                audio.play();
                                setAudioTrackVolume(); /*-----音量設定-----*/
                                log.d(")create AudioTrack. buffer=%d", bufferSize);
                                break;
                            } catch (Throwable e) {
                                if (audio != null) {
                                    audio.release();
                                    audio = null;
                                }
                                // 獲得に失敗する場合はバッファを縮めて再試行
                                if (bufferSize >= bufferSize_1sec * 2) {
                                    bufferSize -= bufferSize_1sec; // 1.0sec単位
                                } else if (bufferSize >= minBufferSize * 2) {
                                    bufferSize -= minBufferSize;
                                } else {
                                    e.printStackTrace();
                                    controller.cancel(PlayStopReason.Error_Audio_Output);
                                    return;
                                }
                            }
                        }
                    }

                    try {
                        // FIFOにバッファがたまるまで待つ
                        for (; ; ) {
                            int pcm_dur = queue_duration.get();
                            int aac_dur = decode_thread.queue_duration.get();

                            if (pcm_dur >= block_duration && pcm_dur + aac_dur >= block_duration * 2) {
                                break;
                            }
                            if (ts_chunk_list != null && ts_chunk_list.size() <= 2) {
                                break;
                            }
                            if (controller.bStopRequest.get()) {
                                break;
                            }

                            callback.onBufferChanged(pcm_dur + aac_dur);

                            final long ntm = System.currentTimeMillis();
                            if (controller.bSessionOpen.get() && (ntm - last_underrun) >= 5000) {
                                // 接続中で頻繁でなければアンダーランを警告
                                last_underrun = ntm;
                                callback.onBufferUnderrun();
                            }

                            waitEx(2000); // 2秒ごとにチェック
                        }
                        // Playback begins now, so the underrun timer restarts and the first empty
                        // poll does not warn at once.
                        last_underrun = System.currentTimeMillis();

                        /*--------------------------------------
                         * stream write
                         *--------------------------------------*/
                        int offset = 0;
                        // offset counts shorts already written from block.
                        PCMBlock block = null;
                        long last_seek = 0;
                        for (; ; ) {
                            // A stop leaves the outer bring-up loop too, after returning any held
                            // block to the pool.
                            if (controller.bStopRequest.get()) {
                                if (block != null) {
                                    try {
                                        pcm_pool.put(block);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                                break bringup;
                            }
                            if (block != null && offset >= block.data_used) {
                                try {
                                    pcm_pool.put(block);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                block = null;
                                offset = 0;
                            }


                            if (block == null) {
                                long ntm = System.currentTimeMillis();
                                // The seek stamp is read with the poll, so a block taken before a
                                // seek can be recognised below.
                                synchronized (loader_lock) {
                                    last_seek = ts_last_seek_changed.get();
                                    int pcm_dur = queue_duration.get();
                                    int aac_dur = decode_thread.queue_duration.get();
                                    callback.onBufferChanged(pcm_dur + aac_dur);
                                    block = queue.poll();
                                    if (block != null) {
                                        queue_duration.addAndGet(-block.ut.duration_ms);
                                    }
                                }
                                // With no block: a focus pause just waits; with a session open, an
                                // unfinished list warns every 3 s, while a finished list that
                                // stays empty for 5 s reports the program end and stops with
                                // PlayListFinished.
                                if (block == null) {
                                    if (af_pause.get()) {
                                        log.d("waiting af_pause(1)");
                                    } else if (controller.bSessionOpen.get()) {
                                        long dt = ntm - last_underrun;
                                        if (dt >= 3000 && !isChunkListComplete()) {
                                            last_underrun = ntm;
                                            callback.onBufferUnderrun();
                                            log.d("underrun. queue: loader=" + loader_queue.size()
                                                    + ",decode=" + decode_thread.queue.size()
                                                    + ",play=" + audio_thread.queue.size()
                                                    + ",pool=" + item_pool.size());
                                        } else if (dt >= 5000 && isChunkListComplete() && !af_pause.get()) {
                                            // リストが完結しているのにblockが存在しなければ終了
                                            callback.onProgress(ntm,spec.program_end-1);
                                            controller.cancel(PlayStopReason.PlayListFinished);
                                            break bringup;
                                        }
                                    }
                                    waitEx(2000);// 2.0秒
                                    continue;
                                }
                                last_underrun = ntm;

                                // While paused the block is held unchecked, and the write loop
                                // below writes nothing until the pause clears.
                                if (af_pause.get()) {
                                    log.d("waiting af_pause(2)");
                                } else {
                                    final long time = block.ut.time;
                                    if ((controller.stop_at > 0 && time >= controller.stop_at) && !af_pause.get()) {
                                        controller.stop_at = 0;
                                        controller.cancel(PlayStopReason.Stopper);
                                        break bringup;
                                    }
                                    // TS再生で番組の終端に達した場合に自動終了
                                    if( spec.isTimeShift() && time>= spec.program_end && !af_pause.get()){
                                        // 終端のタイムスタンプをセット
                                        callback.onProgress(ntm,spec.program_end-1);
                                        controller.cancel(PlayStopReason.PlayListFinished);
                                        break bringup;
                                    }

                                    if(controller.isTimefreeLimitEnd(ntm,false,time)) {
                                        controller.cancel(PlayStopReason.TimeShiftLimiter);
                                        break bringup;
                                    }

                                    // Progress and the resume positions are updated only if no
                                    // seek happened since the block was taken.
                                    if (last_seek == ts_last_seek_changed.get()) {
                                        af_pause_seek_time.set(time);
                                        controller.creator_env.retry_seek_time = time;
                                        callback.onProgress(ntm,block.ut.time);
                                    }

                                    if (!enableAacPlus) {
                                        short vmax = Short.MIN_VALUE;
                                        short vmin = Short.MAX_VALUE;
                                        for (int i = 0, d = block.data_used; i < d; ++i) {
                                            final short v = block.data[i];
                                            if (v < vmin) {
                                                vmin = v;
                                            }
                                            if (v > vmax) {
                                                vmax = v;
                                            }
                                        }
                                        log.e("poll pcm block: data_used=%d,sample min=%d,max=%d", block.data_used, vmin, vmax);
                                    }
                                }
                            }

                            String cm_url = "";
                            // Writes at most sampleRate / 2 shorts per call, which at 48000 Hz is
                            // 24000 shorts or 250 ms of stereo audio; a seek discards the rest of
                            // the block.
                            while (!controller.bStopRequest.get()) {
                                if (last_seek != ts_last_seek_changed.get()) {
                                    offset = block.data_used;
                                    break;
                                }
                                if (offset >= block.data_used) {
                                    break;
                                }
                                if (af_pause.get()) {
                                    break;
                                }
                                int l = block.data_used - offset;
                                if (l > sampleRate / 2) {
                                    l = sampleRate / 2;
                                }

                                int res = audio.write(block.data, offset, l);
                                // On the first write of a chunk with CM data, that data is queued
                                // for onMarkerReached and removed from the map so it fires once;
                                // cm_url keeps later writes of the same block from repeating it.
                                synchronized (loader_lock) {
                                    if (!cm_url.equals(block.ut.url) && start_cmtracking_hash_map.containsKey(block.ut.url_map_key)) {
                                        // CMの開始位置にマーカーを設定し、onMarkerReachedで通知する
                                        cm_url = block.ut.url;
                                        cmQueue.put(start_cmtracking_hash_map.get(block.ut.url_map_key));
                                        start_cmtracking_hash_map.remove(block.ut.url_map_key);
                                        audio.setNotificationMarkerPosition(offset + 1);
                                    }
                                }
                                // A hard write error leaves the inner loop; the outer loop then
                                // starts over with the same block and offset.
                                if (res == AudioTrack.ERROR_INVALID_OPERATION || res == AudioTrack.ERROR_BAD_VALUE) {
                                    log.e("AudioTrack.write failed. error=%s,data count=%s,offset=%s,size=%s",
                                            res, block.data.length, offset, block.data_used);
                                    break;
                                } else if (res <= 0) {
                                    waitEx(500);
                                    continue;
                                }
                                offset += res;
                                // 書き込んだ量(stereo 16bitのサンプル数)の再生時間
                                final int dur_ms1 = res * 1000 / (sampleRate * 2);
                                if (dur_ms1 > 100) {
                                    waitEx(dur_ms1 - 100);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        synchronized (lock) {
                            if (controller.bStopRequest.get()) {
                                // Unplayed audio is flushed only when stopping; the track is
                                // always stopped and released, so the next bring-up pass creates a
                                // fresh one.
                                audio.flush();
                            }
                            audio.stop();
                            audio.release();
                            audio = null;
                        }
                    }
                }

            } catch (Throwable unused) {
                unused.printStackTrace();
            }
        }
    }

    /**
     * Called by setPlaySpec after the old controller has stopped and before the new one starts, so
     * no thread is using the playlist state it clears.
     */
    void reset_buffer() {
        stop_reason.set(PlayStopReason.NoError);
        _playlist_url = null;
        loader_queue.clear();
        url_map.clear();
        ts_chunk_list = null;
        ts_stream_start_time = 0;
        ts_stream_end_time = 0;
        ts_is_continuous = false;
        ts_has_end = false;
        aac_recycle_map.clear();
    }

    /**
     * (spec.buffer_duration + 10) * 1000 / 5000 + 2 is at least 4 for any buffer_duration of 0 or
     * more, so ofs_limit is then 4 and a position is kept at least 4 chunks from the end: size 100
     * and pos 98 give 96. The result never goes below 0.
     */
    private int clipChunkPosition(int ts_chunk_list_size, int pos) {
        final int id = (spec.buffer_duration + 10) * 1000 / block_duration + 2;

        // リストの末端に近すぎる位置は手前に戻す
        final int ofs_limit = (id <= 4 ? id : 4);
        // findChunkPosition passes pos equal to size for times past the end, which always lands
        // here.
        if (pos + ofs_limit > ts_chunk_list_size) {
            pos = Math.max(0, ts_chunk_list_size - ofs_limit);
        }
        return pos;
    }

    /**
     * Binary search for the chunk whose [time, time + duration) holds tm. Times before the list
     * give 0; times at or after the end, or in a gap between chunks, give the clipped end. With
     * 100 five-second chunks, tm 12 s after the first gives 2.
     */
    private int findChunkPosition(long tm) {
        synchronized (loader_lock) {
            if (ts_chunk_list == null) {
                return 0;
            }

            int pos0 = 0;
            int pos1 = ts_chunk_list.size();
            if (pos1 == 0) {
                return 0;
            }
            if (tm <= ts_stream_start_time) {
                return pos0;
            }
            if (tm >= ts_stream_end_time) {
                return clipChunkPosition(pos1, pos1);
            }
            while (pos1 - pos0 >= 1) {
                int pos = (pos0 + pos1) / 2;
                URLWithTime ut = ts_chunk_list.get(pos);

                if (tm >= ut.time && tm < ut.time + ut.duration_ms) {
                    return clipChunkPosition(ts_chunk_list.size(), pos);
                } else if (tm > ut.time) {
                    pos0 = pos + 1;
                } else {
                    pos1 = pos;
                }
            }
            // 見つからなかった場合はlistの最後に再設定する。
            return clipChunkPosition(ts_chunk_list.size(), ts_chunk_list.size());
        }
    }

    private boolean isChunkListComplete() {
        synchronized (loader_lock) {
            // Complete when every chunk of the list has been queued, or when a continuous list has
            // shown ENDLIST.
            return (ts_chunk_list != null && ts_chunk_next >= ts_chunk_list.size())
                    || (ts_is_continuous && ts_has_end);
        }
    }

    private boolean hasTSChunkList() {
        synchronized (loader_lock) {
            return ts_chunk_list != null;
        }
    }

    /**
     * Has two phases under one lock: parse res into entries while neither a chunk list nor an end
     * exists, then queue chunks either from the fresh entries (live) or from ts_chunk_list
     * starting at ts_chunk_next. PlayListThread passes null res once a chunk list exists, which
     * skips the parse phase.
     */
    boolean parse_playlist(byte[] res, long ntm) {
        final long time_now = System.currentTimeMillis();
        ArrayList<URLWithTime> new_list = new ArrayList<>();
        synchronized (loader_lock) {
            // Once a chunk list exists or a continuous list has ended, the body is not parsed
            // again.
            boolean bHasList = ts_chunk_list != null || ts_has_end;
            if (!bHasList) {
                // Splitting on runs of CR and LF drops blank lines, and each line is trimmed
                // before matching.
                final String[] lines = TextUtil.decodeUTF8(res).split("[\\r\\n]+");
                // #EXTINF:5.000,
                int dur_ms = block_duration;
                // Holds the most recent PROGRAM-DATE-TIME in epoch ms; it is not advanced per
                // chunk, so chunks without a time in their URL all take this value.
                long ut = 0;
                String lb_uid = null;
                // True for chunks inside a CM section, which opens at the first DISCONTINUITY
                // after an AD-ID and closes at the next DISCONTINUITY.
                boolean is_cts = false;
                boolean ad_id_found = false;
                boolean bEndList = false;
                // Collects tags until a chunk line inside a CM section takes ownership of it.
                CMTrackingData cmtr = null;
                for (String line0 : lines) {
                    String line = line0.trim();
                    if (line.isEmpty()) {
                        continue;
                    }
                    final char c0 = line.charAt(0);
                    if (c0 == '#') {
                        // Lines after ENDLIST are ignored.
                        Matcher m = reENDLIST.matcher(line);
                        if (m.find()) {
                            // ENDLISTは終了印として処理
                            bEndList = true;
                            break;
                        }
                        m = reEXTDATETIME.matcher(line);
                        if (m.find()) {
                            ut = SolvolorTime.parseDateTime(
                                    TextUtil.parse_int(m.group(1), 0),
                                    TextUtil.parse_int(m.group(2), 0),
                                    TextUtil.parse_int(m.group(3), 0),
                                    TextUtil.parse_int(m.group(4), 0),
                                    TextUtil.parse_int(m.group(5), 0),
                                    TextUtil.parse_int(m.group(6), 0),
                                    TextUtil.parse_int(m.group(7), 0));
                            continue;
                        }

                        m = reEXTINF.matcher(line);
                        if (m.find()) {
                            // 間隔
                            dur_ms = (int) ((Float.parseFloat(m.group(1)) * 1000) + 0.5f);
                            continue;
                        }

                        m = reEXT_X_IMPRESSION.matcher(line);
                        if (m.find()) {
                            // Any tracking tag creates the holder lazily, so tags may come in any
                            // order before the chunk.
                            if (cmtr == null) {
                                cmtr = new CMTrackingData();
                            }
                            cmtr.addImpressionUrl(m.group(1));

                            continue;
                        }
                        m = reEXT_X_COMPANION_IMG_TRACKING.matcher(line);
                        if (m.find()) {
                            if (cmtr == null) {
                                cmtr = new CMTrackingData();
                            }
                            if (cmtr.getCompanionBannerData() == null) {
                                cmtr.setCompanionBannerData(new CompanionBannerData());
                            }
                            cmtr.getCompanionBannerData().imgTrackingUrls.add(m.group(1));

                            continue;
                        }
                        m = reEXT_X_COMPANION_IMG_PATH.matcher(line);
                        if (m.find()) {
                            if (cmtr == null) {
                                cmtr = new CMTrackingData();
                            }
                            if (cmtr.getCompanionBannerData() == null) {
                                cmtr.setCompanionBannerData(new CompanionBannerData());
                            }
                            cmtr.getCompanionBannerData().imgUrl = m.group(1);

                            continue;
                        }
                        m = reEXT_X_COMPANION_LINK.matcher(line);
                        if (m.find()) {
                            if (cmtr == null) {
                                cmtr = new CMTrackingData();
                            }
                            if (cmtr.getCompanionBannerData() == null) {
                                cmtr.setCompanionBannerData(new CompanionBannerData());
                            }
                            cmtr.getCompanionBannerData().imgLinkUrl = m.group(1);

                            continue;
                        }
                        m = reEXT_X_TRACKING_EVENT_START.matcher(line);
                        if (m.find()) {
                            if (cmtr == null) {
                                cmtr = new CMTrackingData();
                            }
                            cmtr.addEventStartUrls(m.group(1));

                            continue;
                        }
                        m = reEXT_X_TRACKING_EVENT_FQ.matcher(line);
                        if (m.find()) {
                            if (cmtr == null) {
                                cmtr = new CMTrackingData();
                            }
                            cmtr.addEventFQUrls(m.group(1));

                            continue;
                        }
                        m = reEXT_X_TRACKING_EVENT_MP.matcher(line);
                        if (m.find()) {
                            if (cmtr == null) {
                                cmtr = new CMTrackingData();
                            }
                            cmtr.addEventMPUrls(m.group(1));

                            continue;
                        }
                        m = reEXT_X_TRACKING_EVENT_TQ.matcher(line);
                        if (m.find()) {
                            if (cmtr == null) {
                                cmtr = new CMTrackingData();
                            }
                            cmtr.addEventTQUrls(m.group(1));

                            continue;
                        }
                        m = reEXT_X_TRACKING_EVENT_END.matcher(line);
                        if (m.find()) {
                            if (cmtr == null) {
                                cmtr = new CMTrackingData();
                            }
                            cmtr.addEventEndUrls(m.group(1));

                            continue;
                        }
                        m = reEXT_X_AD_ID.matcher(line);
                        if (m.find()) {
                            // An AD-ID always starts a new holder, so tags collected before it are
                            // discarded and later tags attach to this ad.
                            cmtr = new CMTrackingData();
                            lb_uid = m.group(1);
                            cmtr.setAdId(lb_uid);
                            ad_id_found = true;
                            continue;
                        }
                        m = reEXT_X_DURATION.matcher(line);
                        if (m.find()) {
                            if (cmtr == null) {
                                cmtr = new CMTrackingData();
                            }
                            cmtr.setDuration((int) (Float.parseFloat(m.group(1)) * 1000));
                            continue;
                        }

                        m = reEXT_X_DISCONTINUITY.matcher(line);
                        if (m.find()) {
                            // 広告IDの後の区切りからCM区間
                            if (ad_id_found) {
                                is_cts = true;
                                ad_id_found = false;
                            } else {
                                lb_uid = null;
                                is_cts = false;
                            }
                            continue;
                        }
                    } else {
                        // Any non-comment line is a chunk URI and becomes one entry with the
                        // current duration.
                        URLWithTime new_ut = new URLWithTime();
                        new_ut.duration_ms = dur_ms;
                        boolean b1;
                        Matcher m1 = reChunkTime.matcher(line);
                        // Time comes from the URL when reChunkTime or reFillerTime matches, at
                        // whole-second precision; otherwise the last PROGRAM-DATE-TIME is used.
                        if (b1 = m1.find()) {
                        } else {
                            m1 = reFillerTime.matcher(line);
                            b1 = m1.find();
                        }
                        if (b1) {
                            new_ut.time = SolvolorTime.parseDateTime(
                                    TextUtil.parse_int(m1.group(1), 0),
                                    TextUtil.parse_int(m1.group(2), 0),
                                    TextUtil.parse_int(m1.group(3), 0),
                                    TextUtil.parse_int(m1.group(4), 0),
                                    TextUtil.parse_int(m1.group(5), 0),
                                    TextUtil.parse_int(m1.group(6), 0),
                                    0);
                        } else {
                            new_ut.time = ut;
                        }

                        // 相対パスから絶対パスを復元
                        if (stream != null) {
                            // Relative lines are resolved against the stream's media path when a
                            // stream is selected, otherwise against the playlist URL.
                            new_ut.url = StreamSource.resolveUrl(stream.media_url_path, _playlist_url, line);
                        } else {
                            new_ut.url = StreamSource.resolveUrl(_playlist_url, _playlist_url, line);
                        }

                        // Dedupe key: the chunk time when the playlist carries PROGRAM-DATE-TIME,
                        // an MD5 of URL plus ad ID inside a CM section, otherwise the URL itself.
                        if (ut > 0) {
                            new_ut.url_map_key = String.valueOf(new_ut.time);
                        } else if (is_cts) {
                            new_ut.url_map_key = TextUtil.digestMD5(new_ut.url + (lb_uid != null ? lb_uid : ""));
                        } else {
                            new_ut.url_map_key = new_ut.url;
                        }

                        // Only the first chunk of a CM section gets the tracking data, which marks
                        // where the CM starts.
                        if (is_cts && cmtr != null) {
                            start_cmtracking_hash_map.put(new_ut.url_map_key, cmtr);
                            cmtr = null;
                        }

                        new_list.add(new_ut);
                    }
                }

                // 時刻情報がない場合は現在時刻から逆算する
                if (ut <= 0 && !spec.isTimeShift()) {
                    // Without any timestamp, live times are backdated so the last chunk ends now:
                    // three 5000 ms chunks get now-15000, now-10000 and now-5000. This overwrites
                    // URL-derived times too.
                    long t1 = time_now;
                    for (int i = new_list.size() - 1; i >= 0; --i) {
                        final URLWithTime new_ut = new_list.get(i);
                        t1 -= new_ut.duration_ms;
                        new_ut.time = t1;
                    }
                }

                // No ENDLIST marks the list continuous; ENDLIST on a continuous list records its
                // end; ENDLIST on the first list builds the seekable chunk list.
                if (!bEndList) {
                    // ENDLISTがなければ継続するリスト
                    ts_is_continuous = true;
                } else if (ts_is_continuous) {
                    ts_has_end = true;
                } else {
                    ts_chunk_list = new_list;
                    // Emptying new_list keeps the built list from also being processed as live
                    // entries below.
                    new_list = new ArrayList<>();
                    int n = ts_chunk_list.size();
                    if (n > 0) {
                        {
                            // Each duration except the last is recomputed from the next chunk's
                            // start: times T, T+4980 and T+10000 give 4980, 5020 and the last
                            // keeps its EXTINF value.
                            long t1=0;
                            for (int i = n-1; i >= 0; --i) {
                                final URLWithTime new_ut = ts_chunk_list.get(i);
                                if(t1>0){
                                    // チャンクの長さを次のチャンクの時刻から計算する
                                    new_ut.duration_ms = (int)(t1-new_ut.time);
                                }
                                t1 = new_ut.time;
                            }
                        }
                        ts_stream_start_time = ts_chunk_list.get(0).time;
                        {
                            URLWithTime l = ts_chunk_list.get(n - 1);
                            ts_stream_end_time = l.time + l.duration_ms;
                        }
                    }
                    // Building the list counts as a seek, so threads drop anything taken earlier,
                    // and queueing starts at the spec's seek time.
                    ts_last_seek_changed.set(System.currentTimeMillis());
                    ts_chunk_next = findChunkPosition(spec.seek_time);
                }
            }

            final int pipelen = pipeline_duration.get();
            // Buffer goal is buffer_duration seconds plus 10 s, never under 10 s: buffer_duration
            // 20 gives 30000 ms.
            int target = spec.buffer_duration * 1000 + 10 * 1000 /*sec*/;
            if (target < 10 * 1000 /*sec*/) {
                target = 10 * 1000 /*sec*/;
            }

            int pushed = 0, dur_sum = 0;
            if (ts_chunk_list == null) {
                // 継続するリスト（ライブ）の処理
                int sz = new_list.size();
                int items_duration = 0;
                for (URLWithTime t : new_list) {
                    items_duration += t.duration_ms;
                }
                // post_limit is the older part of the list beyond the goal; lb_limit drops more
                // when the pipeline already holds over 10 s. With 60000 ms listed, goal 30000 and
                // 18000 ms in the pipeline, post_limit is 30000 and lb_limit clip(30000, 59999,
                // 38000) = 38000.
                target = clip(0, items_duration, target);
                int post_limit = items_duration - target;
                int lb_limit = clip(post_limit, items_duration - 1, post_limit + pipelen - 10 * 1000);

                long duration_lb = 0;
                for (int i = 0; i < sz; i++) {
                    URLWithTime new_ut = new_list.get(i);
                    // Entries already known are not queued again but still count toward
                    // duration_lb, so the limits always measure from the list's start.
                    if (!url_map.containsKey(new_ut.url_map_key)) {
                        if (duration_lb + new_ut.duration_ms <= post_limit) {
                            log.e("drop by over buffering. pos=%s(%dms),dur=%d,playlist_dur=%d",
                                    sdf1.format(new Date(new_ut.time)), new_ut.time - time_now, new_ut.duration_ms, items_duration);
                            // Dropped keys stay known for 10 minutes, queued ones for 5, long
                            // enough to outlast their appearance in refreshed playlists.
                            url_map.put(new_ut.url_map_key, ntm + 10 * 60 * 1000);
                        } else if (duration_lb + new_ut.duration_ms <= lb_limit) {
                            log.e("drop by pipeline full. pos=%s(%dms),dur=%d,playlist_dur=%d",
                                    sdf1.format(new Date(new_ut.time)), new_ut.time - time_now, new_ut.duration_ms, items_duration);
                            url_map.put(new_ut.url_map_key, ntm + 10 * 60 * 1000);
                        } else {
                            // A block is allocated only when the pool is empty; running out of
                            // memory ends queueing for this pass.
                            if (item_pool.size() == 0) {
                                try {
                                    item_pool.put(new MusicBlock());
                                } catch (OutOfMemoryError ex) {
                                    log.w("cannot allocate memory block: aac data");
                                    break;
                                } catch (InterruptedException ex) {
                                    log.w("cannot put memory block to queue: aac data");
                                    break;
                                }
                            }
                            url_map.put(new_ut.url_map_key, ntm + 5 * 60/*sec*/ * 1000);
                            MusicBlock item = item_pool.poll();
                            item.init(new_ut);
                            dur_sum += new_ut.duration_ms;
                            final long then = System.currentTimeMillis();
                            // Releasing finished head blocks first keeps loader_queue short before
                            // adding.
                            pull_loader_queue();
                            ++pushed;
                            log.d("%s(%dms) put to loader queue. dur=%d,playlist_dur=%d",
                                    sdf1.format(new Date(item.ut.time)), item.ut.time - time_now,
                                    new_ut.duration_ms, items_duration);
                            putQueue(loader_queue, item);
                            final long nms = System.currentTimeMillis() - then;
                            if (nms >= 500) {
                                log.w("too long loader_queue blocking." + nms);
                            }
                            // Wakes one idle loader; allowed because the caller holds loader_lock
                            // for the whole method.
                            loader_lock.notify();
                        }
                    }
                    duration_lb += new_ut.duration_ms;
                }
            } else {
                long dt = System.currentTimeMillis() - ts_last_seek_changed.get();
                // For 60 s after a seek the goal is capped at 25 s so playback restarts sooner.
                if (dt < 60 * 1000) {
                    // シーク直後60秒以内はバッファ目標を25秒までに制限する
                    log.d("buffer limited. delta=%s,before=%s", dt, target);
                    if (target > 25 * 1000) {
                        target = 25 * 1000;
                    }
                }
                final int lb_limit = target - pipelen;
                // Queues chunks until their sum passes goal minus pipeline: goal 30000 with 12000
                // buffered leaves 18000, so four 5000 ms chunks are queued.
                while (lb_limit - dur_sum > 0 && ts_chunk_next < ts_chunk_list.size()) {
                    URLWithTime new_ut = ts_chunk_list.get(ts_chunk_next++);
                    if (item_pool.size() == 0) {
                        try {
                            item_pool.put(new MusicBlock());
                        } catch (OutOfMemoryError ex) {
                            log.w("cannot allocate memory block: aac data");
                            break;
                        } catch (InterruptedException ex) {
                            log.w("cannot put memory block to queue: aac data");
                            break;
                        }
                    }
                    // シーク前に取得済みのブロックがあれば再利用する
                    MusicBlock item = aac_recycle_map.get(new_ut);
                    if (item == null) {
                        item = item_pool.poll();
                        item.init(new_ut);
                    }
                    ++pushed;
                    dur_sum += new_ut.duration_ms;
                    final long then = System.currentTimeMillis();
                    pull_loader_queue();
                    log.d("%s put to loader queue.", sdf1.format(new Date(item.ut.time)));
                    putQueue(loader_queue, item);
                    final long nms = System.currentTimeMillis() - then;
                    if (nms >= 500) {
                        log.w("too long loader_queue blocking." + nms);
                    }
                    loader_lock.notify();
                }
                aac_recycle_map.clear();
            }

            // url_mapから有効期限の切れたものを除去
            {
                // Keys are gathered first and removed afterwards, since removing from a HashMap
                // while iterating its entry set would throw ConcurrentModificationException.
                ArrayList<String> keys = new ArrayList<String>(url_map.size());
                for (final Map.Entry<String, Long> me : url_map.entrySet()) {
                    if (ntm >= me.getValue()) {
                        keys.add(me.getKey());
                    }
                }
                for (String url : keys) {
                    url_map.remove(url);
                }
            }

            // The usual refresh queues one or two chunks, so only other counts are logged.
            if (pushed != 1 && pushed != 2) {
                log.d("parse_playlist: push %d item. items_duration=%d,pipeline_duration=%d,buffer_limit=%d",
                        pushed, dur_sum, pipelen, target);
            }

            return true;
        }

    }

    public StreamEngine(final Context context, Handler h, SolvolorMeta app_meta, Callback callback) {
        refContext = new WeakReference<Context>(context);
        handler = h;
        this.app_meta = app_meta;
        this.callback = callback;
        {
            // Computed once; setAudioTrackVolume maps focus_volume onto min..min+width.
            stream_vol_min = AudioTrack.getMinVolume();
            stream_vol_width = AudioTrack.getMaxVolume() - AudioTrack.getMinVolume();
        }
    }

    private Context context() {
        return refContext.get();
    }

    public boolean isPlaying() {
        return controller != null && controller.isAlive();
    }

    /**
     * Blocks until the controller thread has finished, so the caller may reuse the shared state
     * afterwards.
     */
    public void stop(PlayStopReason why) {
        if (controller != null) {
            controller.cancel(why);
            controller.joinLoop(log, "Controller");
        }
    }

    /**
     * An in-place update is allowed only for a running live session whose station, buffer duration
     * and flags all match; when either spec has isTimeShift() true, the playlist must be rebuilt.
     */
    private boolean isUpdateAllowed(SolvolorPlaySpec newspec) {
        boolean ret;
        if (!isPlaying()) {
            log.d("isUpdateAllowed: not playing.");
            ret = false;
        } else if (!spec.station.equals(newspec.station)) {
            log.d("isUpdateAllowed: station not match.");
            ret = false;
        } else if (spec.buffer_duration != newspec.buffer_duration) {
            log.d("isUpdateAllowed: buffer_duration not match.");
            ret = false;
        } else if (!newspec.isTimeShift() && !spec.isTimeShift()) {
            if (newspec.flags != spec.flags) {
                log.d("isUpdateAllowed: flags not match.");
                ret = false;
            } else {
                log.d("isUpdateAllowed live or un-prepared ts mode 1");
                ret = true; // live or un-prepared ts mode
            }
        } else {
            log.d("isUpdateAllowed: ts mode 2 must re-create playlist.");
            ret = false; // must re-create playlist
        }
        return ret;
    }


    /**
     * Either swaps spec into the running session, requesting a seek when a chunk list exists, or
     * stops the old controller and starts a new one. The old one is stopped before reset_buffer so
     * no old thread touches the fields being cleared.
     */
    public void setPlaySpec(SolvolorPlaySpec spec) {
        if (spec == null) {
            return;
        }
        callback.invalidateStreamTime();
        if (isUpdateAllowed(spec)) {
            // 再生を継続
            log.i("setPlaySpec: update playing parameter.");

            boolean bNotifyConfigChanged = (this.spec.offtimer_epoch != spec.offtimer_epoch);
            this.spec = spec;
            if (hasTSChunkList()) {
                controller.seek_required.set(true);
                controller.notifyEx();
            }
            if (bNotifyConfigChanged) {
                callback.onConfigChanged(this.spec);
            }
            log.i("setPlaySpec: update playing parameter.");
            controller.notifyEx();
            // onControllerStart is repeated only when there is no off-timer or it is at least 3 s
            // away.
            if (spec.offtimer_epoch == Long.MAX_VALUE || spec.offtimer_epoch - System.currentTimeMillis() >= 3000) {
                callback.onControllerStart(spec);
            }
        } else {
            if (controller != null) {
                log.i("setPlaySpec: stop old playing..");
                stop(PlayStopReason.WillRestart);
            }
            log.i("setPlaySpec: start playing..");
            this.spec = spec;
            callback.resetBufferState(spec.buffer_duration * 1000);
            callback.resetDelay(this.spec);
            controller = new Controller();
            reset_buffer();
            controller.start();
        }
    }

    public void setStopper(long stopAt) {
        if (controller != null) {
            controller.setStopper(stopAt);
        }
    }

    /**
     * Volume is clamped to 0..1 and applied to the track. A pause starts only for isTimeShift
     * playback at volume 0 and records the last played block time as seek_time of the current spec
     * object itself; on resume, if allowed, that spec is replayed through setPlaySpec, which
     * restarts the session.
     */
    public void setAudioFocus(float volume, boolean bAllowResume) {
        volume = Math.max(0, Math.min(1, volume));
        if (volume != focus_volume) {
            focus_volume = volume;
            if (audio_thread != null) {
                audio_thread.setAudioTrackVolume();
            }
        }
        boolean af_pause_new = spec.isTimeShift() && volume == 0;
        final boolean paused = af_pause.getAndSet(af_pause_new);
        if (af_pause_new && !paused) {
            log.d("setAudioFocus: lost audio focus?");
            (af_pause_spec = spec).seek_time = af_pause_seek_time.get();
        } else if (!af_pause_new && paused) {
            log.d("setAudioFocus: resume audio focus? bAllowResume=%s", bAllowResume);
            if (bAllowResume && af_pause_spec != null) {
                // recreate playlist
                setPlaySpec(af_pause_spec);
            }
        }
    }

    class PlayListThread extends WorkerBase implements CancelChecker {
        /**
         * 0 while running, else the uptime of cancellation; Controller treats any positive value
         * as the end of the session.
         */
        final AtomicLong time_cancelled = new AtomicLong(0);
        final HTTPClient client = new HTTPClient(10000, 10, "playlist", new CancelChecker() {
            @Override
            public boolean isCancelled() {
                return time_cancelled.get() != 0;
            }
        });
        final Controller controller;
        final AtomicReference<LBErrorIndicator> lb_error_indicator;

        public PlayListThread(Controller ctrler, LBErrorIndicator err) {
            controller = ctrler;
            lb_error_indicator = new AtomicReference<LBErrorIndicator>(err);
        }

        @Override
        public boolean isCancelled() {
            return time_cancelled.get() != 0;
        }

        /**
         * Also wakes the controller, so its session loop notices the end without waiting out its
         * one-second poll.
         */
        @Override
        public void cancel() {
            synchronized (loader_lock) {
                time_cancelled.compareAndSet(0, SystemClock.uptimeMillis());
                client.cancel();
                notifyEx();
                controller.notifyEx(); // playlist error
            }
        }

        /**
         * Called on seek so failures from the aborted loaders, which keep the old indicator, no
         * longer end this session.
         */
        public void setLBErrorIndicator(LBErrorIndicator err) {
            lb_error_indicator.set(err);
        }

        @Override
        public void run() {
            client.setCookiePot(true);
            long prev_update = SystemClock.elapsedRealtime();
            long next_update = SystemClock.elapsedRealtime();
            while (time_cancelled.get() == 0) {
                final long ntm = SystemClock.elapsedRealtime();
                // With a chunk list nothing is fetched again; the thread tops up the loader queue
                // each second from ts_chunk_list.
                if (hasTSChunkList()) {
                    parse_playlist(null, ntm);
                    waitEx(1000);
                    prev_update = ntm;
                    continue;
                }
                if (lb_error_indicator.get().lb_error_detected.get()) {
                    log.e("seems aac loader failed to LB lots. restart session..");
                    break;
                }
                // Fetches every 5 s, measured from the end of the previous request.
                long w = next_update - ntm; // 5秒周期
                if (w > 0) {
                    waitEx(w);
                    continue;
                }

                try {
                    byte[] res = client.getHTTP(_playlist_url);
                    final long ntm1 = SystemClock.elapsedRealtime();
                    next_update = ntm1 + 5000;

                    // The first non-empty response starts the time-limit clock, once per
                    // Controller.
                    if (res != null && res.length > 0) controller.setTimefreeLimitStart(); //タイムシフト再生の上限時間開始

                    synchronized (loader_lock) {
                        if (time_cancelled.get() == 0) {
                            pull_loader_queue();
                            if (res != null && res.length > 0) {
                                if (!parse_playlist(res, ntm1)) {
                                    log.e("parse_playlist failed. retry now.");
                                    next_update = ntm1;
                                }
                                prev_update = ntm1;
                            } else {
                                // An empty body with status 200 still starts the error back-off.
                                if (res != null && client.rCode == 200) {
                                    last_lb_error.set(SystemClock.uptimeMillis());
                                }
                                // A count of queued blocks, not ms.
                                int items_duration = audio_thread.queue.size()
                                        + decode_thread.queue.size()
                                        + loader_queue.size();
                                log.d("playlist API error %d /queue length=%d", client.rCode, items_duration);
                                if (client.rCode >= 400 && client.rCode < 500) {
                                    last_lb_error.set(SystemClock.uptimeMillis());
                                    log.e("seems this is permanent error, restart session..");
                                    break;
                                } else if (items_duration > 0) {
                                    // キューにブロックがある。少なくとも数秒は再生が継続できる可能性
                                    // 10秒後にplaylistをリトライする
                                    log.e("cannot get playlist, but queue has data.retry..");
                                    prev_update = ntm1;
                                    next_update = ntm1 + 10 * 1000;
                                } else if (!callback.isNetworkConnected()) {
                                    // 180秒以内の再接続は許可。以後接続NGの場合は接続断とみなす。
                                    final long expire = prev_update + 180 * 1000
                                            - ntm1;
                                    if (expire <= 0) {
                                        log.e("missing network connection. restart session.");
                                        break;
                                    } else {
                                        callback.onPlaylistRetry(R.string.PlaylistRetry_MissingNetwork);
                                        log.e("missing network connection. retry. expire=%ds", expire / 1000);
                                        next_update = ntm1 + 10 * 1000;
                                        continue;
                                    }
                                } else {
                                    // 一時的なエラー
                                    // 5秒後に再トライ（next_update = 5秒後）
                                    callback.onPlaylistRetry(R.string.PlaylistRetry_TemporaryError);
                                    log.e("seems this is temporary error, retry..");
                                    continue;
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    log.e("updatePlaylist:" + e + ",msg=" + e.getMessage());
                    break;
                }
            }
            // Ending the thread for any reason cancels it, which wakes the controller to close the
            // session.
            cancel();
            log.i("chunk-list thread end");
        }
    }

    /**
     * Compressed chunk buffer reused through item_pool; state is volatile because loaders read it
     * while scanning and pull_loader_queue checks it, and the 32 KiB array grows when a chunk is
     * larger.
     */
    static class MusicBlock {
        public volatile int state;
        public URLWithTime ut;
        public byte[] data = new byte[32 * 1024];
        public int data_used = 0;

        public MusicBlock() {
            log.d("MusicBlock allocated!");
        }

        /**
         * Keeps the existing data array for reuse and resets only the state and chunk entry.
         */
        public void init(URLWithTime ut) {
            state = PENDING_LOAD;
            this.ut = ut;
        }
    }

    /**
     * Host hooks called directly from the engine's worker threads and the AudioTrack listener; the
     * time-limit methods return epoch ms limits, where a value of 0 or less never triggers the
     * limit.
     */
    public interface Callback {
        boolean createPlayList(PlaylistCreator.Env env);
        boolean loadStreamList(PlaylistCreator.Env env);
        void invalidateStreamTime();
        void resetBufferState(int buffer_limit);
        void onControllerStart(SolvolorPlaySpec spec);
        void onControllerEnd(SolvolorPlaySpec spec,PlayStopReason why);
        void onSessionStartRetry(SessionState session_state, String detail);
        void onBufferChanged(int buffer_duration);
        void onPlaylistRetry(int message_res_id);
        void onPlaylistError();
        void onConfigChanged(SolvolorPlaySpec spec);
        void resetDelay(SolvolorPlaySpec spec);
        boolean isPowerConnected();
        boolean isNetworkConnected();
        void onDecoderReset();
        void onIdle();
        void onProgress(long tNow,long tPlay);
        void onBufferUnderrun();
        void onStartCM(CMTrackingData data);

        long setTimeFreeLimitListenStart(SolvolorPlaySpec spec);
        long getTimeFreeLimitEnd(SolvolorPlaySpec spec);
        long updateTimeFreeLimitEnd(long tNow, SolvolorPlaySpec spec);
        ProgramTracker getProgramTracker();
    }
}
