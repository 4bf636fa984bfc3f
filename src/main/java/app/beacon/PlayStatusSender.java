/*
 * Keeps one PlayStatus describing playback and republishes it as a sticky broadcast, under the
 * action returned by api0.getLocale(), whenever a start, stop, position, buffer or timing change
 * is reported. Most mutators update some status fields and then call broadcastStatus.
 * setDurationInfo, clearPosition, resetProgress and setCurrentProgram only change fields, which
 * wait for the next send. Because the broadcast is sticky, the last status sent stays available to
 * receivers that register later.
 */
package app.beacon;

import android.content.Context;
import android.content.Intent;

import app.obnotor.ApiEndpoints;
import app.obnotor.PlaySpec;
import app.obnotor.PlayStatus;
import app.obnotor.PlayStopReason;

import jp.solvolor.LibUtil.Logger;

public class PlayStatusSender {
	static final Logger LOG = new Logger("PlayStatusSender");
	private final String action;
	private final Context appContext;
	final ApiEndpoints api;
	public final PlayStatus status;

	PlayStatusSender(Context context, ApiEndpoints api0) {
		super();
		this.appContext = context.getApplicationContext();
		this.api = api0;
		status = new PlayStatus();
		action = api0.getLocale();
	}

	private void broadcastStatus() {

		// For a playing FM program, where the frequency is above zero, the stream time and its
		// update time are both set to now on every send.
		if (status.spec != null && status.spec.fmFrequency > 0) {
			if (status.isPlaying) {
				status.streamTime = System.currentTimeMillis();
				status.streamTimeUpdate = System.currentTimeMillis();
			}
		}
		// timeUpdate is stamped on every send, whatever else changed.
		status.timeUpdate = System.currentTimeMillis();
		Intent intent = new Intent(action);
		intent.putExtra("play_status", status.toBundle());
		LOG.log("_send bPlay=%s,isRadio=%s",
										intent.getBundleExtra("play_status")
												.getBoolean("is_playing", false),
				FmService.getLastUsedEngine(appContext));
		appContext.sendStickyBroadcast(intent);
	}

	/**
	 * Returns status.delay in milliseconds when positive, otherwise converts the argument: with
	 * delay 0 and seconds 15 the result is 15000.
	 */
	public int resolveDuration(int seconds) {
		int delay = status.delay;
		if (delay <= 0)
			delay = seconds * 1000;
		return delay;
	}

	public void clearPosition() {
		status.streamTimeUpdate = 0;
	}

	public void resetProgress(int max) {
		status.bufferCurrent = 0;
		status.bufferMax = max;
	}

	public void setDurationInfo(PlaySpec programSpec) {
		// Converts seconds to milliseconds; nothing is sent until the next broadcast.
		status.delay = programSpec.bufferDuration * 1000;
	}

	public void refresh() {
		broadcastStatus();
	}

	/**
	 * Sends only when the value changed or exceeds bufferMax, which grows to fit: with max 100,
	 * reporting 120 sets both fields to 120 and sends, while repeating the current value at or
	 * below max returns silently.
	 */
	public void updateProgress(int bufferCurrent) {
		boolean changed = false;
		if (bufferCurrent != status.bufferCurrent) {
			status.bufferCurrent = bufferCurrent;
			changed = true;
		}
		if (bufferCurrent > status.bufferMax) {
			status.bufferMax = bufferCurrent;
		} else if (!changed) {
			return;
		}

		broadcastStatus();
	}

	public void markUpdated() {
		status.timeBufferUnderrun = System.currentTimeMillis();
		broadcastStatus();
	}

	public void sendPlayStart(PlaySpec program) {
		status.spec = program;
		if (program.isSeeking()) {
			status.streamTime = program.seekTime;
		}
		LOG.log("sendPlayStart bPlay=true,isRadio=%s", FmService.getLastUsedEngine(appContext));
		status.isPlaying = true;
		status.stopReason = PlayStopReason.NoError;
		broadcastStatus();
	}

	public void sendPlayStop(PlayStopReason stopReason, long streamTime) {
		LOG.log("sendPlayStop bPlay=false,isRadio=%s reason=%s", FmService.getLastUsedEngine(appContext),
											stopReason);
		status.isPlaying = false;
		status.stopReason = stopReason;
		// A stream time of zero or less keeps the previous position.
		if (streamTime > 0) {
			status.streamTime = streamTime;
			status.streamTimeUpdate = System.currentTimeMillis();
		}
		broadcastStatus();
	}

	public void updatePosition(long realtime, long streamTime, boolean delaySpecified,
							   int delay) {
		status.streamTime = streamTime;
		status.streamTimeUpdate = realtime;
		// Clamps the delay to 0..240000 ms, so the int cast cannot overflow: a stated delay of 5 s
		// gives 5000, a measured gap of 300000 ms gives 240000, and a negative gap gives 0.
		long duration =
				Math.max(0, Math.min(240000L, delaySpecified ? 1000L * delay :
						realtime - streamTime));
		status.delay = (int) duration;
		broadcastStatus();
	}

	public void markBufferEnd() {
		status.timeSessionRetry = System.currentTimeMillis();
		broadcastStatus();
	}

	public void setCurrentProgram(PlaySpec programSpec) {
		// Nothing is broadcast here; refresh() or another sending call publishes the new program.
		status.spec = programSpec;
		status.streamTime = programSpec.seekTime;
		status.streamTimeUpdate = System.currentTimeMillis();
	}
}
