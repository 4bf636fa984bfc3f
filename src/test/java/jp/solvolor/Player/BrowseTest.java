package jp.solvolor.Player;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.obnotor.GuideParser;
import app.obnotor.PlaySpec;
import app.obnotor.ProgramTime;
import app.obnotor.Station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Other areas, the station select page and the timetable, from the start. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends StartedAtLiveTop {
	@Before
	public void leaveTheStartGuide() throws Exception {
		Device.leaveStartGuide(act);
		while (nextServiceIntent() != null) ;
	}

	static Intent nextServiceIntent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** The shown list or grid on the current page that holds the station, once it is loaded. */
	AbsListView listWith(String stationId) throws Exception {
		AbsListView[] found = new AbsListView[1];
		Device.runUntil(() -> {
			for (View v : PlayerScreenTest.find(act.getCurrentFragment().getView(), v -> v instanceof AbsListView && v.isShown())) {
				AbsListView list = (AbsListView) v;
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					Object item = list.getAdapter().getItem(i);
					if (item instanceof Station && stationId.equals(((Station) item).stationId)) found[0] = list;
				}
			}
			return found[0] != null;
		}, 10000);
		return found[0];
	}

	static void tap(AbsListView list, String stationId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (stationId.equals(((Station) list.getAdapter().getItem(i)).stationId)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
	}

	@Test
	public void otherAreasListTheirStationsAndOneOutsideHomePlaysOnlyWithThePrivilege() throws Exception {
		act.findViewById(R.id.btn_area).performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof AreaPagerFragment, 5000);
		act.openLiveFragment("kinki", null, 2, 2);
		tap(listWith("NAMI"), "NAMI");
		Device.run(500);
		// Without the privilege, the login prompt instead of playing.
		assertTrue(PlayerScreenTest.shownDialogWith(ViewIds.btnLogin) != null);
		assertNull(nextServiceIntent());

		// Logged in with the privilege, it plays.
		Device.server("/_stub/control?premium=1");
		PlayerScreenTest.shownDialogWith(ViewIds.btnLogin).findViewById(ViewIds.btnLogin).performClick();
		Device.runUntil(() -> Device.isShown(act.findViewById(ViewIds.etMailAddress)), 5000);
		((EditText) act.findViewById(ViewIds.etMailAddress)).setText("listener@example.jp");
		((EditText) act.findViewById(ViewIds.etPassword)).setText("secret");
		act.findViewById(ViewIds.btnLogin).performClick();
		Device.runUntil(() -> PlayerScreenTest.shownDialogWith(ViewIds.buttonAgree) != null, 10000);
		PlayerScreenTest.shownDialogWith(ViewIds.buttonAgree).findViewById(ViewIds.buttonAgree).performClick();
		Device.runUntil(() -> act.solvolorManager.getLoginState().isAccountValid(), 10000);
		// The login runs the area check again, which ends on the live top.
		Device.runUntil(() -> act.getCurrentFragment() instanceof TopFragment, 30000);
		while (nextServiceIntent() != null) ;
		act.findViewById(R.id.btn_area).performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof AreaPagerFragment, 5000);
		act.openLiveFragment("kinki", null, 2, 2);
		tap(listWith("NAMI"), "NAMI");
		Device.run(1000);
		assertEquals("NAMI", PlaySpec.fromBundle(nextServiceIntent().getBundleExtra("play_spec")).station.stationId);
	}

	@Test
	public void theStationSelectPageListsTheAreasStationsAndPlaysOne() throws Exception {
		act.addFragment(V6FragmentStationSelect.newInstance(), 1);
		tap(listWith("MNT"), "MNT");
		Device.run(1000);
		assertEquals("MNT", PlaySpec.fromBundle(nextServiceIntent().getBundleExtra("play_spec")).station.stationId);
	}

	@Test
	public void theTimetableShowsADaysProgramsMovesByDayOnPullAndByItsPickerAndOpensAPastOneInTimeFree() throws Exception {
		act.findViewById(R.id.btn_timeshift).performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof TimeshiftFragment, 5000);
		TimeshiftFragment table = (TimeshiftFragment) act.getCurrentFragment();
		long day = ProgramTime.broadcastDayStart(table.targetTime);
		ListView list = programList();
		GuideParser.ProgramItem first = (GuideParser.ProgramItem) list.getAdapter().getItem(1);
		assertTrue(first.startMillis >= day && first.startMillis < day + 86400000L);

		// A pull from the top goes to the day before.
		list.setSelection(0);
		Device.run(300);
		drag((View) list.getParent(), 10, ((View) list.getParent()).getHeight() - 10);
		Device.runUntil(() -> ProgramTime.broadcastDayStart(table.targetTime) != day, 5000);
		assertEquals(day - 86400000L, ProgramTime.broadcastDayStart(table.targetTime));

		// The date picker offers seven days back to six ahead; the day picked is shown.
		PlayerScreenTest.find(act.getCurrentFragment().getView(), v -> v.getId() == ViewIds.btn_date && v.isShown()).get(0).performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof DateSelectFragment, 5000);
		List<View> days = PlayerScreenTest.find(act.getCurrentFragment().getView(), v -> v.getId() == R.id.ItemLabel);
		long now = act.solvolorManager.getRecorder().getElapsedTime();
		assertEquals(14, days.size());
		assertEquals(ProgramTime.formatDisplayDate(now - 7 * 86400000L, true), ((TextView) days.get(0)).getText().toString());
		assertEquals(ProgramTime.formatDisplayDate(now + 6 * 86400000L, true), ((TextView) days.get(13)).getText().toString());
		View threeDaysBack = days.get(4);
		while (!threeDaysBack.hasOnClickListeners()) threeDaysBack = (View) threeDaysBack.getParent();
		threeDaysBack.performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof TimeshiftFragment
				&& ProgramTime.broadcastDayStart(((TimeshiftFragment) act.getCurrentFragment()).targetTime) == ProgramTime.broadcastDayStart(now - 3 * 86400000L), 5000);

		ListView before = programList();
		GuideParser.ProgramItem past = (GuideParser.ProgramItem) before.getAdapter().getItem(1);
		before.performItemClick(before.getAdapter().getView(1, null, before), 1, 1);
		Device.runUntil(() -> act.getCurrentFragment() instanceof ProgramPlayerFragment, 5000);
		ProgramPlayerFragment player = (ProgramPlayerFragment) act.getCurrentFragment();
		Device.runUntil(() -> player.showing_program != null, 10000);
		assertEquals(past.startMillis, player.showing_program.startMillis);
		assertTrue(Device.isShown(act.findViewById(R.id.seekbar)));
	}

	@Test
	public void theTimetablesAreaPickerAsksForLoginToSwitchToAnotherArea() throws Exception {
		act.findViewById(R.id.btn_timeshift).performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof TimeshiftFragment, 5000);
		programList();
		// The page's area button, after the header's button of the same id.
		List<View> areaButtons = PlayerScreenTest.find(act.getCurrentFragment().getView(), v -> v.getId() == ViewIds.btn_area && v.isShown());
		areaButtons.get(areaButtons.size() - 1).performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof AreaListFragment, 5000);
		pick("近畿");
		pick("大阪");
		assertTrue(PlayerScreenTest.shownDialogWith(ViewIds.btnLogin) != null);
		assertTrue(act.getCurrentFragment() instanceof AreaListFragment);
	}

	@Test
	public void theSearchFormsDateAndAreaChoicesGoIntoTheQuery() throws Exception {
		act.addFragment(SearchFormFragment.newInstance(true), 3);
		Device.runUntil(() -> Device.isShown(act.findViewById(R.id.btn_search)), 5000);
		// Two days back, from "all" and the fourteen days.
		PlayerScreenTest.find(act.getCurrentFragment().getView(), v -> v.getId() == R.id.btn_date && v.isShown()).get(0).performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof DateSelectFragment, 5000);
		long now = act.solvolorManager.getRecorder().getElapsedTime();
		pick(ProgramTime.formatDisplayDate(now - 2 * 86400000L, true));
		Device.runUntil(() -> act.getCurrentFragment() instanceof SearchFormFragment, 5000);
		PlayerScreenTest.find(act.getCurrentFragment().getView(), v -> v.getId() == R.id.btn_area && v.isShown()).get(0).performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof RegionSelectFragment, 5000);
		pick("東京");
		Device.runUntil(() -> act.getCurrentFragment() instanceof SearchFormFragment, 5000);

		((AutoCompleteTextView) act.findViewById(R.id.textView)).setText("の");
		act.findViewById(R.id.btn_search).performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof V6FragmentSearchResult, 5000);
		String query = act.getCurrentFragment().getArguments().getString("query_params");
		String day = ProgramTime.formatIsoDateMillis(ProgramTime.broadcastDayStart(now - 2 * 86400000L));
		assertTrue(query, query.contains("&start_day=" + day + "&end_day=" + day) && query.contains("&area_id=JP13"));
		assertFalse(query, query.contains("region_id=all"));
	}

	/** Taps the picker's row that shows the text. */
	void pick(String text) throws Exception {
		Device.runUntil(() -> PlayerScreenTest.showsText(act.getCurrentFragment().getView(), text), 5000);
		View row = PlayerScreenTest.find(act.getCurrentFragment().getView(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())).get(0);
		while (!row.hasOnClickListeners()) row = (View) row.getParent();
		row.performClick();
		Device.run(500);
	}

	/** The shown program list of the timetable's current page, once loaded. */
	ListView programList() throws Exception {
		ListView[] found = new ListView[1];
		Device.runUntil(() -> {
			List<View> lists = PlayerScreenTest.find(act.getCurrentFragment().getView(), v -> v instanceof ListView && v.isShown()
					&& ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() > 1);
			found[0] = lists.isEmpty() ? null : (ListView) lists.get(0);
			return found[0] != null;
		}, 10000);
		return found[0];
	}

	static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void aKeywordSearchSuggestsListsMatchesAndLoadsMoreOnPull() throws Exception {
		act.addFragment(SearchFormFragment.newInstance(true), 3);
		Device.runUntil(() -> Device.isShown(act.findViewById(R.id.btn_search)), 5000);
		AutoCompleteTextView keyword = act.findViewById(R.id.textView);
		// An empty keyword searches nothing.
		act.findViewById(R.id.btn_search).performClick();
		Device.run(500);
		assertTrue(act.getCurrentFragment() instanceof SearchFormFragment);

		// Letters typed get suggestions from the server.
		keyword.setText("ソラ");
		Device.runUntil(() -> keyword.getAdapter().getCount() > 0, 10000);
		assertTrue(String.valueOf(keyword.getAdapter().getItem(0)).contains("ソラ"));

		keyword.setText("の");
		act.findViewById(R.id.btn_search).performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof V6FragmentSearchResult, 5000);
		V6FragmentSearchResult results = (V6FragmentSearchResult) act.getCurrentFragment();
		// Results that come while the app is in the background show when it comes back.
		controller.pause();
		Device.run(3000);
		controller.resume();
		Device.runUntil(() -> results.pastResult != null && results.pastResult.size() == 50, 10000);
		assertTrue(results.pastResult.resultCount > 50);

		// Pulled at the end, the past list asks for the next page.
		act.findViewById(ViewIds.tab_past).performClick();
		PullToRefreshListView past = act.findViewById(ViewIds.list_past);
		past.getRefreshableView().setSelection(past.getRefreshableView().getAdapter().getCount() - 2);
		Device.run(500);
		drag(past, past.getHeight() - 10, 10);
		Device.runUntil(() -> results.pastResult.size() > 50, 10000);
	}
}
