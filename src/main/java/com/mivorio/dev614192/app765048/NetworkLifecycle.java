package com.mivorio.dev614192.app765048;

import android.app.Activity;

/**
 * Stand-in: no ad service is built into this app. The screen lifecycle an ad network follows.
 */
public interface NetworkLifecycle {
	/**
	 * Each call takes the screen whose lifecycle step it follows.
	 */
	void start(Activity activity);

	void pause(Activity activity);

	void stop(Activity activity);
}
