package com.mivorio.dev614192.app765048;

/**
 * Stand-in: no ad service is built into this app. When an interstitial lets its pending action run.
 */
final class AdState {
	private AdState() { }

	/**
	 * Plain int codes, compared by value; each of the four is distinct.
	 */
	static final int BEFORE_SHOW = 0;
	static final int AFTER_SHOW = 1;
	static final int ON_FINISH = 2;
	static final int ON_FINISH_OR_SKIP = 3;
}
