/*
 * Holds the parameters of one playback request: station, area, auth result, program window, seek
 * position, off timer, buffer size and FM tuning. It carries them across Bundle boundaries.
 * fromBundle and toBundle use the same string keys. toBundle can drop authentication and detail
 * fields to pass on a reduced copy, and fromBundle falls back to the constructor defaults for
 * absent keys. The copy constructor duplicates field values but shares the objects they reference.
 */
package app.obnotor;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * どのラジオ局をどのエリア情報で再生するか
 */
public class PlaySpec {
    /**
     * NRと認証を使うための情報
     */
    public ObnoTorInfo authResult;

    public String lastUiLoginSession;

    public String memberUkey;


    public boolean areaFreeOnly;

    public Station station;
    /**
     * volatile, so a write to either time on one thread is visible to readers on other threads;
     * the two fields are still written separately, not as one atomic pair.
     */
    public volatile long programStart, programEnd;
    public long seekTime;
    public String stationArea;


    /**
     * Long.MAX_VALUE is also the value fromBundle keeps when the key is absent.
     */
    public long offTimerEpoch = Long.MAX_VALUE;

    /**
     * 60 is also the fallback fromBundle uses when the key is absent.
     */
    public int bufferDuration = 60;


    public PlayStopReason stopReason;
    public int flags;
    public String audienceOneParam;
    public boolean fromShare;

    public long remainingTime, availableTime;

    public int fmFrequency;
    public String fmPlace;

    public PlaySpec() {

    }

    public static PlaySpec fromBundle(Bundle bundle) {
        // A null Bundle yields null, not an empty spec.
        if(bundle == null) {
            return null;
        }
        PlaySpec spec = new PlaySpec();
        spec.authResult = ObnoTorInfo.fromBundle(bundle.getBundle("auth_result"));
        spec.station = Station.fromBundle(bundle.getBundle("station"));
        spec.stationArea = bundle.getString("station_area");
        spec.lastUiLoginSession = bundle.getString("last_ui_login_session");
        spec.memberUkey = bundle.getString("member_ukey");
        // Each typed getter gets the field's current value as its default, so a missing key leaves
        // the constructor default; with no "offtimer_epoch" key, for example, the field stays
        // Long.MAX_VALUE.
        spec.offTimerEpoch = bundle.getLong("offtimer_epoch", spec.offTimerEpoch);
        spec.bufferDuration = bundle.getInt("buffer_duration", spec.bufferDuration);
        spec.areaFreeOnly = bundle.getBoolean("areafree_only", false);

        spec.programStart = bundle.getLong("program_start", spec.programStart);
        spec.programEnd = bundle.getLong("program_end", spec.programEnd);
        spec.seekTime = bundle.getLong("seek_time", spec.seekTime);
        // The stop reason travels as its enum name; an empty or missing string leaves stopReason
        // null.
        String dummyStopReason = bundle.getString("dummy_stop_reason");
        if(!TextUtils.isEmpty(dummyStopReason)) {
            spec.stopReason = PlayStopReason.fromName(dummyStopReason);
        }
        spec.flags = bundle.getInt("flags", 0);
        spec.audienceOneParam = bundle.getString("audience_one_param");
        spec.remainingTime = bundle.getLong("remaining_time", 0L);
        spec.availableTime = bundle.getLong("available_time", 0L);
        spec.fromShare = bundle.getBoolean("from_share", spec.fromShare);

        spec.fmFrequency = bundle.getInt("fmFrequency", spec.fmFrequency);
        spec.fmPlace = bundle.getString("fmPlace");
        return spec;
    }

    // フィールドを削ったBundle
    public Bundle toBundle(boolean auth, boolean authDetail, boolean stationDetail, boolean ukey) {
        // auth gates every authentication field: authResult, lastUiLoginSession, memberUkey and
        // areaFreeOnly. authDetail and ukey only shape the nested authResult bundle, and
        // stationDetail shapes both the nested authResult bundle and the station bundle. With auth
        // false, fromBundle later reads areaFreeOnly as false.
        Bundle bundle = new Bundle();

        if(authResult != null && auth) {
            bundle.putBundle("auth_result", authResult.toBundle(authDetail, stationDetail, ukey));
        }
        if(station != null) {
            bundle.putBundle("station", station.toBundle(stationDetail));
        }
        if(stationArea != null) {
            bundle.putString("station_area", stationArea);
        }
        if(lastUiLoginSession != null && auth) {
            bundle.putString("last_ui_login_session", lastUiLoginSession);
        }
        if(memberUkey != null && auth) {
            bundle.putString("member_ukey", memberUkey);
        }

        // Primitive fields are always written, so a round trip restores them exactly, whatever the
        // flags.
        bundle.putLong("offtimer_epoch", offTimerEpoch);
        bundle.putInt("buffer_duration", bufferDuration);
        if(auth) {
            bundle.putBoolean("areafree_only", areaFreeOnly);
        }

        bundle.putLong("program_start", programStart);
        bundle.putLong("program_end", programEnd);
        bundle.putLong("seek_time", seekTime);
        if(stopReason != null) {
            bundle.putString("dummy_stop_reason", stopReason.name());
        }
        bundle.putInt("flags", flags);
        bundle.putString("audience_one_param", audienceOneParam);
        bundle.putLong("remaining_time", remainingTime);
        bundle.putLong("available_time", availableTime);
        bundle.putBoolean("from_share", fromShare);

        bundle.putInt("fmFrequency", fmFrequency);
        bundle.putString("fmPlace", fmPlace);
        return bundle;
    }

    public boolean hasFlag() {
        // Tests bit 0 only: flags 5 gives true, and 4 gives false.
        return (flags & 1) != 0;
    }

    public boolean isStationSet() {
        // A station whose id equals the FM tuner name does not count as set; stationId must be
        // non-null, or equals throws.
        return station != null && !station.stationId.equals(FmApi.TUNER_NAME);
    }

    public boolean isSeeking() {
        // A seekTime of 0 or less means the spec is not seeking.
        return seekTime > 0L;
    }

    /**
     * Shallow copy: authResult and station are shared with the source, so changing them through
     * one spec affects both; a null argument throws NullPointerException.
     */
    public PlaySpec(PlaySpec spec) {
        this.authResult = spec.authResult;
        this.lastUiLoginSession = spec.lastUiLoginSession;
        this.memberUkey = spec.memberUkey;
        this.areaFreeOnly = spec.areaFreeOnly;

        this.station = spec.station;
        this.programStart = spec.programStart;
        this.programEnd = spec.programEnd;
        this.seekTime = spec.seekTime;

        this.stationArea = spec.stationArea;

        this.offTimerEpoch = spec.offTimerEpoch;
        this.bufferDuration = spec.bufferDuration;

        this.stopReason = spec.stopReason;
        this.flags = spec.flags;
        this.audienceOneParam = spec.audienceOneParam;
        this.fromShare = spec.fromShare;
        this.remainingTime =spec.remainingTime;
        this.availableTime = spec.availableTime;

        this.fmFrequency = spec.fmFrequency;
        this.fmPlace = spec.fmPlace;


    }
}
