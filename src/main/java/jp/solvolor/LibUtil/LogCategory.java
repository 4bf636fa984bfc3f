package jp.solvolor.LibUtil;

import android.util.Log;

/**
 * Every message goes out under one shared log tag, with this category's tag as a prefix on the
 * text.
 */
public final class LogCategory {

	private static final String LOGTAG = "Solvolor";
	private static final String EXCEPTION_CATCHED = "Exception catched.";
	public static final boolean enabled = true;

	public String tag;

	public LogCategory(String tag) {
		this.tag = tag;
	}

	public String getCategory() {
		return tag;
	}

	private String format(String msg, Object[] args) {
		// With no arguments msg is used verbatim, so a % in it is safe; with arguments it must be
		// a valid format string.
		return tag + ": " + (args.length != 0 ? String.format(msg, args) : msg);
	}

	public final void d(String msg, Object... args) {
		Log.d(LOGTAG, format(msg, args));
	}

	public final void e(String msg, Object... args) {
		Log.e(LOGTAG, format(msg, args));
	}

	public final void i(String msg, Object... args) {
		Log.i(LOGTAG, format(msg, args));
	}

	public final void v(String msg, Object... args) {
		Log.v(LOGTAG, format(msg, args));
	}

	public final void w(String msg, Object... args) {
		Log.w(LOGTAG, format(msg, args));
	}

	public final void d(Throwable tr, String msg, Object... args) {
		Log.d(LOGTAG, format(msg, args), tr);
	}

	public final void e(Throwable tr, String msg, Object... args) {
		Log.e(LOGTAG, format(msg, args), tr);
	}

	public final void i(Throwable tr, String msg, Object... args) {
		Log.i(LOGTAG, format(msg, args), tr);
	}

	public final void v(Throwable tr, String msg, Object... args) {
		Log.v(LOGTAG, format(msg, args), tr);
	}

	public final void w(Throwable tr, String msg, Object... args) {
		Log.w(LOGTAG, format(msg, args), tr);
	}

	/**
	 * These overloads log the throwable and its stack trace with a fixed message.
	 */
	public final void d(Throwable e) {
		d(e, EXCEPTION_CATCHED);
	}

	public final void e(Throwable e) {
		e(e, EXCEPTION_CATCHED);
	}

	public final void i(Throwable e) {
		i(e, EXCEPTION_CATCHED);
	}

	public final void v(Throwable e) {
		v(e, EXCEPTION_CATCHED);
	}

	public final void w(Throwable e) {
		w(e, EXCEPTION_CATCHED);
	}
}
