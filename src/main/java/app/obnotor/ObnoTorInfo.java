package app.obnotor;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.TextUtil;

public class ObnoTorInfo {

	private ObnoTorState state;
	private ObnoTorError error;
	private String progress;
	private String auth1Error;

	private long authInterval;
	private long timeLastSuccess;
	private long timeLastComplete;
	private String installId;
	private String authToken;
	private ArrayList appHeader;
	private String appType;
	private String tetType; // TET app type
	private int delayAppMs;
	
	private Prefecture.PrefectureList areaList;
	private Prefecture area;
	private HashMap stationList; // stationId -> Station.StationList
	private Station.StationList allStationList;
	private RegionGroup.RegionList regionList;
	private ConfigMap config;
	private StationFrequencyMap frequencyMap;

	private BannerConfig.BannerConfigMap campaign;
	
	
	private boolean areafreeLogin;

	
	private boolean updateSkipped;
	private boolean areaCheckActivityRequired;

	public ObnoTorInfo() {
		reset(true);
	}
	
	/**
	 * Missing keys keep the constructor defaults from reset(true), but app_header and the nested
	 * lists are taken as returned, so an absent key leaves them null.
	 */
	public static ObnoTorInfo fromBundle(final Bundle b) {
		if (b == null) return null;
		
		final ObnoTorInfo info = new ObnoTorInfo();
		
		ObnoTorState v;
		v = ObnoTorState.fromName(b.getString("state"));
		if (v != null) { info.state = v; }
		
		// An unknown or missing name keeps NoError rather than failing the restore.
		final ObnoTorError e = ObnoTorError.fromName(b.getString("error_reason"));
		if (e != null) { info.error = e; }
		
		info.progress = TextUtil.getString(b, "progress", info.progress);
		info.auth1Error = TextUtil.getString(b, "auth1_error", info.auth1Error);
		
		info.authInterval = b.getLong("auth_interval", info.authInterval);
		info.timeLastSuccess = b.getLong("time_last_success", info.timeLastSuccess);
		info.timeLastComplete = b.getLong("time_last_complete", info.timeLastComplete);
		info.installId = TextUtil.getString(b, "install_id", info.installId);
		info.authToken = TextUtil.getString(b, "auth_token", info.authToken);
		info.appType = TextUtil.getString(b, "app_type", info.appType);
		info.tetType = TextUtil.getString(b, "tet_type", info.tetType);
		info.delayAppMs = b.getInt("delay_app_ms", info.delayAppMs);
		info.appHeader = b.getStringArrayList("app_header");
		
		info.areaList = Prefecture.listFromBundle(b.getBundle("area_list"));
		info.area = Prefecture.fromBundle(b.getBundle("area"));

		info.stationList = Station.mapFromBundle(b.getBundle("station_list"));
		info.allStationList = Station.listFromBundle(b.getBundle("all_station_list"));
		
		info.areafreeLogin = b.getBoolean("areafree_login", false);
		info.regionList = RegionGroup.fromBundle(b.getBundle("region_list"));
		info.config = ConfigMap.fromBundle(b.getBundle("config"));
		info.frequencyMap = StationFrequencyMap.fromBundle(b.getBundle("frequencyMap"));
		
		info.updateSkipped = b.getBoolean("update_skipped",info.updateSkipped);
		info.campaign = BannerConfig.mapFromBundle(b.getBundle("campaign"));
		info.areaCheckActivityRequired = b.getBoolean("isAreaCheckActivityRequired",info.areaCheckActivityRequired);
		return info;
	}

	/**
	 * Mirrors fromBundle; nested values are only read when they have the expected JSON type,
	 * otherwise the reset default (usually null) stays.
	 */
	public static ObnoTorInfo fromJson(final JSONObject json) {
		if (json == null) return null;
		
		final ObnoTorInfo info = new ObnoTorInfo();
		// Redundant with the constructor but harmless; defaults are again Initial, NoError and a
		// one-hour interval.
		info.reset(true);
		
		ObnoTorState v;
		v = ObnoTorState.fromName(TextUtil.optString(json, "state", null));
		if (v != null) { info.state = v; }
		
		final ObnoTorError e = ObnoTorError.fromName(TextUtil.optString(json, "error_reason", null));
		if (e != null) { info.error = e; }
		
		info.progress = TextUtil.optString(json, "progress", info.progress);
		info.auth1Error = TextUtil.optString(json, "auth1_error", info.auth1Error);
		
		info.authInterval = json.optLong("auth_interval", info.authInterval);
		info.timeLastSuccess = json.optLong("time_last_success", info.timeLastSuccess);
		info.timeLastComplete = json.optLong("time_last_complete", info.timeLastComplete);
		info.installId = TextUtil.optString(json, "install_id", info.installId);
		info.authToken = TextUtil.optString(json, "auth_token", info.authToken);
		info.appType = TextUtil.optString(json, "app_type", info.appType);
		info.tetType = TextUtil.optString(json, "tet_type", info.tetType);
		info.delayAppMs = json.optInt("delay_app_ms", info.delayAppMs);
		info.areafreeLogin = json.optBoolean("areafree_login", info.areafreeLogin);
		
		{
			Object o = json.opt("app_header");
			if (o instanceof JSONArray) {
				info.appHeader = TextUtil.toStringList((JSONArray) o);
			}
		}
		
		{
			Object o = json.opt("area_list");
			if (o instanceof JSONArray) {
				info.areaList = Prefecture.listFromJson((JSONArray) o);
			}
		}
		
		{
			Object o = json.opt("area");
			if (o instanceof JSONObject) {
				info.area = Prefecture.fromJson((JSONObject) o);
			}
		}
		{
			Object o = json.opt("station_list");
			if (o instanceof JSONObject) {
				info.stationList = Station.mapFromJson((JSONObject) o);
			}
		}
		{
			Object o = json.opt("all_station_list");
			if (o instanceof JSONArray) {
				info.allStationList = Station.listFromJson((JSONArray) o);
			}
		}
		{
			Object o = json.opt("region_list");
			if (o instanceof JSONArray) {
				info.regionList = RegionGroup.fromJson((JSONArray) o);
			}
		}
		{
			Object o = json.opt("config");
			if (o instanceof JSONObject) {
				info.config = ConfigMap.fromJson((JSONObject) o);
			}
		}
		{
			Object o = json.opt("frequencyMap");
			if (o instanceof JSONArray) {
				info.frequencyMap = StationFrequencyMap.fromJsonArray((JSONArray) o);
			}
		}
		info.updateSkipped = json.optBoolean("update_skipped",info.updateSkipped);
		{
			Object o = json.opt("campaign");
			if (o instanceof JSONObject) {
				info.campaign = BannerConfig.mapFromJson((JSONObject) o);
			}
		}
		info.areaCheckActivityRequired = json.optBoolean("isAreaCheckActivityRequired",info.areaCheckActivityRequired);

		return info;
	}
	
	

	
	public boolean isAreaCheckActivityRequired() {
		return areaCheckActivityRequired;
	}

	/**
	 * Not every getter here is synchronized; isAreaCheckActivityRequired and isUpdateSkipped read
	 * without the lock.
	 */
	public synchronized boolean isAreafreeLogin() {
		return areafreeLogin;
	}

	public boolean isUpdateSkipped() {
		return updateSkipped;
	}

	// HTTPヘッダーに含まれる各種情報を内部データに反映する
	public synchronized void updateFromHeaders(final HttpRequest r) {
		String v;
		
		// Empty header values are ignored so a previously learned app type survives.
		v = r.getHeader("x-solvolor-apptype", null);
		if (v != null && v.length() > 0) appType = v;
		
		v = r.getHeader("x-solvolor-apptype2", null);
		if (v != null && v.length() > 0) tetType = v;
		
		// The header carries seconds; for example 3 becomes 3000 ms. A missing header gives 0 and
		// so clears the delay, while a negative value leaves it unchanged.
		int ms = r.getHeaderInt("x-solvolor-delay", 0);
		if (ms >= 0) delayAppMs = ms * 1000;
	}

	/**
	 * A partial reset only restarts the state machine; a full one also drops credentials, area and
	 * station data. regionList, config, frequencyMap, campaign and updateSkipped survive even a
	 * full reset.
	 */
	public synchronized void reset(final boolean full) {
		state = ObnoTorState.Initial;
		error = ObnoTorError.NoError;
		progress = "";
		if (full) {
			// One hour in milliseconds.
			authInterval = 60 * 60 * 1000;
			timeLastSuccess = 0;
			timeLastComplete = 0;
			installId = null;
			authToken = null;
			appHeader = null;
			areaList = null;
			
			appType = "nazo";
			tetType = null;
			
			area = null;
			stationList = null;
			allStationList = null;
			
			areafreeLogin = false;
			areaCheckActivityRequired = false;
		}
	}

	public synchronized void setSessionData(final Prefecture area,
											final HashMap stationList,
											final Station.StationList allStationList,
											final RegionGroup.RegionList regionList,
											final ConfigMap config,
											final boolean updateSkipped) {
		this.area = area;
        this.stationList = stationList;
        this.allStationList = allStationList;
        this.regionList = regionList;
        this.config = config;
        this.updateSkipped = updateSkipped;
	}
	
	public synchronized void setAuth1Error(final String s) {
		auth1Error = s;
	}

	public synchronized void setAuthInfo(final String token, final ArrayList street, 
			final String installId, final Prefecture.PrefectureList areaList, final boolean areafreeLogin) {
		authToken = token;
		appHeader = street;
		this.installId = installId;
		this.areaList = areaList;
		this.areafreeLogin = areafreeLogin;
	}
	
	public synchronized void setCampaign(BannerConfig.BannerConfigMap campaign) {
		this.campaign = campaign;
	}

	public synchronized void setFrequencyMap(StationFrequencyMap frequencyMap) {
		this.frequencyMap = frequencyMap;
	}
	
	/**
	 * Like complete(), but does not update timeLastSuccess, so the expiry depends only on the
	 * five-minute window unless an earlier success is later.
	 */
	public synchronized boolean beginMultiArea() {
		if (error!=ObnoTorError.NoError) return false;
		
		final long t = System.currentTimeMillis();
		timeLastComplete = t;
		state = ObnoTorState.MultiArea;
		progress = "";
		return true;		
	}
	
	/**
	 * Same first-error-wins rule as setError.
	 */
	public synchronized boolean failWithError(final ObnoTorError v) {
		return setError(v);
	}
	
	/**
	 * Refused once an error is recorded; only reset() clears the error so the state can move on.
	 */
	public synchronized boolean complete() {
		if (error!=ObnoTorError.NoError) return false;
		
		final long t = System.currentTimeMillis();
		timeLastComplete = t;
		timeLastSuccess = t;
		state = ObnoTorState.Complete;
		progress = "";
		return true;
	}

	// 既にエラーが設定されている場合は上書きしない
	public synchronized boolean setError(final ObnoTorError v) {

		if (error!=ObnoTorError.NoError) return false;
		
		final long t = System.currentTimeMillis();
		timeLastComplete = t;
		state = ObnoTorState.Error;
		error = v;
		progress = "";
		return true;
	}

	/**
	 * The activity flag is only stored when this call sets the error; if an error already exists
	 * it stays unchanged.
	 */
	public synchronized boolean setErrorWithFlag(final ObnoTorError v, boolean activityRequired) {

		if (error!=ObnoTorError.NoError) return false;

		final long t = System.currentTimeMillis();
		timeLastComplete = t;
		state = ObnoTorState.Error;
		error = v;
		progress = "";
		areaCheckActivityRequired = activityRequired;
		return true;
	}
	
	/**
	 * Every progress update also refreshes timeLastComplete, which extends the five-minute expiry
	 * window.
	 */
	public synchronized boolean setProgress(final String text) {
		if (error!=ObnoTorError.NoError) return false;
		
		final long t = System.currentTimeMillis();
		timeLastComplete = t;
		state = ObnoTorState.Progress;
		progress = text;
		return true;
	}

	public synchronized void setAuthTokenAndTime(final String token, final long time) {
		authToken = token;
		timeLastSuccess = time;
	}

	// ステーション・リージョンの情報を含める場合は別引数で指定する
	public synchronized Bundle toBundle(final boolean includeStations, final boolean includeLogo, final boolean includeConfig) {
		final Bundle b = new Bundle();

		b.putString("state", state.name());
		b.putString("error_reason", error.name());
		b.putString("progress", progress);
		b.putString("auth1_error", auth1Error);

		b.putLong("auth_interval", authInterval);
		b.putLong("time_last_success", timeLastSuccess);
		b.putLong("time_last_complete", timeLastComplete);
		b.putString("install_id", installId);
		b.putString("auth_token", authToken);
		b.putString("app_type", appType);
		b.putString("tet_type", tetType);
		b.putInt("delay_app_ms", delayAppMs);
		b.putStringArrayList("app_header", appHeader);
		
		b.putBoolean("areafree_login", areafreeLogin);
		
		b.putBundle("area_list", Prefecture.listToBundle(areaList));
		// area is omitted when null, and restoring gives null again.
		if (area != null) b.putBundle("area", area.toBundle());

		// Station data is skipped unless requested; a restore from such a bundle then has null
		// station maps.
		if (includeStations) {
			b.putBundle("station_list", Station.toBundleMap(stationList, includeLogo));
			b.putBundle("all_station_list", Station.toBundleList(allStationList, includeLogo));
			b.putBundle("region_list", RegionGroup.toBundle(regionList, includeLogo));
		}
		// Config and frequency map travel together under includeConfig.
		if (includeConfig && config != null) {
			b.putBundle("config", config.toBundle());
		}
		if (includeConfig && frequencyMap != null) {
			b.putBundle("frequencyMap",frequencyMap.toBundle());
		}

		b.putBoolean("update_skipped",this.updateSkipped);

		if (campaign != null) {
			b.putBundle("campaign",campaign.toBundle());
		}
		b.putBoolean("isAreaCheckActivityRequired",this.areaCheckActivityRequired);

		
		return b;
	}

	/**
	 * Null values passed to put remove the key, so null fields are simply absent in the output.
	 */
	public synchronized JSONObject toJson(final boolean includeStations, final boolean includeLogo, final boolean includeConfig) throws JSONException {
		final JSONObject json = new JSONObject();

		json.put("state", state.name());
		json.put("error_reason", error.name());
		json.put("progress", progress);
		json.put("auth1_error", auth1Error);

		json.put("auth_interval", authInterval);
		json.put("time_last_success", timeLastSuccess);
		json.put("time_last_complete", timeLastComplete);
		json.put("install_id", installId);
		json.put("auth_token", authToken);
		json.put("app_type", appType);
		json.put("tet_type", tetType);
		json.put("delay_app_ms", delayAppMs);
		json.put("app_header", TextUtil.toJsonArray(appHeader));

		json.put("area_list", Prefecture.listToJson(areaList));
		
		json.put("areafree_login", areafreeLogin);

		if (area != null) json.put("area", area.toJson());

		if (includeStations) {
			json.put("station_list", Station.toJsonObject(stationList, includeLogo));
			json.put("all_station_list", Station.toJsonArray(allStationList, includeLogo));
			json.put("region_list", RegionGroup.toJson(regionList, includeLogo));
		}
		if (includeConfig && config != null) {
			json.put("config", config.toJson());
		}
		if (includeConfig && frequencyMap != null) {
			json.put("frequencyMap",frequencyMap.toJsonArray());
		}

		json.put("update_skipped",this.updateSkipped);

		if (this.campaign != null) {
			json.put("campaign",this.campaign.toJson());
		}

		json.put("isAreaCheckActivityRequired",this.areaCheckActivityRequired);

		return json;
	}

	public synchronized Station.StationList getAllStationList() {
		return allStationList;
	}

	public synchronized int getDelayAppMs() {
		return delayAppMs;
	}

	public synchronized ArrayList getAppHeader() {
		return appHeader;
	}

	public synchronized String getAppType() {
		return appType;
	}

	public synchronized String getAuth1Error() {
		return auth1Error;
	}

	public synchronized long getAuthInterval() {
		return authInterval;
	}

	public synchronized String getAuthToken() {
		return authToken;
	}
	
	public synchronized BannerConfig.BannerConfigMap getCampaign() {
		return campaign;
	}

	public synchronized ConfigMap getConfig() {
		return config;
	}

	public synchronized ObnoTorError getError() {
		return error;
	}
	
	public synchronized StationFrequencyMap getFrequencyMap() {
		return frequencyMap;
	}
	
	public synchronized String getInstallId() {
		return installId;
	}

	public synchronized long getTimeLastSuccess() {
		return timeLastSuccess;
	}

	public synchronized Prefecture getArea() {
		return area;
	}
	
	public synchronized Prefecture.PrefectureList getAreaList() {
		return areaList;
	}

	// 最終完了から5分後と、最終成功から認証間隔経過後の遅い方
	public synchronized long getExpireTime() {
		return Math.max(
				timeLastComplete==0 ? 0 : timeLastComplete + 5*60*1000,
				timeLastSuccess==0 ? 0 : timeLastSuccess + authInterval);
	}
	
	public synchronized String getProgress() {
		return progress;
	}
	
	public synchronized RegionGroup.RegionList getRegionList() {
		return regionList;
	}

	public synchronized ObnoTorState getState() {
		return state;
	}

	/**
	 * The tuner tag bypasses the area station map and is answered even before any auth data
	 * exists.
	 */
	public synchronized Station.StationList getStation(final String stationId) {
		if (FmApi.TUNER_TAG.equals(stationId)) {
			return FmApi.tuners;
		}
		return stationList != null ? (Station.StationList) stationList.get(stationId) : null;
	}
	
	public synchronized HashMap getStationList() {
		return stationList;
	}

	public synchronized String getTetType() {
		return tetType;
	}

}
