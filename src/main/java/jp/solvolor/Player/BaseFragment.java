/*
 * Base for the app's fragments: it logs each lifecycle callback under the subclass's simple name,
 * keeps a FragmentDelegate that holds the host activity, and carries extra saved state across
 * recreation. Between onStart and onStop it registers a listener with the activity's controller.
 * Each event that listener reports, plus a code 1 sent on every resume, goes through
 * notifyControllerState. That method either lets the controller take a network error and schedules
 * a delayed activity state check, or shows the unpaid-account dialog. It also gives subclasses
 * keyboard, view-detach, queued-animation and antenna-warning helpers.
 */
package jp.solvolor.Player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.obnotor.FmApi;
import app.feed.LoginSession;
import app.feed.StatusCodeNames;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.Preferences;

public abstract class BaseFragment extends Fragment {
	/**
	 * The tag is replaced with the subclass's simple name in onAttach and onCreate, so log lines
	 * name the concrete fragment.
	 */
	final Logger log = new Logger("RRFrag");
	/**
	 * Created with the fragment and kept for its whole life; onAttach hands it the activity,
	 * onDetach clears that, and onDestroy drops its reference back to this fragment.
	 */
	public FragmentDelegate delegate = new FragmentDelegate(this);
	public boolean viewCreated = false;
	/**
	 * Copy of the incoming saved state without the view hierarchy entry, held until the next
	 * onSaveInstanceState merges it back.
	 */
	Bundle savedState;
	/**
	 * Starts true and turns false at the first onDestroyView, so a rebuilt view sees false.
	 */
	public boolean firstInitialize = true;

	/**
	 * Animation resource queued by setNextAnim; -1 means nothing queued, and onCreateAnimation
	 * consumes it once.
	 */
	int pendingAnimation = -1;

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		log.info("onActivityCreated state=%s", describeBundle(savedInstanceState));
		super.onActivityCreated(savedInstanceState);
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		log.info("onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onAttach(Activity activity) {
		log.tag = getClass().getSimpleName();
		log.info("onAttach");
		super.onAttach(activity);
		// The cast requires the host activity to be an ActCustomSchema; any other host throws
		// ClassCastException here.
		delegate.setActivity((ActCustomSchema) activity);
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		log.info("onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override public boolean onContextItemSelected(MenuItem item) {
		log.info("onContextItemSelected");
		return super.onContextItemSelected(item);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		log.tag = getClass().getSimpleName();
		log.info("onCreate state=%s", describeBundle(savedInstanceState));
		super.onCreate(savedInstanceState);

		// Cloning leaves the caller's bundle untouched, and dropping the view state key keeps a
		// stale copy of it from being carried forward by the merge in onSaveInstanceState.
		if (savedInstanceState != null) {
			savedState = (Bundle) savedInstanceState.clone();
			savedState.remove("android:view_state");
		}
	}

	@Override public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		log.info("onCreateAnimation transit=%s,enter=%s,nextAnim=%s", transit, enter, nextAnim);

		// fall back to the queued animation when none is given.
		if (nextAnim == 0) {
			// Example: after setNextAnim(R), a transition with nextAnim 0 loads R and resets the
			// queue to -1, while a transition that names its own animation leaves R waiting.
			if (pendingAnimation != -1) {
				log.info("supply next Anim: %s", pendingAnimation);
				nextAnim = pendingAnimation;
				pendingAnimation = -1;
			}
		}
		Animation anim = null;

		if (nextAnim != 0) {
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
		}
		// Falls back to the framework default when nothing was loaded, including when nextAnim is
		// still 0.
		if (anim == null) anim = super.onCreateAnimation(transit, enter, nextAnim);
		return anim;
	}

	@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		log.info("onCreateContextMenu");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		log.info("onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override public void onDestroy() {
		log.info("onDestroy");
		// onStop has already removed this listener from the controller, so the fragment stops
		// referencing it once destroyed.
		controllerListener = null;
		super.onDestroy();
		delegate.detach();
	}

	@Override public void onDestroyOptionsMenu() {
		log.info("onDestroyOptionsMenu");
		super.onDestroyOptionsMenu();
	}

	@Override public void onDestroyView() {
		log.info("onDestroyView");
		firstInitialize = false;
		viewCreated = false;
		super.onDestroyView();
	}

	@Override public void onDetach() {
		log.info("onDetach");
		super.onDetach();
		// Only the activity reference is cleared; the delegate's appContext and displayMetrics
		// keep their last values.
		delegate.setActivity(null);
	}

	@Override public void onHiddenChanged(boolean hidden) {
		log.info("onHiddenChanged");
		super.onHiddenChanged(hidden);
	}

	@Override public void onLowMemory() {
		log.info("onLowMemory");
		super.onLowMemory();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		log.info("onOptionsItemSelected");
		return super.onOptionsItemSelected(item);
	}

	@Override public void onOptionsMenuClosed(Menu menu) {
		log.info("onOptionsMenuClosed");
		super.onOptionsMenuClosed(menu);
	}

	@Override public void onPause() {
		log.info("onPause");
		super.onPause();
	}

	@Override public void onPrepareOptionsMenu(Menu menu) {
		log.info("onPrepareOptionsMenu");
		super.onPrepareOptionsMenu(menu);
	}

	@Override public void onResume() {
		log.info("onResume");
		super.onResume();
		// Code 1 is sent on every resume so controller state is checked even when no event arrived
		// while stopped; with code 1 the unpaid check may also run.
		notifyControllerState(1);
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		log.info("onSaveInstanceState");
		super.onSaveInstanceState(outState);

		// The copy kept from onCreate is merged only once; after that savedState is null and later
		// saves carry only what the framework and subclasses put.
		if (savedState != null) {
			outState.putAll(savedState);
			savedState = null;
		}
		// Guarantees outState holds at least one entry of its own.
		outState.putInt("___dummy", 1);
	}

	@Override public void onStart() {
		log.info("onControllerStart");
		super.onStart();
		// The listener is attached only while started; if getController returns null here or in
		// onStop, that step is skipped.
		if (delegate.getController() != null)
			delegate.getController().addListener(controllerListener);
	}

	@Override public void onStop() {
		log.info("oncontrollerEnd");
		super.onStop();
		if (delegate.getController() != null)
			delegate.getController().removeListener(controllerListener);
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		log.info("onViewCreated state=%s", describeBundle(savedInstanceState));
		viewCreated = true;
		super.onViewCreated(view, savedInstanceState);
	}

	@Override public void onViewStateRestored(Bundle savedInstanceState) {
		log.info("onViewStateRestored state=%s,is_first_initialize=%s",
			describeBundle(savedInstanceState),
			firstInitialize
		);
		super.onViewStateRestored(savedInstanceState);
	}

	private StatusCodeNames controllerListener = new StatusCodeNames() {
		@Override public void onEvent(int param) {
			notifyControllerState(param);
		}
	};

	/**
	 * Returns true only when the controller took a network error; every other path returns false,
	 * including when the unpaid dialog is shown.
	 */
	boolean notifyControllerState(int param) {
		// AreaCheckFragment instances skip the network error branch entirely.
		boolean acceptErroneousState = this instanceof AreaCheckFragment;

		if (!acceptErroneousState && delegate.getController() != null &&
			delegate.getController().handleNetworkError(toString(), param)) {
			// the controller took the error; let the activity check its state later
			delegate.handler.post(new Runnable() {
				@Override public void run() {
					// The runnable runs later on the main handler, so the fragment may have paused
					// or lost its activity by then; both are checked again.
					if (!isResumed()) return;
					if (delegate.getActivity() == null)
						return;
					delegate.getActivity().dispatchPage("checkAbnormalState(delayed)");
				}
			});
			return true;
		}

		// The controller may be null here even when the first branch was skipped, so it is
		// checked before use.
		if ((param == 1 || param == 503) && delegate.getController() != null &&
			delegate.getController().consumeFlag()) {
			// No dialog when the activity is gone or is already showing one.
			if (delegate.getActivity() == null || delegate.getActivity().isDialogShowing()) {
				return false;
			}

			LoginSession state = delegate.getController().getLoginState();
			// createUnpaidDialog decides for itself whether anything appears; the completion
			// callback here does nothing.
			DialogFactory.createUnpaidDialog(delegate.getActivity(), state.email, state.accountData, new DialogFactory.CompletionListener() {
				@Override public void onComplete() {}
			});
		}
		return false;
	}

	/**
	 * Logs only whether a bundle exists, never its contents: null for none, a fixed marker
	 * otherwise.
	 */
	String describeBundle(Bundle bundle) {
		if (bundle == null) return null;
		return "(Bundle)";
	}

	void logEvent(String eventText) {}

	public boolean isAbnormalStateIgnored() {
		return false;
	}

	/**
	 * Uses delegate.appContext, which exists only after onAttach has passed an activity to the
	 * delegate.
	 */
	public void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) delegate.appContext.getSystemService(
			Context.INPUT_METHOD_SERVICE
		);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public void showKeyboard(EditText editText) {
		// Focus is requested first so the soft input has a focused view to attach to.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) delegate.appContext.getSystemService(
			Context.INPUT_METHOD_SERVICE
		);
		imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
	}

	@Override public String toString() {
		return this.getClass().getSimpleName();
	}

	/**
	 * A null view or one without a parent is left alone; any failure, such as a parent that is not
	 * a ViewGroup, is printed and swallowed.
	 */
	public void detachView(View view) {
		if (view == null) return;
		try {
			ViewParent parent = view.getParent();
			if (parent == null) return;
			((ViewGroup) parent).removeView(view);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Queues an animation for the next transition that supplies none; a later call replaces an
	 * unconsumed earlier one.
	 */
	public void setNextAnim(int id) {
		pendingAnimation = id;
	}

	/**
	 * Shows the warning only when FmApi reports this device kind, no wired headphones, wired
	 * headset or USB headset output is connected, the host is an ActCustomSchema, and the stored
	 * flag is still true.
	 */
	void showAntennaDialog() {
		if (!FmApi.isHumanAntennaDevice(
			getContext())
		) return;

		AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

		for (AudioDeviceInfo device : devices) {
			if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
				device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
				device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
				return;
			}
		}

		FragmentActivity ka = getActivity();
		if (!(ka instanceof ActCustomSchema)) return;
		ActCustomSchema activity = (ActCustomSchema)ka;

		Preferences cache = activity.solvolorManager.getCache();
		if (!cache.getBoolean("KEY_SHOW_HUMAN_ANTENNA_DIALOG", true))
			return;

		View view = getActivity().getLayoutInflater().inflate(LayoutIds.dialogHumanAntenna, null, false);
		final CheckBox cb = view.findViewById(ViewIds.checkDontShowAgain);
		final Button okButton = view.findViewById(ViewIds.buttonConfirm);
		final Dialog dialog = new AlertDialog.Builder(
			getActivity())
			.setView(view)
			.setCancelable(false)
			.create();
		activity.showDialog(dialog);

		// Stores the inverse of the checkbox: ticking it writes false, which stops the dialog on
		// later calls; leaving it unticked keeps it true.
		okButton.setOnClickListener(v -> {
			cache
				.edit()
				.putBoolean(
					"KEY_SHOW_HUMAN_ANTENNA_DIALOG",
					!cb.isChecked()
				)
				.commit();
			dialog.dismiss();
		});
	}
}
