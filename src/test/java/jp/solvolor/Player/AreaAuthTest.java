package jp.solvolor.Player;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

import app.obnotor.GuideParser;
import live.program.loader.StationMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Area authentication from the start against the stand-in server (config, auth1, auth2 with the
 * placeholder partial key and the location, station lists), its error paths, the now-on-air
 * tracker that the live top shows, and the policy checker's date rule.
 */
@RunWith(RobolectricTestRunner.class)
public class AreaAuthTest {
	ActCustomSchema startAt(double[] latLon) throws Exception {
		Device.install(latLon);
		return Device.startToLiveTop(Device.launch(StartTest.LAUNCHER));
	}

	/** The program now on air at the station, as the tracker hands it to the live top. */
	static GuideParser.ProgramItem onAirNow(ActCustomSchema act, String stationId) throws Exception {
		AtomicReference<StationMap> shown = new AtomicReference<>();
		act.programList.addCallback((all, state) -> shown.set(all));
		Device.runUntil(() -> shown.get() != null && shown.get().get(stationId) != null, 15000);
		return (GuideParser.ProgramItem) shown.get().get(stationId);
	}

	@Test
	public void tokyoEndsInTokyoWithItsProgramsOnAir() throws Exception {
		ActCustomSchema act = startAt(Device.TOKYO);
		assertEquals("JP13", act.solvolorManager.getCurrentArea().id);
		assertNotNull(act.solvolorManager.getAreaData("JP13").findById("MNT"));
		GuideParser.ProgramItem now = onAirNow(act, "SOLA");
		assertTrue(now.startMillis <= System.currentTimeMillis() && System.currentTimeMillis() < now.endMillis);
	}

	@Test
	public void osakaEndsInOsakaWithItsProgramsOnAir() throws Exception {
		ActCustomSchema act = startAt(Device.OSAKA);
		assertEquals("JP27", act.solvolorManager.getCurrentArea().id);
		assertTrue(act.solvolorManager.getAreaData("JP27").findById("SOLA") == null);
		assertNotNull(onAirNow(act, "NAMI"));
	}

	@Test
	public void theUpdateNoticeLetsTheStartGoOnLater() throws Exception {
		Device.install(Device.TOKYO);
		ActCustomSchema act = Device.launch(StartTest.LAUNCHER).get();
		Device.runUntil(() -> Device.isShown(act.findViewById(ViewIds.v0)), 10000);
		act.findViewById(ViewIds.v0).performClick();
		Device.runUntil(() -> AreaCheckTest.showingDialog() != null, 20000);
		assertEquals("a new version is out", shadowOf(AreaCheckTest.showingDialog()).getMessage().toString());
		Button later = AreaCheckTest.showingDialog().findViewById(ViewIds.i);
		assertEquals("あとで", later.getText().toString());
		later.performClick();
		Device.runUntil(() -> Device.liveTop(act) != null, 30000);
	}

	@Test
	public void aRecreatedActivityKeepsTheSessionsArea() throws Exception {
		Device.install(Device.TOKYO);
		ActivityController<ActCustomSchema> controller = Device.launch(StartTest.LAUNCHER);
		Device.startToLiveTop(controller);
		Device.server("/_stub/control?auth1=refuse");
		controller.recreate();
		ActCustomSchema act = controller.get();
		Device.run(3000);
		assertEquals("JP13", act.solvolorManager.getCurrentArea().id);
		assertTrue(Device.liveTop(act) != null || act.getCurrentFragment() instanceof TopFragment);
	}

	ActCustomSchema agreeAndWaitForError(String message) throws Exception {
		Device.server("/_stub/control?update=none");
		ActCustomSchema act = Device.launch(StartTest.LAUNCHER).get();
		Device.runUntil(() -> Device.isShown(act.findViewById(ViewIds.v0)), 10000);
		act.findViewById(ViewIds.v0).performClick();
		Device.runUntil(() -> act.findViewById(ViewIds.b) != null
				&& ((TextView) act.findViewById(ViewIds.b)).getText().toString().contains(message), 20000);
		return act;
	}

	@Test
	public void auth1RefusedEndsInTheAuthError() throws Exception {
		Device.install(Device.TOKYO);
		Device.server("/_stub/control?auth1=refuse");
		ActCustomSchema act = agreeAndWaitForError("認証に失敗しました");
		assertTrue(act.getCurrentFragment() instanceof AreaCheckFragment);
	}

	@Test
	public void outsideTheServiceAreaEndsOutOfArea() throws Exception {
		Device.install(new double[]{43.06, 141.35});
		ActCustomSchema act = agreeAndWaitForError(RuntimeEnvironment.getApplication().getString(R.string.ObnoTorError2_OutArea));
		assertTrue(act.getCurrentFragment() instanceof AreaCheckFragment);
	}

	@Test
	public void thePolicyShowsAgainOnlyWhenItsDateChanges() throws Exception {
		Device.install(Device.TOKYO);
		ActivityController<ActCustomSchema> first = Device.launch(StartTest.LAUNCHER);
		Device.startToLiveTop(first);
		first.pause().stop().destroy();
		// The same policy date: the next start goes straight to the area check and the live top.
		ActivityController<ActCustomSchema> second = Device.launch(StartTest.LAUNCHER);
		Device.runUntil(() -> Device.liveTop(second.get()) != null, 30000);
		second.pause().stop().destroy();
		// A new date: the policy is shown again for agreement.
		Device.server("/_stub/control?policy_date=2099-01-01");
		ActCustomSchema third = Device.launch(StartTest.LAUNCHER).get();
		Device.runUntil(() -> Device.isShown(third.findViewById(ViewIds.v0)), 10000);
	}
}
