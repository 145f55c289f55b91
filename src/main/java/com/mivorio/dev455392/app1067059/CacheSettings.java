/*
 * Fixed answers for the audio cache. Only the storage check reads the device: it reports whether
 * external storage is mounted for writing.
 */
package com.mivorio.dev455392.app1067059;

import android.os.Environment;

/**
 * The audio cache's settings. The app offers no screen for them: downloads are always allowed and
 * kept, and queued downloads are always resumed.
 */
final class CacheSettings {
	private CacheSettings() {}

	/** Whether files may be downloaded into the cache and kept there. */
	static boolean isAllowed() {
		return true;
	}

	/** Whether entries left QUEUED (for example by an earlier run) are downloaded again. */
	static boolean isAutoQueueEnabled() {
		return true;
	}

	/** Whether the external storage that holds the cache directory can be written. */
	static boolean isStorageAvailable() {
		// MEDIA_MOUNTED means mounted with read and write access; a read-only mount reports
		// MEDIA_MOUNTED_READ_ONLY instead, so it gives false here.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
