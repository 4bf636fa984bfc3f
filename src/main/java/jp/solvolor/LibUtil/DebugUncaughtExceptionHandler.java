package jp.solvolor.LibUtil;

import android.content.Context;

/**
 * Replaces the process-wide default handler and passes any error the callback does not handle on
 * to the handler that was installed before the first call.
 */
public class DebugUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Callback callback;

	private static Thread.UncaughtExceptionHandler h_original;
	public static void set(Context context, Callback callback) {
		// Only the first call saves the previous default, so repeated calls never chain to one of
		// our own handlers and never loop.
		if (h_original == null) {
			h_original = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(new DebugUncaughtExceptionHandler(context, callback));
	}

	private final Context context;

	private DebugUncaughtExceptionHandler(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// A null callback or a false return leaves the error to the saved handler; with none saved
		// the error is dropped.
		if (callback==null || !callback.onError(context, ex)) {
			if (h_original!=null) {
				h_original.uncaughtException(thread, ex);
			}
		}
	}

	public interface Callback {
		// handled = return true;
		boolean onError(Context context, Throwable throwable);
	}
}
