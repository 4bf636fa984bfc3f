package jp.solvolor.Player;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import app.obnotor.PlaySpec;
import app.obnotor.PlayStopReason;
import app.obnotor.ProgramTime;
import app.obnotor.ResourceIds;
import app.obnotor.TimeFreeLimiterStore;
import app.obnotor.TetBannerInfo;
import jp.galdenia.view.TimeSeekBar;
import jp.solvolor.Player.service.PlayService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback from the start: the station's stream list, playlist_create, the HLS playlist and its AAC
 * segments from the stand-in server, decoded by the native decoder stand-in into PCM for the
 * AudioTrack; the media notification; and stop.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	ActivityController<ActCustomSchema> controller;
	ServiceController<PlayService> service;

	/** The service and the activity end with the test, as FmService keeps its running instance. */
	@After
	public void end() {
		if (service != null) service.destroy();
		if (controller != null) controller.pause().stop().destroy();
	}

	Intent nextServiceIntent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** The playing station's notification: prev, play or pause, next. */
	static Notification mediaNotification(NotificationManager nm) {
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (n.actions != null && n.actions.length == 3) return n;
		}
		return null;
	}

	void open(String link) throws Exception {
		controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).resume();
		Device.run(2000);
	}

	/** Starts the app to the live top in Tokyo (the service calls are drained). */
	ActCustomSchema startToLiveTop() throws Exception {
		controller = Device.launchToLiveTop();
		return controller.get();
	}

	/** Opens the link and runs the play request it makes in a PlayService. */
	void playFrom(String link) throws Exception {
		open(link);
		service = Robolectric.buildService(PlayService.class, nextServiceIntent()).create().startCommand(0, 1);
	}

	@Test
	public void liveStationPlaysToPcmOutAndStops() throws Exception {
		ActCustomSchema act = startToLiveTop();
		playFrom("solvolor://player.example/SOLA");
		PcmOut.samples.set(0);
		Device.runUntil(() -> PcmOut.samples.get() > 48000 * 2, 30000);
		assertTrue(act.solvolorManager.getRecorder().isPlaying());

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Device.runUntil(() -> mediaNotification(nm) != null, 5000);
		Notification.Action[] actions = mediaNotification(nm).actions;
		assertEquals("jp.solvolor.Player.PI_MEDIA_PREV", shadowOf(actions[0].actionIntent).getSavedIntent().getAction());
		assertEquals("jp.solvolor.Player.PI_MEDIA_PAUSE", shadowOf(actions[1].actionIntent).getSavedIntent().getAction());
		assertEquals("jp.solvolor.Player.PI_MEDIA_NEXT", shadowOf(actions[2].actionIntent).getSavedIntent().getAction());

		// The play beacons reach the stand-in server, which records them.
		String uid = act.solvolorManager.getDataStore().getInstallId();
		Device.runUntil(() -> Device.server("/_stub/records").lines()
				.anyMatch(l -> l.contains("\"/tet.gif\"") && l.contains("\"station_id\": \"SOLA\"") && l.contains(uid)), 10000);

		open("solvolor://player.example/player_control/stop");
		service.withIntent(nextServiceIntent()).startCommand(0, 2);
		Device.runUntil(() -> !act.solvolorManager.getRecorder().isPlaying(), 10000);
		long stoppedAt = PcmOut.samples.get();
		Device.run(2000);
		assertEquals(stoppedAt, PcmOut.samples.get());
		assertFalse(act.solvolorManager.getRecorder().isPlaying());
	}

	@Test
	public void mediaButtonsStepThroughTheAreasStationsWrapAroundPauseAndPlay() throws Exception {
		ActCustomSchema act = startToLiveTop();
		playFrom("solvolor://player.example/SOLA");
		Device.runUntil(() -> act.solvolorManager.getRecorder().isPlaying(), 10000);
		String[] expected = {"MNT", "SOLA", "NIPPA"};
		String[] buttons = {"jp.solvolor.Player.PI_MEDIA_NEXT", "jp.solvolor.Player.PI_MEDIA_PREV", "jp.solvolor.Player.PI_MEDIA_PREV"};
		for (int i = 0; i < buttons.length; i++) {
			service.withIntent(new Intent(buttons[i])).startCommand(0, 2 + i);
			String station = expected[i];
			Device.runUntil(() -> act.solvolorManager.getRecorder().getStation() != null
					&& station.equals(act.solvolorManager.getRecorder().getStation().stationId), 10000);
		}
		// Pause stops; play starts the same station again.
		service.withIntent(new Intent("jp.solvolor.Player.PI_MEDIA_PAUSE")).startCommand(0, 5);
		Device.runUntil(() -> !act.solvolorManager.getRecorder().isPlaying(), 10000);
		service.withIntent(new Intent("jp.solvolor.Player.PI_MEDIA_PLAY")).startCommand(0, 6);
		Device.runUntil(() -> act.solvolorManager.getRecorder().isPlaying(), 10000);
		assertEquals("NIPPA", act.solvolorManager.getRecorder().getStation().stationId);
	}

	@Test
	public void theOffTimerStopsPlaybackAtItsTime() throws Exception {
		ActCustomSchema act = startToLiveTop();
		playFrom("solvolor://player.example/SOLA");
		Device.runUntil(() -> act.solvolorManager.getRecorder().isPlaying(), 10000);
		// The new spec goes straight to the running service (FmService.sendIntent).
		act.solvolorManager.setTimerOffset(3);
		Device.run(1000);
		assertTrue(act.solvolorManager.getRecorder().isPlaying());
		Device.runUntil(() -> !act.solvolorManager.getRecorder().isPlaying(), 10000);
	}

	@Test
	public void aPlayRightAfterTheAppExitStopKeepsTheServiceAndPlays() throws Exception {
		ActCustomSchema act = startToLiveTop();
		playFrom("solvolor://player.example/SOLA");
		Device.runUntil(() -> act.solvolorManager.getRecorder().isPlaying(), 10000);
		// The exit stop ends the service 3 s later unless another command comes first.
		act.solvolorManager.getRecorder().sendPlayStop(PlayStopReason.AppExit, 0);
		Device.runUntil(() -> !act.solvolorManager.getRecorder().isPlaying(), 10000);
		open("solvolor://player.example/MNT");
		Device.runUntil(() -> act.solvolorManager.getRecorder().isPlaying(), 10000);
		Device.run(4000);
		assertTrue(act.solvolorManager.getRecorder().isPlaying());
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void aTimeFreePlayStartedDuringLiveKeepsTheLivePosition() throws Exception {
		ActCustomSchema act = startToLiveTop();
		playFrom("solvolor://player.example/SOLA");
		Device.runUntil(() -> act.solvolorManager.getRecorder().getStreamTimeUpdate() > 0, 20000);
		long seek = ProgramTime.parseCompactDateTimeMillis(DeepLinkTest.yesterday() + "100000");
		timeFreePlayRequest(act);
		Device.runUntil(() -> act.solvolorManager.getRecorder().isTimeFree()
				&& act.solvolorManager.getRecorder().getStreamTimeFor(0) != 0, 20000);
		// The live entry holds live's own time, not the time-free seek point.
		assertTrue(act.solvolorManager.getRecorder().getStreamTimeFor(0) > seek + 12 * 3600000L);
	}

	/** Opens a program of yesterday from its share link at 10:00 and asks the player screen to play it. */
	Intent timeFreePlayRequest(ActCustomSchema act) throws Exception {
		open("https://player.example/share?sid=SOLA&t=" + DeepLinkTest.yesterday() + "100000");
		Device.runUntil(() -> Device.isShown(act.findViewById(R.id.btnPlay)), 10000);
		act.findViewById(R.id.btnPlay).performClick();
		Device.run(1000);
		return nextServiceIntent();
	}

	static void touch(View v, int action, float x) {
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void aSharedPastProgramPlaysInTimeFreeFromItsTimeAndSeeksWhereTheBarIsDragged() throws Exception {
		ActCustomSchema act = startToLiveTop();
		long time = ProgramTime.parseCompactDateTimeMillis(DeepLinkTest.yesterday() + "100000");
		Intent play = timeFreePlayRequest(act);
		PlaySpec spec = PlaySpec.fromBundle(play.getBundleExtra("play_spec"));
		assertEquals(time, spec.seekTime);
		service = Robolectric.buildService(PlayService.class, play).create().startCommand(0, 1);
		PcmOut.samples.set(0);
		Device.runUntil(() -> PcmOut.samples.get() > 48000 * 2, 30000);
		assertTrue(act.solvolorManager.getRecorder().isTimeFree());

		// Dragging the time bar to its middle plays the program from there.
		TimeSeekBar bar = act.findViewById(R.id.seekbar);
		touch(bar, MotionEvent.ACTION_DOWN, 0);
		touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f);
		long seekTime = spec.programStart + bar.getProgress();
		assertTrue(seekTime > time + 60000);
		// The new spec goes straight to the running service.
		Device.runUntil(() -> act.solvolorManager.getRecorder().getStreamTimeUpdate() > 0
				&& act.solvolorManager.getRecorder().getStreamTime() >= seekTime
				&& act.solvolorManager.getRecorder().getStreamTime() < seekTime + 30000, 30000);
	}

	@Test
	public void timeFreeListeningStopsWhenTheProgramsRemainingTimeIsUsed() throws Exception {
		ActCustomSchema act = startToLiveTop();
		Intent play = timeFreePlayRequest(act);
		PlaySpec spec = PlaySpec.fromBundle(play.getBundleExtra("play_spec"));
		TimeFreeLimiterStore store = new TimeFreeLimiterStore(RuntimeEnvironment.getApplication());
		store.insertEntry("SOLA", spec.programStart, spec.programEnd, System.currentTimeMillis(), 5000);
		service = Robolectric.buildService(PlayService.class, play).create().startCommand(0, 1);
		Device.runUntil(() -> act.solvolorManager.getRecorder().isPlaying(), 20000);
		Device.runUntil(() -> !act.solvolorManager.getRecorder().isPlaying(), 30000);
		assertEquals(PlayStopReason.TimeShiftLimiter, act.solvolorManager.getRecorder().getStatus());
		// The time listened is charged to the program's record.
		assertTrue(store.findEntry("SOLA", spec.programStart, spec.programEnd).remainingTime <= 0);
	}

	@Test
	public void aLiveAdsCompanionBannerIsBroadcastAndItsTrackingReachesTheServer() throws Exception {
		ActCustomSchema act = startToLiveTop();
		Device.server("/_stub/control?ad_every=30");
		playFrom("solvolor://player.example/SOLA");
		String action = act.getPackageName() + ":SHOW_COMPANION_BANNER";
		Device.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> action.equals(i.getAction())), 90000);
		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> action.equals(i.getAction())).findFirst().get();
		TetBannerInfo banner = TetBannerInfo.fromBundle(shown.getBundleExtra("companion_banner_data"));
		assertTrue(banner.imageUrl.startsWith("http://solvolor.jp/res/companion/ad-SOLA-"));
		assertEquals("http://player.example/rg/premium/", banner.imageLinkUrl);
		assertTrue(banner.tetClickUrl.startsWith("https://log2.adlog.example/cm.gif?"));
		assertTrue(banner.tetClickUrl.contains("station_id=SOLA") && banner.tetClickUrl.contains("tracking_type=click"));
		// The live player shows it (show_rpaa_banner is 1).
		Device.runUntil(() -> PlayerScreenTest.shownDialogWith(ViewIds.iv_banner) != null, 10000);
		Device.runUntil(() -> Device.server("/_stub/records").lines()
				.anyMatch(l -> l.contains("\"/cm.gif\"") && l.contains("\"ev\": \"start\"")), 10000);
	}

	@Test
	public void aSegmentThatFailsIsFetchedAgainAndOneThatDoesNotDecodeIsSkipped() throws Exception {
		ActCustomSchema act = startToLiveTop();
		Device.server("/_stub/control?seg_fail=2&seg_bad=1");
		playFrom("solvolor://player.example/SOLA");
		// The block that did not decode is reported as the engine reports it, and playing goes on.
		Device.runUntil(() -> ShadowToast.showedToast(act.getString(ResourceIds.premiumResId)), 30000);
		String control = Device.server("/_stub/control");
		assertTrue(control, control.contains("\"seg_fail\": \"0\"") && control.contains("\"seg_bad\": \"0\""));
		long decoded = PcmOut.samples.get();
		Device.runUntil(() -> PcmOut.samples.get() > decoded + 48000 * 2, 20000);
		assertTrue(act.solvolorManager.getRecorder().isPlaying());
	}

	@Test
	public void theBufferTimeChosenOnItsPageIsWhatTheNextPlayAsksFor() throws Exception {
		ActCustomSchema act = startToLiveTop();
		act.addFragment(BufferTimeFragment.newInstance(), 1);
		Device.runUntil(() -> Device.isShown(act.findViewById(R.id.buffer_180)), 5000);
		act.findViewById(R.id.buffer_180).performClick();
		Device.run(500);
		while (nextServiceIntent() != null) ;
		open("solvolor://player.example/SOLA");
		assertEquals(180, PlaySpec.fromBundle(nextServiceIntent().getBundleExtra("play_spec")).bufferDuration);
	}
}
