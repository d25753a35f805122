/*
 * A single-method listener through which the tag reads hand back a TrackInfo.
 */
package com.obneren.aghanitorkia_2019;

/**
 * Receives the tags of an asset or a file on the UI thread; info is null when they could not be
 * read.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
