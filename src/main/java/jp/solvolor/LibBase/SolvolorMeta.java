/*
 * Declares what a concrete app supplies to the shared library: identity and version strings,
 * resource and text lookup, the header list for API calls, the ObnoTor_start, ObnoTor_step and
 * ObnoTor_end calls, state saving and restoring, and URL building. getURL turns a URL_* id into a
 * full address by joining a base address with a fixed path; only a subclass can supply the base,
 * for the URL_BASE_* ids. getMetaName maps a constant's number back to its name. On first use it
 * checks, by reflection, that every public static final int here is answered by getResID or
 * getURL.
 */
package jp.solvolor.LibBase;

import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import jp.solvolor.LibUtil.LogCategory;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SolvolorMeta {
	/**
	 * Ids passed to getURL. The URL_BASE_* ones are not handled in this class, so a subclass must
	 * answer them. Every number must stay distinct, or getMetaName's check fails.
	 */
	public static final int URL_BASE_SSL = 50;
	public static final int URL_BASE_HTTP = 51;
	public static final int URL_BASE_BEACON = 52;
	public static final int URL_BASE_BEACON_TET = 53;
	public static final int URL_BASE_BEACON_SHARE = 54;
	public static final int URL_AUTH1 = 102;
	public static final int URL_AUTH2 = 103;
	public static final int URL_AUTH_CHECK = 104;
	public static final int URL_STATION_LIST = 105;
	public static final int URL_PLAYLIST_CREATE = 106;
	public static final int URL_APPINFO = 107;
	public static final int URL_INFORMATION2 = 109;
	public static final int URL_STATION_FEED = 111;
	public static final int URL_AREA_FEED = 112;
	public static final int URL_FEEDICON = 113;
	public static final int URL_BEACON_VIEW = 115;
	public static final int URL_BEACON_CLICK = 116;
	public static final int URL_BEACON_SITEOPEN = 117;
	public static final int URL_STATION_LIST_ALL = 118;
	public static final int URL_PROGRAM_AREA_NOW = 120;
	public static final int URL_PROGRAM_AREA_DAY = 121;
	public static final int URL_PROGRAM_AREA_DAY_LIGHT = 122;
	public static final int URL_PROGRAM_STATION_DAY = 123;
	public static final int URL_BEACON_TSSHARE = 132;
	public static final int URL_BEACON_TET = 133;
	public static final int URL_BEACON_TSTET = 134;
	public static final int URL_NOA_MISSING = 140;
	public static final int URL_INQUIRY_NORMAL = 141;
	public static final int URL_INQUIRY_AREACHECK = 142;
	public static final int URL_STORE_VERSION = 150;
	public static final int URL_STATION_SELECT = 152;
	public static final int URL_NON_AREAFREE_STATIONS = 153;

	/**
	 * getURL throws for these, so the getMetaName check passes only if getResID returns non-zero
	 * for them.
	 */
	public static final int NOTIFICATION_ID = 21;
	public static final int TOAST_ICON = 20;
	public static final int PATH_FEEDICON = 18;

	abstract public String getAppVersion();

	abstract public Intent createNotificationIntent();

	abstract public void onEvent(int category,int action);

	abstract public boolean isDeveloperMode();
	
	abstract public String getAppName();

	abstract public String getPlayStatusStickyActionName();
	abstract public String getShowCompanionBannerActionName();
	abstract public String getCloseCompanionBannerActionName();

	abstract public String getAppID();

	abstract public String getPlayServiceClassName();

	/**
	 * Returns an empty Bundle for every command unless a subclass overrides it.
	 */
	public Bundle onReceiveMetaCommand(String command, Bundle data){
		return new Bundle();
	}
	
	abstract public String getInstallID();
	
	abstract public String getDeviceName();

	abstract public int getResID(int res_id);

	abstract public String getText(int text_id, Object ... args);

	abstract public ArrayList<String> getAPIAuthHeader();
	
	// ベースURL(URL_BASE_*)はサブクラスで実装する
	public String getURL(int url_id, Object ... args){
		// Each case gets its base by calling getURL again with a URL_BASE_* id, so this works only
		// when the overriding method answers those ids itself; if they are passed through to here,
		// they hit the default branch and throw AssertionError.
		switch(url_id){
		case URL_AUTH1:
			return getURL(URL_BASE_SSL) + "/v2/api/auth1";
		case URL_AUTH2:
			return getURL(URL_BASE_SSL) + "/v2/api/auth2";
		case URL_AUTH_CHECK:
			return getURL(URL_BASE_SSL) + "/v2/api/auth_check";
		case URL_STATION_LIST:
			// args fill the format in order; too few make String.format throw
			// MissingFormatArgumentException, and extra ones are ignored.
			return getURL(URL_BASE_HTTP) + String.format("/v3/station/list/%s.xml", args);
		case URL_PLAYLIST_CREATE:
			return getURL(URL_BASE_SSL) + String.format("/v2/api/playlist_create/%s?l=%d", args);
		case URL_APPINFO:
			return getURL(URL_BASE_HTTP) + String.format("/v2/appinfo/%s.txt", getAppID());
		case URL_INFORMATION2:
			return getURL(URL_BASE_HTTP) + String.format("/v2/information2/%s.xml", args);
		case URL_STATION_FEED:
			// Example: args "A", "B", 7 give /v2/station/feed/A/B_007.xml, with the number padded
			// to three digits.
			return getURL(URL_BASE_HTTP) + String.format("/v2/station/feed/%s/%s_%03d.xml", args);
		case URL_AREA_FEED:
			return getURL(URL_BASE_HTTP) + String.format("/v2/areafeed/%s/%s.xml", args);
		case URL_FEEDICON:
			return getURL(URL_BASE_HTTP) + String.format("/v2/feed-icon/%dx%d/%s.png", args);
		case URL_BEACON_VIEW:
			return getURL(URL_BASE_BEACON) + "/view.gif";
		case URL_BEACON_CLICK:
			return getURL(URL_BASE_BEACON) + "/click.gif";
		case URL_BEACON_SITEOPEN:
			return getURL(URL_BASE_BEACON) + "/access.gif";
		case URL_STATION_LIST_ALL:
			return getURL(URL_BASE_HTTP) + "/v3/station/list/ALL.xml";
		case URL_PROGRAM_AREA_NOW:
			return getURL(URL_BASE_HTTP) + String.format("/v3/program/now/%1$s.xml", args);
		case URL_PROGRAM_AREA_DAY:
			// Indexed specifiers swap the order: args "X", "Y" give /v3/program/date/Y/X.xml, and
			// the two cases below follow the same rule.
			return getURL(URL_BASE_HTTP) + String.format("/v3/program/date/%2$s/%1$s.xml", args);
		case URL_PROGRAM_AREA_DAY_LIGHT:
			return getURL(URL_BASE_HTTP) + String.format("/v3/program/top/%2$s/%1$s.xml", args);
		case URL_PROGRAM_STATION_DAY:
			return getURL(URL_BASE_HTTP) + String.format("/v3/program/station/date/%2$s/%1$s.xml", args);
		case URL_BEACON_TSSHARE:
			return getURL(URL_BASE_BEACON_SHARE) + "/share.gif";
		case URL_BEACON_TET:
			return getURL(URL_BASE_BEACON_TET) + "/tet.gif";
		case URL_BEACON_TSTET:
			return getURL(URL_BASE_BEACON_TET) + "/tstet.gif";
		case URL_NOA_MISSING:
			return getURL(URL_BASE_HTTP) + "/noa_smh/android/";
		case URL_INQUIRY_NORMAL:
			return getURL(URL_BASE_SSL) + "/contact_app1";
		case URL_INQUIRY_AREACHECK:
			return getURL(URL_BASE_SSL) + "/contact_app3";
		case URL_STORE_VERSION:
			return getURL(URL_BASE_HTTP) + String.format("/res/app/store_version/%s.xml", getAppID());
		case URL_STATION_SELECT:
			return getURL(URL_BASE_HTTP) + String.format("/v2/station_select/%s.xml", args);
		case URL_NON_AREAFREE_STATIONS:
			return getURL(URL_BASE_HTTP) + "/v2/station/exclude_areafree/list.json";
		default:
			// Unknown ids, the URL_BASE_* ids and the non-URL constants all end here unless a
			// subclass answers them first.
			throw new AssertionError("SolvolorMeta.getURL() missing data for id " + url_id);
		}
	}

	abstract public byte[] getAPIPartialKey(int start, int length);

	abstract public ObnoTorError ObnoTor_start(boolean revalidation);
	abstract public ObnoTorError ObnoTor_step(ObnoTorEnv aae);
	abstract public void ObnoTor_end();

	abstract public ObnoTorError checkUpdate(ObnoTorEnv aae,SolvolorServiceConfig config);

	abstract public ObnoTorError prepareStationLogo(ObnoTorEnv aae,ArrayList<SolvolorStation> stations,SolvolorServiceConfig config);
	abstract public String getStationLogoFileName(String station_id,int size);
	abstract public int getAvailableTime(String day);
	abstract public int getRemainingTime(String day);

	abstract public JSONObject encodeState() throws JSONException;
	abstract public void decodeState(JSONObject data);
	
	abstract public ObnoTorError prepareCampaignImage( ObnoTorEnv aae, SolvolorCampaign.Map result);



	/**
	 * Built on the first getMetaName call and reused after that; it stays null for as long as
	 * testAppMeta keeps throwing.
	 */
	private ConcurrentHashMap<Integer,String> id_str;
	/**
	 * 番号に対応するpublic定数の名前を返す。
	 * @param n 定数の値
	 * @return 定数名
	 */
	public String getMetaName(int n) {
		// A failing check throws AssertionError before the assignment, so each later call repeats
		// the whole scan and throws again; a number with no constant returns null.
		if (id_str == null )id_str = testAppMeta();
		return id_str.get(n);
	}
	private ConcurrentHashMap<Integer,String> testAppMeta() {
		boolean x=false;
		LogCategory log=new LogCategory("SolvolorMeta");
		ConcurrentHashMap<Integer,String> r = new ConcurrentHashMap<>();
		try{
			// Reflects on SolvolorMeta itself rather than the runtime subclass, so constants a
			// subclass adds are neither named nor checked.
			for(Field f:SolvolorMeta.class.getFields()){
				int m=f.getModifiers();
				if( !Modifier.isFinal(m))continue;
				if( !Modifier.isStatic(m))continue;
				if( !Modifier.isPublic(m))continue;
				if( f.getType().equals(int.class) == false)continue;

				String n = f.getName();
				int i = f.getInt(null);
				// On a duplicate value, the first field that reflection returns keeps the name;
				// the clash is logged and fails the check after the loop.
				if( !r.containsKey(i)){
					r.put(i,n);
				}else{
					log.e("testAppMeta: duplicate number detected: %d %s",i,n);
					x=true;
				}

				// A constant passes if getResID gives non-zero or getURL gives non-null; an
				// exception from either only means that route failed.
				try {
					if( getResID(i) != 0 )continue;
				}catch(Throwable e){
				}
				try {
					// Four zero arguments satisfy every format in getURL, since 0 fits both %s and
					// %d.
					if(getURL(i,0,0,0,0) != null )continue;
				}catch(Throwable e){
				}

				log.e("SolvolorMeta identifier not implemented: %s\n",n);
				x=true;
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		// Thrown only after the whole loop, so every missing or duplicate constant is logged
		// before the failure.
		if (x) {
			throw new AssertionError("implement error. SolvolorMeta is not updated.");
		}
		return r;
	}
}//public abstract class SolvolorMeta
