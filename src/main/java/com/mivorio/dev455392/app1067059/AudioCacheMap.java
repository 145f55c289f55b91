/*
 * Keeps per-URL cache entries in an access-ordered LinkedHashMap: every get or put marks a URL as
 * recently used, and the bounded map evicts from the other end. The setters create entries on
 * demand through entry(), and changeState reports real state changes to statusListener. The whole
 * map round-trips through a JSON array: save writes it, while load and mergeFrom read it back with
 * putAll.
 */
package com.mivorio.dev455392.app1067059;

import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev455392.app1067059.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The contents of one cache file: audio URL to CacheItem. It holds at most maxSize entries; adding
 * one more drops the least recently used entry and deletes its downloaded file, reporting the
 * outcome to deleteCallback. Downloaded files live in the public Podcasts directory. Its methods
 * locks the map, because list screens read and update it from background tasks.
 */
public class AudioCacheMap {
	/**
	 * Told after an evicted entry's file deletion finishes, with whether it worked; the fileName
	 * argument is the full path, not the bare name.
	 */
	interface FileDeleteCallback {
		void onFileDeleted(String itemUrl, String fileName, boolean success);
	}

	/** A map that holds nothing, for a cache that is not set up yet. */
	static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

	/**
	 * Package-visible and null-checked at each use; maps built by load start without one.
	 */
	FileDeleteCallback deleteCallback;
	/**
	 * Told only when changeState actually changes a state, and may be null.
	 */
	StatusListener statusListener;
	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int maxSize, FileDeleteCallback deleteCallback) {
		this.maxSize = maxSize;
		this.deleteCallback = deleteCallback;
		// The third argument, true, orders entries by access instead of insertion, so the eldest
		// entry is the least recently used one.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each put. Example with maxSize 2 holding A then B: reading A makes B
				// the eldest, so putting C drops B. With maxSize 0, as in EMPTY_MAP, every new
				// entry is dropped at once.
				if (size() <= AudioCacheMap.this.maxSize) {
					return false;
				}
				// Deletion runs in a FileDeleteTask, and the entry leaves the map whatever the
				// outcome of that deletion.
				deleteDownloadedFile(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void deleteDownloadedFile(final String url, CacheItem item) {
		// An entry never downloaded, or one with an empty fileName, has no file to delete.
		if (!isDownloaded(item) || item.fileName.length() == 0) {
			return;
		}
		// The path is built now, while the item is at hand, because the callback runs after the
		// entry is gone.
		final String path = new File(getDirectory(), item.fileName).getPath();
		new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
			@Override
			public void onResult(boolean success) {
				if (deleteCallback != null) {
					deleteCallback.onFileDeleted(url, path, success);
				}
			}
		}).execute(path);
	}

	private static boolean isDownloaded(CacheItem item) {
		// A locked entry counts as downloaded whatever its state, so eviction deletes its file as
		// well.
		return item.locked || item.state == CacheState.DOWNLOADED;
	}

	/** The entry of the URL, created when missing. */
	private CacheItem entry(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			// A new entry starts from the file name URLUtil guesses from the URL, and putting it
			// may evict another entry.
			item = new CacheItem(URLUtil.guessFileName(url, null, null));
			items.put(url, item);
		}
		return item;
	}

	private void changeState(String url, CacheItem item, CacheState state) {
		// Setting the same state again is silent, so listeners see only real transitions.
		if (item.state == state) {
			return;
		}
		item.state = state;
		if (statusListener != null) {
			statusListener.onStatusChanged(url, state);
		}
	}

	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		// A missing URL yields CacheItem.empty() and is not added; a present one is marked as
		// recently used by the get.
		return (item == null) ? CacheItem.empty() : item;
	}

	public synchronized boolean containsFile(String url) {
		// containsKey is not an access, so this check leaves the eviction order alone.
		return items.containsKey(url);
	}

	public synchronized CacheState getState(String url) {
		return getItem(url).state;
	}

	public synchronized void setState(String url, CacheState state) {
		changeState(url, entry(url), state);
	}

	/** The saved play position, or -1 when the URL has no entry. */
	public synchronized int getProgress(String url) {
		CacheItem item = items.get(url);
		return (item == null) ? -1 : item.progress;
	}

	public synchronized void setProgress(String url, int progress) {
		entry(url).progress = progress;
	}

	public synchronized void setProgressAndState(String url, int progress, CacheState state) {
		CacheItem item = entry(url);
		item.progress = progress;
		changeState(url, item, state);
	}

	public synchronized void setLocked(String url, boolean locked) {
		entry(url).locked = locked;
	}

	/** True while the URL's file counts as downloaded: locked, or just DOWNLOADED. */
	public synchronized boolean isDownloaded(String url) {
		CacheItem item = items.get(url);
		return (item != null) && isDownloaded(item);
	}

	public synchronized String getDisplayName(String url) {
		return getItem(url).displayName;
	}

	/** The directory the downloaded files are kept in. */
	public String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath();
	}

	/**
	 * The full path of a URL's downloaded file. A key that is no URL of the map is taken as the
	 * name of a file in the cache directory, so an entry's fileName resolves as well. Empty when
	 * the entry has no file.
	 */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		// Example: with no entry for "a.mp3" the result is the directory plus "/a.mp3"; an entry
		// with an empty fileName gives "".
		String name = (item == null) ? key : item.fileName;
		return ((name == null) || (name.length() == 0)) ? "" : new File(getDirectory(), name).getPath();
	}

	/** Keeps only the file's name; the file must lie in the cache directory. */
	public synchronized void setFilePath(String url, String path) {
		// getFilePath joins the stored name back onto getDirectory.
		entry(url).fileName = new File(path).getName();
	}

	/**
	 * A path in the cache directory where no file exists yet, named after the URL's file.
	 */
	public synchronized String newFilePath(String url) {
		// This creates the entry when the URL has none.
		String name = entry(url).displayName;
		// Example: a URL whose hash gives prefix 1f3a and whose name is ep.mp3 tries 1f3a_ep.mp3,
		// then 1f3a_1_ep.mp3, then 1f3a_2_ep.mp3, until a name is free. The prefix keeps
		// same-named files of different URLs apart.
		String prefix = Integer.toHexString(url.hashCode());
		File file = new File(getDirectory(), prefix + "_" + name);
		for (int i = 1; file.exists(); i++) {
			file = new File(getDirectory(), prefix + "_" + i + "_" + name);
		}
		return file.getPath();
	}

	/**
	 * Copies every entry of the other map into this one; the other map's entries win.
	 */
	public void mergeFrom(AudioCacheMap other) {
		JSONArray entries;
		// The other map is snapshotted under its own lock, and this one is then filled under its
		// own. The two locks are never held together, so merges in both directions cannot
		// deadlock.
		synchronized (other) {
			entries = other.toJson();
		}
		synchronized (this) {
			try {
				// The other map's entries are put after this map's, so they become the most
				// recently used here and may evict older ones.
				putAll(entries);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private JSONArray toJson() {
		JSONArray array = new JSONArray();
		try {
			// Iteration runs from least to most recently used, so a save followed by a load keeps
			// the eviction order.
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				array.put(new JSONObject()
						.put("url", e.getKey())
						.put("state", item.state.name())
						.put("progress", item.progress)
						.put("fileName", item.fileName)
						.put("locked", item.locked)
						.put("displayName", item.displayName));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return array;
	}

	/**
	 * A missing key or an unknown state name throws JSONException or IllegalArgumentException, and
	 * entries put before the failure stay in the map.
	 */
	private void putAll(JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			CacheItem item = new CacheItem(o.getString("displayName"));
			item.state = CacheState.valueOf(o.getString("state"));
			item.progress = o.getInt("progress");
			item.fileName = o.getString("fileName");
			item.locked = o.getBoolean("locked");
			items.put(o.getString("url"), item);
		}
	}

	/** Writes the map to a cache file. */
	public synchronized void save(File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(toJson().toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/** Reads a map written by save. */
	static AudioCacheMap load(File file, int maxSize) throws IOException {
		InputStream in = new FileInputStream(file);
		// The buffer is sized from the file's length, and the loop is needed because read may
		// return fewer bytes than asked.
		byte[] data = new byte[(int) file.length()];
		try {
			int n = 0;
			while (n < data.length) {
				int read = in.read(data, n, data.length - n);
				if (read < 0) {
					break;
				}
				n += read;
			}
		} finally {
			in.close();
		}
		// A loaded map has no delete callback. A file with more entries than maxSize has its
		// oldest entries evicted while putAll runs.
		AudioCacheMap map = new AudioCacheMap(maxSize, null);
		try {
			map.putAll(new JSONArray(new String(data, "UTF-8")));
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Malformed cache file " + file.getName(), e);
		}
		return map;
	}
}
