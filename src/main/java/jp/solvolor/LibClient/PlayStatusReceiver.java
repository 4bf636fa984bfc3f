/*
 * Mirrors the playback service's broadcast status on the client side and builds the play requests
 * sent back to it. initialize restores the last spec, off-timer and stream time from
 * SharedPreferences, then registers for the sticky status broadcast and applies any status already
 * held. onReceive updates playing state, delay, buffer ratio and stream time under this object's
 * lock and reports changes through Callback after the lock is released. sendPlayStart fills the
 * shared spec, and proc_send encodes it on the UI thread into a play_start intent. At a playback
 * boundary the previous entry is stored under separate live and timefree keys, which the getters
 * taking a last-play type read back.
 */
package jp.solvolor.LibClient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;

import jp.solvolor.LibBase.ObnoTorResult;
import jp.solvolor.LibBase.LoginAPIResponse;
import jp.solvolor.LibBase.PlayStopReason;
import jp.solvolor.LibBase.SolvolorFmApi;
import jp.solvolor.LibBase.SolvolorMeta;
import jp.solvolor.LibBase.SolvolorPlaySpec;
import jp.solvolor.LibBase.SolvolorPlayStatus;
import jp.solvolor.LibBase.SolvolorProgram;
import jp.solvolor.LibBase.SolvolorStation;
import jp.solvolor.LibService.SolvolorServiceBase;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.UIUtil;

/**
 * All mutable state is guarded by this instance's monitor; callback.save() is called while holding
 * it, the play-state callbacks of onReceive after it is released.
 */
public class PlayStatusReceiver extends BroadcastReceiver {
	static final LogCategory log = new LogCategory("PlayStatusReceiver");

	/**
	 * onPlayStart and onPlayStop fire on an is_playing transition in onReceive, and
	 * onPlayStatusMinor on every other status; proc_send also fires onPlayStart right after
	 * sending. save is called whenever a persisted field changes, so the owner can call
	 * save(Editor).
	 */
	public interface Callback {
		void onPlayStart();
		void onPlayStop();
		void onPlayStatusMinor();
		void save();
	}

	final Context context;
	final Handler handler;
	final SolvolorMeta app_meta;
	final Callback callback;

	// 現在の再生の状態
	private boolean is_playing;
	/**
	 * Overwritten by every received status and by setStopReason.
	 */
	private PlayStopReason stop_reason = PlayStopReason.NoError;

	// ストリーム時刻と、その更新時刻
	private long stream_time;
	/**
	 * An update time of 0 means the service has not reported a time for the current stream;
	 * onReceive accepts a stream time only when its update time is strictly newer than this one.
	 */
	private long stream_time_update;

	// バッファサイズ関連
	private int delay_ms = 0;
	/**
	 * Kept within 0..1; FM statuses force 1.0.
	 */
	private float buffer_ratio;

	// 最後に再生したものを継続再生するための情報
	private SolvolorPlaySpec lastSpec;
	/**
	 * lastSpec stays null until the first accepted stream time; lastIsTimeShift, taken at the
	 * previous status, chooses which key set saveLastPlay writes.
	 */
	private boolean lastIsTimeShift;

	/**
	 * Passed to the getters that take a last-play type: asking for the kind that is not currently
	 * active returns the stored entry of that kind instead of the current spec.
	 */
	public static final int LAST_PLAY_TYPE_LIVE = 0;
	public static final int LAST_PLAY_TYPE_TIMEFREE = 1;

	// サービスに送信するplay_specの内容を保持する
	private final SolvolorPlaySpec spec;

	/**
	 * 0 means no off timer; proc_send turns the value into an absolute epoch at the next play
	 * start.
	 */
	private int offtimer_seconds;
	private boolean offtimer_repeat = false;

	public PlayStatusReceiver(Context context, Handler handler, SolvolorMeta app_meta, Callback callback) {
		this.context = context;
		this.handler = handler;
		this.app_meta = app_meta;
		this.callback = callback;
		this.spec = new SolvolorPlaySpec();
	}

	/**
	 * unregisterReceiver throws when the receiver is not registered; the catch lets dispose run
	 * before initialize or more than once.
	 */
	public void dispose() {
		try {
			context.unregisterReceiver(this);
		} catch (Throwable e) {
		}
	}

	/**
	 * Station id restored by initialize; also the fallback id when a last_live or last_timefree
	 * station key is missing.
	 */
	private String station_id_tmp;
	/**
	 * Null until initialize; while null the type-selecting getters return the current spec's
	 * values.
	 */
	private SharedPreferences pref;
	// 最後の再生情報をPrefsに保存済みかどうか
	private boolean saved;

	/**
	 * Each read uses the current field as its default, so a missing key keeps the value already
	 * held. Restoring last_stream_time_update means a later status is accepted only if its update
	 * time is newer than the restored one.
	 */
	public void initialize(SharedPreferences pref) {
		synchronized (this) {
			// A station object needs an area auth result, so only the id is kept here;
			// onObnoTorComplete resolves it later.
			this.station_id_tmp = pref.getString("last_station_id", station_id_tmp);
			spec.area_or_region_id = pref.getString("last_station_area", spec.area_or_region_id);
			spec.seek_time = pref.getLong("last_spec_seek_time", spec.seek_time);
			spec.program_start = pref.getLong("last_spec_program_start", spec.program_start);
			spec.program_end = pref.getLong("last_spec_program_end", spec.program_end);
			spec.buffer_duration = pref.getInt("last_playlist_seconds", spec.buffer_duration);
			offtimer_seconds = pref.getInt("last_offtimer_seconds", offtimer_seconds);
			offtimer_repeat = pref.getBoolean("last_offtimer_repeat", offtimer_repeat);
			stream_time = pref.getLong("last_stream_time", stream_time);
			stream_time_update = pref.getLong("last_stream_time_update", stream_time_update);
			this.pref = pref;
			saved = false;
		}

		// stickyなステータスが既にあれば、すぐに反映する
		IntentFilter filter = new IntentFilter(app_meta.getPlayStatusStickyActionName());
		// registerReceiver returns the current sticky intent, if one exists; passing it to
		// onReceive applies it immediately.
		Intent intent = context.registerReceiver(this, filter);
		if (intent != null) {
			onReceive(context, intent);
		}
	}

	/**
	 * The caller owns the editor and its commit. A null station or area puts no key, so the
	 * previously stored value stays.
	 */
	public void save(SharedPreferences.Editor editor) {
		synchronized (this) {
			// 初めての起動のときはnullなので、設定しない
			if (spec.station != null) {
				editor.putString("last_station_id", spec.station.id);
			}
			if (spec.area_or_region_id != null) {
				editor.putString("last_station_area", spec.area_or_region_id);
			}
			editor
				.putLong("last_spec_seek_time", spec.seek_time)
				.putLong("last_spec_program_start", spec.program_start)
				.putLong("last_spec_program_end", spec.program_end)
				.putInt("last_playlist_seconds", spec.buffer_duration)
				.putInt("last_offtimer_seconds", offtimer_seconds)
				.putBoolean("last_offtimer_repeat", offtimer_repeat)
				.putLong("last_stream_time", stream_time)
				.putLong("last_stream_time_update", stream_time_update);
		}
	}

	/**
	 * Writes the previous playback's entry to the prefs. Called under this object's lock.
	 */
	private void saveLastPlay() {
		// Requires lastSpec non-null (both callers check) and pref set by initialize.
		SharedPreferences.Editor edit = pref.edit();

		// The timefree key set includes the seek time; the live set does not. The stream times
		// written are the fields' current values, which both callers still hold from the previous
		// playback when this runs.
		if (lastIsTimeShift) {
			if (lastSpec.station != null && lastSpec.station.id != null) {
				edit.putString("last_timefree_station_id", lastSpec.station.id);
			}
			if (lastSpec.area_or_region_id != null) {
				edit.putString("last_timefree_station_area", lastSpec.area_or_region_id);
			}
			edit
				.putLong("last_timefree_spec_seek_time", lastSpec.seek_time)
				.putLong("last_timefree_spec_program_start", lastSpec.program_start)
				.putLong("last_timefree_spec_program_end", lastSpec.program_end)
				.putInt("last_timefree_playlist_seconds", lastSpec.buffer_duration)
				.putLong("last_timefree_stream_time", stream_time)
				.putLong("last_timefree_stream_time_update", stream_time_update);
		} else {
			if (lastSpec.station != null && lastSpec.station.id != null) {
				edit.putString("last_live_station_id", lastSpec.station.id);
			}
			if (lastSpec.area_or_region_id != null) {
				edit.putString("last_live_station_area", lastSpec.area_or_region_id);
			}

			edit
				.putLong("last_live_spec_program_start", lastSpec.program_start)
				.putLong("last_live_spec_program_end", lastSpec.program_end)
				.putInt("last_live_playlist_seconds", lastSpec.buffer_duration)
				.putLong("last_live_stream_time", stream_time)
				.putLong("last_live_stream_time_update", stream_time_update);
		}
		// commit writes synchronously; saved = true keeps the entry from being written again until
		// a new stream time is accepted.
		edit.commit();
		saved = true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		// A bundle that does not decode to a status is ignored.
		SolvolorPlayStatus status = SolvolorPlayStatus.decodeBundle(intent.getBundleExtra("play_status"));
		if (status == null) {
			return;
		}

		if (status.spec != null) {
			String status_station = (status.spec.station == null) ? null : status.spec.station.id;
			log.d("recv status: frequency=%s station=%s flags=%s", status.spec.fmFrequency, status_station, status.spec.flags);
		}

		boolean playing_changed;
		synchronized (this) {
			// Compared before the overwrite below so the transition can be reported after the lock
			// is released.
			playing_changed = (is_playing != status.is_playing);

			is_playing = status.is_playing;
			boolean is_fm_status = (status.spec != null) && (status.spec.fmFrequency > 0);
			// A duplicate or older status, such as a replayed sticky broadcast, cannot move the
			// stream time backwards.
			boolean stream_time_changed = (status.stream_time_update > 0) && (status.stream_time_update > stream_time_update);

			if (is_fm_status) {
				delay_ms = 0;
				buffer_ratio = 1.0f;
			} else {
				delay_ms = status.delay;
				int buffer_current = status.buffer_current;
				int buffer_max = status.buffer_max;
				// E.g. current 30 of max 120 gives 0.25; current 130 of max 120 is clamped to 1.0;
				// max 0 or a negative current gives 0.
				buffer_ratio = (buffer_max > 0 && buffer_current >= 0) ? (buffer_current <= buffer_max ? (float)buffer_current / (float)buffer_max : 1.0f) : 0;  //カウント誤差のとき、0..1.0からあふれる対策
			}

			stop_reason = status.stop_reason;

			// 前回再生した内容をPrefsに保存する
			if (lastSpec != null && !saved) {
				// An FM status or a status with update time 0 is taken as a playback boundary: the
				// pending entry is written once, before stream_time is overwritten below.
				if (is_fm_status || status.stream_time_update == 0) {
					saveLastPlay();
				}
			}
			// Reads spec.seek_time, which only sendPlayStart sets, so this follows the last play
			// request rather than the status.
			lastIsTimeShift = isTimeShift();

			// && binds tighter than ||, so this is (newer time with a spec) or (FM and playing);
			// an FM status implies status.spec is non-null, so the body can dereference it.
			if ((stream_time_changed && status.spec != null) || is_fm_status && status.is_playing) {
				stream_time = status.stream_time;
				stream_time_update = status.stream_time_update;
				saved = false;

				// Created with an empty station so saveLastPlay can read station fields before any
				// status has carried one.
				if (lastSpec == null) {
					lastSpec = new SolvolorPlaySpec();
					lastSpec.station = new SolvolorStation();
				}
				lastSpec.seek_time = status.spec.seek_time;
				lastSpec.program_start = status.spec.program_start;
				lastSpec.program_end = status.spec.program_end;

				if (status.spec.station != null) {
					lastSpec.station = status.spec.station;
				}
				lastSpec.area_or_region_id = status.spec.area_or_region_id;
				spec.flags = status.spec.flags;

				// Station and area are replaced only when the status carries them, so a status
				// lacking them keeps the values from the play request.
				if (status.spec.station != null) {
					spec.station = status.spec.station;
				}
				if (status.spec.area_or_region_id != null) {
					spec.area_or_region_id = status.spec.area_or_region_id;
				}
			}
		}

		if (playing_changed) {
			if (is_playing) {
				callback.onPlayStart();
			} else {
				callback.onPlayStop();
			}
		} else {
			// Every status without a transition lands here, including the sticky one replayed from
			// initialize.
			callback.onPlayStatusMinor();
		}
	}

	public void onObnoTorComplete(ObnoTorResult auth_result) {
		synchronized (this) {
			spec.auth_result = auth_result;
			// Resolves the id restored by initialize once the station list is available; a station
			// already chosen is kept.
			if (spec.station == null && station_id_tmp != null) {
				spec.station = auth_result.getAllStationList().findStation(station_id_tmp);
			}
		}
	}

	public void sendPlayStop(PlayStopReason reason, long stop_at) {
		String service_class_name = app_meta.getPlayServiceClassName();
		// NoError is replaced so the service always receives an explicit reason; it is sent by
		// enum name.
		if (reason == PlayStopReason.NoError) {
			reason = PlayStopReason.Unknown;
		}
		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(), service_class_name);
		intent.setAction("play_stop");
		intent.putExtra("stop_reason", reason.name());
		intent.putExtra("stop_at", stop_at);
		SolvolorServiceBase.sendIntent(context, intent);
	}

	/**
	 * Clears the station, yet save(Editor) skips a null station, so the stored last_station_id
	 * stays; the stop intent is sent after the lock is released.
	 */
	public void resetStationSelect() {
		synchronized (this) {
			spec.station = null;
			callback.save();
		}
		sendPlayStop(PlayStopReason.SplashProgress, 0);
	}

	/**
	 * login must be non-null. Every argument overwrites the shared spec; buffer_duration and
	 * auth_result are kept from earlier calls. A null freq_place clears the FM fields.
	 */
	public void sendPlayStart(
		LoginAPIResponse login,
		boolean is_limited, String area_or_region_id,
		SolvolorStation station, long program_start, long program_end, long seek_time, boolean fromShare,
		int flags, PlayStopReason dummyStopReason,
		String audience_one_param,
		int remaining_time,
		int available_time, SolvolorFmApi.FrequencyAndPlace freq_place) {

		synchronized (this) {
			// A seek start shows the seek point at once, after the previous playback's entry is
			// saved with its own stream time. An update time of 0 keeps getValidStreamTime at 0
			// until the service reports.
			if (seek_time > 0) {
				// Written before stream_time is replaced so the previous entry keeps its own time;
				// with seek_time <= 0 the stream time is left as it is.
				if (lastSpec != null && !saved) {
					saveLastPlay();
				}
				stream_time = seek_time;
				stream_time_update = 0;
			}

			spec.last_ui_login_session = login.solvolor_session;
			spec.member_ukey = login.member_ukey;
			spec.station = station;
			spec.area_or_region_id = area_or_region_id;
			spec.areafree_only = is_limited;
			spec.seek_time = seek_time;
			spec.from_share = fromShare;
			spec.program_start = program_start;
			spec.program_end = program_end;
			spec.dummy_stop_reason = dummyStopReason;
			spec.flags = flags;
			spec.audience_one_param = audience_one_param;
			spec.remaining_time = remaining_time;
			spec.available_time = available_time;

			if (freq_place != null) {
				spec.fmFrequency = freq_place.frequency;
				spec.fmPlace = freq_place.place;
			} else {
				spec.fmFrequency = 0;
				spec.fmPlace = null;
			}
			callback.save();
		}

		// Runs after the lock is released; proc_send reposts itself when not on the UI thread.
		proc_send.run();
	}

	/**
	 * Always sends from the UI thread. Errors while building or sending are printed and swallowed,
	 * so the caller is not told of a failed start.
	 */
	final Runnable proc_send = new Runnable() {
		public void run() {
			if (!UIUtil.isUIThread()) {
				handler.post(proc_send);
				return;
			}

			try {
				String service_class_name = app_meta.getPlayServiceClassName();
				Intent intent = new Intent();
				intent.setClassName(context.getPackageName(), service_class_name);
				intent.setAction("play_start");
				// E.g. 1800 seconds gives now + 1,800,000 ms; 0 gives Long.MAX_VALUE.
				spec.offtimer_epoch = (offtimer_seconds == 0) ? Long.MAX_VALUE : System.currentTimeMillis() + ((long)offtimer_seconds) * 1000;	// seconds→千分の１秒
				intent.putExtra("play_spec", spec.encodeBundle(true, true, false, true));
				SolvolorServiceBase.sendIntent(context, intent);
				callback.onPlayStart();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Reposts itself to the UI thread; the set_stopper intent is sent only while playing,
	 * otherwise the call has no effect.
	 */
	public void sendStopper(final long offtimerEpoch) {
		if (!UIUtil.isUIThread()) {
			handler.post(new Runnable() {
				public void run() {
					sendStopper(offtimerEpoch);
				}
			});
			return;
		}
		try {
			if (is_playing) {
				String service_class_name = app_meta.getPlayServiceClassName();
				Intent intent = new Intent();
				intent.setClassName(context.getPackageName(), service_class_name);
				intent.setAction("set_stopper");
				intent.putExtra("stop_at", offtimerEpoch);
				SolvolorServiceBase.sendIntent(context, intent);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public synchronized boolean isPlaying() {
		return is_playing;
	}

	/**
	 * isTimeShift and isLive are exact complements on the requested seek time, not on anything
	 * reported by the service.
	 */
	public synchronized boolean isTimeShift() {
		return spec.seek_time > 0;
	}

	public synchronized boolean isLive() {
		return spec.seek_time <= 0;
	}

	public synchronized SolvolorStation getStation() {
		return spec.station;
	}

	/**
	 * E.g. while a timefree spec is active (seek_time > 0), LIVE looks up last_live_station_id, or
	 * station_id_tmp if it is missing, in the auth result's station list. A matching type, missing
	 * pref or auth result, or an unknown type returns the current station.
	 */
	public synchronized SolvolorStation getStation(int last_play_type) {
		SolvolorStation station = spec.station;

		switch (last_play_type) {
		case LAST_PLAY_TYPE_LIVE:
			if (isTimeShift() && pref != null && spec.auth_result != null) {
				// Prefsに保存がなければ、station_id_tmpをデフォルト値とする
				station = spec.auth_result.getAllStationList().findStation(pref.getString("last_live_station_id", station_id_tmp));
			}
			break;
		case LAST_PLAY_TYPE_TIMEFREE:
			if (isLive() && pref != null && spec.auth_result != null) {
				station = spec.auth_result.getAllStationList().findStation(pref.getString("last_timefree_station_id", station_id_tmp));
			}
			break;
		}

		return station;
	}

	public synchronized String getAreaOrRegionId() {
		return spec.area_or_region_id;
	}

	/**
	 * Same selection as getStation(int), but a missing key yields null rather than the current
	 * area.
	 */
	public synchronized String getAreaOrRegionId(int last_play_type) {
		String area_or_region_id = spec.area_or_region_id;

		switch (last_play_type) {
		case LAST_PLAY_TYPE_LIVE:
			if (isTimeShift() && pref != null) {
				area_or_region_id = pref.getString("last_live_station_area", null);
			}
			break;
		case LAST_PLAY_TYPE_TIMEFREE:
			if (isLive() && pref != null) {
				area_or_region_id = pref.getString("last_timefree_station_area", null);
			}
			break;
		}

		return area_or_region_id;
	}

	public synchronized boolean isLastStation(String station_id) {
		return station_id != null && spec.station != null && station_id.equals(spec.station.id);
	}

	@Deprecated
	public synchronized boolean isPlayingStation(String station_id) {
		return isPlaying() && isLastStation(station_id);
	}
	/** 特定のstationがlive再生中否か。UIの表示系で利用 */
	public synchronized boolean isPlayingLive(String station_id) {
		return isPlaying() && isLive() && isLastStation(station_id);
	}

	public synchronized PlayStopReason getStopReason() {
		return stop_reason;
	}

	public synchronized void setStopReason(PlayStopReason value) {
		stop_reason = value;
	}

	/**
	 * Live uses wall-clock time minus the playback delay; timefree uses the last reported stream
	 * time; 0 while stopped.
	 */
	public synchronized long getPlayingTime() {
		if (!isPlaying()) {
			return 0;
		} else if (isLive()) {
			return getPseudoTime();
		} else {
			return getFallbackStreamTime();
		}
	}

	/**
	 * 0 right after a seek start, which sets the update time to 0, until the service reports a
	 * time.
	 */
	public synchronized long getValidStreamTime() {
		return (stream_time_update > 0) ? stream_time : 0;
	}

	public synchronized int getDelay() {
		return delay_ms;
	}

	/**
	 * E.g. a delay of 3000 ms gives now - 3000; FM statuses set the delay to 0, giving plain
	 * wall-clock time.
	 */
	public long getPseudoTime() {
		// 現在時刻から再生遅延を引いた時刻
		return System.currentTimeMillis() - getDelay();
	}

	/** 最後に受信したストリーム時刻を取得する */
	public synchronized long getFallbackStreamTime() {
		return stream_time;
	}

	/**
	 * Same selection as getStation(int); a missing stored key yields 0.
	 */
	public synchronized long getFallbackStreamTime(int last_play_type) {
		long last_stream_time = stream_time;

		switch (last_play_type) {
		case LAST_PLAY_TYPE_LIVE:
			if (isTimeShift() && pref != null) {
				last_stream_time = pref.getLong("last_live_stream_time", 0);
			}
			break;
		case LAST_PLAY_TYPE_TIMEFREE:
			if (isLive() && pref != null) {
				last_stream_time = pref.getLong("last_timefree_stream_time", 0);
			}
			break;
		}

		return last_stream_time;
	}

	/** ストリームデータを受信した場合の受信時刻(ms) */
	public synchronized long getStreamTimeUpdate() {
		return stream_time_update;
	}

	/** ストリーム時刻を設定し、更新時刻を現在時刻にする */
	public void setStreamTime(long stream_time) {
		// The update time becomes now, so a following service status is accepted only if its
		// update time is later.
		this.stream_time = stream_time;
		this.stream_time_update = System.currentTimeMillis();
	}

	/** STREAM BUFFER の、現在位置/最大サイズ の比率 (0.0f〜1.0f) */
	public float getBufferRatio() {
		synchronized (this) {
			return buffer_ratio;
		}
	}

	public synchronized int getOffTimerDuration() {
		return offtimer_seconds;
	}

	public synchronized boolean isOffTimerRepeat() {
		return offtimer_repeat;
	}

	/**
	 * Stored only; it reaches the service in the next play_start spec. A running playback's stop
	 * time is set by sendStopper.
	 */
	public void __setOffTimerDuration(int value) {
		synchronized (this) {
			offtimer_seconds = value;
			callback.save();
		}
	}

	public void __setOffTimerRepeat(boolean value) {
		synchronized (this) {
			offtimer_repeat = value;
			callback.save();
		}
	}

	public synchronized int getBufferDuration() {
		return spec.buffer_duration;
	}

	/**
	 * Sent to the service with the next play_start spec.
	 */
	public void __setBufferDuration(int value) {
		synchronized (this) {
			spec.buffer_duration = value;
			callback.save();
		}
	}

	/**
	 * True only while playing with a reported stream time (> 0), a station whose id equals
	 * prog.station_id, and start_at <= time < end_at. E.g. start 1000, end 2000: time 2000 gives
	 * false. A null prog is logged and gives false.
	 */
	public boolean isPlayingProgram(SolvolorProgram.Item prog, long start_at, long end_at) {
		synchronized (this) {
			if (prog == null) {
				log.d("isPlayingProgram: missing program information");
			} else if (!isPlaying()) {
				return false;
			} else {
				long pt = getValidStreamTime();
				if (pt <= 0) {
					return false;
				} else {
					SolvolorStation station = getStation();
					return (station == null || !prog.station_id.equals(station.id)) ? false : (start_at <= pt && pt < end_at);
				}
			}
			return false;
		}
	}

	public long getProgramStart() {
		return spec.program_start;
	}

	/**
	 * Same selection as getStation(int); a missing stored key yields 0.
	 */
	public long getProgramStart(int last_play_type) {
		long program_start = spec.program_start;

		switch (last_play_type) {
		case LAST_PLAY_TYPE_LIVE:
			if (isTimeShift() && pref != null) {
				program_start = pref.getLong("last_live_spec_program_start", 0);
			}
			break;
		case LAST_PLAY_TYPE_TIMEFREE:
			if (isLive() && pref != null) {
				program_start = pref.getLong("last_timefree_spec_program_start", 0);
			}
			break;
		}

		return program_start;
	}

	public long getProgramEnd() {
		return spec.program_end;
	}

	/**
	 * Same selection as getStation(int); a missing stored key yields 0.
	 */
	public long getProgramEnd(int last_play_type) {
		long program_end = spec.program_end;

		switch (last_play_type) {
		case LAST_PLAY_TYPE_LIVE:
			if (isTimeShift() && pref != null) {
				program_end = pref.getLong("last_live_spec_program_end", 0);
			}
			break;
		case LAST_PLAY_TYPE_TIMEFREE:
			if (isLive() && pref != null) {
				program_end = pref.getLong("last_timefree_spec_program_end", 0);
			}
			break;
		}

		return program_end;
	}

	public int getFlags() {
		return spec.flags;
	}

	/**
	 * Read from the service base on each call, not cached; both FM checks below compare it with 1.
	 */
	public int getEngineLastUsed() {
		return SolvolorServiceBase.getEngineLastUsed(context);
	}

	public boolean isFmEnabled() {
		return getEngineLastUsed() == 1;
	}

	public boolean isFmListening() {
		return getEngineLastUsed() == 1 && isPlaying();
	}

	public int getFmFrequency() {
		return spec.fmFrequency;
	}

	public String getFmPlace() {
		return spec.fmPlace;
	}

	public void onUIActivated() {
	}

	public void onUIDeactivated() {
	}
}
