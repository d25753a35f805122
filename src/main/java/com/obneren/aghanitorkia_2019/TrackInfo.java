/*
 * Holds the artist, album and year tags that from copies out of a MediaMetadataRetriever whose
 * data source the caller has already set. Each field keeps whatever extractMetadata returned, so
 * each one may be null.
 */
package com.obneren.aghanitorkia_2019;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an asset or a file; a field is null when the file has no such tag.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;

	/**
	 * The tags of the retriever's data source.
	 */
	static TrackInfo from(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}
}
