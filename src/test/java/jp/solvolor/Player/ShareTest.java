package jp.solvolor.Player;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.obnotor.ProgramTime;

import static jp.solvolor.Player.PlayerScreenTest.find;
import static jp.solvolor.Player.PlayerScreenTest.showsText;
import static jp.solvolor.Player.PlayerScreenTest.shownDialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing a live and a time-free moment from the player to each target the share dialog offers,
 * the link it makes opening the program at that moment, and the comment target kept between
 * players.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends StartedAtLiveTop {
	/** The "program│station│time text http://…/share/?sid=…&t=…" a share carries. */
	static final Pattern SHARED = Pattern.compile("\\A(.+│.+│.+) (http://solvolor\\.jp/share/\\?sid=SOLA&t=(\\d{14}))\\z");

	@Before
	public void leaveTheStartGuide() throws Exception {
		Device.leaveStartGuide(act);
	}

	/** Taps the share button and, in the share dialog, the target with this name. */
	void shareTo(String target) throws Exception {
		act.getCurrentFragment().getView().findViewById(R.id.btnShare).performClick();
		Device.run(500);
		Dialog dialog = shownDialogWith(ViewIds.btn_rewind_5sec);
		find(dialog.getWindow().getDecorView(), v -> v.getId() == ViewIds.cell_target && showsText(v, target)).get(0).performClick();
		Device.run(500);
	}

	Matcher copied() {
		ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
		Matcher m = SHARED.matcher(clipboard.getPrimaryClip().getItemAt(0).getText());
		assertTrue(m.matches());
		return m;
	}

	Intent started() {
		Intent last = null;
		for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null; ) last = i;
		return last;
	}

	/** Installs an app whose activity takes shared text, as the Facebook and X apps do. */
	void installShareTarget(String packageName, String activity) {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new android.content.pm.ActivityInfo();
		app.activityInfo.packageName = packageName;
		app.activityInfo.name = activity;
		shadowOf(act.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("text/plain").addCategory(Intent.CATEGORY_DEFAULT), app);
	}

	void shareBeaconSent(String sns, String timeType) throws Exception {
		Device.runUntil(() -> Device.server("/_stub/records").lines().anyMatch(l -> l.contains("\"/share.gif\"")
				&& l.contains("\"sns\": \"" + sns + "\"") && l.contains("\"time_type\": \"" + timeType + "\"")), 10000);
	}

	@Test
	public void aLiveMomentGoesToTheClipboardLineFacebookAndX() throws Exception {
		PlayerScreenTest.playFirstStation(act);
		long tapped = System.currentTimeMillis();
		shareTo("URLをコピー");
		assertTrue(ShadowToast.showedToast("クリップボードにコピーしました"));
		Matcher link = copied();
		long moment = ProgramTime.parseCompactDateTimeMillis(link.group(3));
		assertTrue(tapped - 1000 <= moment && moment <= tapped + 1000);
		shareBeaconSent("copy", "live");

		started();
		shareTo("LINE");
		String line = started().getDataString();
		assertTrue(line.startsWith("line://msg/text/"));
		Matcher lined = SHARED.matcher(Uri.decode(line.substring("line://msg/text/".length())));
		assertTrue(lined.matches());
		assertEquals(link.group(1), lined.group(1));
		shareBeaconSent("line", "live");

		// Facebook is shared through its app, when it is installed.
		shareTo("Facebook");
		assertTrue(ShadowToast.showedToast("Facebookアプリがインストールされていません"));
		installShareTarget("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler");
		shareTo("Facebook");
		Intent facebookShare = started();
		assertEquals(Intent.ACTION_SEND, facebookShare.getAction());
		assertTrue(SHARED.matcher(link.group(1) + " " + facebookShare.getStringExtra(Intent.EXTRA_TEXT)).matches());

		// X opens the comment page with the moment's text and link, counted against 140.
		shareTo("X");
		Device.runUntil(() -> act.getCurrentFragment() instanceof ShareFragment, 5000);
		View page = act.getCurrentFragment().getView();
		String text = ((TextView) page.findViewById(ViewIds.editShareText)).getText().toString();
		assertTrue(text, text.startsWith(link.group(1) + " http://solvolor.jp/share/?sid=SOLA&t="));
		assertTrue(((TextView) page.findViewById(ViewIds.txtCount)).getText().toString().startsWith("残り"));
		assertEquals("Xに投稿しますか？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Posted without the X app, it says so; with it, the text goes to the X app. The page closes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(500);
		assertTrue(ShadowToast.showedToast("Xアプリがインストールされていません"));
		assertFalse(act.getCurrentFragment() instanceof ShareFragment);
		installShareTarget("com.twitter.android", "com.twitter.composer.ComposerActivity");
		shareTo("X");
		Device.runUntil(() -> act.getCurrentFragment() instanceof ShareFragment, 5000);
		String composed = ((TextView) act.getCurrentFragment().getView().findViewById(ViewIds.editShareText)).getText().toString();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(500);
		Intent tweet = started();
		assertEquals("com.twitter.android", tweet.getComponent().getPackageName());
		assertEquals(composed, tweet.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(act.getCurrentFragment() instanceof ShareFragment);
	}

	@Test
	public void aTimeFreeMomentsLinkOpensTheProgramAtThatMoment() throws Exception {
		String moment = DeepLinkTest.yesterday() + "100000";
		Device.open(controller, "https://player.example/share?sid=SOLA&t=" + moment);
		ProgramPlayerFragment player = (ProgramPlayerFragment) act.getCurrentFragment();
		Device.runUntil(() -> player.showing_program != null, 10000);
		for (Dialog d; (d = ShadowAlertDialog.getLatestDialog()) != null && d.isShowing(); ) d.dismiss();
		shareTo("URLをコピー");
		Matcher link = copied();
		assertEquals(moment, link.group(3));
		shareBeaconSent("copy", "timefree");

		act.openLiveTop(null, 0, 0);
		Device.runUntil(() -> act.getCurrentFragment() instanceof TopFragment, 5000);
		Device.open(controller, link.group(2));
		Device.runUntil(() -> act.getCurrentFragment() instanceof ProgramPlayerFragment, 5000);
		assertFalse(act.getCurrentFragment().getArguments().getBoolean("is_live"));
		assertEquals(ProgramTime.parseCompactDateTimeMillis(moment), act.getCurrentFragment().getArguments().getLong("target_time"));
	}

	@Test
	public void theCommentTargetIsKeptForTheNextPlayerAndXAsksForLogin() throws Exception {
		ProgramPlayerFragment player = PlayerScreenTest.playFirstStation(act);
		player.getView().findViewById(R.id.btnFacebook).performClick();
		assertTrue(ShadowToast.showedToast("コメント先:Facebook"));
		assertFalse(player.getView().findViewById(R.id.btnFacebook).isEnabled());

		act.openLiveTop(null, 0, 0);
		ProgramPlayerFragment next = PlayerScreenTest.playFirstStation(act);
		assertFalse(next.getView().findViewById(R.id.btnFacebook).isEnabled());
		assertTrue(next.getView().findViewById(R.id.btnTwitter).isEnabled());
		// X needs a member login first.
		next.getView().findViewById(R.id.btnTwitter).performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof LoginFragment, 5000);
	}
}
