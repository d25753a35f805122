/*
 * Pairs a MediaMetadataRetriever with the TrackInfoCallback passed in: doInBackground fills a
 * TrackInfo from the retriever, and onPostExecute forwards whatever came back.
 */
package com.obneren.aghanitorkia_2019;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset opened with AssetManager.openFd, closes the descriptor and answers on
 * the UI thread; null when the asset cannot be read.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	public AssetMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is used; its offset and length select the asset's bytes
			// inside the file the descriptor points into.
			retriever.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(), afds[0].getLength());
			return TrackInfo.from(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// The retriever and the descriptor are both released on every path, whether
				// reading the tags succeeded or not.
				retriever.release();
				afds[0].close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
