package jp.solvolor.Player;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.startup.InitializationProvider;

import jp.solvolor.hybridradio.CommandProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the phone the app is installed on (the manifest's permissions granted as an
 * install and the user grant them, free memory, a validated Wi-Fi network, a location fix), the
 * stand-in server's settings, and running the main looper while the app's worker threads work.
 */
final class Device {
	static final double[] TOKYO = {35.68, 139.76};
	static final double[] OSAKA = {34.69, 135.50};

	static Application install(double[] latLon) {
		App1.session = null;
		ActCustomSchema.pendingDispatch = null;
		server("/_stub/reset");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
				"android.permission.WAKE_LOCK", "android.permission.BROADCAST_STICKY", "android.permission.RECEIVE_BOOT_COMPLETED",
				"android.permission.VIBRATE", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.POST_NOTIFICATIONS");
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 1L << 30;
		memory.totalMem = 4L << 30;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
		shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		for (Network n : cm.getAllNetworks()) shadowOf(cm).setNetworkCapabilities(n, wifi);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locate(latLon);
		// Each test is a fresh process: androidx.startup, WorkManager, the FM code and the location SDK
		// keep their instances and answers in statics, which would still hold the last test's.
		try {
			for (String[] f : new String[][] {{"androidx.startup.AppInitializer", "sInstance"},
					{"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}, {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"},
					{"app.obnotor.FmApi", "hasFmProviderCache"}, {"app.obnotor.FmApi", "onlyAnalogAntennaCache"},
					{"app.obnotor.FmApi", "humanAntennaCache"}, {"app.obnotor.FmApi", "frequencyMap"},
					{"jp.solvolor.Player.common.FmTunerOnlyService", "running"}, {"jp.solvolor.Player.common.FmTunerOnlyService", "fmOn"},
					{"jp.solvolor.Player.common.FmTunerOnlyService", "started"}, {"app.beacon.FmTracker", "lastStopReason"},
					{"jp.co.evvetro.ppsdk.core.PPSDKManager", "instance"}, {"jp.co.evvetro.ppsdk.core.manager.PP3CSDKController", "instance"},
					{"jp.co.evvetro.ppsdk.core.manager.taskmanager.TaskManager", "instance"},
					{"jp.co.evvetro.ppsdk.geo.l2.PP3GGeoController", "instance"},
					{"jp.co.evvetro.ppsdk.geo.l2.georesource.GeoResourceManager", "lastMeshCodes"},
					{"jp.co.evvetro.ppsdk.geo.l2.georesource.GeoResourceManager", "meshInitialized"},
					{"jp.co.evvetro.ppsdk.geo.l2.georesource.GeoResourceManager", "geoUpdating"},
					{"jp.co.evvetro.ppsdk.geo.geodetect.GeoDetectManager", "geoEnabled"}}) {
				Field field = Class.forName(f[0]).getDeclaredField(f[1]);
				field.setAccessible(true);
				field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		PlayServices.updates.clear();
		PlayServices.geofences.clear();
		PlayServices.AdId.id = null;
		// A phone runs the app in its default process, named after the package; Robolectric leaves
		// that name unset when the manifest's application carries meta-data, and WorkManager then
		// runs no work in this process.
		app.getApplicationInfo().processName = app.getPackageName();
		// The system creates the app's startup provider, which starts WorkManager, as the app starts.
		Robolectric.setupContentProvider(InitializationProvider.class, "jp.solvolor.plusfm.player.androidx-startup");
		return app;
	}

	/** A location fix at latLon, as the phone's location providers report it. */
	static void locate(double[] latLon) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(latLon[0]);
		fix.setLongitude(latLon[1]);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** Installs the FM receiver app (its stand-in), whose provider the FM tuner calls. */
	static CommandProvider installFmApp() {
		return Robolectric.setupContentProvider(CommandProvider.class, "jp.solvolor.hybridradio.CommandProvider");
	}

	/** Runs the main looper for about ms of real time, so the app's threads get their answers. */
	static void run(int ms) throws InterruptedException {
		for (int t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	static void runUntil(BooleanSupplier done, int maxMs) throws InterruptedException {
		for (int t = 0; t < maxMs && !done.getAsBoolean(); t += 200) run(200);
		assertTrue("condition not reached in " + maxMs + " ms", done.getAsBoolean());
	}

	static ActivityController<ActCustomSchema> launch(Intent intent) {
		return Robolectric.buildActivity(ActCustomSchema.class, intent).setup();
	}

	/**
	 * Agrees to the policy and waits until the area's live top is open; the server offers no update,
	 * so no update notice waits for an answer.
	 */
	static ActCustomSchema startToLiveTop(ActivityController<ActCustomSchema> controller) throws InterruptedException {
		server("/_stub/control?update=none");
		ActCustomSchema act = controller.get();
		runUntil(() -> isShown(act.findViewById(ViewIds.v0)), 10000);
		act.findViewById(ViewIds.v0).performClick();
		runUntil(() -> liveTop(act) != null, 30000);
		return act;
	}

	/**
	 * Installs the app in Tokyo, launches it to the live top and drains the service calls the start
	 * made.
	 */
	static ActivityController<ActCustomSchema> launchToLiveTop() throws InterruptedException {
		install(TOKYO);
		ActivityController<ActCustomSchema> controller = launch(StartTest.LAUNCHER);
		startToLiveTop(controller);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
		return controller;
	}

	/** A link opened while the app runs, delivered as the system delivers it to the single-task activity. */
	static void open(ActivityController<ActCustomSchema> controller, String link) throws InterruptedException {
		controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link))).resume();
		run(2000);
	}

	/** The live top itself: a first run's start guide, posted over it, is left with back. */
	static TopFragment leaveStartGuide(ActCustomSchema act) throws InterruptedException {
		run(1000);
		if (act.getCurrentFragment() instanceof V6FragmentStartGuide) act.popBackStack(0);
		runUntil(() -> act.getCurrentFragment() instanceof TopFragment && isShown(act.getCurrentFragment().getView()), 5000);
		return (TopFragment) act.getCurrentFragment();
	}

	/** The live top, or on a first run the start guide that opens over it. */
	static BaseFragment liveTop(ActCustomSchema act) {
		BaseFragment f = act.getCurrentFragment();
		return f instanceof TopFragment || f instanceof V6FragmentStartGuide ? f : null;
	}

	static boolean isShown(View v) {
		return v != null && v.isShown();
	}

	/** A GET to the stand-in server (its test settings and records). */
	static String server(String pathAndQuery) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://solvolor.jp" + pathAndQuery).openConnection();
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), "UTF-8");
			}
		} catch (Exception e) {
			throw new IllegalStateException("the stand-in server (stubs/server/run.sh start) must be up", e);
		}
	}
}
