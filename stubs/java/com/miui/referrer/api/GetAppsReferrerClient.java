package com.miui.referrer.api;

import android.content.Context;

/**
 * Stand-in for the Xiaomi store's referrer client library, which no registry serves; the AppsFlyer
 * SDK looks for it at start. The store app is not on this device, so a connection always ends at
 * once as unavailable and the client is never ready.
 */
public final class GetAppsReferrerClient {
	static final int SERVICE_UNAVAILABLE = 1;
	public static final Companion Companion = new Companion();

	public static final class Companion {
		public Builder newBuilder(Context context) {
			return new Builder();
		}
	}

	public static final class Builder {
		public GetAppsReferrerClient build() {
			return new GetAppsReferrerClient();
		}
	}

	public void startConnection(GetAppsReferrerStateListener listener) {
		listener.onGetAppsReferrerSetupFinished(SERVICE_UNAVAILABLE);
	}

	public boolean isReady() {
		return false;
	}

	public void endConnection() {
	}
}
