package com.mivorio.dev614192.app765048;

import java.util.Locale;

final class TimeFormatter {
	private TimeFormatter() { }

	/** Milliseconds as minutes and two-digit seconds, e.g. 83000 -> "1:23". */
	static String format(final int ms) {
		// Integer division drops the leftover milliseconds, so 83999 still gives "1:23". Minutes
		// are never split into hours: 3600000 gives "60:00".
		final int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
