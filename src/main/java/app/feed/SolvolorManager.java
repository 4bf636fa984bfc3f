/*
 * Acts as a go-between for a screen and a shared BackgroundController. It reads session, area and
 * station data from the controller's obnoTor area info, and it forwards playback, timer, login and
 * beacon requests to the controller's playStatus, loginSession and collectGeo members. To start
 * playback, it snapshots the recorder's area, station and times into a RequestTask and executes
 * it. processRequest takes such a task, works out the out-of-area, time-free and FM-frequency
 * details, and passes them to setPlayingProgram. Listeners registered here get events on the main
 * thread through notifyListeners. release drops every reference, so it has to be the last call.
 */
package app.feed;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.obnotor.ApiEndpoints;
import app.obnotor.ObnoTorError;
import app.obnotor.ObnoTorInfo;
import app.obnotor.FmApi;
import app.obnotor.LoginSessionInfo;
import app.obnotor.PlayStopReason;
import app.obnotor.Prefecture;
import app.obnotor.ProgramTime;
import app.obnotor.RegionGroup;
import app.obnotor.GuideParser.ProgramItem;
import app.obnotor.Station;
import app.obnotor.Station.StationList;
import jp.solvolor.LibUtil.LoginCallback;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.Preferences;
import jp.solvolor.LibUtil.ThreadUtil;

public class SolvolorManager {
    static final Logger LOG = new Logger("SolvolorManager"); // package local

    /**
     * Matches three digit runs separated by any non-digit text, read as year, month and day.
     * Because find() is used, extra text before or after the match is allowed.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("(\\d+)\\D+(\\d+)\\D+(\\d+)");
    /**
     * Matches hour and minute as two digit runs with any non-digit separator, so "25:30" and
     * "25h30" both give 25 and 30.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("(\\d+)\\D+(\\d+)");

    /**
     * A raw list of StatusCodeNames. Every access locks on the list itself. addListener does not
     * check membership, so the same listener can be stored twice.
     */
    private final LinkedList listeners = new LinkedList();

    /**
     * Long.MIN_VALUE marks a value not read yet. computeEndTime clamps what it stores to zero or
     * more, so the config lookup runs at most once per instance.
     */
    private long cachedAvailableTime = -0x8000000000000000L;

    public Activity activity;
    public Handler handler;
    private BackgroundController app;
    private final TimeFreeChecker timeFreeChecker;

    /**
     * Thrown only by parseReservation. Its message is the user-facing text naming which part of
     * the reservation URL was invalid.
     */
    public static class ReservationException extends Exception {
        ReservationException(String message) {
            super(message);
        }
    }

    /**
     * Result of resolveStation. When set by a prefecture lookup, area is set and station is null;
     * when set by a region-group lookup, the reverse. In the all-station fallback both are null
     * and stations is a one-element list.
     */
    public static class StationResult {
        public RegionGroup station;
        public StationList stations;
        public Prefecture area;
        public Station info;

        /**
         * Prefers the prefecture id over the region group id. Returns null for the fallback
         * result.
         */
        public String getStationId() {
            Prefecture area = this.area;
            if (area != null) {
                return area.id;
            }

            RegionGroup station = this.station;
            if (station != null) {
                return station.id;
            }

            return null;
        }
    }

    /**
     * processRequest consults this only for time-shifted requests (start time above zero). When
     * the checker is null, every request counts as not time-free.
     */
    public interface TimeFreeChecker {
        boolean accept(Station station, long startTime, long endTime);
    }

    public SolvolorManager(Activity activity, BackgroundController app,
            TimeFreeChecker timeFreeChecker) {
        this.activity = activity;
        this.app = app;
        // The handler is copied from the controller once, here. notifyListeners later posts to it
        // from non-main threads.
        this.handler = app.h;
        this.timeFreeChecker = timeFreeChecker;
    }

    /**
     * Uri.getQueryParameter returns null for an absent key, and only that case is replaced by
     * dflt. A key present with an empty value still yields the empty string.
     */
    private static String getQueryParamOr(Uri uri, String key, String dflt) {
        String value = uri.getQueryParameter(key);
        return value != null ? value : dflt;
    }

    private void notifyState(ObnoTorError error) {
        // Reports the error through abortIfIdle on the controller's obnoTor object. Both login
        // methods and checkLoginState call this after changing the login state.
        app.obnoTor.abortIfIdle(error);
    }

    private HashMap getAreaMap() {
        return app.obnoTor.areaInfo.getStationList();
    }

    /**
     * This reads the flag that requestRefresh sets to true, and isLogoutRequested reads the one
     * requestLogout sets. Nothing in this class clears either flag.
     */
    public boolean isRefreshRequested() {
        return app.activateFlag.get();
    }

    public boolean isLogoutRequested() {
        return app.extraFlag.get();
    }

    /**
     * A session counts as present once the area info holds a current area.
     */
    public boolean hasSession() {
        return app.obnoTor.areaInfo.getArea() != null;
    }

    /**
     * Only status codes 1, 103, 501 and 502 are examined. For these it returns true when the
     * stored error is one of the five listed state changes, or when the login session holds an
     * error or a role change, and it logs which case under the caller's tag. Any other code, or a
     * quiet session with another error, gives false.
     */
    public boolean handleNetworkError(String tag, int statusCode) {
        if (statusCode == 1 || statusCode == 103 || statusCode == 501 || statusCode == 502) {
            ObnoTorError error = getDataStore().getError();
            switch (error) {
            case AreaChanged:
            case OutArea:
            case MemoryError:
            case LoginStateChanged:
            case MissingPermission:
                // The message resource is resolved against the activity, so this path needs
                // activity still set.
                LOG.info("%s detects %s.", tag, getTimeFormatter().formatPath(error.getMessageResId(activity)));
                return true;
            default:
                LoginSession session = getLoginState();
                if (session.sessionError != null) {
                    LOG.info("%s detects background_session_error.", tag);
                    return true;
                } else if (session.rollChanged != false) {
                    LOG.info("%s detects background_roll_change. finish screen.", tag);
                    return true;
                } else
                    break;
            }
        }

        return false;
    }

    public void attach() {
        app.addListener(this);
    }

    public void detach() {
        app.removeListener(this);
    }

    /**
     * Copies area, station and times under the recorder's lock, so all of them come from one
     * consistent state, then builds and runs the task outside the lock. Live playback sends zero
     * for all three times, which processRequest treats as not time-shifted. Any exception is
     * printed and swallowed, so callers never see a failure.
     */
    public void startDownload(int flags) {
        try {
            PlayStatusReceiver recorder = getRecorder();
            String areaId;
            Station station;
            long streamTime, programStart, programEnd;

            synchronized (recorder) {
                areaId = recorder.getStationArea();
                station = recorder.getStation();
                if (recorder.isLive()) {
                    programStart = 0;
                    programEnd = 0;
                    streamTime = 0;
                } else {
                    streamTime = recorder.getStreamTime();
                    programStart = recorder.getSpecProgramStart();
                    programEnd = recorder.getSpecProgramEnd();
                }
            }

            RequestTask task = new RequestTask(this, areaId, station);
            // The third setTimes argument here is the stream time. startDownloadFor fills the same
            // slot with its deadline.
            task.setTimes(programStart, programEnd, streamTime);
            task.addFlags(flags);
            task.execute();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like startDownload, but picks the recorder slot by type. Type 0 is tried first; type 1
     * is used when type 0 has no area. Type 0 is always sent with zero times, type 1 with its
     * stored times. If both areas are null, areaId stays null and type 1 is used.
     */
    public void startDownloadWithFallback(int flags) {
        try {
            PlayStatusReceiver recorder = getRecorder();
            String areaId;
            Station station;
            long streamTime, programStart, programEnd;

            synchronized (recorder) {
                int type = 0;
                areaId = recorder.getStationAreaByType(0);
                if (areaId == null) {
                    areaId = recorder.getStationAreaByType(1);
                    type = 1;
                }
                station = recorder.getStationFor(type);
                if (type == 0) {
                    programStart = 0;
                    programEnd = 0;
                    streamTime = 0;
                } else {
                    streamTime = recorder.getStreamTimeFor(type);
                    programStart = recorder.getProgramStartFor(type);
                    programEnd = recorder.getProgramEndFor(type);
                }
            }

            RequestTask task = new RequestTask(this, areaId, station);
            task.setTimes(programStart, programEnd, streamTime);
            task.addFlags(flags);
            task.execute();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors startDownloadWithFallback with the preference reversed. Type 1 is tried first; type
     * 0 is used when type 1 has no area, and then gets zero times.
     */
    public void startDownloadWithFallbackAlt(int flags) {
        try {
            PlayStatusReceiver recorder = getRecorder();
            String areaId;
            Station station;
            long streamTime, programStart, programEnd;

            synchronized (recorder) {
                int type = 1;
                areaId = recorder.getStationAreaByType(1);
                if (areaId == null) {
                    areaId = recorder.getStationAreaByType(0);
                    type = 0;
                }
                station = recorder.getStationFor(type);
                if (type == 0) {
                    programStart = 0;
                    programEnd = 0;
                    streamTime = 0;
                } else {
                    streamTime = recorder.getStreamTimeFor(type);
                    programStart = recorder.getProgramStartFor(type);
                    programEnd = recorder.getProgramEndFor(type);
                }
            }

            RequestTask task = new RequestTask(this, areaId, station);
            task.setTimes(programStart, programEnd, streamTime);
            task.addFlags(flags);
            task.execute();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void processRequest(RequestTask task) {
        // An FM frequency becomes the error listener only when all of these hold: the task is
        // dispatched to main, no error listener is set yet, an FM provider exists, the start time
        // is zero or less, the network state is 1, and flag bit 1 is clear. For example, flags 3
        // skip the lookup and flags 2 allow it.
        if (task.dispatchToMain && task.errorListener == null && FmApi.hasFmProvider(activity)) {
            PlayStatusReceiver recorder = getRecorder();
            boolean hasLive = (task.flags & 1) != 0;
            if (task.startTime <= 0 && recorder.getNetworkState() == 1 && !hasLive) {
                task.errorListener = FmApi.getFrequencyFromId(activity,
                        task.callback.stationId);
            }
        }

        boolean isTimeFree;
        // isTimeFree is true only when the start time is above zero and a checker exists and
        // accepts the station and range.
        if (task.startTime > 0 && timeFreeChecker != null) {
            isTimeFree = timeFreeChecker.accept(task.callback, task.startTime, task.endTime);
        } else {
            isTimeFree = false;
        }

        // isOutArea is true when the current area has no station list or that list lacks the
        // station. The current area's id is read directly, so a current area must exist when this
        // runs.
        Prefecture currentArea = getCurrentArea();
        StationList currentZone = getAreaData(currentArea.id);
        boolean isOutArea = currentZone == null
                || currentZone.findById(task.callback.stationId) == null;

        String directStreamId = app.audience.encodePostData(this,
                task.callback.stationId);

        ApiEndpoints timeFmt = getTimeFormatter();
        // Both config values pass through the API object's index lookups before being handed to
        // setPlayingProgram.
        int availableIdx = timeFmt.getStationIndex(getDataStore().getConfig()
                .getFirst("remaining_time_of_timefree"));
        int minusTime = timeFmt.getAreaIndex(getDataStore().getConfig()
                .getFirst("available_time_of_timefree"));

        // The background update is delayed before the new program is set on playStatus.
        app.loginSession.delayBackgroundUpdate();
        app.playStatus.setPlayingProgram(getLoginState().accountData,
                isOutArea, task.path, task.callback, task.startTime,
                task.endTime, task.deadline, isTimeFree,
                task.flags, task.successListener,
                directStreamId, availableIdx, minusTime,
                task.errorListener);
    }

    /**
     * Same steps as startDownload, with explicit values instead of a recorder snapshot. Unlike the
     * snapshot variants, exceptions propagate to the caller.
     */
    public void startDownloadFor(String areaId, Station station,
            long start, long end, long deadline, int flags) {
        RequestTask task = new RequestTask(this, areaId, station);
        task.setTimes(start, end, deadline);
        task.addFlags(flags);
        task.execute();
    }

    public void scheduleState(PlayStopReason reason) {
        // Sends with zero delay; scheduleStateDelayed passes its own delay through to the same
        // call.
        app.playStatus.sendPlayStop(reason, 0);
    }

    public void scheduleStateDelayed(PlayStopReason reason, long delay) {
        app.playStatus.sendPlayStop(reason, delay);
    }

    /**
     * Reads and clears session.unpaid in one call. It returns true once after the flag is set,
     * then false until something sets it again.
     */
    public boolean consumeFlag() {
        LoginSession session = getLoginState();
        if (!session.unpaid) {
            return false;
        } else {
            session.unpaid = false;
            return true;
        }
    }

    public Preferences getCache() {
        return app.prefs;
    }

    /**
     * Null is ignored. remove takes out one matching entry, so a listener added twice needs two
     * removals.
     */
    public void removeListener(StatusCodeNames listener) {
        synchronized (listeners) {
            if (listener != null) {
                listeners.remove(listener);
            }
        }
    }

    public void selectArea(String dir) {
        app.obnoTor.selectArea(dir);
    }

    public void setPreference(String area, String station) {
        app.collectGeo.sendBeaconClick(area, station);
    }

    public void removePreference(String name) {
        app.collectGeo.sendBeaconURL(name);
    }

    public void putPreference(String area, String station) {
        app.collectGeo.sendBeaconView(area, station);
    }

    /**
     * Sets the same flag that isReconnecting reads.
     */
    public void setBusy(boolean value) {
        app.obnoTorRequired.set(value);
    }

    /**
     * Stores the new value, then restarts through startDownload(0) only while playing.
     * setTimerOffset follows the same pattern.
     */
    public void setRecordMode(int minutes) {
        app.playStatus.setPlaylistSeconds(minutes);
        if (app.playStatus.isPlaying()) {
            startDownload(0);
        }
    }

    public void requestRefresh() {
        app.activateFlag.set(true);
    }

    public void requestLogout() {
        app.extraFlag.set(true);
    }

    /**
     * Playback is stopped silently before the new login data is stored, and only then is the state
     * change reported. loginAnonymously follows the same order, using resetSession instead.
     */
    public void loginWithAccount(LoginSessionInfo token) {
        LOG.info("setLoginAccount");
        scheduleState(PlayStopReason.LoginStateChangedSilent);

        app.loginSession.setLoginData(token);
        notifyState(ObnoTorError.LoginStateChanged);
    }

    public void addListener(StatusCodeNames callback) {
        synchronized (listeners) {
            if (callback != null) {
                listeners.add(callback);
            }
        }
    }

    public void loginAnonymously() {
        LOG.info("setLoginAnonymous");
        scheduleState(PlayStopReason.LoginStateChangedSilent);

        app.loginSession.resetSession();
        notifyState(ObnoTorError.LoginStateChanged);
    }

    /**
     * Builds a ProgramItem from a reservation URI. The first path segment is the station id ("_"
     * when the path is empty), "time" gives hour and minute, "day" gives the date, and "title"
     * defaults to "?". Station, time and date failures each throw ReservationException with their
     * own message. The optional extras never cause a throw.
     */
    public ProgramItem parseReservation(Uri uri, Bundle extras)
            throws ReservationException {
        ProgramItem out = new ProgramItem();
        List<String> segments = uri.getPathSegments();
        String stationId;
        if (segments.size() == 0) {
            stationId = "_";
        } else {
            stationId = segments.get(0);
        }
        out.stationId = stationId;

        // findStation also matches the FM tuner name, so a tuner reservation passes this check.
        Station station = findStation(stationId);
        if (station == null) {
            throw new ReservationException("予約URLのエラー:放送局IDが無効です");
        }

        int startHour;
        int startMinute;

        try {
            Matcher matcher = TIME_PATTERN.matcher(getQueryParamOr(uri, "time",
                    ""));
            if (!matcher.find()) {
                throw new RuntimeException("invalid time parameter");
            }

            startHour = Integer.parseInt(matcher.group(1), 10);
            startMinute = Integer.parseInt(matcher.group(2), 10);
            // Hours 5 to 28 are accepted, and 24 to 28 are moved to the next day below. For
            // example, "4:00" and "29:00" both raise the time error.
            if (startHour < 5 || startHour > 28) {
                throw new RuntimeException("invalid hour range");
            }
            if (startMinute < 0 || startMinute > 59) {
                throw new RuntimeException("invalid minute range");
            }

            // The text forms keep the raw hour and add one to the minute for the end. For example,
            // "25:30" gives "2530" and "2531".
            out.startTimeS = String.format("%02d%02d", startHour,
                    startMinute);
            out.endTimeS = String.format("%02d%02d", startHour, startMinute + 1);
        } catch (Throwable e) {
            throw new ReservationException("予約URLのエラー:時刻指定が無効です");
        }

        try {
            Matcher matcher = DATE_PATTERN.matcher(getQueryParamOr(uri, "day", ""));
            Calendar cal;
            // A lenient calendar set to noon lets out-of-range fields roll over instead of
            // failing; for example, month 13 becomes January of the following year. Without a
            // usable day parameter, the current date in the Tokyo zone is used.
            if (matcher.find()) {
                cal = Calendar.getInstance(ProgramTime.TOKYO_ZONE);
                cal.setLenient(true);

                int year = Integer.parseInt(matcher.group(1), 10);
                int month = Integer.parseInt(matcher.group(2), 10);
                int day = Integer.parseInt(matcher.group(3), 10);

                cal.set(year, month - 1, day, 12, 0, 0);
            } else {
                cal = Calendar.getInstance(ProgramTime.TOKYO_ZONE);
            }

            // hours 24..28 belong to the next calendar day
            if (startHour >= 24) {
                // For example, an hour of 25 with minute 30 advances one day and sets 01:30.
                cal.add(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, startHour - 24);
            } else {
                cal.set(Calendar.HOUR_OF_DAY, startHour);
            }
            cal.set(Calendar.MINUTE, startMinute);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            // The start and end timestamps are exactly one minute (60000 ms) apart.
            out.startTime = ProgramTime.formatCompactTimestamp(cal.getTimeInMillis());
            out.endTime = ProgramTime.formatCompactTimestamp(cal.getTimeInMillis() + 60000);
        } catch (Throwable e) {
            throw new ReservationException("予約URLのエラー:日付指定が無効です");
        }

        out.title = getQueryParamOr(uri, "title", "?");

        // Options are copied into extras only when a bundle is supplied. Each option sits in its
        // own try, so one malformed value does not drop the others.
        if (extras != null) {
            try {
                String dowStr = getQueryParamOr(uri, "dow", null);
                if (!TextUtils.isEmpty(dowStr)) {
                    int mask = 0;
                    for (int i = 0, n = dowStr.length(); i < n; i++) {
                        int ch = dowStr.charAt(i);
                        // Each digit from 0 to 6 sets the matching bit, and other characters are
                        // ignored. For example, "135" gives 2 + 8 + 32 = 42, while "79" gives 0
                        // and nothing is stored.
                        if (ch >= '0' && ch <= '6') {
                            mask |= 1 << (ch - '0');
                        }
                    }
                    if (mask > 0) {
                        extras.putInt("wday", mask);
                    }
                }
            } catch (Throwable ignore) {
            }

            try {
                String repeatStr = getQueryParamOr(uri, "repeat", null);
                if (!TextUtils.isEmpty(repeatStr)) {
                    // Only "1" counts as on; any other non-empty value stores 0. "vib" is handled
                    // the same way.
                    extras.putInt("repeat", repeatStr.equals("1") ? 1 : 0);
                }
            } catch (Throwable ignore) {
            }

            try {
                String timingStr = getQueryParamOr(uri, "timing", null);
                if (!TextUtils.isEmpty(timingStr)) {
                    // A non-numeric timing value throws inside the try and leaves "prior" unset.
                    extras.putInt("prior", Integer.parseInt(timingStr, 10));
                }
            } catch (Throwable ignore) {
            }

            try {
                String soundStr = getQueryParamOr(uri, "sound", null);
                if (!TextUtils.isEmpty(soundStr)) {
                    // "1" stores the chime label; any other non-empty value stores the none label.
                    extras.putString("sound", soundStr.equals("1") ? "チャイム" : "なし");
                }
            } catch (Throwable ignore) {
            }

            try {
                String vibStr = getQueryParamOr(uri, "vib", null);
                if (!TextUtils.isEmpty(vibStr)) {
                    extras.putInt("vib", vibStr.equals("1") ? 1 : 0);
                }
            } catch (Throwable ignore) {
            }
        }

        return out;
    }

    public void setTimerOffset(int seconds) {
        // Like setRecordMode: the new off-timer value is stored, and playback is restarted only
        // while playing.
        app.playStatus.setOffTimerSeconds(seconds);
        if (app.playStatus.isPlaying()) {
            startDownload(0);
        }
    }

    /**
     * A session error takes priority over a role change, and only one of the two is handled per
     * call. For an error, the toast is shown, the session switches to anonymous, and then the
     * error is cleared. For a role change, the flag is cleared first, then the toast is shown,
     * playback stops silently and the state change is reported.
     */
    public void checkLoginState(LoginCallback callback) {
        LoginSession loginState = app.loginSession;
        String errorMessage = loginState.sessionError;
        if (errorMessage != null) {
            callback.show_toast(true, errorMessage);
            loginAnonymously();
            loginState.sessionError = null;
        } else if (loginState.rollChanged) {
            loginState.rollChanged = false;
            callback.show_toast(true, "ログインユーザの権限が変わりました");
            scheduleState(PlayStopReason.LoginStateChangedSilent);
            notifyState(ObnoTorError.LoginStateChanged);
        }
    }

    public void setCaptureRepeat(boolean value) {
        app.playStatus.setOffTimerRepeat(value);
    }

    /**
     * Drops the activity, handler and controller and empties the listener list. After this, any
     * method that reaches app or handler throws NullPointerException.
     */
    public void release() {
        activity = null;
        handler = null;
        app = null;

        synchronized (listeners) {
            listeners.clear();
        }
    }

    public void setDelay(long delayMs) {
        app.playStatus.sendSetStopper(delayMs);
    }

    /**
     * Returns the first area, in the HashMap's unspecified iteration order, whose list holds the
     * station and that passes both checks. With liveOnly, the station must be timeFree. It must
     * also be areaFree or present in the user's current area. Returns null when the current area
     * has no list or no area qualifies.
     */
    public String findAreaForStation(String stationId, boolean liveOnly) {
        Prefecture currentArea = getCurrentArea();
        StationList currentZone = getAreaData(currentArea.id);

        if (currentZone != null) {
            // Computed once against the current area, so the in-zone test is the same for every
            // map entry.
            boolean inZone = currentZone.findById(stationId) != null;
            for (Map.Entry entry : (Set<Map.Entry>) getAreaMap().entrySet()) {
                String areaId = (String) entry.getKey();
                StationList stations = (StationList) entry.getValue();
                Station station = stations.findById(stationId);
                if (station == null)
                    continue;
                if (!station.timeFree && liveOnly) {
                    LOG.info("findAreaForStation: %s:%s is not time-free", areaId, stationId);
                } else {
                    if (station.areaFree || inZone) {
                        return areaId;
                    }
                    LOG.info("findAreaForStation: %s:%s is not area-free and not in user area", areaId, stationId);
                }
            }
        }
        return null;
    }

    public void setEnabled(boolean enabled) {
        // Play status is reset only when enabling, and always before start2 receives the flag.
        if (enabled) {
            app.playStatus.reset();
        }
        app.obnoTor.start2(enabled);
    }

    /**
     * Looks only in the current area's list and returns null when that list is missing.
     */
    public Station getStation(String stationId) {
        Prefecture currentArea = getCurrentArea();
        StationList currentZone = getAreaData(currentArea.id);
        return currentZone == null ? null : currentZone.findById(stationId);
    }

    /**
     * Searches in this order: the region group matching areaId, the prefecture matching areaId,
     * and the user's current area. Next comes every region group for mode 0 or every prefecture
     * for mode 1; other modes skip this step. Last is the all-station cache through findStation.
     * The first hit wins, and null means no source holds the station.
     */
    public StationResult resolveStation(String areaId, String stationId,
            int mode) {
        StationResult result = new StationResult();

        RegionGroup station = getDataStore().getRegionList().findById(areaId);
        if (station != null) {
            Station found = station.stations.findById(stationId);
            if (found != null) {
                result.area = null;
                result.station = station;
                result.stations = station.stations;
                result.info = found;
                return result;
            }
        }

        Prefecture area = Prefecture.findById(areaId);
        if (area != null) {
            StationList stations = getAreaData(area.id);
            if (stations != null) {
                Station found = stations.findById(stationId);
                if (found != null) {
                    result.area = area;
                    result.station = null;
                    result.stations = stations;
                    result.info = found;
                    return result;
                }
            }
        }

        Prefecture currentArea = getCurrentArea();
        if (currentArea != null) {
            StationList stations = getAreaData(currentArea.id);
            if (stations != null) {
                Station found = stations.findById(stationId);
                if (found != null) {
                    result.area = currentArea;
                    result.station = null;
                    result.stations = stations;
                    result.info = found;
                    return result;
                }
            }
        }

        switch (mode) {
        case 0: {
            for (RegionGroup group : (Iterable<RegionGroup>) getDataStore().getRegionList()) {
                Station found = group.stations.findById(stationId);
                if (found != null) {
                    result.area = null;
                    result.station = group;
                    result.stations = group.stations;
                    result.info = found;
                    return result;
                }
            }
            break;
        }
        case 1: {
            for (Prefecture candidate : Prefecture.PREFECTURES) {
                StationList stations = getAreaData(candidate.id);
                if (stations != null) {
                    Station found = stations.findById(stationId);
                    if (found != null) {
                        result.area = candidate;
                        result.station = null;
                        result.stations = stations;
                        result.info = found;
                        return result;
                    }
                }
            }
            break;
        }
        }

        Station fallback = findStation(stationId);
        if (fallback != null) {
            result.area = null;
            result.station = null;
            // The fallback wraps the single station in a new list and leaves area and station
            // null, so getStationId returns null.
            result.stations = new StationList();
            result.stations.add(fallback);
            result.info = fallback;
            return result;
        }

        return null;
    }

    public Station findStation(String stationId) {
        Station tuner;
        // The FM tuner name maps straight to FmApi.tuner without consulting the station cache.
        if (FmApi.TUNER_NAME.equals(stationId)) {
            tuner = FmApi.tuner;
        } else {
            StationList all = getAreaCache();
            tuner = all.findById(stationId);
        }

        return tuner;
    }

    /**
     * Off the main thread, this re-posts itself to the handler and returns. On the main thread, it
     * copies the listeners under the lock and calls them outside it, so a callback can add or
     * remove listeners without blocking or disturbing the loop. An exception from one listener is
     * printed and the rest still run.
     */
    void notifyListeners(final int event) {
        if (!ThreadUtil.isMainThread()) {
            handler.post(new Runnable() {
                public void run() {
                    notifyListeners(event);
                }
            });
        } else {
            final List ls = new ArrayList();

            try {
                synchronized (listeners) {
                    ls.addAll(listeners);
                }
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }

            for (Iterator iter = ls.iterator(); iter.hasNext();) {
                StatusCodeNames i = (StatusCodeNames) iter.next();
                try {
                    i.onEvent(event);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public StationList getAreaCache() {
        return app.obnoTor.areaInfo.getAllStationList();
    }

    /**
     * Exceptions from the area info are printed and turned into null; getAuthToken does the same.
     */
    public ArrayList getStationList() {
        try {
            return app.obnoTor.areaInfo.getAppHeader();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getAuthToken() {
        try {
            return app.obnoTor.areaInfo.getAppType();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public ObnoTorInfo getDataStore() {
        return app.obnoTor.areaInfo;
    }

    public BackgroundController getApp() {
        return app;
    }

    public LoadStatus getChannel(int channel) {
        return app.infoDownloader.getState(channel);
    }

    /**
     * Returns the Prefecture.findById result for the stored area's id rather than the stored
     * object, and null when no area is set.
     */
    public Prefecture getCurrentArea() {
        Prefecture area = app.obnoTor.areaInfo.getArea();
        return area == null ? null : Prefecture.findById(area.id);
    }

    public Prefecture.PrefectureList getAreaRecord() {
        return app.obnoTor.areaInfo.getAreaList();
    }

    public LoginSession getLoginState() {
        return app.loginSession;
    }

    public ApiEndpoints getTimeFormatter() {
        return app.api;
    }

    public PlayStatusReceiver getRecorder() {
        return app.playStatus;
    }

    public StationList getAreaData(String area) {
        return app.obnoTor.areaInfo.getStation(area);
    }

    /**
     * Returns startTime plus the cached available value, but never later than
     * broadcastDayStart(referenceTime) plus 691199000 ms. A cached value of zero, from a config
     * index of zero or below, means no limit, and the result is Long.MAX_VALUE. For example, a
     * value of 1000 with a start of 5000 gives min(6000, that cap).
     */
    public Long computeEndTime(long startTime, long referenceTime) {
        if (cachedAvailableTime == -0x8000000000000000L) {
            int index = app.api.getAreaIndex(getDataStore().getConfig()
                    .getFirst("available_time_of_timefree"));
            if (index <= 0) {
                index = 0;
            }
            cachedAvailableTime = index;
        }

        long available = cachedAvailableTime;
        if (available <= 0) {
            return Long.valueOf(0x7fffffffffffffffL);
        }

        return Long.valueOf(Math.min(startTime + available, ProgramTime
                .broadcastDayStart(referenceTime) + 691199000));
    }

    public boolean hasError() {
        // Any error other than NoError counts.
        return app.obnoTor.areaInfo.getError() != ObnoTorError.NoError;
    }

    public boolean isReconnecting() {
        return app.obnoTorRequired.get();
    }

    public boolean isPremium() {
        return app.enabled;
    }
}
