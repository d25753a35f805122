/*
 * Reads a remote file's tags on a background thread with MediaMetadataRetriever, turns them into a
 * TrackInfo, and hands it, or null on failure, to the callback on the UI thread.
 */
package com.obneren.aghanitorkia_2019;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file at an http URL and answers on the UI thread; null when it cannot be
 * read.
 */
public class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	public FileMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return TrackInfo.from(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// Runs after either outcome; an IOException from release is dropped so it cannot
				// replace the result.
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// Called without a null check, so the callback must not be null.
		callback.onTrackInfo(info);
	}
}
