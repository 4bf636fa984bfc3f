/*
 * Keeps one playback status object and republishes all of it as a sticky broadcast when playback
 * starts, stops, buffers, retries or progresses. Each send method updates some fields and then
 * calls _send, which stamps update times and encodes the status under the action name read from
 * the app metadata. setDummySpec, resetBufferState, resetDelay and invalidateStreamTime change
 * fields without broadcasting, so their changes go out with the next send.
 */
package jp.solvolor.LibService;

import android.content.Context;
import android.content.Intent;

import jp.solvolor.LibBase.PlayStopReason;
import jp.solvolor.LibBase.SolvolorMeta;
import jp.solvolor.LibBase.SolvolorPlaySpec;
import jp.solvolor.LibBase.SolvolorPlayStatus;
import jp.solvolor.LibUtil.LogCategory;

/**
 * Holds one SolvolorPlayStatus and rebroadcasts its whole state as a sticky broadcast after each
 * change, so late receivers get the latest status.
 */
public class PlayStatusSender {
	private final Context context;

	public final SolvolorPlayStatus status;
	final SolvolorMeta app_meta;

	static final LogCategory log = new LogCategory("PlayStatusSender");

	PlayStatusSender(Context context,SolvolorMeta app_meta) {
		this.context = context.getApplicationContext();
		this.app_meta = app_meta;

		status = new SolvolorPlayStatus();

		// Every broadcast uses this action, which is read once here.
		sticky_action = app_meta.getPlayStatusStickyActionName();
	}

	private void _send() {
		// while FM is playing, the stream time follows the current clock
		if (status.spec != null && status.spec.fmFrequency > 0 && status.is_playing) {
			status.stream_time = System.currentTimeMillis();
			status.stream_time_update = System.currentTimeMillis();
		}

		// time_update is stamped on every send, even when no other field changed.
		status.time_update= System.currentTimeMillis();

		Intent intent = new Intent(sticky_action);
		intent.putExtra("play_status", status.encodeBundle());

		log.d("_send bPlay=%s,isRadio=%s",
			intent.getBundleExtra("play_status").getBoolean("is_playing", false),
			SolvolorServiceBase.getEngineLastUsed(context)
			);

		context.sendStickyBroadcast(intent);
	}

	public void sendPlayStart(SolvolorPlaySpec spec) {
		status.spec = spec;
		// Only time-shift specs seed stream_time from the seek position; other specs keep the
		// previous value until progress arrives.
		if (spec.isTimeShift())
			status.stream_time = spec.seek_time;
		
		log.d("sendPlayStart bPlay=true,isRadio=%s", SolvolorServiceBase.getEngineLastUsed(context));

		status.is_playing = true;
		status.stop_reason = PlayStopReason.NoError;

		_send();
	}
	
	public void setDummySpec(SolvolorPlaySpec spec) {
		status.spec = spec;
		status.stream_time = spec.seek_time; // とりあえず
		status.stream_time_update = System.currentTimeMillis();
	}

	public void sendPlayStop(PlayStopReason stop_reason,long stream_time) {
		log.d("sendPlayStop bPlay=false,isRadio=%s reason=%s", SolvolorServiceBase.getEngineLastUsed(context),stop_reason);

		status.is_playing = false;
		status.stop_reason = stop_reason;

		// A stream_time of 0 or less keeps the last known position and its update time.
		if(stream_time>0){
			status.stream_time = stream_time;
			status.stream_time_update = System.currentTimeMillis();
		}

		_send();
	}
	
	public void send() {
		_send();
	}

	public void sendBufferUnderrun() {
		// buffer
		status.time_buffer_underrun = System.currentTimeMillis();
		//TODO buffering : notify underrun

		_send();
	}

	public void sendSessionRetry() {
		// notify session retry
		status.time_session_retry = System.currentTimeMillis();

		_send();
	}

	public void sendBufferChanged(int current) {
		// buffering
		boolean bChanged = false;

		// Broadcast only when the level changes or sets a new peak; with buffer_current 20 and
		// buffer_max 50, a call with 30 sends, and a second call with 30 does not.
		if (current != status.buffer_current) {
			status.buffer_current = current;
			bChanged = true;
		}
		if (current > status.buffer_max) {
			status.buffer_max = current;
			bChanged = true;
		}

		//TODO buffering : 90%超えたりしたらあわせて通知したいなぁ

		if (bChanged){
			_send();
		}
	}

	public void resetBufferState(int current) {
		// buffering
		status.buffer_current = 0;
		// buffer_max starts at current rather than 0, so later calls only raise the peak above
		// this baseline.
		status.buffer_max = current;
	}

	private static final long delay_ms_max = 240 * 1000;

	public void sendProgress(long clock, long strtc_time,boolean use_buffer_duration,int buffer_duration_sec) {
		status.stream_time  = strtc_time;
		status.stream_time_update = clock;

		// 速度計算とバッファが多すぎる対応
		long delay = clock - strtc_time;
		if(use_buffer_duration)
			delay = buffer_duration_sec*1000L;
		delay = Math.max(0, Math.min(delay_ms_max, delay));

		status.delay = (int) delay;

		_send();
	}

	public void resetDelay(SolvolorPlaySpec play_spec){
		// buffer_duration is in seconds and is stored here in milliseconds.
		status.delay = play_spec.buffer_duration*1000;
	}

	public int getDelay(int default_sec){
		// A delay of zero or less falls back to default_sec; a delay of 0 with default 5 returns
		// 5000 ms.
		return status.delay<=0?default_sec*1000:status.delay;
	}

	public void invalidateStreamTime() {
		// The cleared update stamp is broadcast with the next send.
		status.stream_time_update = 0L;
	}

	private final String sticky_action;
}
