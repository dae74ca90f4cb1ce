package com.mivorio.dev614192.app765048;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the map saved under FILENAME in the app's files directory and broadcasts it as LOADED
 * (extra AUDIO_CACHE); a file that isn't there loads as an empty map. An unreadable file gives
 * ERROR.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * The same key AudioCacheSaver uses, so a load and a save name the same file.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev614192.app765048.extra.FILENAME";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			// IntentService may hand over a null intent; there is then nothing to load or report.
			return;
		}
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final File file = new File(getFilesDir(), filename);
		AudioCacheMap map = null;
		try {
			// A missing file counts as an empty cache and is reported as LOADED, not ERROR.
			if (!file.exists()) {
				map = new AudioCacheMap();
			} else {
				final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				try {
					map = AudioCacheMap.read(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException | IllegalArgumentException e) {
			// A truncated file or an unknown status name ends here and is reported as ERROR, with
			// no map.
			map = null;
		}
		final String result = map == null ? "ERROR" : "LOADED";
		final Intent broadcast = new Intent("com.mivorio.dev614192.app765048.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename goes back so a receiver can tell which load finished.
		broadcast.putExtra(EXTRA_FILENAME, filename);
		if (map != null) {
			broadcast.putExtra("com.mivorio.dev614192.app765048.extra.AUDIO_CACHE", map);
		}
		sendBroadcast(broadcast);
	}
}
