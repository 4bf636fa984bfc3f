/*
 * Plays a segmented audio stream. A playlist of segment URLs is fetched and parsed, four loader
 * threads download the segments, one thread decodes the AAC data to PCM, and another writes it to
 * an AudioTrack. SessionController drives each session: it asks the callback to create the
 * playlist, starts the loaders and a PlaylistUpdater, ticks about once a second for seeks and the
 * off timer, and creates the playlist again after it closes or fails. Data moves as pooled
 * MusicBlock and PcmBlock objects through loaderQueue, the decoder's inputQueue and the audio
 * pcmQueue. The monitor lock guards the playlist fields, the block states and the hand-overs
 * between these queues. lastSeekTime works as a generation stamp, so the decode and audio threads
 * drop blocks taken before it changed; setPlaySpec must run before most other calls, since they
 * read playSpec.
 */
package app.beacon;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.SystemClock;

import app.obnotor.ApiEndpoints;
import app.obnotor.GuideParser;
import app.obnotor.PlaySpec;
import app.obnotor.PlayStopReason;
import app.obnotor.ProgramTime;
import app.obnotor.ResourceIds;
import app.obnotor.SessionState;
import app.obnotor.TetBannerInfo;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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

import jp.solvolor.LibService.AACDecoder;
import jp.solvolor.LibUtil.CancelChecker;

import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.StreamReader;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.LibUtil.WorkerThread;

/**
 * Holds the state of one player: the current PlaySpec, the parsed playlist and the worker threads
 * of the running session. The block pools and the refusal timestamp are static, so every instance
 * in the process shares them.
 */
public class StreamEngine {

    /**
     * Hooks into the host app. createPlaylist and loadStreamList run on the controller thread and
     * report success as a boolean. The other methods report state, position, buffer level and
     * errors, or supply program and time-shift limits.
     */
    public interface EngineCallback {
        boolean createPlaylist(PlaylistCreator.PlaylistState state);
        boolean loadStreamList(PlaylistCreator.PlaylistState state);
        void    onSessionOpen(PlaySpec spec);
        void    onStartPlaying(PlaySpec spec);
        void    onPlaylistClosed();
        void    onSessionError(SessionState error, String detail);
        void    onRetryReason(int resId);
        boolean isRetryExtended();
        void    onSessionEnd(PlaySpec spec, PlayStopReason reason);
        void    onSeek(long from, long to);
        void    onSetPlaySpec();
        void    onSegmentMarker(TrackingInfo t);
        void    onBufferLevel(int durationMs);
        void    onOffTimerChanged(PlaySpec spec);
        void    setBufferSize(int durationMs);
        void    onUnderrun();
        void    onDecodeError();
        void    onPlaylistTick();
        ProgramTracker getProgramInfo();
        boolean isNetworkAvailable();
        long    getTimeshiftLimit(PlaySpec spec);
        long    getTimeshiftStart(PlaySpec spec);
        long    recalcTimeshiftLimit(long time, PlaySpec spec);
    }


    static final Logger log = new Logger("StreamEngine");
    final WeakReference contextRef;
    public  PlaySpec playSpec;

    final ApiEndpoints host;

    final EngineCallback callback;
    final Handler          handler;
    SessionController      session;

    /**
     * Recycled MusicBlock buffers. parsePlaylist allocates a new block only when this pool is
     * empty, and the decode, loader-recycle and flush paths return blocks here.
     */
    static final LinkedBlockingQueue musicBlockPool = new LinkedBlockingQueue();
    /**
     * Recycled PcmBlock buffers. The decoder allocates one only when this pool is empty, and the
     * audio thread returns each block once it has been fully written or dropped.
     */
    static final LinkedBlockingQueue pcmBlockPool   = new LinkedBlockingQueue();

    /**
     * Formats segment start times for the debug logs.
     */
    static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.JAPAN);
    /**
     * Flag 2 is Pattern.CASE_INSENSITIVE, so the EXTINF and ENDLIST matches ignore letter case;
     * the other tag patterns are case-sensitive.
     */
    static final Pattern extInfPattern     = Pattern.compile("#EXTINF:([\\d.]+)", 2);
    static final Pattern endListPattern    = Pattern.compile("#EXT-X-ENDLIST", 2);
    /**
     * Captures year, month, day, hour, minute and second from a segment URL, either as a path part
     * of eight digits, underscore, six digits and underscore, or as a ts= query value of fourteen
     * digits.
     */
    static final Pattern pathDatePattern   = Pattern.compile("/(\\d{4})(\\d{2})(\\d{2})_(\\d{2})(\\d{2})(\\d{2})_");
    static final Pattern tsParamPattern    = Pattern.compile("\\bts=(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})");
    /**
     * Group 7 holds milliseconds, passed as the last argument of ProgramTime.toEpochMillis; the
     * segment-URL patterns pass zero there instead.
     */
    static final Pattern programDateTimePattern = Pattern.compile("#EXT-X-PROGRAM-DATE-TIME:(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{3})");

    /**
     * Ad tags. Each captures the rest of the line, and parsePlaylist stores it in the pending
     * TrackingInfo for the next ad segment.
     */
    static final Pattern impressionPattern         = Pattern.compile("#EXT-X-IMPRESSION:(.+)");
    static final Pattern companionTrackingPattern  = Pattern.compile("#EXT-X-COMPANION-IMG-TRACKING:(.+)");
    static final Pattern companionImgPathPattern   = Pattern.compile("#EXT-X-COMPANION-IMG-PATH:(.+)");
    static final Pattern companionLinkPattern      = Pattern.compile("#EXT-X-COMPANION-LINK:(.+)");
    static final Pattern trackingStartPattern      = Pattern.compile("#EXT-X-TRACKING-EVENT-START:(.+)");
    static final Pattern trackingFqPattern         = Pattern.compile("#EXT-X-TRACKING-EVENT-FQ:(.+)");
    static final Pattern trackingMpPattern         = Pattern.compile("#EXT-X-TRACKING-EVENT-MP:(.+)");
    static final Pattern trackingTqPattern         = Pattern.compile("#EXT-X-TRACKING-EVENT-TQ:(.+)");
    static final Pattern trackingEndPattern        = Pattern.compile("#EXT-X-TRACKING-EVENT-END:(.+)");
    static final Pattern adIdPattern               = Pattern.compile("#EXT-X-AD-ID:(.+)");
    static final Pattern discontinuityPattern      = Pattern.compile("#EXT-X-DISCONTINUITY");
    static final Pattern durationPattern           = Pattern.compile("#EXT-X-DURATION:([\\d.]+)");

    /**
     * Uptime of the last refused or unusable playlist or segment request, with zero meaning none.
     * The controller waits until ten seconds after it before creating a playlist again.
     */
    static final AtomicLong      lastPlaylistFetchTime = new AtomicLong(0L);
    /**
     * Last loader status line logged. All loaders share it, so an unchanged status is logged only
     * once.
     */
    static final AtomicReference lastStatusLine        = new AtomicReference(null);


    /**
     * Only a weak reference to the context is kept, so getContext returns null once the context
     * has been collected.
     */
    public StreamEngine(Context context, Handler handler, ApiEndpoints endpoints, EngineCallback cb) {
        contextRef   = new WeakReference<Context>(context);
        this.handler = handler;
        this.host    = endpoints;
        this.callback= cb;
    }

    private Context getContext() { return (Context)contextRef.get(); }


    final int    maxValue  = 65535;
    /**
     * Volume from 0 to 1, set by setAudioFocus; updateVolume maps it onto the AudioTrack range.
     */
    volatile float volume  = 1.0f;
    /**
     * Stop reason of the session. cancelWithReason sets it only while it is still NoError, so the
     * first reason wins; reset puts NoError back for the next session.
     */
    final AtomicReference errorState = new AtomicReference(PlayStopReason.NoError);

    /**
     * AudioTrack's volume bounds, read once per engine for updateVolume.
     */
    private final float minVolume = AudioTrack.getMinVolume();
    private final float volumeRange = AudioTrack.getMaxVolume() - AudioTrack.getMinVolume();


    /**
     * URL of the current playlist, set by createPlaylist. It is used both to fetch the playlist
     * and as the base for relative segment URLs.
     */
    String                  playlistUrl;
    /**
     * The whole playlist, kept only after a playlist closed by ENDLIST was parsed. It stays null
     * while only open playlists have been seen.
     */
    ArrayList               playlist;
    /**
     * Blocks waiting for download or being downloaded, in playlist order. Loaders take the first
     * waiting block wherever it sits, but recycleBlocks removes blocks only from the head, so
     * decoding keeps playlist order.
     */
    final LinkedBlockingQueue loaderQueue = new LinkedBlockingQueue();
    /**
     * Maps a segment id to an expiry time on the updater's elapsed-realtime clock. A listed
     * segment is skipped when an open playlist is parsed again.
     */
    final HashMap           ignoredSegments = new HashMap();
    /**
     * Maps a segment id to its ad TrackingInfo. The audio thread removes an entry when it starts
     * writing that segment.
     */
    final HashMap           segmentMetaById = new HashMap();
    /**
     * Used only as a monitor. It guards the playlist fields, the block state changes and the moves
     * between queues, and loaders wait on it for new work.
     */
    final Date              lock            = new Date();
    /**
     * Start of the first item and end of the last item of the kept playlist; segmentIndexAt
     * compares seek positions against them.
     */
    long         playlistStartMs;
    long         playlistEndMs;
    /**
     * Next item of the kept playlist to hand to the loaders.
     */
    int          playlistIndex = -1;
    /**
     * Set once a playlist without ENDLIST has been parsed.
     */
    boolean      endOfPlaylist = false;
    /**
     * Set when an ENDLIST playlist follows an open one. After that no fetched playlist is parsed,
     * and together with endOfPlaylist it tells checkPlaybackEnded that the stream is over.
     */
    boolean      endOfStream   = false;
    /**
     * Stream source returned with the created playlist. When it is set, its mediaUrlPath is the
     * base for segment URLs.
     */
    volatile StreamSource createdPlaylist;
    /**
     * Epoch millis of the last whole-playlist load or seek. The decode and audio threads snapshot
     * it and drop blocks when it changes, and parsePlaylist limits the buffer for a minute after
     * it.
     */
    final AtomicLong lastSeekTime = new AtomicLong();
    /**
     * Loaded blocks saved by a seek, keyed by their PlaylistItem. parsePlaylist can requeue them
     * without downloading again, and the map is cleared after each top-up.
     */
    final HashMap           reusedBlocks  = new HashMap();
    /**
     * Milliseconds of audio in the loader, decode and PCM queues. Loaders write it, and
     * parsePlaylist reads it as the pipeline size.
     */
    final AtomicInteger     bufferedDuration = new AtomicInteger(0);


    PlaylistUpdater plSession;
    DecodeThread    decodeSession;
    AudioOutputThread audioSession;
    /**
     * Always four loaders: startLoaders replaces every entry, and cancelLoaders and joinLoaders
     * walk all of them.
     */
    final LoaderThread[] loaderThreads = new LoaderThread[4];
    /**
     * True from each playlist start until 15 s of audio is decoded or queued for output. While it
     * is true, downloads are urgent and use a short connect timeout.
     */
    final AtomicBoolean needsBuffering = new AtomicBoolean(false);
    /**
     * True while a seeking spec is muted to zero volume. The audio thread then stops writing and
     * skips its ended and stop checks.
     */
    final AtomicBoolean audioFocusLost = new AtomicBoolean(false);
    /**
     * Start time of the block the audio thread last began playing, used as the resume point after
     * focus loss.
     */
    final AtomicLong    focusLostPosition = new AtomicLong(0L);
    PlaySpec            specBeforeFocusLoss = new PlaySpec();


    public boolean isRunning() {
        return session != null && session.isAlive();
    }


    /**
     * Clamps the volume to 0..1 and applies it to the live track. Focus counts as lost only for a
     * seeking spec at zero volume. On losing focus, the current spec object itself is kept and its
     * seekTime is set to the last played block start. On regaining focus with bAllowResume,
     * setPlaySpec gets that spec, which restarts the session at that position because
     * isUpdateAllowed refuses seeking specs.
     */
    public void setAudioFocus(float volume, boolean bAllowResume) {
        float vol = Math.max(0.0f, Math.min(1.0f, volume));
        if (vol != this.volume) {
            this.volume = vol;
            AudioOutputThread audio = audioSession;
            if (audio != null) {
                audio.updateVolume();
            }
        }

        boolean bNewVal = (playSpec.isSeeking() && vol == 0f);
        boolean bPrevVal = audioFocusLost.getAndSet(bNewVal);
        if (bNewVal && !bPrevVal) {
            log.debug("setAudioFocus: lost audio focus?");
            specBeforeFocusLoss = playSpec;
            specBeforeFocusLoss.seekTime = focusLostPosition.get();
        } else if (!bNewVal && bPrevVal) {
            log.debug("setAudioFocus: resume audio focus? bAllowResume=%s", bAllowResume);
            if (bAllowResume) {
                PlaySpec saved = specBeforeFocusLoss;
                if (saved != null) {
                    setPlaySpec(saved);
                }
            }
        }
    }


    /**
     * Marks every queued block empty so recycleBlocks returns them to the pool, then stops the old
     * loaders and starts four new ones on the given state. The old loaders are not joined; a
     * download that finishes later finds its block no longer in state 2 and leaves it empty.
     */
    void restartLoaders(LoaderState state) {
        synchronized (lock) {
            Iterator it = loaderQueue.iterator();
            while (it.hasNext()) {
                ((MusicBlock) it.next()).state = 0;
            }
            cancelLoaders();
            startLoaders(state);
        }
    }

    /**
     * Asks each loader to stop without waiting for it; a loader blocked on lock is woken by the
     * notifyAll in its shutdown.
     */
    void cancelLoaders() {
        synchronized (lock) {
            LoaderThread[] threads = loaderThreads;
            for (LoaderThread thread : threads) {
                thread.shutdown();
            }
        }
    }

    /**
     * Waits only for loaders that are still alive; entries are null before the first start.
     */
    void joinLoaders() {
        for (int i = 0; i < 4; i++) {
            LoaderThread thread = loaderThreads[i];
            if (thread != null && thread.isAlive()) {
                thread.joinWithLog(log, "loader_join");
            }
        }
    }

    /**
     * Starts four daemon loaders that share one LoaderState, so a 4xx seen by any of them marks
     * the whole set as failed.
     */
    void startLoaders(LoaderState state) {
        synchronized (lock) {
            for (int i = 0; i < 4; i++) {
                LoaderThread thread = new LoaderThread(state);
                loaderThreads[i] = thread;
                thread.setDaemon(true);
                thread.start();
            }
        }
    }


    /**
     * Parses a fetched playlist and hands segments to the loaders. With data, and no kept playlist
     * or end of stream yet, the text becomes PlaylistItems; an ENDLIST playlist is kept, and any
     * other goes through the open-playlist filter. The filter queues only the newest unseen
     * bufferTarget worth of segments, while a kept playlist is fed from playlistIndex until the
     * pipeline holds bufferTarget. stopTime is the caller's clock for ignoredSegments expiry. It
     * returns true whenever it returns normally.
     */
    boolean parsePlaylist(byte[] data, long stopTime) {
        // Wall-clock now; segments without time stamps are placed back from it.
        long alignedTime = System.currentTimeMillis();
        ArrayList newPlaylist = new ArrayList();

        synchronized (lock) {
            if (playlist == null && !endOfStream) {
                String text = TextUtil.decodeUtf8(data);
                String[] lines = text.split("[\\r\\n]+");
                int lineCount = lines.length;
                // Epoch millis from the latest PROGRAM-DATE-TIME tag. It stays 0 if the playlist
                // has none, which selects URL-based ids and back-from-now timing.
                long currentStartMeta = 0;
                // Duration in ms given to a segment when no EXTINF precedes it.
                int currentDuration = 5000;
                // segments after a discontinuity that follows an ad id belong to the ad
                boolean bFuture = false;
                // A DISCONTINUITY with no AD-ID pending ends the ad run and clears adId; with one
                // pending, it starts the run.
                boolean bAdPending = false;

                boolean bEndList = false;
                String adId = null;
                // Tracking tags seen before the next ad segment collect here; an AD-ID tag
                // replaces it with a fresh object.
                TrackingInfo pendingTrackingInfo = null;
                for (int i = 0; i < lineCount; i++) {
                    String line = lines[i].trim();
                    if (line.length() == 0) continue;

                    if (line.charAt(0) == '#') {
                        // Lines after ENDLIST are not read.
                        if (endListPattern.matcher(line).find()) {
                            bEndList = true;
                            break;
                        }
                        Matcher m = programDateTimePattern.matcher(line);
                        if (m.find()) {
                            currentStartMeta = ProgramTime.toEpochMillis(
                                    TextUtil.parseInt(m.group(1), 0),
                                    TextUtil.parseInt(m.group(2), 0),
                                    TextUtil.parseInt(m.group(3), 0),
                                    TextUtil.parseInt(m.group(4), 0),
                                    TextUtil.parseInt(m.group(5), 0),
                                    TextUtil.parseInt(m.group(6), 0),
                                    TextUtil.parseInt(m.group(7), 0));
                        } else {
                            m = extInfPattern.matcher(line);
                            if (m.find()) {
                                // Rounds to the nearest millisecond: 9.9996 s gives 9999.6 + 0.5,
                                // which truncates to 10000.
                                currentDuration = (int)(Float.parseFloat(m.group(1)) * 1000.0f + 0.5f);
                            } else if ((m = impressionPattern.matcher(line)).find()) {
                                if (pendingTrackingInfo == null) pendingTrackingInfo = new TrackingInfo();
                                pendingTrackingInfo.addImpressionUrl(m.group(1));
                            } else if ((m = companionTrackingPattern.matcher(line)).find()) {
                                if (pendingTrackingInfo == null) pendingTrackingInfo = new TrackingInfo();
                                if (pendingTrackingInfo.getCompanionData() == null)
                                    pendingTrackingInfo.setCompanionData(new TetBannerInfo());
                                pendingTrackingInfo.getCompanionData().imageTrackingUrls.add(m.group(1));
                            } else if ((m = companionImgPathPattern.matcher(line)).find()) {
                                if (pendingTrackingInfo == null) pendingTrackingInfo = new TrackingInfo();
                                if (pendingTrackingInfo.getCompanionData() == null)
                                    pendingTrackingInfo.setCompanionData(new TetBannerInfo());
                                pendingTrackingInfo.getCompanionData().imageUrl = m.group(1);
                            } else if ((m = companionLinkPattern.matcher(line)).find()) {
                                if (pendingTrackingInfo == null) pendingTrackingInfo = new TrackingInfo();
                                if (pendingTrackingInfo.getCompanionData() == null)
                                    pendingTrackingInfo.setCompanionData(new TetBannerInfo());
                                pendingTrackingInfo.getCompanionData().imageLinkUrl = m.group(1);
                            } else if ((m = trackingStartPattern.matcher(line)).find()) {
                                if (pendingTrackingInfo == null) pendingTrackingInfo = new TrackingInfo();
                                pendingTrackingInfo.addStartUrl(m.group(1));
                            } else if ((m = trackingFqPattern.matcher(line)).find()) {
                                if (pendingTrackingInfo == null) pendingTrackingInfo = new TrackingInfo();
                                pendingTrackingInfo.addFirstQuartileUrl(m.group(1));
                            } else if ((m = trackingMpPattern.matcher(line)).find()) {
                                if (pendingTrackingInfo == null) pendingTrackingInfo = new TrackingInfo();
                                pendingTrackingInfo.addMidpointUrl(m.group(1));
                            } else if ((m = trackingTqPattern.matcher(line)).find()) {
                                if (pendingTrackingInfo == null) pendingTrackingInfo = new TrackingInfo();
                                pendingTrackingInfo.addThirdQuartileUrl(m.group(1));
                            } else if ((m = trackingEndPattern.matcher(line)).find()) {
                                if (pendingTrackingInfo == null) pendingTrackingInfo = new TrackingInfo();
                                pendingTrackingInfo.addCompleteUrl(m.group(1));
                            } else if ((m = adIdPattern.matcher(line)).find()) {
                                // Starts a new ad, so tracking tags collected before it are
                                // dropped.
                                pendingTrackingInfo = new TrackingInfo();
                                adId = m.group(1);
                                pendingTrackingInfo.setAdId(adId);
                                bAdPending = true;
                            } else if ((m = durationPattern.matcher(line)).find()) {
                                if (pendingTrackingInfo == null) pendingTrackingInfo = new TrackingInfo();
                                // Truncated rather than rounded, unlike EXTINF.
                                pendingTrackingInfo.setDuration((int)(Float.parseFloat(m.group(1)) * 1000.0f));
                            } else if (discontinuityPattern.matcher(line).find()) {
                                if (bAdPending) {
                                    bFuture = true;
                                    bAdPending = false;
                                } else {
                                    adId = null;
                                    bFuture = false;
                                }
                            }
                        }
                    } else {
                        PlaylistItem item = new PlaylistItem();
                        item.durationMs = currentDuration;
                        Matcher pm = pathDatePattern.matcher(line);
                        // The path form is tried first, then the ts= form; pm is left holding
                        // whichever matcher found a time.
                        boolean bTimePresent = pm.find()
                                || (pm = tsParamPattern.matcher(line)).find();
                        if (bTimePresent) {
                            item.startTimeMs = ProgramTime.toEpochMillis(
                                    TextUtil.parseInt(pm.group(1), 0),
                                    TextUtil.parseInt(pm.group(2), 0),
                                    TextUtil.parseInt(pm.group(3), 0),
                                    TextUtil.parseInt(pm.group(4), 0),
                                    TextUtil.parseInt(pm.group(5), 0),
                                    TextUtil.parseInt(pm.group(6), 0), 0);
                        } else {
                            // With no time in the URL, the segment gets the latest
                            // PROGRAM-DATE-TIME, so several segments can share one start.
                            item.startTimeMs = currentStartMeta;
                        }
                        // Relative segment paths resolve against the stream source's media path
                        // when a stream source exists, and against the playlist URL otherwise.
                        item.url = createdPlaylist != null
                                ? StreamSource.resolveUrl(createdPlaylist.mediaUrlPath, playlistUrl, line)
                                : StreamSource.resolveUrl(playlistUrl, playlistUrl, line);
                        // The id drives duplicate skipping in ignoredSegments and the ad lookup.
                        // It is the start time once any PROGRAM-DATE-TIME was seen, a hash of URL
                        // plus ad id inside an ad run, and the URL otherwise.
                        if (currentStartMeta > 0) {
                            item.segmentId = String.valueOf(item.startTimeMs);
                        } else if (bFuture) {
                            String sigSource = item.url + (adId != null ? adId : "");
                            item.segmentId = TextUtil.hash(sigSource);
                        } else {
                            item.segmentId = item.url;
                        }
                        // The collected TrackingInfo is attached to one segment, the next one in
                        // the ad run, and then cleared.
                        if (bFuture && pendingTrackingInfo != null) {
                            segmentMetaById.put(item.segmentId, pendingTrackingInfo);
                            pendingTrackingInfo = null;
                        }
                        newPlaylist.add(item);
                    }
                }

                // without time stamps, live segments are placed back from now
                if (currentStartMeta <= 0 && !playSpec.isSeeking()) {
                    // Example: three 5000 ms segments parsed at time T start at T-15000, T-10000
                    // and T-5000, so the last ends at T. Times taken from URLs are overwritten
                    // too, and seeking specs keep theirs.
                    long t = alignedTime;
                    for (int i = newPlaylist.size() - 1; i >= 0; i--) {
                        PlaylistItem item = (PlaylistItem) newPlaylist.get(i);
                        t -= item.durationMs;
                        item.startTimeMs = t;
                    }
                }

                // only a playlist closed by ENDLIST is kept as a whole
                if (!bEndList) {
                    // No ENDLIST: playlist stays null, and the segments go through the
                    // open-playlist filter below.
                    endOfPlaylist = true;
                } else if (endOfPlaylist) {
                    // ENDLIST after an open playlist: this list still goes through the
                    // open-playlist filter below, but later fetches are no longer parsed.
                    endOfStream = true;
                } else {
                    // From here the kept list is fed by index in the else branch below.
                    playlist = newPlaylist;
                    newPlaylist = new ArrayList();

                    int newPlaylistCount = playlist.size();
                    if (newPlaylistCount > 0) {
                        long prevTime = 0;
                        // Walking backwards, each duration becomes the gap to the next item's
                        // start, so items tile without gaps; the last item keeps its EXTINF value.
                        // Example: starts 0, 5000 and 10500 give the first two items durations of
                        // 5000 and 5500.
                        for (int i = newPlaylistCount - 1; i >= 0; i--) {
                            PlaylistItem item = (PlaylistItem) playlist.get(i);
                            if (prevTime > 0) {
                                item.durationMs = (int)(prevTime - item.startTimeMs);
                            }
                            prevTime = item.startTimeMs;
                        }
                        playlistStartMs = ((PlaylistItem) playlist.get(0)).startTimeMs;
                        PlaylistItem last = (PlaylistItem) playlist.get(newPlaylistCount - 1);
                        playlistEndMs = last.startTimeMs + last.durationMs;
                    }

                    // Loading a whole playlist counts as a seek: it caps the buffer for the next
                    // minute and voids blocks decoded before it.
                    lastSeekTime.set(System.currentTimeMillis());
                    // Starts playback at playSpec.seekTime, kept a few items before the end by
                    // segmentIndexAt.
                    playlistIndex = segmentIndexAt(playSpec.seekTime);
                }
            }

            int pipelineDuration = bufferedDuration.get();
            // Target in ms: a bufferDuration of 20 gives 30000, and a negative setting is raised
            // to at least 10000.
            int bufferTarget = (playSpec.bufferDuration * 1000) + 10000;
            if (bufferTarget < 10000) bufferTarget = 10000;

            int itemsPushed = 0;
            int pushLimit = 0;

            if (playlist == null) {
                int firstTickCount = newPlaylist.size();
                int firstTickDuration = 0;
                for (Object obj : newPlaylist)
                    firstTickDuration += ((PlaylistItem) obj).durationMs;
                bufferTarget = clamp(0, firstTickDuration, bufferTarget);
                // Example for an open playlist: six 5000 ms segments make 30000 ms. With a target
                // of 15000, pullStart is 15000, so the first three are dropped as over-buffering.
                // If 20000 ms is already buffered, pullEnd is 25000, so the fourth and fifth are
                // dropped as pipeline-full and only the sixth is queued.
                int pullStart = firstTickDuration - bufferTarget;
                // segments up to pullEnd are taken as already in the pipeline
                int pullEnd   = clamp(pullStart, firstTickDuration - 1, pullStart + pipelineDuration - 10000);
                long streamAccum = 0;

                for (int streamIdx = 0; streamIdx < firstTickCount; streamIdx++) {
                    PlaylistItem item = (PlaylistItem) newPlaylist.get(streamIdx);
                    try {
                        // Segments queued or dropped by an earlier fetch are skipped but still
                        // count toward the position.
                        if (ignoredSegments.containsKey(item.segmentId)) {
                            streamAccum += item.durationMs;
                            continue;
                        }
                        if ((streamAccum + item.durationMs) <= pullStart) {
                            log.warn("drop by over buffering. pos=%s(%dms),dur=%d,playlist_dur=%d",
                                    timeFormat.format(new Date(item.startTimeMs)), item.startTimeMs - alignedTime, item.durationMs, firstTickDuration);
                            // Dropped ids are remembered for 600000 ms of the caller's clock, and
                            // queued ids for 300000 ms.
                            ignoredSegments.put(item.segmentId, stopTime + 600000L);
                            streamAccum += item.durationMs;
                        } else if ((streamAccum + item.durationMs) > pullEnd) {
                            // The pool grows one block at a time: a block is allocated only when
                            // none is free.
                            if (musicBlockPool.size() == 0) {
                                try {
                                    musicBlockPool.put(new MusicBlock());
                                } catch (OutOfMemoryError e) {
                                    log.error("cannot allocate memory block: aac data");
                                    break;
                                } catch (InterruptedException e2) {
                                    log.error("cannot put memory block to queue: aac data");
                                    break;
                                }
                            }

                            ignoredSegments.put(item.segmentId, stopTime + 300000L);
                            MusicBlock block = (MusicBlock) musicBlockPool.poll();
                            block.assignItem(item);
                            pushLimit += item.durationMs;

                            long reuseTime = System.currentTimeMillis();
                            // Before each push, loaded blocks at the queue head are moved on to
                            // the decoder.
                            recycleBlocks();
                            itemsPushed++;
                            streamAccum += item.durationMs;

                            log.debug("%s(%dms) put to loader queue. dur=%d,playlist_dur=%d",
                                    timeFormat.format(new Date(block.item.startTimeMs)), block.item.startTimeMs - alignedTime, item.durationMs, firstTickDuration);
                            queueBlock(loaderQueue, block);
                            long elapsed = System.currentTimeMillis() - reuseTime;
                            if (elapsed >= 500L)
                                log.error("too long loader_queue blocking." + elapsed);
                            // Wakes one loader waiting on lock for work.
                            lock.notify();
                        } else {
                            log.warn("drop by pipeline full. pos=%s(%dms),dur=%d,playlist_dur=%d",
                                    timeFormat.format(new Date(item.startTimeMs)), item.startTimeMs - alignedTime, item.durationMs, firstTickDuration);
                            ignoredSegments.put(item.segmentId, stopTime + 600000L);
                            streamAccum += item.durationMs;
                        }
                    } catch (Throwable rewindTime) {
                        streamAccum += item.durationMs;
                        throw rewindTime;
                    }
                }
            } else {
                // For a minute after a whole-playlist load or seek, the target is capped at 25000
                // ms. For example, a 70000 ms target from a bufferDuration of 60 becomes 25000.
                long drainDelta = System.currentTimeMillis() - lastSeekTime.get();
                if (drainDelta < 60000L) {
                    log.debug("buffer limited. delta=%s,before=%s", drainDelta, bufferTarget);
                    if (bufferTarget > 25000)
                        bufferTarget = 25000;
                }

                // Example: with a target of 25000, 12000 ms already buffered and 5000 ms items,
                // three items are pushed, reaching 27000.
                int drainAccum = pipelineDuration + pushLimit;
                while ((bufferTarget - drainAccum) > 0 && playlistIndex < playlist.size()) {
                    PlaylistItem item = (PlaylistItem) playlist.get(playlistIndex++);
                    if (musicBlockPool.size() == 0) {
                        try {
                            musicBlockPool.put(new MusicBlock());
                        } catch (OutOfMemoryError oom) {
                            log.error("cannot allocate memory block: aac data");
                            break;
                        } catch (InterruptedException ir) {
                            log.error("cannot put memory block to queue: aac data");
                            break;
                        }
                    }

                    // A block saved by a seek for this same item is requeued as it is. It is still
                    // in the loaded state, so recycleBlocks sends it straight to the decoder, and
                    // a freshly allocated pool block stays unused.
                    MusicBlock block2 = (MusicBlock) reusedBlocks.get(item);
                    if (block2 == null) {
                        block2 = (MusicBlock) musicBlockPool.poll();
                        block2.assignItem(item);
                    }

                    itemsPushed++;
                    pushLimit += item.durationMs;
                    drainAccum += item.durationMs;
                    long drainStart = System.currentTimeMillis();
                    recycleBlocks();
                    log.debug("%s put to loader queue.",
                            timeFormat.format(new Date(block2.item.startTimeMs)));
                    queueBlock(loaderQueue, block2);
                    long loadDuration = System.currentTimeMillis() - drainStart;
                    if (loadDuration >= 500L)
                        log.error("too long loader_queue blocking." + loadDuration);
                    lock.notify();
                }
                // Saved blocks not reused by this top-up are dropped from the map.
                reusedBlocks.clear();
            }

            // Expired keys are collected first because removing entries while iterating the
            // HashMap's entry set would throw ConcurrentModificationException.
            ArrayList expiredKeys = new ArrayList(ignoredSegments.size());
            for (Object entryObj : ignoredSegments.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                if (stopTime >= ((Long) entry.getValue()).longValue())
                    expiredKeys.add((String) entry.getKey());
            }
            for (String key : (ArrayList<String>) expiredKeys) {
                ignoredSegments.remove(key);
            }

            if (itemsPushed != 1 && itemsPushed != 2) {
                log.debug("parse_playlist: push %d item. items_duration=%d,pipeline_duration=%d,buffer_limit=%d",
                        itemsPushed, pushLimit, pipelineDuration, bufferTarget);
            }
            return true;
        }
    }

    /**
     * Drains the head of loaderQueue in order. Empty blocks (state 0) go back to the pool, loaded
     * blocks (state 3) go to the decoder with their duration added to its pending total, and the
     * first block still waiting or downloading stops the drain, so later loaded blocks wait behind
     * it. It needs decodeSession, which the controller creates before any loader starts.
     */
    void recycleBlocks() {
        synchronized (lock) {
            while (true) {
                MusicBlock block = (MusicBlock) loaderQueue.peek();
                if (block == null) {
                    return;
                }
                if (block.state == 0) {
                    queueBlock(musicBlockPool, (MusicBlock) loaderQueue.poll());
                    continue;
                }
                if (block.state != 3) {
                    break;
                }
                int duration = queueBlock(decodeSession.inputQueue, (MusicBlock) loaderQueue.poll());
                if (duration > 0) {
                    decodeSession.pendingBytes.addAndGet(duration);
                }
                decodeSession.wakeUp();
            }
        }
    }

    /**
     * Binary search for the item whose start-to-end range holds the position. A position at or
     * before the start gives 0, and one past the end or in no item is treated as the end; other
     * results go through clampIndexForBuffer. Example with a non-negative bufferDuration: for ten
     * items and a position inside item 8, the result is 6.
     */
    private int segmentIndexAt(long positionMs) {
        synchronized (lock) {
            if (playlist == null) return 0;
            int count = playlist.size();
            if (count == 0) return 0;
            if (positionMs <= playlistStartMs) return 0;
            if (positionMs >= playlistEndMs) return clampIndexForBuffer(count, count);

            int lo = 0, hi = count;
            while (hi - lo >= 1) {
                int mid = (lo + hi) / 2;
                PlaylistItem item = (PlaylistItem) playlist.get(mid);
                long seekEnd = item.startTimeMs + item.durationMs;
                if (positionMs >= item.startTimeMs && positionMs < seekEnd) {
                    return clampIndexForBuffer(count, mid);
                }
                if (positionMs > item.startTimeMs) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }
            }
            return clampIndexForBuffer(count, count);
        }
    }

    private boolean hasPlaylist() {
        synchronized (lock) {
            return playlist != null;
        }
    }

    /**
     * True when a kept playlist has handed out every item, or when an open stream was closed by
     * ENDLIST.
     */
    private boolean checkPlaybackEnded() {
        synchronized (lock) {
            return (playlist != null && playlistIndex >= playlist.size())
                    || (endOfPlaylist && endOfStream);
        }
    }

    /**
     * Keeps conv items after the index so the buffer can fill. conv is (bufferDuration + 10) *
     * 1000 / 5000 + 2, capped at 4, so any bufferDuration of 0 or more gives 4 and -5 gives 3.
     * Example: size 10 and idx 8 with conv 4 give 6; with fewer items than conv, the result is 0.
     */
    private int clampIndexForBuffer(int size, int idx) {
        int seg = playSpec.bufferDuration;
        int conv = (seg + 10) * 1000 / 5000 + 2;
        if (conv > 4) conv = 4;
        return (idx + conv <= size) ? idx : Math.max(0, size - conv);
    }

    /**
     * Puts the block and returns its duration in ms, or 0 if the put was interrupted or failed, so
     * callers then add nothing to their pending totals.
     */
    static int queueBlock(BlockingQueue queue, MusicBlock block) {
        try {
            queue.put(block);
            return block.item.durationMs;
        } catch (InterruptedException e) {
            return 0;
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The argument order is min, max, value: clamp(2000, 12000, 21000) is 12000.
     */
    static int clamp(int min, int max, int value) {
        return Math.max(min, Math.min(max, value));
    }


    /**
     * A new spec can be applied to the running session only if the station, buffer duration and
     * flags match and neither spec is seeking; anything else needs a new session.
     */
    private boolean isUpdateAllowed(PlaySpec newSpec) {
        if (!isRunning()) {
            log.debug("isUpdateAllowed: not playing.");
            return false;
        }
        if (!playSpec.station.equals(newSpec.station)) {
            log.debug("isUpdateAllowed: station not match.");
            return false;
        }
        if (playSpec.bufferDuration != newSpec.bufferDuration) {
            log.debug("isUpdateAllowed: buffer_duration not match.");
            return false;
        }
        if (newSpec.isSeeking() || playSpec.isSeeking()) {
            log.debug("isUpdateAllowed: ts mode 2 must re-create playlist.");
            return false;
        }
        if (newSpec.flags != playSpec.flags) {
            log.debug("isUpdateAllowed: flags not match.");
            return false;
        }
        log.debug("isUpdateAllowed live or un-prepared ts mode 1");
        return true;
    }


    /**
     * Either updates the running session in place or stops it and starts a new one. The in-place
     * path swaps playSpec, asks the controller to reposition if a whole playlist is kept, and
     * reports off-timer changes. The restart path stops and joins the old controller, then resets
     * shared state before the new controller starts.
     */
    public void setPlaySpec(PlaySpec newSpec) {
        if (newSpec == null) return;

        callback.onSetPlaySpec();

        if (isUpdateAllowed(newSpec)) {
            log.info("setPlaySpec: update playing parameter.");
            // Compared before playSpec is replaced.
            boolean bTimerChanged = playSpec.offTimerEpoch != newSpec.offTimerEpoch;
            playSpec = newSpec;
            if (hasPlaylist()) {
                session.restartRequested.set(true);
                session.wakeUp();
            }
            if (bTimerChanged) {
                callback.onOffTimerChanged(playSpec);
            }
            log.info("setPlaySpec: update playing parameter.");
            session.wakeUp();
            long offTime = newSpec.offTimerEpoch;
            // onSessionOpen is skipped when the off timer fires within three seconds;
            // Long.MAX_VALUE means no off timer.
            if (offTime == Long.MAX_VALUE || offTime - System.currentTimeMillis() >= 3000L) {
                callback.onSessionOpen(newSpec);
            }
        } else {
            if (session != null) {
                log.info("setPlaySpec: stop old playing..");
                // Joins the old controller, so its cleanup and onSessionEnd finish before the new
                // spec takes effect.
                stop(PlayStopReason.WillRestart);
            }
            log.info("setPlaySpec: start playing..");
            playSpec = newSpec;
            // bufferDuration is in seconds, and the callback gets milliseconds.
            callback.setBufferSize(newSpec.bufferDuration * 1000);
            callback.onStartPlaying(playSpec);
            session = new SessionController();
            // reset must come before start: without it, the new session would keep the old
            // WillRestart stop reason and the old playlist fields.
            reset();
            session.start();
        }
    }

    /**
     * Sets the controller's startPosition, which the audio thread treats as a stop point: the
     * first block starting at or after it ends the session with Stopper. Nothing happens while no
     * controller exists.
     */
    public void setSeekPosition(long posMs) {
        SessionController controller = session;
        if (controller != null) {
            controller.setStartPosition(posMs);
        }
    }

    /**
     * Cancels the controller with the reason, which is kept only if no earlier reason was set, and
     * waits for the controller to finish.
     */
    public void stop(PlayStopReason reason) {
        SessionController controller = session;
        if (controller != null) {
            controller.cancelWithReason(reason);
            session.joinWithLog(log, "Controller");
        }
    }


    /**
     * Clears the per-session playlist and queue state; segmentMetaById is cleared by the
     * controller when it starts instead.
     */
    void reset() {
        errorState.set(PlayStopReason.NoError);
        playlistUrl     = null;
        loaderQueue.clear();
        ignoredSegments.clear();
        playlist        = null;
        playlistStartMs = 0;
        playlistEndMs   = 0;
        endOfPlaylist   = false;
        endOfStream     = false;
        reusedBlocks.clear();
    }


    /**
     * One segment: its resolved URL, an id for duplicate skipping and the ad lookup, its start in
     * epoch millis and its duration in ms. It is used as a HashMap key by identity.
     */
    static class PlaylistItem {
        String url;
        String segmentId;
        long   startTimeMs;
        int    durationMs;
    }

    /**
     * Compressed data of one segment. state is 0 for empty, 1 for waiting for a loader, 2 for
     * downloading and 3 for loaded; it changes under lock and is volatile for readers outside it.
     */
    static class MusicBlock {
        public volatile int state;
        public PlaylistItem item;
        public byte[]       data;
        public int          dataLength;

        public MusicBlock() {
            // Initial capacity only; the loader replaces the array when a segment is larger.
            data       = new byte[0x8000];
            dataLength = 0;
            log.debug("MusicBlock allocated!");
        }

        /**
         * Marks the block as waiting for a loader; data and dataLength keep their old content
         * until a download overwrites them.
         */
        public void assignItem(PlaylistItem item) {
            state      = 1;
            this.item  = item;
        }
    }

    /**
     * Decoded samples of one segment. dataLength is the number of shorts filled, as returned by
     * decodeStep.
     */
    static class PcmBlock {
        int           dataLength;
        PlaylistItem  item;
        final short[] samples;

        public PcmBlock() {
            samples = new short[72000 * 16];
            log.debug("PCMBlock allocated!");
        }
    }


    /**
     * Controller thread for one session, and the cancel checker for its HTTP requests. It owns the
     * decode and audio threads and creates the playlist through the callback. It runs loaders and
     * a PlaylistUpdater until the playlist closes, then tries again, and retries failed creation
     * for up to 10 minutes, or 30 when the callback asks for extended retry.
     */
    class SessionController extends WorkerThread implements CancelChecker {
        final HttpRequest request = new HttpRequest(15000, 10, "session", this);
        /**
         * Set by setPlaySpec and consumed by seekIfRequired on the next tick.
         */
        final AtomicBoolean restartRequested = new AtomicBoolean(false);
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * True while a playlist is open; the audio thread reports underruns only then.
         */
        final AtomicBoolean sessionOpen = new AtomicBoolean(false);
        final AtomicReference lastState = new AtomicReference(SessionState.Init);
        final AtomicReference lastErrorDetail = new AtomicReference("");
        /**
         * Passed to the callback's playlist calls. It records the last state and error detail,
         * which the controller logs and passes to onSessionError before a retry.
         */
        final PlaylistCreator.PlaylistState playlistCallback = new PlaylistCreator.PlaylistState() {
            @Override
            public void onStateChanged(SessionState state) {
                log.debug("session state: %s %s", state.name(), host.formatPath(state.getResourceId(getContext())));
                lastState.set(state);
                lastErrorDetail.set("");
            }

            @Override
            public void onHttpError(HttpRequest failedRequest, SessionState state) {
                failedRequest.logError(log);
                log.debug("session state: %s %s", state.name(), host.formatPath(state.getResourceId(getContext())));
                lastState.set(state);
                lastErrorDetail.set(String.format("HTTP\u30a8\u30e9\u30fc%d", Integer.valueOf(failedRequest.statusCode)));
            }
        };
        /**
         * Stop point set by setSeekPosition; 0 means none.
         */
        long startPosition = 0L;
        /**
         * End of the allowed time-shift range; -1 until it is first set.
         */
        private final AtomicLong timefreeLimitEnd = new AtomicLong(-1L);

        @Override
        public void shutdown() {
            cancelWithReason(PlayStopReason.Unknown);
        }

        @Override
        public boolean isCancelled() {
            return cancelled.get();
        }

        /**
         * Records the reason only if none was set yet, marks the session cancelled, wakes the
         * controller and aborts its current request. Repeated calls keep the first reason and log
         * only the first time.
         */
        public void cancelWithReason(PlayStopReason reason) {
            errorState.compareAndSet(PlayStopReason.NoError, reason);
            if (!cancelled.get()) {
                log.debug("cancel controller. reason=%s", reason);
            }
            cancelled.set(true);
            wakeUp();
            request.cancel();
        }

        /**
         * Remaining off-timer time in ms. It is 0 when cancelled or elapsed, and an elapsed timer
         * cancels the session. With no timer (Long.MAX_VALUE), the result is very large and
         * nothing is logged.
         */
        long getOffTimerRemain() {
            if (cancelled.get()) {
                return 0L;
            }
            long remain = playSpec.offTimerEpoch - System.currentTimeMillis();
            if (remain <= 0L) {
                log.info("offtimer elapsed.");
                cancelWithReason(PlayStopReason.Offtimer_Elapsed);
                return 0L;
            }
            long offTime = playSpec.offTimerEpoch;
            if (offTime != Long.MAX_VALUE) {
                log.debug("getOffTimerRemain: off_timer=%s,remain=%s", ProgramTime.formatTimeOfDay(offTime), ProgramTime.formatSignedDuration(remain));
            }
            return remain;
        }

        /**
         * Applies only to seeking specs. bHeavy refreshes the limit from getTimeshiftLimit. If the
         * tracker's current program is for this station and contains position, the limit is
         * recalculated; if that program's bounds differ from the spec's, the spec takes the new
         * bounds and the limit restarts from getTimeshiftStart. The result is true once a set
         * limit has been reached by now, and the limit is then recalculated for the next call.
         */
        boolean isTimefreeLimitEnd(long now, boolean bHeavy, long position) {
            if (!playSpec.isSeeking()) {
                return false;
            }
            log.debug("isTimefreeLimitEnd bHeavy=%s,tle=%s", bHeavy, timefreeLimitEnd.get());
            if (bHeavy) {
                timefreeLimitEnd.set(callback.getTimeshiftLimit(playSpec));
            }
            GuideParser.ProgramItem program = callback.getProgramInfo().getCurrentProgram();
            if (program == null) {
                log.debug("\u756a\u7d44\u60c5\u5831\u304c\u306a\u3044");
            } else {
                String stationId = program.stationId;
                if (stationId != null && stationId.equals(playSpec.station.stationId)) {
                    long start = program.startMillis;
                    if (start <= position && position < program.endMillis) {
                        if (start == playSpec.programStart && program.endMillis == playSpec.programEnd) {
                            log.debug("\u756a\u7d44\u60c5\u5831\u306b\u5909\u5316\u306f\u306a\u3044");
                            timefreeLimitEnd.set(callback.recalcTimeshiftLimit(now, playSpec));
                        } else {
                            log.debug("\u756a\u7d44\u60c5\u5831\u304c\u5909\u5316\u3057\u305f");
                            playSpec.programStart = program.startMillis;
                            playSpec.programEnd = program.endMillis;
                            timefreeLimitEnd.set(callback.getTimeshiftStart(playSpec));
                        }
                    } else {
                        log.debug("\u756a\u7d44\u6642\u523b\u3068\u30b9\u30c8\u30ea\u30fc\u30e0\u304c\u4e00\u81f4\u3057\u306a\u3044");
                    }
                } else {
                    log.debug("\u653e\u9001\u5c40\u304c\u4e00\u81f4\u3057\u306a\u3044");
                }
            }
            long limitEnd = timefreeLimitEnd.get();
            boolean bResult = limitEnd > 0L && now >= limitEnd;
            log.debug("isTimefreeLimitEnd result=%s tle=%s", bResult, limitEnd);
            if (bResult) {
                timefreeLimitEnd.set(callback.recalcTimeshiftLimit(now, playSpec));
            }
            return bResult;
        }

        /**
         * Fills the shared playlist state and asks the callback for the stream list. A false
         * result or an exception cancels the session with StreamListError.
         */
        boolean loadStreamList() {
            try {
                playlistCallback.cancelFlag = cancelled;
                playlistCallback.request = request;
                playlistCallback.playSpec = playSpec;
                playlistCallback.cancelChecker = this;
                playlistCallback.cacheDir = getContext().getDir("cache-PlaylistCreator", 0);
                log.debug("call loadStreamList");
                if (callback.loadStreamList(playlistCallback)) {
                    return true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            SessionState state = (SessionState) lastState.get();
            log.debug("load_stream_list failed. last state=%s %s", state.name(), host.formatPath(state.getResourceId(getContext())));
            session.cancelWithReason(PlayStopReason.StreamListError);
            return false;
        }

        /**
         * Applies a pending restart request. It creates a fresh LoaderState and loaders, saves
         * loaded but undecoded blocks into reusedBlocks, returns queued PCM, and advances
         * lastSeekTime so in-flight decode and output blocks are dropped. It then moves
         * playlistIndex to the spec's seekTime, and finally wakes the updater outside the lock so
         * parsePlaylist refills from the new index at once.
         */
        void seekIfRequired() {
            if (restartRequested.compareAndSet(true, false) && hasPlaylist()) {
                synchronized (lock) {
                    // The updater gets the new state first, so a 4xx from the new loaders reaches
                    // it.
                    LoaderState state = new LoaderState();
                    plSession.setLoaderState(state);
                    restartLoaders(state);
                    decodeSession.flushToMap(reusedBlocks);
                    audioSession.flushPcmToPool();
                    long now = System.currentTimeMillis();
                    lastSeekTime.set(now);
                    playlistIndex = segmentIndexAt(playSpec.seekTime);
                    playlistCallback.startTime = 0L;
                    int index = playlistIndex;
                    if (index >= 0 && index < playlist.size()) {
                        long seekTo = ((PlaylistItem) playlist.get(playlistIndex)).startTimeMs;
                        log.debug("seekIfRequired %s", ProgramTime.formatCompactTimestampFull(seekTo));
                        callback.onSeek(now, seekTo);
                    }
                }
                plSession.wakeUp();
            }
        }

        /**
         * Main loop of the session. The finally block reports onSessionEnd with the recorded stop
         * reason and clears the focus-loss state.
         */
        @Override
        public void run() {
            try {
                log.debug("controller start..");
                callback.onSessionOpen(playSpec);
                segmentMetaById.clear();
                // The decode and audio threads are created before any loader, because
                // recycleBlocks and the loaders use them.
                decodeSession = new DecodeThread(true);
                audioSession = new AudioOutputThread(true);
                // 10 is Thread.MAX_PRIORITY.
                audioSession.setPriority(10);
                decodeSession.start();
                audioSession.start();
                long startUptime = SystemClock.uptimeMillis();
                // A time-shift position already past its limit ends the session before any request
                // is made.
                if (isTimefreeLimitEnd(System.currentTimeMillis(), true, 0L)) {
                    session.cancelWithReason(PlayStopReason.TimeShiftLimiter);
                }
                if (!cancelled.get()) {
                    loadStreamList();
                }
                while (!cancelled.get()) {
                    long offTimerRemain = getOffTimerRemain();
                    if (offTimerRemain <= 0L) {
                        break;
                    }
                    // wait a while after the server refused a request
                    if (lastPlaylistFetchTime.get() + 10000L - SystemClock.uptimeMillis() > 0L) {
                        // The previous updater and loaders are joined before waiting, so none of
                        // them still runs when the next playlist is created.
                        PlaylistUpdater updater = plSession;
                        if (updater != null) {
                            updater.joinWithLog(log, "playlist_thread");
                        }
                        joinLoaders();
                        offTimerRemain = getOffTimerRemain();
                        long waitTime = lastPlaylistFetchTime.get() + 10000L - SystemClock.uptimeMillis();
                        if (waitTime > 0L) {
                            waitMs(Math.min(offTimerRemain, waitTime));
                            continue;
                        }
                    }
                    // On success, a new LoaderState, new loaders and a new updater serve this
                    // playlist until the updater stops.
                    if (createPlaylist()) {
                        LoaderState state = new LoaderState();
                        sessionOpen.set(true);
                        needsBuffering.set(true);
                        synchronized (lock) {
                            loaderQueue.clear();
                            ignoredSegments.clear();
                        }
                        startLoaders(state);
                        plSession = new PlaylistUpdater(this, state);
                        plSession.start();
                        // Ticks at most once a second, or sooner if woken, checking for the
                        // updater's stop, pending seeks and the off timer.
                        while (!cancelled.get()) {
                            if (plSession.stopTime.get() > 0L) {
                                if (!cancelled.get()) {
                                    callback.onPlaylistClosed();
                                }
                                break;
                            }
                            seekIfRequired();
                            long remain = getOffTimerRemain();
                            if (remain <= 0L) {
                                break;
                            }
                            callback.onPlaylistTick();
                            if (remain > 1000L) {
                                remain = 1000L;
                            }
                            waitMs(remain);
                        }
                        log.debug("(close session");
                        sessionOpen.set(false);
                        synchronized (lock) {
                            plSession.shutdown();
                            cancelLoaders();
                        }
                        log.debug(")close session");
                        // Goes back to create the playlist again; a refusal stamp set meanwhile
                        // makes the backoff above wait first.
                        continue;
                    }
                    if (cancelled.get()) {
                        break;
                    }
                    // Failed creation is retried every 3 s, or every 8 s when extended, until
                    // 600000 ms (10 minutes) or 1800000 ms (30 minutes) have passed since the
                    // controller started.
                    boolean bExtended = callback.isRetryExtended();
                    long elapsed = SystemClock.uptimeMillis() - startUptime;
                    long retryWait = bExtended ? 8000 : 3000;
                    if (elapsed > (bExtended ? 1800000 : 600000)) {
                        cancelWithReason(PlayStopReason.SessionErrorRetryExpire);
                        break;
                    }
                    callback.onSessionError((SessionState) lastState.get(), (String) lastErrorDetail.get());
                    callback.onPlaylistTick();
                    waitMs(Math.min(offTimerRemain, retryWait));
                }
                log.debug("(cleanup");
                // Marks the session cancelled before shutting down the decode and audio threads,
                // whose loops test that flag; Unknown is kept only if no reason was recorded.
                cancelWithReason(PlayStopReason.Unknown);
                audioSession.shutdown();
                decodeSession.shutdown();
                audioSession.joinWithLog(log, "audio_thread");
                decodeSession.joinWithLog(log, "decode_thread");
                // Once both threads have stopped, their queued blocks go back to the pools.
                audioSession.flushPcmToPool();
                decodeSession.flushToPool();
                log.debug(")cleanup");
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                callback.onSessionEnd(playSpec, (PlayStopReason) errorState.get());
                audioFocusLost.set(false);
                specBeforeFocusLoss = null;
            }
        }

        /**
         * Asks the callback to create the playlist with an urgent request, and on success keeps
         * its stream source and URL. On failure, the session is cancelled only if the callback set
         * a stop reason; otherwise run retries.
         */
        boolean createPlaylist() {
            lastState.set(SessionState.Init);
            try {
                playlistCallback.cancelFlag = cancelled;
                playlistCallback.request = request;
                request.urgent = true;
                playlistCallback.playSpec = playSpec;
                playlistCallback.cancelChecker = this;
                playlistCallback.cacheDir = getContext().getDir("cache-PlaylistCreator", 0);
                log.debug("call createPlayList");
                if (callback.createPlaylist(playlistCallback)) {
                    createdPlaylist = playlistCallback.streamSource;
                    playlistUrl = playlistCallback.playlistUrl;
                    return true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            SessionState state = (SessionState) lastState.get();
            log.debug("createPlayList failed. last state=%s %s", state.name(), host.formatPath(state.getResourceId(getContext())));
            PlayStopReason reason = playlistCallback.stopReason;
            if (reason != PlayStopReason.NoError) {
                session.cancelWithReason(reason);
            }
            return false;
        }

        public void setStartPosition(long position) {
            this.startPosition = position;
        }

        /**
         * Sets the limit from getTimeshiftStart the first time a non-empty playlist arrives for a
         * seeking spec; later calls leave it unchanged.
         */
        void setTimefreeLimitStart() {
            log.debug("setTimefreeLimitStart isTimeShift=%s", playSpec.isSeeking());
            if (!playSpec.isSeeking()) {
                return;
            }
            if (timefreeLimitEnd.get() == -1L) {
                timefreeLimitEnd.set(callback.getTimeshiftStart(playSpec));
            }
        }
    }


    /**
     * Thread that keeps the loaders fed for one playlist. While no whole playlist is kept, it
     * fetches the playlist about every 5 s and parses it; once one is kept, it tops up the queue
     * each second. It stops on a 4xx, a loader failure, a long network loss or an exception, and
     * its stopTime tells the controller to close the playlist.
     */
    class PlaylistUpdater extends WorkerThread implements CancelChecker {
        final SessionController session;
        final AtomicReference   loaderStateRef;
        /**
         * 0 while running; shutdown stores the uptime, which the controller polls.
         */
        final AtomicLong        stopTime = new AtomicLong(0);

        final CancelChecker cancelChecker = new CancelChecker() {
            @Override
            public boolean isCancelled() { return stopTime.get() != 0; }
        };

        final HttpRequest playlistRequest = new HttpRequest(10000, 10, "playlist", cancelChecker);

        public PlaylistUpdater(SessionController session, LoaderState state) {
            this.session      = session;
            loaderStateRef    = new AtomicReference(state);
        }

        @Override
        public void shutdown() {
            synchronized (lock) {
                // compareAndSet keeps the first stop time when shutdown runs again at the end of
                // run.
                stopTime.compareAndSet(0L, SystemClock.uptimeMillis());
                playlistRequest.cancel();
                wakeUp();
                session.wakeUp();
            }
        }

        @Override
        public boolean isCancelled() {
            return stopTime.get() != 0L;
        }

        public void setLoaderState(LoaderState state) {
            loaderStateRef.set(state);
        }

        @Override
        public void run() {
            playlistRequest.setNoCache(true);
            long lastSuccessMs  = SystemClock.elapsedRealtime();
            long nextRequestMs  = SystemClock.elapsedRealtime();

            while (stopTime.get() == 0) {
                long now = SystemClock.elapsedRealtime();

                // A kept playlist needs no further fetch.
                if (hasPlaylist()) {
                    parsePlaylist(null, now);
                    waitMs(1000L);
                    lastSuccessMs = now;
                    continue;
                }

                LoaderState state = (LoaderState) loaderStateRef.get();
                // A 4xx seen by a loader ends this updater, so the controller creates the playlist
                // again after waiting out the refusal stamp set by that loader.
                if (state.failed.get()) {
                    log.warn("seems aac loader failed to LB lots. restart session..");
                    break;
                }

                long waitMs = nextRequestMs - now;
                if (waitMs > 0) {
                    waitMs(waitMs);
                    continue;
                }

                try {
                    byte[] responseData = playlistRequest.fetch(playlistUrl);
                    long timestamp = SystemClock.elapsedRealtime();
                    nextRequestMs  = timestamp + 5000L;

                    if (responseData != null && responseData.length > 0) {
                        session.setTimefreeLimitStart();
                    }

                    // stopTime is rechecked under lock, and shutdown sets it under the same lock,
                    // so no blocks are queued after shutdown.
                    synchronized (lock) {
                        if (stopTime.get() == 0) {
                            recycleBlocks();

                            if (responseData != null && responseData.length > 0) {
                                if (!parsePlaylist(responseData, timestamp)) {
                                    log.warn("parse_playlist failed. retry now.");
                                    nextRequestMs = timestamp;
                                }
                                lastSuccessMs = timestamp;
                                continue;
                            }

                            // A 200 with an empty body counts as a refusal for the controller's
                            // backoff.
                            if (responseData != null && playlistRequest.statusCode == 200) {
                                lastPlaylistFetchTime.set(SystemClock.uptimeMillis());
                            }

                            int queueSize = audioSession.pcmQueue.size()
                                    + decodeSession.inputQueue.size()
                                    + loaderQueue.size();
                            log.debug("playlist API error %d /queue length=%d",
                                    playlistRequest.statusCode, queueSize);

                            // Any status outside 400–499 is retried. The retry comes in 10 s while
                            // audio is still queued, every 10 s for up to 3 minutes since the last
                            // success when there is no network, and at the normal 5 s otherwise;
                            // for example, a 503 with an empty pipeline and network up retries
                            // after 5 s.
                            if (playlistRequest.statusCode < 400 || playlistRequest.statusCode >= 500) {
                                if (queueSize > 0) {
                                    log.warn("cannot get playlist, but queue has data.retry..");
                                    lastSuccessMs = timestamp;
                                    nextRequestMs = timestamp + 10000L;
                                } else if (!callback.isNetworkAvailable()) {
                                    // Example: a last success 170 s ago leaves 10 s, so one more
                                    // retry happens; at 180 s the updater stops.
                                    long timeDiff = lastSuccessMs + 180000L - timestamp;
                                    if (timeDiff <= 0L) {
                                        log.warn("missing network connection. restart session.");
                                        break;
                                    }
                                    callback.onRetryReason(ResourceIds.dataErrorResId);
                                    log.warn("missing network connection. retry. expire=%ds", timeDiff / 1000);
                                    nextRequestMs = timestamp + 10000L;
                                } else {
                                    callback.onRetryReason(ResourceIds.timeoutResId);
                                    log.warn("seems this is temporary error, retry..");
                                }
                                continue;
                            }

                            // A 4xx is treated as permanent: the refusal is stamped and the
                            // updater stops, so the controller recreates the playlist after its
                            // backoff.
                            lastPlaylistFetchTime.set(SystemClock.uptimeMillis());
                            log.warn("seems this is permanent error, restart session..");
                        }
                    }
                } catch (Throwable e) {
                    log.warn("updatePlaylist:" + e + ",msg=" + e.getMessage());
                }
                // Reached only by the paths above that stop the updater, including exceptions.
                break;
            }

            // Sets stopTime and wakes the controller even when the loop ended by itself.
            shutdown();
            log.info("chunk-list thread end");
        }
    }


    /**
     * Decodes loaded blocks into PCM in queue order. It stops taking input while 5000 ms or more
     * of PCM waits for output, and returns each MusicBlock to the pool after decoding. A failed
     * decode is retried once after resetting the decoder, and PCM decoded across a seek is
     * dropped.
     */
    class DecodeThread extends WorkerThread {
        final LinkedBlockingQueue inputQueue    = new LinkedBlockingQueue();
        /**
         * Milliseconds of audio in inputQueue, despite the name: recycleBlocks adds segment
         * durations, and the decoder subtracts them.
         */
        final AtomicInteger       pendingBytes  = new AtomicInteger(0);
        int                       pendingCount  = 0;
        final boolean             aacMode;

        public DecodeThread(boolean aacMode) { this.aacMode = aacMode; }

        /**
         * Only wakes the thread; the loop ends because the controller has cancelled the session
         * first.
         */
        @Override
        public void shutdown() { wakeUp(); }

        public void flushToPool() {
            synchronized (lock) {
                while (true) {
                    try {
                        MusicBlock block = (MusicBlock) inputQueue.poll();
                        if (block == null) break;
                        musicBlockPool.put(block);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                pendingBytes.set(0);
            }
        }

        /**
         * Like flushToPool, but keeps the blocks in target keyed by their item so they can be
         * requeued without downloading; with a null target they are dropped.
         */
        void flushToMap(HashMap target) {
            synchronized (lock) {
                while (true) {
                    try {
                        MusicBlock block = (MusicBlock) inputQueue.poll();
                        if (block == null) break;
                        if (target != null) target.put(block.item, block);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                pendingBytes.set(0);
            }
        }

        @Override
        public void run() {
            log.debug("decoder start");
            AACDecoder decoder = new AACDecoder(aacMode);
            try {
                decoder.start();
            } catch (Throwable e) {
                e.printStackTrace();
                session.cancelWithReason(PlayStopReason.Error_Decoder);
                log.debug("decoder initialize failed.");
                return;
            }

            try {
                while (!session.cancelled.get()) {
                    int pcmPending = audioSession.pendingPcm.get();
                    // Back-pressure: no block is taken while 5000 ms or more of PCM waits for the
                    // audio thread.
                    if (pcmPending >= 5000) { waitMs(333L); continue; }

                    long seek;
                    MusicBlock block;
                    synchronized (lock) {
                        // The seek stamp is read together with the block, so a seek during
                        // decoding is detected below.
                        seek  = lastSeekTime.get();
                        block = (MusicBlock) inputQueue.poll();
                        if (block != null) pendingBytes.addAndGet(-block.item.durationMs);
                    }
                    if (block == null) { waitMs(333L); continue; }

                    PcmBlock pcm = (PcmBlock) pcmBlockPool.poll();
                    if (pcm == null) pcm = new PcmBlock();
                    pcm.item = block.item;
                    pcm.dataLength = decoder.decodeStep(session, block.data, block.dataLength, pcm.samples);

                    // A single retry after reset, in case an earlier block left the decoder in a
                    // bad state.
                    if (pcm.dataLength <= 0) {
                        log.debug("first decode error!");
                        decoder.reset();
                        pcm.dataLength = decoder.decodeStep(session, block.data, block.dataLength, pcm.samples);
                    }

                    // The compressed block is no longer needed whether decoding succeeded or not.
                    queueBlock(musicBlockPool, block);

                    if (pcm.dataLength <= 0) {
                        log.debug("decode error!");
                        try { pcmBlockPool.put(pcm); } catch (Throwable e) { e.printStackTrace(); }
                        decoder.reset();
                        callback.onDecodeError();
                    } else {
                        synchronized (lock) {
                            try {
                                // a block decoded before a seek is thrown away
                                if (lastSeekTime.get() != seek) {
                                    pcmBlockPool.put(pcm);
                                } else {
                                    audioSession.pcmQueue.put(pcm);
                                    audioSession.pendingPcm.addAndGet(pcm.item.durationMs);
                                    audioSession.wakeUp();
                                }
                            } catch (Throwable e) { e.printStackTrace(); }
                        }
                    }
                }
            } catch (Throwable e) {
                // Any unexpected error ends the whole session.
                e.printStackTrace();
                session.cancelWithReason(PlayStopReason.Error_Decoder);
            } finally {
                decoder.end();
                log.debug("decoder end");
            }
        }

    }

    /**
     * Shared by one set of loaders and its updater; failed is set by a 4xx on any segment
     * download.
     */
    static class LoaderState {
        final AtomicBoolean failed = new AtomicBoolean(false);
    }

    /**
     * Downloader thread. Four run together, and each takes the first waiting block in loaderQueue,
     * so several segments download in parallel while recycleBlocks still hands them on in order.
     */
    class LoaderThread extends WorkerThread implements CancelChecker {

        MusicBlock currentBlock;
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final HttpRequest request;
        final LoaderState loaderState;
        final StreamReader bodyReader;

        public LoaderThread(LoaderState state) {
            // Reads exactly the declared length into currentBlock, growing its array if needed.
            // The returned 1024-byte buffer is only a non-null success marker, and the data stays
            // in currentBlock. Cancellation, a short body, a length below 1 or a read error return
            // null.
            bodyReader = new StreamReader() {
                final byte[] buffer = new byte[1024];

                @Override
                public byte[] read(CancelChecker cc, InputStream inputStream, int length) {
                    try {
                        if (length >= 1) {
                            byte[] targetData = currentBlock.data;
                            if (targetData == null || targetData.length < length)
                                currentBlock.data = new byte[length];

                            currentBlock.dataLength = 0;
                            while (currentBlock.dataLength < length) {
                                if (cancelled.get()) return null;
                                int readBytes = inputStream.read(currentBlock.data, currentBlock.dataLength, length - currentBlock.dataLength);
                                if (readBytes < 0) break;
                                currentBlock.dataLength += readBytes;
                            }

                            if (length != currentBlock.dataLength) {
                                if (!cancelled.get()) log.warn("length mismatch.");
                                return null;
                            }
                            return buffer;
                        }
                        log.warn("incorrect content_length %d", length);
                        return null;
                    } catch (Throwable e) {
                        log.warn("read error. " + e.getClass().getSimpleName() + ":" + e.getMessage());
                        return null;
                    }
                }
            };
            // Timeouts and retries are set per download in run.
            request = new HttpRequest(0, 0, "musicdata", this);
            loaderState = state;
        }

        @Override
        public void shutdown() {
            synchronized (lock) {
                cancelled.set(true);
                request.cancel();
                // Wakes loaders waiting on lock in run so they see cancelled.
                lock.notifyAll();
            }
        }

        @Override
        public boolean isCancelled() { return cancelled.get(); }

        @Override
        public void run() {
            try {
                while (!cancelled.get()) {
                    StringBuilder summaryBuilder = new StringBuilder();
                    int loadingDuration = 0;
                    int pendingCount    = 0;
                    MusicBlock toLoad   = null;

                    // Scans the queue under lock. It takes the first waiting block and marks it as
                    // downloading, sums the durations of all queued blocks, and builds a status
                    // string; for example, _LL!PP means one loaded block, one downloading
                    // elsewhere, the block taken here and two waiting.
                    synchronized (lock) {
                        if (cancelled.get()) break;

                        Iterator it = loaderQueue.iterator();
                        while (it.hasNext()) {
                            MusicBlock block = (MusicBlock) it.next();
                            if (cancelled.get()) break;

                            loadingDuration += block.item.durationMs;

                            if (toLoad == null && block.state == 1) {
                                block.state = 2;
                                summaryBuilder.append("L!");
                                toLoad = block;
                            } else switch (block.state) {
                                case 0: summaryBuilder.append("E"); break;
                                case 1: summaryBuilder.append("P"); break;
                                case 2: summaryBuilder.append("L"); break;
                                case 3: summaryBuilder.append("_"); break;
                                default: summaryBuilder.append("?"); break;
                            }
                            // blocks queued before the one taken here
                            if (toLoad == null) pendingCount++;
                        }

                        if (cancelled.get()) break;
                    }

                    int pcmDur     = audioSession.pendingPcm.get();
                    int decodeDur  = decodeSession.pendingBytes.get();
                    // Total buffered milliseconds, which parsePlaylist compares against its
                    // target.
                    bufferedDuration.set(loadingDuration + pcmDur + decodeDur);

                    if (toLoad == null) {
                        // With nothing to download, waits up to 2.5 s or until parsePlaylist or
                        // shutdown notifies lock.
                        WorkerThread.waitOn(lock, 2500L);
                        continue;
                    }

                    String diagLine = String.format("pcm=%d,aac=%d,load=%s",
                            pcmDur, decodeDur, summaryBuilder.toString());
                    if (!diagLine.equals(lastStatusLine.getAndSet(diagLine)))
                        log.verbose(diagLine);

                    // 15 s decoded or queued ends the buffering phase for all loaders until the
                    // next playlist start.
                    if (decodeDur + pcmDur >= 15000)
                        needsBuffering.set(false);

                    request.urgent = needsBuffering.get();
                    request.retryDelayMin = 1000L;
                    request.retryDelayMax = 4000L;

                    // Seeking specs use long timeouts and up to 300 retries.
                    if (playSpec.isSeeking()) {
                        request.connectTimeout = 60000;
                        request.readTimeout    = 60000;
                        request.maxRetry       = 300;
                    } else {
                        // The connect timeout is 4000 ms while buffering, and otherwise the
                        // buffered time plus 1000, clamped to 2–12 s, so 8000 ms buffered gives
                        // 9000. Retries grow with the buffer and the queue position: 8000 ms
                        // buffered with two blocks ahead gives (8 + 2) / 2 + 2 = 7.
                        int bPref = needsBuffering.get() ? 4000: (decodeDur + pcmDur + 1000);
                        request.connectTimeout = clamp(2000, 12000, bPref);
                        request.readTimeout = 10000;
                        request.maxRetry = ((decodeDur + pcmDur) / 1000 + pendingCount) / 2 + 2;
                    }

                    currentBlock = toLoad;
                    byte[] data = request.download(toLoad.item.url, bodyReader);

                    int statusCode = request.statusCode;
                    // A 4xx fails the whole loader set and stamps the refusal time, so the updater
                    // stops and the controller waits before creating the playlist again.
                    if (statusCode >= 400 && statusCode < 500) {
                        loaderState.failed.set(true);
                        lastPlaylistFetchTime.set(SystemClock.uptimeMillis());
                    }
                    synchronized (lock) {
                        // Only a block still downloading is updated; one reset by restartLoaders
                        // meanwhile stays empty. A failed download leaves the block empty, so
                        // recycleBlocks returns it to the pool and the segment is skipped.
                        if (toLoad.state == 2) toLoad.state = data != null ? 3 : 0;
                        recycleBlocks();
                    }
                }

            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // Marks this loader cancelled whether it ended by shutdown or by an error.
                shutdown();
                log.info("loader thread end");
            }
        }}

   /**
    * Writes PCM to an AudioTrack. Each pass of the outer loop creates a track, waits for enough
    * buffered audio, then plays blocks until the session is cancelled or a write fails, and
    * releases the track at the end of the pass. It also ends the session at the stop point, at the
    * program end, at the time-shift limit, or once playback has run out.
    */
   class AudioOutputThread extends WorkerThread {
        volatile AudioTrack       audioTrack;
        final LinkedBlockingQueue pcmQueue     = new LinkedBlockingQueue();
        final AtomicInteger       pendingPcm   = new AtomicInteger(0);
        final   Date              audioLock    = new Date();
        /**
         * TrackingInfo for the markers set on the track, taken in order by onMarkerReached.
         */
        private final LinkedBlockingQueue notifyQueue = new LinkedBlockingQueue();
        /**
         * Selects 48000 Hz when true and 24000 Hz otherwise.
         */
        final boolean             highSampleRate;

        final AudioTrack.OnPlaybackPositionUpdateListener positionListener =
                new AudioTrack.OnPlaybackPositionUpdateListener() {
                    @Override
                    public void onMarkerReached(AudioTrack track) {
                        callback.onSegmentMarker((TrackingInfo) notifyQueue.poll());
                    }
                    @Override
                    public void onPeriodicNotification(AudioTrack track) {
                        wakeUp();
                    }
                };

        public AudioOutputThread(boolean streaming) {
            this.highSampleRate = streaming;
        }

        @Override
        public void shutdown() {
            // Wakes the thread from its waits; the loops end because the session has been
            // cancelled first.
            interrupt();
            wakeUp();
        }

        public void flushPcmToPool() {
            synchronized (lock) {
                while (true) {
                    try {
                        PcmBlock pcm = (PcmBlock) pcmQueue.poll();
                        if (pcm == null) break;
                        pcmBlockPool.put(pcm);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                pendingPcm.set(0);
            }
        }

        /**
         * Maps volume linearly onto AudioTrack's range, so with bounds 0 and 1, a volume of 0.5
         * gives 0.5. It returns true when there is no track, and otherwise whether setStereoVolume
         * returned 0.
         */
        boolean updateVolume() {
            synchronized (audioLock) {
                if (audioTrack != null) {
                    float vol = volume * 1.0f * volumeRange + minVolume;
                    return audioTrack.setStereoVolume(vol, vol) == 0;
                } else {
                    return true;
                }

            }
        }

        @Override
        public void run() {
            try {
                int sampleRate = highSampleRate ? 48000 : 24000;
                long lastUnderrunTime = 0L;

                while (!session.cancelled.get()) {
                    int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                    // One second of 16-bit stereo is sampleRate * 4 bytes, rounded up to a
                    // multiple of the minimum: 192000 bytes with a minimum of 15376 gives 13 *
                    // 15376 = 199888.
                    int oneSecondBytes    = (sampleRate * 4 + minBufferSize - 1) / minBufferSize * minBufferSize;
                    log.debug("(audio buffer check. min=%d,1sec=%d", minBufferSize, oneSecondBytes);

                    synchronized (audioLock) {
                        audioTrack = null;
                        int currentBufferBytes = oneSecondBytes;

                        // shrink the buffer until the device accepts it
                        while (true) {
                            try {
                                log.debug("(create AudioTrack. buffer=%d", currentBufferBytes);
                                audioTrack = new AudioTrack(
                                        AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                                        AudioFormat.ENCODING_PCM_16BIT, currentBufferBytes, AudioTrack.MODE_STREAM);
                                audioTrack.setPlaybackPositionUpdateListener(positionListener);
                                // Half a second of frames, which drives onPeriodicNotification.
                                audioTrack.setPositionNotificationPeriod(sampleRate / 2);
                                audioTrack.play();
                                updateVolume();
                                log.debug(")create AudioTrack. buffer=%d", currentBufferBytes);
                                break;
                            } catch (Throwable ex) {
                                // After a failed creation, the partly built track is released. The
                                // size is then lowered by one minimum buffer per try while at
                                // least two minimum buffers remain; below that, the session ends
                                // with Error_Audio_Output.
                                if (audioTrack != null) {
                                    audioTrack.release();
                                    audioTrack = null;
                                }
                                if (currentBufferBytes >= oneSecondBytes * 2) {
                                    currentBufferBytes -= oneSecondBytes;
                                } else if (currentBufferBytes >= minBufferSize * 2) {
                                    currentBufferBytes -= minBufferSize;
                                } else {
                                    ex.printStackTrace();
                                    session.cancelWithReason(PlayStopReason.Error_Audio_Output);
                                    return;
                                }
                            }
                        }
                    }

                    try {
                        // wait for enough decoded audio unless the playlist is very short
                        while (true) {
                            int pcmDur    = pendingPcm.get();
                            int decodeDur = decodeSession.pendingBytes.get();
                            if (pcmDur >= 5000 && pcmDur + decodeDur >= 10000) {
                                break;
                            }
                            ArrayList sp = playlist;
                            if (sp != null && sp.size() <= 2) break;
                            if (session.cancelled.get()) return;
                            // While filling, the buffer level is reported every 2 s, and an
                            // underrun at most every 5 s once a playlist is open.
                            callback.onBufferLevel(pcmDur + decodeDur);
                            long now = System.currentTimeMillis();
                            if (session.sessionOpen.get() && now - lastUnderrunTime >= 5000L) {
                                lastUnderrunTime = now;
                                callback.onUnderrun();
                            }
                            waitMs(2000L);
                        }
                        lastUnderrunTime = System.currentTimeMillis();

                        PcmBlock pcm      = null;
                        int      dataUsed = 0;
                        long     seek     = 0;

                        while (true) {
                            if (session.cancelled.get()) break;

                            // A fully written block goes back to the pool before the next one is
                            // taken.
                            if (pcm != null && dataUsed >= pcm.dataLength) {
                                try { pcmBlockPool.put(pcm); } catch (Throwable e) { e.printStackTrace(); }
                                dataUsed = 0;
                                pcm      = null;
                            }

                            if (pcm == null) {
                                long now = System.currentTimeMillis();
                                synchronized (lock) {
                                    // The seek stamp is read with the block; it decides below
                                    // whether the position is reported and whether writing
                                    // continues.
                                    seek = lastSeekTime.get();
                                    int queuedSize      = pendingPcm.get();
                                    int decodeQueueSize = decodeSession.pendingBytes.get();
                                    callback.onBufferLevel(queuedSize + decodeQueueSize);
                                    pcm = (PcmBlock) pcmQueue.poll();
                                    if (pcm != null) pendingPcm.addAndGet(-pcm.item.durationMs);
                                }

                                if (pcm == null) {
                                    if (audioFocusLost.get()) {
                                        log.debug("waiting af_pause(1)");
                                    } else if (session.sessionOpen.get()) {
                                        long idle = now - lastUnderrunTime;
                                        // After 3 s without data, an underrun is reported unless
                                        // the playlist is used up. Once the used-up state has
                                        // lasted 5 s, the position is reported as just before the
                                        // program end and the session finishes.
                                        if (idle >= 3000L && !checkPlaybackEnded()) {
                                            lastUnderrunTime = now;
                                            callback.onUnderrun();
                                            log.debug("underrun. queue: loader=" + loaderQueue.size()
                                                    + ",decode=" + decodeSession.inputQueue.size()
                                                    + ",play=" + audioSession.pcmQueue.size()
                                                    + ",pool=" + musicBlockPool.size());
                                        } else if (idle >= 5000L && checkPlaybackEnded() && !audioFocusLost.get()) {
                                            callback.onSeek(now, playSpec.programEnd - 1L);
                                            session.cancelWithReason(PlayStopReason.PlayListFinished);
                                            break;
                                        }
                                    }
                                    waitMs(2000L);
                                    continue;
                                }

                                lastUnderrunTime = now;
                                if (audioFocusLost.get()) {
                                    log.debug("waiting af_pause(2)");
                                } else {
                                    long blockStart = pcm.item.startTimeMs;
                                    long stopPosition = session.startPosition;
                                    // The stop point from setSeekPosition is consumed once it is
                                    // reached.
                                    if (stopPosition > 0L && blockStart >= stopPosition && !audioFocusLost.get()) {
                                        session.startPosition = 0L;
                                        session.cancelWithReason(PlayStopReason.Stopper);
                                        return;
                                    }
                                    // For seeking specs, a block starting at or after the program
                                    // end finishes the session.
                                    if (playSpec.isSeeking() && blockStart >= playSpec.programEnd && !audioFocusLost.get()) {
                                        callback.onSeek(now, playSpec.programEnd - 1L);
                                        session.cancelWithReason(PlayStopReason.PlayListFinished);
                                        return;
                                    }
                                    if (session.isTimefreeLimitEnd(now, false, blockStart)) {
                                        session.cancelWithReason(PlayStopReason.TimeShiftLimiter);
                                        return;
                                    }
                                    // The position is reported only when no seek has happened
                                    // since the block was taken.
                                    if (seek == lastSeekTime.get()) {
                                        focusLostPosition.set(blockStart);
                                        session.playlistCallback.startTime = blockStart;
                                        callback.onSeek(now, pcm.item.startTimeMs);
                                    }

                                    // At 24000 Hz, the sample range of each block is logged.
                                    if (!highSampleRate) {
                                        int sampleCount = pcm.dataLength;
                                        short minSample = 32767;
                                        short maxSample = -32768;
                                        for (int j = 0; j < sampleCount; j++) {
                                            short sc = pcm.samples[j];
                                            if (sc < minSample) minSample = sc;
                                            if (sc > maxSample) maxSample = sc;
                                        }
                                        log.warn("poll pcm block: data_used=%d,sample min=%d,max=%d",
                                                pcm.dataLength, minSample, maxSample);
                                    }
                                }
                            }

                            String markedUrl = "";
                            while (!session.cancelled.get()) {
                                // A seek discards the rest of this block.
                                if (seek != lastSeekTime.get()) {
                                    dataUsed = pcm.dataLength;
                                    break;
                                }
                                if (dataUsed >= pcm.dataLength) break;
                                if (audioFocusLost.get()) break;

                                int remaining = pcm.dataLength - dataUsed;
                                // Writes at most sampleRate / 2 shorts, a quarter second of stereo
                                // frames, so seeks and focus loss are noticed quickly.
                                if (remaining > sampleRate / 2) remaining = sampleRate / 2;
                                int actualWrite = audioTrack.write(pcm.samples, dataUsed, remaining);

                                // the tracking info fires when playback reaches this block
                                synchronized (lock) {
                                    // A segment's tracking is queued once, when its first chunk is
                                    // written, and a marker is set so onMarkerReached reports it.
                                    if (!markedUrl.equals(pcm.item.url)
                                            && segmentMetaById.containsKey(pcm.item.segmentId)) {
                                        PlaylistItem item = pcm.item;
                                        String url = item.url;
                                        notifyQueue.put((TrackingInfo) segmentMetaById.get(item.segmentId));
                                        segmentMetaById.remove(pcm.item.segmentId);
                                        audioTrack.setNotificationMarkerPosition(dataUsed + 1);
                                        markedUrl = url;
                                    }
                                }
                                if (actualWrite == AudioTrack.ERROR_INVALID_OPERATION
                                        || actualWrite == AudioTrack.ERROR_BAD_VALUE) {
                                    log.warn("AudioTrack.write failed. error=%s,data count=%s,offset=%s,size=%s",
                                            actualWrite, pcm.samples.length, dataUsed, pcm.dataLength);
                                    break;
                                }
                                if (actualWrite <= 0) {
                                    waitMs(500L);
                                    continue;
                                }
                                dataUsed += actualWrite;
                                // Sleeps for the written audio time minus 100 ms: 24000 shorts at
                                // 48000 Hz are 24000 * 1000 / 96000 = 250 ms, so it sleeps 150 ms.
                                int sleepMs = actualWrite * 1000 / (sampleRate * 2);
                                if (sleepMs > 100) { sleepMs -= 100; waitMs(sleepMs); }
                            }
                        }

                        if (pcm != null) {
                            try { pcmBlockPool.put(pcm); } catch (Throwable e) { e.printStackTrace(); }
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    } finally {
                        synchronized (audioLock) {
                            // flush runs only for a cancelled session, discarding audio still
                            // queued in the track before stop and release.
                            if (session.cancelled.get())
                                audioTrack.flush();
                            audioTrack.stop();
                            audioTrack.release();
                            audioTrack = null;
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
