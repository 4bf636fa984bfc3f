/*
 * Gives a fragment one place to reach its hosting activity. setActivity stores the application
 * context, the display metrics and a weak reference to the activity. Most other methods read
 * through that reference to show dialogs, reach metadata and the manager, look up strings, show
 * toasts and inflate layouts. setActivity must first be called with a non-null activity, or act()
 * and the pixel conversions have nothing to read. isActivityFinishing and getSolvolor answer true
 * or null when the activity is gone; the other activity accessors dereference it directly.
 */
package jp.solvolor.Player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;

import java.lang.ref.WeakReference;
import java.util.Random;

import jp.solvolor.LibBase.ObnoTorError;
import jp.solvolor.LibBase.SolvolorRegion;
import jp.solvolor.LibClient.PlayStatusReceiver;
import jp.solvolor.LibClient.SolvolorManager;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.Player.common.SolvolorMeta1;

/**
 * Fragment からアクティビティ側の機能へのアクセスをまとめて行う
 */
public class SolvolorFragmentEnv {

	static final LogCategory log;
	static {
		log = new LogCategory("RkFE");
	}

	/**
	 * Held weakly so this object does not keep a destroyed activity alive; it is null after
	 * setActivity(null).
	 */
	public WeakReference<ActCustomSchema> refAct;

	public Context appContext;
	public DisplayMetrics metrics;
	final Handler handler = App1.getHandler();
	final SolvolorFragmentBase parent;

	public SolvolorFragmentEnv(SolvolorFragmentBase parent) {
		this.parent = parent;
	}

	public SolvolorFragmentBase getFragment() {
		return parent;
	}

	public void setActivity(ActCustomSchema act) {
		if (act != null) {
			appContext = act.getApplicationContext();
			metrics = act.getResources().getDisplayMetrics();
			// Passing null clears only the reference; appContext and metrics keep their last
			// values.
			refAct = new WeakReference<>(act);
		} else {
			refAct = null;
		}
	}

	public ActCustomSchema act() {
		return refAct.get();
	}
	public void show_dialog(Dialog dlg) {
		act().show_dialog(dlg);
	}
	/**
	 * Reports true when no activity was set, when it has been collected, when it is finishing, or
	 * when it is already destroyed.
	 */
	public boolean isActivityFinishing() {
		Activity a = refAct == null ? null : refAct.get();
		if (a == null)
			return true;
		if (a.isFinishing() ) return true;
		return a.isDestroyed();
	}

	public SolvolorMeta1 getMeta() {
		return act().getMeta();
	}

	public SolvolorManager getSolvolor() {
		try {
			// Any failure in reaching the manager, such as a null activity reference, is logged
			// and turned into null.
			return act().solvolor;
		} catch (Throwable t) {
			log.e(t);
		}
		return null;
	}

	public PlayStatusReceiver getPlayStatus() {
		return act().solvolor.getPlayStatus();
	}

	public SolvolorRegion.List getRegionList() {
		return getSolvolor().getObnoTorResult().getRegionList();
	}

	public LayoutInflater getLayoutInflater() {
		return act().getLayoutInflater();
	}

	static final Random random = new Random();
	public Random getRandom() {
		return random;
	}

    public final String getString(int resid) {
		return getMeta().getText(resid);
	}
	public final String getString(int resid, Object... args) {
		return getMeta().getText(resid, args);
	}
	public void show_toast(boolean direct_or_queue, String text) {
		act().env.show_toast(direct_or_queue, text);
	}
	public float dp2px(float f) {
		return metrics.density * f;
	}
	public int dp2px_int(float f) {
		// Rounds to the nearest pixel: at density 2.625, 15dp gives 39.375 + 0.5 = 39.875, which
		// truncates to 39.
		return (int)(metrics.density * f + 0.5f);
	}

	/**
	 * Marks the current result as failed with a login-state-changed error, then posts the
	 * activity's area-check procedure to the shared handler so it runs later rather than inside
	 * this call. Does nothing when the manager cannot be reached.
	 */
	public void restartAreaCheck() {
		if (getSolvolor() == null) return;
		getSolvolor().getObnoTorResult().setState_Error(ObnoTorError.LoginStateChanged, true);
		handler.post(act().proc_openAreaCheck);
	}
}
