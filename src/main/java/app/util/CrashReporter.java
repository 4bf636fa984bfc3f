/*
 * Installs a default uncaught-exception handler that offers each crash to a callback first and, if
 * the callback is null or returns false, passes it to the handler saved at install.
 */
package app.util;

import android.content.Context;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

	private final CrashHandler callback;

	private static Thread.UncaughtExceptionHandler h_original;
	public static void install(Context context, CrashHandler callback) {
		// Only a non-null prior handler is saved; once set, later installs keep it.
		if (h_original == null) {
			h_original = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(context, callback));
	}

	private final Context context;

	private CrashReporter(Context context, CrashHandler callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (callback==null || !callback.handle(context, ex)) {
			if (h_original!=null) {
				h_original.uncaughtException(thread, ex);
			}
		}
	}

	public interface CrashHandler {
		// handled = return true;
		boolean handle(Context context, Throwable throwable);
	}
}
