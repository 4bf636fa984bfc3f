package com.miui.referrer.api;

/**
 * Stand-in for the Xiaomi store's referrer client library, which no registry serves and whose store
 * app is not on this device; the AppsFlyer SDK looks for it at start. See GetAppsReferrerClient.
 */
public interface GetAppsReferrerStateListener {
	void onGetAppsReferrerSetupFinished(int responseCode);

	void onGetAppsServiceDisconnected();
}
