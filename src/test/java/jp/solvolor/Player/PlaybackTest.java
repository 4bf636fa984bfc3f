package jp.solvolor.Player;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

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
@Config(shadows = PcmOut.class)
public class PlaybackTest {
	ActivityController<ActCustomSchema> controller;

	Intent nextServiceIntent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	void open(String link) throws Exception {
		controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).resume();
		Device.run(2000);
	}

	@Test
	public void liveStationPlaysToPcmOutAndStops() throws Exception {
		Device.install(Device.TOKYO);
		controller = Device.launch(StartTest.LAUNCHER);
		ActCustomSchema act = Device.startToLiveTop(controller);
		while (nextServiceIntent() != null) ;
		open("solvolor://player.example/SOLA");
		ServiceController<PlayService> service = Robolectric.buildService(PlayService.class, nextServiceIntent()).create().startCommand(0, 1);
		PcmOut.samples.set(0);
		Device.runUntil(() -> PcmOut.samples.get() > 48000 * 2, 30000);
		assertTrue(act.solvolorManager.getRecorder().isPlaying());

		Notification shown = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(3, shown.actions.length);
		assertEquals("jp.solvolor.Player.PI_MEDIA_PREV", shadowOf(shown.actions[0].actionIntent).getSavedIntent().getAction());

		open("solvolor://player.example/player_control/stop");
		service.withIntent(nextServiceIntent()).startCommand(0, 2);
		Device.runUntil(() -> !act.solvolorManager.getRecorder().isPlaying(), 10000);
		long stoppedAt = PcmOut.samples.get();
		Device.run(2000);
		assertEquals(stoppedAt, PcmOut.samples.get());
		assertFalse(act.solvolorManager.getRecorder().isPlaying());
	}
}
