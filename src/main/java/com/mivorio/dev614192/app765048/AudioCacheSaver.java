/*
 * Runs on the IntentService worker thread. It takes the parcelled map from the intent and writes
 * it with AudioCacheMap.write into the named file, replacing what was there. It then broadcasts
 * SAVED or ERROR and echoes the filename, so the receiver can tell which save ended.
 */
package com.mivorio.dev614192.app765048;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map under FILENAME in the app's files directory and broadcasts SAVED,
 * or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.mivorio.dev614192.app765048.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev614192.app765048.extra.AUDIO_CACHE");
		String result;
		try {
			// An IOException from opening, writing or the close in finally makes the result ERROR.
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(getFilesDir(), filename))));
			try {
				map.write(out);
			} finally {
				out.close();
			}
			result = "SAVED";
		} catch (IOException e) {
			result = "ERROR";
		}
		final Intent broadcast = new Intent("com.mivorio.dev614192.app765048.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
