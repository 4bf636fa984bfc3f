package jp.solvolor.Player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import jp.co.evvetro.ppsdk.core.PPCheckInResult;
import jp.co.evvetro.ppsdk.core.PPSDKManager;
import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType;
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureDialogActivity;
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureLowerHalfActivity;
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureWebViewActivity;
import jp.co.evvetro.ppsdk.geo.PPGEOResult;
import jp.solvolor.Player.alarm.AlarmSetupWorker;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location SDK (jobs S1-S6), started by the app's own start on the way to the live top, against
 * the stand-in vendor server, on a phone whose Play services are PlayServices.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
	/** Inside the stand-in's one geofence (a polygon around Tokyo Station, mesh 533946). */
	static final double[] TOKYO_STATION = {35.681, 139.767};
	/** Outside it, in the same mesh. */
	static final double[] OUTSIDE = {35.6785, 139.767};

	ActivityController<ActCustomSchema> controller;
	ActCustomSchema act;
	int recordsFrom;

	/** Installed in Tokyo; each test sets what it needs, then starts the app. */
	@Before
	public void install() {
		Device.install(Device.TOKYO);
		recordsFrom = Device.server("/_stub/records").length();
	}

	@After
	public void end() {
		if (controller != null) controller.pause().stop().destroy();
	}

	/** The calls the SDK made to its vendor's hosts since the test began, one JSON line each. */
	List<JSONObject> vendorCalls(String path) throws Exception {
		List<JSONObject> calls = new ArrayList<>();
		for (String line : Device.server("/_stub/records").substring(recordsFrom).split("\n"))
			if (line.contains("vendor.example") && line.contains(path)) calls.add(new JSONObject(line));
		return calls;
	}

	boolean called(String path) {
		try {
			return !vendorCalls(path).isEmpty();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The logs of each upload the stand-in took, by category. */
	List<JSONObject> uploadedLogs() throws Exception {
		List<JSONObject> logs = new ArrayList<>();
		for (JSONObject call : vendorCalls("/1.0.0/log")) logs.add(new JSONObject(call.getString("body")).getJSONObject("logs"));
		return logs;
	}

	/** The logs of one category the stand-in took, in the order of their uploads. */
	List<JSONObject> uploaded(String category) {
		try {
			List<JSONObject> logs = new ArrayList<>();
			for (JSONObject upload : uploadedLogs())
				for (int i = 0; i < upload.getJSONArray(category).length(); i++) logs.add(upload.getJSONArray(category).getJSONObject(i));
			return logs;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static SharedPreferences prefs(Context c, String name) {
		return c.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Launches the app to the live top, which starts the SDK. */
	void launch() throws Exception {
		controller = Device.launch(StartTest.LAUNCHER);
		act = Device.startToLiveTop(controller);
	}

	/** Launches the app and waits until the SDK's geofencing asks the phone for location updates. */
	PPSDKManager start() throws Exception {
		launch();
		Device.runUntil(() -> !PlayServices.updates.isEmpty(), 30000);
		return PPSDKManager.sharedManager(act);
	}

	/** Starts the SDK and walks into the geofence: its geo file is downloaded and the entry detected. */
	PPSDKManager startAtTokyoStation() throws Exception {
		PPSDKManager sdk = start();
		PlayServices.move(TOKYO_STATION);
		Device.runUntil(() -> geoEvents().size() > 0, 30000);
		return sdk;
	}

	List<Intent> geoEvents() {
		List<Intent> events = new ArrayList<>();
		for (Intent i : shadowOf(act.getApplication()).getBroadcastIntents())
			if ("jp.evvetro.android.geo.event".equals(i.getAction())) events.add(i);
		return events;
	}

	Object[] checkIn() throws Exception {
		Object[] got = new Object[3];
		EvveTroExample.checkIn(act, (code, message, result) -> {
			got[0] = code;
			got[1] = message;
			got[2] = result;
			return kotlin.Unit.INSTANCE;
		});
		Device.runUntil(() -> got[0] != null, 30000);
		return got;
	}

	@Test
	public void startAuthenticatesLoadsTheConfigAndTurnsGeofencingOn() throws Exception {
		start();
		JSONObject auth = new JSONObject(vendorCalls("/ppsdk3/appauth").get(0).getString("body"));
		assertEquals("jp.solvolor.plusfm.player", auth.getString("app"));
		assertTrue(called("/resource/info.json.gz"));
		// the remote config's geo resource time is what the geo index is asked for with
		Device.runUntil(() -> called("/geo/list/index1.json.gz"), 30000);
		assertEquals("1765670400000", vendorCalls("/geo/list/index1.json.gz").get(0).getJSONObject("query").getString("t"));
		SharedPreferences sdkPrefs = prefs(act, "jp.evvetro.ppsdk3.pp3c_sharepreference");
		assertTrue(sdkPrefs.getBoolean("isSdkAuth", false));
		assertTrue(sdkPrefs.getBoolean("isGeoStart", false));
	}

	@Test
	public void aRefusedAuthStartsNothing() throws Exception {
		Device.server("/_stub/control?sdk_auth=refuse");
		launch();
		Device.runUntil(() -> called("/ppsdk3/appauth"), 30000);
		Device.run(3000);
		assertFalse(prefs(act, "jp.evvetro.ppsdk3.pp3c_sharepreference").getBoolean("isSdkAuth", false));
		assertFalse(called("/resource/info.json.gz"));
		assertTrue(PlayServices.updates.isEmpty());
	}

	@Test
	public void checkInInsideAndOutsideTheGeofence() throws Exception {
		startAtTokyoStation();
		Object[] inside = checkIn();
		assertEquals("0", inside[0]);
		PPCheckInResult result = (PPCheckInResult) inside[2];
		assertEquals(1, result.getInGeoList().size());
		assertEquals(1001, result.getInGeoList().get(0).getGeoId());
		assertEquals(501, result.getInGeoList().get(0).getGeoTags().get(0).getGeoTagId());

		Device.locate(OUTSIDE);
		Object[] outside = checkIn();
		assertEquals("0", outside[0]);
		assertEquals(35.6785, ((PPCheckInResult) outside[2]).getLocation().getLatitude(), 1e-9);
		assertTrue(((PPCheckInResult) outside[2]).getInGeoList().isEmpty());
	}

	@Test
	public void enteringTheGeofenceReachesTheAppsReceiverAndItsLogsAreSentThenDeleted() throws Exception {
		PPSDKManager sdk = startAtTokyoStation();
		Intent event = geoEvents().get(0);
		assertEquals(1001, ((PPGEOResult) event.getSerializableExtra("intent_key_geo_result")).getGeoId());
		List<ResolveInfo> receivers = act.getPackageManager().queryBroadcastReceivers(event, 0);
		assertEquals(EvveTroGeoReceiver.class.getName(), receivers.get(0).activityInfo.name);

		// the entry's geo log is stored
		Device.runUntil(() -> (storedLogs("geo") + uploaded("geo")).contains("1001"), 30000);
		// a change of the user's data, which the SDK logs for debugging (the stand-in's config turns
		// debug logs on), sends what is stored, as the periodic job does
		assertTrue(sdk.setLogLinkId("listener1"));
		Device.runUntil(() -> uploaded("user").toString().contains("listener1"), 30000);
		assertEquals(1, uploaded("geo").size());
		assertTrue(uploaded("geo").get(0).toString().contains("1001"));
		assertTrue(uploaded("debug").toString().contains("oldValue:null"));
		Device.run(1000);
		assertEquals("", storedLogs("geo"));
		assertEquals("", storedLogs("user"));
		assertFalse(storedLogs("debug").contains("oldValue:null"));
	}

	/** The logs of a category still stored on the phone ("" while the SDK has made no log store). */
	String storedLogs(String type) {
		if (!new java.io.File(act.getFilesDir(), "ppsdk3/db/log.ppdb").exists()) return "";
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
				act.getFilesDir() + "/ppsdk3/db/log.ppdb", null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
		StringBuilder logs = new StringBuilder();
		try (android.database.Cursor c = db.rawQuery("SELECT log FROM log_data WHERE log_type = ?", new String[] {type})) {
			while (c.moveToNext()) logs.append(c.getString(0));
			return logs.toString();
		} catch (android.database.sqlite.SQLiteException tableNotMadeYet) {
			return "";
		} finally {
			db.close();
		}
	}

	@Test
	public void aFailedLogUploadIsKeptAndSentAgain() throws Exception {
		Device.server("/_stub/control?sdk_log_fail=1");
		PPSDKManager sdk = start();
		Device.runUntil(() -> called("/1.0.0/log"), 30000);
		JSONObject failed = uploadedLogs().get(0);
		assertTrue(sdk.setLogLinkId("listener1"));
		Device.runUntil(() -> uploaded("user").toString().contains("listener1"), 30000);
		// each log of the failed upload went again with a later one
		List<JSONObject> uploads = uploadedLogs();
		String later = uploads.subList(1, uploads.size()).toString();
		int kept = 0;
		for (java.util.Iterator<String> c = failed.keys(); c.hasNext(); ) {
			JSONArray logs = failed.getJSONArray(c.next());
			for (int i = 0; i < logs.length(); i++, kept++) assertTrue(later.contains(logs.getJSONObject(i).toString()));
		}
		assertTrue(kept > 0);
	}

	@Test
	public void theAdIdTheDeviceGivesReachesTheUserLog() throws Exception {
		PlayServices.AdId.id = "38400000-8cf0-11bd-b23e-10b96e40000d";
		PPSDKManager sdk = start();
		// the SDK's periodic job reads it
		Device.runUntil(() -> prefs(act, "jp.evvetro.ppsdk3.pp3c_user_data").contains("adid"), 30000);
		assertTrue(sdk.setLogLinkId("listener1"));
		Device.runUntil(() -> uploaded("user").toString().contains("listener1"), 30000);
		for (JSONObject log : uploaded("user")) {
			JSONObject user = log.getJSONObject("user");
			if ("listener1".equals(user.optString("log_link_id"))) assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", user.getString("adid"));
		}
	}

	@Test
	public void stoppingTheSdkCancelsItsPeriodicJobsAndNotTheAppsOwn() throws Exception {
		PPSDKManager sdk = start();
		WorkManager work = WorkManager.getInstance(act);
		work.enqueueUniquePeriodicWork("app", ExistingPeriodicWorkPolicy.KEEP, new PeriodicWorkRequest.Builder(
				AlarmSetupWorker.class, 15, TimeUnit.MINUTES).setInitialDelay(1, TimeUnit.HOURS).build());
		java.util.function.Function<String, WorkInfo.State> state = name -> {
			try {
				return work.getWorkInfosForUniqueWork(name).get().get(0).getState();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
		sdk.serviceStop();
		Device.runUntil(() -> state.apply("TAG_1000") == WorkInfo.State.CANCELLED, 10000);
		assertEquals(WorkInfo.State.ENQUEUED, state.apply("app"));
	}

	@Test
	public void theDisclosureOpensAsEachOfItsThreeTypes() throws Exception {
		start();
		boolean[] closed = {false};
		EvveTroExample.showDisclosure(act, PP3CUserInformationDisclosureType.Dialog, () -> closed[0] = true);
		Device.runUntil(() -> shadowOf(act).peekNextStartedActivity() != null, 10000);
		Intent dialog = shadowOf(act).getNextStartedActivity();
		assertEquals(PP3CUserInformationDisclosureDialogActivity.class.getName(), dialog.getComponent().getClassName());
		Activity shown = Robolectric.buildActivity(PP3CUserInformationDisclosureDialogActivity.class, dialog).setup().get();
		// the stand-in's disclosure data
		assertTrue(texts(shown.getWindow().getDecorView()).startsWith("位置情報の利用について|"));
		shown.finish();
		Device.run(500);
		assertTrue(closed[0]);

		EvveTroExample.showDisclosure(act, PP3CUserInformationDisclosureType.LowerHalfView, () -> { });
		Device.runUntil(() -> shadowOf(act).peekNextStartedActivity() != null, 10000);
		assertEquals(PP3CUserInformationDisclosureLowerHalfActivity.class.getName(),
				shadowOf(act).getNextStartedActivity().getComponent().getClassName());

		EvveTroExample.showDisclosure(act, PP3CUserInformationDisclosureType.WebView, () -> { });
		Intent web = shadowOf(act).getNextStartedActivity();
		assertEquals(PP3CUserInformationDisclosureWebViewActivity.class.getName(), web.getComponent().getClassName());
		Activity page = Robolectric.buildActivity(PP3CUserInformationDisclosureWebViewActivity.class, web).setup().get();
		android.webkit.WebView view = find(page.getWindow().getDecorView(), android.webkit.WebView.class);
		assertEquals("https://user-information-disclosure.sdk-vendor.example/ppsdk3/android/jp.solvolor.plusfm.player/lightmode.html",
				shadowOf(view).getLastLoadedUrl());
	}

	static String texts(android.view.View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		StringBuilder s = new StringBuilder();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) s.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

	static <T> T find(android.view.View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
				if (t != null) return t;
			}
		return null;
	}

	@Test
	public void dataOfTheOlderSdkIsMigrated() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		prefs(app, "pp_common_data").edit().putString("jp.evvetro.ppsdkversion", "2.9.0").commit();
		prefs(app, "tccm.cfg").edit().putString("uuid", "a1b2c3d4").commit();
		prefs(app, "pp_settings_data").edit().putString("PP_CUSTOM_ID", "legacy-link").commit();
		prefs(app, "pp_user_segments").edit().putString("genre", "jazz").commit();
		PPSDKManager sdk = start();
		assertEquals("31b2c3d4", sdk.getPPUUID());
		assertEquals("jazz", sdk.getUserSegmentWithKey("genre"));
		assertFalse(prefs(act, "pp_common_data").contains("jp.evvetro.ppsdkversion"));
		assertEquals("31b2c3d4", new JSONObject(vendorCalls("/ppsdk3/appauth").get(0).getString("body")).getString("uuid"));
		assertEquals("legacy-link", prefs(act, "jp.evvetro.ppsdk3.pp3c_user_data").getString("log_link_id", null));
	}
}
