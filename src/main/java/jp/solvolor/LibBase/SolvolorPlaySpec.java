/*
 * Describes one playback request, covering station, area, time-shift window, timers, flags and
 * account values, and carries it between Android components as a Bundle. encodeBundle writes each
 * field under a private key, and decodeBundle reads them back into a fresh object whose initial
 * values act as defaults for absent keys. The copy constructor duplicates a spec field by field.
 */
package jp.solvolor.LibBase;

import android.os.Bundle;
import android.text.TextUtils;

public class SolvolorPlaySpec {
	public static final String EXTRA_PLAY_SPEC = "play_spec";
	public final static String EXTRA_STOP_REASON = "stop_reason";
	public final static String EXTRA_STOP_AT = "stop_at";

	private static final String EXTRA_AUTH_RESULT = "auth_result";
	public ObnoTorResult auth_result;
	
	private final static String EXTRA_LAST_UI_LOGIN_SESSION = "last_ui_login_session";
	public String last_ui_login_session;
	private static final String EXTRA_AREAFREE_ONLY = "areafree_only";
	public boolean areafree_only;

	private static final String EXTRA_MEMBER_UKEY = "member_ukey";
	public String member_ukey;
	
	private static final String EXTRA_STATION = "station";
	public SolvolorStation station;
	
	private static final String EXTRA_STATION_AREA = "station_area";
	public String area_or_region_id;

	private static final String EXTRA_OFFTIMER_EPOCH = "offtimer_epoch";
	public long offtimer_epoch = Long.MAX_VALUE;
	private static final String EXTRA_BUFFER_DURATION = "buffer_duration";
	public int buffer_duration = 60;

	private static final String EXTRA_PROGRAM_START = "program_start";
	private static final String EXTRA_PROGRAM_END = "program_end";
	private static final String EXTRA_SEEK_TIME = "seek_time";
	/**
	 * volatile so that a write on one thread is seen by reads on another without locking.
	 */
	public volatile long program_start;
	public volatile long program_end;
	public long seek_time;

	private static final String EXTRA_DUMMY_STOP_REASON = "dummy_stop_reason";
	public PlayStopReason dummy_stop_reason; 

	/**
	 * Bits OR-ed into flags: flags 3 sets both bits, so fromShareDialog returns true, while flags
	 * 2 makes it return false.
	 */
	public final static int FLAG_FROM_SHARE_DIALOG = 0x0001;
	public final static int FLAG_NO_LIMIT = 0x0002;
	private static final String EXTRA_FLAGS = "flags";
	public int flags;

	public static final int pcm_initial_buffer = 2;
	public static final int STREAM_VOLUME_MAX = 65535;
	public static final int STREAM_VOLUME_MIN = 0;
	
	private static final String EXTRA_AUDIENCE_ONE_PARAM = "audience_one_param";
	public String audience_one_param;

	public long remaining_time;
	private static final String EXTRA_REMAINING_TIME = "remaining_time";

	public long available_time;
	private static final String EXTRA_AVAILABLE_TIME = "available_time";
	
	public boolean from_share;
	private static final String EXTRA_FROM_SHARE = "from_share";

	public static final String ACTION_APP_RESET = "app_reset";
	public static final String ACTION_PLAY_START = "play_start";
	public static final String ACTION_SET_STOPPER = "set_stopper";
	public static final String ACTION_PLAY_STOP = "play_stop";
	
	private static final String EXTRA_FM_FREQUENCY = "fmFrequency";
	public int fmFrequency;
	private static final String EXTRA_FM_PLACE = "fmPlace";
	public String fmPlace;

	public SolvolorPlaySpec() {

	}
	
	/**
	 * Copies references, not objects: the copy shares auth_result, station and dummy_stop_reason
	 * with src, so a change to one of those objects shows in both specs.
	 */
	public SolvolorPlaySpec(SolvolorPlaySpec src){
		this.auth_result = src. auth_result;
		this.last_ui_login_session = src.last_ui_login_session;
		this.member_ukey =  src.member_ukey;
		this.areafree_only = src.areafree_only;
		
		this.station = src.station;
		this.program_start = src.program_start;
		this.program_end = src.program_end;
		this.seek_time = src.seek_time;

		this.area_or_region_id = src.area_or_region_id;
		this.offtimer_epoch = src.offtimer_epoch;
		this.buffer_duration = src.buffer_duration;
		this.dummy_stop_reason = src.dummy_stop_reason;
		this.flags = src.flags;
		this.audience_one_param = src.audience_one_param;
		this.from_share = src.from_share;
		
		this.remaining_time = src.remaining_time;
		this.available_time = src.available_time;

		this.fmFrequency = src.fmFrequency;
		this.fmPlace = src.fmPlace;

	}
	
	public Bundle encodeBundle(boolean allow_nonauth,boolean error_log,boolean encodeLoginSession,boolean encodeRegionId) {
		Bundle out = new Bundle();
		// With allow_nonauth false, the auth result, login session, member key and areafree_only
		// are left out; on decode the strings come back null and areafree_only comes back false.
		// encodeRegionId reaches only the auth result.
		if( auth_result != null && allow_nonauth )
			out.putBundle(EXTRA_AUTH_RESULT, auth_result.encodeBundle(error_log,encodeLoginSession,encodeRegionId));
		
		if( station != null ){
			// Only encodeLoginSession is passed on to the station's own encoding.
			out.putBundle(EXTRA_STATION, station.encodeBundle(encodeLoginSession));
		}
		
		if( area_or_region_id != null )
			out.putString(EXTRA_STATION_AREA, area_or_region_id);
		if( last_ui_login_session != null && allow_nonauth)
			out.putString(EXTRA_LAST_UI_LOGIN_SESSION, last_ui_login_session);
		if( member_ukey != null && allow_nonauth){
			out.putString(EXTRA_MEMBER_UKEY, member_ukey);
		}

		// The primitive fields from here on are always written, so a decoded spec gets these exact
		// values rather than the defaults.
		out.putLong(EXTRA_OFFTIMER_EPOCH, offtimer_epoch);
		out.putInt(EXTRA_BUFFER_DURATION, buffer_duration);
		
		if( allow_nonauth)
			out.putBoolean(EXTRA_AREAFREE_ONLY, areafree_only);

		out.putLong(EXTRA_PROGRAM_START, program_start);
		out.putLong(EXTRA_PROGRAM_END, program_end);
		out.putLong(EXTRA_SEEK_TIME, seek_time);

		if( dummy_stop_reason != null)
			out.putString(EXTRA_DUMMY_STOP_REASON, dummy_stop_reason.name());

		out.putInt(EXTRA_FLAGS, flags);
		
		// Written even when null; getString then returns null on decode, the same as for an absent
		// key.
		out.putString(EXTRA_AUDIENCE_ONE_PARAM, audience_one_param );
	
		out.putLong(EXTRA_REMAINING_TIME, remaining_time);
	
		out.putLong(EXTRA_AVAILABLE_TIME, available_time);

		out.putBoolean(EXTRA_FROM_SHARE, from_share);

		out.putInt(EXTRA_FM_FREQUENCY, fmFrequency);
		out.putString(EXTRA_FM_PLACE, fmPlace);

		return out;
	}
	
	public static SolvolorPlaySpec decodeBundle(Bundle in) {
		// A null Bundle gives null rather than an empty spec.
		if(in==null)return null;
		SolvolorPlaySpec out = new SolvolorPlaySpec();
		out.auth_result = ObnoTorResult.decodeBundle(in.getBundle(EXTRA_AUTH_RESULT));

		out.station = SolvolorStation.decodeBundle(in.getBundle(EXTRA_STATION));
		
		out.area_or_region_id = in.getString(EXTRA_STATION_AREA);
		
		out.last_ui_login_session =  in.getString(EXTRA_LAST_UI_LOGIN_SESSION);

		out.member_ukey = in.getString(EXTRA_MEMBER_UKEY);

		// Defaults come from the fresh object, so a missing key leaves Long.MAX_VALUE and 60 here.
		out.offtimer_epoch = in.getLong(EXTRA_OFFTIMER_EPOCH, out.offtimer_epoch);
		out.buffer_duration = in.getInt(EXTRA_BUFFER_DURATION, out.buffer_duration);
		
		out.areafree_only = in.getBoolean(EXTRA_AREAFREE_ONLY,false);
		
		out.program_start = in.getLong(EXTRA_PROGRAM_START, out.program_start);
		out.program_end = in.getLong(EXTRA_PROGRAM_END, out.program_end);
		out.seek_time = in.getLong(EXTRA_SEEK_TIME, out.seek_time);

		String n = in.getString(EXTRA_DUMMY_STOP_REASON);
		// The enum is parsed only for a non-empty name; an absent or empty name leaves
		// dummy_stop_reason null.
		if( !TextUtils.isEmpty(n))
			out.dummy_stop_reason = PlayStopReason.parse(n);
		
		// Absent flags, remaining_time and available_time all decode as 0.
		out.flags = in.getInt(EXTRA_FLAGS,0);

		out.audience_one_param = in.getString(EXTRA_AUDIENCE_ONE_PARAM);
		
		out.remaining_time = in.getLong(EXTRA_REMAINING_TIME,0);
	
		out.available_time = in.getLong(EXTRA_AVAILABLE_TIME,0);

		out.from_share = in.getBoolean(EXTRA_FROM_SHARE, out.from_share);
		
		out.fmFrequency = in.getInt(EXTRA_FM_FREQUENCY, out.fmFrequency);
		out.fmPlace = in.getString(EXTRA_FM_PLACE);

		return out;	
	}
	
	public boolean isTimeShift(){
		// Any positive seek time counts as time-shift; 0, the default, or a negative value does
		// not.
		return seek_time > 0;
	}

	public boolean fromShareDialog() {
		return (flags&FLAG_FROM_SHARE_DIALOG) != 0;
	}

	public boolean hasStation() {
		// False when there is no station, and also for a station whose id equals
		// SolvolorFmApi.TUNER_STATION_ID.
		return station!=null && station.id.equals(SolvolorFmApi.TUNER_STATION_ID) == false;
	}
}
