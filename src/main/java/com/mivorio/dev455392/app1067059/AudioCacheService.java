/*
 * Keeps an in-memory AudioCacheMap of audio URL entries for one cache file and runs downloads,
 * saves and loads by starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services with intents. Their local broadcasts come back through four receivers
 * that are registered in onCreate and unregistered in onDestroy. Entry changes stamp
 * lastChangeTime, and a SAVED result stamps lastSaveTime, which together decide whether a save is
 * due. Downloads queued here raise activeDownloads and hold the foreground notification; each
 * result counts one down, and at zero the current cache is saved and the foreground state ends.
 * The static cacheMaps table, keyed by file name, lets maps outlive a single service instance
 * within the process.
 */
package com.mivorio.dev455392.app1067059;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev455392.app1067059.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the public methods through the ServiceBinder returned by onBind, or send start
 * intents that onStartCommand dispatches. Entry reads and changes go to currentCache, the map for
 * the file named by currentFileName.
 */
public class AudioCacheService extends Service implements CacheSource{

	/**
	 * Actions matched in onStartCommand. requestSaveCache builds an ACTION_SAVE_CACHE intent from
	 * them.
	 */
	private static final String ACTION_DOWNLOAD = "com.mivorio.dev455392.app1067059.AudioCache.action.DOWNLOAD";
	private static final String ACTION_START = "com.mivorio.dev455392.app1067059.AudioCache.action.START";
	private static final String ACTION_SAVE_CACHE = "com.mivorio.dev455392.app1067059.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.mivorio.dev455392.app1067059.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SET_ITEM = "com.mivorio.dev455392.app1067059.AudioCache.action.SET_ITEM";
	private static final String ACTION_DELETE = "com.mivorio.dev455392.app1067059.AudioCache.action.DELETE";
	/**
	 * Used both by startForeground and by progress updates in FileDownloaderReceiver, so each
	 * progress notify replaces the foreground notification rather than adding a second one.
	 */
	private static final int NOTIFICATION_ID = R.id.audio_download_notification;
	/**
	 * Capacity given to each AudioCacheMap this service creates.
	 */
	private static final int MAX_CACHE_DEFAULT_SIZE = 1024;
	/**
	 * Null until the first registerCache call with a non-empty name, so readers must check for
	 * null. Being static, entries stay here after the service instance that added them is
	 * destroyed.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;
	private static final String PREF_NAME = "AudioCacheService";
	/**
	 * A true flag under this prefix plus a cache file name marks a file that was merged and
	 * deleted, or not found during a merge. requestMerge skips flagged files.
	 */
	private static final String PREF_PREFIX_NOT_FOUND = "notfound_";
	/**
	 * An empty name means no file has been selected yet, and selectFile then merges the existing
	 * entries into the first file chosen.
	 */
	private String currentFileName="";
	/**
	 * When non-empty, the next save result for savingFileName starts loading this file and clears
	 * the field. startLoading also clears it when it starts that same file.
	 */
	private String pendingFileName="";
	/**
	 * Name of the file whose save is in flight. Saver results are accepted only when their
	 * FILENAME matches it, and startSaving skips a second request for the same name.
	 */
	private String savingFileName;
	/**
	 * Name of the file whose load is in flight. startLoading skips a repeat request, and loader
	 * results for other names do not clear it.
	 */
	private String loadingFileName;
	/**
	 * Each receiver is non-null exactly while it is registered with localBroadcastManager.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * A change is pending while lastChangeTime > lastSaveTime. Both start at 0, so a fresh
	 * instance has nothing to save until a status change or a load stamps lastChangeTime. Times
	 * are in milliseconds, so a change stamped in the same millisecond as the start of a completed
	 * save counts as saved.
	 */
	private long lastChangeTime,lastSaveTime;
	/**
	 * When the save tracked in savingFileName was started; its SAVED result stamps lastSaveTime
	 * with it, so changes made while the save is in flight stay pending.
	 */
	private long savingStartTime;
	/**
	 * Set in onCreate. Every broadcast sent or received here goes through it, so messages stay
	 * inside the app process.
	 */
	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so setContentText and setProgress on it carry over into later builds
	 * until they are set again.
	 */
	private NotificationCompat.Builder notificationBuilder;	
	/**
	 * URLs this service has queued or seen start downloading. The set is reset to null whenever it
	 * empties, so null and empty mean the same thing here.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Raised once per queued download and lowered once per result for a current or pending URL.
	 * Each time it falls to zero it is clamped back to 0.
	 */
	private int activeDownloads;
	static int defaultCacheSize(){
		return MAX_CACHE_DEFAULT_SIZE;
	}
	/**
	 * The count goes up before startForeground, so each call needs exactly one matching result
	 * that counts it down; otherwise the foreground state is never released.
	 */
	private void showForegroundNotification(Notification notification){
		++activeDownloads;
		startForeground(NOTIFICATION_ID, notification);
	}	
	/**
	 * With a live instance the save runs at once, and only if there are pending changes. Otherwise
	 * a start intent is sent with ONLY_IF_CHANGED set and no FILENAME, so onStartCommand falls
	 * back to currentFileName. If that name is also empty, startSaving returns without saving.
	 */
	static void requestSaveCache(Context context, AudioCacheService serviceInstance){
		if(serviceInstance != null){
			serviceInstance.saveCurrentCache();
		}
		else{
			Intent saveIntent = new Intent(AudioCacheService.ACTION_SAVE_CACHE,null,context.getApplicationContext(),AudioCacheService.class);
			saveIntent.putExtra("com.mivorio.dev455392.app1067059.extra.ONLY_IF_CHANGED",true);
			context.startService(saveIntent);		
		}
	}
	
	/**
	 * Empty or null names are ignored. A null cache removes the entry, and a non-null cache
	 * replaces any map already stored under that name.
	 */
	public static void registerCache(String filename, AudioCacheMap cache){
		if((filename == null) || (filename.length()==0)){return;}
		
		if(cacheMaps == null){cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();}
		if(cacheMaps == null){return;}
		
		if(cache != null){
			cacheMaps.put(filename,cache);
		}
		else{cacheMaps.remove(filename);}
	}

	/**
	 * The flag is written with apply, so the write to storage finishes asynchronously. A second
	 * call for the same tag only rewrites true.
	 */
	private static void markNotFound(Context context, String tag){
		if((tag == null) || (tag.length()==0)){return;}
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
		if(prefs == null){return;}
		SharedPreferences.Editor editor = prefs.edit();
		if(editor == null){return;}
		
		editor.putBoolean(PREF_PREFIX_NOT_FOUND+tag,true);
		editor.apply();
	}
	/**
	 * The map is registered under the name before AudioCacheSaver starts, because the intent
	 * carries only the file name. Asking to save a different file while one is in flight replaces
	 * savingFileName, so results for the earlier file are then ignored. savingStartTime is stamped
	 * here, before the service starts.
	 */
	private void startSaving(String cacheFileToSave, AudioCacheMap cacheToSave){
		if((cacheFileToSave == null) || (cacheFileToSave.length()==0)){return;}
		if(cacheToSave == null){return;}
		if(cacheFileToSave.equals(savingFileName)){return;}//already sent for saving
		
		
		Intent saveIntent = new Intent(this,AudioCacheSaver.class);
		registerCache(cacheFileToSave,cacheToSave);
		saveIntent.putExtra("com.mivorio.dev455392.app1067059.extra.FILENAME", cacheFileToSave);
		savingFileName = cacheFileToSave;
		savingStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, saveIntent);
	}
	/**
	 * With no registered map, a new map becomes current and is registered at once, and loading
	 * of the file starts. With a registered map, its callbacks are rebound to this instance,
	 * because onDestroy detaches them. With merge set, the old current map is merged into the
	 * selected or new one before the switch.
	 */
	private void selectCache(String cacheFileToSelect, boolean merge){
		AudioCacheMap selectedCache = findCache(cacheFileToSelect);
		if(selectedCache == null){
			AudioCacheMap oldCache = currentCache;
			currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
			// The new map gets the old entries before statusListener is attached.
			if(merge && (oldCache != null)){currentCache.mergeFrom(oldCache);}//deal with changes in current cache
			currentCache.statusListener = cacheChangeListener;
			// Registering at once makes findCache return this map while the load runs. The loader
			// result then adopts it through selectCache.
			registerCache(cacheFileToSelect,currentCache);
			startLoading(cacheFileToSelect);
		}
		else{
			selectedCache.deleteCallback = fileDeleteListener;
			selectedCache.statusListener = cacheChangeListener;
			if(merge && (currentCache != null) && (selectedCache != currentCache)){//deal with changes in current cache
				selectedCache.mergeFrom(currentCache);
			}
			currentCache = selectedCache;
		}
		
		// The name changes only after the map is in place, so the name and currentCache agree when
		// this method returns.
		currentFileName = cacheFileToSelect;		
	}
	/**
	 * Returns null for an empty name, before any registration, or when nothing is stored under the
	 * name.
	 */
	public static AudioCacheMap findCache(String cacheFileToSelect){
		if((cacheFileToSelect == null) || (cacheFileToSelect.length()==0)){return null;}
		return (cacheMaps == null)?null:cacheMaps.get(cacheFileToSelect);
	}
	/**
	 * Changes are saved under currentFileName. startSaving also returns early when that file is
	 * already being saved or its name is empty.
	 */
	private void saveCurrentCache(){
		if(hasPendingChanges()){
			System.currentTimeMillis();
			startSaving(currentFileName, currentCache);
		}
	}
	/**
	 * currentCache is saved under the given name, whatever map is registered for it. selectFile
	 * relies on this and calls it before switching maps.
	 */
	private void requestSave(String cacheFileToSave){
		startSaving(cacheFileToSave, currentCache);
	}
    /**
     * Given to each map this service creates or adopts. A successful deletion becomes a DELETED
     * broadcast; a failure becomes an ERROR broadcast with the formatted message.
     */
    private AudioCacheMap.FileDeleteCallback fileDeleteListener = new AudioCacheMap.FileDeleteCallback(){

		@Override
		public void onFileDeleted(String itemUrl, String fileName, boolean success) {
			if(success){
				broadcastDeleted(itemUrl, fileName);
			}
			else{broadcastErrorMessage(itemUrl,getString(R.string.unable_to_delete_file,fileName));}
			
		}
    	
    };
	/**
	 * Java runs field initializers in text order, so fileDeleteListener above is already set when
	 * this map is built. Moving this line above it would give the map a null callback.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
    /**
     * Attached to a map only in onCreate or later, after localBroadcastManager is set. Each status
     * change stamps lastChangeTime, which makes hasPendingChanges true until a later save
     * completes. The change is then broadcast as STATUS_CHANGE with the enum name, then passed to
     * externalListener if one is set.
     */
    private StatusListener cacheChangeListener = new StatusListener(){

		@Override
		public void onStatusChanged(String link, CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev455392.app1067059.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev455392.app1067059.extra.FILE", link);
			localBroadcastManager.sendBroadcast(intent);
			if(externalListener != null){
				externalListener.onStatusChanged(link, status);
			}
		}
    };
	private StatusListener externalListener;

	private void broadcastAlreadyInCache(String fromUrl, String toPath){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", fromUrl);
		intent.putExtra("com.mivorio.dev455392.app1067059.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
		
	}

	/**
	 * True while some status change came after the start of the last save that ended in SAVED.
	 */
	private boolean hasPendingChanges(){
		return lastChangeTime>lastSaveTime;
	}
	/**
	 * The "audio_cache" channel is created in onCreate on Android O and above and must exist
	 * before this builder's notifications are posted there. The builder is ongoing and alerts only
	 * once, so repeated progress updates stay silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null){
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)                    
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	@Override
	public final int getProgress(String url){
		// Returns -1 when there is no map, which is the case after onDestroy.
		return (currentCache == null)?-1:currentCache.getProgress(url);
	}
	/**
	 * These setters do nothing while currentCache is null.
	 */
	public final void setProgress(String url, int progress) {
		if(currentCache!=null){currentCache.setProgress(url, progress);}
	}
	public final void setProgressAndState(String url, int progress, CacheState state) {
		if(currentCache!=null){
			currentCache.setProgressAndState(url, progress, state);
		}
	}
	public final void setState(String url, CacheState state) {
		if(currentCache!=null){currentCache.setState(url, state);}
		
	}
	final void broadcastDownloaded(String fromUrl, String toPath){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", fromUrl);
		intent.putExtra("com.mivorio.dev455392.app1067059.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
		
	}
	/**
	 * A plain request: no overwrite and no autoplay PendingIntent.
	 */
	public final boolean requestDownload(String url, boolean autoPlay){
		return startDownload(url, false, autoPlay, null);
	}
	/**
	 * Returns true when the URL is already pending, already cached with its file on disk, or newly
	 * queued. Returns false for an empty URL, a missing map, or when CacheSettings does not allow
	 * downloads. An entry marked downloaded whose file is gone, or any call with overwrite set,
	 * falls through to a new download.
	 */
	public final boolean startDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent){
		if(isPending(url)){
			return true;//already queued in service
		}

		if((currentCache != null) && (url != null) && (url.length()>0)){
			// If the entry is downloaded and the file exists, it is reset to READY and an
			// ALREADY_IN_CACHE broadcast is sent. No service is started in that case.
			if(!overwrite && currentCache.isDownloaded(url)){
				String fileName= currentCache.getFilePath(url);
				if(new File(fileName).exists()){
					currentCache.setState(url,CacheState.READY);
					broadcastAlreadyInCache(url,fileName);
					return true;//already in cache
				}
			}
			if(CacheSettings.isAllowed()){//can download
				// The foreground notification is shown and counted only for a download that is
				// queued, as only its result counts it down.
				Notification notification = getNotificationBuilder()
						.setContentText("").build();
				showForegroundNotification(notification);
				currentCache.setState(url,CacheState.QUEUED);
				// The directory is created before newFilePath picks the target, so the downloader
				// has a place to write.
				new File(currentCache.getDirectory()).mkdirs();
				String fileName= currentCache.newFilePath(url);
				currentCache.setFilePath(url,fileName);

				Intent downloaderIntent = new Intent(this,FileDownloader.class);
				downloaderIntent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI",url);
				downloaderIntent.putExtra("com.mivorio.dev455392.app1067059.extra.TO_PATH",currentCache.getFilePath(url));
				downloaderIntent.putExtra("com.mivorio.dev455392.app1067059.extra.ACCEPT_HEADER","audio/*");
				downloaderIntent.putExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY",autoPlay);
				// The downloader's broadcasts echo this name, so FileDownloaderReceiver can tell
				// whether a result belongs to the file that is current when the result arrives.
				downloaderIntent.putExtra("com.mivorio.dev455392.app1067059.extra.AUDIO_CACHE_FILENAME",currentFileName);
				downloaderIntent.putExtra("com.mivorio.dev455392.app1067059.extra.TIMESTAMP",System.currentTimeMillis());
				if(autoplayIntent != null){
					downloaderIntent.putExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloaderIntent.putExtra("com.mivorio.dev455392.app1067059.extra.OVERWRITE", false);
				// Responses of type text/html are listed as unacceptable.
				ArrayList<String> unacceptableContentTypes = new ArrayList<>();
				unacceptableContentTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.mivorio.dev455392.app1067059.extra.UNACCEPTABLE_MIME_TYPES", unacceptableContentTypes);
				startService(downloaderIntent);

				// Marking the URL pending makes later calls return early at the isPending check,
				// and makes result handling count down activeDownloads.
				addPendingDownload(url);

				return true;
			}
		}
		
		return false;
	}
	@Override
	public final CacheState getState(String url){
		// Returns NONE when there is no map.
		return (currentCache == null)?CacheState.NONE:currentCache.getState(url);
		
	}
	public final String getCacheDirectory(){
		return (currentCache == null)?"":currentCache.getDirectory();
	}
	final void broadcastDeleted(String fromUrl, String toPath){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", fromUrl);
		intent.putExtra("com.mivorio.dev455392.app1067059.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);		
	}	
	public final void setLocked(String url, boolean isLocked) {
		if(currentCache!=null){currentCache.setLocked(url, isLocked);}
	}
	/**
	 * Sends a generic ERROR with an empty FILE extra. Listeners get no URL and no message.
	 */
	final void broadcastError(){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev455392.app1067059.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);		
	}
	/**
	 * The load runs in AudioCacheLoader. loadingFileName is cleared by the loader results that
	 * match it. For a LOADED result, that happens only when the file is current and is not a
	 * merge.
	 */
	final void startLoading(String cacheFileToLoad){
		if((cacheFileToLoad == null) || (cacheFileToLoad.length() == 0)){return;}
		if(cacheFileToLoad.equals(loadingFileName)){return;}//already loading
		Intent loaderIntent = new Intent(this,AudioCacheLoader.class);
		loaderIntent.putExtra("com.mivorio.dev455392.app1067059.extra.FILENAME",cacheFileToLoad);
		loadingFileName = cacheFileToLoad;
		startService(loaderIntent);
		if(cacheFileToLoad.equals(pendingFileName)){pendingFileName ="";}
	}
	final void broadcastErrorMessage(String url, String errorMessage){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev455392.app1067059.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", url);
		localBroadcastManager.sendBroadcast(intent);		
	}
	/**
	 * The argument must be non-null. Flagged files and the current file are skipped. The loader
	 * gets MERGE_AND_DELETE, and a result carrying that flag takes the merge branch of
	 * AudioCacheLoaderReceiver. loadingFileName is not set, so the repeat guard in startLoading
	 * does not apply to merges.
	 */
	public final void requestMerge(String cacheFileToMerge) {
		if(cacheFileToMerge.length()>0){
			if(cacheFileToMerge.length()>0){
				SharedPreferences prefs = getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
				if((prefs != null) && prefs.getBoolean(PREF_PREFIX_NOT_FOUND+cacheFileToMerge,false)){return;}
			}
			if(!cacheFileToMerge.equals(currentFileName)){
				Intent loaderIntent = new Intent(this,AudioCacheLoader.class);
				loaderIntent.putExtra("com.mivorio.dev455392.app1067059.extra.FILENAME",cacheFileToMerge);
				loaderIntent.putExtra("com.mivorio.dev455392.app1067059.extra.MERGE_AND_DELETE",true);
				startService(loaderIntent);	
			}
		}
	}
	/**
	 * The argument must be non-null. Selecting the current file does nothing. With no file
	 * selected yet, selectCache merges the existing entries into the chosen map. Otherwise the old
	 * map is kept registered under its name, saved asynchronously, and a switch follows without
	 * merging. With no map at all, the method only selects.
	 */
	public final void selectFile(String cacheFileToSelect) {
		if(cacheFileToSelect.length()>0){
			if(currentCache != null){
				if(cacheFileToSelect.equals(currentFileName)){return;}
				if((currentFileName == null) || (currentFileName.length()==0)){
					selectCache(cacheFileToSelect, true);
					return;
				}
				// Registration comes before the save, so the old map can still be found by name
				// while its save is in flight and after the switch.
				registerCache(currentFileName,currentCache);//keep in memory without delay
				requestSave(currentFileName);//save to file asynchronously
			}
			selectCache(cacheFileToSelect, false);
		}
	}
    /**
     * Accepts null URLs and a null set, returning false for both.
     */
    final boolean isPending(String url) {
    	return (pendingDownloads != null) && (url != null) && pendingDownloads.contains(url);
	}
    private void addPendingDownload(String url){
    	if(pendingDownloads == null){pendingDownloads = new ArraySet<>();}
    	pendingDownloads.add(url);    	
    }
	/**
	 * Only QUEUED or DOWNLOADING entries are cancelled. The state and counter update later, when
	 * FileDownloader broadcasts CANCELLED.
	 */
	public final void cancelDownload(String url){

		if((currentCache != null) && (url != null) && (url.length() > 0)){
			CacheState state = currentCache.getState(url);
			if((state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING)){
					Intent downloaderIntent = new Intent("com.mivorio.dev455392.app1067059.FileDownloader.action.CANCEL",
							null,getApplicationContext(),FileDownloader.class);
					downloaderIntent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI",url);
					downloaderIntent.putExtra("com.mivorio.dev455392.app1067059.extra.TIMESTAMP",System.currentTimeMillis());
					downloaderIntent.putExtra("com.mivorio.dev455392.app1067059.extra.AUDIO_CACHE_FILENAME",currentFileName);
					startService(downloaderIntent);
			}
		}
	}
	/**
	 * Returns true once the URL is allowed and marked downloaded, even if the path is empty or the
	 * asynchronous delete fails later. A successful delete unlocks the entry, sets READY and sends
	 * DELETED; a failure sends an ERROR message. If the file is already missing, the entry is
	 * reset at once and nothing is broadcast.
	 */
	public final boolean deleteFile(final String url){
		if((currentCache != null) && (url != null) && (url.length() > 0)){
			if(CacheSettings.isAllowed()){
				if(currentCache.isDownloaded(url)){
					final String filePath = currentCache.getFilePath(url);
					if((filePath != null) && (filePath.length()>0)){
						final File cachedFile = new File(filePath);
						if(cachedFile.exists()){
					        new FileDeleteTask(new FileDeleteTask.FileDeleteListener(){
								@Override
								public void onResult(boolean success) {
									if(success){
										currentCache.setLocked(url, false);
										currentCache.setState(url,CacheState.READY);
										broadcastDeleted(url, filePath);
									}
									else{broadcastErrorMessage(url, getString(R.string.unable_to_delete_file,filePath));}
								}
					        }).execute(filePath);
						}
						else{
							currentCache.setLocked(url, false);
							currentCache.setState(url,CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
		
	}
	public final CacheItem getItem(String url) {
		// These getters return neutral defaults while currentCache is null: an empty item, false
		// or an empty string.
		return (currentCache == null)?CacheItem.empty():currentCache.getItem(url);
	}
	public final boolean containsFile(String url) {
		return (currentCache == null)?false:currentCache.containsFile(url);
	}
	public final boolean isDownloaded(String url) {
		return (currentCache == null)?false:currentCache.isDownloaded(url);
	}
	public final String getFilePath(String url) {
		return (currentCache == null)?"":currentCache.getFilePath(url);
	}
	public final String getDisplayName(String url) {
		return (currentCache == null)?"":currentCache.getDisplayName(url);
	}

	final void broadcastLoaded(String cacheFileLoaded){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev455392.app1067059.extra.FILENAME",cacheFileLoaded);
		localBroadcastManager.sendBroadcast(intent);		
	}	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O, and the builder's "audio_cache" channel
		// must be created before any notification is posted to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        NotificationChannel channel = new NotificationChannel("audio_cache"
	                , getString(R.string.audio_manager_notification_channel),
	                NotificationManager.IMPORTANCE_LOW);
	        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
	        channel.setShowBadge(false);
	        channel.enableLights(false);
	        channel.enableVibration(false);
	        notificationManager.createNotificationChannel(channel);
	    }
    	
    	// The map is rebuilt when it is missing or is the shared EMPTY_MAP, so entries are never
    	// written into that shared instance.
    	if((currentCache == null) || (currentCache == AudioCacheMap.EMPTY_MAP)){
    		currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
    	}

		// Status changes reach the service only from this point, because the listener uses
		// localBroadcastManager, which is set above.
		currentCache.statusListener = cacheChangeListener;
		//register receivers
	   if(downloaderReceiver == null){
		   IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.DOWNLOADED");
		   receiverFilter.addAction("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.DOWNLOADING");
		   receiverFilter.addAction("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.PROGRESS");
		   receiverFilter.addAction("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.CANCELLED");
		   receiverFilter.addAction("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.ERROR");
	       receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
		   downloaderReceiver = new FileDownloaderReceiver();
		   if(downloaderReceiver != null){localBroadcastManager.registerReceiver(downloaderReceiver, receiverFilter);}   
	   }
	   if(saverReceiver == null){
		   IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev455392.app1067059.AudioCacheSaver.broadcast.SAVED");
		   receiverFilter.addAction("com.mivorio.dev455392.app1067059.AudioCacheSaver.broadcast.CANCELLED");
		   receiverFilter.addAction("com.mivorio.dev455392.app1067059.AudioCacheSaver.broadcast.ERROR");
	       receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
	       saverReceiver = new AudioCacheSaverReceiver();
		   if(saverReceiver != null){
			   localBroadcastManager.registerReceiver(saverReceiver, receiverFilter);
				// Saver results are received only from here on, so no save can be tracked as in
				// flight yet.
				savingFileName = "";
		   }   
	   }
	   if(loaderReceiver == null){
		   IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev455392.app1067059.AudioCacheLoader.broadcast.LOADED");
		   receiverFilter.addAction("com.mivorio.dev455392.app1067059.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		   receiverFilter.addAction("com.mivorio.dev455392.app1067059.AudioCacheLoader.broadcast.CANCELLED");
		   receiverFilter.addAction("com.mivorio.dev455392.app1067059.AudioCacheLoader.broadcast.ERROR");
	       receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
	       loaderReceiver = new AudioCacheLoaderReceiver();
		   if(loaderReceiver != null){
			   localBroadcastManager.registerReceiver(loaderReceiver, receiverFilter);
			   // Loader results are received only from here on, so no load can be tracked as in
			   // flight yet.
			   loadingFileName = "";
		   }   
	   }
	   if(updaterReceiver == null){
		   IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev455392.app1067059.AudioCacheUpdater.broadcast.SAVED");
		   receiverFilter.addAction("com.mivorio.dev455392.app1067059.AudioCacheUpdater.broadcast.CANCELLED");
		   receiverFilter.addAction("com.mivorio.dev455392.app1067059.AudioCacheUpdater.broadcast.ERROR");
	       receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
	       updaterReceiver = new AudioCacheUpdaterReceiver();
		   if(updaterReceiver != null){
			   localBroadcastManager.registerReceiver(updaterReceiver, receiverFilter);
		   }   
	   }	   
	}

	/**
	 * The receivers are removed before the final save, so this instance never sees that save's
	 * result. Listeners are detached afterwards, so a map that stays in cacheMaps no longer calls
	 * into this instance. selectCache and the merge branch reattach them when the map is used
	 * again.
	 */
	@Override
	public void onDestroy() {
		if(downloaderReceiver!=null){
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver=null;
		}
		if(saverReceiver!=null){
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver=null;
			savingFileName = "";
		}
		if(loaderReceiver!=null){
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver=null;
			loadingFileName = "";
		}
		if(updaterReceiver!=null){
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver=null;
		}
		saveCurrentCache();
		if(currentCache!=null){
			currentCache.statusListener = null;
			currentCache.deleteCallback = null;
		}
		currentCache=null;

		
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * The intent and its action must be non-null. SAVE and LOAD use currentFileName when FILENAME
	 * is missing or empty. SAVE runs unless ONLY_IF_CHANGED is set and nothing is pending. For
	 * example, requestSaveCache sends ONLY_IF_CHANGED=true, so with lastChangeTime 500 and
	 * lastSaveTime 500 nothing is saved.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(action.equals(ACTION_START)){
		}
		else if(action.equals(ACTION_SAVE_CACHE)){
			String fileName = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FILENAME");
			if(((fileName == null) || (fileName.length()==0)) && (currentFileName != null) && (currentFileName.length()>0)){fileName = currentFileName;}
			if(!intent.getBooleanExtra("com.mivorio.dev455392.app1067059.extra.ONLY_IF_CHANGED", false)
					|| hasPendingChanges()){
				requestSave(fileName);
			}
		}
		else if(action.equals(ACTION_LOAD_CACHE)){
			String fileName = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FILENAME");
			if(((fileName == null) || (fileName.length()==0)) && (currentFileName != null) && (currentFileName.length()>0)){fileName = currentFileName;}
			startLoading(fileName);
		}
		else if(action.equals(ACTION_SET_ITEM)){
		}
		else if(action.equals(ACTION_DOWNLOAD)){
			startDownload(intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI"), 
					intent.getBooleanExtra("com.mivorio.dev455392.app1067059.extra.OVERWRITE",false),
					intent.getBooleanExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY",false),
					(PendingIntent) intent.getParcelableExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY_INTENT")
			);
		}
		else if(action.equals(ACTION_DELETE)){
			deleteFile(intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI"));
		}
		// If the process is killed, the system does not recreate the service just to redeliver a
		// start intent.
		return START_NOT_STICKY;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		return true;//allow rebind - call onRebind after next bind
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	final void broadcastCancelled(String cacheFileToCancel) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev455392.app1067059.extra.FILENAME", cacheFileToCancel);
		localBroadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * isCurrentCache compares the file name echoed by the downloader with currentFileName at
	 * arrival time. When they differ, each action still updates currentCache, but only if that map
	 * holds the URL. This is the same as isCurrentCache || containsFile.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.AUDIO_CACHE_FILENAME"); 	 
			boolean isCurrentCache = (cacheFileName != null) && cacheFileName.equals(currentFileName);
			
			if("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.DOWNLOADING".equals(action)){
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
				if((fromUri != null) && (fromUri.length() > 0) 
					&& (!isCurrentCache ?currentCache.containsFile(fromUri):true)
						){
					String toPath = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.TO_PATH");
					currentCache.setState(fromUri,CacheState.DOWNLOADING);

					// Downloads that reach DOWNLOADING are tracked here too, so their later
					// results count down activeDownloads.
					addPendingDownload(fromUri);
	
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.mivorio.dev455392.app1067059.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.DOWNLOADED".equals(action)){
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
				if((fromUri != null) && (fromUri.length() > 0)){
					if(!isCurrentCache ? currentCache.containsFile(fromUri):true){
						String toPath = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.TO_PATH");
						// The entry is locked before it is marked DOWNLOADED.
						currentCache.setLocked(fromUri, true);
						currentCache.setState(fromUri,CacheState.DOWNLOADED);
						//play downloaded
						if(intent.getBooleanExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY",false)){
							PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null){
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
							
						}
	
						// This must be computed before the URL is removed from pendingDownloads
						// below; otherwise isPending would always be false and the count would
						// never drop.
						boolean fromPendingList = (isCurrentCache) || isPending(fromUri);
	
						if(pendingDownloads != null)
						{
								pendingDownloads.remove(fromUri);
								if(pendingDownloads.isEmpty()){pendingDownloads = null;}
						}
						broadcastDownloaded(fromUri, toPath);
						
						// A URL that was neither current nor pending does not count down
						// activeDownloads.
						if(fromPendingList){
							--activeDownloads;
							if(activeDownloads<=0){
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}			
					}
					// A download that belongs to another cache file is also written into that file
					// by AudioCacheUpdater. All original extras are copied, so AUTOPLAY and
					// AUTOPLAY_INTENT reach AudioCacheUpdaterReceiver as well, unless the current
					// map holds the URL and autoplay was already sent above.
					if(!isCurrentCache){//update the cache file that requested the download
						String toPath = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.TO_PATH");
						if((cacheFileName != null) && (fromUri != null) && (toPath != null)
								&& !cacheFileName.isEmpty() && !fromUri.isEmpty() && !toPath.isEmpty()){
							Intent updaterIntent = new Intent("com.mivorio.dev455392.app1067059.AudioCacheUpdater.action.SET_DOWNLOADED"
									,null,getApplicationContext(),AudioCacheUpdater.class);
							if(intent != null){
								// The downloader's extras are copied first, so AUTOPLAY_INTENT and
								// the other fields reach AudioCacheUpdater.
								updaterIntent.putExtras(intent.getExtras());
							}
							if(currentCache.containsFile(fromUri)){updaterIntent.removeExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY");}
							updaterIntent.putExtra("com.mivorio.dev455392.app1067059.extra.AUDIO_CACHE_FILENAME",cacheFileName);
							updaterIntent.putExtra("com.mivorio.dev455392.app1067059.extra.KEY",fromUri);
							updaterIntent.putExtra("com.mivorio.dev455392.app1067059.extra.PATH",toPath);
							// The updater result arrives in AudioCacheUpdaterReceiver. Because the
							// URL is removed from pendingDownloads above when the current map
							// holds it, that receiver does not count the same download down a
							// second time.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}			
			}
			else if("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.PROGRESS".equals(action)){
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
				if((fromUri != null) && (fromUri.length() > 0)){
					if(!isCurrentCache ? currentCache.containsFile(fromUri):true){
						long progressBytes = intent.getLongExtra("com.mivorio.dev455392.app1067059.extra.PROGRESS_BYTES",0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev455392.app1067059.extra.TOTAL_BYTES",0);
						
						String toPath = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.TO_PATH");
						if(toPath == null){toPath = "";}
						else{
							// Only the file name is shown in the notification. For example,
							// "/files/a/b.mp3" becomes "b.mp3". If neither '/' nor '\\' is found,
							// the path is shown as is.
							int fnStart = toPath.lastIndexOf('/');
							if(fnStart<0){fnStart = toPath.lastIndexOf('\\');}
							if(fnStart >= 0){
								++fnStart;
								toPath = toPath.substring(fnStart);
							}
						}
						Notification notification = getNotificationBuilder()
							.setContentText(toPath)
							.setProgress((int)totalBytes, (int)progressBytes, false).build();
						// Posting under NOTIFICATION_ID updates the foreground notification in
						// place.
						notificationManager.notify(NOTIFICATION_ID, notification );		
					}
				}				
			}
			else if("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.CANCELLED".equals(action)){
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
				if((fromUri != null) && (fromUri.length() > 0)){
					if(!isCurrentCache ? currentCache.containsFile(fromUri):true){
						// The state changes whenever the map holds the URL, but activeDownloads
						// drops only for current or pending downloads.
						currentCache.setState(fromUri, CacheState.CANCELLED);
						if(isCurrentCache || isPending(fromUri)){
							if(pendingDownloads != null)
							{
									pendingDownloads.remove(fromUri);
									if(pendingDownloads.isEmpty()){pendingDownloads = null;}
							}
							--activeDownloads;
							if(activeDownloads<=0){
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}				
			}	
			else if("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.ERROR".equals(action)){
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
				if((fromUri != null) && (fromUri.length() > 0)){
					if(!isCurrentCache ? currentCache.containsFile(fromUri):true){
						currentCache.setState(fromUri, CacheState.ERROR);
						String message = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.ERROR_MESSAGE");
						// A non-empty message is forwarded with the URL. Otherwise the generic
						// ERROR without a URL is sent.
						if((message != null) && (message.length()>0)){
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.mivorio.dev455392.app1067059.extra.ERROR_MESSAGE", message);
							errorIntent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", fromUri);
							localBroadcastManager.sendBroadcast(errorIntent);		
						}
						else{broadcastError();}						
						
						if(isCurrentCache || isPending(fromUri)){								
							if(pendingDownloads != null){
									pendingDownloads.remove(fromUri);
									if(pendingDownloads.isEmpty()){pendingDownloads = null;}
							}
							--activeDownloads;
							if(activeDownloads<=0){
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}				
			}	
		}
	}
    /**
     * Results are matched against savingFileName, so results for a file that is no longer tracked
     * are dropped. Each accepted result clears savingFileName and starts any pendingFileName load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           if("com.mivorio.dev455392.app1067059.AudioCacheSaver.broadcast.SAVED".equals(action)){
    			String cacheFileSaved = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FILENAME");
    			if((cacheFileSaved != null) && cacheFileSaved.equals(savingFileName)){
    				// For example, a save starts at 1000 and a change arrives at 1005 while it
    				// runs. After this line lastSaveTime is 1000, so 1005 > 1000 keeps the change
    				// pending.
    				lastSaveTime = savingStartTime;
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.SAVED");
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				broadcastIntent.putExtra("com.mivorio.dev455392.app1067059.extra.FILENAME",cacheFileSaved);
    				localBroadcastManager.sendBroadcast(broadcastIntent);
    				savingFileName = "";
    				if((pendingFileName != null) && (pendingFileName.length() > 0)){
    					startLoading(pendingFileName);
    					pendingFileName="";
    				}
    			}    			
           }
           else if("com.mivorio.dev455392.app1067059.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
     			String cacheFileCancelled = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FILENAME");
    			if((cacheFileCancelled != null) && cacheFileCancelled.equals(savingFileName)){
    				// A cancelled or failed save leaves lastSaveTime unchanged, so the changes
    				// stay pending and the next saveCurrentCache tries again.
    				broadcastCancelled(cacheFileCancelled);
    				savingFileName = "";
    				if((pendingFileName != null) && (pendingFileName.length() > 0)){
    					startLoading(pendingFileName);
    					pendingFileName="";
    				}
    			}
           }
           else if("com.mivorio.dev455392.app1067059.AudioCacheSaver.broadcast.ERROR".equals(action)){
    			String cacheFileError = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FILENAME");
    			if((cacheFileError != null) && cacheFileError.equals(savingFileName)){
    				broadcastError();
    				savingFileName = "";
    				if((pendingFileName != null) && (pendingFileName.length() > 0)){
    					startLoading(pendingFileName);
    					pendingFileName="";
    				}
    			}
           }
       }
    }
    
    /**
     * LOADED results are handled two ways. Merge results fold a loaded map into the current one.
     * Plain results adopt the map for the current file. A plain LOADED result for any other file
     * is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           if("com.mivorio.dev455392.app1067059.AudioCacheLoader.broadcast.LOADED".equals(action)){
    			String cacheFileLoaded = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FILENAME");
    			if((cacheFileLoaded != null) && (cacheFileLoaded.length()>0)){
        			if(intent.getBooleanExtra("com.mivorio.dev455392.app1067059.extra.MERGE_AND_DELETE", false)){//merging saved file into current cache
        				boolean merged = false;
            			// A merge happens only for a file other than the current one whose map
            			// findCache can find. Without such a map, nothing changes and no LOADED
            			// broadcast is sent.
            			if(!cacheFileLoaded.equals(currentFileName)){
            				AudioCacheMap cache = findCache(cacheFileLoaded);
                    		if(cache != null){
                    			if(cache != null){
                    				cache.deleteCallback = fileDeleteListener;
                    				cache.statusListener = cacheChangeListener;
        		            		if((cache != currentCache)&&(currentCache!=null)){//deal with changes in current cache
        		            			cache.mergeFrom(currentCache);
        		            		}
        		            		// The loaded map, now holding the current map's entries, takes
        		            		// over and is registered under currentFileName. The old name
        		            		// therefore maps to the merged result.
        		            		currentCache = cache;
        		    				registerCache(currentFileName,currentCache);
                    			}
                    			// The merged file is deleted from the app's private file
                    			// directory. It is then flagged and removed from cacheMaps, so
                    			// requestMerge will not load it again.
                    			File cachedFile = getFileStreamPath(cacheFileLoaded);
                    			final String filePath= cachedFile.getAbsolutePath();
        						if(cachedFile.exists()){
        							new FileDeleteTask(new FileDeleteTask.FileDeleteListener(){
        								@Override
        								public void onResult(boolean success) {}
        							}).execute(filePath);
        						}
        						markNotFound(AudioCacheService.this,cacheFileLoaded);
        						if((cacheFileLoaded != null) && (cacheFileLoaded.length()>0) && (cacheMaps != null)){
        							cacheMaps.remove(cacheFileLoaded);
        						}
        						merged = true;
                    		}
            			}
            			if(merged){
							// The merged map has not been written under currentFileName yet, so
							// the stamp makes the next saveCurrentCache save it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(cacheFileLoaded);
        				}
        			}
        			else if(cacheFileLoaded.equals(currentFileName)){//loaded for current view
        				// loadingFileName still equals this name here. If selectCache has to build
        				// a new map, its startLoading call is skipped instead of starting a second
        				// load. The field is cleared only afterwards.
        				selectCache(cacheFileLoaded, true);

        				if(cacheFileLoaded.equals(pendingFileName)){pendingFileName ="";}
                		lastChangeTime = System.currentTimeMillis();
                		broadcastLoaded(cacheFileLoaded);
                		loadingFileName = "";
        			}
        		}
           }
           else if("com.mivorio.dev455392.app1067059.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
     			String cacheFileCancelled = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FILENAME");
    			if((cacheFileCancelled != null) && cacheFileCancelled.equals(loadingFileName)){
    				broadcastCancelled(cacheFileCancelled);
    				loadingFileName = "";
    			}
           }
           else if("com.mivorio.dev455392.app1067059.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
       			String cacheFileNotFound = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FILENAME");
        		// A missing file found during a merge is flagged, so requestMerge stops asking for
        		// it. Otherwise, an error is broadcast only if the result is for the load in
        		// flight.
        		if(intent.getBooleanExtra("com.mivorio.dev455392.app1067059.extra.MERGE_AND_DELETE", false)){
        			markNotFound(AudioCacheService.this, cacheFileNotFound);
        		}
    			else if((cacheFileNotFound != null) && (cacheFileNotFound.equals(loadingFileName))){
					broadcastError();
					loadingFileName = "";
    			}
           }
           else if("com.mivorio.dev455392.app1067059.AudioCacheLoader.broadcast.ERROR".equals(action)){
     			String cacheFileError = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FILENAME");
				// Errors from merge loads produce no broadcast and leave loadingFileName
				// unchanged.
				if((!intent.getBooleanExtra("com.mivorio.dev455392.app1067059.extra.MERGE_AND_DELETE", false)) && (cacheFileError != null) && (cacheFileError.equals(loadingFileName))){
					broadcastError();
					loadingFileName = "";
				}
           }
       }
    }
    
    /**
     * AudioCacheUpdater reports the result of writing a downloaded URL into another cache file.
     * Only URLs still pending count down activeDownloads. Those already handled in
     * FileDownloaderReceiver were removed from the pending set there.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           if("com.mivorio.dev455392.app1067059.AudioCacheUpdater.broadcast.SAVED".equals(action)){
    			String fromUrl = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.KEY");
        		if((fromUrl != null) && (fromUrl.length() > 0)){	
        			String toPath = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.PATH");
					if(intent.getBooleanExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY",false)){
						PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null){
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}						
					}

						boolean fromPendingList = isPending(fromUrl);

						if(fromPendingList){//downloaded by this service
							if(pendingDownloads != null)
							{
									pendingDownloads.remove(fromUrl);
								if(pendingDownloads.isEmpty()){pendingDownloads = null;}
							}
						}
							// DOWNLOADED is broadcast for every SAVED result with a key, pending
							// or not.
							broadcastDownloaded(fromUrl, toPath);
							if(fromPendingList){
								--activeDownloads;
								if(activeDownloads<=0){
									activeDownloads = 0;
									saveCurrentCache();
									stopForeground(true);
								}
							}
						}
           }
           else if("com.mivorio.dev455392.app1067059.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
      			String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.KEY");
        		if((fromUri != null) && (fromUri.length() > 0)){
    				// Cancelled or failed updates only release the download count. Entry states in
    				// currentCache are not changed here.
    				if(isPending(fromUri)){
    					if(pendingDownloads != null)
    					{
    							pendingDownloads.remove(fromUri);
    							if(pendingDownloads.isEmpty()){pendingDownloads = null;}
    					}
    					--activeDownloads;
    					if(activeDownloads<=0){
    						activeDownloads = 0;
    						saveCurrentCache();
    						stopForeground(true);
    					}
    				}				
        		}
           }
           else if("com.mivorio.dev455392.app1067059.AudioCacheUpdater.broadcast.ERROR".equals(action)){
     			String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.KEY");
        		if((fromUri != null) && (fromUri.length() > 0)){
    				if(isPending(fromUri)){
    					if(pendingDownloads != null)
    					{
    							pendingDownloads.remove(fromUri);
    							if(pendingDownloads.isEmpty()){pendingDownloads = null;}
    					}
    					--activeDownloads;
    					if(activeDownloads<=0){
    						activeDownloads = 0;
    						saveCurrentCache();
    						stopForeground(true);
    					}
    				}
        		}
           }
    	}
    }

}
