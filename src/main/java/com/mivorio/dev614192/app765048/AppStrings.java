package com.mivorio.dev614192.app765048;

import android.content.Context;

final class AppStrings {
	private AppStrings() { }

	/** The string resource of the app's label, as the manifest gives it. */
	static int getAppNameResId(final Context context) {
		// Zero when the manifest label is literal text rather than a resource.
		return context.getApplicationInfo().labelRes;
	}

	static String getAppName(final Context context, final int resId) {
		return context.getString(resId);
	}
}
