package com.mivorio.dev614192.app765048;

/**
 * One entry of the cache index: where the copy of a source lives and what is happening to it.
 */
public class CacheItem {

	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/**
	 * Volatile, so a write on one thread is seen by readers on other threads without locking.
	 */
	public volatile Status status = Status.NONE;
	public volatile boolean downloaded;
	public volatile String filePath = "";
	public volatile int progress;

	/** A new item that is in no cache. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
