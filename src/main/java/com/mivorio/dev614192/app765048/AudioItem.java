package com.mivorio.dev614192.app765048;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name in the playlist's asset folder for an asset,
 * else a web address: an audio file (downloadable) or a live Shoutcast stream.
 */
public class AudioItem implements Parcelable {

	/** Where the sound comes from; the track types `asset`, `url` and `stream`. */
	public enum Stream {
		/**
		 * Parcelled by name, so the reading side needs the same constant names.
		 */
		ASSET, URL, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Stream stream;

	private static final AudioItem EMPTY = new AudioItem("", "", "", Stream.ASSET);

	/**
	 * Artist, album and year start null; only the parcel constructor sets them.
	 */
	public AudioItem(String uri, String title, String description, Stream stream) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.stream = stream;
	}

	/**
	 * Reads in exactly the order writeToParcel writes.
	 */
	protected AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		stream = Stream.valueOf(in.readString());
	}

	/** The one item that stands for "no track"; it is the same as no real track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return stream == Stream.ASSET;
	}

	/** Only an audio file on the web can be downloaded into the cache. */
	public boolean isDownloadable() {
		return stream == Stream.URL;
	}

	/** Web tracks and streams have a uri worth showing or sharing; an asset's is a file name. */
	public boolean isShareableLink() {
		return stream != Stream.ASSET;
	}

	public boolean isSameAs(AudioItem other) {
		// Title and description are ignored: the same stream type and uri is the same track. This
		// item's uri must not be null.
		return other != null && stream == other.stream && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a null and a non-null never do.
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the parcel constructor.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(stream.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
