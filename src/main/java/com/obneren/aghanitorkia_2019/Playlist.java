/*
 * Holds an ordered list of AudioItems with a current index and a play order, and steps through
 * them according to the repeat and shuffle modes. In sequential mode the play position is the item
 * index itself. In shuffle mode it is a position in order, which maps to an item index.
 * PlaylistLoader saves and restores a whole playlist as a JSON file in private storage, including
 * its modes, order and current index. PlaylistBuilder collects tracks from resource arrays,
 * expands podcast entries into their feed's episodes over HTTP, and builds the playlist.
 */
package com.obneren.aghanitorkia_2019;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current track, its play order and its repeat and shuffle modes.
 * Screens build a static playlist from their track arrays; the playlist managers load, expand and
 * save the others.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Why the playlist moves on: a user's "next", or the end of the current track. */
	public enum AdvanceReason { MANUAL, TRACK_FINISHED }

	/**
	 * This is the only source, so every playlist, built or loaded, gets it.
	 */
	public enum PlaylistSource { AUTOMATIC }

	public String id;
	public String name;
	public String description;
	public String author;
	public String coverImage;
	public String groupings;
	/** Asset sub-folder of the asset tracks: the part of the name before the first '/'. */
	public String folder;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * Saved and restored by name in the JSON file; no method here changes it.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/**
	 * Fixed at construction, and nothing here adds or removes items, so order always holds one
	 * entry per item.
	 */
	private final List<AudioItem> items;
	/** Play order used in shuffle mode: item indexes. */
	private int[] order;
	/**
	 * Item index of the current track, or -1 for none.
	 */
	private int currentIndex = -1;

	private Playlist(List<AudioItem> items) {
		this.items = items;
		order = new int[items.size()];
		// Starts as the identity order, so switching to shuffle mode without calling shuffle()
		// plays the tracks in list order.
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/**
	 * Called before a screen syncs its playlist with the service's one; a playlist needs no
	 * preparing, so it does nothing.
	 */
	static void prepare() {
	}

	/**
	 * True when the track-types array holds a podcast feed, so that the playlist must be expanded
	 * by its manager rather than built from the arrays.
	 */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		// Only entries present in both arrays are checked, and a single podcast entry is enough.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromCode(types[i]) == AudioItem.TrackType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// With 3 items, index 2 is kept, while 5 or -2 become -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// Guards -1, so index -1 is never reported as current.
		return currentIndex != -1 && currentIndex == index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Returns the first item for which AudioItem.matches holds.
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		// A null uri returns -1 without looking at any item.
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Same playlist: the same id, whatever its tracks. */
	public boolean isSameAs(Playlist other) {
		// Two playlists with null ids are never the same.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same playlist with the same tracks, order and current track. */
	public boolean isEqualTo(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist p = (Playlist) other;
		// The repeat and shuffle modes are not compared, so copies that differ only in mode count
		// as equal.
		return isSameAs(p) && hasSameOrder(p) && currentIndex == p.currentIndex;
	}

	/** The same tracks in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		// The order arrays are compared even in sequential mode, where they are not used.
		if (other == null || other.items.size() != items.size() || !Arrays.equals(order, other.order)) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Draws a new play order. The current track leads it, so it is not played again soon.
	 */
	public void shuffle() {
		List<Integer> shuffled = new ArrayList<Integer>();
		// The current track is kept out of the draw; with no current track (-1), every index is
		// drawn.
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				shuffled.add(i);
			}
		}
		Collections.shuffle(shuffled);
		if (isValidIndex(currentIndex)) {
			// With 4 items, current index 2 and a draw of [3, 0, 1], the order becomes [2, 3, 0,
			// 1].
			shuffled.add(0, currentIndex);
		}
		// In either case shuffled holds exactly one entry per item, so it fills order completely.
		for (int i = 0; i < order.length; i++) {
			order[i] = shuffled.get(i);
		}
	}

	/** Position of the current track in the play order, -1 for none. */
	private int playPosition() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return currentIndex;
		}
		// The search is linear; with no current track nothing matches and the result is -1.
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) {
				return i;
			}
		}
		return -1;
	}

	private void moveTo(int position) {
		// Maps a position to an item index: in shuffle mode, position 1 of order [2, 3, 0, 1] is
		// item 3.
		currentIndex = (shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position);
	}

	/**
	 * Moves to the previous track of the play order. At the first track it wraps around only when
	 * all tracks repeat.
	 */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		// With no current track this is -2, which the branch below turns into the first position.
		int position = playPosition() - 1;
		if (position < 0) {
			// Wraps only from the first position: with 5 items and ALL_TRACKS, position 0 goes to
			// 4. Otherwise it stays at 0, and with no current track it moves to 0.
			position = (repeatMode == RepeatMode.ALL_TRACKS && playPosition() == 0 ? items.size() - 1 : 0);
		}
		moveTo(position);
	}

	/**
	 * Moves to the next track of the play order.
	 * @return false when a finished track has no successor, so playback ends
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Repeat-one replays a finished track by leaving the current index as it is; a manual next
		// still moves on.
		if (reason == AdvanceReason.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// With no current track this is 0, so the first advance goes to the first track of the
		// play order.
		int position = playPosition() + 1;
		if (position >= items.size()) {
			// A user's "next" always wraps; a finished last track wraps only when all repeat.
			if (reason == AdvanceReason.TRACK_FINISHED && repeatMode != RepeatMode.ALL_TRACKS) {
				// With 3 items at position 2 and repeat OFF, a finished track returns false and
				// keeps the current index, while MANUAL moves to 0.
				return false;
			}
			position = 0;
		}
		moveTo(position);
		return true;
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's private storage.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Set from another thread to cancel a load. */
		volatile LoaderState state = LoaderState.PENDING;
		/** When the playlist was saved, in ms. */
		long timestamp;
		/**
		 * The playlist to save, or the one last loaded; null until one is given or loaded.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		/**
		 * Used before save, which needs a playlist.
		 */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		/**
		 * Reads the file; a missing file throws FileNotFoundException.
		 */
		void load(Context context, String filename) throws IOException {
			// A load cancelled before it starts returns quietly: state stays CANCELLED and the
			// playlist is unchanged.
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			// A missing file throws here, before anything is read.
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Cancel is checked between reads, so even a large file stops within one buffer.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
					text.write(buffer, 0, n);
				}
				// Bytes are decoded only after the whole file is read, so a multi-byte character
				// split between two buffers still decodes correctly.
				if (isCancelled()) {
					return;
				}
				JSONObject json = new JSONObject(text.toString("UTF-8"));
				// The get calls throw JSONException when a required key is missing, while optional
				// fields use optString.
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				// A cancel during parsing keeps state CANCELLED, although the playlist and
				// timestamp have already been replaced.
				if (!isCancelled()) {
					state = LoaderState.DONE;
				}
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unreadable playlist file " + filename, e);
			} finally {
				in.close();
			}
		}

		/**
		 * The loaded playlist.
		 */
		Playlist getPlaylist(Context context) {
			// Null until a load completes, or when the loader was made without a playlist; the
			// context is not used.
			return playlist;
		}

		void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				// The save time goes both into the file and into timestamp, and a later load reads
				// it back.
				timestamp = System.currentTimeMillis();
				JSONObject json = toJson(playlist);
				json.put("timestamp", timestamp);
				out.write(json.toString().getBytes("UTF-8"));
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unwritable playlist " + playlist.id, e);
			} finally {
				out.close();
			}
		}

		/**
		 * JSONObject.put with a null value removes the key, so null fields are left out of the
		 * file and fromJson reads them back as null through optString.
		 */
		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", p.id);
			json.put("name", p.name);
			json.put("description", p.description);
			json.put("author", p.author);
			json.put("coverImage", p.coverImage);
			json.put("groupings", p.groupings);
			json.put("folder", p.folder);
			json.put("source", p.source.name());
			json.put("repeatMode", p.repeatMode.name());
			json.put("shuffleMode", p.shuffleMode.name());
			json.put("playerState", p.playerState.name());
			json.put("currentIndex", p.currentIndex);
			JSONArray order = new JSONArray();
			JSONArray tracks = new JSONArray();
			for (int i = 0; i < p.items.size(); i++) {
				AudioItem item = p.items.get(i);
				// Written item by item, so the stored order has exactly as many entries as there
				// are tracks.
				order.put(p.order[i]);
				tracks.put(new JSONObject()
						.put("uri", item.uri)
						.put("title", item.title)
						.put("description", item.description)
						.put("type", item.type.code)
						.put("artist", item.artist)
						.put("album", item.album)
						.put("year", item.year));
			}
			json.put("order", order);
			json.put("tracks", tracks);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject t = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
						t.optString("description", null), AudioItem.TrackType.fromCode(t.getString("type")));
				item.artist = t.optString("artist", null);
				item.album = t.optString("album", null);
				item.year = t.optString("year", null);
				items.add(item);
			}
			// The playlist is built from the tracks first so that order gets their count; the
			// stored order then overwrites the identity order.
			Playlist p = new Playlist(items);
			p.id = json.optString("id", null);
			p.name = json.optString("name", null);
			p.description = json.optString("description", null);
			p.author = json.optString("author", null);
			p.coverImage = json.optString("coverImage", null);
			p.groupings = json.optString("groupings", null);
			p.folder = json.optString("folder", null);
			p.source = PlaylistSource.valueOf(json.getString("source"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
			JSONArray order = json.getJSONArray("order");
			// Extra entries in the stored order are ignored, and too few make getInt throw
			// JSONException.
			for (int i = 0; i < p.order.length; i++) {
				p.order[i] = order.getInt(i);
			}
			// An out-of-range stored index becomes -1.
			p.setCurrentIndex(json.getInt("currentIndex"));
			return p;
		}
	}

	/**
	 * Builds a playlist from track arrays. A podcast entry is expanded into the episodes of its
	 * RSS feed, fetched over HTTP.
	 */
	public static class PlaylistBuilder {

		public String id;
		public String name;
		public String description;
		public String author;
		public String coverImage;
		public String groupings;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * cancelled and running are volatile because cancel() and the state checks may run on a
		 * different thread than addTracks.
		 */
		private volatile boolean cancelled;
		private volatile boolean running;
		/**
		 * Set by an unknown track type or an unreadable feed. Once set, addTracks skips the
		 * remaining entries and build returns null.
		 */
		private boolean failed;

		/**
		 * The Context is not kept.
		 */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		boolean isCancelled() {
			return cancelled;
		}

		/** Stops an expansion; build() then gives null. */
		void cancel() {
			cancelled = true;
		}

		boolean isRunning() {
			return running;
		}

		/** Not running, cancelled or failed (also after build). */
		boolean isPending() {
			return !running && !cancelled && !failed;
		}

		/**
		 * Adds the tracks of the four track arrays with the given resource ids.
		 */
		PlaylistBuilder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/**
		 * Adds one track per entry of the arrays; a podcast entry adds its feed's episodes as
		 * remote tracks. A feed that cannot be read makes build() give null.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled && !failed; i++) {
					// A types array shorter than files passes null to fromCode for the missing
					// entries.
					AudioItem.TrackType type = AudioItem.TrackType.fromCode(i < trackTypes.length ? trackTypes[i] : null);
					String title = (i < titles.length ? titles[i] : null);
					String description = (i < descriptions.length ? descriptions[i] : null);
					if (type == AudioItem.TrackType.PODCAST) {
						addEpisodes(files[i]);
					} else if (type != null) {
						items.add(new AudioItem(files[i], title, description, type));
					} else {
						// A type code that fromCode maps to null marks the build failed and stops
						// the loop.
						failed = true;
					}
				}
			} finally {
				// Reset even when an unchecked exception escapes, so isRunning does not stay true.
				running = false;
			}
			return this;
		}

		private void addEpisodes(String feedUrl) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(feedUrl).openConnection();
				// Allows 15 s to connect and 15 s per read, so a stalled feed fails instead of
				// blocking the thread indefinitely.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					failed = true;
					return;
				}
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take the encoding from the XML itself.
				parser.setInput(connection.getInputStream(), null);
				AudioItem episode = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						// Each item element starts a fresh episode. Title and description tags
						// outside an item, such as the channel's own, are ignored because episode
						// is null there.
						if ("item".equals(tag)) {
							episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
						} else if (episode != null && "title".equals(tag)) {
							// nextText reads the element's text and leaves the parser on its
							// closing tag, so the loop continues after it.
							episode.title = parser.nextText();
						} else if (episode != null && "description".equals(tag)) {
							episode.description = parser.nextText();
						} else if (episode != null && "enclosure".equals(tag)) {
							// The enclosure's url attribute becomes the episode's uri; an item
							// without one is dropped at its end tag.
							episode.uri = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && episode != null) {
						if (episode.uri != null) {
							// Episodes are appended in feed order as REMOTE tracks.
							items.add(episode);
						}
						episode = null;
					}
				}
			} catch (IOException | XmlPullParserException e) {
				// A malformed feed URL lands here too, since MalformedURLException is an
				// IOException.
				failed = true;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		/**
		 * The playlist, or null when cancelled or when a feed could not be read.
		 */
		Playlist build() {
			if (cancelled || failed) {
				return null;
			}
			// Copied so that later addTracks calls cannot change a playlist that is already built.
			Playlist p = new Playlist(new ArrayList<AudioItem>(items));
			p.id = id;
			p.name = name;
			p.description = description;
			p.author = author;
			p.coverImage = coverImage;
			p.groupings = groupings;
			// The name "Birds/Spring" gives the folder "Birds", and a name without '/' is used
			// whole.
			p.folder = (name == null ? null : name.split("/", 2)[0]);
			p.source = source;
			p.repeatMode = repeatMode;
			p.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// Drawn while there is no current track, so every track takes part in the shuffle.
				p.shuffle();
			}
			return p;
		}
	}
}
