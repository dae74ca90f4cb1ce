/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a saved playlist and checks its
 * age, EXPAND builds a fuller playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. CANCEL is handled in onStartCommand on the main thread, so it
 * reaches a loader or expander that is still working. Each step records a PlaylistStatus in a
 * volatile field and in SharedPreferences, where the static readers query it, and reports its
 * outcome as a broadcast. The static currentPlaylist carries results from LOAD into EXPAND and
 * SAVE and out to callers.
 */
package com.mivorio.dev614192.app765048;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio279776_PlaylistManager extends IntentService {
	/**
	 * Written on the main thread by CANCEL and read on the worker, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError sends this value, so setStatus must run before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Kept in fields so that cancel and onDestroy can reach work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Static, so it outlives each service instance; LOAD, EXPAND and setCurrentPlaylist write it,
	 * while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Audio279776_PlaylistManager() {
		super("Audio279776_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		// This runs before the intent is queued, so cancellation does not wait behind the running
		// job; the queued CANCEL does nothing in onHandleIntent.
		if (intent != null && INTENT_ACTION_CANCEL.equals(action = intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// When the extra is missing, the limit defaults to MAX_AGE, one day.
				long maxAgeInMs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, MAX_AGE);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadFromFile(filename, maxAgeInMs);
					Intent broadcast;
					// Cancellation is checked after loading, so a playlist that loaded before the
					// cancel arrived is discarded.
					boolean wasCancelled = cancelled 
							|| (loader != null && loader.isCancelled())
						    || (expander != null && expander.isCancelled());
					if (wasCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(INTENT_BROADCAST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Carries the status that loadFromFile left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						broadcast = new Intent();
						broadcast.setAction(INTENT_BROADCAST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
						broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				String playlistId;
				Playlist expandedPlaylist;
				setStatus(PlaylistStatus.EXPANDING);
				playlistId = null;
				expandedPlaylist = null;
				// A local snapshot, so a concurrent setCurrentPlaylist cannot swap the source
				// partway through.
				final Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} 
				else 
				{
					// Callers must supply all four array ids; the default 0 is not a valid
					// resource id, and getStringArray throws on it.
					int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					int descrResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
					playlistId = playlist.id;
					final Resources rs;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						// Reported once here; the result checks below would report it again.
						return;
					} 
					else if (playlist != null && (rs = getResources()) != null) 
					{
						// Stored in the field before expand runs, so a CANCEL that arrives during
						// expansion can reach it.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander == null) {
							expandedPlaylist = null;
						} else {
							String[] fileArr = rs.getStringArray(filesResId);
							String[] titlesArr = rs.getStringArray(titlesResId);
							String[] descrArr = rs.getStringArray(descrResId);
							String[] trackTypes = rs.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.language = playlist.language;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.description = playlist.description;
							playlistExpander.link = playlist.link;
							 expandedPlaylist = playlistExpander.expand(fileArr, titlesArr, descrArr, trackTypes).build();
						}
					} 
					else 
					{
						expandedPlaylist = null;
					}

					// A cancelled expander outranks any playlist that was built.
					boolean expandCancelled = expander != null && expander.isCancelled();
					if (expandCancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} 
					else if (expandedPlaylist != null) 
					{		
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							intent = new Intent();
							intent.setAction(INTENT_BROADCAST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(intent);
						}
						// Saving follows the EXPANDED broadcast, so the status then moves on to
						// SAVING and SAVED or ERROR_SAVING.
						if (savePlaylist)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				
			} 
			else if (INTENT_ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// A null currentPlaylist or a null or empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} 
			else if (INTENT_ACTION_CANCEL.equals(action)) 
			{
				/* handled in onStartCommand */
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(INTENT_TAG, Context.MODE_PRIVATE);
		// Gives UNKNOWN when the key is absent; the stored text always comes from setStatus via
		// name(), so valueOf can parse it.
		return sharedPreferences == null || !sharedPreferences.contains(PREF_STATUS) ? defaultStatus : PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING; otherwise a pending or running loader
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void savePlaylist(Playlist pl, String filename) {
		// Any rejected input falls through to the ERROR_SAVING report at the end.
		if (pl != null && filename != null &&  !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(INTENT_BROADCAST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(INTENT_EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// The return skips the error report; an IOException falls through to it.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private Playlist loadFromFile(String filename, long maxAge) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// started.
				long nowMs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.isFailed()))
				{
					long age = nowMs - loader.timestamp;
					// A maxAge of zero or less turns the age check off, and a timestamp in the
					// future counts as stale. With maxAge 86,400,000, data 2 hours old (7,200,000)
					// is FRESH and data 25 hours old is STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						pl = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);	
					}
				} else if (loader.isFailed()) {
					// A cancelled loader leaves the status as LOADING; onHandleIntent's cancel
					// check reports it.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(INTENT_TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (sharedPreferences != null && (editor = sharedPreferences.edit()) != null) {
			editor.putString(PREF_STATUS, status.name());
			// commit writes synchronously, so readStatus in other components sees the new value
			// once this returns.
			editor.commit();
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Also serves as the SharedPreferences file name shared with readStatus.
	 */
	private static final String INTENT_TAG = "com.mivorio.dev614192.app765048.Audio279776.PlaylistManager";

	private static final String EXTRA_TAG = "com.mivorio.dev614192.app765048.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";
	
	public static final String INTENT_ACTION_LOAD = INTENT_TAG + ".action.LOAD";

	public static final String INTENT_ACTION_EXPAND = INTENT_TAG + ".action.EXPAND";

	public static final String INTENT_ACTION_SAVE = INTENT_TAG + ".action.SAVE";

	public static final String INTENT_ACTION_CANCEL = INTENT_TAG + ".action.CANCEL";

	public static final String INTENT_BROADCAST_LOADED = INTENT_TAG + ".broadcast.PLAYLIST_LOADED";

	public static final String INTENT_BROADCAST_EXPANDED = INTENT_TAG + ".broadcast.PLAYLIST_EXPANDED";
	
	public static final String INTENT_BROADCAST_NOT_LOADED = INTENT_TAG + ".broadcast.PLAYLIST_NOT_LOADED";

	public static final String INTENT_BROADCAST_SAVED = INTENT_TAG + ".broadcast.PLAYLIST_SAVED";

	public static final String INTENT_BROADCAST_ERROR = INTENT_TAG + ".broadcast.ERROR";
	
	public static final String INTENT_EXTRA_FILENAME = EXTRA_TAG + ".extra.FILENAME";

	public static final String INTENT_EXTRA_FILES_RES_ID = EXTRA_TAG + ".extra.FILES_RES_ID";

	public static final String INTENT_EXTRA_TITLES_RES_ID = EXTRA_TAG + ".extra.TITLES_RES_ID";

	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_TAG + ".extra.DESCRIPTIONS_RES_ID";

	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = EXTRA_TAG + ".extra.TRACK_TYPES_RES_ID";

	public static final String INTENT_EXTRA_PLAYLIST_ID = EXTRA_TAG + ".extra.PLAYLIST_ID";
	
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_TAG + ".extra.SAVE_AFTER_EXPANDING";

	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = EXTRA_TAG + ".extra.MAX_AGE_MILLISECS";

	public static final String INTENT_EXTRA_STATUS = EXTRA_TAG + ".extra.STATUS";
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
	 */
	public static final long MAX_AGE = 24L * 60L * 60L * 1000L;
}
