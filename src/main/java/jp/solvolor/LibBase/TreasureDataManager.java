/*
 * Wraps the TreasureData SDK in static methods that lazily create one shared client and post
 * analytics events to one table. The advertising ID, login ID, TetId and a consent flag live in a
 * private SharedPreferences file and are read again for every event. No event is sent unless
 * consent is stored as true. Each post method fills a map and hands it to postEvent, which adds
 * shared fields, turns on custom and lifecycle events, adds the event and uploads. onAppReset
 * turns those event types off again and lets app_launch be sent once more.
 */
package jp.solvolor.LibBase;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.treasuredata.android.TDCallback;
import com.treasuredata.android.TreasureData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.solvolor.LibUtil.LogCategory;

public class TreasureDataManager
{
	private static final LogCategory log = new LogCategory("TreasureDataManager");
	//----------------------------------
	//
	// 本番APIKey
	 private static final String API_ENDPOINT = "https://in.treasuredata.com";
	 private static final String PARENT_KEY = "YOUR_TREASUREDATA_WRITE_KEY";
	 private static final String ENCRYPTION_KEY = "YOUR_TREASUREDATA_ENCRYPTION_KEY";
	private static final String DATABASE_NAME = "l0_mobile_sdk_plus_fm";
	private static final String TABLE_NAME = "events";
	private static final boolean VERBOSE = false;

	public static final String EVENT_PLAY_START = "playback";
	public static final String EVENT_FM_SWITCHING = "fm_switching";

	private static final String PREF_KEY_TD_AAID = "TreasureData_AAID";
	private static final String PREF_KEY_TD_LOGIN_ID = "TreasureData_LoginId";
	private static final String PREF_KEY_TD_TET_ID = "TreasureData_TetId";
	private static final String PREF_KEY_TD_AGREEMENT = "TreasureData_Agreement";

	/**
	 * Set from postAppLaunched's result and cleared by onAppReset, so app_launch goes out once
	 * between resets.
	 */
	private static boolean sentAppLaunched;
	/**
	 * Also serves as the lock in start.
	 */
	private static final AtomicReference<TreasureData> tdInstanceRef = new AtomicReference<>(null);

	/**
	 * Anchored at the start: "35.6,139.7;x" yields "35.6,139.7". A leading minus sign gives no
	 * match, and the location stays "".
	 */
	private static final Pattern reLocation = Pattern.compile("\\A([\\d.]+,[\\d.]+)");

	//----------------------------------
	public static SharedPreferences getConfig(Context context)
	{
		return context.getSharedPreferences("TreasureDataManager.pref", Context.MODE_PRIVATE);
	}

	private static String getPrefString(Context context,String key)
	{
		// Null and empty both become "", so event fields never hold null.
		String ret = getConfig(context).getString(key, null);
		if(TextUtils.isEmpty(ret)) return "";
		return ret;
	}

	private static boolean getPrefBoolean(Context context,String key)
	{
		return getConfig(context).getBoolean(key, false);
	}


	//----------------------------------
	public static void setAAID(Context context, String aaid)
	{
		// An empty value is ignored and the stored one is kept. commit writes synchronously.
		if(TextUtils.isEmpty(aaid)) return;
		getConfig(context).edit().putString(PREF_KEY_TD_AAID, aaid).commit();
	}

	public static void setTetId(Context context, String tetId)
	{
		if(TextUtils.isEmpty(tetId)) return;
		getConfig(context).edit().putString(PREF_KEY_TD_TET_ID, tetId).commit();
	}

	public static void setLoginId(Context context, String loginId)
	{
		// An empty login ID removes the key. This setter uses the asynchronous apply.
		if(TextUtils.isEmpty(loginId)) getConfig(context).edit().remove(PREF_KEY_TD_LOGIN_ID).apply();
		else getConfig(context).edit().putString(PREF_KEY_TD_LOGIN_ID, loginId).apply();
	}

	public static void setAgreement(Context context, boolean bAgreement)
	{
		getConfig(context).edit().putBoolean(PREF_KEY_TD_AGREEMENT, bAgreement).commit();
	}

	//----------------------------------
	public static void onAppReset()
	{
		// Custom and lifecycle events stay off until the next consented postEvent turns them on.
		sentAppLaunched = false;

		TreasureData td = tdInstanceRef.get();
		if (td != null) {
			td.disableCustomEvent();
			td.disableAppLifecycleEvent();
		}
	}

	public static TreasureData start(Context context)
	{
		try {
			// Setup runs once inside the lock, and the client is published only after it is fully
			// configured.
			synchronized (tdInstanceRef) {
				TreasureData instance = tdInstanceRef.get();
				if (instance != null) return instance;

				TreasureData.initializeApiEndpoint(API_ENDPOINT);
				TreasureData.disableLogging();
				TreasureData.initializeSharedInstance(context, PARENT_KEY);
				TreasureData.initializeEncryptionKey(ENCRYPTION_KEY);
				// TreasureData.sharedInstance() returns a singleton instances
				instance = TreasureData.sharedInstance();
				// Set default database and table name to which events are
				// uploaded
				instance.setDefaultDatabase(DATABASE_NAME);

				// Optional: Auto-append unique ID for each application install
				instance.enableAutoAppendUniqId();
				instance.enableAutoAppendModelInformation();
				instance.enableAutoAppendAppInformation();
				instance.enableAutoAppendLocaleInformation();

				// The client starts with both event types off, and postEvent turns them on.
				instance.disableCustomEvent();
				instance.disableAppLifecycleEvent();

				tdInstanceRef.set(instance);
				return instance;
			}
		} catch(Throwable tr) {
			// On failure this returns null and nothing is stored, so the next call tries setup
			// again.
			log.e(tr,"start failed.");
		}
		return null;
	}

	private static Iterable<String> sorted(Set<String> s)
	{
		// Copies the set into a list and sorts it in natural order, leaving the set unchanged.
		ArrayList<String> l = new ArrayList<>(s);
		Collections.sort(l);
		return l;
	}

	/**
	 * Ignores both upload outcomes, so upload errors are not reported.
	 */
	private static final TDCallback tdCallback = new TDCallback()
	{
		@Override
		public void onSuccess()
		{
		}

		@Override
		public void onError(String s, Exception e)
		{
		}
	};

	private static boolean postEvent(Context context,String name, HashMap<String,Object> param)
	{
		try {
			// Returns false only when consent is missing. Any other path returns true, even if the
			// client is null or an exception is caught.
			if(!getPrefBoolean(context,PREF_KEY_TD_AGREEMENT)) return false;
			final TreasureData instance = start(context);
			if (instance != null) {
				// Writes into the caller's map and overrides any same-named keys.
				param.put("this_page_id","");
				param.put("to_page_id","");
				param.put("timestamp", SolvolorTime.formatTSTimeSpec(System.currentTimeMillis()));
				param.put("login",getPrefString(context,PREF_KEY_TD_LOGIN_ID));
				param.put("solvolor_id",getPrefString(context,PREF_KEY_TD_TET_ID));
				param.put("event_name",name);

				if(!instance.isCustomEventEnabled()){
					instance.enableCustomEvent();
				}
				if(!instance.isAppLifecycleEventEnabled()){
					instance.enableAppLifecycleEvent();
				}
				instance.addEvent(TABLE_NAME, param);
				// Uploads after every single event.
				instance.uploadEventsWithCallback(tdCallback);
			}
			return true;
		} catch(Throwable tr) {
		}
		return true;
	}

	//----------------------------------
	public static void postAppLaunched(Context context, ArrayList<String> headerList)
	{
		if(sentAppLaunched) return;

		String loc = "";
		// headerList alternates key and value: even indexes are names, odd ones values. Names
		// match case-insensitively, and the last matching header wins.
		for(int i=0;i<headerList.size();i+=2){
			final String key = headerList.get(i);
			final String val = headerList.get(i+1);
			if(key.equalsIgnoreCase("X-Solvolor-Location")) {
				final Matcher m = reLocation.matcher(val);
				if (m.find()) {
					loc = m.group(1);
				}
			}
		}

		final HashMap<String,Object> param=new HashMap<>();
		param.put("location",loc);
		param.put("device",getPrefString(context, PREF_KEY_TD_AAID));
		// Without consent this stays false, so a later call tries again.
		sentAppLaunched = postEvent(
			context,
			"app_launch",
			param);
	}

	public static void postProgramSearch(Context context,String text,String date,String region)
	{
		final HashMap<String,Object> param=new HashMap<>();
		param.put("search_keyword",text);
		// An empty date sends the fixed label すべて.
		param.put("search_date",TextUtils.isEmpty(date) ? "すべて" : date);
		param.put("search_region",region);
		postEvent(
			context,
			"program_search",
			param);
	}

	private static void appendProgramParam(final HashMap<String,Object> param,SolvolorProgram.Item program)
	{
		// A null program still sends all four keys, as empty strings.
		if(program == null){
			param.put("program_title", "");
			param.put("program_date", "");
			param.put("program_start_time", "");
			param.put("program_end_time", "");
		} else {
			final String time_start = SolvolorTime.formatTSTimeSpec(program.time_start);
			param.put("program_title", program.title);
			// The date is the first eight characters of the formatted start time.
			param.put("program_date", time_start.substring(0, 8));
			param.put("program_start_time", time_start);
			param.put("program_end_time", SolvolorTime.formatTSTimeSpec(program.time_end));
		}
	}

	public static void postFmToggle(Context context,boolean bToggle,String area_id_current,String station_id,SolvolorProgram.Item program)
	{
		final HashMap<String,Object> param=new HashMap<>();
		param.put("fm_toggle",bToggle?"1":"0");
		param.put("area_id_current",area_id_current);
		param.put("station_id", station_id);
		appendProgramParam(param, program);
		postEvent(
			context,
			EVENT_FM_SWITCHING,
			param);
	}

	public static void postPlayStart(Context context,String area_id_current,String station_id,SolvolorProgram.Item program,boolean bTimeFree)
	{
		final HashMap<String,Object> param=new HashMap<>();
		param.put("deliverly_type", bTimeFree ? "timefree" : "live");
		param.put("area_id_current",area_id_current);
		param.put("station_id", station_id);
		appendProgramParam(param, program);
		postEvent(
			context,
			EVENT_PLAY_START,
			param);
	}
}
