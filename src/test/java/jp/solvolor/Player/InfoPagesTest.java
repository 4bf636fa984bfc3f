package jp.solvolor.Player;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static jp.solvolor.Player.PlayerScreenTest.find;
import static jp.solvolor.Player.PlayerScreenTest.showsText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The menu's information pages with their new-item badge, the events list, the how-to pages, the
 * first-run start guide, and the other pages (app info, privacy policy, guidelines), each from
 * the live top.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest extends StartedAtLiveTop {
	View menuButton(int id) throws Exception {
		if (!(act.getCurrentFragment() instanceof TopFragment)) {
			act.openLiveTop(null, 0, 0);
			shown(TopFragment.class);
		}
		act.findViewById(R.id.btn_menu).performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof V6FragmentMenu, 5000);
		Device.run(500);
		return act.getCurrentFragment().getView().findViewById(id);
	}

	<T extends BaseFragment> T open(View button, Class<T> page) throws Exception {
		button.performClick();
		return shown(page);
	}

	/** The current page, once it is of this class and its view is on screen. */
	<T extends BaseFragment> T shown(Class<T> page) throws Exception {
		Device.runUntil(() -> page.isInstance(act.getCurrentFragment()) && Device.isShown(act.getCurrentFragment().getView()), 10000);
		Device.run(500);
		return page.cast(act.getCurrentFragment());
	}

	/** Back to the how-to page's button of this id. */
	View howTo(int id) throws Exception {
		if (!(act.getCurrentFragment() instanceof HowToFragment)) act.onBackPressed();
		return shown(HowToFragment.class).getView().findViewById(id);
	}

	/** The page the app handed to the browser last, or null. */
	String browsed() {
		Intent last = null;
		for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null; ) last = i;
		return last == null ? null : last.getDataString();
	}

	@Test
	public void theBadgeMarksInformationNewerThanLastShownAndANoticeOpensFromTheList() throws Exception {
		Device.leaveStartGuide(act);
		Device.runUntil(() -> act.solvolorManager.getChannel(303).getDetail() != null, 10000);
		View badge = menuButton(R.id.ivInformationBadge);
		Device.runUntil(() -> badge.getVisibility() == View.VISIBLE, 5000);

		InformationFragment info = open(act.findViewById(R.id.btnInformation), InformationFragment.class);
		ListView list = info.getView().findViewById(R.id.information_list);
		Device.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 5000);
		assertTrue(showsText(list, "年末年始のメンテナンスについて"));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Device.runUntil(() -> act.getCurrentFragment() instanceof NoticeFragment, 5000);
		Device.run(500);
		assertEquals("ソラFM 冬の特別番組のご案内", ((TextView) act.getCurrentFragment().getView().findViewById(R.id.TitleText)).getText().toString());

		// The newest item was shown: no badge until a newer one comes.
		long shown = act.solvolorManager.getCache().getLong("last_information_shown", 0);
		View seen = menuButton(R.id.ivInformationBadge);
		Device.run(1000);
		assertEquals(View.GONE, seen.getVisibility());
		act.solvolorManager.getCache().edit().putLong("last_information_shown", shown - 1).commit();
		View newer = menuButton(R.id.ivInformationBadge);
		Device.runUntil(() -> newer.getVisibility() == View.VISIBLE, 5000);
	}

	@Test
	public void anEventOfTheAreaOpensItsPage() throws Exception {
		Device.leaveStartGuide(act);
		EventListFragment events = open(menuButton(R.id.btnEvent), EventListFragment.class);
		ListView list = events.getView().findViewById(R.id.EventList_ListView);
		Device.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000);
		browsed();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("http://www.sola-fm.example/event/winter-live/", browsed());
	}

	@Test
	public void theHowToPagesOpenFromTheirButtonsAndTheDownloadedGuide() throws Exception {
		Device.leaveStartGuide(act);
		open(menuButton(R.id.btnHowTo), HowToFragment.class);
		open(howTo(R.id.HowTo_StartupTutorial), V6FragmentStartGuide.class);
		open(howTo(R.id.HowTo_LiveInfo), ImageInfoFragment.class);
		ImageLinkFragment timeFree = open(howTo(R.id.HowTo_Share), ImageLinkFragment.class);
		browsed();
		timeFree.getView().findViewById(R.id.btnDetail).performClick();
		assertEquals("http://player-site.example/rg/restriction/", browsed());
		howTo(R.id.HowTo_PremiumPlus).performClick();
		assertEquals("http://player.example/rg/premium/", browsed());

		// The guide downloaded from the config's URL: its index, then one topic's pages.
		InfoDetailFragment index = open(howTo(R.id.HowTo_OpenEventPage), InfoDetailFragment.class);
		View topic = find(index.getView(), v -> v instanceof TextView && "タイムフリーで聴く".contentEquals(((TextView) v).getText())).get(0);
		while (!topic.hasOnClickListeners()) topic = (View) topic.getParent();
		V6FragmentHowtoImages images = open(topic, V6FragmentHowtoImages.class);
		assertEquals(3, ((ViewPager) images.getView().findViewById(ViewIds.pager)).getAdapter().getCount());
	}

	@Test
	public void theFirstRunGuideStepsToItsLastPageAndStartsOnce() throws Exception {
		Device.runUntil(() -> act.getCurrentFragment() instanceof V6FragmentStartGuide, 5000);
		V6FragmentStartGuide guide = (V6FragmentStartGuide) act.getCurrentFragment();
		assertEquals(6, guide.pager.getAdapter().getCount());
		assertTrue(find(guide.getView(), v -> v.getId() == R.id.guideStartButton && v.isShown()).isEmpty());
		guide.pager.setCurrentItem(5);
		Device.run(500);
		find(guide.getView(), v -> v.getId() == R.id.guideStartButton && v.isShown()).get(0).performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof TopFragment, 5000);
		assertTrue(act.solvolorManager.getCache().getBoolean("start_guide_finish", false));
		controller.pause().resume();
		Device.run(1000);
		assertTrue(act.getCurrentFragment() instanceof TopFragment);
	}

	@Test
	public void appInfoShowsTheVersionAndLicencesAndThePolicyPagesOpenInTheApp() throws Exception {
		Device.leaveStartGuide(act);
		OtherFragment other = open(menuButton(R.id.btnOther), OtherFragment.class);
		AppInfoFragment appInfo = open(other.getView().findViewById(ViewIds.appInfo), AppInfoFragment.class);
		assertEquals("バージョン 6.4.0fm25", ((TextView) appInfo.getView().findViewById(ViewIds.buildDateText)).getText().toString());
		Device.runUntil(() -> ((TextView) appInfo.getView().findViewById(ViewIds.versionText)).getText().toString()
				.contains("オープンソースソフトウェア"), 10000);
		act.onBackPressed();
		WebFragment privacy = open(shown(OtherFragment.class).getView().findViewById(ViewIds.privacyPolicy), WebFragment.class);
		assertEquals("https://player.example/rg/app/sp_pp.html",
				shadowOf((WebView) privacy.getView().findViewById(ViewIds.web_view)).getLastLoadedUrl());
		act.onBackPressed();
		WebFragment guidelines = open(shown(OtherFragment.class).getView().findViewById(ViewIds.guidelines), WebFragment.class);
		assertEquals("https://player.example/rg/app/sp_guidelines.html",
				shadowOf((WebView) guidelines.getView().findViewById(ViewIds.web_view)).getLastLoadedUrl());
		assertNull(browsed());
	}
}
