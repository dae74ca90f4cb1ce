package com.mivorio.dev614192.app765048;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track and the repeat and shuffle modes. The id (the
 * expander's cacheKey, "folder/name") names the list; tracks of type asset are files in
 * assets/&lt;folder&gt;/. A PlaylistExpander builds a playlist from the screen's track arrays, a
 * PlaylistLoader saves it to and reads it from a JSON file in the app's files dir.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** SHUFFLE plays the tracks in the random order that shuffle() makes; the list keeps its order. */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** MANUAL is a skip by the user; TRACK_COMPLETED follows a track that played to its end. */
	public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

	/** AUTOMATIC replaces each `playlist` track by its entries. */
	public enum ExpandMode { AUTOMATIC }

	private static final boolean DEBUG = false;

	private static final String TYPE_ASSET = "asset";
	private static final String TYPE_STREAM = "stream";
	private static final String TYPE_PLAYLIST = "playlist";

	public String id;
	public String title;
	public String folder;
	public String description;
	public String link;
	public String imageUrl;
	public String language;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track; an empty playlist always keeps it.
	 */
	private int currentIndex = -1;
	/** Track indexes in shuffled play order, made by shuffle(). */
	private int[] order;

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	static boolean isDebug() {
		return DEBUG;
	}

	/** True when one of the tracks is an .m3u playlist, which only the PlaylistManager expands. */
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// The arrays may differ in length; only indexes present in both are checked.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_PLAYLIST.equals(types[i])) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return currentIndex == index;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same list: the same id, whatever its tracks now are. */
	public boolean matches(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same tracks (by uri), in any order, with the same current track. */
	public boolean contentEquals(Playlist other) {
		if (other == null) {
			return false;
		}
		// uris() returns new lists, so sorting them leaves the playlist's own order unchanged.
		List<String> mine = uris(false);
		List<String> theirs = other.uris(false);
		Collections.sort(mine);
		Collections.sort(theirs);
		return mine.equals(theirs) && AudioItem.areSame(getCurrentItem(), other.getCurrentItem());
	}

	/** The same tracks in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		return other != null && uris(true).equals(other.uris(true));
	}

	/**
	 * Makes a new random play order holding every track once; the current track comes first, so
	 * the others follow it.
	 */
	public void shuffle() {
		int size = items.size();
		// order is made only here. When the track count later changes, followsOrder() turns false
		// and prepareOrder() reshuffles.
		order = new int[size];
		for (int i = 0; i < size; i++) {
			order[i] = i;
		}
		Random random = new Random();
		// Each j is drawn from 0..i, so every order is equally likely.
		for (int i = size - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		// Swaps the current track to the front. With 4 tracks, current 2 and a drawn order of
		// [3,0,2,1], the result is [2,0,3,1]. With no current track (-1) the drawn order stays.
		for (int i = 0; i < size; i++) {
			if (order[i] == currentIndex) {
				order[i] = order[0];
				order[0] = currentIndex;
				break;
			}
		}
	}

	/**
	 * Moves to the track that plays next. A finished track repeats under ONE_TRACK; past the last
	 * track the list starts again under ALL_TRACKS, else it stays and false is returned.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only a track that played to its end repeats; a manual skip moves on even under
		// ONE_TRACK.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		prepareOrder();
		// With no current track, positionOf gives -1, so play starts at position 0. Example: 5
		// tracks with the current one at position 4 gives 5, which is past the end.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Moves to the track that played before; before the first one as advance does past the last. */
	public boolean moveToPrevious() {
		if (items.isEmpty()) {
			return false;
		}
		prepareOrder();
		// With no current track this is -2, so ALL_TRACKS goes to the last position and the other
		// modes return false.
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = items.size() - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}

	private boolean followsOrder() {
		// A shuffled order counts only while it still holds one entry per track; otherwise
		// positions are plain list indexes.
		return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
	}

	private void prepareOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE && !followsOrder()) {
			shuffle();
		}
	}

	private int positionOf(int index) {
		if (followsOrder()) {
			for (int i = 0; i < order.length; i++) {
				if (order[i] == index) {
					return i;
				}
			}
			return -1;
		}
		return index;
	}

	private int indexAt(int position) {
		// position must be in 0..size()-1.
		return followsOrder() ? order[position] : position;
	}

	private List<String> uris(boolean playOrder) {
		List<String> uris = new ArrayList<String>();
		for (int i = 0; i < items.size(); i++) {
			uris.add(items.get(playOrder ? indexAt(i) : i).uri);
		}
		return uris;
	}

	/**
	 * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
	 * asset, url and stream tracks map one to one; a playlist track is an .m3u file in the
	 * folder's assets whose entries become tracks. Reading an .m3u is slow, so the PlaylistManager
	 * runs expand on its worker thread.
	 */
	public static class PlaylistExpander {
		/** The manager makes its expander without a context; the assets come from the app's. */
		private static Context appContext;

		public String cacheKey;
		public String title;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String description;
		public String link;
		public String imageUrl;
		public String language;

		private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile because cancel() may come from another thread while expand runs on the
		 * manager's worker thread.
		 */
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

		public PlaylistExpander(Context context) {
			// Only sets the shared app context used by every expander; cacheKey and title stay
			// null on this instance.
			appContext = context.getApplicationContext();
		}

		public PlaylistExpander(String id, String title) {
			this.cacheKey = id;
			this.title = title;
		}

		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = PlaylistLoader.LoadState.RUNNING;
			try {
				// titles, descriptions and types are read at index i, so they must be at least as
				// long as files. Cancelling stops between tracks, and the tracks already added
				// remain.
				for (int i = 0; i < files.length && state != PlaylistLoader.LoadState.CANCELLED; i++) {
					if (TYPE_PLAYLIST.equals(types[i])) {
						addEntries(files[i]);
					} else {
						// "asset" maps to ASSET, "stream" to LIVE, and any other type, including
						// "url", to URL.
						AudioItem.Stream stream = TYPE_ASSET.equals(types[i]) ? AudioItem.Stream.ASSET
								: TYPE_STREAM.equals(types[i]) ? AudioItem.Stream.LIVE : AudioItem.Stream.URL;
						items.add(new AudioItem(files[i], titles[i], descriptions[i], stream));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Only reading an .m3u throws here; FAILED makes build() return null.
				state = PlaylistLoader.LoadState.FAILED;
			}
			// A cancelled expansion stays CANCELLED; FINISHED is set only when nothing stopped it.
			if (state == PlaylistLoader.LoadState.RUNNING) {
				state = PlaylistLoader.LoadState.FINISHED;
			}
			return this;
		}

		/**
		 * Each line of the .m3u that is neither blank nor a comment is a track: a web address is a
		 * url track, anything else a file in the same asset folder. An "#EXTINF:secs,title" line
		 * names the entry after it; an entry without one is named by its file name.
		 */
		private void addEntries(String file) throws IOException {
			InputStream in = appContext.getAssets().open(folder() + "/" + file);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String entryTitle = null;
				String line;
				while ((line = reader.readLine()) != null && state != PlaylistLoader.LoadState.CANCELLED) {
					line = line.trim();
					// "#EXTINF:123,Song" gives the title "Song"; the title applies only to the
					// next entry and is then cleared.
					if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
						entryTitle = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						boolean web = line.startsWith("http://") || line.startsWith("https://");
						if (entryTitle == null) {
							// "sub/song.mp3" gives the title "song.mp3".
							entryTitle = line.substring(line.lastIndexOf('/') + 1);
						}
						items.add(new AudioItem(line, entryTitle, null, web ? AudioItem.Stream.URL : AudioItem.Stream.ASSET));
						entryTitle = null;
					}
				}
			} finally {
				in.close();
			}
		}

		/** The asset folder is the part of the cacheKey before its last slash. */
		private String folder() {
			int slash = cacheKey.lastIndexOf('/');
			// "music/main" gives "music"; a key without a slash gives "".
			return slash < 0 ? "" : cacheKey.substring(0, slash);
		}

		/** The playlist, with the first track current; null when an .m3u could not be read. */
		public Playlist build() {
			// A cancelled expansion still builds, from the tracks read so far.
			if (state == PlaylistLoader.LoadState.FAILED) {
				return null;
			}
			Playlist playlist = new Playlist(cacheKey, title);
			playlist.folder = folder();
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.link = link;
			playlist.imageUrl = imageUrl;
			playlist.language = language;
			playlist.items.addAll(items);
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			return playlist;
		}

		public void cancel() {
			state = PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoadState.RUNNING;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files dir, with the time it was saved, and reads it
	 * back: load reads the file and its timestamp, readPlaylist makes the playlist from it.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;
		/** When the file was saved, in ms since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file. */
		public void load(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int count;
					// Cancelling is checked between 8 KB chunks. The early return below leaves
					// state CANCELLED and json unset.
					while ((count = in.read(buffer)) != -1 && state != LoadState.CANCELLED) {
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				if (state == LoadState.CANCELLED) {
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp fails like malformed JSON.
				timestamp = json.getLong("timestamp");
			} catch (IOException | JSONException e) {
				state = LoadState.FAILED;
				// FAILED is set before rethrowing; callers see only IOException.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			if (state == LoadState.RUNNING) {
				state = LoadState.FINISHED;
			}
		}

		public Playlist readPlaylist(Context context) throws IOException {
			try {
				// Needs a load that finished. id, repeatMode, shuffleMode, tracks, and each
				// track's uri and stream are required; the other fields fall back to null.
				Playlist result = new Playlist(json.getString("id"), json.optString("title", null));
				result.folder = json.optString("folder", null);
				result.description = json.optString("description", null);
				result.link = json.optString("link", null);
				result.imageUrl = json.optString("imageUrl", null);
				result.language = json.optString("language", null);
				// The stored names must match the enum constants; an unknown name throws
				// IllegalArgumentException, which is rethrown as IOException.
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
							track.optString("description", null), AudioItem.Stream.valueOf(track.getString("stream")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					result.items.add(item);
				}
				// The current track is not saved, so a loaded playlist always starts at its first
				// track.
				result.currentIndex = result.items.isEmpty() ? -1 : 0;
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					// org.json's put with a null value drops the key, so null fields are omitted
					// and read back as null by optString.
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("stream", item.stream.name()));
				}
				// Taken before writing; load reads this value back as the save time.
				timestamp = System.currentTimeMillis();
				JSONObject root = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("title", playlist.title).put("folder", playlist.folder)
						.put("description", playlist.description).put("link", playlist.link)
						.put("imageUrl", playlist.imageUrl).put("language", playlist.language)
						.put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
						.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of the same name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(root.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (IOException | JSONException e) {
				state = LoadState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			state = LoadState.FINISHED;
		}

		public boolean isFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}
	}
}
