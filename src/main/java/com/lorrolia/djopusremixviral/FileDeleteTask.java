/*
 * Deletes files off the main thread and hands one combined result to a callback back on the main
 * thread.
 */
package com.lorrolia.djopusremixviral;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports on the main thread whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleteFinished(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Starts true, so an empty path list reports success; the non-short-circuit &= still tries
		// every path after one fails.
		boolean deleted = true;
		for(String path : paths) {
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleteFinished(deleted);
	}
}
