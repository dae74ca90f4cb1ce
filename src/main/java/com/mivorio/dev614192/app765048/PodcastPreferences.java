package com.mivorio.dev614192.app765048;

import android.content.Context;

final class PodcastPreferences {
	/**
	 * Static lookups only; the private constructor prevents instances.
	 */
	private PodcastPreferences() { }

	/** The app has no setting for the player, so every screen streams. */
	static PlayerType getPlayerType(final Context context) {
		return PlayerType.STREAM;
	}
}
