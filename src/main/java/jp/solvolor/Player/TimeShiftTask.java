package jp.solvolor.Player;

import android.os.AsyncTask;

import java.util.concurrent.atomic.AtomicBoolean;

import app.obnotor.GuideParser;
import app.obnotor.ProgramTime;
import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;

/**
 * Checks in the background that a shared time-free link points at a programme: it loads the
 * station's guide for the broadcast day of the time and reports an error when no programme of
 * that guide covers the time.
 */
class TimeShiftTask extends AsyncTask<Void, Void, String> {
	static final Logger log = new Logger("TimeShiftTask");
	final String url;
	final String stationId;
	final long time;
	final ActCustomSchema.ErrorHandler callback;

	TimeShiftTask(ActCustomSchema act, String stationId, long time, ActCustomSchema.ErrorHandler callback) {
		this.url = act.getSessionState().getUrl(123, stationId, ProgramTime.formatYmdMillis(time));
		this.stationId = stationId;
		this.time = time;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... unused) {
		byte[] data = new HttpRequest(30000, 3, "timeshift", new AtomicBoolean(false)).fetch(url);
		if (data == null) return "番組表を取得できませんでした";
		try {
			GuideParser.StationMap map = GuideParser.parseRoot(TextUtil.parseXml(data), log);
			GuideParser.StationPrograms programs = map == null ? null : map.get(stationId);
			if (programs != null) {
				for (GuideParser.ProgramItem item : programs) {
					if (item.startMillis <= time && time < item.endMillis) return null;
				}
			}
		} catch (Throwable ex) {
			log.error(ex);
			return "番組表のデータエラー";
		}
		return "シェアされた番組が見つかりません";
	}

	@Override
	protected void onPostExecute(String error) {
		if (error != null) callback.onError(error);
	}
}
