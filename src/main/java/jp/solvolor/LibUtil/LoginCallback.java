package jp.solvolor.LibUtil;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * The UI host that the main activity hands to its helpers: the activity, its handler and toasts
 * (from AppContainer), the dialogs it shows, and the activity's lifecycle passed on to listeners
 * such as web views.
 */
public class LoginCallback extends AppContainer {

	public interface StringResolver {
		String resolve(int messageId, Object... args);
	}

	/**
	 * Told of the activity's lifecycle; every method does nothing unless overridden.
	 */
	public interface LifecycleListener {
		default void onStart() {}
		default void onRestart() {}
		default void onResume() {}
		default void onPause() {}
		default void onStop() {}
		default void onNewIntent() {}
		default void onDestroy() {}
	}

	public static class AppLifecycle {
		private final ArrayList<LifecycleListener> listeners = new ArrayList<>();

		public synchronized void add(LifecycleListener listener) {
			if (!listeners.contains(listener)) listeners.add(listener);
		}

		public synchronized void remove(LifecycleListener listener) {
			listeners.remove(listener);
		}

		// Listeners are called on a copy, so one may remove itself while it is called.
		private synchronized LifecycleListener[] snapshot() {
			return listeners.toArray(new LifecycleListener[0]);
		}

		public void onStart() { for (LifecycleListener l : snapshot()) l.onStart(); }
		public void onRestart() { for (LifecycleListener l : snapshot()) l.onRestart(); }
		public void onResume() { for (LifecycleListener l : snapshot()) l.onResume(); }
		public void onPause() { for (LifecycleListener l : snapshot()) l.onPause(); }
		public void onStop() { for (LifecycleListener l : snapshot()) l.onStop(); }
		public void onNewIntent() { for (LifecycleListener l : snapshot()) l.onNewIntent(); }
		public void onDestroy() { for (LifecycleListener l : snapshot()) l.onDestroy(); }
	}

	/**
	 * The dialogs shown through the host; a dialog leaves the list when it is dismissed.
	 */
	public static class Dialogs {
		private final ArrayList<Dialog> shown = new ArrayList<>();

		public synchronized void add(final Dialog dialog) {
			shown.add(dialog);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					synchronized (Dialogs.this) {
						shown.remove(dialog);
					}
				}
			});
		}

		public synchronized boolean isShowing() {
			for (Dialog d : shown) {
				if (d.isShowing()) return true;
			}
			return false;
		}

		public void dismissAll() {
			Dialog[] list;
			synchronized (this) {
				list = shown.toArray(new Dialog[0]);
				shown.clear();
			}
			for (Dialog d : list) {
				try {
					d.dismiss();
				} catch (Throwable ex) {
					log.error(ex);
				}
			}
		}
	}

	public final AppLifecycle appLifecycle = new AppLifecycle();
	public final Dialogs dialogs = new Dialogs();
	private Activity activity;
	public final StringResolver resolver;

	public LoginCallback(Activity activity, StringResolver resolver) {
		super(activity, true);
		this.activity = activity;
		this.resolver = resolver;
	}

	public Activity getActivity() {
		return activity;
	}

	public void showDialog(Dialog dialog) {
		if (activity == null || activity.isFinishing()) return;
		dialogs.add(dialog);
		dialog.show();
	}

	public void dispose() {
		dialogs.dismissAll();
		activity = null;
	}
}
