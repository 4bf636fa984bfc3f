/*
 * Holds one snapshot of playback state and converts it to and from an Android Bundle under fixed
 * string keys. encodeBundle writes every field, with the spec as a nested Bundle and the stop
 * reason as its enum name. decodeBundle reads them back into a fresh instance. It uses that
 * instance's initial field values as fallbacks, so any absent key leaves the field at its default.
 * Both methods must use the same key set, so a field added to one needs adding to the other.
 */
package jp.solvolor.LibBase;

import android.os.Bundle;

import jp.solvolor.LibUtil.LogCategory;

public class SolvolorPlayStatus
{
    static final boolean DEBUG = false;

    static final LogCategory log=new LogCategory("RkStatus");


    private static final String EXTRA_TIME_UPDATE = "time_update";
    private static final String EXTRA_SPEC = "spec";
    private static final String EXTRA_IS_PLAYING = "is_playing";
    private static final String EXTRA_STOP_REASON = "stop_reason";
    private static final String EXTRA_TIME_BUFFER_UNDERRUN = "time_buffer_underrun";
    private static final String EXTRA_TIME_SESSION_RETRY = "time_session_retry";
    private static final String EXTRA_BUFFER_CURRENT = "buffer_current";
    private static final String EXTRA_BUFFER_MAX = "buffer_max";
    private static final String EXTRA_DELAY = "delay";
    private static final String EXTRA_STREAM_TIME = "stream_time";
    private static final String EXTRA_STREAM_TIME_UPDATE = "stream_time_update";

    public static final String EXTRA_PLAY_STATUS = "play_status";


    public long            time_update            = 0;
    public SolvolorPlaySpec spec;
    public boolean         is_playing             = false;
    public PlayStopReason stop_reason             = PlayStopReason.NoError;
    public long            time_buffer_underrun;
    public long time_session_retry=0;


    public int  buffer_current         = 0;
    /**
     * Starts at 1, and decodeBundle falls back to 1 when the key is absent, so a decoded status
     * has a maximum of 0 only if 0 was written.
     */
    public int  buffer_max             = 1;
    public int  delay                  = 0;

    public long stream_time;
    public long stream_time_update;



    public Bundle encodeBundle(){
        Bundle bl=new Bundle();
        bl.putLong(EXTRA_TIME_UPDATE, time_update);
        // The spec key is left out when spec is null, and decodeBundle then passes a null Bundle
        // to SolvolorPlaySpec.decodeBundle.
        if(spec!=null) {
            bl.putBundle(EXTRA_SPEC, spec.encodeBundle(false,false,false,false));
        }
        bl.putBoolean(EXTRA_IS_PLAYING, is_playing);
        // Stored by name() so decodeBundle can map it back through PlayStopReason.parse;
        // stop_reason must not be null here or name() throws.
        bl.putString(EXTRA_STOP_REASON, stop_reason.name());
        bl.putLong(EXTRA_TIME_BUFFER_UNDERRUN, time_buffer_underrun);
        bl.putLong(EXTRA_TIME_SESSION_RETRY,time_session_retry);
        bl.putInt(EXTRA_BUFFER_CURRENT, buffer_current);
        bl.putInt(EXTRA_BUFFER_MAX, buffer_max);
        bl.putInt(EXTRA_DELAY, delay);
        bl.putLong(EXTRA_STREAM_TIME, stream_time);
        bl.putLong(EXTRA_STREAM_TIME_UPDATE, stream_time_update);
        return bl;
    }


    /**
     * Returns null for a null Bundle; otherwise always returns an instance, even from an empty
     * Bundle, with every field at its declared default.
     */
    public static SolvolorPlayStatus decodeBundle(Bundle bundle){
        if(bundle==null)return null;
        SolvolorPlayStatus solvolorPlayStatus=new SolvolorPlayStatus();
        solvolorPlayStatus.time_update=bundle.getLong(EXTRA_TIME_UPDATE, solvolorPlayStatus.time_update);
        solvolorPlayStatus.spec=SolvolorPlaySpec.decodeBundle(bundle.getBundle(EXTRA_SPEC));
        solvolorPlayStatus.is_playing=bundle.getBoolean(EXTRA_IS_PLAYING, solvolorPlayStatus.is_playing);

        // A missing key, or a name that parse returns null for, leaves stop_reason at its default
        // NoError.
        String s=bundle.getString(EXTRA_STOP_REASON);
        if(s!=null){
            PlayStopReason pr=PlayStopReason.parse(s);
            if(pr!=null){
                solvolorPlayStatus.stop_reason=pr;
            }
        }
        solvolorPlayStatus.time_buffer_underrun=bundle.getLong(EXTRA_TIME_BUFFER_UNDERRUN, solvolorPlayStatus.time_buffer_underrun);
        solvolorPlayStatus.time_session_retry=bundle.getLong(EXTRA_TIME_SESSION_RETRY, solvolorPlayStatus.time_session_retry);
        solvolorPlayStatus.buffer_current=bundle.getInt(EXTRA_BUFFER_CURRENT, solvolorPlayStatus.buffer_current);
        solvolorPlayStatus.buffer_max=bundle.getInt(EXTRA_BUFFER_MAX, solvolorPlayStatus.buffer_max);
        solvolorPlayStatus.delay=bundle.getInt(EXTRA_DELAY, solvolorPlayStatus.delay);
        solvolorPlayStatus.stream_time=bundle.getLong(EXTRA_STREAM_TIME, solvolorPlayStatus.stream_time);
        solvolorPlayStatus.stream_time_update=bundle.getLong(EXTRA_STREAM_TIME_UPDATE, solvolorPlayStatus.stream_time_update);


        return solvolorPlayStatus;
    }
}
