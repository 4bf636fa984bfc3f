/*
 * Per-fragment helper that holds the host ActCustomSchema through a weak reference and reaches the
 * activity's SolvolorManager, configuration, dialogs and toasts through it. The accessors that go
 * through the activity return null when it is gone rather than throwing, so fragments may call
 * them after detach.
 */
package jp.solvolor.Player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;

import app.obnotor.ObnoTorError;
import app.obnotor.RegionGroup;
import app.feed.PlayStatusReceiver;
import app.feed.SolvolorManager;
import app.meta.SolvolorMeta;
import jp.solvolor.LibUtil.Logger;

import java.lang.ref.WeakReference;
import java.util.Random;

public class FragmentDelegate {
	public Handler handler = App1.getMainHandler();
	public BaseFragment owner;
	/**
	 * Set by setActivity; weak so the delegate doesn't keep a finished activity alive, and null
	 * before attach or after detach.
	 */
	public WeakReference _activity;
	public Context appContext;
	/**
	 * Filled, with appContext, only by setActivity with a non-null activity, so the dip
	 * conversions need an attached fragment first.
	 */
	public DisplayMetrics displayMetrics;
	static final Random random = new Random();
	static final Logger log = new Logger("RkFE");

	public FragmentDelegate(BaseFragment owner) {
		this.owner = owner;
	}

	public ActCustomSchema getActivity() {
		if (_activity == null) return null;
		return (ActCustomSchema) _activity.get();
	}

	public float dipToPixelsFloat(final float dip) {
		return displayMetrics.density * dip;
	}

	public int dipToPixels(final float dip) {
		// Rounds to nearest: 10 dp at density 2.75 is 27.5 + 0.5 = 28.
		return (int) (displayMetrics.density * dip + 0.5f);
	}

	public LayoutInflater getLayoutInflater2() {
		if (getActivity() == null) return null;
		return getActivity().getLayoutInflater();
	}

	public SolvolorMeta getConfig() {
		if (getActivity() == null) return null;
		return getActivity().getSessionState();
	}

	public PlayStatusReceiver getPlayerState() {
		if (getController() == null) return null;
		return getController().getRecorder();
	}

	/**
	 * Initialization is ensured on every call; any failure, including a missing activity, is
	 * logged and turned into null.
	 */
	public SolvolorManager getController() {
		try {
			getActivity().ensureSolvolorInitialized();
			return getActivity().solvolorManager;

		} catch (Throwable e) {
			log.error(e);
			return null;
		}
	}

	public Random getRandom() {
		return random;
	}

	public RegionGroup.RegionList getSessionInfo() {
		if (getController() == null) return null;
		return getController().getDataStore().getRegionList();
	}

	public final String getMessage(int code) {
		if (getConfig() == null) return null;
		return getConfig().formatPath(code);
	}

	public boolean isActivityGone() {
		Activity activity = getActivity();
		return activity == null || activity.isFinishing() || activity.isDestroyed();
	}

	protected void detach() {
		owner = null;
	}

	/**
	 * Sets the login-changed error flag first, then posts the activity's area check to run later
	 * on the main handler.
	 */
	public void markLoggedIn() {
		if (getActivity() == null) return;
		// getController() may still be null when initialization fails.
		SolvolorManager controller = getController();
		if (controller == null) return;
		controller.getDataStore().setErrorWithFlag(ObnoTorError.LoginStateChanged, true);
		handler.post(getActivity().areaCheckRunnable);
	}

	public void setActivity(ActCustomSchema act) {
		if (act != null) {
			appContext = act.getApplicationContext();
			displayMetrics = act.getResources().getDisplayMetrics();
			_activity = new WeakReference(act);
		} else {
			// Only the reference is cleared; appContext and displayMetrics keep their last values.
			_activity = null;
		}
	}

	public void showDialog(Dialog dialog) {
		if (getActivity() == null) return;
		getActivity().showDialog(dialog);
	}

	public void sendStatus(boolean broadcast, String message) {
		if (getActivity() != null && getActivity().host != null) {
			getActivity().host.show_toast(broadcast, message);
		}
	}
}
