package com.mivorio.dev614192.app765048;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them went.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public DeleteTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		boolean success = true;
		for (String path : paths) {
			// &= rather than && so every file is still tried after one fails; a file that does not
			// exist counts as a failure.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		callback.onResult(success);
	}
}
