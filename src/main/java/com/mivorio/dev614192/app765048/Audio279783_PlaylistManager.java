/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, and
 * announces each outcome by broadcast. A successful load or expand replaces the static current
 * playlist. A later expand builds on that playlist, and a save writes it to the named file. Every
 * step records its status in a volatile field and commits it to private shared preferences, so the
 * static helpers can report progress from any context. A cancel intent is caught in onStartCommand
 * on the main thread, where it sets a flag and cancels the loader or expander the worker is using.
 */
package com.mivorio.dev614192.app765048;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio279783_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist and
	 * outlives each service instance; EXPAND and SAVE read it, and LOAD and EXPAND replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so on this instance a later LOAD with a
	 * filename reports CANCELLED_LOADING, and a later EXPAND with a current playlist returns
	 * early.
	 */
	private volatile boolean cancelled;
	
	private static final String SETTINGS_NAME = "com.mivorio.dev614192.app765048.Audio279783.PlaylistManager"; 
	
	/**
	 * Broadcasts read this copy, and setStatus mirrors it to preferences for the static helpers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio279783_PlaylistManager() {
		super("Audio279783_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the file loads, is neither cancelled nor failed, and passes
	 * the age check. Otherwise it returns null with NOT_FOUND, ERROR_LOADING or STALE set, or, on
	 * cancel, with the caller's status left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time the load itself takes does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled()) {
					// cancelled; leave the playlist unloaded
				} else if (playlistLoader.isFailed()) {
					// failed; leave the playlist unloaded
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// A negative age means the stamp lies in the future, for example after a clock
					// change, and is treated as stale. With the default of one day, a file
					// saved 25 hours ago is stale.
					long age = now - playlistLoader.timestamp;
					// A maxAgeMillis of zero or less turns the check off, so any stamp, even a
					// future one, is accepted.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);						
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the committed status, so it reflects the latest setStatus of any instance, even after
	 * the service stops. It returns UNKNOWN when none was stored, and a stored name that matches
	 * no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING and the error broadcast.
	 * Otherwise the status goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast carrying
	 * the filename, or to ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Putting this save's loader in the field lets onDestroy see it, and because the
			// status is SAVING, onDestroy leaves it running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent bcast = new Intent();
					bcast.setAction("com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before any following broadcast, and
	 * a receiver that calls getStatus reads it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers set the status first; the filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction("com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			bcast.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			bcast.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(bcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The loader is cancelled by setting its state directly, while the expander is cancelled
	 * through cancel().
	 */
	@Override
	public void onDestroy() {
		// an ongoing save is left to finish
		if (status != PlaylistStatus.SAVING && 
				playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on one worker thread, so on this service a LOAD, an EXPAND and a
	 * SAVE never run at the same time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist loadedPlaylist = null;
		String filename = null;
		String action;
		if (intent != null && (action = intent.getAction()) != null) {
			if ("com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.action.LOAD".equals(action)) {
				// Set first so getStatus reports LOADING during the load; a cancelled load leaves
				// it unchanged for the check below to replace.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.FILENAME");
				// Without the extra, a file older than one day counts as stale.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					if (cancelled || 
							(playlistLoader != null && playlistLoader.isCancelled()) || 
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						Playlist playlist = loadedPlaylist;
						if (playlist != null) {
							Intent bcast = new Intent();
							bcast.setAction("com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so a receiver calling getCurrentPlaylist
							// gets the new playlist; the status stays FRESH from loadPlaylist.
							currentPlaylist = playlist;
							bcast.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bcast);
						}
					} else {
						// Reached when loadPlaylist returned null without a cancel; the STATUS
						// extra, such as STALE or NOT_FOUND, tells receivers why.
						Intent bcast = new Intent();
						bcast.setAction("com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.STATUS", status.name());
						bcast.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bcast);
					}
				}
			} else if ("com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the current playlist, so it needs an earlier LOAD or setCurrentPlaylist;
				// with none, the last branch reports ERROR_EXPANDING with no filename or id.
				Playlist basePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;
				if (basePlaylist != null) {
					String playlistId = basePlaylist.id;
					// The four arrays named by these ids are read from resources and passed to
					// expand together; a missing extra gives 0.
					int filesResId = intent.getIntExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, since "" does not equal null, and the save
					// then ends in ERROR_SAVING; an empty filename skips the save.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							"com.mivorio.dev614192.app765048.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						// Reported once here; the result checks below would report it again.
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// A new expander is made for each request and seeded with the base
							// playlist's id, title and other metadata, so the expanded playlist
							// keeps them.
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = basePlaylist.description;
								playlistExpander.link = basePlaylist.link;
								playlistExpander.language = basePlaylist.language;
								playlistExpander.imageUrl = basePlaylist.imageUrl;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A CANCEL handled in onStartCommand calls cancel() on this expander while
					// expand runs, and the request then counts as cancelled even if a playlist was
					// built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Playlist playlist = expandedPlaylist;
						if (playlist != null) {
							Intent bcast = new Intent();
							bcast.setAction("com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced before the broadcast and the save comes
							// after it, so receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED,
							// and the status moves from EXPANDED to SAVING to SAVED.
							currentPlaylist = playlist;
							bcast.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(bcast);
						}
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing here; it's handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued, so a CANCEL
	 * reaches the running work at once instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && "com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf leads to onDestroy, which again cancels anything still pending or
				// running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
