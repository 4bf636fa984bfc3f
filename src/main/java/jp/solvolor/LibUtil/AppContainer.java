package jp.solvolor.LibUtil;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * The context and handler that the app's helpers run with.
 */
public class AppContainer {
	public static final Logger log = new Logger("HelperEnv");
	/**
	 * Both references are weak so this helper never keeps an activity alive; context() falls back
	 * to the application context.
	 */
	public final WeakReference<Context> refContext;
	public final WeakReference<Context> refAppContext;
	public final Handler handler;
	public final float density;

	public AppContainer(Context context) {
		this(context, false);
	}

	/**
	 * With mainLooper the handler posts to the main thread, so a thread without a looper (a
	 * worker) can build one.
	 */
	public AppContainer(Context context, boolean mainLooper) {
		this.refAppContext = new WeakReference<Context>(context.getApplicationContext());
		this.refContext = new WeakReference<Context>(context);
		// A Handler built with no looper binds to the calling thread's looper, so without
		// mainLooper this constructor must run on a thread that has one, normally the main thread.
		handler = mainLooper ? new Handler(Looper.getMainLooper()) : new Handler();
		// Density is read once here; dp2px_int rounds, so 10 dp at density 1.5 gives (int)(15 +
		// 0.5) = 15 px.
		density = resources().getDisplayMetrics().density;
	}

	public final boolean isMainThread() {
		return Thread.currentThread().equals(context().getMainLooper().getThread());
	}

	public Context context() {
		try {
			Context c = refContext.get();
			if (c != null) {
				return c;
			}
		} catch (Throwable e) {
		}
		return refAppContext.get();
	}

	public Context getContext() {
		return context();
	}

	public Resources getResources() {
		return resources();
	}

	public ContentResolver cr() {
		return context().getContentResolver();
	}

	public Resources resources() {
		return context().getResources();
	}

	public final void show_toast(final boolean bLong, final int resid, final Object ... args) {
		// Toasts must be shown on the main thread, so other threads repost the same call through
		// the handler.
		if (!isMainThread()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					show_toast(bLong, resid, args);
				}
			});
			return;
		}
		ThreadUtil.showTextToast(context(), bLong, context().getString(resid, args));
	}

	public final void show_toast(final boolean bLong, final String text) {
		if (!isMainThread()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					show_toast(bLong, text);
				}
			});
			return;
		}
		ThreadUtil.showTextToast(context(), bLong, text);
	}

	public String getString(int resId) {
		return resources().getString(resId);
	}

	public String getString(int resId, Object ... args) {
		// With no arguments the plain lookup is used, so a string holding a literal % is not run
		// through the formatter.
		if (args!=null && args.length>0) {
			return resources().getString(resId, args);
		} else {
			return resources().getString(resId);
		}
	}

	public int dp2px_int(float dp) {
		return (int) (density * dp + 0.5f);
	}

	public float dp2px(float dp) {
		return density * dp;
	}
}
