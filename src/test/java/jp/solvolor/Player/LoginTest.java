package jp.solvolor.Player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.feed.LoginSession;

import static jp.solvolor.Player.PlayerScreenTest.shownDialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Member login from the menu (refused with a wrong password), the unpaid warning and its
 * suppression per member, logout, and the session refreshed when the app starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StartedAtLiveTop {
	@Before
	public void leaveTheStartGuide() throws Exception {
		Device.leaveStartGuide(act);
	}

	LoginSession login() {
		return act.solvolorManager.getLoginState();
	}

	/** The menu's login button, which reads logout while logged in. */
	void tapMenuLogin() throws Exception {
		act.findViewById(R.id.btn_menu).performClick();
		Device.runUntil(() -> act.getCurrentFragment() instanceof V6FragmentMenu, 5000);
		Device.run(500);
		act.getCurrentFragment().getView().findViewById(R.id.btnLogin).performClick();
		Device.run(500);
	}

	void enter(String mail, String password) throws Exception {
		if (!(act.getCurrentFragment() instanceof LoginFragment)) {
			tapMenuLogin();
			Device.runUntil(() -> act.getCurrentFragment() instanceof LoginFragment, 5000);
		}
		((EditText) act.getCurrentFragment().getView().findViewById(ViewIds.etMailAddress)).setText(mail);
		((EditText) act.getCurrentFragment().getView().findViewById(ViewIds.etPassword)).setText(password);
		act.getCurrentFragment().getView().findViewById(ViewIds.btnLogin).performClick();
	}

	static AlertDialog shownAlert(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
		}
		return null;
	}

	/** Agrees to the login-OK dialog; the changed login runs the area check again to the live top. */
	void agreeLoginOk() throws Exception {
		Device.runUntil(() -> shownDialogWith(ViewIds.buttonAgree) != null, 10000);
		shownDialogWith(ViewIds.buttonAgree).findViewById(ViewIds.buttonAgree).performClick();
		Device.runUntil(() -> login().hasSessionId(), 5000);
		Device.runUntil(() -> act.getCurrentFragment() instanceof TopFragment, 30000);
	}

	@Test
	public void aWrongPasswordIsRefusedAndTheRightOneLogsInAndRunsTheAreaCheckAgain() throws Exception {
		enter("listener@example.jp", "wrong");
		Device.runUntil(() -> shownAlert("ログイン失敗") != null, 10000);
		AlertDialog refused = shownAlert("ログイン失敗");
		assertEquals("メールアドレスまたはパスワードが正しくありません", shadowOf(refused).getMessage().toString());
		refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(login().hasSessionId());

		enter("listener@example.jp", "secret");
		agreeLoginOk();
		assertTrue(ShadowToast.showedToast("ログイン状態が変わりました"));
		assertEquals("listener@example.jp", login().email);
	}

	@Test
	public void theUnpaidWarningShowsUntilAMemberSuppressesItAndLogoutClearsTheSession() throws Exception {
		Device.server("/_stub/control?unpaid=1");
		enter("unpaid@example.jp", "secret");
		Device.runUntil(() -> shownDialogWith(ViewIds.textMessage) != null, 10000);
		Dialog unpaid = shownDialogWith(ViewIds.textMessage);
		assertEquals("お支払いが確認できていません。", ((TextView) unpaid.findViewById(ViewIds.textMessage)).getText().toString());
		((CheckBox) unpaid.findViewById(ViewIds.checkDontShowAgain)).setChecked(true);
		((AlertDialog) unpaid).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		agreeLoginOk();

		// Logout asks first, then ends the session at the server and runs the area check again.
		tapMenuLogin();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.runUntil(() -> !login().hasSessionId(), 10000);
		Device.runUntil(() -> act.getCurrentFragment() instanceof TopFragment, 30000);
		assertEquals(2, act.solvolorManager.getCache().getInt("login_login_type", 0));

		// The same member is not warned again; another one is.
		enter("unpaid@example.jp", "secret");
		Device.runUntil(() -> shownDialogWith(ViewIds.buttonAgree) != null, 10000);
		assertNull(shownDialogWith(ViewIds.textMessage));
		shownDialogWith(ViewIds.buttonAgree).dismiss();
		enter("other@example.jp", "secret");
		Device.runUntil(() -> shownDialogWith(ViewIds.textMessage) != null, 10000);
	}

	@Test
	public void theNextStartRefreshesTheSessionAndOneTheServerNoLongerKnowsIsDropped() throws Exception {
		enter("listener@example.jp", "secret");
		agreeLoginOk();
		String session = login().getSessionId();
		long before = System.currentTimeMillis();

		restart();
		assertEquals(session, login().getSessionId());
		assertTrue(act.solvolorManager.getCache().getLong("login_session_last_update", 0) >= before);

		// The server forgets its sessions: the next start goes on logged out, to the live top.
		Device.server("/_stub/reset");
		Device.server("/_stub/control?update=none");
		restart();
		assertFalse(login().hasSessionId());
		assertFalse(act.isFinishing());
	}

	/** The app's process ends and the launcher starts it again, to the live top. */
	void restart() throws Exception {
		controller.pause().stop().destroy();
		App1.session = null;
		controller = Device.launch(StartTest.LAUNCHER);
		act = controller.get();
		Device.runUntil(() -> Device.liveTop(act) != null, 30000);
	}
}
