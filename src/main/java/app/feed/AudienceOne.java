/*
 * Fetches an advertising ID in the background, saves it and a browser-opened flag to a JSON extra
 * and restores them, and builds a JSON payload from that ID. The caller runs procStartUp
 * repeatedly. A true result means work is pending: either the ID fetch is running or a browser was
 * just opened. Callback.onComplete tells the caller to run it again, and false means nothing is
 * left to do. Once a usable ID is held, encodePostData returns a payload string, and until then it
 * returns null.
 */
package app.feed;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import app.obnotor.ApiEndpoints;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.Player.BuildConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class AudienceOne
{
	static final Logger log = new Logger("AudienceOne");

	final Context context;
	final ApiEndpoints app_meta;


	static final String EXTRA_AAID = "aaid";
	static final String EXTRA_BROWSER_OPENED = "browser_opened";
	/**
	 * Marker stored in aaid when the fetch fails, returns empty or is cancelled, so procStartUp
	 * stops retrying and encodePostData yields null.
	 */
	static final String AAID_FAILED = "aaid_failed";

	boolean browser_opened;
	String aaid;

	/**
	 * Non-null only while a fetch is in flight. Both AsyncTask callbacks clear it before calling
	 * onComplete, so a repeat procStartUp during the fetch just waits.
	 */
	AsyncTask<Void, Void, String> task_aaid;

	/**
	 * getAdvertisingId is called from doInBackground on a pool thread. onComplete comes from the
	 * AsyncTask result callbacks, and openBrowser is called directly inside procStartUp.
	 */
	public interface Callback
	{
		String getAdvertisingId(Context context);

		void openBrowser(String url);

		void onComplete();
	}

	//----------------------------------
	public AudienceOne(Context context, Handler handler, ApiEndpoints app_meta, JSONObject jsonExtra)
	{
		this.context = context;
		this.app_meta = app_meta;
		// An empty saved ID is ignored, so a new fetch happens. A missing browser_opened key keeps
		// the default false.
		if (jsonExtra != null) {
			final String s = TextUtil.optString(jsonExtra, EXTRA_AAID);
			if (!TextUtils.isEmpty(s)) {
				aaid = s;
			}
			this.browser_opened = jsonExtra.optBoolean(EXTRA_BROWSER_OPENED, browser_opened);
		}
	}

	//----------------------------------
	public JSONObject toJson()
	{
		final JSONObject jsonExtra = new JSONObject();
		try {
			// The failure marker is saved as-is, so a restored instance neither fetches again nor
			// opens the browser.
			jsonExtra.put(EXTRA_AAID, aaid);
			jsonExtra.put(EXTRA_BROWSER_OPENED, browser_opened);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonExtra;
	}

	//----------------------------------
	public boolean procStartUp(final SolvolorManager radriko_manager, boolean bActivated, final Callback callback)
	{
		// The first phase starts the ID fetch and returns true while it runs. onComplete tells
		// the caller to call again.
		if (TextUtils.isEmpty(aaid)) {
			// AAID未取得。
			if (task_aaid != null) {
				log.d("procStartUp: task_aaid already executing. wait end...");
				return true;
			}

			task_aaid = new AsyncTask<Void, Void, String>()
			{
				@Override
				protected String doInBackground(Void... voids)
				{
					final String id = callback.getAdvertisingId(context);
					// A null ID becomes the marker, because an empty aaid would make procStartUp
					// start another fetch on every call.
					return (id == null) ? AudienceOne.AAID_FAILED : id;
				}

				@Override
				protected void onCancelled()
				{
					task_aaid = null;
					aaid = AudienceOne.AAID_FAILED;
					callback.onComplete();
				}

				@Override
				protected void onPostExecute(String s)
				{
					task_aaid = null;
					if (!TextUtils.isEmpty(s)) {
						aaid = s;
					} else {
						aaid = AudienceOne.AAID_FAILED;
					}
					callback.onComplete();
				}
			};
			// Runs on the thread-pool executor rather than the default serial one.
			task_aaid.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}

		// The browser step needs a real ID, no browser opened by this instance yet, and an
		// activated caller.
		if (!AudienceOne.AAID_FAILED.equals(aaid)
			&& !browser_opened
			&& bActivated
			) {
			int cur_version = BuildConfig.VERSION_CODE;
			// The default 0 makes a first launch qualify. Example: cached 41 and current 42 opens
			// the browser and stores 42, and a later start at version 42 skips it.
			int last_version = radriko_manager.getCache().getInt("audienceone_last_browser_version", 0);
			if (cur_version > last_version) {
				// アプリの初回起動/バージョンアップ時に一度だけブラウザを開く
				browser_opened = true;
				radriko_manager.getCache().edit().putInt("audienceone_last_browser_version", cur_version).commit();

				StringBuilder sb = new StringBuilder();
				sb.append("https://pp.d2-apps.net/v1/a/c/log");
				sb.append("?r=");
				// The app-scheme return address is encoded inside rdr, and the whole rdr is
				// encoded again as the r value.
				String rdr = "https://aw.dw.impact-ad.jp/c/map/?oid=YOUR_AUDIENCEONE_OID&cid=" + aaid + "&sp=sdi&rdr=" + Uri.encode("solvolor://solvolor.jp/");
				sb.append(Uri.encode(rdr));
				sb.append("&client_id=5&campaign_id=45&segment_id=132");
				sb.append("&adid=").append(aaid);

				callback.openBrowser(sb.toString());
				return true;
			}
		}

		return false;
	}

	/**
	 * Any Throwable while gathering the fields, such as from a null current area, ends in null.
	 */
	public String encodePostData(final SolvolorManager solvolor_manager, String program_info)
	{
		try {
			return encodePostData(
				solvolor_manager.getTimeFormatter().getDeviceModel(),
				solvolor_manager.getCurrentArea().id,
				solvolor_manager.getLoginState(),
				solvolor_manager.getDataStore().getInstallId(),
				program_info);
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return null;
	}

	public String encodePostData(String device_name, String area_id, LoginSession loginState, String install_id,String program_info)
	{
		// No payload without a fetched, non-failed ID.
		if (TextUtils.isEmpty(aaid) || AudienceOne.AAID_FAILED.equals(aaid)) {
			return null;
		}

		try {
			final JSONObject jsonAudienceOne = new JSONObject();
			jsonAudienceOne.put("oid", "YOUR_AUDIENCEONE_OID");
			// The %%time%%, %%program%% and %%tf%% tokens are written literally, and nothing here
			// substitutes them.
			jsonAudienceOne.put("time", "%%time%%");
			jsonAudienceOne.put("idfa", aaid);
			jsonAudienceOne.put("device", device_name);
			jsonAudienceOne.put("app_version", TextFormatter.getAppVersion(context));
			jsonAudienceOne.put("station", program_info);
			jsonAudienceOne.put("program", "%%program%%");

			// An empty area becomes "?".
			String safe_area_id = "?";
			try {
				if (!TextUtils.isEmpty(area_id)) {
					safe_area_id = area_id;
				}
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
			jsonAudienceOne.put("area_id", safe_area_id);
			// Tier order: a valid account gives premium, otherwise a session ID gives free,
			// otherwise nonmember.
			jsonAudienceOne.put("member", loginState.isAccountValid() ? "premium" : loginState.hasSessionId() ? "free" : "nonmember");
			jsonAudienceOne.put("uid", install_id);
			jsonAudienceOne.put("member_key", loginState.hasSessionId() ? loginState.accountData.memberUkey : "");
			jsonAudienceOne.put("tf", "%%tf%%");

			return jsonAudienceOne.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
