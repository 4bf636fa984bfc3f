/*
 * Holds the shared state of a multi-step login and area lookup run, and converts it to and from an
 * Android Bundle or a JSONObject. Worker code feeds it in order: parseAuth1 reads HTTP response
 * headers, and setAuth2Result stores the token, header list, install id and area list. setArea,
 * setCampaign and setFrequencyMap then attach the chosen area and its station, region, config and
 * other data. The setState_ methods drive the state value, and the first error recorded blocks
 * every later state change until reset. Nearly all members lock the instance, so each getter and
 * setter runs under the object's monitor.
 */
package jp.solvolor.LibBase;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.TextUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObnoTorResult {

	/**
	 * When true, getNextTime counts one minute after the last success instead of auth_interval.
	 */
	public static final boolean DEBUG_BG_AUTH_PER_MINUTE = false;
	public static final boolean DEBUG_BG_AUTH_OUT_OF_AREA = false;
	
	public synchronized ObnoTorState getState() {
		return state;
	}
	public synchronized ObnoTorError getErrorReason() {
		return error_reason;
	}
	public synchronized String getProgress() {
		return progress;
	}
	public synchronized String getAuth1Error() {
		return auth1_error;
	}
	public synchronized long getAuthInterval() {
		return auth_interval;
	}
	public synchronized long getLastSuccess() {
		return time_last_success;
	}
	public synchronized long getLastUpdate() {
		return time_last_update;
	}
	public synchronized String getInstallID() {
		return install_id;
	}
	public synchronized String getAuthToken() {
		return auth_token;
	}
	public synchronized String getAppType() {
		return app_type;
	}
	public synchronized String getTETType() {
		return tet_type;
	}
	public synchronized int getAppDelay() {
		return delay_app_ms;
	}
	/**
	 * Returns the stored list itself, so changes a caller makes show up in this object and in
	 * later encodes.
	 */
	public synchronized ArrayList<String> getAppHeader() {
		return app_header;
	}
	public synchronized boolean isAreaFreeLogin() {
		return areafree_login;
	}
	public synchronized SolvolorArea.List getLocalAreaList() {
		return area_list;
	}
	public synchronized SolvolorArea getLocalArea() {
		return area;
	}
	/**
	 * The tuner area id bypasses the map and returns the fixed
	 * SolvolorFmApi.TUNER_AREA_STATION_LIST. Any other id is looked up in station_area_map, giving
	 * null when the map was never set or has no entry for that id.
	 */
	public synchronized SolvolorStation.List getStationList(String area_id) {
		return (SolvolorFmApi.TUNER_AREA_ID.equals(area_id)) ? SolvolorFmApi.TUNER_AREA_STATION_LIST :
			((station_area_map!=null) ? station_area_map.get(area_id) : null);
	}
	public synchronized HashMap<String, SolvolorStation.List> getStationListMap() {
		return station_area_map;
	}
	public synchronized SolvolorStation.List getAllStationList() {
		return all_station_list;
	}
	public synchronized SolvolorRegion.List getRegionList() {
		return region_list;
	}
	public synchronized SolvolorServiceConfig getConfig() {
		return config;
	}
	public boolean isUpdateSkipped() {
		return update_skipped;
	}
	public synchronized SolvolorCampaign.Map getCampaign() {
		return campaignMap;
	}
	public synchronized SolvolorFmStationFrequency getFrequencyMap() {
		return frequencyMap;
	}
	public boolean isAreaCheckActivityRequired() {
		return mIsAreaCheckActivityRequired;
	}


	/**
	 * These keys are shared by the Bundle and JSON forms, so renaming one stops the decoders from
	 * finding values written under the old name.
	 */
	final static private String EXTRA_STATE = "state";
	final static private String EXTRA_ERROR_REASON = "error_reason";
	final static private String EXTRA_PROGRESS = "progress";
	final static private String EXTRA_AUTH_INTERVAL = "auth_interval";
	final static private String EXTRA_AUTH1_ERROR = "auth1_error";
	final static private String EXTRA_TIME_LAST_SUCCESS = "time_last_success";
	/**
	 * The key text is time_last_complete, although it holds time_last_update.
	 */
	final static private String EXTRA_TIME_LAST_UPDATE = "time_last_complete";
	final static private String EXTRA_INSTALL_ID = "install_id";
	final static private String EXTRA_AUTH_TOKEN = "auth_token";
	final static private String EXTRA_APP_TYPE = "app_type";
	final static private String EXTRA_TET_TYPE = "tet_type";
	final static private String EXTRA_DELAY_APP_MS = "delay_app_ms";
	final static private String EXTRA_APP_HEADER = "app_header";
	final static private String EXTRA_AREA_LIST = "area_list";
	final static private String EXTRA_AREA = "area";
	final static private String EXTRA_STATION_LIST = "station_list";
	final static private String EXTRA_ALL_STATION_LIST = "all_station_list";
	final static private String EXTRA_REGION_LIST = "region_list";
	final static private String EXTRA_CONFIG = "config";
	final static private String EXTRA_AREAFREE_LOGIN = "areafree_login";
	final static private String EXTRA_UPDATE_SKIPPED = "update_skipped";
	final static private String EXTRA_FREQUENCY_MAP = "frequencyMap";
	final static private String EXTRA_CAMPAIGN = "campaign";
	final static private String EXTRA_IS_AREA_CHECK_ACTIVITY_REQUIRED = "isAreaCheckActivityRequired";

	/**
	 * The core fields are written every time. enc_station_list adds the station map, the
	 * all-station list and the region list, each passing enc_list_detail to its encoder.
	 * enc_set_detail adds config and frequencyMap when present. The optional objects area, config,
	 * frequencyMap and campaignMap are left out when null, and decodeBundle reads that back as
	 * null. state and error_reason must be non-null here because name() is called on them.
	 */
	public synchronized Bundle encodeBundle(boolean enc_station_list, boolean enc_list_detail, boolean enc_set_detail) {
		Bundle r = new Bundle();
		r.putString(EXTRA_STATE, state.name());
		r.putString(EXTRA_ERROR_REASON, error_reason.name());
		r.putString(EXTRA_PROGRESS, progress);
		r.putString(EXTRA_AUTH1_ERROR, auth1_error);
		r.putLong(EXTRA_AUTH_INTERVAL, auth_interval);
		r.putLong(EXTRA_TIME_LAST_SUCCESS, time_last_success);
		r.putLong(EXTRA_TIME_LAST_UPDATE, time_last_update);
		r.putString(EXTRA_INSTALL_ID, install_id);
		r.putString(EXTRA_AUTH_TOKEN, auth_token);
		r.putString(EXTRA_APP_TYPE, app_type);
		r.putString(EXTRA_TET_TYPE, tet_type);
		r.putInt(EXTRA_DELAY_APP_MS, delay_app_ms);
		r.putStringArrayList(EXTRA_APP_HEADER, app_header);
		r.putBoolean(EXTRA_AREAFREE_LOGIN, areafree_login);
		// Area list is always written, even when it is null; the null handling is left to
		// SolvolorArea.encodeBundleFromList.
		r.putBundle(EXTRA_AREA_LIST, SolvolorArea.encodeBundleFromList(area_list));
		if( area!=null )
			r.putBundle(EXTRA_AREA, area.encodeBundle());
		if( enc_station_list ){
			r.putBundle(EXTRA_STATION_LIST, SolvolorStation.encodeBundleFromMap(station_area_map, enc_list_detail));
			r.putBundle(EXTRA_ALL_STATION_LIST, SolvolorStation.encodeBundleFromList(all_station_list, enc_list_detail));
			r.putBundle(EXTRA_REGION_LIST, SolvolorRegion.encodeBundle(region_list, enc_list_detail));
		}
		if( enc_set_detail ){
			if( config!=null )
				r.putBundle(EXTRA_CONFIG, config.encodeBundle());
		}
		if( enc_set_detail ){
			if( frequencyMap!=null )
				r.putBundle(EXTRA_FREQUENCY_MAP, frequencyMap.encodeBundle());
		}
		r.putBoolean(EXTRA_UPDATE_SKIPPED, update_skipped);
		if( campaignMap!=null )
			r.putBundle(EXTRA_CAMPAIGN, campaignMap.encodeBundle());
		r.putBoolean(EXTRA_IS_AREA_CHECK_ACTIVITY_REQUIRED, mIsAreaCheckActivityRequired);
		return r;
	}
	/**
	 * Mirrors encodeBundle key for key with the same flags, but stores app_header as a JSON array
	 * through TextUtil. JSONObject.put with a null value removes the key, so null strings such as
	 * auth_token are simply absent from the output.
	 */
	public synchronized JSONObject encodeJSON(boolean enc_station_list, boolean enc_list_detail, boolean enc_set_detail) throws JSONException {
		JSONObject r = new JSONObject();
		r.put(EXTRA_STATE, state.name());
		r.put(EXTRA_ERROR_REASON, error_reason.name());
		r.put(EXTRA_PROGRESS, progress);
		r.put(EXTRA_AUTH1_ERROR, auth1_error);
		r.put(EXTRA_AUTH_INTERVAL, auth_interval);
		r.put(EXTRA_TIME_LAST_SUCCESS, time_last_success);
		r.put(EXTRA_TIME_LAST_UPDATE, time_last_update);
		r.put(EXTRA_INSTALL_ID, install_id);
		r.put(EXTRA_AUTH_TOKEN, auth_token);
		r.put(EXTRA_APP_TYPE, app_type);
		r.put(EXTRA_TET_TYPE, tet_type);
		r.put(EXTRA_DELAY_APP_MS, delay_app_ms);
		r.put(EXTRA_APP_HEADER, TextUtil.encodeJSONStringList(app_header));
		r.put(EXTRA_AREA_LIST, SolvolorArea.encodeJSONFromList(area_list));
		r.put(EXTRA_AREAFREE_LOGIN, areafree_login);
		if( area!=null )
			r.put(EXTRA_AREA, area.encodeJSON());
		if( enc_station_list ){
			r.put(EXTRA_STATION_LIST, SolvolorStation.encodeJSONFromMap(station_area_map, enc_list_detail));
			r.put(EXTRA_ALL_STATION_LIST, SolvolorStation.encodeJSONFromList(all_station_list, enc_list_detail));
			r.put(EXTRA_REGION_LIST, SolvolorRegion.encodeJSON(region_list, enc_list_detail));
		}
		if( enc_set_detail ){
			if( config!=null )
				r.put(EXTRA_CONFIG, config.encodeJSON());
		}
		if( enc_set_detail ){
			if( frequencyMap!=null )
				r.put(EXTRA_FREQUENCY_MAP, frequencyMap.encodeJSON());
		}
		r.put(EXTRA_UPDATE_SKIPPED, update_skipped);
		if( campaignMap!=null )
			r.put(EXTRA_CAMPAIGN, campaignMap.encodeJSON());
		r.put(EXTRA_IS_AREA_CHECK_ACTIVITY_REQUIRED, mIsAreaCheckActivityRequired);
		return r;
	}

	/**
	 * Starts from a freshly constructed result, so missing primitive and string keys fall back to
	 * the reset defaults. A missing or unknown state or error name leaves Initial and NoError in
	 * place. The object fields are replaced unconditionally with whatever the nested decoders
	 * return, and app_header becomes null when its key is absent.
	 */
	public static ObnoTorResult decodeBundle(Bundle src) {
		if( src==null )
			return null;
		ObnoTorResult dst = new ObnoTorResult();
		
		ObnoTorState state = ObnoTorState.parse(src.getString(EXTRA_STATE));
		if( state!=null )
			dst.state = state;
		ObnoTorError error_reason = ObnoTorError.parse(src.getString(EXTRA_ERROR_REASON));
		if( error_reason!=null )
			dst.error_reason = error_reason;
		dst.progress = TextUtil.getString(src, EXTRA_PROGRESS, dst.progress);
		dst.auth1_error = TextUtil.getString(src, EXTRA_AUTH1_ERROR, dst.auth1_error);
		dst.auth_interval = src.getLong(EXTRA_AUTH_INTERVAL, dst.auth_interval);
		dst.time_last_success = src.getLong(EXTRA_TIME_LAST_SUCCESS, dst.time_last_success);
		dst.time_last_update = src.getLong(EXTRA_TIME_LAST_UPDATE, dst.time_last_update);
		dst.install_id = TextUtil.getString(src, EXTRA_INSTALL_ID, dst.install_id);
		dst.auth_token =TextUtil.getString(src, EXTRA_AUTH_TOKEN, dst.auth_token);
		dst.app_type = TextUtil.getString(src, EXTRA_APP_TYPE, dst.app_type);
		dst.tet_type = TextUtil.getString(src, EXTRA_TET_TYPE, dst.tet_type);
		dst.delay_app_ms = src.getInt(EXTRA_DELAY_APP_MS, dst.delay_app_ms);
		dst.app_header = src.getStringArrayList(EXTRA_APP_HEADER);
		dst.area_list = SolvolorArea.decodeBundleFromList(src.getBundle(EXTRA_AREA_LIST));
		dst.area = SolvolorArea.decodeBundle(src.getBundle(EXTRA_AREA));
		dst.station_area_map = SolvolorStation.decodeBundleFromMap(src.getBundle(EXTRA_STATION_LIST));
		dst.all_station_list = SolvolorStation.decodeBundleFromList(src.getBundle(EXTRA_ALL_STATION_LIST));
		// The fallback here is a literal false rather than the current field value; reset also
		// sets this field to false.
		dst.areafree_login = src.getBoolean(EXTRA_AREAFREE_LOGIN, false);
		dst.region_list = SolvolorRegion.decodeBundle(src.getBundle(EXTRA_REGION_LIST));
		dst.config = SolvolorServiceConfig.decodeBundle(src.getBundle(EXTRA_CONFIG));
		dst.frequencyMap = SolvolorFmStationFrequency.decodeBundle(src.getBundle(EXTRA_FREQUENCY_MAP));
		dst.update_skipped = src.getBoolean(EXTRA_UPDATE_SKIPPED, dst.update_skipped);
		dst.campaignMap = SolvolorCampaign.decodeMap(src.getBundle(EXTRA_CAMPAIGN));
		dst.mIsAreaCheckActivityRequired = src.getBoolean(EXTRA_IS_AREA_CHECK_ACTIVITY_REQUIRED, dst.mIsAreaCheckActivityRequired);
		return dst;
	}
	/**
	 * Unlike decodeBundle, each nested value is decoded only when its key holds the expected JSON
	 * type (array or object); otherwise the default stays. For example, an area key holding a
	 * string leaves area null.
	 */
	public static ObnoTorResult decodeJSON(JSONObject src) {
		if( src==null )
			return null;
		ObnoTorResult dst = new ObnoTorResult();
		dst.reset(true);
		
		// optString with a null fallback lets parse return null for a missing key, which keeps the
		// reset state.
		ObnoTorState state = ObnoTorState.parse(TextUtil.optString(src, EXTRA_STATE, null));
		if( state!=null )
			dst.state = state;
		ObnoTorError error_reason = ObnoTorError.parse(TextUtil.optString(src, EXTRA_ERROR_REASON, null));
		if( error_reason!=null )
			dst.error_reason = error_reason;
		dst.progress = TextUtil.optString(src, EXTRA_PROGRESS, dst.progress);
		dst.auth1_error = TextUtil.optString(src, EXTRA_AUTH1_ERROR, dst.auth1_error);
		dst.auth_interval = src.optLong(EXTRA_AUTH_INTERVAL, dst.auth_interval);
		dst.time_last_success = src.optLong(EXTRA_TIME_LAST_SUCCESS, dst.time_last_success);
		dst.time_last_update = src.optLong(EXTRA_TIME_LAST_UPDATE, dst.time_last_update);
		dst.install_id = TextUtil.optString(src, EXTRA_INSTALL_ID, dst.install_id);
		dst.auth_token = TextUtil.optString(src, EXTRA_AUTH_TOKEN, dst.auth_token);
		dst.app_type = TextUtil.optString(src, EXTRA_APP_TYPE, dst.app_type);
		dst.tet_type = TextUtil.optString(src, EXTRA_TET_TYPE, dst.tet_type);
		dst.delay_app_ms = src.optInt(EXTRA_DELAY_APP_MS, dst.delay_app_ms);
		dst.areafree_login = src.optBoolean(EXTRA_AREAFREE_LOGIN, dst.areafree_login);
		Object v = src.opt(EXTRA_APP_HEADER);
		if( v instanceof JSONArray )
			dst.app_header = TextUtil.decodeJSONStringList((JSONArray)v);
		v = src.opt(EXTRA_AREA_LIST);
		if( v instanceof JSONArray )
			dst.area_list = SolvolorArea.decodeJSONFromList((JSONArray)v);
		v = src.opt(EXTRA_AREA);
		if( v instanceof JSONObject )
			dst.area = SolvolorArea.decodeJSON((JSONObject)v);
		v = src.opt(EXTRA_STATION_LIST);
		if( v instanceof JSONObject )
			dst.station_area_map = SolvolorStation.decodeJSONFromMap((JSONObject)v);
		v = src.opt(EXTRA_ALL_STATION_LIST);
		if( v instanceof JSONArray )
			dst.all_station_list = SolvolorStation.decodeJSONFromList((JSONArray)v);
		v = src.opt(EXTRA_REGION_LIST);
		if( v instanceof JSONArray )
			dst.region_list = SolvolorRegion.decodeJSON((JSONArray)v);
		v = src.opt(EXTRA_CONFIG);
		if( v instanceof JSONObject )
			dst.config = SolvolorServiceConfig.decodeJSON((JSONObject)v);
		v = src.opt(EXTRA_FREQUENCY_MAP);
		if( v instanceof JSONArray )
			dst.frequencyMap = SolvolorFmStationFrequency.decodeJSON((JSONArray)v);
		dst.update_skipped = src.optBoolean(EXTRA_UPDATE_SKIPPED, dst.update_skipped);
		v = src.opt(EXTRA_CAMPAIGN);
		if( v instanceof JSONObject )
			dst.campaignMap = SolvolorCampaign.decodeMap((JSONObject)v);
		dst.mIsAreaCheckActivityRequired = src.optBoolean(EXTRA_IS_AREA_CHECK_ACTIVITY_REQUIRED, dst.mIsAreaCheckActivityRequired);
		return dst;
	}

	/**
	 * A full reset here sets state, error_reason, the default app type and the one-hour auth
	 * interval before any getter or encoder can run.
	 */
	public ObnoTorResult() {
		reset(true);
	}
	/**
	 * Always returns state to Initial with NoError and an empty progress, which reopens the
	 * setState_ methods after an error. With reset_all it also clears the credentials, timestamps,
	 * area and station data, sets auth_interval to 60*60*1000 = 3,600,000 ms and restores the
	 * default app_type string. Neither mode touches auth1_error, delay_app_ms, region_list,
	 * config, update_skipped, campaignMap or frequencyMap.
	 */
	public synchronized void reset(boolean reset_all) {
		state = ObnoTorState.Initial;
		error_reason = ObnoTorError.NoError;
		progress = "";
		if( reset_all ){
			auth_interval = 60*60*1000;
			time_last_success = 0;
			time_last_update = 0;
			install_id = null;
			auth_token = null;
			app_header = null;
			area_list = null;
			app_type = "nazo";
			tet_type = null;
			area = null;
			station_area_map = null;
			all_station_list = null;
			areafree_login = false;
			mIsAreaCheckActivityRequired = false;
		}
	}
	/**
	 * Once an error has been recorded this returns false and changes nothing, so progress can
	 * never overwrite an Error state. Otherwise it stamps time_last_update, which getNextTime uses
	 * as its retry base.
	 */
	public synchronized boolean setState_Progress(String progress) {
		if( error_reason!=ObnoTorError.NoError )
			return false;
		time_last_update = System.currentTimeMillis();
		state = ObnoTorState.Progress;
		this.progress = progress;
		return true;
	}
	/**
	 * Uses the same error guard, switches to MultiArea and clears progress.
	 */
	public synchronized boolean setState_AreaSelect() {
		if( error_reason!=ObnoTorError.NoError )
			return false;
		time_last_update = System.currentTimeMillis();
		state = ObnoTorState.MultiArea;
		this.progress = "";
		return true;
	}
	/**
	 * Both timestamps get the same current time, so getNextTime counts auth_interval from this
	 * moment.
	 */
	public synchronized boolean setState_Complete() {
		if( error_reason!=ObnoTorError.NoError )
			return false;
		time_last_update = time_last_success = System.currentTimeMillis();
		state = ObnoTorState.Complete;
		this.progress = "";
		return true;
	}
	/**
	 * Only the first error is kept: a second call returns false and leaves the earlier reason and
	 * timestamp as they are.
	 */
	public synchronized boolean setState_Error(ObnoTorError error_reason) {
		if( this.error_reason!=ObnoTorError.NoError )
			return false;
		time_last_update = System.currentTimeMillis();
		state = ObnoTorState.Error;
		this.error_reason = error_reason;
		this.progress = "";
		return true;
	}
	/**
	 * Follows the same first-error rule as the one-argument form and also records the area check
	 * flag. When the call is rejected, the flag stays unchanged.
	 */
	public synchronized boolean setState_Error(ObnoTorError error_reason, boolean isAreaCheckActivityRequired) {
		if( this.error_reason!=ObnoTorError.NoError )
			return false;
		time_last_update = System.currentTimeMillis();
		state = ObnoTorState.Error;
		this.error_reason = error_reason;
		this.progress = "";
		this.mIsAreaCheckActivityRequired = isAreaCheckActivityRequired;
		return true;	
	}
	/**
	 * A cancellation is stored as an ordinary Error state with the given reason, under the same
	 * first-error rule.
	 */
	public synchronized boolean setState_Cancel(ObnoTorError error_reason) {
		return setState_Error(error_reason);
	}
	public synchronized void setAuth1Error(String error) {
		auth1_error = error;
	}
	/**
	 * Empty or missing type headers keep the current app_type and tet_type. The delay header is in
	 * seconds. A missing header yields 0 and so sets delay_app_ms to 0, a value of 3 gives 3000
	 * ms, and a negative value leaves the previous delay.
	 */
	public synchronized void parseAuth1(HTTPClient http) {
		String value;
		
		value = http.getHeaderString("x-solvolor-apptype", null);
		if( value!=null && value.length()>0 )
			app_type = value;
		value = http.getHeaderString("x-solvolor-apptype2", null);
		if( value!=null && value.length()>0 )
			tet_type = value;
		int delay_sec = http.getHeaderInt("x-solvolor-delay", 0);
		if( delay_sec>=0 )
			delay_app_ms = delay_sec*1000;
	}
	/**
	 * Stores the given references directly, replacing earlier values even when an argument is
	 * null.
	 */
	public synchronized void setAuth2Result(String auth_token, ArrayList<String> app_header, String install_id, SolvolorArea.List area_list, boolean is_areafree_login) {
		this.auth_token = auth_token;
		this.app_header = app_header;
		this.install_id = install_id;
		this.area_list = area_list;
		this.areafree_login = is_areafree_login;
	}
	/**
	 * Assigns all six values under one lock, and passing null clears the matching field.
	 */
	public synchronized void setArea(SolvolorArea area, HashMap<String, SolvolorStation.List> station_map, SolvolorStation.List all_stations, SolvolorRegion.List region_list, SolvolorServiceConfig config, boolean is_update_skipped) {
		this.area = area;
		this.station_area_map = station_map;
		this.all_station_list = all_stations;
		this.region_list = region_list;
		this.config = config;
		this.update_skipped = is_update_skipped;
	}
	public synchronized void setCampaign(SolvolorCampaign.Map campaignMap) {
		this.campaignMap = campaignMap;
	}
	public synchronized void setFrequencyMap(SolvolorFmStationFrequency frequencyMap) {
		this.frequencyMap = frequencyMap;
	}
	/**
	 * Uses the caller's time rather than now, so the next getNextTime result becomes time plus
	 * auth_interval.
	 */
	public synchronized void setToken2(String auth_token, long time) {
		this.auth_token = auth_token;
		this.time_last_success = time;
	}
	/**
	 * Returns the earliest time in milliseconds for the next run: five minutes after the last
	 * update, pushed later to last success plus auth_interval when a success exists. For example,
	 * with time_last_update 1,000,000 and time_last_success 900,000, the candidates are 1,300,000
	 * and 4,500,000 under the one-hour default, so 4,500,000 is returned. With both timestamps
	 * zero the result is 0.
	 */
	public synchronized long getNextTime() {
		long time_check = (time_last_update==0) ? 0 : time_last_update+5*60*1000;
		if( time_last_success!=0 )
			time_check = Math.max(time_check, time_last_success + ((DEBUG_BG_AUTH_PER_MINUTE) ? 1*60*1000 : auth_interval));
		return time_check;
	}
	/**
	 * Zeroing both timestamps makes getNextTime return 0.
	 */
	public synchronized void rewindTime() {
		time_last_success = time_last_update = 0;
	}

	/**
	 * Never null, because reset, the setState_ methods and both decoders assign it only non-null
	 * values; both encoders call name() on it.
	 */
	private ObnoTorState state;
	private ObnoTorError error_reason;
	private String progress;
	private String auth1_error;
	/**
	 * Milliseconds between successful runs. Only reset and the two decoders assign it.
	 */
	private long auth_interval;
	/**
	 * Wall-clock milliseconds of the last Complete or setToken2 call, or 0 when there has been
	 * none.
	 */
	private long time_last_success;	
	/**
	 * Wall-clock milliseconds of the last accepted setState_ call, or 0 after a reset.
	 */
	private long time_last_update;
	private String install_id;
	private String auth_token;
	private String app_type;
	private String tet_type;
	/**
	 * Set from the x-solvolor-delay header seconds times 1000.
	 */
	private int delay_app_ms;
	private ArrayList<String> app_header;
	private boolean areafree_login;
	private SolvolorArea.List area_list;
	private SolvolorArea area;
	/**
	 * Keyed by area id and read through getStationList.
	 */
	private HashMap<String, SolvolorStation.List> station_area_map;
	private SolvolorStation.List all_station_list;
	private SolvolorRegion.List region_list;
	private SolvolorServiceConfig config;
	private boolean update_skipped;
	private SolvolorCampaign.Map campaignMap;
	private SolvolorFmStationFrequency frequencyMap;
	private boolean mIsAreaCheckActivityRequired;
}
