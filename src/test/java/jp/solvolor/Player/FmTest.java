package jp.solvolor.Player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.obnotor.FmApi;
import jp.solvolor.Player.service.PlayService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The FM tuner, with the FM receiver app (its stand-in provider) on the device and without it:
 * tuning through the play service, the relay picker by distance, the remembered frequency, the
 * FM-only mode after a failed area check, and the stop when the app is left.
 */
@RunWith(RobolectricTestRunner.class)
public class FmTest {
	ActivityController<ActCustomSchema> controller;
	ServiceController<PlayService> service;
	ActCustomSchema act;

	@After
	public void end() {
		if (service != null) service.destroy();
		controller.pause().stop().destroy();
	}

	void start(boolean withFmApp) throws Exception {
		Device.install(Device.TOKYO);
		if (withFmApp) Device.installFmApp();
		controller = Device.launch(StartTest.LAUNCHER);
		act = Device.startToLiveTop(controller);
		Device.leaveStartGuide(act);
		while (nextServiceIntent() != null) ;
	}

	static Intent nextServiceIntent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** Hands the app's next request to the play service, started for it if it is not running. */
	void runService() {
		Intent request = nextServiceIntent();
		if (service == null) service = Robolectric.buildService(PlayService.class, request).create().startCommand(0, 1);
		else service.withIntent(request).startCommand(0, 2);
	}

	FmTunerFragment openTunerFromMenu() throws Exception {
		if (!(act.getCurrentFragment() instanceof TopFragment)) act.openLiveTop(null, 0, 0);
		Device.runUntil(() -> act.getCurrentFragment() instanceof TopFragment && Device.isShown(act.getCurrentFragment().getView()), 10000);
		act.getCurrentFragment().getView().findViewById(R.id.btn_menu).performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof V6FragmentMenu, 5000);
		Device.run(500);
		View fmButton = act.getCurrentFragment().getView().findViewById(R.id.btnFm);
		assertTrue(fmButton.isShown());
		fmButton.performClick();
		return shownTuner();
	}

	FmTunerFragment shownTuner() throws Exception {
		Device.runUntil(() -> act.getCurrentFragment() instanceof FmTunerFragment && Device.isShown(act.getCurrentFragment().getView()), 5000);
		Device.run(500);
		return (FmTunerFragment) act.getCurrentFragment();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void theTunerTunesTheReceiverThroughThePlayServiceReopensFromTheHeaderAndStopsWhenTheAppIsLeft() throws Exception {
		start(true);
		View tuner = openTunerFromMenu().getView();
		assertEquals("76.0", text(tuner, ViewIds.etFreq));
		tuner.findViewById(ViewIds.btnFreqRight).performClick();
		assertEquals("76.1", text(tuner, ViewIds.etFreq));
		tuner.findViewById(ViewIds.btnPlay).performClick();
		Device.run(1000);
		runService();
		Device.runUntil(() -> text(tuner, ViewIds.tvStation).contains("FM受信中"), 10000);
		assertEquals(76100, frequency());

		// The header's thumbnail brings the tuner back.
		act.openLiveTop(null, 0, 0);
		Device.runUntil(() -> act.getCurrentFragment() instanceof TopFragment && Device.isShown(act.findViewById(R.id.btn_thumbnail)), 5000);
		act.findViewById(R.id.btn_thumbnail).performClick();
		assertEquals("76.1", text(shownTuner().getView(), ViewIds.etFreq));

		// Leaving the app from the exit dialog stops FM as the app finishes.
		act.onBackPressed();
		act.openLiveTop(null, 0, 0);
		Device.runUntil(() -> act.getCurrentFragment() instanceof TopFragment, 5000);
		act.onBackPressed();
		Device.run(500);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("終了する", shadowOf(exit).getItems()[1].toString());
		shadowOf(exit).clickOnItem(1);
		Device.run(1000);
		runService();
		Device.runUntil(() -> !fmOn(), 10000);
		assertEquals("app_finish", status().optString("OffReason"));
	}

	org.json.JSONObject status() throws Exception {
		return FmApi.queryProvider(act.getContentResolver(), "/status", null);
	}

	int frequency() throws Exception {
		return status().getInt("Frequency");
	}

	boolean fmOn() {
		try {
			return status().getBoolean("FmOn");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens the relay picker at this place and lists the chosen station's frequencies, top first. */
	String[] relays(View tuner, double lat, double lon, String stationName) throws Exception {
		Location here = new Location("passive");
		here.setLatitude(lat);
		here.setLongitude(lon);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("passive", here);
		tuner.findViewById(ViewIds.btnRelayStation).performClick();
		Device.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(ViewIds.spStation) != null
				&& ShadowDialog.getLatestDialog().isShowing(), 5000);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner stations = picker.findViewById(ViewIds.spStation);
		for (int i = 0; i < stations.getCount(); i++) {
			if (stationName.equals(stations.getItemAtPosition(i))) stations.setSelection(i);
		}
		Device.run(500);
		LinearLayout list = picker.findViewById(ViewIds.llRelayList);
		String[] labels = new String[1 + list.getChildCount()];
		labels[0] = ((Button) picker.findViewById(ViewIds.btnStation)).getText().toString();
		for (int i = 0; i < list.getChildCount(); i++) labels[i + 1] = ((Button) list.getChildAt(i)).getText().toString();
		return labels;
	}

	@Test
	public void theRelayPickerListsTheStationsRelaysNearestFirstAndTheOneTakenIsRemembered() throws Exception {
		start(true);
		View tuner = openTunerFromMenu().getView();
		// In Hachioji its own relay comes first; on Izu Oshima the island's.
		String[] hachioji = relays(tuner, 35.6556, 139.3389, "ソラFM");
		assertEquals("80.0MHz 東京タワー 36km", hachioji[0]);
		assertEquals("78.6MHz 八王子 3km", hachioji[1]);
		assertEquals("82.3MHz 伊豆大島 100km", hachioji[2]);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		((LinearLayout) picker.findViewById(ViewIds.llRelayList)).getChildAt(0).performClick();
		picker.findViewById(ViewIds.btnClose).performClick();
		assertEquals("78.6", text(tuner, ViewIds.etFreq));
		String[] oshima = relays(tuner, 34.7420, 139.3990, "ソラFM");
		assertEquals("82.3MHz 伊豆大島 4km", oshima[1]);
		assertEquals("78.6MHz 八王子 101km", oshima[2]);
		ShadowDialog.getLatestDialog().dismiss();

		// The tuner opened again starts at the frequency taken.
		assertEquals("78.6", text(openTunerFromMenu().getView(), ViewIds.etFreq));
	}

	@Test
	public void afterAFailedAreaCheckTheFmOnlyModeTunesTheReceiverDirectly() throws Exception {
		Device.install(Device.TOKYO);
		Device.installFmApp();
		Device.server("/_stub/control?auth2=error&update=none");
		controller = Device.launch(StartTest.LAUNCHER);
		act = controller.get();
		Device.runUntil(() -> Device.isShown(act.findViewById(ViewIds.v0)), 10000);
		act.findViewById(ViewIds.v0).performClick();
		Device.runUntil(() -> fmLink() != null, 60000);
		TextView message = fmLink();
		ClickableSpan link = ((Spanned) message.getText()).getSpans(0, message.getText().length(), ClickableSpan.class)[0];
		link.onClick(message);
		View tuner = shownTuner().getView();
		// No session: the tuner asks the receiver itself.
		Device.runUntil(() -> text(tuner, ViewIds.tvStation).contains("停止中"), 5000);
		tuner.findViewById(ViewIds.btnFreqRight).performClick();
		tuner.findViewById(ViewIds.btnPlay).performClick();
		Device.runUntil(() -> fmOn(), 5000);
		assertEquals(76100, frequency());
		Device.runUntil(() -> text(tuner, ViewIds.tvStation).contains("FM受信中"), 5000);
		assertNull(service);
	}

	/** The area check's error message with its "FM放送を聴く" link, once it is shown. */
	TextView fmLink() {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			TextView message = d.isShowing() ? d.findViewById(android.R.id.message) : null;
			if (message != null && message.getText().toString().contains("FM放送を聴く")) return message;
		}
		return null;
	}

	@Test
	public void withoutTheReceiverAppTheMenuOffersNoTunerAndPlayingTunesNothing() throws Exception {
		start(false);
		act.findViewById(R.id.btn_menu).performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof V6FragmentMenu, 5000);
		Device.run(500);
		assertFalse(act.getCurrentFragment().getView().findViewById(R.id.btnFm).isShown());
		act.addFragment(FmTunerFragment.createFragment(null, null), 3);
		View tuner = shownTuner().getView();
		tuner.findViewById(ViewIds.btnPlay).performClick();
		Device.run(1000);
		runService();
		Device.run(2000);
		assertTrue(text(tuner, ViewIds.tvStation).contains("停止中"));
	}
}
