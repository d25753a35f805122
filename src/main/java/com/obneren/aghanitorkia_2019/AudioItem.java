/*
 * Describes one playlist track and carries it between components as a Parcelable. TrackType maps
 * the codes of the track-types arrays to kinds. The predicates tell how a track is handled: ASSET
 * tracks are opened from the app's assets, and REMOTE ones can be downloaded by the cache. matches
 * and areSame compare tracks by uri and type only, ignoring title and tags.
 */
package com.obneren.aghanitorkia_2019;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name under the playlist's asset folder for an asset
 * track, and a URL otherwise.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, as written in the *_track_types arrays.
	 */
	public enum TrackType {
		/** A file under assets/&lt;folder&gt;/ */
		ASSET("asset"),
		/** An audio file at an http URL */
		REMOTE("remote"),
		/** A live stream URL */
		STREAM("stream"),
		/** An RSS feed URL, replaced by the feed's enclosures when a playlist is expanded */
		PODCAST("podcast");

		final String code;

		TrackType(String code) {
			this.code = code;
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * The type written as code in a track-types array; an unknown code gives null.
		 */
		static TrackType fromCode(String code) {
			for (TrackType t : values()) {
				// The match ignores case and surrounding spaces, so " Remote " gives REMOTE; a
				// null code is compared as "", which no type has, so it gives null.
				if (t.code.equalsIgnoreCase(code == null ? "" : code.trim())) {
					return t;
				}
			}
			return null;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * The shared placeholder item; it matches no track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * True for an audio file at a URL, one the cache can download.
	 */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE;
	}

	/**
	 * True when the uri is a web address worth showing beside the title.
	 */
	public boolean isRemote() {
		// Tests the uri rather than the type, so a STREAM or PODCAST track with an http or https
		// URL counts as remote too.
		return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * True when both name the same track.
	 */
	public boolean matches(AudioItem other) {
		// An item with a null uri, such as the placeholder, matches nothing, not even itself.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	/**
	 * Null-safe matches: two nulls are the same, a null and an item are not.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.matches(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here must be the read order in createFromParcel; type travels as its
		// enum name, or as null.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type == null ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first three strings land in uri,
			// title and description in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String type = in.readString();
			item.type = (type == null ? null : TrackType.valueOf(type));
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
