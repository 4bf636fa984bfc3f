/*
 * Tracks the playback state that a service reports through broadcasts, and sends play-start,
 * play-stop and stopper commands back to that service. restore loads the persisted fields and
 * registers the receiver. It then replays any sticky broadcast through onReceive, so state is
 * current at once. onReceive updates the playing flag, buffer progress, stop reason and stream
 * time. It also keeps a pendingSpec snapshot, which savePendingState writes under live or
 * time-free keys when the mode changes. The getters that take a kind read those keys to report the
 * mode not currently playing. All mutable state is guarded by this object's lock.
 */
package app.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import app.obnotor.ApiEndpoints;
import app.obnotor.ObnoTorInfo;
import app.obnotor.FmApi.StationFrequency;
import app.obnotor.GuideParser.ProgramItem;
import app.obnotor.LoginSessionInfo;
import app.obnotor.PlaySpec;
import app.obnotor.PlayStatus;
import app.obnotor.PlayStopReason;
import app.obnotor.Station;
import app.obnotor.Station.StationList;
import app.beacon.FmService;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.ThreadUtil;

public class PlayStatusReceiver extends BroadcastReceiver {

	static final Logger log = new Logger("PlayStatusReceiver");

	final Context context;
	final Handler handler;
	final ApiEndpoints settings;
	final PlayStatusListener listener;

	private final PlaySpec spec;
	private boolean playing;
	private PlayStopReason status = PlayStopReason.NoError;
	private int offTimerSeconds;
	private boolean offTimerRepeat = false;
	private int subState = 0;
	private float progress;
	private long streamTime;
	private long streamTimeUpdate;
	private String stationId;

	private PlaySpec pendingSpec;
	private boolean stateSaved;
	private boolean timeFree;
	private SharedPreferences prefs;

	/**
	 * Runs only on the handler's thread and reposts itself when called elsewhere. Any exception is
	 * printed and swallowed, so listener.onPlaying is reached only after the intent was sent.
	 */
	final Runnable playStartTask = new Runnable() {
		@Override
		public void run() {
			if (!ThreadUtil.isMainThread()) {
				handler.post(playStartTask);
				return;
			}

			try {
				String sessionToken = settings.getSessionToken();
				Intent intent = new Intent();
				intent.setClassName(context.getPackageName(), sessionToken);
				intent.setAction("play_start");
				// An off timer of 0 means no timer, so the epoch becomes Long.MAX_VALUE.
				// Otherwise, for example, 1800 seconds gives now + 1,800,000 ms. The 1000L keeps
				// the multiply in long arithmetic.
				spec.offTimerEpoch = (offTimerSeconds == 0) ? Long.MAX_VALUE : System.currentTimeMillis() + offTimerSeconds * 1000L;
				Bundle playSpecBundle = spec.toBundle(true, true, false, true);
				intent.putExtra("play_spec", playSpecBundle);
				FmService.sendIntent(context, intent);
				listener.onPlaying();
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};

	public interface PlayStatusListener {
		public void onPlaying();
		public void onStopped();
		public void onStatus();
		public void onUpdate();
	}

	public PlayStatusReceiver(Context context, Handler handler, ApiEndpoints settings, PlayStatusListener listener) {
		this.context = context;
		this.handler = handler;
		this.settings = settings;
		this.listener = listener;
		spec = new PlaySpec();
	}

	/**
	 * Each key falls back to the field's current value when absent. The prefs object is kept for
	 * savePendingState and for the getters that take a kind, which return current-mode values
	 * while prefs is still null.
	 */
	public void restore(SharedPreferences prefs) {
		synchronized (this) {
			stationId = prefs.getString("last_station_id", stationId);
			spec.stationArea = prefs.getString("last_station_area", spec.stationArea);
			spec.seekTime = prefs.getLong("last_spec_seek_time", spec.seekTime);
			spec.programStart = prefs.getLong("last_spec_program_start", spec.programStart);
			spec.programEnd = prefs.getLong("last_spec_program_end", spec.programEnd);
			spec.bufferDuration = prefs.getInt("last_playlist_seconds", spec.bufferDuration);
			offTimerSeconds = prefs.getInt("last_offtimer_seconds", offTimerSeconds);
			offTimerRepeat = prefs.getBoolean("last_offtimer_repeat", offTimerRepeat);
			streamTime = prefs.getLong("last_stream_time", streamTime);
			streamTimeUpdate = prefs.getLong("last_stream_time_update", streamTimeUpdate);
			this.prefs = prefs;
			// Marks that the snapshot reflected by the restored values has not yet been written by
			// savePendingState.
			stateSaved = false;
		}

		// The filter's action is whatever settings.getLocale() returns; broadcasts with that
		// action drive onReceive.
		IntentFilter filter = new IntentFilter(settings.getLocale());
		Intent intent;
		// From API 33 the receiver is registered as not exported, so only broadcasts from within
		// the app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			intent = context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			intent = context.registerReceiver(this, filter);
		}
		// registerReceiver returns the current sticky broadcast, if any. Feeding it to onReceive
		// fills in state without waiting for the next broadcast.
		if (intent != null) {
			onReceive(context, intent);
		}
	}

	public void unregister() {
		// Unregistering a receiver that is not registered throws; the exception is ignored so this
		// can be called more than once.
		try {context.unregisterReceiver(this);}catch (Throwable t) {}
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public boolean isOnline() {
		return getNetworkState() == 1;
	}

	public boolean isPlayingOnline() {
		return getNetworkState() == 1 && isPlaying();
	}

	public synchronized boolean isPlaying() {
		return playing;
	}

	public synchronized PlayStopReason getStatus() {
		return status;
	}

	public synchronized int getOffTimer() {
		return offTimerSeconds;
	}

	public synchronized boolean isOffTimerRepeat() {
		return offTimerRepeat;
	}

	public float getProgress () {
		synchronized (this) {
			return progress;
		}
	}

	public synchronized int getSubState() {
		return subState;
	}

	/**
	 * Returns false if no station is set yet.
	 */
	public synchronized boolean isStation(String stationId) {
		return stationId != null && spec.station != null && stationId.equals(spec.station.stationId);
	}

	/**
	 * Returns whether the given station is being played live.
	 * @param stationId
	 * @return true if the station is playing live, else false
	 */
	public synchronized boolean isPlayingStation(String stationId) {
		return isPlaying() && isLive() && isStation(stationId);
	}

	public synchronized boolean isLive() {
		return !isTimeFree();
	}

	public synchronized boolean isTimeFree() {
		// Time-free mode is defined only by a positive seek time; a seek time of 0 or less counts
		// as live.
		return spec.seekTime > 0;
	}

	/**
	 * True only when playing, the stream time has been confirmed (getCurrentStreamTime > 0), the
	 * station ids match, and the stream time lies in the half-open range [startTime, endTime). For
	 * example, start 1000, end 2000 and stream time 2000 give false.
	 */
	public boolean isPlayingProgram(ProgramItem program, long startTime, long endTime) {
		synchronized (this) {
			if (program == null) {
				log.debug("isPlayingProgram: missing program information");
				return false;
			}
			if (!isPlaying()) return false;
			long streamTime = getCurrentStreamTime();
			if (streamTime <= 0) return false;
			Station station = getStation();
			boolean matched = station != null && program.stationId.equals(station.stationId);
			if (matched) {
				matched = startTime <= streamTime && streamTime < endTime;
			}
			return matched;
		}
	}

	public void setStationList(ObnoTorInfo areaInfo) {
		synchronized (this) {
			spec.authResult = areaInfo;
			// Resolves the station id loaded by restore once a station list exists, and never
			// replaces a station that is already set.
			if (spec.station == null && stationId != null) {
				spec.station = areaInfo.getAllStationList().findById(stationId);
			}
		}
	}

	public void reset() {
		synchronized (this) {
			spec.station = null;
			listener.onUpdate();
		}
		// The stop command is sent outside the lock, after listeners have seen the cleared
		// station.
		sendPlayStop(PlayStopReason.SplashProgress, 0);
	}

	/**
	 * Writes the same keys that restore reads. The station id and area are written only when
	 * non-null, so earlier stored values survive. The caller must commit or apply the editor.
	 */
	public void saveState(SharedPreferences.Editor edit) {
		synchronized (this) {
			Station station = spec.station;
			if (station != null) {
				edit.putString("last_station_id", spec.station.stationId);
			}

			String area = spec.stationArea;
			if (area != null) {
				edit.putString("last_station_area", spec.stationArea);
			}
			edit.putLong("last_spec_seek_time", spec.seekTime);
			edit.putLong("last_spec_program_start", spec.programStart);
			edit.putLong("last_spec_program_end", spec.programEnd);
			edit.putInt("last_playlist_seconds", spec.bufferDuration);
			edit.putInt("last_offtimer_seconds", offTimerSeconds);
			edit.putBoolean("last_offtimer_repeat", offTimerRepeat);
			edit.putLong("last_stream_time", streamTime);
			edit.putLong("last_stream_time_update", streamTimeUpdate);
		}
	}

	public void setPlayingProgram(
			LoginSessionInfo loginSession,
			boolean areaFreeOnly,
			String area,
			Station station,
			long programStart,
			long programEnd,
			long seekTime,
			boolean audioShare,
			int flags,
			PlayStopReason stopReason, String audienceOneParam,
			int remainingTime, int availableTime,
			StationFrequency stationFrequency) {
		synchronized (this) {
			// The pending snapshot is saved first, with its own stream time. An update time of 0
			// makes getCurrentStreamTime report 0 until the service confirms a time.
			if (seekTime > 0) {
				// The snapshot is written under the mode recorded at the last onReceive, before
				// spec is overwritten for the new program.
				if (pendingSpec != null && !stateSaved) {
					savePendingState();
				}
				streamTime = seekTime;
				streamTimeUpdate = 0;
			}

			spec.lastUiLoginSession = loginSession.solvolorSession;
			spec.memberUkey = loginSession.memberUkey;
			spec.station = station;
			spec.stationArea = area;
			spec.areaFreeOnly = areaFreeOnly;
			spec.seekTime = seekTime;
			spec.fromShare = audioShare;
			spec.programStart = programStart;
			spec.programEnd = programEnd;
			spec.stopReason = stopReason;
			spec.flags = flags;
			spec.audienceOneParam = audienceOneParam;
			spec.remainingTime = remainingTime;
			spec.availableTime = availableTime;
			// A null frequency clears both FM fields, so getFrequency and getProgramInfo return 0
			// and null instead of the previous station's values.
			if (stationFrequency != null) {
				spec.fmFrequency = stationFrequency.frequency;
				spec.fmPlace = stationFrequency.place;
			}
			else {
				spec.fmFrequency = 0;
				spec.fmPlace = null;
			}
			listener.onUpdate();
		}

		// Runs outside the lock because playStartTask may post itself to the handler and calls the
		// listener.
		playStartTask.run();
	}

	public void sendPlayStop(PlayStopReason reason, long stopAt) {
		String sessionToken = settings.getSessionToken();
		// The service never receives NoError as a stop reason; it is sent as Unknown. The playing
		// flag is not changed here and only flips when the next status broadcast arrives.
		if (reason == PlayStopReason.NoError) reason = PlayStopReason.Unknown;
		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(), sessionToken);
		intent.setAction("play_stop");
		intent.putExtra("stop_reason", reason.name());
		intent.putExtra("stop_at", stopAt);
		FmService.sendIntent(context, intent);
	}

	public synchronized void setStatus(PlayStopReason stopReason) {
		status = stopReason;
	}

	public void updateStreamTime(long streamTime) {
		// Stamping the wall-clock time makes getCurrentStreamTime start reporting this value.
		this.streamTime = streamTime;
		streamTimeUpdate = System.currentTimeMillis();
	}

	public synchronized long getPlayPosition() {
		long position;

		// Not playing gives 0. Live gives getElapsedTime. Time-free gives the last stream time
		// from the service.
		if (!isPlaying()) {
			position = 0;
		}
		else if (isLive()) {
			position = getElapsedTime();
		}
		else {
			position = getStreamTime();
		}
		return position;
	}

	public synchronized long getStreamTime() {
		return streamTime;
	}

	// kind: 0 = live, 1 = time-free, otherwise the last played
	public synchronized long getStreamTimeFor(int kind) {
		// When kind names the current mode, or any other kind is passed, the current stream time
		// is returned. Otherwise the value comes from the other mode's snapshot written by
		// savePendingState, which is 0 if none was saved. For example, while playing time-free,
		// kind 0 reads last_live_stream_time.
		long result = streamTime;
		switch (kind) {
		default:
			break;

		case 0:
			if (isTimeFree() && prefs != null) {
				result = prefs.getLong("last_live_stream_time", 0);
			}
			break;

		case 1:
			if (isLive()) {
				if (prefs != null) {
					result = prefs.getLong("last_timefree_stream_time", 0);
				}
			}
			break;
		}
		return result;
	}

	public synchronized long getCurrentStreamTime() {
		// An update time of 0 means no time has been confirmed since setPlayingProgram cleared it,
		// so 0 is reported instead of a stale value.
		return (streamTimeUpdate > 0) ? streamTime : 0;
	}

	public long getStreamTimeUpdate() {
		synchronized (this) {
			return streamTimeUpdate;
		}
	}

	public void setPlaylistSeconds(int playlistSeconds) {
		synchronized (this) {
			spec.bufferDuration = playlistSeconds;
			listener.onUpdate();
		}
	}

	public void setOffTimerSeconds(int offTimerSeconds) {
		synchronized (this) {
			this.offTimerSeconds = offTimerSeconds;
			listener.onUpdate();
		}
	}

	public void setOffTimerRepeat(boolean offTimerRepeat) {
		synchronized (this) {
			this.offTimerRepeat = offTimerRepeat;
			listener.onUpdate();
		}
	}

	public void sendSetStopper(final long stopAt) {
		// Reposts itself to the handler thread when called elsewhere.
		if (!ThreadUtil.isMainThread()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					sendSetStopper(stopAt);
				}
			});
			return;
		}

		try {
			// The stopper is only sent while the last status broadcast reported playing; otherwise
			// the call does nothing.
			if (playing) {
				String sessionToken = settings.getSessionToken();
				Intent intent = new Intent();
				intent.setClassName(context.getPackageName(), sessionToken);
				intent.setAction("set_stopper");
				intent.putExtra("stop_at", stopAt);
				FmService.sendIntent(context, intent);
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public synchronized String getStationArea() {
		return spec.stationArea;
	}

	public synchronized int getPlaylistSeconds() {
		return spec.bufferDuration;
	}

	public int getNetworkState() {
		return FmService.getLastUsedEngine(context);
	}

	public int getFlags() {
		return spec.flags;
	}

	/**
	 * Writes the pending snapshot under the key set of the mode it was captured in. Called under
	 * this object's lock.
	 */
	private void savePendingState() {
		// The prefs object from restore must be set before this runs. The live key set stores no
		// seek time, because live mode always has seek time 0 or less.
		SharedPreferences.Editor edit = prefs.edit();
		if (timeFree) {
			Station station = pendingSpec.station;
			if (station != null) {
				String stationId = station.stationId;
				if (stationId != null) {
					edit.putString("last_timefree_station_id", stationId);
				}
			}
			String stationArea = pendingSpec.stationArea;
			if (stationArea != null) {
				edit.putString("last_timefree_station_area", stationArea);
			}
			edit.putLong("last_timefree_spec_seek_time", pendingSpec.seekTime);
			edit.putLong("last_timefree_spec_program_start", pendingSpec.programStart);
			edit.putLong("last_timefree_spec_program_end", pendingSpec.programEnd);
			edit.putInt("last_timefree_playlist_seconds", pendingSpec.bufferDuration);
			edit.putLong("last_timefree_stream_time", streamTime);
			edit.putLong("last_timefree_stream_time_update", this.streamTimeUpdate);
		}
		else {
			Station station = pendingSpec.station;
			if (station != null) {
				String stationId = station.stationId;
				if (stationId != null) {
					edit.putString("last_live_station_id", stationId);
				}
			}
			String stationArea = pendingSpec.stationArea;
			if (stationArea != null) {
				edit.putString("last_live_station_area", stationArea);
			}
			edit.putLong("last_live_spec_program_start", pendingSpec.programStart);
			edit.putLong("last_live_spec_program_end", pendingSpec.programEnd);
			edit.putInt("last_live_playlist_seconds", pendingSpec.bufferDuration);
			edit.putLong("last_live_stream_time", streamTime);
			edit.putLong("last_live_stream_time_update", this.streamTimeUpdate);
		}
		// The write is synchronous and runs while the lock is held. Setting stateSaved stops
		// repeat writes until onReceive records a new snapshot.
		edit.commit();
		stateSaved = true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}

		Bundle bundle = intent.getBundleExtra("play_status");
		PlayStatus status = PlayStatus.fromBundle(bundle);
		// Broadcasts whose play_status bundle yields no status are ignored entirely, and no
		// listener is called.
		if (status == null) return;

		PlaySpec spec = status.spec;
		if (spec != null) {
			Station st = spec.station;
			String stationId = (st == null) ? null : st.stationId;
			log.debug("recv status: frequency=%s station=%s flags=%s",
					spec.fmFrequency, stationId, status.spec.flags);
		}

		boolean matchStateChanged = false;
		synchronized (this) {
			// The change is computed before playing is overwritten, so the listener calls below
			// fire only on a transition.
			matchStateChanged = (playing != status.isPlaying);
			playing = status.isPlaying;

			// FM playback has no buffer, so progress is shown as full and the delay as 0.
			boolean matchFm = (spec != null) && (spec.fmFrequency > 0);
			long streamTimeUpdate = status.streamTimeUpdate;
			boolean matchStreamTime = (streamTimeUpdate > 0) && (streamTimeUpdate > this.streamTimeUpdate);
			if (matchFm) {
				subState = 0;
				progress = 1;
			}
			else {
				subState = status.delay;
				int min = status.bufferCurrent;
				int max = status.bufferMax;
				float progress;
				// The bufferCurrent / bufferMax ratio is clamped to [0, 1]. For example, 30 of 60
				// gives 0.5. A maximum of 0 or less, or a negative current value, gives 0. A
				// current value of 75 against a maximum of 60 gives 1.
				if (max <= 0 || min < 0) {
					progress = 0;
				}
				else if (min <= max) {
					progress = (float)min / max;
				}
				else {
					progress = 1;
				}
				this.progress = progress;
			}

			this.status = status.stopReason;

			// When the service reports FM or no stream time, the stream has moved on. The unsaved
			// snapshot is therefore written before the code below can overwrite streamTime.
			if (pendingSpec != null && !stateSaved && (matchFm || streamTimeUpdate == 0)) {
				savePendingState();
			}
			// The mode comes from this object's spec, set by setPlayingProgram, not from the
			// broadcast. The next savePendingState uses this mode.
			timeFree = isTimeFree();

			// Only a stream-time update newer than the stored one is accepted, or any FM broadcast
			// while playing, so older broadcasts are ignored. An FM update implies a non-null
			// spec.
			if ((matchStreamTime && spec != null) || (matchFm && status.isPlaying)) {
				streamTime = status.streamTime;
				this.streamTimeUpdate = status.streamTimeUpdate;
				// A new snapshot now exists that savePendingState has not written.
				stateSaved = false;
				if (pendingSpec == null) {
					pendingSpec = new PlaySpec();
					pendingSpec.station = new Station();
				}
				pendingSpec.seekTime = spec.seekTime;
				pendingSpec.programStart = spec.programStart;
				pendingSpec.programEnd = spec.programEnd;
				// A missing station in the broadcast keeps the last known station. The area,
				// however, is copied into pendingSpec even when null.
				if (spec.station != null) {
					pendingSpec.station = spec.station;
				}
				pendingSpec.stationArea = spec.stationArea;
				this.spec.flags = spec.flags;
				if (spec.station != null) {
					this.spec.station = spec.station;
				}
				if (spec.stationArea != null) {
					this.spec.stationArea = spec.stationArea;
				}
			}
		}

		// Listeners run outside the lock. A transition gives onPlaying or onStopped, and any other
		// accepted broadcast gives onStatus.
		if (matchStateChanged) {
			if (this.playing) {
				listener.onPlaying();
			}
			else {
				listener.onStopped();
			}
		}
		else {
			listener.onStatus();
		}
	}

	public int getFrequency() {
		return spec.fmFrequency;
	}

	public String getProgramInfo() {
		return spec.fmPlace;
	}

	public synchronized Station getStation() {
		return spec.station;
	}

	/**
	 * For the other mode, the station is looked up in the list from setStationList by its stored
	 * id, falling back to the id loaded by restore. With no prefs or no list, the current station
	 * is returned.
	 */
	public synchronized Station getStationFor(int kind) {
		Station result = spec.station;
		switch (kind) {
		case 0:
			if (isTimeFree()) {
				if (prefs != null) {
					ObnoTorInfo authResult = spec.authResult;
					if (authResult != null) {
						StationList list = authResult.getAllStationList();
						result = list.findById(prefs.getString("last_live_station_id", stationId));
					}
				}
			}
			break;

		case 1:
			if (isLive()) {
				if (prefs != null) {
					ObnoTorInfo authResult = spec.authResult;
					if (authResult != null) {
						StationList list = authResult.getAllStationList();
						result = list.findById(prefs.getString("last_timefree_station_id", stationId));
					}
				}
			}
			break;
		}
		return result;
	}

	public synchronized String getStationAreaByType(int kind) {
		String result = spec.stationArea;
		switch (kind) {
		case 0:
			if (isTimeFree() && prefs != null) {
				// Returns null when no snapshot for the requested mode has been saved yet.
				result = prefs.getString("last_live_station_area", null);
			}
			break;

		case 1:
			if (isLive() && prefs != null) {
				result = prefs.getString("last_timefree_station_area", null);
			}
			break;
		}
		return result;
	}

	public long getElapsedTime() {
		long currentTimeMillis = System.currentTimeMillis();
		// Subtracts subState, which holds the delay from the last non-FM broadcast and 0 for FM.
		// For example, a subState of 3000 gives now − 3000.
		return currentTimeMillis - getSubState();
	}

	/**
	 * Same selection as getStreamTimeFor. The other mode's value is read from its saved snapshot,
	 * and 0 is returned when nothing has been saved.
	 */
	public long getProgramEndFor(int kind) {
		long result = spec.programEnd;
		switch (kind) {
		case 0:
			if (isTimeFree() && prefs != null) {
				result = prefs.getLong("last_live_spec_program_end", 0);
			}
			break;

		case 1:
			if (isLive()) {
				if (prefs != null) {
					result = prefs.getLong("last_timefree_spec_program_end", 0);
				}
			}
			break;
		}
		return result;
	}

	public long getSpecProgramEnd() {
		return spec.programEnd;
	}

	/**
	 * Mirrors getProgramEndFor, using the saved program-start keys.
	 */
	public long getProgramStartFor(int kind) {
		long result = spec.programStart;
		switch (kind) {
		case 0:
			if (isTimeFree() && prefs != null) {
				result = prefs.getLong("last_live_spec_program_start", 0);
			}
			break;

		case 1:
			if (isLive()) {
				if (prefs != null) {
					result = prefs.getLong("last_timefree_spec_program_start", 0);
				}
			}
			break;
		}
		return result;
	}

	public long getSpecProgramStart() {
		return spec.programStart;
	}
}
