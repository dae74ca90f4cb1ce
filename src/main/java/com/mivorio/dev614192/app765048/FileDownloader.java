package com.mivorio.dev614192.app765048;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time on the IntentService worker thread, and
 * broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The file is written next to
 * TO_PATH and renamed to it only when complete, so TO_PATH never holds a partial download.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.mivorio.dev614192.app765048.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.mivorio.dev614192.app765048.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev614192.app765048.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.mivorio.dev614192.app765048.extra.TO_PATH";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev614192.app765048.extra.AUTOPLAY";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614192.app765048.extra.ERROR_MESSAGE";

	/**
	 * Empty when idle, so a cancel for any URI matches nothing; volatile because the main thread
	 * reads it while the worker writes it.
	 */
	private volatile String current = "";
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A cancel is handled here on the main thread, because the worker is busy with the download
	 * it is meant to stop. The cancel intent then passes through the queue and is ignored there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the download running now is stopped; a cancel for a queued one is lost, since
		// onHandleIntent clears the flag before each new download.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())
				&& current.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
			cancelled = true;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		final String from = intent.getStringExtra(EXTRA_FROM_URI);
		final String to = intent.getStringExtra(EXTRA_TO_PATH);
		final List<String> refused = intent.getStringArrayListExtra("com.mivorio.dev614192.app765048.extra.UNACCEPTABLE_MIME_TYPES");
		// Cleared before current is set, so a cancel meant for an earlier download cannot stop
		// this one.
		cancelled = false;
		current = from;
		broadcast("DOWNLOADING", intent, null);
		// Asking for it makes the system create the app's external cache directory, which
		// AudioCacheMap.getCachePath() names and apps may not create themselves (Android 11+).
		getExternalCacheDir();
		// For example, TO_PATH /cache/a.mp3 is written as /cache/a.mp3.part until complete.
		final File part = new File(to + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.mivorio.dev614192.app765048.extra.ACCEPT_HEADER"));
			final int code = connection.getResponseCode();
			final String type = connection.getContentType();
			// "audio/MPEG; charset=x" becomes "audio/mpeg"; with no Content-Type the type is "",
			// refused only if the list holds "".
			final String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			// Any answer outside 200 to 299 is an error, including 304 and redirects the
			// connection did not follow.
			if (code / 100 != 2) {
				broadcast("ERROR", intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
			} else if (refused != null && refused.contains(mimeType)) {
				broadcast("ERROR", intent, "Not an audio file (" + mimeType + "): " + from);
			} else {
				final InputStream in = connection.getInputStream();
				final OutputStream out = new FileOutputStream(part);
				try {
					final byte[] buffer = new byte[16384];
					int count;
					// The flag is checked before each read of up to 16384 bytes, so a cancel lands
					// within one buffer, or once a blocked read returns.
					while (!cancelled && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
					in.close();
				}
				if (cancelled) {
					part.delete();
					broadcast("CANCELLED", intent, null);
				} else if (part.renameTo(new File(to))) {
					broadcast("DOWNLOADED", intent, null);
				} else {
					part.delete();
					broadcast("ERROR", intent, "Unable to write " + to);
				}
			}
		} catch (IOException e) {
			// The part file may not exist yet when opening or the response failed; delete then
			// just returns false.
			part.delete();
			broadcast("ERROR", intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Cleared in finally, so a cancel that arrives after this download ended matches
			// nothing.
			current = "";
		}
	}

	private void broadcast(final String what, final Intent request, final String message) {
		final Intent intent = new Intent(BROADCAST + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		// AUTOPLAY is passed through unchanged, so the receiver of every outcome knows what the
		// request asked for.
		intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
		if (message != null) {
			intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		}
		sendBroadcast(intent);
	}
}
