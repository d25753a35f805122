/*
 * Holds the listener counts, bitrate, up flag and song title of one stream status. The numbers
 * default to 0 and the title to "".
 */
package com.obneren.aghanitorkia_2019;

/**
 * A stream server's status, as its SHOUTcast v1 status page (7.html) gives it. online is 0 when
 * the stream is down. empty() is the one shared "no data" instance; the screens compare with ==.
 */
public class TrackMetadata {
	/**
	 * This field is never reassigned, so every call to empty() returns this same object and
	 * identity checks against it hold.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String title = "";

	/**
	 * The song now playing; never null.
	 */
	public String getTitle() {
		return title;
	}

	public static TrackMetadata empty() {
		return EMPTY;
	}
}
