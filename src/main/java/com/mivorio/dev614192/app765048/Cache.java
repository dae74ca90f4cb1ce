package com.mivorio.dev614192.app765048;

/**
 * Index of the downloaded copies of audio sources, keyed by the source path (URL).
 */
public interface Cache {

	/**
	 * Told of every change of an item's status.
	 */
	interface Listener {
		/**
		 * path is the source URL the item is keyed by, not the path of the downloaded file.
		 */
		void onStatusChanged(String path, CacheItem.Status status);
	}

	CacheItem getCacheItem(String path);

	/** The directory that holds the downloaded files. */
	String getCachePath();

	void setListener(Listener listener);

	void setProgress(String path, int percent);

	void setProgressStatus(String path, int percent, CacheItem.Status status);

	void setStatus(String path, CacheItem.Status status);

	/**
	 * path names the source; filePath is where its local copy lives in the cache directory.
	 */
	void setFilePath(String path, String filePath);

	void setDownloaded(String path, boolean downloaded);

	boolean hasItem(String path);

	boolean isDownloaded(String path);

	CacheItem.Status getStatus(String path);

	String getFilePath(String path);

	String getFileName(String path);

	/** A path in the cache directory for the downloaded copy of the source. */
	String createFilePath(String path);
}
