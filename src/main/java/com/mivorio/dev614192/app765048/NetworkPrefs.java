package com.mivorio.dev614192.app765048;

import android.os.Environment;

/**
 * What the audio cache may do right now.
 */
public final class NetworkPrefs {

	/**
	 * Only static checks; the private constructor prevents instances.
	 */
	private NetworkPrefs() {
	}

	/** The cache lives on shared storage, so it can be used only while that is mounted. */
	public static boolean isCacheAvailable() {
		// The state is read on every call, so storage removed while the app runs is seen at once.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Queued downloads may be restarted whenever the cache can take their files. */
	public static boolean isQueuedDownloadAllowed() {
		return isCacheAvailable();
	}
}
