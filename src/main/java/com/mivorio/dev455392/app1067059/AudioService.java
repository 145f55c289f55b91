/*
 * Runs one MediaPlayer for the held playlist. onStartCommand turns the PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS actions into play, startTrack or stop. startTrack builds a fresh player, openSource
 * picks its data source, and the player callbacks move currentState on through setState. Every
 * state change is mirrored into the playlist and the audio cache entry and broadcast locally. A
 * PLAY for another playlist waits in the pending fields until the static setQueue delivers it on
 * the main thread.
 */
package com.mivorio.dev455392.app1067059;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the items of one playlist with a MediaPlayer: an asset under the playlist's folder, a
 * local file, the downloaded file in the audio cache, or the remote or live URL (streaming). The
 * pages bind it with START and send it PLAY, PAUSE, STOP, NEXT and PREVIOUS; it answers with
 * local broadcasts and keeps a foreground notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * What the audio player is doing with a playlist. The names are stored and broadcast as text and
     * read back with valueOf.
     */
    public enum PlaybackState {
        /**
         * Preparing lasts from prepareAsync to onPrepared; Stopped is the initial state and
         * follows every stop.
         */
        Playing, Preparing, Paused, Stopped
    }

    /**
     * Common prefix of the action, extra and broadcast names, so senders and receivers build the
     * same strings.
     */
    private static final String P = "com.mivorio.dev455392.app1067059.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_SEEK_TO = P + "extra.SEEK_TO";
    /** The notification channel AudioCacheService creates too; named by audio_manager_notification_channel. */
    private static final String CHANNEL_ID = "audio_cache";
    /** The cache file the pages select in AudioCacheService; its map tells which URLs are downloaded. */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /** The running service, for the managers' static calls. */
    private static WeakReference<AudioService> running = new WeakReference<AudioService>(null);

    /** Set by the page that hands over its playlist; sent back in STATE_CHANGED. */
    public int playerType;
    public PlaybackState currentState = PlaybackState.Stopped;
    /** The playlist index of the track in the player, -1 for none. */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean fromCache;
    /**
     * True by default, so remote items play from the audio cache until setUseCache turns it off.
     */
    private boolean useCache = true;
    /** Where the track being prepared starts, in ms. */
    private int startPosition;
    /** A PLAY waiting for its playlist to be loaded by the playlist manager. */
    private String pendingPlaylistId;
    /**
     * Index and seek position of the waiting PLAY, read when setQueue matches pendingPlaylistId.
     */
    private int pendingIndex;
    private int pendingSeekTo;
    private LocalBroadcastManager broadcastManager;
    /**
     * Main-thread handler that the static calls post to, so their changes run on the same thread
     * as onStartCommand.
     */
    private Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        mainHandler = new Handler(Looper.getMainLooper());
        // Notification channels exist from Android 8.0 on; creating one that already exists only
        // updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The weak reference lets the static calls find this instance without keeping a destroyed
        // service alive.
        running = new WeakReference<AudioService>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // A PLAY without a player type keeps the one already set.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // A missing index stays -1, which play reads as the current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Deferral needs an id, a load intent, and no held playlist with that id. Otherwise
            // the index is played from whatever playlist is held, if any.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not our playlist: have its manager load it; setQueue then plays the track.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingSeekTo = seekTo;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the waiting PLAY, so a later setQueue for that
                    // id is ignored.
                    pendingPlaylistId = null;
                }
            } else {
                play(index, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Playing is only reached with a prepared player, so player is not null here.
            if (currentState == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT and PREVIOUS start the new track at its beginning; when the playlist cannot
            // move, nothing changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL))
                startTrack(playlist.getCurrentIndex(), 0);
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous())
                startTrack(playlist.getCurrentIndex(), 0);
        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Only its own reference is cleared, in case a newer instance has already replaced it.
        if (running.get() == this)
            running.clear();
        super.onDestroy();
    }

    /**
     * The playlist manager has loaded a playlist: a PLAY that waits for it is played now. Called
     * on the manager's worker thread.
     */
    public static void setQueue(final Playlist loaded) {
        // The match and the play run in a posted Runnable because this is called off the main
        // thread. A loaded playlist whose id is not the pending one, for example after a second
        // PLAY for another id, is ignored.
        final AudioService service = running.get();
        if (service == null || loaded == null)
            return;
        service.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex, service.pendingSeekTo);
                }
            }
        });
    }

    /**
     * The playlist manager has expanded a playlist: when it is the one being played, the service
     * takes the expanded entries and keeps its place on the current track. Called on the manager's
     * worker thread.
     */
    public static void expandQueue(final Playlist expanded) {
        final AudioService service = running.get();
        if (service == null || expanded == null)
            return;
        service.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!expanded.contains(service.playlist) && expanded.isSamePlaylist(service.playlist)) {
                    // The current item's place in the expanded list becomes that list's current
                    // index; if the item is not there, the list keeps its own index.
                    int index = expanded.indexOf(service.currentItem);
                    if (index != -1)
                        expanded.setCurrentIndex(index);
                    // The playback state is copied over because the expanded playlist is another
                    // object that setState has not updated.
                    expanded.playbackState = service.currentState;
                    service.setPlaylist(expanded);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // currentTrackIndex follows the new playlist's own index, and is -1 when there is no
        // playlist.
        currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
    }

    /** Whether a remote item is played from its downloaded file in the audio cache when there is one. */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getPlaybackState() {
        return currentState;
    }

    public boolean isPlaying() {
        return currentState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return currentState == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return currentState == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return currentState == PlaybackState.Stopped;
    }

    /** Whether the player holds a prepared track, playing or paused. */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean isPlayingFromCache() {
        return player != null && fromCache;
    }

    /** Whether a track is loaded into the player. */
    public boolean hasTrack() {
        return player != null;
    }

    /** The loaded track's title, or the no_track text. */
    public String getTrackTitle() {
        // Without a player, even a remembered title of currentItem is not shown.
        if (player == null || currentItem.title == null || currentItem.title.length() == 0)
            return getString(R.string.no_track);
        return currentItem.title;
    }

    /** The item last put into the player; AudioItem.empty() before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The play position in ms, or -1 when no track is prepared. */
    public int getPosition() {
        // Before onPrepared the player cannot report a position, so -1 stands in.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in ms, or -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Moves the prepared track to the position; POSITION_CHANGED follows. */
    public void seekTo(int millis) {
        // During preparation the position is kept and applied in onPrepared; when stopped, the
        // call is ignored.
        if (prepared)
            player.seekTo(millis);
        else if (currentState == PlaybackState.Preparing)
            startPosition = millis;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Plays the playlist's track at the index (below 0: the current one, else the first). The
     * track paused in the player resumes where it is; any other starts at seekTo.
     */
    private void play(int index, int seekTo) {
        if (playlist == null)
            return;
        // Example: index -1 with the playlist at 3 plays 3; with the playlist at -1 it plays 0.
        if (index < 0)
            index = Math.max(playlist.getCurrentIndex(), 0);
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        // Resuming needs a paused, prepared player holding the same file; the position is then
        // kept and seekTo is ignored.
        if (currentState == PlaybackState.Paused && prepared && item.isSameAs(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startTrack(index, seekTo);
        }
    }

    private void startTrack(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        // The old player is released before anything else changes, so its callbacks cannot fire
        // for the new track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = item;
        startPosition = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // Listeners hear of the track change before preparation starts, so they can show the new
        // title while it loads.
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.TITLE", getTrackTitle()));
        try {
            openSource(item);
            // Preparing neither starts nor stops the foreground, so a previous track's
            // notification stays until the new track plays or fails.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad path or source throws here, and fail stops the service and reports the item.
            fail(e.getMessage());
        }
    }

    private void openSource(AudioItem item) throws IOException {
        // Both flags are reset first, so asset and local items never count as streamed or cached.
        streaming = false;
        fromCache = false;
        if (item.isAsset()) {
            // Asset names are relative to the playlist's folder in the app's assets.
            AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.fileName);
            try {
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } finally {
                asset.close();
            }
        } else if (item.isLocal()) {
            player.setDataSource(item.fileName);
        } else {
            // Remote, live and feed items are all looked up in the cache first; without a cached
            // file the player streams the URL.
            String cachedFile = findCachedFile(item.fileName);
            fromCache = cachedFile != null;
            streaming = !fromCache;
            player.setDataSource(fromCache ? cachedFile : item.fileName);
        }
    }

    /** The downloaded file of the URL in the audio cache, or null. */
    private String findCachedFile(String url) {
        // With useCache off, or with no map registered under CACHE_FILE_NAME, nothing is taken
        // from the cache.
        AudioCacheMap cache = useCache ? AudioCacheService.findCache(CACHE_FILE_NAME) : null;
        if (cache == null || !cache.isDownloaded(url))
            return null;
        String path = cache.getFilePath(url);
        // An entry whose file is gone from disk is streamed instead of failing.
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A start position of 0 needs no seek; any seek made here later brings onSeekComplete and
        // POSITION_CHANGED.
        if (startPosition > 0)
            mp.seekTo(startPosition);
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcast(new Intent(P + "broadcast.POSITION_CHANGED")
                .putExtra(P + "extra.FILE", currentItem.fileName)
                .putExtra(P + "extra.SEEK_POSITION", mp.getCurrentPosition()));
    }

    /** At the end of a track the playlist moves on by its repeat mode, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist, or one that cannot advance, the service stops, ending playback and the
        // foreground notification.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL))
            startTrack(playlist.getCurrentIndex(), 0);
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_media_player, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the playlist.
        return true;
    }

    private void fail(String reason) {
        // The item is named by its title in the message, or by its fileName when the title is
        // empty.
        String name = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.fileName;
        // Stopping first means receivers of ERROR already see the Stopped state.
        stop();
        broadcast(new Intent(P + "broadcast.ERROR")
                .putExtra(P + "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, name, reason)));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; it stays alive while clients are still bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even without a player, so getPosition and getDuration report -1 from
        // here on.
        prepared = false;
    }

    /**
     * Records the state in the service, its playlist and the audio cache's entry of the item, tells
     * the pages, and keeps the notification while playing.
     */
    private void setState(PlaybackState state) {
        currentState = state;
        if (playlist != null)
            playlist.playbackState = state;
        recordCacheState(state);
        if (state == PlaybackState.Playing) {
            startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_play)
                    .setContentTitle(getTrackTitle())
                    .setContentText(playlist != null ? playlist.title : null)
                    .setOngoing(true)
                    .build());
        } else if (state != PlaybackState.Preparing) {
            // Paused and Stopped drop the notification.
            stopForeground(true);
        }
        // Every state change carries the player type and the current item, so a page can tell
        // whether the change concerns its own playlist.
        broadcast(new Intent(P + "broadcast.STATE_CHANGED")
                .putExtra(P + "extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(P + "extra.CURRENT_ITEM", currentItem));
    }

    /**
     * Puts the state into the current item's audio cache entry in the list pages' terms (PLAYING
     * from the cached file, STREAMING, PAUSED, STOPPED), which the episode screens read first.
     * Items the cache holds no entry for are left alone.
     */
    private void recordCacheState(PlaybackState state) {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE_NAME);
        // Preparing is not recorded. containsFile keeps setState from adding entries for items the
        // cache never held.
        if (cache == null || state == PlaybackState.Preparing || !cache.containsFile(currentItem.fileName))
            return;
        // The streaming flag set by openSource tells a cached file (PLAYING) from a URL
        // (STREAMING).
        if (state == PlaybackState.Playing)
            cache.setState(currentItem.fileName, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        else
            cache.setState(currentItem.fileName, state == PlaybackState.Paused ? CacheItem.CacheState.PAUSED : CacheItem.CacheState.STOPPED);
    }

    private void broadcast(Intent intent) {
        // Every category of the intent must appear in a receiver's filter for it to match, so
        // receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
