package com.appsflyer.lvl;

import android.content.Context;

/**
 * Stand-in for AppsFlyer's optional licence-verification module, which no registry serves and
 * which the AppsFlyer SDK calls when it starts. It asks no licence server: every check is refused.
 */
public final class AppsFlyerLVL {
	public interface resultListener {
		void onLvlResult(String signedData, String signature);

		void onLvlFailure(Exception e);
	}

	private AppsFlyerLVL() {
	}

	public static void checkLicense(long nonce, Context context, resultListener listener) {
		listener.onLvlFailure(new Exception("licence check refused: no licence server here"));
	}
}
