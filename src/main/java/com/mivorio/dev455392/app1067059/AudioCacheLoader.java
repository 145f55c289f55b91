/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time in arrival
 * order. onHandleIntent resolves FILENAME in the app's private files and parses it with
 * AudioCacheMap.load, sized by AudioCacheService.defaultCacheSize. It then registers the map and
 * reports the outcome through broadcast.
 */
package com.mivorio.dev455392.app1067059;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's private files and registers the map with
 * AudioCacheService under that name. The outcome is broadcast locally as LOADED, FILE_NOT_FOUND or
 * ERROR, carrying the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app1067059.extra.FILENAME";

	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		File file = getFileStreamPath(fileName);
		// A missing file is its own outcome, so a receiver can tell a file not written yet from a
		// malformed one, which load turns into an IOException and ERROR.
		if (!file.exists()) {
			broadcast("FILE_NOT_FOUND", intent);
			return;
		}
		try {
			AudioCacheService.registerCache(fileName, AudioCacheMap.load(file, AudioCacheService.defaultCacheSize()));
			broadcast("LOADED", intent);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast("ERROR", intent);
		}
	}

	private void broadcast(String result, Intent request) {
		Intent intent = new Intent("com.mivorio.dev455392.app1067059.AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied into the reply, so a receiver can match the reply
		// to the request it sent.
		intent.putExtras(request.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
