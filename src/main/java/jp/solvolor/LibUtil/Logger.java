/*
 * Sends messages to the Android log at five levels through single-letter methods that all build
 * their text with format. Overloads taking a Throwable pass it on so the stack trace is logged,
 * and the Throwable-only ones use a fixed message. The word-named methods add nothing of their own
 * and forward to a single-letter method, with log mapped to info, trace to verbose and exception
 * to error.
 */
package jp.solvolor.LibUtil;

import android.util.Log;

/**
 * Every message goes out under one shared log tag, with this category's tag as a prefix on the
 * text. The newer code names the levels info/debug/warn/error/verbose/trace/log/exception.
 */
public final class Logger {

	private static final String LOGTAG = "Solvolor";
	private static final String EXCEPTION_CATCHED = "Exception catched.";
	public static final boolean enabled = true;

	/**
	 * Public and mutable: a new value changes the prefix of every later message and what both
	 * getters return.
	 */
	public String tag;

	public Logger(String tag) {
		this.tag = tag;
	}

	public String getCategory() {
		return tag;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * With no args the message is kept as-is, so a stray % in it does not reach String.format;
	 * otherwise String.format applies, e.g. tag "Net", msg "code %d", args [404] gives "Net: code
	 * 404".
	 */
	private String format(String msg, Object[] args) {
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
	 * Passing no args means format keeps the fixed message unformatted.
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

	public final void info(String msg, Object... args) { i(msg, args); }

	public final void log(String msg, Object... args) { i(msg, args); }

	public final void debug(String msg, Object... args) { d(msg, args); }

	public final void debugFormat(String msg, Object... args) { d(msg, args); }

	public final void warn(String msg, Object... args) { w(msg, args); }

	public final void error(String msg, Object... args) { e(msg, args); }

	public final void verbose(String msg, Object... args) { v(msg, args); }

	public final void trace(String msg, Object... args) { v(msg, args); }

	public final void info(Throwable tr, String msg, Object... args) { i(tr, msg, args); }

	public final void debug(Throwable tr, String msg, Object... args) { d(tr, msg, args); }

	public final void warn(Throwable tr, String msg, Object... args) { w(tr, msg, args); }

	public final void error(Throwable tr, String msg, Object... args) { e(tr, msg, args); }

	/**
	 * exception is an alias of error; both log at the error level.
	 */
	public final void exception(Throwable tr, String msg, Object... args) { e(tr, msg, args); }

	public final void warn(Throwable tr) { w(tr); }

	public final void error(Throwable tr) { e(tr); }

	public final void exception(Throwable tr) { e(tr); }

	public final void trace(Throwable tr) { v(tr); }
}
