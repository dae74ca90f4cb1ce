/*
 * Keeps an in-memory audio cache map and coordinates the separate downloader, saver and loader
 * services that fill it, persist it and swap it. Requests arrive as start-command actions or
 * direct calls; each one updates the map and starts a worker service, whose result broadcasts come
 * back through three receivers registered in onCreate. Those receivers update item status, and
 * each status change is re-broadcast and also forwarded to an optional listener. Switching to
 * another cache file first saves the current one; the pending file is loaded only after the saver
 * reports back, so the two files never share one in-flight map.
 */
package com.mivorio.dev614192.app765048;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every Cache method falls back to an empty or false value once onDestroy has cleared the map, so
 * callers bound after teardown get no exception.
 */
public class AudioCacheService extends Service implements Cache {
	/**
	 * The loading and saving flags go true when a worker service is started and back to false when
	 * its matching result broadcast arrives.
	 */
	private boolean loading, saving;
	private Cache cache;
	/**
	 * loadedFile is the file the current map came from and the one saved on destroy; pendingFile
	 * holds the switch target while the current map is being saved first.
	 */
	private String loadingFile, savingFile, loadedFile = "", pendingFile = "";
	private Cache.Listener listener;
	
	public AudioCacheService() {
		super();
		cache = new AudioCacheMap();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Hands the service itself to the binder so bound clients call the Cache methods directly.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, not onBind, when a client binds again.
		return true;
	}
	
	private final Handler handler = new Handler();

	@Override
	public void onCreate() {
	    // The constructor already built a map, so this only replaces it when it was cleared or is
	    // the shared EMPTY instance.
	    if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
	    // The map's own status callback is wrapped here: every change goes out as a STATUS_CHANGE
	    // broadcast and then to any listener set through setListener.
	    cache.setListener(new Cache.Listener() {
			
			@Override
			public void onStatusChanged(final String path, final CacheItem.Status status) {
				broadcastStatus(path, status);
				if(listener != null) {
					listener.onStatusChanged(path, status);
				}
			}
		});
		// Each receiver is created and registered only once; onDestroy nulls the fields, so a
		// later onCreate registers fresh ones.
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app765048.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev614192.app765048.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev614192.app765048.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev614192.app765048.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app765048.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev614192.app765048.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev614192.app765048.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// The save and load trackers start empty so the first saveCache or loadCache call
				// is not mistaken for a repeat of one already running.
				saving = false;
				savingFile = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app765048.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev614192.app765048.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev614192.app765048.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		// From API 33 the not-exported flag is passed, so these receivers accept only broadcasts
		// sent from within this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    final String action = intent.getAction();
	    if (action.equals("com.mivorio.dev614192.app765048.AudioCache.action.START")) {
	        // No work needed for this action.
	    } else if (action.equals("com.mivorio.dev614192.app765048.AudioCache.action.SAVE_CACHE")) {
	    	// A missing or empty filename falls back to the default cache file for both saving and
	    	// loading.
	    	String filename = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.FILENAME");
	    	if (filename == null || filename.length() == 0) {
	    		filename = "com.mivorio.dev614192.app765048_cache.dat";
	    	}
	    	saveCache(filename);
	    } else if (action.equals("com.mivorio.dev614192.app765048.AudioCache.action.LOAD_CACHE")) {
	    	String filename = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.FILENAME");
	    	if (filename == null || filename.length() == 0) {
	    		filename = "com.mivorio.dev614192.app765048_cache.dat";
	    	}
	    	loadCache(filename);
	    } else if (action.equals("com.mivorio.dev614192.app765048.AudioCache.action.SET_ITEM")) {
	    	// No work needed for this action.
	    } else if (action.equals("com.mivorio.dev614192.app765048.AudioCache.action.DOWNLOAD")) {
	    	final String file = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.FROM_URI");
	    	final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev614192.app765048.extra.OVERWRITE", false);
	    	final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev614192.app765048.extra.AUTOPLAY", false);
	    	// The request's overwrite flag decides here whether to fetch again; the worker itself
	    	// is always told not to overwrite.
	    	download(file, overwrite, autoplay);
	    } else if (action.equals("com.mivorio.dev614192.app765048.AudioCache.action.DELETE")) {
	    	final String file = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.FROM_URI");
	    	deleteItem(file);
	    }

	    // Not restarted if killed
	    return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so result broadcasts from workers still running are no
		// longer handled here.
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// Clearing savingFile before the final save keeps saveCache from skipping loadedFile
			// as a duplicate of an earlier save.
			savingFile = "";
		}
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// The save has to run before the map is cleared, because saveCache does nothing when the
		// map is null.
		saveCache(loadedFile);
		if(cache != null) {
			cache.setListener(null);
		}
		// Dropping the map also detaches its listener, so later status changes from it reach
		// nobody.
		cache = null;
	}
	
	@Override
	public final CacheItem getCacheItem(final String path) {
		return cache != null ? cache.getCacheItem(path) : CacheItem.empty();
	}
	
	@Override
	public final String getCachePath() {
		return cache != null ? cache.getCachePath() : "";
	}
	
	@Override
	public final void setListener(final Listener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(final String path, final int percent) {
		if(cache != null) cache.setProgress(path, percent);
	}

	@Override
	public final void setProgressStatus(final String path, final int percent,
			final CacheItem.Status status) {
		if(cache != null) cache.setProgressStatus(path, percent, status);
	}

	@Override
	public final void setStatus(final String path, final CacheItem.Status status) {
		if(cache != null) cache.setStatus(path, status);
	}
	
	@Override
	public final void setFilePath(final String path, final String filePath) {
		if(cache != null) cache.setFilePath(path, filePath);
	}

	@Override
	public final void setDownloaded(final String path, final boolean downloaded) {
		if(cache != null) cache.setDownloaded(path, downloaded);
	}

	/**
	 * Returns true when a download was started or the item was already cached, and false for a
	 * null or empty path, a cleared map, or when NetworkPrefs reports the cache unavailable.
	 */
	public final boolean download(final String path, final boolean overwrite, final boolean launch) {
		boolean result = false;
		if(cache != null && path != null && path.length() > 0) {
			String toPath = null;
			// Short-circuiting decides the branch: with overwrite false and the item marked
			// downloaded, toPath is read and the file's existence is checked. The else branch is
			// reached only when that check passed, so toPath always holds a path there; for a new
			// item the first two tests end evaluation early and toPath stays null.
			if(overwrite || !cache.isDownloaded(path) || !new File(toPath = cache.getFilePath(path)).exists()) {
				if(NetworkPrefs.isCacheAvailable()) {
					// QUEUED is set before the worker starts, so cancelDownload ignores the item
					// until the downloader reports DOWNLOADING.
					cache.setStatus(path, CacheItem.Status.QUEUED);
	                final File outDir = new File(cache.getCachePath());
	                // The cache directory is created ahead of time so the downloader can write the
	                // target file straight away.
	                outDir.mkdirs();
					final String outFile = cache.createFilePath(path);
					cache.setFilePath(path, outFile);
					final Intent intentDownload = new Intent(AudioCacheService.this, FileDownloader.class);
					intentDownload.putExtra("com.mivorio.dev614192.app765048.extra.FROM_URI", path);
					intentDownload.putExtra("com.mivorio.dev614192.app765048.extra.TO_PATH", cache.getFilePath(path));
					intentDownload.putExtra("com.mivorio.dev614192.app765048.extra.ACCEPT_HEADER", "audio/*");
					intentDownload.putExtra("com.mivorio.dev614192.app765048.extra.AUTOPLAY", launch);
					intentDownload.putExtra("com.mivorio.dev614192.app765048.extra.OVERWRITE", false);
					final ArrayList<String> badTypes = new ArrayList<String>();
					badTypes.add("text/html");
					// Responses of type text/html are listed as unacceptable, so the downloader
					// can reject an HTML page served instead of audio.
					intentDownload.putStringArrayListExtra("com.mivorio.dev614192.app765048.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
					startService(intentDownload);
					result = true;
				}
			} else {
				// The file is already on disk, so no download runs; READY is set and
				// ALREADY_IN_CACHE carries the existing path and the autoplay flag.
				cache.setStatus(path, CacheItem.Status.READY);
				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev614192.app765048.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev614192.app765048.extra.FROM_URI", path);
				intent.putExtra("com.mivorio.dev614192.app765048.extra.TO_PATH", toPath);
				intent.putExtra("com.mivorio.dev614192.app765048.extra.AUTOPLAY", launch);
				sendBroadcast(intent);
				result = true;
			}
			
		}
		return result;
	}

	@Override
	public final boolean hasItem(final String path) {
		return cache != null ? cache.hasItem(path) : false;
	}

	@Override
	public final boolean isDownloaded(final String path) {
		return cache != null ? cache.isDownloaded(path) : false;
	}

	@Override
	public final CacheItem.Status getStatus(final String path) {
		return cache != null ? cache.getStatus(path) : CacheItem.Status.NONE;
	}

	@Override
	public final String getFilePath(final String path) {
		return cache != null ? cache.getFilePath(path) : "";
	}

	@Override
	public final String getFileName(final String path) {
		return cache != null ? cache.getFileName(path) : "";
	}

	@Override
	public final String createFilePath(final String path) {
		return cache != null ? cache.createFilePath(path) : "";
	}
	
	/**
	 * Only an item whose status is DOWNLOADING is cancelled; a QUEUED item gets no cancel request
	 * from here.
	 */
	public final void cancelDownload(final String path) {
		if(cache != null && path != null && path.length() > 0) {
			final CacheItem.Status status = cache.getStatus(path);
			if(status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
				final Intent intent = new Intent("com.mivorio.dev614192.app765048.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev614192.app765048.extra.FROM_URI", path);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true once the preconditions pass, even though the file is deleted asynchronously; a
	 * failed delete is reported later through an ERROR broadcast, not through this result.
	 */
	public final boolean deleteItem(final String path) {
		boolean result = false;
		if(cache != null && path != null && path.length() > 0 && NetworkPrefs.isCacheAvailable() && cache.isDownloaded(path)) {
			final String toPath = cache.getFilePath(path);
			if(toPath != null && toPath.length() > 0) {
				File fCache = new File(toPath);
				if(fCache.exists()) {
					// On success the item stays in the map but is marked not downloaded and READY,
					// so a later download call fetches it again.
					DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback() {
						
						@Override
						public void onResult(boolean success) {
	                        if(success) {
	                            cache.setDownloaded(path, false);
								cache.setStatus(path, CacheItem.Status.READY);
	                            broadcastDeleted(path, toPath);
	                        } else {
	                            broadcastError(getString(R.string.unable_to_delete_file, toPath), path);
	                        }
						}
					});
					task.execute(toPath);
				} else {
					// A file already gone from disk is treated as deleted at once, with no DELETED
					// broadcast.
					cache.setDownloaded(path, false);
					cache.setStatus(path, CacheItem.Status.READY);
				}
			}
			result = true;
		}
		return result;
	}
	
	final void broadcastStatus(final String path, final CacheItem.Status status) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614192.app765048.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614192.app765048.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev614192.app765048.extra.FILE", path);
		sendBroadcast(intent);
	}

	/**
	 * Sends an ERROR broadcast with an empty FILE extra for failures that have no path or message.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614192.app765048.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614192.app765048.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastError(final String file) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614192.app765048.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614192.app765048.extra.FILE", file);
		sendBroadcast(intent);
	}
	
	/**
	 * Translates downloader broadcasts into map status changes and re-broadcasts them under this
	 * service's own actions.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

	    public FileDownloaderReceiver() {
	        super();
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if("com.mivorio.dev614192.app765048.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	        	final String fromPath = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.FROM_URI");
	        	// Broadcasts for paths not in the current map are ignored, for example after the
	        	// map was swapped for another cache file.
	        	if(fromPath != null && fromPath.length() > 0 && cache.hasItem(fromPath)) {
	        		final String toPath = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.TO_PATH");
	        		cache.setStatus(fromPath, CacheItem.Status.DOWNLOADING);
	        		broadcastDownloading(fromPath, toPath);
	        	}
	        }
	        // This check is a separate if, not an else-if, but one intent carries one action, so
	        // at most one branch runs.
	        if("com.mivorio.dev614192.app765048.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	            final String fromPath = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.FROM_URI");
	            if(fromPath != null && fromPath.length() > 0 && cache.hasItem(fromPath)) {
	                final String toPath = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.TO_PATH");
	                // The downloaded flag is set before the status, so by the time the status
	                // change is broadcast the item already counts as downloaded.
	                cache.setDownloaded(fromPath, true);
	                cache.setStatus(fromPath, CacheItem.Status.DOWNLOADED);
	                final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev614192.app765048.extra.AUTOPLAY", false);
	                broadcastDownloaded(fromPath, toPath, autoplay);
	            }
	        } else if("com.mivorio.dev614192.app765048.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        	final String path = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.FROM_URI");
	        	if(path != null && path.length() > 0 && cache.hasItem(path)) {
	        		cache.setStatus(path, CacheItem.Status.CANCELLED);
	            }
	        } else if("com.mivorio.dev614192.app765048.FileDownloader.broadcast.ERROR".equals(action)) {
	        	final String path = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.FROM_URI");
	        	if(path != null && path.length() > 0 && cache.hasItem(path)) {
	        		cache.setStatus(path, CacheItem.Status.ERROR);
	        		final String message = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.ERROR_MESSAGE");
	        		// A message from the downloader is passed on together with the path; without
	        		// one, the bare error broadcast is sent and the path is not included.
	        		if(message != null && message.length() > 0) {
	        			broadcastError(message, path);
	        		} else {
	        			broadcastError();
	        		}
	        	}
	        }
	    }
	    
	}

	private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles saver results; only a reply whose filename matches savingFile counts, and replies
     * for other files are dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.mivorio.dev614192.app765048.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.FILENAME");
                if(file != null && file.equals(savingFile)) {
                    broadcastSaved(file);
                    saving = false;
					savingFile = "";
                	// SAVED, CANCELLED and ERROR all end the save the same way and then load any
                	// pending switch target, so a failed save still lets the switch go ahead.
                	if (pendingFile != null && pendingFile.length() > 0) {
                		loadCache(pendingFile);
                		pendingFile = "";
                	}
                }
            } else if("com.mivorio.dev614192.app765048.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.FILENAME");
                if(file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    saving = false;
					savingFile = "";
                	if (pendingFile != null && pendingFile.length() > 0) {
                		loadCache(pendingFile);
                		pendingFile = "";
                	}
                }
            } else if("com.mivorio.dev614192.app765048.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.FILENAME");
                if(file != null && file.equals(savingFile)) {
                    broadcastError();
                    saving = false;
					savingFile = "";
                	if (pendingFile != null && pendingFile.length() > 0) {
                		loadCache(pendingFile);
                		pendingFile = "";
                	}
                }
            }
            
        }
    }

	
    private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Handles loader results and, on success, swaps in the map carried by the broadcast.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		public AudioCacheLoaderReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
		    final String action = intent.getAction();
		    if("com.mivorio.dev614192.app765048.AudioCacheLoader.broadcast.LOADED".equals(action)) {
		        final String file = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.FILENAME");
		        if(file != null && file.equals(loadingFile)) {
					loadedFile = file;
		            // The loaded map replaces the current one, so its status listener must be
		            // attached again below; until then its changes reach nobody.
		            cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev614192.app765048.extra.AUDIO_CACHE");
                	// The load that was waited for has finished, so the pending marker is cleared
                	// to stop it being loaded a second time.
                	if (file.equals(pendingFile)) {
                		pendingFile = "";
                	}
		    	    cache.setListener(new Cache.Listener() {
		    			
		    			@Override
		    			public void onStatusChanged(final String path, final CacheItem.Status status) {
		    				broadcastStatus(path, status);
		    				if(listener != null) {
		    					listener.onStatusChanged(path, status);
		    				}
		    			}
		    		});
		            broadcastLoaded(file);
		            loading = false;
		            loadingFile = "";
		        }
		    } else if("com.mivorio.dev614192.app765048.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
		        final String file = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.FILENAME");
		        if(file != null && file.equals(loadingFile)) {
		            broadcastCancelled(file);
		            loading = false;
		            loadingFile = "";
		        }
		    } else if("com.mivorio.dev614192.app765048.AudioCacheLoader.broadcast.ERROR".equals(action)) {
		        final String file = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.FILENAME");
		        if(file != null && file.equals(loadingFile)) {
		            broadcastError();
		            loading = false;
		            loadingFile = "";
		        }
		    }
		    
		}
	}


	private AudioCacheLoaderReceiver loaderReceiver;


	/**
	 * Chooses one of three paths. With no file loaded yet, the new file is loaded at once; with
	 * the same file loaded, any pending switch is dropped; with another file loaded, for example
	 * loadedFile "a.dat" and file "b.dat", "b.dat" becomes pending and "a.dat" is saved, and the
	 * saver receiver loads "b.dat" when the save ends.
	 */
	public final void switchCache(final String file) {
		if (file.length() > 0) {
			if (loadedFile != null && loadedFile.length() != 0) {
				if (!file.equals(loadedFile)) {
					pendingFile = file;
					saveCache(loadedFile);
				} else {
                	pendingFile = "";
				}
			} else {
				loadCache(file);
			}
		}
	}

	private void saveCache(final String file) {
        // A second request for the file already being saved is ignored; a different file replaces
        // savingFile, so a later reply for the earlier file no longer matches and is dropped.
        if(file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {
            final Intent intentSaver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The whole map goes to the saver as a parcelable extra, which needs the Cache to be
            // an AudioCacheMap at runtime.
            intentSaver.putExtra("com.mivorio.dev614192.app765048.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intentSaver.putExtra("com.mivorio.dev614192.app765048.extra.FILENAME", file);
            saving = true;
			savingFile = file;
            startService(intentSaver);
        }
	}
	
	final void loadCache(final String file) {
	    // Needs a live map even though the loader replaces it, and a repeat request for the file
	    // already loading is ignored.
	    if (file != null && file.length() > 0 && cache != null && !file.equals(loadingFile)) {
			final Intent intentLoader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
	        intentLoader.putExtra("com.mivorio.dev614192.app765048.extra.FILENAME", file);
	        loading = true;
			loadingFile = file;
	        startService(intentLoader);
        	// Loading the pending file directly settles the switch, so the pending marker is
        	// cleared to stop the saver receiver from loading it again.
        	if (file.equals(pendingFile)) {
        		pendingFile = "";
        	}
	    }
	}
	
	final void broadcastDownloading(final String source, final String target) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614192.app765048.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614192.app765048.extra.FROM_URI", source);
		intent.putExtra("com.mivorio.dev614192.app765048.extra.TO_PATH", target);
		sendBroadcast(intent);
	        
	}

	final void broadcastDownloaded(final String source, final String target, final boolean launch) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614192.app765048.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614192.app765048.extra.FROM_URI", source);
		intent.putExtra("com.mivorio.dev614192.app765048.extra.TO_PATH", target);
		intent.putExtra("com.mivorio.dev614192.app765048.extra.AUTOPLAY", launch);
		sendBroadcast(intent);
	        
	}
	
	final void broadcastDeleted(final String source, final String target) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614192.app765048.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614192.app765048.extra.FROM_URI", source);
		intent.putExtra("com.mivorio.dev614192.app765048.extra.TO_PATH", target);
		sendBroadcast(intent);
	}

    final void broadcastSaved(final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614192.app765048.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614192.app765048.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614192.app765048.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614192.app765048.extra.FILENAME", file);
        sendBroadcast(intent);
    }
	
    /**
     * Unlike the other two error overloads, this one adds the message extra next to the file, so
     * receivers can show a cause.
     */
    final void broadcastError(final String message, final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614192.app765048.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614192.app765048.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev614192.app765048.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Used for both save and load cancellation, so the FILENAME extra alone does not tell
     * receivers which of the two was cancelled.
     */
    final void broadcastCancelled(final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614192.app765048.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614192.app765048.extra.FILENAME", file);
        sendBroadcast(intent);
    }
}
