/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome to other components as a broadcast. onHandleIntent picks the action and sets a
 * status at each step through setStatus, which also writes the status to shared preferences so the
 * static is… helpers can read it without an instance. The loaded or expanded playlist is kept in a
 * static field that survives across service instances, so an expand or save request only works
 * after a load has filled it. A cancel request is handled on the main thread while the worker may
 * still be busy, through volatile fields the worker checks.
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

public class Audio279786_PlaylistManager extends IntentService 
{
	/**
	 * Request actions handled by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.action.CANCEL";
	
	/**
	 * Result actions; every broadcast carries CATEGORY_DEFAULT.
	 */
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_FILENAME = "com.mivorio.dev614192.app765048.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614192.app765048.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614192.app765048.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614192.app765048.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614192.app765048.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614192.app765048.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614192.app765048.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * For an expand request this extra decides whether the result is also saved under
	 * EXTRA_FILENAME.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614192.app765048.PlaylistManager.extra.SAVE_AFTER_EXPANDING";  // save filename is EXTRA_FILENAME
	static final String EXTRA_STATUS = "com.mivorio.dev614192.app765048.PlaylistManager.extra.STATUS";
	
	/**
	 * Static, so one playlist is shared by every instance and by callers; it is only replaced
	 * after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the last status written to preferences; broadcasts read this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Also reused by savePlaylist, so while saving it holds the saving loader, not a loading one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set from the main thread and never cleared here, so after one cancel every later load or
	 * expand in this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio279786_PlaylistManager() 
	{
		super("Audio279786_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A save also runs through the loader field, so it is left alone when status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a request the worker is already handling.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);  
				
				// A null or empty filename skips loading and goes straight to ERROR_LOADING.
				if (filename != null && !"".equals(filename)) 
				{
					// load playlist
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// only broadcast if not cancelled and neither loader nor expander was cancelled
					if (cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled()))
					{
						// The cancel check comes before the null check, so a cancelled load never
						// sends NOT_LOADED even if a playlist was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						// save playlist and broadcast
						if (loadedPlaylist != null) 
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} 
					else 
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status here is what loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} 
				else 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs a playlist already set by a load or by setCurrentPlaylist; with
				// none, the error branch below reports ERROR_EXPANDING with no ID.
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) 
				{
					final String id = playlist.id;
					// Missing extras default to 0, which is not a valid resource ID, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not "", so it still passes this test;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist expandedPlaylist = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						// Reported once here; the result checks below would report it again.
						return;
					}
					else if (playlist != null) 
					{
						// expand playlist
						Resources resources = getResources();
						
						if (resources != null) 
						{
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
	
							// Stored in the field before expanding so a cancel from onStartCommand
							// can reach it during expand.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) 
							{
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
	
								// Metadata is copied from the loaded playlist; only the track
								// lists come from resources.
								expander.description = playlist.description;
								expander.link = playlist.link;
								expander.imageUrl = playlist.imageUrl;
								expander.language = playlist.language;
								// expand and return expanded playlist
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							} 
							else 
							{
								// return null as expander is null
								expandedPlaylist = null;
							}
						} 
						else 
						{
							// return null as resources is null
							expandedPlaylist = null;
						}
					}
					
					// only broadcast if the expander was not cancelled
					if (expander != null && expander.isCancelled())
					{
						// Expander cancellation is checked before the result, so a cancelled
						// expand is reported even if a playlist was built.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// only broadcast if playlist was expanded
						if (expandedPlaylist != null) 
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the save below, so a failed
							// save still leaves the expanded version in place.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// save playlist if specified
						if (saveAfterExpanding) 
						{
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} 
					else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} 
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * These static checks read the stored status, so they answer even when no service instance
	 * exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) 
	{
		Playlist loadedPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) 
		{
			try 
			{
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled open returns null and leaves the status to the caller; a failed one
				// sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Example: saved two hours ago with the default one-day limit gives an age
					// within range and FRESH; saved 25 hours ago gives STALE, and nothing is read.
					long age = now - loader.timestamp;
					// A limit of zero or less turns off the age check.
					if (maxAgeMilliSecs <= 0) 
					{
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} 
					else if (age >= 0 && age <= maxAgeMilliSecs) 
					{
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} 
					else 
					{
						// A timestamp in the future gives a negative age and also lands here; the
						// method then returns null, so the caller sends NOT_LOADED.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} 
			catch (FileNotFoundException e) 
			{
				// Caught before IOException, so a missing file is reported as NOT_FOUND rather
				// than as a general load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) 
	{
		// Success returns early; every failure, including a bad argument or an IOException, falls
		// through to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) 
		{
			setStatus(PlaylistStatus.SAVING);
			
			// save to file
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) 
			{
				try 
				{
					// Saving runs on the worker thread, and only a save that returns normally sets
					// SAVED.
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// broadcast and return
					Intent intent = new Intent();
					intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					
					return;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
				
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) 
	{
		// The field is written first so a broadcast that follows reports this status.
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev614192.app765048.Audio279786.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) 
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) 
			{
				edit.putString("STATUS", status.name());
				// commit writes synchronously on the worker, so readStatus callers see the new
				// status once it returns.
				edit.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) 
	{ 
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev614192.app765048.Audio279786.PlaylistManager", Context.MODE_PRIVATE);
		// With no stored status, for example before the first request, the result is UNKNOWN.
		if (prefs != null && prefs.contains("STATUS")) 
		{
			st = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return st;
	}
	
	private void broadcastError(String filename, String playlistId) 
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which step failed or was cancelled, since every error uses
		// the same action.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
}
