/*
 * Keeps each source path's cache state in insertion order: status, progress, the downloaded flag
 * and the local file. A setter that names a new path creates its entry, while a getter for an
 * unknown path gets CacheItem.empty() and creates nothing. Changes and reads hold the map's lock;
 * setStatus calls the listener only after leaving the lock, and only on a real change. The map
 * moves between components as a Parcelable and is saved and restored through write and read, which
 * use the same field order as the parcel form.
 */
package com.mivorio.dev614192.app765048;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index in memory: one CacheItem per source path. The listener hears every change of
 * an item's status; it is neither parcelled nor saved.
 */
public class AudioCacheMap implements Cache, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Insertion order is kept, so write and the parcel list entries in the order paths were first
	 * set, and read restores that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private Listener listener;

	public AudioCacheMap() {
	}

	/** The item of a path, created when the path is new. */
	private CacheItem item(final String path) {
		// Callers hold the lock or own a fresh map no other thread has seen, as read and the
		// parcel creator do.
		CacheItem item = items.get(path);
		if (item == null) {
			item = new CacheItem();
			items.put(path, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getCacheItem(final String path) {
		final CacheItem item = items.get(path);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCachePath() {
		return Environment.getExternalStorageDirectory() + "/Android/data/com.mivorio.dev614192.app765048/cache";
	}

	@Override
	public void setListener(final Listener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(final String path, final int percent) {
		item(path).progress = percent;
	}

	@Override
	public void setProgressStatus(final String path, final int percent, final CacheItem.Status status) {
		setProgress(path, percent);
		setStatus(path, status);
	}

	@Override
	public void setStatus(final String path, final CacheItem.Status status) {
		final boolean changed;
		synchronized (this) {
			final CacheItem item = item(path);
			// The same status set twice fires no event.
			changed = item.status != status;
			item.status = status;
		}
		// The listener runs outside the lock, so its code can call back into the map; copying the
		// field once means a setListener(null) made meanwhile cannot leave a null to call.
		final Listener l = listener;
		if (changed && l != null) {
			l.onStatusChanged(path, status);
		}
	}

	@Override
	public synchronized void setFilePath(final String path, final String filePath) {
		item(path).filePath = filePath;
	}

	@Override
	public synchronized void setDownloaded(final String path, final boolean downloaded) {
		item(path).downloaded = downloaded;
	}

	@Override
	public synchronized boolean hasItem(final String path) {
		return items.containsKey(path);
	}

	@Override
	public boolean isDownloaded(final String path) {
		return getCacheItem(path).downloaded;
	}

	@Override
	public CacheItem.Status getStatus(final String path) {
		return getCacheItem(path).status;
	}

	@Override
	public String getFilePath(final String path) {
		return getCacheItem(path).filePath;
	}

	@Override
	public String getFileName(final String path) {
		return new File(getFilePath(path)).getName();
	}

	/**
	 * The same source always gets the same file: the hash of the whole path keeps apart sources
	 * whose last segments are alike, the segment keeps the file recognisable.
	 */
	@Override
	public String createFilePath(final String path) {
		String name = Uri.parse(path).getLastPathSegment();
		name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
		return getCachePath() + "/" + String.format("%08x", path.hashCode()) + "_" + name;
	}

	/** Writes the index in the form read(DataInput) reads. */
	synchronized void write(final DataOutput out) throws IOException {
		// Layout: the count, then for each entry the path, status name, downloaded flag, file path
		// and progress; read takes them back in this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.filePath);
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap read(final DataInput in) throws IOException {
		final AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less gives an empty map. An unknown status name makes valueOf throw
		// IllegalArgumentException, which AudioCacheLoader treats as an unreadable file.
		for (int count = in.readInt(); count > 0; count--) {
			final CacheItem item = map.item(in.readUTF());
			item.status = CacheItem.Status.valueOf(in.readUTF());
			item.downloaded = in.readBoolean();
			item.filePath = in.readUTF();
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.status.name());
			// Same order as write; the flag goes as an int because createFromParcel reads it back
			// with readInt.
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeString(item.filePath);
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(final Parcel source) {
			final AudioCacheMap map = new AudioCacheMap();
			for (int count = source.readInt(); count > 0; count--) {
				final CacheItem item = map.item(source.readString());
				item.status = CacheItem.Status.valueOf(source.readString());
				item.downloaded = source.readInt() != 0;
				item.filePath = source.readString();
				item.progress = source.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
