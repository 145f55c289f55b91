/*
 * Runs one podcast's playlist work in the background: onHandleIntent takes one request at a time
 * on the worker thread and dispatches a load, an expansion from string-array resources, or a save.
 * The playlist passes through a static field shared with the page, and every step records its
 * PlaylistStatus both in a field and in shared preferences, so other components can poll the
 * static getters while results arrive by local broadcast. A cancel request is handled on the main
 * thread in onStartCommand, which flags the instance and stops the loader or builder that the
 * worker holds in volatile fields.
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

/**
 * Loads, expands and saves Podcast39751's playlist on its worker thread, one request at a time
 * (LOAD, EXPAND, SAVE; CANCEL is taken in onStartCommand). Each step writes its status to the
 * preferences file PACKAGE_NAME under STATUS and reports by local broadcast.
 */
public class Podcast39751_PlaylistManager extends IntentService {

    /**
     * Serves both as the preferences file name and as the stem of every action and broadcast name;
     * intent extras use KEY_PREFIX instead, so senders must build keys from the same strings.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev455392.app1067059.Podcast39751.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    private static final String KEY_PREFIX = "com.mivorio.dev455392.app1067059.PlaylistManager.";
    private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
    private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".broadcast.";
    private static final String EXTRA_FILENAME = KEY_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = KEY_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = KEY_PREFIX + "extra.STATUS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Set by CANCEL; every later LOAD or EXPAND of this instance reports cancelled. */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The playlist handed between the page, its episode screen and this service: the page stashes
     * it before EXPAND and SAVE, LOAD and EXPAND replace it before their broadcast.
     */
    private static Playlist playlist;

    public Podcast39751_PlaylistManager() {
        super("Podcast39751_PlaylistManager");
    }

    /** LOAD of the file whatever its age (the audio service's request to reload the playlist). */
    static Intent buildFileIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39751_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness check in loadPlaylist, so any saved copy is
        // read.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every action and broadcast name starts with this string, so receivers can match on it.
     */
    public static String getPrefix() {
        return PACKAGE_NAME + ".";
    }

    static void stashPlaylist(Playlist value) {
        playlist = value;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        // valueOf needs an exact constant name; setStatus always stores value.name(), and an
        // absent key falls back to UNKNOWN.
        return PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /** Whether a LOAD or EXPAND is under way. */
    static boolean isInitialized(ContextWrapper context) {
        PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    /** Whether an EXPAND is under way. */
    static boolean hasStoredPlaylist(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Whether a SAVE or EXPAND is under way. */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus value) {
        status = value;
        // commit() writes synchronously, so a getStatus call from another component sees the new
        // value as soon as this returns; the field copy feeds broadcasts and onDestroy.
        getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE).edit().putString(PREFS_STATUS, value.name()).commit();
    }

    private void broadcast(String name, String filename, String playlistId, boolean withStatus) {
        // The broadcast action is BROADCAST_PREFIX plus the event name, for example the prefix
        // followed by PLAYLIST_LOADED; null extras are simply omitted.
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (withStatus)
            intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /** The saved playlist, or null with the status saying why (STALE, NOT_FOUND, ERROR_LOADING). */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before opening, so the time spent opening does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            } else if (!loader.isCancelled()) {
                long age = now - loader.timestamp;
                // A future timestamp (negative age) also counts as stale. With the default max age
                // of 86,400,000 ms, a file saved 25 hours ago has an age of 90,000,000 ms and is
                // reported STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    Playlist loaded = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.setQueue(loaded);
                    return loaded;
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist toSave, String filename) {
        if (toSave == null || filename == null || filename.length() == 0) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcast("ERROR", filename, null, true);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader now wraps the playlist being written; onDestroy leaves it running while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(toSave);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcast("PLAYLIST_SAVED", filename, null, false);
        } catch (IOException e) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcast("ERROR", filename, null, true);
        }
    }

    private void expandPlaylist(Intent intent) {
        // The static field is read once, so a concurrent stash can't swap the template partway
        // through.
        Playlist template = playlist;
        if (template == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcast("ERROR", null, null, true);
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only the empty string is excluded here; a null filename with the flag set still reaches
        // savePlaylist, which reports ERROR_SAVING.
        boolean save = !"".equals(filename) && intent.getBooleanExtra(KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
        Playlist expanded = null;
        if (!cancelled) {
            Resources res = getResources();
            // The expanded playlist keeps the template's id, title, folder, path, activity and
            // expand mode and takes its tracks from the resources.
            builder = new Playlist.PlaylistBuilder(template.id, template.title);
            builder.folder = template.folder;
            builder.path = template.path;
            builder.activityClassName = template.activityClassName;
            builder.expandMode = template.expandMode;
            // The four resource ids come from extras and must all be present, since the default 0
            // names no resource.
            expanded = builder.addTracks(res.getStringArray(intent.getIntExtra(KEY_PREFIX + "extra.FILES_RES_ID", 0)),
                    res.getStringArray(intent.getIntExtra(KEY_PREFIX + "extra.TITLES_RES_ID", 0)),
                    res.getStringArray(intent.getIntExtra(KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0)),
                    res.getStringArray(intent.getIntExtra(KEY_PREFIX + "extra.TRACK_TYPES_RES_ID", 0))).build();
        }
        // The || short-circuits, so builder is only read when the block above ran and assigned it.
        if (cancelled || builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcast("ERROR", null, template.id, true);
        } else if (expanded == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcast("ERROR", null, template.id, true);
        } else {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.expandQueue(expanded);
            // The static playlist is replaced before the broadcast, so a receiver calling
            // getPlaylist sees the expanded one.
            playlist = expanded;
            broadcast("PLAYLIST_EXPANDED", null, expanded.id, false);
            // Saving follows the broadcast, so the status moves on from EXPANDED to SAVING and
            // then SAVED or ERROR_SAVING.
            if (save)
                savePlaylist(expanded, filename);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save under way is left to finish; a load or an expansion is stopped.
        if (status != PlaylistStatus.SAVING && loader != null && loader.isLoading())
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        // A builder that is still queued is cancelled as well as a running one.
        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isInitialized reports true from
            // the moment the request starts.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a saved playlist older than one day (24 * 60 * 60 * 1000 ms)
            // counts as stale.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
            if (filename == null || filename.length() == 0) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcast("ERROR", filename, null, true);
                return;
            }
            Playlist loaded = loadPlaylist(filename, maxAge);
            // The cancel check comes first, so a CANCEL that lands after the read still reports
            // CANCELLED_LOADING and leaves the static playlist unchanged.
            if (cancelled || loader.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcast("ERROR", filename, null, true);
            } else if (loaded != null) {
                playlist = loaded;
                broadcast("PLAYLIST_LOADED", filename, loaded.id, false);
            } else {
                // The status is whatever loadPlaylist stored (STALE, NOT_FOUND or ERROR_LOADING),
                // so receivers learn why nothing was loaded.
                broadcast("PLAYLIST_NOT_LOADED", filename, null, true);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            expandPlaylist(intent);
        } else if (ACTION_SAVE.equals(action)) {
            savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On the main thread, so a CANCEL reaches the request the worker is running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag stays set for the rest of this instance's life, covering requests still
            // queued behind the current one.
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (builder != null)
                builder.cancel();
            // stopSelf ends the service, and onDestroy then stops any loader or builder still
            // running.
            stopSelf();
        }
        // The CANCEL intent still goes to super and is queued, but onHandleIntent matches no
        // action for it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
