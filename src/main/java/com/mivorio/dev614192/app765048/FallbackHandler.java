package com.mivorio.dev614192.app765048;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in: no ad service is built into this app. Chooses the next ad network for a screen.
 */
public interface FallbackHandler {
	void resetFallbackIndex();

	void getNextFallbackNetwork(Activity activity, View rootView);
}
