/*
 * Deletes the file at the first path given to execute on a background thread, then passes the
 * result of File.delete to the callback on the main thread; further paths are ignored and a null
 * callback makes the call fire-and-forget.
 */
package com.obneren.aghanitorkia_2019;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) callback.onResult(result);
	}
}
