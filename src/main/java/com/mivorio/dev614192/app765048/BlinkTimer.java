package com.mivorio.dev614192.app765048;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
final class BlinkTimer {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			// Re-posts itself after the task runs, so ticks come half a second after each run
			// ends; stop() removes the pending post and ends the loop.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	BlinkTimer(final Runnable task) {
		this.task = task;
	}

	/** Starting again restarts the interval instead of adding a second loop. */
	void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
