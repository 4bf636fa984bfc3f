package jp.solvolor.Player;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import app.obnotor.GuideParser;
import app.obnotor.PlaySpec;
import app.obnotor.Station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player screen from the start: a station tapped on the live top, a past program opened in
 * time-free mode, and the dialogs the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest extends StartedAtLiveTop {
	static List<View> find(View root, Predicate<View> match) {
		List<View> found = new ArrayList<>();
		if (match.test(root)) found.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), match));
		}
		return found;
	}

	static boolean showsText(View root, String text) {
		return !find(root, v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())).isEmpty();
	}

	/** The dialog on screen that holds a view of this id, or null. */
	static Dialog shownDialogWith(int viewId) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(viewId) != null) return d;
		}
		return null;
	}

	/** Taps the first station of the live top's list and returns it. */
	static Station tapFirstStation(ActCustomSchema act) throws Exception {
		return tapStation(act, null);
	}

	/** Taps the live top's row of the station (the first row for null) and returns it. */
	static Station tapStation(ActCustomSchema act, String stationId) throws Exception {
		TopFragment top = Device.leaveStartGuide(act);
		ListView list = top.programList.container;
		Device.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000);
		int row = 0;
		while (stationId != null && !stationId.equals(((Station) list.getAdapter().getItem(row)).stationId)) row++;
		Station station = (Station) list.getAdapter().getItem(row);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Device.runUntil(() -> act.getCurrentFragment() instanceof ProgramPlayerFragment, 10000);
		return station;
	}

	/** The player of the live top's first station, once it shows its program. */
	static ProgramPlayerFragment playFirstStation(ActCustomSchema act) throws Exception {
		tapFirstStation(act);
		ProgramPlayerFragment player = (ProgramPlayerFragment) act.getCurrentFragment();
		Device.runUntil(() -> player.showing_program != null, 10000);
		return player;
	}

	/** Opens the player's "オンエア曲" (songs on air) page and waits for the stand-in's songs. */
	static void openSongs(ProgramPlayerFragment player) throws Exception {
		Device.runUntil(() -> showsText(player.getView(), "オンエア曲"), 20000);
		View songs = find(player.getView(), v -> v instanceof TextView && "オンエア曲".contentEquals(((TextView) v).getText())).get(0);
		while (!songs.hasOnClickListeners()) songs = (View) songs.getParent();
		songs.performClick();
		Device.run(1000);
		Device.runUntil(() -> showsText(player.getView(), "冬の歌 1") && showsText(player.getView(), "ソルボラ・バンド"), 5000);
	}

	void open(String link) throws Exception {
		Device.open(controller, link);
	}

	@Test
	public void aStationTappedOnTheLiveTopOpensThePlayerWithItsProgramSongsAndBuyLinks() throws Exception {
		ProgramPlayerFragment.extra_map.clear();
		// NIPPA, the nationwide station, is found in the list of all stations.
		Station station = tapStation(act, "NIPPA");
		PlaySpec play = PlaySpec.fromBundle(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getBundleExtra("play_spec"));
		assertEquals(station.stationId, play.station.stationId);

		ProgramPlayerFragment player = (ProgramPlayerFragment) act.getCurrentFragment();
		Device.runUntil(() -> player.showing_program != null, 10000);
		GuideParser.ProgramItem program = player.showing_program;
		long now = System.currentTimeMillis();
		assertEquals(station.stationId, program.stationId);
		assertTrue(program.startMillis <= now && now < program.endMillis);
		// The title runs in the ticker, filled from the program shown.
		assertEquals(program.title, player.title_text_last);

		// The songs on air, each with its buy link.
		openSongs(player);
		find(player.getView(), v -> v.getId() == R.id.btnPurchase && v.isShown()).get(0).performClick();
		Device.run(500);
		Dialog purchase = shownDialogWith(ViewIds.ll_targets);
		purchase.findViewById(ViewIds.cell_target).performClick();
		Device.run(500);
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString(), page.getDataString().startsWith("http://shop.player.example/"));

		// The extra feed's synchro ad shows beside the live program, after the campaign image.
		Device.runUntil(() -> shownDialogWith(ViewIds.web_view) != null, 20000);
		// The topics feed fills the topics list.
		Device.runUntil(() -> !player.topics_list.isEmpty(), 10000);

		// The share button opens the share dialog.
		act.findViewById(R.id.btnShare).performClick();
		Device.run(500);
		assertTrue(shownDialogWith(ViewIds.btn_rewind_5sec) != null);
	}

	@Test
	public void theCampaignImageShowsOnceADayBeforeLivePlayAndClosesAfterItsTime() throws Exception {
		tapFirstStation(act);
		Device.runUntil(() -> shownDialogWith(ViewIds.imageCampaign) != null, 10000);
		// display_duration is 5 seconds.
		Device.runUntil(() -> shownDialogWith(ViewIds.imageCampaign) == null, 8000);

		open("solvolor://player.example/MNT");
		Device.run(2000);
		assertNull(shownDialogWith(ViewIds.imageCampaign));
	}

	@Test
	public void aPastProgramOpensInTimeFreeWithItsPreRollAndTheDisclaimerShowsUntilItIsAgreedNotToShowAgain() throws Exception {
		open("https://player.example/share?sid=SOLA&t=" + DeepLinkTest.yesterday() + "100000");
		Device.runUntil(() -> act.getCurrentFragment() instanceof ProgramPlayerFragment, 10000);
		View bar = act.findViewById(R.id.seekbar);
		Device.runUntil(() -> Device.isShown(bar) && bar.isEnabled(), 10000);
		Device.runUntil(() -> shownDialogWith(ViewIds.buttonAgree) != null, 10000);
		// The page's pre-roll from the movie list shows too, and closes with its button.
		Device.runUntil(() -> shownDialogWith(R.id.promo_video) != null, 10000);
		shownDialogWith(R.id.promo_video).findViewById(R.id.btn_close_promotion).performClick();
		Device.run(500);
		assertNull(shownDialogWith(R.id.promo_video));
		shownDialogWith(ViewIds.buttonAgree).findViewById(ViewIds.buttonClose).performClick();
		Device.run(500);
		assertNull(shownDialogWith(ViewIds.buttonAgree));

		// Opened again, the page shows it again; agreed with "don't show again", never after.
		open("https://player.example/share?sid=SOLA&t=" + DeepLinkTest.yesterday() + "110000");
		Device.runUntil(() -> shownDialogWith(ViewIds.buttonAgree) != null, 10000);
		Dialog disclaimer = shownDialogWith(ViewIds.buttonAgree);
		((CheckBox) disclaimer.findViewById(ViewIds.checkDontShowAgain)).setChecked(true);
		disclaimer.findViewById(ViewIds.buttonAgree).performClick();
		Device.run(500);
		open("https://player.example/share?sid=SOLA&t=" + DeepLinkTest.yesterday() + "120000");
		Device.run(3000);
		assertFalse(shownDialogWith(ViewIds.buttonAgree) != null);
	}
}
