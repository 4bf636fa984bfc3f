package jp.solvolor.Player;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import app.obnotor.GuideParser;
import jp.solvolor.Player.alarm.AlarmData;
import s1.AlarmCanceller;
import s1.SongStore;

import static jp.solvolor.Player.PlayerScreenTest.find;
import static jp.solvolor.Player.PlayerScreenTest.showsText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * My list from the start: a program and a song clipped on the player, then the list opened from
 * the menu, where a program is searched, has its alarm switched and is deleted with its alarm, and
 * a song shows its buy link and is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class MylistTest extends StartedAtLiveTop {
	/** Opens my list from the header's menu. */
	static V6FragmentMylist openMylist(ActCustomSchema act) throws Exception {
		act.findViewById(R.id.btn_menu).performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof V6FragmentMenu, 5000);
		act.findViewById(R.id.btnMylist).performClick();
		return shown(act);
	}

	/** My list, once it is the current page and its view is laid out. */
	static V6FragmentMylist shown(ActCustomSchema act) throws Exception {
		Device.runUntil(() -> act.getCurrentFragment() instanceof V6FragmentMylist && Device.isShown(act.getCurrentFragment().getView()), 5000);
		Device.run(500);
		return (V6FragmentMylist) act.getCurrentFragment();
	}

	/** The shown views of this id in the list's rows. */
	static List<View> rows(V6FragmentMylist mylist, int id) {
		return find(mylist.getView().findViewById(ViewIds.list), v -> v.getId() == id && v.isShown());
	}

	static void agree() throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(500);
	}

	@Test
	public void aProgramClippedOnThePlayerIsSearchedHasItsAlarmSwitchedAndIsDeletedWithItsAlarm() throws Exception {
		GuideParser.ProgramItem program = PlayerScreenTest.playFirstStation(act).showing_program;
		act.findViewById(R.id.btnMyList).performClick();
		Device.run(500);

		V6FragmentMylist mylist = openMylist(act);
		assertEquals(1, rows(mylist, ViewIds.open).size());
		assertEquals(program.title, ((jp.solvolor.Player.view.TextViewMultilineEllipsize) rows(mylist, ViewIds.mainText).get(0)).getText());
		// The clip came with an enabled weekly alarm on the program's day and time.
		String schedule = ((TextView) rows(mylist, ViewIds.date).get(0)).getText().toString();
		assertTrue(schedule, schedule.startsWith("毎週"));
		List<AlarmData> alarms = AlarmData.loadAll(act.getContentResolver());
		assertEquals(1, alarms.size());
		assertTrue(alarms.get(0).enabled);

		// The alarm button turns it off, and the row shows the broadcast time instead.
		rows(mylist, ViewIds.alarm).get(0).performClick();
		Device.run(500);
		assertFalse(AlarmData.findById(act.getContentResolver(), alarms.get(0).rowId).enabled);
		schedule = ((TextView) rows(mylist, ViewIds.date).get(0)).getText().toString();
		assertFalse(schedule, schedule.startsWith("毎週"));

		// The search button searches past programs for the title on the station.
		rows(mylist, ViewIds.search).get(0).performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof V6FragmentSearchResult, 5000);
		String query = act.getCurrentFragment().getArguments().getString("query_params");
		assertTrue(query, query.contains("station_id=" + program.stationId));
		act.onBackPressed();
		mylist = shown(act);

		// Opened, the clip can be deleted in its editor, and its alarm goes with it.
		rows(mylist, ViewIds.open).get(0).performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof AlarmEditFragment, 5000);
		act.findViewById(ViewIds.deleteButton).performClick();
		agree();
		mylist = shown(act);
		assertTrue(AlarmData.loadAll(act.getContentResolver()).isEmpty());
		assertFalse(AlarmCanceller.hasDuplicate(act.getContentResolver(), program));
		assertTrue(rows(mylist, ViewIds.open).isEmpty());
	}

	@Test
	public void aSongClippedOnThePlayerShowsWithItsBuyLinkAndIsDeleted() throws Exception {
		ProgramPlayerFragment player = PlayerScreenTest.playFirstStation(act);
		PlayerScreenTest.openSongs(player);
		View clip = find(player.getView(), v -> v.getId() == R.id.btnMylist && v.isShown()).get(0);
		clip.performClick();
		// The same song is kept once.
		clip.performClick();
		Device.run(500);

		V6FragmentMylist mylist = openMylist(act);
		mylist.getView().findViewById(ViewIds.tabSong).performClick();
		Device.run(500);
		ListView list = mylist.getView().findViewById(ViewIds.list);
		assertEquals(1, list.getCount() - list.getFooterViewsCount());
		assertTrue(showsText(list, "ソルボラ・バンド"));

		rows(mylist, ViewIds.linkButton).get(0).performClick();
		Device.run(500);
		assertTrue(PlayerScreenTest.shownDialogWith(ViewIds.ll_targets) != null);
		PlayerScreenTest.shownDialogWith(ViewIds.ll_targets).dismiss();

		rows(mylist, ViewIds.delete).get(0).performClick();
		agree();
		assertEquals(0, list.getCount() - list.getFooterViewsCount());
		try (android.database.Cursor c = act.getContentResolver().query(SongStore.Contract.CONTENT_URI, null, null, null, null)) {
			assertEquals(0, c.getCount());
		}
	}
}
