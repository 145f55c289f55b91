/*
 * Records a finished download in a cache file on the IntentService worker thread, one request at a
 * time. onHandleIntent takes the map registered for AUDIO_CACHE_FILENAME, or builds one. It then
 * sets the entry's file name, lock and state, and saves the map to that file before broadcasting.
 */
package com.mivorio.dev455392.app1067059;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev455392.app1067059.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * On SET_DOWNLOADED, marks a URL (KEY) as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which need not
 * be the current one: in its registered map when AudioCacheService holds one, else in the map read
 * from the file (or a new map), and writes the map back to the file. Started in the foreground.
 * The outcome is broadcast locally as SAVED or ERROR, carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.AUDIO_CACHE_FILENAME");
		String url = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.PATH");
		String result = "SAVED";
		try {
			File file = getFileStreamPath(fileName);
			AudioCacheMap cache = AudioCacheService.findCache(fileName);
			// A map read or created here is not registered with AudioCacheService; it serves only
			// this update and is dropped after the save.
			if (cache == null) {
				cache = file.exists() ? AudioCacheMap.load(file, AudioCacheService.defaultCacheSize())
						: new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			}
			// setFilePath creates the entry when it is missing, so the next two calls always find
			// it. The lock keeps isDownloaded true whatever state the player writes later.
			cache.setFilePath(url, path);
			cache.setLocked(url, true);
			// On a registered map this tells its statusListener, if any, that the URL is now
			// DOWNLOADED.
			cache.setState(url, CacheState.DOWNLOADED);
			cache.save(file);
		} catch (IOException e) {
			// A malformed file and a failed write both end here; after a failed load the file is
			// left as it was.
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.mivorio.dev455392.app1067059.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
