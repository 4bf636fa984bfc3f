/*
 * A snapshot of playback state (playing flag, stop reason, buffer fill, delay and stream clock)
 * paired with the PlaySpec it belongs to, converted to and from a Bundle with matching keys. The
 * spec is written in its most reduced form, without authentication or station detail, so a
 * restored status carries only the basic spec fields.
 */
package app.obnotor;

import android.os.Bundle;

import jp.solvolor.LibUtil.Logger;

/**
 * 再生状態
 */
public class PlayStatus {
    static final Logger log = new Logger("RkStatus");

    public PlaySpec spec;
    public long timeUpdate;


    public boolean isPlaying;

    /**
     * 停止状態
     */
    public PlayStopReason stopReason;


    public long timeBufferUnderrun;
    public long timeSessionRetry;

    public int bufferCurrent;
    public int bufferMax;

    public int delay;

    public long streamTime, streamTimeUpdate;

    public PlayStatus() {
        delay = 0;
        timeUpdate = 0L;
        isPlaying = false;
        // stopReason starts non-null, and toBundle relies on this when it calls name().
        stopReason = PlayStopReason.NoError;
        timeBufferUnderrun = 0L;
        timeSessionRetry = 0L;
        bufferCurrent = 0;
        // bufferMax starts at 1, not 0, so the ratio bufferCurrent / bufferMax is defined on a
        // fresh status.
        bufferMax = 1;
        streamTime = streamTimeUpdate = 0L;
    }

    public static PlayStatus fromBundle(Bundle bundle) {
        if(bundle == null) {
            return null;
        }
        PlayStatus status = new PlayStatus();
        status.timeUpdate = bundle.getLong("time_update", status.timeUpdate);
        // A missing "spec" entry gives a null spec, because PlaySpec.fromBundle returns null for a
        // null Bundle.
        status.spec = PlaySpec.fromBundle(bundle.getBundle("spec"));
        status.isPlaying = bundle.getBoolean("is_playing", status.isPlaying);

        String stopReasonStr = bundle.getString("stop_reason");
        // A missing key, or a name that fromName cannot resolve, leaves the default NoError.
        if(stopReasonStr != null) {
            PlayStopReason stopReason = PlayStopReason.fromName(stopReasonStr);
            if(stopReason != null) {
                status.stopReason = stopReason;
            }
        }

        status.timeBufferUnderrun = bundle.getLong("time_buffer_underrun", status.timeBufferUnderrun);
        status.timeSessionRetry = bundle.getLong("time_session_retry", status.timeSessionRetry);

        status.bufferCurrent = bundle.getInt("buffer_current", status.bufferCurrent);
        status.bufferMax = bundle.getInt("buffer_max", status.bufferMax);
        status.delay = bundle.getInt("delay", status.delay);
        status.streamTime = bundle.getLong("stream_time", status.streamTime);
        status.streamTimeUpdate = bundle.getLong("stream_time_update", status.streamTimeUpdate);
        return status;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        bundle.putLong("time_update", timeUpdate);
        if(spec != null) {
            // With all four flags false, the nested spec drops authResult, the login session, the
            // member key and areaFreeOnly, and the station is written without detail.
            bundle.putBundle("spec", spec.toBundle(false, false, false, false));
        }
        bundle.putBoolean("is_playing", isPlaying);
        // Throws NullPointerException if stopReason has been set to null.
        bundle.putString("stop_reason", stopReason.name());

        bundle.putLong("time_buffer_underrun", timeBufferUnderrun);
        bundle.putLong("time_session_retry", timeSessionRetry);

        bundle.putInt("buffer_current", bufferCurrent);
        bundle.putInt("buffer_max", bufferMax);
        bundle.putInt("delay", delay);
        bundle.putLong("stream_time", streamTime);
        bundle.putLong("stream_time_update", streamTimeUpdate);

        return bundle;
    }
}
