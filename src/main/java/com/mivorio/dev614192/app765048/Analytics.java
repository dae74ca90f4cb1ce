/*
 * Logs page_view and banner_ad events to FlurryAgent with the package name attached as a
 * parameter, exposes Flurry's session state through isReady, and ends the session with a Context
 * the caller supplies.
 */
package com.mivorio.dev614192.app765048;

import java.util.HashMap;
import java.util.Map;

/**
 * Every call is skipped unless com.flurry.android.FlurryAgent.isSessionActive() returns true.
 */
public final class Analytics {

	public static void trackPageView(final String activityType) {
		if(com.flurry.android.FlurryAgent.isSessionActive()) {
			final Map<String, String> params = new HashMap<>();
			params.put("package_name", "com.mivorio.dev614192.app765048");
			// A null or empty activity type is left out of the map, so the event is still logged
			// with only the package name.
			if (activityType != null && !activityType.equals("")) {
				params.put("activity_type", activityType);
			}
			com.flurry.android.FlurryAgent.logEvent("page_view", params);
		}
	}

	public static void trackBannerAd() {
		if(com.flurry.android.FlurryAgent.isSessionActive()) {
			final Map<String, String> params = new HashMap<>();
			params.put("package_name", "com.mivorio.dev614192.app765048");
			com.flurry.android.FlurryAgent.logEvent("banner_ad", params);
		}
	}

	public static boolean isReady() { return com.flurry.android.FlurryAgent.isSessionActive(); }

	public static void endSession(android.content.Context context) {
		if (com.flurry.android.FlurryAgent.isSessionActive()) {
			com.flurry.android.FlurryAgent.onEndSession(context);
		}
	}

}
