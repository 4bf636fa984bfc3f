package jp.solvolor.Player;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;

import app.feed.BackgroundController;
import app.meta.SolvolorMeta;
import jp.solvolor.LibUtil.AppContainer;
import jp.solvolor.LibUtil.Logger;

/**
 * The Application. It holds the background session that outlives the activities, and sets up
 * the analytics library once the start-up has passed the AudienceOne step.
 */
public class App1 extends Application {
	static final Logger log = new Logger("App1");
	// The analytics key is not part of the source; the build ships this placeholder.
	static final String APPSFLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
	static Handler mainHandler;
	public static BackgroundController session;
	public static boolean initialized = false;

	public static synchronized Handler getMainHandler() {
		if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
		return mainHandler;
	}

	/**
	 * Builds the session on first use; fresh tells it that the app was just launched, so it starts
	 * from an empty state instead of the one saved by the last run.
	 */
	public static synchronized BackgroundController getSession(Context context, boolean fresh) {
		if (session == null) {
			Context app = context.getApplicationContext();
			session = new BackgroundController(app, getMainHandler(), new SolvolorMeta(new AppContainer(app, true)), fresh, BuildConfig.DEBUG);
		}
		return session;
	}

	public static synchronized void setup(Application app) {
		if (initialized) return;
		log.info("setup");
		AppsFlyerLib.getInstance().init(APPSFLYER_DEV_KEY, null, app);
		AppsFlyerLib.getInstance().start(app);
		initialized = true;
	}
}
