package com.miui.referrer.api;

/**
 * Stand-in (see GetAppsReferrerClient): the referrer details, which this device never has.
 */
public final class GetAppsReferrerDetails {
	private GetAppsReferrerDetails() {
	}
}
