/*
 * Holds the cache's record for one audio URL: its state, saved play position, downloaded file
 * name, lock flag and display name. CacheState ties each state to a string resource that a screen
 * resolves through a Context.
 */
package com.mivorio.dev455392.app1067059;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: what the cache knows about one audio URL.
 */
public class CacheItem {
	public enum CacheState {
		NONE(R.string.status_none),
		READY(R.string.status_ready),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		PLAYING(R.string.status_playing),
		STREAMING(R.string.status_streaming),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error);

		/**
		 * A string resource id. It is resolved on every getDisplayText call, so the text follows
		 * the Context's current configuration.
		 */
		private final int textId;

		CacheState(int textId) {
			this.textId = textId;
		}

		/** The text a screen shows for this state. */
		public String getDisplayText(Context context) {
			return context.getString(textId);
		}
	}

	/**
	 * Built with an empty display name and left at the field defaults: NONE, progress 0, empty
	 * file name and unlocked.
	 */
	private static final CacheItem EMPTY = new CacheItem("");

	CacheState state = CacheState.NONE;
	/** The saved play position; 0 until one is stored. */
	int progress;
	/** Name of the downloaded file inside the cache directory; empty until a path is given. */
	String fileName = "";
	/** True while the entry owns a downloaded file that must be kept. */
	boolean locked;
	/** The name the URL's file goes by, shown to the user. */
	String displayName;

	CacheItem(String displayName) {
		this.displayName = displayName;
	}

	/** The entry of a URL the cache does not hold; shared, never changed. */
	static CacheItem empty() {
		return EMPTY;
	}
}
