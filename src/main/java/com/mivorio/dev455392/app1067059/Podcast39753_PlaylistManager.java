/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step also writes a status name to
 * private shared preferences, so other components can poll progress through readStatus and the
 * is... helpers. A load reads a file through Playlist.PlaylistLoader, rejects it if it is too old,
 * hands it to AudioService and stores it in the static currentPlaylist. Expand and save both work
 * on that static playlist, so a load or setCurrentPlaylist must come first. Cancel requests are
 * caught in onStartCommand on the main thread, which flags the live loader and builder and stops
 * the service.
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

///////////////////////////////////////////////////////////////////////////////
/**
 * Helper class for managing loading, expansion and saving of a Playlist in a
 * background thread.
 */
public class Podcast39753_PlaylistManager extends IntentService
{
    ///////////////////////////////////////////////////////////////////////////
    private static final String PACKAGE_NAME = "com.mivorio.dev455392.app1067059.Podcast39753.PlaylistManager";
    /**
     * Key of the single status entry in the preferences file named PACKAGE_NAME; writeStatus
     * writes it and readStatus reads it.
     */
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Prefix shared by every extra key below.
     */
    private static final String KEY_PREFIX = "com.mivorio.dev455392.app1067059.PlaylistManager.";
    /**
     * Request actions: LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL acts in
     * onStartCommand before the intent is queued.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev455392.app1067059.Podcast39753.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev455392.app1067059.Podcast39753.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev455392.app1067059.Podcast39753.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev455392.app1067059.Podcast39753.PlaylistManager.action.CANCEL";
    /**
     * Result actions, sent through LocalBroadcastManager so only receivers in this process get
     * them.
     */
    public static final String ACTION_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
    public static final String EXTRA_FILENAME = KEY_PREFIX + "extra.FILENAME";
    /**
     * When this extra is absent, onHandleIntent uses 24 hours; a value of 0 or below turns the age
     * check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * The four resource-id extras name string arrays read during expansion; a missing extra reads
     * as 0.
     */
    public static final String EXTRA_FILES_RES_ID = KEY_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = KEY_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Only read for EXPAND; saving then uses EXTRA_FILENAME as the target.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = KEY_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = KEY_PREFIX + "extra.STATUS";

    ///////////////////////////////////////////////////////////////////////////
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The loader and builder are volatile because onHandleIntent assigns them on the worker thread
     * while onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Mirrors the last setStatus value; broadcastError and the not-loaded broadcast report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a CANCEL in onStartCommand; each new service instance starts with it
     * false.
     */
    private volatile boolean cancelled;

    ///////////////////////////////////////////////////////////////////////////
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives the service instance, which stops once its queue is empty;
     * load and expand replace it, and save reads it.
     */
    private static Playlist currentPlaylist;

    ///////////////////////////////////////////////////////////////////////////

    public Podcast39753_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Podcast39753_PlaylistManager.class.getSimpleName());
    }

    ///////////////////////////////////////////////////////////////////////////
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39753_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so the 24 hour default
        // applies only to intents built without this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    ///////////////////////////////////////////////////////////////////////////
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        // Stays null for every outcome except a fresh, successful read.
        Playlist playlist = null;

        // Kept in the field so a cancel arriving in onStartCommand can mark this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;

        try
        {
            final long now = System.currentTimeMillis();
            loader.open(this, filename);
            // An error reported by open ends the load with ERROR_LOADING; a cancelled loader sets
            // no status here, and onHandleIntent detects the cancellation afterwards.
            if (loader.hasError())
                setStatus(PlaylistStatus.ERROR_LOADING);
            else if (!loader.isCancelled())
            {
                // Example: a file stamped 1,000 ms ago with maxAge 86,400,000 is fresh, while a
                // timestamp in the future gives a negative age and counts as stale.
                final long age = now - loader.timestamp;
                if (maxAge > 0L && (age < 0 || age > maxAge))
                    setStatus(PlaylistStatus.STALE);
                else
                {
                    // The contents are read only after the age check passes, so a stale file is
                    // never parsed.
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService receives the queue here, before onHandleIntent checks for
                    // cancellation.
                    AudioService.setQueue(playlist);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // A missing file gets its own status, so the not-loaded broadcast can tell it apart
            // from a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();

            // Any other I/O failure ends as ERROR_LOADING with a null result.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    ///////////////////////////////////////////////////////////////////////////
    private void savePlaylist(Playlist playlist, final String filename)
    {
        // A null playlist, or a null or empty name, fails at once with ERROR_SAVING; the filename
        // goes into the broadcast only when it is not null.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is what onDestroy checks before leaving the loader alone.
        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist to be saved and is kept in the field so a cancel can reach
        // it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // On success the method returns here; only an IOException falls through to the error
            // status below.
            broadcastPlaylistSaved(filename);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    ///////////////////////////////////////////////////////////////////////////

    static Playlist getCurrentPlaylist()
    {
        // Null until a load, an expand or setCurrentPlaylist has stored one.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so any component with a context
     * can call it; it returns UNKNOWN when nothing has been stored, and valueOf throws if the
     * stored text names no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // This is the same file name writeStatus uses, which lets readers see the worker's writes.
        final SharedPreferences prefs = ctx.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
        {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getPreferencesName()
    {
        return PACKAGE_NAME + ".";
    }

    /**
     * The three helpers compare only the persisted status, so they report whatever the last
     * setStatus call wrote.
     */
    static boolean isExpanding(final ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx)
    {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx)
    {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the in-memory copy used by the broadcasts and the persisted copy used by readStatus.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        writeStatus(PREFS_STATUS, status);
    }

    private void writeStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putString(key, status.name());
        // commit writes synchronously, so the new status is on disk before the caller sends its
        // broadcast.
        editor.commit();
    }

    ///////////////////////////////////////////////////////////////////////////
    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports the current status field, which is why every caller runs setStatus first.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any onHandleIntent call, which all broadcasts rely on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is under way, the loader is not marked cancelled during destruction.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // A builder that is running or still pending is cancelled during destruction.
        if (builder != null && (builder.isRunning() || builder.isPending()))
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is written before the filename is checked, so pollers see the request as
                // started.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 * 3600 * 24L = 86,400,000 ms, or 24 hours; the long literal
                // makes the last multiplication long.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 3600 * 24L);

                Playlist loadedPlaylist = null;
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation can come from the flag, the loader or the builder; the builder
                    // may still be the one from an earlier expand in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        // Playlist loaded
                        if (loadedPlaylist != null)
                        {
                            Intent iBroadcast = new Intent();
                            iBroadcast.setAction(ACTION_PLAYLIST_LOADED);
                            iBroadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load that was not
                            // cancelled.
                            currentPlaylist = loadedPlaylist;

                            iBroadcast.putExtra(EXTRA_FILENAME, filename);
                            iBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            broadcastManager.sendBroadcast(iBroadcast);
                        }
                    }
                    else
                    {
                        // The not-loaded broadcast covers stale, not-found and error outcomes, and
                        // EXTRA_STATUS tells them apart.
                        Intent iBroadcast = new Intent();
                        iBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        iBroadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        iBroadcast.putExtra(EXTRA_STATUS, status.name());
                        iBroadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(iBroadcast);
                    }
                }

                return;
            }
            if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is set first, so isExpanding and the other helpers report it while the
                // arrays are read.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = getCurrentPlaylist();
                // Expansion works on the stored playlist, so with no prior load it fails with
                // ERROR_EXPANDING.
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;

                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int subtitlesResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving, but a null one passes this test; savePlaylist
                // then rejects it with ERROR_SAVING.
                final boolean willSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                // Exit if canceled
                if (cancelled)
                {
                    // A cancel that arrived before expansion began ends here, without building
                    // anything.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    // Expand the playlist from the resource arrays
                    final Resources res = getResources();
                    if (res != null)
                    {
                        // Kept in the field so onStartCommand and onDestroy can cancel the build.
                        builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (builder != null)
                        {
                            final String[] filenames = res.getStringArray(filesResourceId);
                            final String[] titles = res.getStringArray(titlesResourceId);
                            final String[] subtitles = res.getStringArray(subtitlesResourceId);
                            final String[] trackTypes = res.getStringArray(trackTypesResourceId);

                            // Metadata not taken by the constructor is copied from the source
                            // playlist.
                            builder.folder = playlist.folder;
                            builder.path = playlist.path;
                            builder.activityClassName = playlist.activityClassName;
                            builder.expandMode = playlist.expandMode;

                            // The four arrays are passed together to addTracks and the result is
                            // built into a new Playlist.
                            expandedPlaylist = builder.addTracks(filenames, titles, subtitles, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before success, so a cancelled build is neither queued
                // nor saved.
                if (builder != null && builder.isCancelled())
                {
                    // Expanding cancelled: exit without saving.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.expandQueue(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_EXPANDED);
                        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist means a later SAVE writes the expanded
                        // version.
                        currentPlaylist = expandedPlaylist;

                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(i);
                    }

                    // The save runs on the same worker thread, moving the status on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (willSave)
                        savePlaylist(expandedPlaylist, filename);
                }
                else
                {
                    // Reached when resources were unavailable or no playlist was built.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                return;
            }
            if (ACTION_SAVE.equals(action))
            {
                // The status is set again inside savePlaylist; a null currentPlaylist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
                return;
            }
            // When the queued CANCEL intent reaches the worker, it does nothing here.
            if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread as each intent arrives, so a cancel can take effect while the
     * worker is busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The flag is set before the loader and builder are marked, so the checks in
                // onHandleIntent see a cancellation through any of the three.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (builder != null)
                    builder.cancel();

                // stopSelf ends the service, which leads to onDestroy.
                stopSelf();
            }
        }

        // The superclass queues every intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
