/*
 * Runs a background worker that, while playback is active, posts a listening event at fixed
 * five-minute steps. The step time is kept in a private file, so a restart neither resends early
 * nor drifts off the schedule. The constructor empties the program-list cache folder; start
 * launches a BeaconWorker and stop shuts it down. At each step send_beacon reads the start time,
 * play spec and playing state through the weakly held callbacks, asks the program tracker for a
 * title, fills the spec's JSON template, reshapes it with makeAudienceOneParam and posts it,
 * skipping the response body.
 */
package app.beacon;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.obnotor.PlaySpec;
import jp.solvolor.LibUtil.CancelChecker;
import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.StreamReader;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.LibUtil.WorkerThread;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the AudienceOne listening event every 5 minutes while playing (joined from
 * LibService.AudienceOneSender).
 */
public class Timer2 {
	private static final boolean DEBUG = false;
	static final Logger log = new Logger( "RkAOS" );
	private static final String FILE_COOL_TIME = "AudienceOneSender_cool_time";
	/**
	 * Step length in ms (300,000); run aligns the saved time with an equal local cool_time.
	 */
	private static final long INTERVAL = 5 * 60 *1000L;

	private final Context appContext;

	/**
	 * Held weakly so the timer does not keep the callback owner alive; once it is collected,
	 * send_beacon returns false and nothing is sent.
	 */
	private final WeakReference<TimerCallbacks> refCallback;
	private BeaconWorker worker;


	/**
	 * Matches the first run of decimal digits, so loadTime reads "1600000<>" as 1600000 and never
	 * captures a sign.
	 */
	private static final Pattern reNumber = Pattern.compile("(\\d+)");


	static public interface TimerCallbacks {
		public long getStartTime();
		public PlaySpec getSpec();
		public boolean isPlaying();
	}

	private final ProgramTracker program_tracker;

	Timer2( Context appContext, ProgramTracker program_tracker, TimerCallbacks callback ){
		this.appContext = appContext.getApplicationContext();
		refCallback = new WeakReference<TimerCallbacks>( callback );
		this.program_tracker = program_tracker;

		File cache_dir_program_list = new File( this.appContext.getFileStreamPath( "_cache" ), "aos_program_list" );
		cache_dir_program_list.mkdirs();

		// Only plain files directly in the folder are deleted; subfolders stay and any failure is
		// ignored.
		try {
			// キャッシュファイルを消す
			File files[] = cache_dir_program_list.listFiles();
			if( files != null ){
				for( File file : files ){
					if( file.isFile() ) file.delete();
				}
			}
		} catch( Throwable ex ){ }
	}
	/**
	 * Each call makes a new worker and the field keeps only the latest, so stop reaches only that
	 * one.
	 */
	public void start(){
		worker = new BeaconWorker();
		worker.start();
	}

	public void stop(){
		final BeaconWorker tmp = worker;
		if( tmp != null ){
			tmp.shutdown( log, "aos" );
		}
	}

	class BeaconWorker extends WorkerThread {
		final AtomicBoolean bCancelled = new AtomicBoolean(false);
		final HttpRequest client;
		final StreamReader receiver;


		BeaconWorker(){
			client = new HttpRequest(
				30*1000,
				1,
				"aos-beacon",
				bCancelled::get
			);

			// Discards the body by skipping until content_length bytes are passed, cancel is set
			// or skip returns 0. It returns a 1-byte buffer as a non-null marker when anything was
			// skipped, and null when nothing was (including a content_length of 0 or less) or on
			// any error.
			receiver = new StreamReader(){
				final byte buf[] = new byte[1];
				@Override
				public byte[] read( CancelChecker canceller, InputStream in, int content_length ) {
					int rd = 0;
					try {
						for(;;){
							if( rd >= content_length ) break;
							if( bCancelled.get() ) break;
							int r = (int)in.skip( content_length - rd );
							if( r <= 0 ) break;
							rd += r;
						}
						if( rd == 0 ) return null;
						return buf;
					} catch( Throwable ex ){
						return null;
					}
				}
			};
		}
		/**
		 * The flag is set first so the run loop and the HTTP client's cancel checker both see it;
		 * wakeUp ends a pending waitMs and interrupt breaks blocking I/O.
		 */
		@Override
		public void cancel(){
			bCancelled.set(true);
			wakeUp();
			interrupt();
		}
		@Override
		public void run(){
			// 前回の送信時刻を保存しておき、起動の度に連打されないよう間隔を保つ
			waitMs(1000L);

			long cool_time = 5*60*1000L;
			long last_send = loadTime(FILE_COOL_TIME);
			long now = System.currentTimeMillis();
			// With 300,000 ms steps, a saved 1,000,000 and now 1,700,000 give 2 whole steps, so
			// last_send becomes 1,600,000 and the first send waits 200,000 ms. At now 1,600,000
			// the sum equals now, is pulled back to 1,300,000, and the send happens at once. A
			// missing or future value puts last_send one step back, so the send follows the
			// initial 1 s wait; a value equal to now waits a full step.
			if( last_send <= 0 || last_send > now ){ // 無い、または未来時刻
				last_send = now - cool_time;
			} else if( last_send < now ) { // 正常時刻
				last_send += ( (now - last_send) / cool_time ) * cool_time;
				if( last_send >= now ) last_send -= cool_time;
			}

			for(;;){
				if( bCancelled.get() ) break;

				now = System.currentTimeMillis();
				// After a long stall, wait stays at or below zero for several passes; each pass
				// advances one step and sends, so missed steps go out back to back.
				long wait = (last_send + INTERVAL) - now;
				if( wait > 0 ){
					waitMs(wait);
				} else {
					// The step is saved before sending, so a skipped or failed send (not playing,
					// no spec, bad template) still counts as used and is not retried.
					last_send = last_send + INTERVAL;
					saveTime(FILE_COOL_TIME, last_send);
					send_beacon();
				}
			}
		}

		void saveTime( String name, long time ){
			byte buf[] = TextUtil.encodeUTF8( time + "<>" );
			if( buf != null && buf.length > 0 ) try(
				FileOutputStream out = appContext.openFileOutput(name, Context.MODE_PRIVATE)
			){
				out.write( buf, 0, buf.length );
			} catch( Throwable ex ){
				ex.printStackTrace();
			}
		}
		/**
		 * Returns 0 when the file is missing, empty or holds no digits, or when the number
		 * overflows a long; run treats 0 as no saved time. Only one read of up to 64 bytes is
		 * examined.
		 */
		long loadTime( String name ){

			long time = 0L;
			try(
				FileInputStream in = appContext.openFileInput(name)
			){
				byte buf[] = new byte[64];
				int len = in.read( buf, 0, buf.length );
				if( len > 0 ){
					String s = new String( buf, 0, len, StandardCharsets.UTF_8 );
					Matcher match = reNumber.matcher(s);
					if( match.find() ){
						String m = match.group(1);
						time = Long.valueOf(m, 10);
					}
				}
			} catch( FileNotFoundException ex ){
			} catch( Throwable ex ){
				ex.printStackTrace();
			}
			return time;
		}

		/**
		 * Returns false when the callback is gone, playback has stopped, there is no spec or
		 * template, or the filled template is not valid JSON. Returns true once the POST has been
		 * attempted, whatever its outcome.
		 */
		boolean send_beacon(){
			final TimerCallbacks callback = refCallback.get();
			if( callback == null )  return false;

			if( !callback.isPlaying() ) return false;

			PlaySpec psp = callback.getSpec();
			if( psp == null ) return false;

			String param_template = psp.audienceOneParam;
			if( TextUtils.isEmpty(param_template) ) return false;
			String param;
			JSONObject json_param;

			{
				long streamTime = callback.getStartTime();

				// 番組名の取得ので時間がかかるかもしれない
				String program = program_tracker.getProgramTitle( client, psp.station.stationId, streamTime );

				// The program and tf placeholders are matched with their quotes, so program
				// becomes an escaped JSON string (null gives "?") and tf a bare boolean. Time goes
				// in unquoted as whole seconds: a start of 1,234,567 ms gives 1235.
				param = param_template
					.replace("%%time%%", String.format("%d", (streamTime + 500L) / 1000L)) //小数点以下四捨五入
					.replace("\"%%program%%\"", JSONObject.quote(program != null ? program : "?"))
					.replace("\"%%tf%%\"", psp.isSeeking() ? "true" : "false");
				try {
					json_param = new JSONObject(param);
				} catch( JSONException ex ){
					ex.printStackTrace();
					return false;
				}
			}
			String param2 = makeAudienceOneParam( json_param );
			if( param2 == null ) return false;

			// The program tracker also uses this client, so the body and headers are set only for
			// this request and cleared after it.
			client.postData = TextUtil.encodeUTF8( param2 );
			client.extraHeaders = new String[]{
				"Content-Type", "application/json; charset=utf-8",
				"X-TD-Write-Key", "YOUR_TD_WRITE_KEY"
			};
			client.download("https://in.treasuredata.com/js/v3/event/aoneweb/sdcollect", receiver);
			client.extraHeaders = null;
			client.postData = null;
			return true;
		}
	}


	/**
	 * Copies oid, time, idfa, device (as device_model) and app_version to the top level, adds
	 * fixed OS, time zone and app name plus the running Android release, and nests station,
	 * program, area, member and tf fields under extras. Missing keys become "" and time becomes 0;
	 * tf, parsed as a boolean, goes back out as the string "true" or "false". Returns null if a
	 * put fails.
	 */
	private String makeAudienceOneParam( JSONObject uploadJSON ){
		try {
			JSONObject root = new JSONObject();

			root.put("oid", uploadJSON.optString("oid"));
			root.put("time", uploadJSON.optInt("time"));
			root.put("idfa", uploadJSON.optString("idfa"));
			root.put("td_ip", "td_ip");
			root.put("timezone", "Asia/Tokyo");                     // タイムゾーン
			root.put("os", "Android");                              // OS
			root.put("os_version", Build.VERSION.RELEASE);          // OSのバージョン
			root.put("device_model", uploadJSON.optString("device"));
			root.put("app_name", "solvolor");                         // アプリ名
			root.put("app_version", uploadJSON.optString("app_version") );       // バージョン
			JSONObject extras = new JSONObject();

				extras.put("station", uploadJSON.optString("station"));			// station
				extras.put("program", uploadJSON.optString("program"));			// program
				extras.put("area_id", uploadJSON.optString("area_id"));			// area_id
				extras.put("member", uploadJSON.optString("member"));
				extras.put("uid", uploadJSON.optString("uid"));
				extras.put("member_key", uploadJSON.optString("member_key"));
				extras.put("service_name", "solvolor_app");
				extras.put("tf", uploadJSON.optString("tf"));					// true/false
			root.put("extras", extras);

			return root.toString();
		} catch( org.json.JSONException ex ){
			ex.printStackTrace();
			return null;
		}
	}
}
