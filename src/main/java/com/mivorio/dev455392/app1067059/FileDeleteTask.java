/*
 * Deletes a batch of file paths in AsyncTask's background step. It then reports one combined
 * success flag to the listener from onPostExecute, which runs on the main thread.
 */
package com.mivorio.dev455392.app1067059;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells its listener, on the main thread, whether
 * every one of them was deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface FileDeleteListener {
		void onResult(boolean success);
	}

	private final FileDeleteListener listener;

	FileDeleteTask(FileDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// The non-short-circuit &= still tries every remaining path after a failure. A path
			// that does not exist makes delete() return false. An empty batch reports true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onResult(success);
	}
}
