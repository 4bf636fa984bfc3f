package jp.solvolor.Player;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The menu, opened from the live top's header, and what each of its buttons opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	ActCustomSchema act;

	void openMenu() throws Exception {
		act.findViewById(R.id.btn_menu).performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof V6FragmentMenu, 5000);
	}

	void backToLiveTop() throws Exception {
		act.openLiveTop(null, 0, 0);
		Device.runUntil(() -> act.getCurrentFragment() instanceof TopFragment && act.findViewById(R.id.btn_menu) != null, 5000);
	}

	@Test
	public void eachButtonOpensItsPage() throws Exception {
		Device.install(Device.TOKYO);
		ActivityController<ActCustomSchema> controller = Device.launch(StartTest.LAUNCHER);
		act = Device.startToLiveTop(controller);
		backToLiveTop();
		Map<Integer, Class<?>> pages = new LinkedHashMap<>();
		pages.put(R.id.btnLive, TopFragment.class);
		pages.put(R.id.btnTimefree, TimeshiftFragment.class);
		pages.put(R.id.btnStation, AreaPagerFragment.class);
		pages.put(R.id.btnLastStation, TimeTableFragment.class);
		pages.put(R.id.btnSearch, SearchFormFragment.class);
		pages.put(R.id.btnStationSelect, V6FragmentStationSelect.class);
		pages.put(R.id.btnMylist, V6FragmentMylist.class);
		pages.put(R.id.btnEvent, EventListFragment.class);
		pages.put(R.id.btnHome, TopFragment.class);
		pages.put(R.id.btnInformation, InformationFragment.class);
		pages.put(R.id.btnHowTo, HowToFragment.class);
		pages.put(R.id.btnBufferTime, BufferTimeFragment.class);
		pages.put(R.id.btnOffTimer, OffTimerFragment.class);
		pages.put(R.id.btnOther, OtherFragment.class);
		pages.put(R.id.btnFm, FmTunerFragment.class);
		for (Map.Entry<Integer, Class<?>> page : pages.entrySet()) {
			openMenu();
			View button = act.findViewById(page.getKey());
			button.performClick();
			Device.runUntil(() -> page.getValue().isInstance(act.getCurrentFragment()), 5000);
			backToLiveTop();
		}
		openMenu();
		act.findViewById(R.id.btnHelp).performClick();
		Intent browser = shadowOf(act).getNextStartedActivity();
		assertEquals("http://faq.player.example/", browser.getDataString());
		act.findViewById(R.id.btnAreaConfig).performClick();
		Dialog areaDialog = ShadowDialog.getLatestDialog();
		assertTrue(areaDialog.isShowing());
	}
}
