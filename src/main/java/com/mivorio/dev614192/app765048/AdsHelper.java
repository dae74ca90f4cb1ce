package com.mivorio.dev614192.app765048;

/**
 * Stand-in: no ad service is built into this app. Releases what the ads hold once an interstitial
 * is done.
 */
final class AdsHelper {
	private AdsHelper() { }

	/**
	 * Only passes on to FallbackManager; nothing is held here.
	 */
	static void release() {
		FallbackManager.release();
	}
}
