/*
 * Downloads update info as JSON from the "update" URLs in the service config and picks the first
 * entry whose store, Android SDK range and app version range match the running app. If one
 * matches, check posts OBNOTOR_UPDATE_DIALOG as the progress message and blocks the worker thread
 * until another thread sets actionAfterDialog, polling the cancel flag once a second. The outcome
 * is an ObnoTorError: no error, cancelled, update required, or a URL, network, response or data
 * failure. Version ranges are compared by compareVersionString, which uses VersionStringReader to
 * walk the digit runs.
 */
package jp.solvolor.Player.common;

import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import jp.solvolor.LibBase.ObnoTorEnv;
import jp.solvolor.LibBase.ObnoTorError;
import jp.solvolor.LibBase.SolvolorFmApi;
import jp.solvolor.LibBase.SolvolorServiceConfig;
import jp.solvolor.LibClient.DataUtil;
import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.HelperEnv;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.LibUtil.WorkerBase;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateCheckerBG {

	final HelperEnv env;
	final LogCategory log = new LogCategory("UpdateChecker");

	/**
	 * Holds the matched entry after check and is reset to null before parsing, so it stays null
	 * when nothing matched.
	 */
	public JSONObject update_info = null;

	public static final String OBNOTOR_UPDATE_DIALOG = "アップデート情報があります";

	public UpdateCheckerBG(HelperEnv env) {
		this.env = env;
	}

	/**
	 * The env parameter hides the HelperEnv field of the same name, which is why the field is
	 * reached through thiz.env.
	 */
	public ObnoTorError check(ObnoTorEnv env, SolvolorServiceConfig config) {
		UpdateCheckerBG thiz = this;

		if (SolvolorFmApi.hasFmProvider(thiz.env.context())) {
			// no update check when an FM provider is present
			return ObnoTorError.NoError;
		}

		AtomicBoolean polling = env.getCancelChecker();

		HTTPClient hc = new HTTPClient(30000, 10, "update-info", polling);
		String[] auth2_url = config.get("update");
		if (auth2_url == null || auth2_url.length == 0) {
			return ObnoTorError.UpdateInfoUrlMissing;
		}
		hc.allow_error = false;
		hc.extra_header = null;

		File f = hc.getFile(thiz.env.context().getFileStreamPath("obnotor-cache"),
				auth2_url, null);
		if (f == null) {
			// A response code below 100 is not an HTTP status, so it is reported as a network
			// error; any other code means the server answered with an error.
			if (hc.rCode < 100) {
				return ObnoTorError.UpdateInfoNetworkError;
			} else {
				return ObnoTorError.UpdateInfoResponseError;
			}
		}
		try {
			String json = TextUtil.decodeUTF8(TextUtil.loadFile(f));
			// A missing "update_info" key or malformed JSON throws into the catch below and yields
			// UpdateInfoDataError.
			JSONArray list = new JSONObject(json).getJSONArray("update_info");
			int len = list.length();

			String app_ver = DataUtil.getVersionName(thiz.env.context());
			int os_ver = Build.VERSION.SDK_INT;
			update_info = null;

			// The first matching entry wins, so the order of the array sets priority.
			for (int i = 0; i < len; i++) {
				JSONObject upinfo1 = list.optJSONObject(i);
				if (upinfo1 == null) {
					continue;
				}
				String store = TextUtil.optString(upinfo1, "store");
				if (!"googleplay".equals(store)) {
					log.d("[%d] store not match. %s", i, store);
					continue;
				}
				String os_min = TextUtil.optString(upinfo1, "os_min");
				String os_max = TextUtil.optString(upinfo1, "os_max");
				if (!marchOSVersion(os_ver, os_min, os_max)) {
					log.d("[%d] os ver not match. %s %s %s", i, os_ver, os_min, os_max);
					continue;
				}

				String app_min = TextUtil.optString(upinfo1, "app_min");
				String app_max = TextUtil.optString(upinfo1, "app_max");
				if (marchAppVersion(app_ver, app_min, app_max) == false) {
					log.d("[%d] app ver not match. %s %s %s", i, app_ver, app_min, app_max);
					continue;
				}

				update_info = upinfo1;
				break;
			}
		} catch (Throwable th) {
			th.printStackTrace();
			return ObnoTorError.UpdateInfoDataError;
		}

		if (update_info == null) {
			return ObnoTorError.NoError;
		}
		boolean allow_start = update_info.optBoolean("allow_start", false);

		// show dialog to user
		actionAfterDialog.set(ACTION_NOT_SET);
		auth_thread.set(env.getWorkerThread());
		env.setProgress(OBNOTOR_UPDATE_DIALOG);
		// 0 is ACTION_NOT_SET; each pass waits up to 1000 ms, so a cancel is seen within about a
		// second.
		while (actionAfterDialog.get() == 0) {
			if (polling.get()) {
				log.d("update check cancelled.");
				auth_thread.set(null);
				return ObnoTorError.ModuleCancelled;
			}
			env.getWorkerThread().waitEx(1000);
		}

		// Without allow_start the update is required whatever the user chose; with it, only
		// ACTION_EXIT blocks the start, e.g. ACTION_START returns NoError.
		if (!allow_start) {
			return ObnoTorError.UpdateRequired;
		} else if (actionAfterDialog.get() == ACTION_EXIT) {
			return ObnoTorError.UpdateRequired;
		} else {
			return ObnoTorError.NoError;
		}
	}

	public static final int ACTION_NOT_SET = 0;
	public static final int ACTION_EXIT = 1;
	public static final int ACTION_START = 2;
	/**
	 * Written by the dialog side on another thread while check polls it, hence atomic.
	 */
	public final AtomicInteger actionAfterDialog = new AtomicInteger(ACTION_NOT_SET);
	private final AtomicReference<WorkerBase> auth_thread = new AtomicReference<WorkerBase>();

	/**
	 * The defaults passed to parse_int leave an absent bound open; e.g. SDK 30 with os_min "21"
	 * and no os_max matches, since 21 <= 30 <= MAX_VALUE.
	 */
	private boolean marchOSVersion(int sdk_int, String os_min, String os_max) {
		int sdk_min = TextUtil.parse_int(os_min, Integer.MIN_VALUE);
		int sdk_max = TextUtil.parse_int(os_max, Integer.MAX_VALUE);
		return sdk_min <= sdk_int && sdk_int <= sdk_max;
	}

	/**
	 * Both bounds are inclusive and an empty bound is not checked; e.g. app "1.2.0" with app_min
	 * "1.3" fails because "1.3" compares greater.
	 */
	private boolean marchAppVersion(String app_ver, String app_min, String app_max) {
		if (TextUtils.isEmpty(app_min) == false) {
			int n = compareVersionString(app_min, app_ver);
			if (n > 0) {
				// app_min > app_ver
				return false;
			}
		}
		if (TextUtils.isEmpty(app_max) == false) {
			int n = compareVersionString(app_ver, app_max);
			if (n > 0) {
				// app_ver >  app_max
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares digit runs in order and treats everything else as a separator, so "v1.2" equals
	 * "1-2"; when one string runs out first it is smaller, e.g. "1.2" against "1.2.0" returns -1.
	 */
	private int compareVersionString(String s1, String s2) {
		VersionStringReader r1 = new VersionStringReader(s1);
		VersionStringReader r2 = new VersionStringReader(s2);
		while (true) {
			r1.skipNonNumber();
			r2.skipNonNumber();
			if (r1.isEnd() && r2.isEnd()) {
				return 0;
			}
			if (r1.isEnd()) {
				return -1;
			}
			if (r2.isEnd()) {
				return 1;
			}
			int n1 = r1.readNumber();
			int n2 = r2.readNumber();
			if (n1 < n2) {
				return -1;
			}
			if (n1 > n2) {
				return 1;
			}
		}
	}

	static class VersionStringReader {
		final String text;
		final int text_len;
		int text_pos;

		VersionStringReader(String s) {
			text = s;
			text_len = s.length();
			text_pos = 0;
		}

		void skipNonNumber() {
			while (text_pos < text_len && !Character.isDigit(text.charAt(text_pos))) {
				text_pos++;
			}
		}

		boolean isEnd() {
			return text_pos >= text_len;
		}

		/**
		 * Called only after skipNonNumber found a digit, so at least one digit is read and the
		 * cursor stops on the next non-digit.
		 */
		int readNumber() {
			int start = text_pos;
			while (text_pos < text_len && Character.isDigit(text.charAt(text_pos))) {
				text_pos++;
			}
			return TextUtil.parse_int(text.substring(start, text_pos), 0);
		}
	}
}
