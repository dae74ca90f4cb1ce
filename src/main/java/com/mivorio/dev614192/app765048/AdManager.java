package com.mivorio.dev614192.app765048;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Stand-in: no ad service is built into this app. Hands a screen's ad container to FallbackManager,
 * whose placeholder networks never fill it, so the screen shows no ad and no error.
 */
final class AdManager {
	private AdManager() { }

	/**
	 * Weak references, so these static fields never keep a closed screen or its views alive.
	 */
	private static WeakReference<Activity> activityRef = new WeakReference<>(null);
	private static WeakReference<LinearLayout> adLayoutRef = new WeakReference<>(null);

	static void setupAds(final Activity activity, final LinearLayout adLayout) {
		activityRef = new WeakReference<>(activity);
		adLayoutRef = new WeakReference<>(adLayout);
		refresh();
	}

	/** Asks the networks again, from the first, for the screen last set up. */
	static void refresh() {
		final FallbackManager fallbackManager = new FallbackManager();
		// Reset first, so each round starts from the first network.
		fallbackManager.resetFallbackIndex();
		// Either reference is null once its screen is gone, and is passed on as is.
		fallbackManager.getNextFallbackNetwork(activityRef.get(), adLayoutRef.get());
	}
}
