/*
 * When Flurry reports that a session has started, this tags the session with the package name and
 * logs an app_launch event carrying the same value.
 */
package com.mivorio.dev614192.app765048;

import java.util.HashMap;
import java.util.Map;

final class AnalyticsListener implements com.flurry.android.FlurryAgentListener {

	@Override
	public final void onSessionStarted() {
		com.flurry.android.FlurryAgent.addSessionProperty("package_name", "com.mivorio.dev614192.app765048");
		final Map<String, String> params = new HashMap<>();
		params.put("package_name", "com.mivorio.dev614192.app765048");
		com.flurry.android.FlurryAgent.logEvent("app_launch", params);
	}
}
