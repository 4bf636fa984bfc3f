/*
 * Builder for the settings of one playback start: station, area or region, timeshift times, flags,
 * FM frequency choice and a stop reason; each setter returns the object for chaining and start
 * passes it to SolvolorManager.play_start.
 */
package jp.solvolor.LibClient;

import jp.solvolor.LibBase.PlayStopReason;
import jp.solvolor.LibBase.SolvolorFmApi;
import jp.solvolor.LibBase.SolvolorStation;

public class PlayStartOptions {

	/**
	 * Bit set; addFlags ORs bits in and removeFlags clears them.
	 */
	int flags;

	boolean autoFmFrequency = true;

	public SolvolorStation station;

	SolvolorFmApi.FrequencyAndPlace fmFrequencyPlace;

	long program_start;

	long program_end;

	long seek_time;

	PlayStopReason dummy_stop_reason;

	String area_or_region_id;

	SolvolorManager solvolor;

	public PlayStartOptions(SolvolorManager solvolor, String area_or_region_id, SolvolorStation station) {
		this.solvolor = solvolor;
		this.area_or_region_id = area_or_region_id;
		this.station = station;
	}

	public PlayStartOptions timeshift(long program_start, long program_end,
			long seek_time) {
		this.program_start = program_start;
		this.program_end = program_end;
		this.seek_time = seek_time;
		return this;
	}

	public PlayStartOptions addFlags(int flags) {
		this.flags |= flags;
		return this;
	}

	public PlayStartOptions removeFlags(int flags) {
		this.flags &= ~flags;
		return this;
	}

	/**
	 * Turning automatic frequency on discards any explicit frequency and place.
	 */
	public PlayStartOptions autoFmFrequency(boolean value) {
		this.autoFmFrequency = value;
		if (value) {
			fmFrequencyPlace = null;
		}
		return this;
	}

	/**
	 * Choosing a frequency and place turns automatic selection off.
	 */
	public PlayStartOptions fmFrequencyPlace(SolvolorFmApi.FrequencyAndPlace f) {
		this.autoFmFrequency = false;
		this.fmFrequencyPlace = f;
		return this;
	}

	public PlayStartOptions dummyStopReason(PlayStopReason sr) {
		this.dummy_stop_reason = sr;
		return this;
	}

	public void start() {
		solvolor.play_start(this);
	}
}
