/*
 * Runs playlist work one request at a time on a background thread: LOAD reads a saved playlist
 * file, EXPAND rebuilds the loaded playlist from string-array resources, SAVE writes it back, and
 * CANCEL stops whatever is running. Each step records a PlaylistStatus both in a field and in
 * private preferences, so the static helpers can read it without an instance. Results go out as
 * local broadcasts. The static loadedPlaylist links the actions, so EXPAND and SAVE act on
 * whatever an earlier LOAD or EXPAND left there.
 */
package com.mivorio.dev455392.app1067059;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast39752_PlaylistManager extends IntentService {

	/**
	 * Created in onCreate and used by every broadcast path; the service creates it before any
	 * intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and checked between steps of LOAD and EXPAND.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives one service instance and is what getLoadedPlaylist returns to other
	 * code.
	 */
	private static Playlist loadedPlaylist;

	public Podcast39752_PlaylistManager() { super("Podcast39752_PlaylistManager"); }

	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.action.LOAD", null, context, Podcast39752_PlaylistManager.class);
		i.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Returns null on cancel, loader error, staleness, a missing file or an I/O error. Only a
	 * successful read sets FRESH and passes the playlist to AudioService.setQueue; the caller
	 * stores it in loadedPlaylist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus failStatus = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// Returns null without a status change. onHandleIntent then sees a cancelled loader
				// and reports CANCELLED_LOADING; a file that is not a saved playlist is not loaded.
				if (playlistLoader.isCancelled() || playlistLoader.hasError()) return null;
				// The time is read before open, so load time does not count toward the age. With a
				// one-day limit of 86,400,000 ms, a playlist expanded 90,000,000 ms earlier is STALE.
				long age = now - playlistLoader.timestamp;
				// A positive maximum age rejects files that are too old or dated in the future
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.setQueue(playlist);
			} catch (FileNotFoundException e) {
				failStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Both catch branches set their status here, after the try block.
			if (failStatus != null) setStatus(failStatus);
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like isSavingOrExpanding below, this reads the stored status, so it reflects the last
	 * setStatus call from any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() { return "com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager."; }

	static void setLoadedPlaylist(Playlist value) { loadedPlaylist = value; }

	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
	 * broadcast. Otherwise the status moves SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(filename, null);
				return;
			}
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	/**
	 * Keeps the field, which sendError reads, and the stored copy, which readStatus reads, in
	 * step.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus("STATUS", value);
	}

	private void sendPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the field at send time, so callers set the failing status before calling
	 * this.
	 */
	private void sendError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while status is SAVING, so a save in progress can finish when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		String action;
		if (workIntent != null) {
			action = workIntent.getAction();
			if ("com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.FILENAME");
				// The one-day default of 86,400,000 ms applies only when the extra is absent.
				// buildLoadIntent stores 0, which makes loadPlaylist skip the age check.
				long maxAgeMillis = workIntent.getLongExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist was read.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast, so receivers that call getLoadedPlaylist
						// get this playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries why nothing loaded, such as STALE or NOT_FOUND; when the loader only
					// reported an error, the status is still LOADING.
					broadcastIntent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ("com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND needs a playlist already in loadedPlaylist; without one it ends in
				// ERROR_EXPANDING with no playlist id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each of the four ids must name a string array resource, because every one is
					// passed to getStringArray.
					int filesResId = workIntent.getIntExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = workIntent.getIntExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = workIntent.getIntExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = workIntent.getIntExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					boolean save = false;
					String filename = workIntent.getStringExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.FILENAME");
					// The save flag is read only when the filename is not empty.
					if (!"".equals(filename)) {
						save = workIntent.getBooleanExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new builder keeps the loaded playlist's id and title and copies
							// its folder, path, activity class name and expand mode, so only the
							// tracks come from the resources.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = playlistExpander;
								builder.folder = playlist.folder;
								builder.path = playlist.path;
								builder.activityClassName = playlist.activityClassName;
								builder.expandMode = playlist.expandMode;
								expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during the build turns any result into
					// CANCELLED_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service gets the expanded queue before listeners hear of it.
						AudioService.expandQueue(expanded);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							loadedPlaylist = expanded;
							broadcastIntent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving comes after the EXPANDED broadcast, so the status then moves on
						// to SAVING and SAVED or ERROR_SAVING.
						if (save) savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
			} else if ("com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever loadedPlaylist holds; savePlaylist reports ERROR_SAVING if it is
				// null.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, workIntent.getStringExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can flag the loader and
		// builder while onHandleIntent is still busy with an earlier intent. The CANCEL intent
		// itself still reaches onHandleIntent, which does nothing with it.
		if (intent != null && "com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
