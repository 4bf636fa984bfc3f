package jp.solvolor.Player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The area check after the policy is agreed: the permission request, and the errors it shows when
 * there is no network or location is off.
 */
@RunWith(RobolectricTestRunner.class)
public class AreaCheckTest {
	ActivityController<ActCustomSchema> controller;
	ActCustomSchema act;

	@Before
	public void install() {
		Device.install(Device.TOKYO);
		Device.server("/_stub/control?update=none");
	}

	void launchAndAgree() throws Exception {
		controller = Device.launch(StartTest.LAUNCHER);
		act = controller.get();
		Device.runUntil(() -> Device.isShown(act.findViewById(ViewIds.v0)), 10000);
		act.findViewById(ViewIds.v0).performClick();
	}

	static AlertDialog showingDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}

	@Test
	public void locationPermissionIsExplainedAskedAndThenTheAreaCheckRuns() throws Exception {
		String[] location = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
		launchAndAgree();
		Device.runUntil(() -> showingDialog() != null, 10000);
		showingDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(300);
		ShadowActivity.PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertTrue(Arrays.asList(request.requestedPermissions).contains(location[0]));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
		act.onRequestPermissionsResult(1, request.requestedPermissions, new int[request.requestedPermissions.length]);
		Device.runUntil(() -> Device.liveTop(act) != null, 30000);
		assertEquals(PackageManager.PERMISSION_GRANTED, act.checkSelfPermission(location[0]));
	}

	@Test
	public void withoutANetworkTheAreaCheckShowsTheNetworkError() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (Network n : cm.getAllNetworks()) shadowOf(cm).setNetworkCapabilities(n, ShadowNetworkCapabilities.newInstance());
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		launchAndAgree();
		String expected = act.getString(R.string.ObnoTorError2_Network);
		Device.runUntil(() -> ((TextView) act.findViewById(ViewIds.b)).getText().toString().contains(expected), 10000);
		Device.runUntil(() -> showingDialog() != null, 5000);
		assertEquals(expected, shadowOf(showingDialog()).getMessage().toString());
	}

	@Test
	public void withLocationOffItAsksToTurnLocationOn() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(false);
		launchAndAgree();
		Device.runUntil(() -> showingDialog() != null, 10000);
		assertTrue(shadowOf(showingDialog()).getMessage().toString().contains("位置情報が必要"));
		assertTrue(act.getCurrentFragment() instanceof AreaCheckFragment);
	}
}
