package app.feed;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import app.obnotor.GuideParser;
import app.obnotor.ProgramTime;
import jp.solvolor.LibUtil.Logger;

/**
 * Play and search events for the media analytics (the newer form of LibBase.TreasureDataManager's
 * postFmToggle / postPlayStart events).
 * Stand-in for the analytics SDK's upload (Treasure Data, not served): post writes each event to
 * the app's log where that SDK would upload it.
 * One instance for the app; init and release follow the main activity.
 */
public class MediaTracker {
	final Logger log;

	private static final MediaTracker instance = new MediaTracker("MediaTracker");

	public static MediaTracker getInstance() {
		return instance;
	}

	MediaTracker(String tag) {
		log = new Logger(tag);
	}

	Context context;

	public synchronized void init(Context context) {
		this.context = context;
	}

	public synchronized void release() {
		this.context = null;
	}

	/**
	 * A null program sends empty strings so the event keeps the same set of keys.
	 */
	static void appendProgramParam(HashMap<String, Object> param, GuideParser.ProgramItem program) {
		if (program == null) {
			param.put("program_title", "");
			param.put("program_date", "");
			param.put("program_start_time", "");
			param.put("program_end_time", "");
		} else {
			String timeStart = ProgramTime.formatCompactTimestamp(program.startMillis);
			param.put("program_title", program.title);
			// Takes the first 8 characters of the formatted start time as the date.
			param.put("program_date", timeStart.substring(0, 8));
			param.put("program_start_time", timeStart);
			param.put("program_end_time", ProgramTime.formatCompactTimestamp(program.endMillis));
		}
	}

	/**
	 * Playback switched between FM and the stream (fm true: the FM tuner).
	 */
	public void onPlayStart(SolvolorManager manager, boolean fm, String areaId, String stationId, GuideParser.ProgramItem program) {
		HashMap<String, Object> param = new HashMap<>();
		param.put("fm_toggle", fm ? "1" : "0");
		param.put("area_id_current", areaId);
		param.put("station_id", stationId);
		appendProgramParam(param, program);
		post("fm_switching", param);
	}

	/**
	 * Playback of a station started, live or time-free.
	 */
	public void onPlayChange(SolvolorManager manager, String areaId, String stationId, GuideParser.ProgramItem program, boolean timeFree) {
		HashMap<String, Object> param = new HashMap<>();
		param.put("deliverly_type", timeFree ? "timefree" : "live");
		param.put("area_id_current", areaId);
		param.put("station_id", stationId);
		appendProgramParam(param, program);
		post("playback", param);
	}

	/**
	 * A program search was started (an empty date is sent as the "all" label).
	 */
	public void sendSearchLog(SolvolorManager manager, String keyword, String date, String area) {
		HashMap<String, Object> param = new HashMap<>();
		param.put("search_keyword", keyword);
		param.put("search_date", TextUtils.isEmpty(date) ? "すべて" : date);
		param.put("search_region", area);
		post("program_search", param);
	}

	synchronized void post(String name, HashMap<String, Object> param) {
		// Nothing is recorded before init or after release.
		if (context == null) return;
		param.put("event_name", name);
		param.put("timestamp", ProgramTime.formatCompactTimestamp(System.currentTimeMillis()));
		log.info("post %s %s", name, param);
	}
}
