package ads;

import android.app.Activity;

/**
 * Stand-in for the app's ad-network wrapper, which is not part of the source and whose ad
 * services are not rebuilt here: it only keeps the calls the activity makes, and shows no ads.
 */
public final class AdHelper {
	private AdHelper() {
	}

	public static void init(Activity activity) {
	}

	public static void release() {
	}
}
