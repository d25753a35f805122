/*
 * Holds the cache records of one cache file in insertion order, keyed by track URL, and stores
 * them as JSON. Every setter changes one CacheItem and reports its new state through changed().
 * All setters but setState ignore a key that is not tracked, so a new key must get a state first.
 * writeTo and readFrom are the pair the saver and updater use to store a map in its private file,
 * and mergeFrom folds one map into another.
 */
package com.obneren.aghanitorkia_2019;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by track URL. AudioCacheService changes it on the main
 * thread while the saver and updater read or change it on their worker threads, so every access
 * holds the map's lock. Every change is reported to itemStatusListener.
 */
public class AudioCacheMap {
	/**
	 * For cached files deleted by the map in the background. AudioCacheService sets one; this map
	 * deletes no files itself, so nothing calls it yet.
	 */
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean successful);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	volatile DeleteListener deleteListener;
	/**
	 * changed() copies this into a local before testing it, so a listener cleared on another
	 * thread between the test and the call is never used as null.
	 */
	volatile PlaybackTask.ItemStatusListener itemStatusListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteListener listener) {
		deleteListener = listener;
	}

	/**
	 * Callers hold the lock and have just made sure the key is present, because items.get(key)
	 * must not be null here; the listener therefore runs while the lock is held.
	 */
	private void changed(String key) {
		PlaybackTask.ItemStatusListener listener = itemStatusListener;
		if (listener != null) listener.onStatusChanged(key, items.get(key).state);
	}

	public synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	/** Tracked, with its file downloaded. */
	public synchronized boolean isInCache(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	/**
	 * Never returns null: an untracked key gets a new empty item, so writing to that item changes
	 * nothing in the map.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	/** Sets the state, tracking the key first when it is new. */
	public synchronized void setState(String key, CacheItem.CacheState state) {
		CacheItem item = items.get(key);
		if (item == null) items.put(key, item = new CacheItem());
		item.state = state;
		changed(key);
	}

	/**
	 * Like setFilePath and setProgress, it does nothing and reports nothing for an untracked key.
	 */
	public synchronized void setDownloaded(String key, boolean downloaded) {
		CacheItem item = items.get(key);
		if (item == null) return;
		item.downloaded = downloaded;
		changed(key);
	}

	public synchronized void setFilePath(String key, String path) {
		CacheItem item = items.get(key);
		if (item == null) return;
		item.fileName = path;
		changed(key);
	}

	public synchronized void setProgress(String key, int percentComplete) {
		CacheItem item = items.get(key);
		if (item == null) return;
		item.progress = percentComplete;
		changed(key);
	}

	/**
	 * The cached file of a tracked key. Any other argument comes back as it is: the screens pass an
	 * item's fileName here to check that the file exists.
	 */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.fileName : key;
	}

	/** The downloads folder inside the application's cache directory. */
	public String getCacheDir() {
		return new File(NetworkState.appContext.getCacheDir(), "audio").getPath();
	}

	/** A path in the cache directory that keeps the URL's file name, made unique by the URL's hash. */
	public String createFilePath(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		return new File(getCacheDir(), Integer.toHexString(url.hashCode()) + "_" + (name != null ? name : "audio")).getPath();
	}

	/** Takes in the other map's items; on a clash the other map's item wins, being the newer record. */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> theirs;
		// The other map is copied under its own lock, and that lock is let go before this map's
		// lock is taken, so the two locks are never held together.
		synchronized (other) {
			theirs = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
				// The same CacheItem objects are put here, so afterwards both maps share them and
				// a field change made through either map is seen by both.
				items.put(entry.getKey(), entry.getValue());
				changed(entry.getKey());
			}
		}
	}

	/** Writes the items as one JSON object: URL -> {state, downloaded, fileName, progress}. */
	synchronized void writeTo(OutputStream out) throws IOException, JSONException {
		// Holding the lock for the whole write keeps other threads from changing items midway, so
		// the JSON is one consistent snapshot.
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("downloaded", item.downloaded)
					.put("fileName", item.fileName).put("progress", item.progress));
		}
		out.write(json.toString().getBytes("UTF-8"));
	}

	/** Reads what writeTo wrote into a new map without listeners. */
	static AudioCacheMap readFrom(InputStream in) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The whole stream is buffered first, because the JSON is parsed from one string.
		for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			JSONObject o = json.getJSONObject(key);
			CacheItem item = new CacheItem();
			// An unknown state name makes valueOf throw IllegalArgumentException, and a missing
			// field throws JSONException; either one ends the read with no map.
			item.state = CacheItem.CacheState.valueOf(o.getString("state"));
			item.downloaded = o.getBoolean("downloaded");
			item.fileName = o.getString("fileName");
			item.progress = o.getInt("progress");
			map.items.put(key, item);
		}
		return map;
	}
}
