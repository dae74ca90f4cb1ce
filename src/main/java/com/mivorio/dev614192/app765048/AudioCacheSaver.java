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
 * or ERROR. The old file is replaced only by a complete new one. A save still running when the
 * service is stopped (stopService) is dropped and broadcast as CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.mivorio.dev614192.app765048.extra.FILENAME";

	private volatile boolean stopped;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev614192.app765048.extra.AUDIO_CACHE");
		final File part = new File(getFilesDir(), filename + ".part");
		String result;
		try {
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(part)));
			try {
				map.write(out);
			} finally {
				out.close();
			}
			result = stopped ? "CANCELLED" : part.renameTo(new File(getFilesDir(), filename)) ? "SAVED" : "ERROR";
		} catch (IOException e) {
			result = "ERROR";
		}
		part.delete();
		final Intent broadcast = new Intent("com.mivorio.dev614192.app765048.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
