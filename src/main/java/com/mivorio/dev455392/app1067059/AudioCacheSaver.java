/*
 * Persists a registered cache map. onHandleIntent looks the map up in AudioCacheService by
 * FILENAME, saves it to the private file of the same name and broadcasts the result.
 * buildNotification is shared with AudioCacheUpdater, so both run under the same notification id.
 */
package com.mivorio.dev455392.app1067059;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME into that file in the app's
 * private files. Started in the foreground. The outcome is broadcast locally as SAVED or ERROR
 * (no map registered, or the write failed), carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app1067059.extra.FILENAME";

	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	/** The foreground notification of the saver and the updater, on AudioCacheService's channel. */
	static Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_cache_saving))
				.setSmallIcon(R.drawable.stat_sys_download)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Going foreground in onCreate happens once per service instance, before any queued
		// request is handled.
		startForeground(R.id.audio_cache_notification, buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.findCache(fileName);
		// ERROR is the default, so a name with no registered map and a failed write both end there
		// without a separate branch.
		String result = "ERROR";
		if (cache != null) {
			try {
				cache.save(getFileStreamPath(fileName));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev455392.app1067059.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the loader and the updater, only FILENAME is carried back, not the other extras
		// of the request.
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
