package jp.solvolor.Player;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.evvetro.ppsdk.core.PPSDKManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The location SDK (jobs S1-S6), started from the live top through the example's start. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest extends StartedAtLiveTop {

	/** A new process: the SDK keeps its singletons and state in statics. */
	@Before
	public void freshSdk() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		for (String[] f : new String[][] {{"jp.co.evvetro.ppsdk.core.PPSDKManager", "instance"},
				{"jp.co.evvetro.ppsdk.core.manager.PP3CSDKController", "instance"},
				{"jp.co.evvetro.ppsdk.core.manager.taskmanager.TaskManager", "instance"},
				{"jp.co.evvetro.ppsdk.geo.l2.PP3GGeoController", "instance"},
				{"jp.co.evvetro.ppsdk.geo.l2.georesource.GeoResourceManager", "lastMeshCodes"},
				{"jp.co.evvetro.ppsdk.geo.l2.georesource.GeoResourceManager", "meshInitialized"},
				{"jp.co.evvetro.ppsdk.geo.l2.georesource.GeoResourceManager", "geoUpdating"},
				{"jp.co.evvetro.ppsdk.geo.geodetect.GeoDetectManager", "geoEnabled"},
				{"jp.solvolor.Player.util.EvveTroManager", "lastActivityRef"}}) {
			Field field = Class.forName(f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
		}
		PlayLocation.updates.clear();
		PlayLocation.geofences.clear();
	}

	static SharedPreferences sdkPrefs(Context c) {
		return c.getSharedPreferences("jp.evvetro.ppsdk3.pp3c_sharepreference", Context.MODE_PRIVATE);
	}

	@Test
	public void startAuthenticatesLoadsTheConfigAndTurnsGeofencingOn() throws Exception {
		EvveTroExample.start(act);
		Device.runUntil(() -> !PlayLocation.updates.isEmpty(), 30000);
		String records = Device.server("/_stub/records");
		System.out.println(records);
		assertTrue(sdkPrefs(act).getBoolean("isSdkAuth", false));
		assertTrue(sdkPrefs(act).getBoolean("isGeoStart", false));
	}
}
