package jp.solvolor.Player;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.obnotor.PlaySpec;
import app.obnotor.ProgramTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each kind of link ActCustomSchema.dispatchUrl takes, delivered as the system delivers it to the
 * running single-task activity (pause, new intent, resume), after the start has reached the live
 * top; and the checks dispatchUrl makes.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends StartedAtLiveTop {
	void open(String link) throws Exception {
		Device.open(controller, link);
	}

	Intent nextServiceIntent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	static String yesterday() {
		return ProgramTime.formatYmdMillis(System.currentTimeMillis() - 86400000L);
	}

	@Test
	public void liveLinkOpensThePlayerAndPlaysTheStation() throws Exception {
		open("solvolor://player.example/SOLA");
		Bundle args = act.getCurrentFragment().getArguments();
		assertTrue(act.getCurrentFragment() instanceof ProgramPlayerFragment);
		assertTrue(args.getBoolean("is_live"));
		assertEquals("SOLA", args.getString("station_id"));
		Intent play = nextServiceIntent();
		assertEquals("play_start", play.getAction());
		assertEquals("SOLA", PlaySpec.fromBundle(play.getBundleExtra("play_spec")).station.stationId);
	}

	@Test
	public void shareLinkOpensTheProgramAtItsTimeInTimeFree() throws Exception {
		// NIPPA, the nationwide station, is found in the list of all stations.
		open("https://player.example/share?sid=NIPPA&t=" + yesterday() + "100000");
		Bundle args = act.getCurrentFragment().getArguments();
		assertTrue(act.getCurrentFragment() instanceof ProgramPlayerFragment);
		assertEquals("NIPPA", args.getString("station_id"));
		assertFalse(args.getBoolean("is_live"));
		assertEquals(ProgramTime.parseCompactDateTimeMillis(yesterday() + "100000"), args.getLong("target_time"));
	}

	@Test
	public void playerControlPlaysAndStepsThroughTheAreasStations() throws Exception {
		open("solvolor://player.example/player_control/play?station_id=MNT");
		assertEquals("MNT", PlaySpec.fromBundle(nextServiceIntent().getBundleExtra("play_spec")).station.stationId);
		open("solvolor://player.example/player_control/station_next");
		String next = PlaySpec.fromBundle(nextServiceIntent().getBundleExtra("play_spec")).station.stationId;
		open("solvolor://player.example/player_control/station_prev");
		assertEquals("MNT", PlaySpec.fromBundle(nextServiceIntent().getBundleExtra("play_spec")).station.stationId);
		assertFalse("MNT".equals(next));
		// Nothing plays under Robolectric (the service is not run), so stop has nothing to stop.
		open("solvolor://player.example/player_control/stop");
		assertNull(nextServiceIntent());
	}

	@Test
	public void alarmLinkOpensTheAlarmEditor() throws Exception {
		open("https://reg.player.example/KUMO?time=10:00&day=" + yesterday() + "&title=Test");
		assertTrue(act.getCurrentFragment() instanceof AlarmEditFragment);
	}

	@Test
	public void playLastRestartsThePlayService() throws Exception {
		open("app://player.example/play_last");
		assertEquals("play_restart", nextServiceIntent().getAction());
	}

	@Test
	public void backgroundStartActionRestartsTheLastPlayback() throws Exception {
		controller.pause().newIntent(new Intent("jp.solvolor.player.ACTION_BACKGROUND_START")).resume();
		Device.run(2000);
		assertEquals("play_restart", nextServiceIntent().getAction());
	}

	@Test
	public void linksItCannotTakeChangeNothing() throws Exception {
		BaseFragment before = act.getCurrentFragment();
		open("https://other.example/share?sid=SOLA&t=" + yesterday() + "100000");
		open("solvolor://player.example/BAD!ID");
		open("solvolor://player.example/NOSUCH");
		assertSame(before, act.getCurrentFragment());
		assertNull(nextServiceIntent());
	}

	@Test
	public void aLiveLinkWhileNotResumedWaitsForTheResume() throws Exception {
		controller.pause();
		act.dispatchUrl(Uri.parse("solvolor://player.example/SOLA"), false);
		assertNotNull(ActCustomSchema.pendingDispatch);
		assertFalse(act.getCurrentFragment() instanceof ProgramPlayerFragment);
		controller.resume();
		Device.run(2000);
		assertNull(ActCustomSchema.pendingDispatch);
		assertEquals("SOLA", act.getCurrentFragment().getArguments().getString("station_id"));
	}
}
