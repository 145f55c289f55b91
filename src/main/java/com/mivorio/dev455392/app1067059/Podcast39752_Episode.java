/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, rewind, download,
 * cancel, delete and share it. onStart takes the playlist from Podcast39752_PlaylistManager and
 * shows the track at currentIndex, or at the launch intent's TRACK_INDEX. It then binds
 * AudioService and AudioCacheService and registers three local broadcast receivers; onStop saves
 * the cache, unbinds both services and unregisters the receivers. Playback commands go to
 * AudioService as start-service intents that carry the track index, player type 2 and the seek bar
 * position. Download, cancel and delete go through the cache service directly, or by intent when
 * it is not bound. The receivers update the seek bar, buttons, status text, progress bar and menus
 * only when a broadcast concerns the file of the episode on screen.
 */
package com.mivorio.dev455392.app1067059;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast39752_Episode extends MivorioActivity
{
    /**
     * Static, so it is shared by every instance. When false, onCreateContextMenu offers no
     * download entries and onPrepareOptionsMenu hides the download, cancel and delete items.
     */
    private static boolean downloadAllowed = true;
    /**
     * Static helper used only by isParentReachable.
     */
    private static final MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    /**
     * Each receiver is created and registered in onStart only when the field is null, and onStop
     * unregisters it and sets it back to null, so each receiver is registered at most once per
     * start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioServiceBinding is set when bindService is requested, and audioServiceBound is set when
     * the connection arrives. onStart binds only if both are false; onStop unbinds if either is
     * set and then clears both.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    /**
     * Null until onServiceConnected delivers the service, and null again after
     * onServiceDisconnected or onStop; every use in this class is guarded by a null check or by a
     * helper that checks it.
     */
    private AudioService audioService;
    /**
     * Index into playlist of the episode on screen; -1 means none yet, and then onStart falls back
     * to the intent's TRACK_INDEX. It is set by showTrack once the item is found, and in onCreate
     * from the saved "Track" value.
     */
    private int currentIndex = -1;
    /**
     * This may become the very object the service holds, when onServiceConnected adopts the
     * service's playlist. Its own getCurrentIndex() is a separate index that the state filter,
     * isCurrentTrack and the goto item compare against currentIndex.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both listeners are created once and reused; updatePlayPauseButtons swaps which one the
     * buttons area uses.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private View buttonsView;
    /**
     * onCreate calls applyTint(-1), which replaces this value with the toolbar theme's primary
     * color; this initial value stays only when that theme attribute is not set.
     */
    private int tintColor = -536870913;
    /**
     * Cached seek bar, also reassigned by updateSeekBar and resetSeekBar. onStop sets it to null,
     * which also stops positionUpdater from rescheduling.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Captured in onCreateOptionsMenu, so it is null until the options menu exists;
     * updateOptionsMenu and onPrepareOptionsMenu check it first.
     */
    private MenuItem gotoCurrentTrackItem;
    /**
     * Replaced on every onStart by PodcastPreferences.getDefaultPlayMode. STREAM makes playTrack
     * stream an uncached remote file; any other mode makes it request a download instead.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Never reassigned, so onCreateOptionsMenu keeps the share item and shows it as an action.
     */
    private boolean shareEnabled = true;
    private LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Same bound/binding pair as the audio service flags, used by onStart and onStop for the cache
     * service connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Set in onCreateOptionsMenu. updateMenuItems and onPrepareOptionsMenu skip any item that is
     * still null.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    /**
     * Looked up lazily by showStatus and setStatusText. onStop clears it so the next use finds the
     * view again.
     */
    private TextView statusTextView;
    // Toggles the current time label on and off.
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            // Each run applies blinkVisible and then flips it, so successive runs alternate
            // between hidden and shown. It does nothing until setCurrentTime has looked up
            // timeCurrentView.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first scheduled run hides the label.
     */
    private boolean blinkVisible;
    /**
     * Kept from onToolbarSwatchReady and applied there to the controls and header backgrounds.
     */
    private int toolbarColor;
    /**
     * Resolved once in onCreate through ActivityUtils.getActivityId and passed to
     * ActivityUtils.getActivityName in showTrack.
     */
    int appLabelRes = -1;

    /**
     * Ids of the entries that onCreateContextMenu adds through addMenuItem; onContextItemSelected
     * switches on them.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD_FILE = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM_FILE = 14;
    private static final int MENU_PLAY_FILE = 15;
    private static final int MENU_PAUSE_FILE = 16;
    private static final int MENU_STOP_FILE = 17;
    private static final int MENU_REWIND_FILE = 18;
    private static final int MENU_DELETE_FILE = 19;

    /**
     * Finds the view on first use and caches it. Callers test the result and then use the seekBar
     * field directly, which this lookup has just filled.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        return seekBar;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared NavigationHelper with this activity and the "material" key.
        return navigationHelper.isReachable(Podcast39752_Episode.this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39752_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // Loads the content ad into the same layout that onCreate also fills.
        ActivityTracker.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return  true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Prefers the cache's state for the file over the given fallback. The fallback is returned
     * when no cache service is bound or when the cache reports NONE. Example: if the player
     * reports Playing while the cache says DOWNLOADING for the file, the status reads DOWNLOADING
     * rather than PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState state)
    {
        if (audioCacheService != null) {
            CacheItem.CacheState fileState = audioCacheService.getState(fileName);
            if (fileState != CacheItem.CacheState.NONE)
                return fileState;
        }

        return state;
    }

    /**
     * Reconciles this screen's playlist with the one AudioService holds, once the binding arrives.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // If the binder's reference yields null, the callback returns early and
            // audioServiceBound stays false.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            if (audioService == null)
                return;

            audioServiceBound = true;
            // Runs before the playlist checks below, so it compares against whatever playlist the
            // screen held on arrival.
            updateSeekBar();

            //Init the activity from the global playlist, if it has been created,
            //or fetch it from the service.
            if (playlist != null) {
                //Check the state of the service if it has been initialized,
                //otherwise set the service playlist to this activity's playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one. playerType is set
                // to 2, the value that the STATE_CHANGED filter and the fallback branch below look
                // for.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // When both describe the same playlist, the screen adopts the service's object
                    // so the indexes it reports match. A different playlist takes over the service
                    // only while the player is not preparing, playing or paused, so a track
                    // already running elsewhere is kept.
                    if (playlist.isSamePlaylist(servicePlaylist))
                        playlist = servicePlaylist;
                    else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                                && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                                && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Forces onPrepareOptionsMenu to run again, since the goto and download items
                // depend on the now-bound service.
                supportInvalidateOptionsMenu();

                // If the player sits paused on the very episode shown here, the time label stops
                // blinking and stays visible.
                if (audioService != null) {
                    int serviceTrackIndex = playlist.getCurrentIndex();
                    if (serviceTrackIndex == currentIndex
                        && audioService.currentState == AudioService.PlaybackState.Paused) {

                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            //The playing track is the track for this activity.
                            stopBlinking();
                        }
                    }
                }

                // Reached only when a local playlist existed; the code below handles a screen that
                // had none.
                return;
            }

            //There is no local playlist: take the service's playlist if it belongs to this activity.
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null && servicePlaylist.size() > 0) {

                // The service playlist is taken over only if a type 2 player set it and it names
                // this activity, either by its exact class name or by a suffix the class name
                // contains. The screen then shows the track the service is on.
                int playerType = audioService.getPlayerType();
                if (playerType == 2) {
                    String activityClassName = Podcast39752_Episode.this.getClass().getName();
                    if (activityClassName.equals(servicePlaylist.activityClassName)
                                            || activityClassName.contains(servicePlaylist.activityClassSuffix)) {

                        playlist = servicePlaylist;
                        int serviceTrackIndex = playlist.getCurrentIndex();
                        showTrack(serviceTrackIndex);
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Marks the service gone; every later use checks audioService for null.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // cacheServiceBound is set before the reference is checked, so onStop unbinds even
            // when the reference came back null.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {

                // Selects "audio_cache.dat" and requests a merge with "Podcast39752_cache.dat".
                // These are the two names the LOADED broadcast handler reacts to, and onStart
                // repeats both calls when the service is already bound.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.requestMerge("Podcast39752_cache.dat");

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentIndex);
                    if (currentItem != null) {
                        refreshStatus(currentItem.fileName);

                        // The saved position is restored from the cache unless the player is
                        // already on this exact track. In that case updateSeekBar and the position
                        // broadcasts keep the bar in step with the player.
                        boolean shouldRestorePosition = true;
                        if (audioService != null) {
                            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            int serviceTrackIndex = audioService.currentTrackIndex;

                            if (isSamePlaylist && serviceTrackIndex == currentIndex)
                                shouldRestorePosition = false;
                        }

                        if (shouldRestorePosition)
                            restoreProgress(currentItem.fileName);
                    }

                    // Runs once the cache is reachable, because the download, cancel and delete
                    // items depend on it.
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Created on the main thread, so runnables posted to it, such as the delayed status refresh
     * after a deletion, run on the UI thread.
     */
    private final Handler handler = new Handler();

    private SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Only drags by the user act. Setting progress from code also calls this listener, but
            // with fromUser false, so those calls are ignored.
            if (fromUser) {
                // The whole reaction needs a bound player; while unbound, a drag moves the bar
                // without saving anything.
                if (audioService != null) {
                    boolean isPlaying = isPlayingThisTrack();
                    // The player seeks only when it is on this track. Otherwise the new position
                    // is just shown and saved for the file, and a later playTrack starts there
                    // through getSeekProgress.
                    if (isPlaying)
                        audioService.seekTo(progress);

                    setCurrentTime(TimeFormatter.formatPosition(progress));

                    if (audioCacheService != null) {
                        String currentFile = getCurrentFileName();
                        audioCacheService.setProgress(currentFile, progress);
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    };

    /**
     * A value of -1 means use the toolbar theme's primary color; any other value is used as given.
     * The result is applied as an SRC_IN filter to the play and pause images and as the text color
     * of the time, status, track and date labels. Views missing from the layout are skipped.
     */
    private void applyTint(int tintColor)
    {
        if (tintColor == -1) {
            int attrId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                tintColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.obtainAttributes(this, attrId));
                this.tintColor = tintColor;
            }
        } else
            this.tintColor = tintColor;

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.tintColor);
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(this.tintColor);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.tintColor);
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(this.tintColor);
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(this.tintColor);
    }

    /**
     * A bgColor of -1 leaves both backgrounds unchanged. textColor is always passed to applyTint,
     * so -1 there also falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {

        if (bgColor != -1) {

            toolbarColor = bgColor;

            LinearLayout playbackControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (playbackControlsLayout != null)
                playbackControlsLayout.setBackgroundColor(toolbarColor);

            LinearLayout controlsHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (controlsHeaderLayout != null)
                controlsHeaderLayout.setBackgroundColor(toolbarColor);
        }

        applyTint(textColor);
    }

    /**
     * The service is always started with the command intent so that it receives the command. A
     * bind is requested only when none exists yet, because onServiceConnected refreshes the seek
     * bar itself; with an existing binding the bar is refreshed here.
     */
    private void startAndBind(Intent intent)
    {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else
            updateSeekBar();
    }

    /**
     * Adds the entry only if the menu lacks that id, so repeated calls leave one entry. New
     * entries use group NONE and order 0 and take their title from the string resource.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resId)
    {
        MenuItem item = menu.findItem(id);
        if (item == null)
            menu.add(Menu.NONE, id, 0, resId);
    }


    private class PlayClickListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            // Uses the preferred mode that onStart loaded, unlike the context menu's stream entry,
            // which forces STREAM.
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private class PauseClickListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * STOPPED and READY clear the label. Every other state shows its own display text, for example
     * PAUSED or DOWNLOADED.
     */
    private void showStatus(CacheItem.CacheState cacheState)
    {
        if (statusTextView == null)
            statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY)
                statusTextView.setText("");
            else
                statusTextView.setText(cacheState.getDisplayText(this));
        }
    }

    private void setStatusText(String text)
    {
        if (statusTextView == null)
            statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setText(text);
    }

    /**
     * Chooses how to play the episode at currentIndex, in this order. Local and asset files play
     * directly, and live streams or non-downloadable items do nothing. Cached files play from the
     * cache, STREAM mode streams the file, and otherwise a download is requested. Each play path
     * sends the same PLAY intent with the track index, player type 2 and the seek bar position,
     * and stores that position in the cache when it can.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist == null || !playlist.isValidIndex(currentIndex))
            return;

        // The player is given this playlist before the intent is sent, so the TRACK_INDEX extra
        // indexes this screen's items.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }

        AudioItem item = playlist.getItem(currentIndex);
        if (item == null)
            return;

        if (item.isLocal() || item.isAsset()) {
            Intent intent = new Intent("com.mivorio.dev455392.app1067059.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app1067059.extra.TRACK_INDEX", currentIndex);
            intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekProgress();
            intent.putExtra("com.mivorio.dev455392.app1067059.extra.SEEK_TO", seekTo);
            if (audioCacheService != null)
                audioCacheService.setProgress(item.fileName, seekTo);
            showStatus(CacheItem.CacheState.PLAYING);
            startAndBind(intent);
            return;
        }

        // Nothing happens for live streams or items that cannot be downloaded, because the
        // remaining branches all depend on the cache.
        if (item.isLiveStream() || !item.isDownloadable())
            return;

        // Remote files need the cache service to choose between cached playback, streaming and
        // download, so without it only an error toast appears.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.isDownloaded(item.fileName)) {
            // The file is in the cache: play it from there.
            Intent intent = new Intent("com.mivorio.dev455392.app1067059.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app1067059.extra.TRACK_INDEX", currentIndex);
            intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekProgress();
            intent.putExtra("com.mivorio.dev455392.app1067059.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(item.fileName, seekTo);
            // Shows STREAMING only when the player is already on this file and streaming it;
            // otherwise it shows PLAYING.
            showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().fileName)
                    && audioService.isStreaming()
                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            startAndBind(intent);
            return;
        }

        if (playMode == PlayMode.STREAM) {
            Intent intent = new Intent("com.mivorio.dev455392.app1067059.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app1067059.extra.TRACK_INDEX", currentIndex);
            intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekProgress();
            intent.putExtra("com.mivorio.dev455392.app1067059.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(item.fileName, seekTo);
            // The reverse of the cached case: shows PLAYING when the player is already on this
            // file and reading it from the cache, and STREAMING otherwise.
            showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().fileName)
                    && audioService.isPlayingFromCache()
                    ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
            startAndBind(intent);
            return;
        }

        // Otherwise the track is downloaded and played when ready.
        if (canStartDownload(item.fileName)) {
            String fileName = item.fileName;
            if (fileName != null && fileName.length() > 0) {
                if (CacheSettings.isStorageAvailable()) {
                    // The current bar position is saved for the file before the request.
                    audioCacheService.setProgress(item.fileName, getSeekProgress());
                    if (!audioCacheService.requestDownload(fileName, true))
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null)
            return seekBar.getProgress();

        return 0;
    }

    /**
     * True when the bound player holds the same playlist, whatever track it is on and whether or
     * not it is sounding. The stop and rewind actions use this check.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Narrower than isPlaylistPlaying, because the player's track index must also equal
     * currentIndex. It does not check whether audio is actually playing or paused.
     */
    private boolean isPlayingThisTrack() {
        if (audioService == null || playlist == null)
            return false;

        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist) && audioService.currentTrackIndex == currentIndex;
    }

    /**
     * Compares the playlist's own current index with the shown one; updateOptionsMenu hides the
     * goto item when they match.
     */
    private boolean isCurrentTrack() {
        if (playlist == null)
            return false;

        Playlist currentPlaylist = playlist;

        return currentPlaylist.getCurrentIndex() == currentIndex;
    }

    /**
     * The empty check matters because getCurrentFileName returns "" when nothing is shown, and an
     * empty extra would otherwise match it.
     */
    private boolean isCurrentFile(String fileName) {
        if (fileName == null || fileName.length() == 0)
            return false;

        String currentFile = getCurrentFileName();
        if (fileName.equals(currentFile))
            return true;

        return false;
    }

    /**
     * False without a cache service; otherwise true only for QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState state = audioCacheService.getState(fileName);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Counts only DOWNLOADING, not QUEUED, and is false without a cache service.
     */
    private boolean isDownloading(String fileName) {
        if (audioCacheService == null)
            return false;

        return audioCacheService.getState(fileName) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Every state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a download, NONE
     * included. It is false while the cache service is unbound.
     */
    private boolean canStartDownload(String fileName) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState state = audioCacheService.getState(fileName);

        return state != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheState(String fileName) {
        if (audioCacheService != null)
            return audioCacheService.getState(fileName);

        return CacheItem.CacheState.NONE;
    }

    /**
     * The returned name is the key every receiver uses to decide whether a broadcast concerns this
     * screen. It is "" when there is no playlist or no item at currentIndex.
     */
    private String getCurrentFileName() {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(currentIndex);
            if (currentItem != null)
                return currentItem.fileName;
        }

        return "";
    }

    /**
     * Pauses only when the player holds this playlist on the shown track. The file is marked
     * PAUSED in the cache before the PAUSE intent goes out. The buttons are not changed here; they
     * follow the STATE_CHANGED broadcasts handled by AudioServiceReceiver.
     */
    private void pausePlayback() {

        if (audioService == null || playlist == null)
            return;

        boolean isSameTrack = (playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentIndex);

        if (isSameTrack) {
            if (audioCacheService != null) {
                String currentFile = getCurrentFileName();
                audioCacheService.setState(currentFile, CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev455392.app1067059.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Looks the bar up lazily and hides it if the layout has one.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Registered in onStart and unregistered in onStop, so it only runs while the screen is
     * started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app1067059.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE",  0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev455392.app1067059.extra.CURRENT_ITEM");
                // A state change is applied only when it comes from player type 2, carries an item
                // equal to the playlist's current item, and that current index is the one shown
                // here. Any other state change resets the screen to an idle look: bar at 0, play
                // button shown, time label blinking.
                if (playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == currentIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {

                    // The STATE extra must be the name of an AudioService.PlaybackState constant; valueOf throws
                    // on any other string and on null.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);

                    // The pause button is shown only for Playing; Preparing, Paused and Stopped
                    // all show the play button.
                    updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);

                    // updateSeekBar also schedules positionUpdater while the player is playing.
                    if (newState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();

                        String currentFile = getCurrentFileName();
                        CacheItem.CacheState cacheState = resolveCacheState(currentFile, CacheItem.CacheState.PLAYING);
                        showStatus(cacheState);
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        // The time label stops blinking and stays visible while the player is
                        // paused.
                        stopBlinking();
                        showStatus(CacheItem.CacheState.PAUSED);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        // Stopped clears the position and blinks the label; the status comes from
                        // the cache when it knows a state for the file.
                        resetSeekBar();
                        startBlinking();

                        String currentFile = getCurrentFileName();
                        CacheItem.CacheState cacheState = resolveCacheState(currentFile, CacheItem.CacheState.STOPPED);
                        showStatus(cacheState);
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        // The buffering text appears only for downloadable items that are not
                        // already cached.
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(currentIndex);
                            if (item != null && item.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item.fileName)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Only Playing refreshes the goto-current-track item.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    if (playbackState == AudioService.PlaybackState.Playing)
                        updateOptionsMenu();
                } else {

                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev455392.app1067059.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only to the file shown. Each one moves the bar, updates
                // the time label and is stored as the file's progress, which restoreProgress later
                // reads back.
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FILE");
                if (isCurrentFile(fileName)) {
                    int position = intent.getIntExtra("com.mivorio.dev455392.app1067059.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatPosition(position));
                    }

                    if (audioCacheService != null)
                        audioCacheService.setProgress(fileName, position);
                }
            } else if ("com.mivorio.dev455392.app1067059.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text is not shown on this screen.
            } else if ("com.mivorio.dev455392.app1067059.broadcast.TRACK_CHANGED".equals(action)) {
                // When the player moves to another index, the screen follows it.
                int index = intent.getIntExtra("com.mivorio.dev455392.app1067059.extra.TRACK_INDEX", -1);
                if (index != currentIndex)
                    showTrack(index);
            } else if ("com.mivorio.dev455392.app1067059.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the player is bound.
                if (audioService != null)
                    showStatus(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Shows the goto-current-track item when the player is bound, a track is shown, the player
     * holds this playlist and the playlist's current track differs from the shown one. The menu is
     * invalidated only when the visibility actually changes.
     */
    private void updateOptionsMenu() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean makeVisible = (audioService != null
                    && currentIndex != -1
                    && isPlaylistPlaying() && !isCurrentTrack());
            if (isVisible != makeVisible) {
                gotoCurrentTrackItem.setVisible(makeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the download, cancel and delete visibility to the held items at once and invalidates
     * the menu only on a change. Without a cache service or playlist all three are hidden.
     * Download needs a remote uncached file that canStartDownload allows; delete needs a
     * downloadable file already in the cache.
     */
    private void updateMenuItems() {

        boolean invalidateMenu = false;

        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        } else {
            String fileName = getCurrentFileName();
            AudioItem item = playlist.getItem(currentIndex);
            boolean isRemoteUncached = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(fileName);

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean makeVisible = isRemoteUncached && canStartDownload(fileName);
                if (isVisible != makeVisible) {
                    downloadItem.setVisible(makeVisible);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Cancel requires DOWNLOADING here, while onPrepareOptionsMenu also accepts
                // QUEUED.
                boolean makeVisible = isRemoteUncached && isDownloading(fileName);
                if (isVisible != makeVisible) {
                    cancelDownloadItem.setVisible(makeVisible);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean makeVisible = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileName());
                if (isVisible != makeVisible) {
                    deleteItem.setVisible(makeVisible);
                    invalidateMenu = true;
                }
            }
        }

        if (invalidateMenu)
            supportInvalidateOptionsMenu();
    }

    /**
     * A downloader broadcast concerns this screen when its FROM_URI extra equals the shown file
     * name.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fileUri = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileName())) {

                    long progress = intent.getLongExtra("com.mivorio.dev455392.app1067059.extra.PROGRESS_BYTES", 0);
                    long contentLength = intent.getLongExtra("com.mivorio.dev455392.app1067059.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows both sizes and the bar uses the converted
                    // sizes of progress and total. The bar stays visible while the downloaded size
                    // is below the total, for example half way, and hides once they are equal.
                    if (contentLength > 0) {
                        String formattedProgress = TimeFormatter.formatBytesProgress(context, progress, contentLength,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(formattedProgress);

                        int downloadedSize = TimeFormatter.toKilobytes(progress);
                        int totalSize = TimeFormatter.toKilobytes(contentLength);

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalSize);
                            downloadProgress.setProgress(downloadedSize);
                            downloadProgress.setVisibility((downloadedSize < totalSize) ? View.VISIBLE : View.GONE);
                        }
                    } else
                        setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fileUri = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileName())) {
                    // A cancelled or failed download clears the bar and refreshes the menu items.
                    showStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.ERROR".equals(action)) {

                String fileUri = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileName())) {
                    String errMsg = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.ERROR_MESSAGE");

                    // A non-empty error message from the broadcast is shown inside the
                    // error_message string; otherwise the generic ERROR text is used.
                    if (errMsg != null && errMsg.length() > 0)
                        setStatusText(context.getString(R.string.error_message, errMsg));
                    else
                        showStatus(CacheItem.CacheState.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to the cache service's broadcasts. Most branches act only when the FROM_URI or FILE
     * extra matches the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FILENAME");
                if (fileName != null) {
                    // LOADED counts only for the two cache files this screen selects and merges.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39752_cache.dat"))
                        updateMenuItems();
                }

            } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DOWNLOADED".equals(action)
                            || "com.mivorio.dev455392.app1067059.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {

                    hideDownloadProgress();
                    updateMenuItems();

                    showStatus(CacheItem.CacheState.DOWNLOADED);

                    // Records DOWNLOADED in the cache, together with the player's position when
                    // the player is bound. -1 means no position is known, and then only the state
                    // is written.
                    if (audioCacheService != null && playlist != null) {

                        int position = -1;
                        if (audioService != null)
                            position = audioService.getPosition();

                        if (position != -1)
                            audioCacheService.setProgressAndState(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                        else
                            audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }

                }
            } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DELETED".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {

                    // The deleted text shows first. After 4.5 seconds it is replaced by PLAYING or
                    // PAUSED from the player, or else by the cache's state for the file, and the
                    // menu items are refreshed.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        showStatus(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        showStatus(CacheItem.CacheState.PAUSED);
                                    else if (audioCacheService != null)
                                        showStatus(audioCacheService.getState(getCurrentFileName()));
                                } else if (audioCacheService != null)
                                    showStatus(audioCacheService.getState(getCurrentFileName()));

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast39752_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();

                }
            } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    String errMsg = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.ERROR_MESSAGE");
                    if (errMsg != null && errMsg.length() > 0)
                        setStatusText(context.getString(R.string.error_message, errMsg));
                    else
                        showStatus(CacheItem.CacheState.ERROR);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {

                    String stateString = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.STATUS");

                    if (stateString != null) {
                        // The STATUS extra must name a CacheItem.CacheState constant, because
                        // valueOf throws on any other string; a missing extra is skipped by the
                        // null check above.
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(stateString);
                        showStatus(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Finishes the activity before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent;

        switch (item.getItemId()) {
            // Download-and-play needs the shown item. Podcast39752.buildPlayPendingIntent builds a
            // PendingIntent for it with a fresh request code from RequestCodes.next(), which keeps
            // it distinct from earlier ones, and the download receives it as its autoplay intent.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist == null)
                    return true;

                AudioItem currentItem = playlist.getItem(currentIndex);
                if (currentItem == null)
                    return true;

                int nextIntentCode = RequestCodes.next();
                PendingIntent pendingIntent = Podcast39752.buildPlayPendingIntent(
                                                                this,
                                                                playlist,
                                                                currentIndex,
                                                                currentItem.title,
                                                                nextIntentCode);

                // A bound cache service is called directly. Otherwise an intent carrying the file,
                // AUTOPLAY true and the pending intent starts AudioCacheService to do the same.
                if (audioCacheService != null)
                    audioCacheService.startDownload(getCurrentFileName(), false, true, pendingIntent);
                else {
                    intent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }

                getActivityTitleForAnalytics();
                return true;

            case MENU_DOWNLOAD_FILE:
                // Plain download without autoplay, sent by direct call or by intent just like
                // download-and-play.
                if (audioCacheService != null)
                    audioCacheService.requestDownload(getCurrentFileName(), false);
                else {
                    intent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case MENU_CANCEL_DOWNLOAD:
                // Cancelling works only while the cache service is bound; there is no intent
                // fallback.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileName());
                return true;

            case MENU_STREAM_FILE:
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case MENU_PLAY_FILE:
                playTrack(playMode);
                getActivityTitleForAnalytics();
                return true;

            case MENU_PAUSE_FILE:
                // Pause acts only when the player is on the shown track.
                if (isPlayingThisTrack())
                    pausePlayback();
                return true;

            case MENU_STOP_FILE:
                // Stop is sent whenever the player holds this playlist, even if it is on a
                // different track.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev455392.app1067059.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Seeks the player to 0 when it holds this playlist. It stores 0 as the progress of
            // the playlist's current item, which is the one the player is on and not necessarily
            // the one shown. The bar resets only if the shown track is the one playing.
            case MENU_REWIND_FILE:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null)
                            audioCacheService.setProgress(currentTrack.fileName, 0);
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;

            case MENU_DELETE_FILE:
                if (audioCacheService != null)
                    audioCacheService.deleteFile(getCurrentFileName());
                else {
                    intent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast39752_activity_title);

        // Inflates the episode controls into the stub. With NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // Taps on the buttons use the play and pause listeners, and long presses open the context
        // menu built in onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (appLabelRes == -1)
            appLabelRes = ActivityUtils.getActivityId(this, "com.mivorio.dev455392.app1067059.Podcast39752");

        // The saved index is restored here, and onStart shows it because currentIndex is then no
        // longer -1.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentIndex != -1) {
                showTrack(currentIndex);
            }
        }

        // With a playlist already held and no track chosen, the intent's TRACK_INDEX picks the
        // episode, after the playlist is refreshed from the manager.
        if (playlist != null && currentIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast39752_PlaylistManager.getLoadedPlaylist();
                showTrack(trackIndex);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        ActivityTracker.loadAd(this, contentAdLayout, AdSettings.AdPlacement.CONTENT);

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyTint take the toolbar theme's color until onToolbarSwatchReady supplies
        // one.
        applyTint(-1);
    }

    /**
     * Builds the menu shown on a long press of the play, pause or buttons views. Without a cache
     * service or playlist only the header appears. Uncached remote episodes get download, cancel,
     * stream, pause and stop entries as their states allow; other episodes get play, pause and
     * stop. Rewind appears when the bar is past 0, and delete when the file is cached.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null)
            return;

        AudioItem item = playlist.getItem(currentIndex);

        boolean isRemoteFile = item != null && item.isDownloadable();
        if (isRemoteFile && !audioCacheService.isDownloaded(getCurrentFileName())) {

            // Download entries need downloads to be allowed and the file to be in none of the
            // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING states.
            if (downloadAllowed && canStartDownload(getCurrentFileName())) {
                addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, MENU_DOWNLOAD_FILE, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileName()))
                addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

            String fileUri = getCurrentFileName();
            boolean showStream = true;
            if (audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getState(fileUri);
                // Streaming is offered only when the cache is not already streaming, downloading,
                // holding, playing or pausing this file.
                if (state == CacheItem.CacheState.STREAMING
                        || state == CacheItem.CacheState.DOWNLOADING
                        || state == CacheItem.CacheState.DOWNLOADED
                        || state == CacheItem.CacheState.PLAYING
                        || state == CacheItem.CacheState.PAUSED)
                    showStream = false;
            }

            if (showStream)
                addMenuItem(menu, MENU_STREAM_FILE, R.string.audio_context_menu_stream);

            if (isPlayingThisTrack() && audioService.isPlaying())
                addMenuItem(menu, MENU_PAUSE_FILE, R.string.audio_context_menu_pause);
            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, MENU_STOP_FILE, R.string.audio_context_menu_stop);

        } else {

            // isPlayingThisTrack is false without a bound player, so this branch always adds Play
            // and never reaches audioService.isPlaying().
            if (audioService == null) {
                if (!isPlayingThisTrack() || !audioService.isPlaying())
                    addMenuItem(menu, MENU_PLAY_FILE, R.string.audio_context_menu_play);
            } else {
                if (!isPlayingThisTrack() || !audioService.isPlaying())
                    addMenuItem(menu, MENU_PLAY_FILE, R.string.audio_context_menu_play);
                if (isPlayingThisTrack() && audioService.isPlaying())
                    addMenuItem(menu, MENU_PAUSE_FILE, R.string.audio_context_menu_pause);
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, MENU_STOP_FILE, R.string.audio_context_menu_stop);
            }
        }

        if (seekBar != null) {
            int progress = seekBar.getProgress();
            if (progress > 0)
                addMenuItem(menu, MENU_REWIND_FILE, R.string.audio_context_menu_rewind);
        }

        // audioCacheService is non-null here, because the method returned earlier when it was
        // null.
        if (audioCacheService.isDownloaded(getCurrentFileName()))
            addMenuItem(menu, MENU_DELETE_FILE, R.string.audio_context_menu_delete);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Keeps references to the items that updateOptionsMenu, updateMenuItems and
        // onPrepareOptionsMenu toggle later.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is pinned as an action with the share icon; when sharing is off it is
        // removed from the menu.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Reuses this instance for a new launch. It keeps the new intent for later getIntent calls,
     * takes the manager's playlist if one is loaded, and shows the requested track when
     * TRACK_INDEX is present.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null) {
            setIntent(intent);

            Playlist loadedPlaylist = Podcast39752_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null)
                playlist = loadedPlaylist;

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        // Cases that return true finish their work here. Preferences and share only build an
        // intent and break to the shared startActivity at the end.
        switch (item.getItemId()) {
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev455392.app1067059.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            // Same rewind as the context menu entry: the player seeks to 0, the progress of the
            // playlist's current item becomes 0, and the bar resets only for the playing track.
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null)
                            audioCacheService.setProgress(currentTrack.fileName, 0);
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;
            // Jumps to the playlist's current track, or shows a toast when there is no current
            // track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1)
                        showTrack(currentTrackIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.requestDownload(getCurrentFileName(), false);
                else {
                    intent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileName());
                return true;
            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteFile(getCurrentFileName());
                else {
                    intent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Builds text of the form "title (author, category, date) fileName" from whichever of
            // those fields are present, with a date that cannot be parsed left out. Example: title
            // "Ep 5" with only an author "Host" gives "Ep 5 (Host) " followed by the file name.
            // With a playlist but no item at currentIndex the text is empty; without a playlist
            // the activity title is used.
            case R.id.share:

                String itemText = "";
                String thisApp = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentIndex);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        String author = currentItem.artist;
                        String category = currentItem.album;
                        String pubDate = currentItem.date;
                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasCategory = (category != null && category.length() > 0);
                        boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
                        if (hasAuthor || hasCategory || hasPubDate) {
                            title += " (";

                            if (hasAuthor) {
                                title += author;
                                if (hasCategory)
                                    title += ", " + category;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                            DateUtils.FORMAT_SHOW_DATE
                                                            | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasCategory) {
                                title += category;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null)
                                    title += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                            }

                            title += ")";
                        }

                        title += " ";
                        title += currentItem.fileName;

                        itemText = title;
                    }

                    thisApp = itemText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The chosen text is wrapped in the listening_to string and sent as plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, thisApp));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Recomputes the visibility of goto, download, cancel and delete each time the menu is
     * prepared. Goto needs the bound player to hold this playlist, with a current index other than
     * -1 and other than the shown track. Cancel is shown here for QUEUED as well as DOWNLOADING.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean isVisible = isSamePlaylist && currentTrackIndex != -1 && currentTrackIndex != currentIndex;
                gotoCurrentTrackItem.setVisible(isVisible);
            } else
                gotoCurrentTrackItem.setVisible(false);
        }

        if (!downloadAllowed || audioCacheService == null || playlist == null) {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        } else {
            String fileName = getCurrentFileName();
            AudioItem item = playlist.getItem(currentIndex);
            boolean isRemoteUncached = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(fileName);

            if (downloadItem != null)
                downloadItem.setVisible(isRemoteUncached && canStartDownload(fileName));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isRemoteUncached && isQueuedOrDownloading(fileName));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileName()));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "Track", which onCreate reads back.
        outState.putInt("Track", currentIndex);
    }

    /**
     * The playlist comes from the manager only when none is held yet. The shown index, or the
     * intent's TRACK_INDEX on a first start, is displayed before the services are bound.
     * Service-dependent parts of showTrack are skipped until the connection callbacks redo them.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (playlist == null)
            playlist = Podcast39752_PlaylistManager.getLoadedPlaylist();

        if (playlist != null) {

            int trackIndex = -1;
            if (currentIndex != -1) {
                trackIndex = currentIndex;
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }

        // Read again on every start, so a preference change takes effect when the user returns to
        // this screen.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The player is only bound here, with BIND_AUTO_CREATE and player type 2; playTrack starts
        // it with startService when a command is sent.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev455392.app1067059.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. If it is already
        // bound, the two cache files are selected and merged again instead.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestMerge("Podcast39752_cache.dat");
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1067059.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1067059.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1067059.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1067059.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1067059.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        // Does nothing beyond the view lookup until the player is bound.
        updateSeekBar();
    }

    /**
     * Asks for the cache to be saved before its reference is dropped. Both services are unbound
     * even when a binding is still pending, and the flags are cleared so onStart binds again. The
     * three receivers are unregistered, and the cached status label and seek bar are forgotten so
     * they are looked up afresh.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Called before the unbind below, while audioCacheService still holds its reference.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        statusTextView = null;

        // With seekBar null, a positionUpdater run that is already posted no longer reschedules
        // itself.
        seekBar = null;
    }

    /**
     * Finds the label on first use; the blink runnable and the blink helpers rely on this lookup
     * having happened.
     */
    private void setCurrentTime(String time)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Sets the bar and the time label to 0, whether or not a player is bound.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Only a positive saved progress moves the bar and label; 0 or less leaves both unchanged.
     */
    private void restoreProgress(String fileName) {
        if (audioCacheService == null)
            return;

        int progress = audioCacheService.getProgress(fileName);
        if (progress > 0) {
            if (getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatPosition(progress));
            }
        }
    }

    private void setTotalTime(String time)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Shows the cache's state for the file, and does nothing while the cache service is unbound.
     */
    private void refreshStatus(String fileName) {
        if (audioCacheService == null)
            return;

        CacheItem.CacheState cacheState = audioCacheService.getState(fileName);
        showStatus(cacheState);

    }

    /**
     * Switches the screen to the episode at trackIndex, or does nothing when there is no playlist
     * or no item there. Otherwise it sets currentIndex and fills in the title, "x of y" position,
     * date, description, status, download bar, saved position and total time. It then refreshes
     * both menus and brings the buttons in line with the player.
     */
    private void showTrack(int trackIndex)
    {
        if (playlist == null)
            return;

        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null)
            return;

        currentIndex = trackIndex;

        String title = currentItem.title;
        String description = currentItem.description;
        String pubDate = "";
        // A parsable date becomes a relative, abbreviated span measured in minutes or more, such
        // as "3 days ago". A date that cannot be parsed is shown as written, and a missing date
        // hides the label.
        if (currentItem.date != null && currentItem.date.length() > 0) {
            Date parsedDate = DateParser.parse(currentItem.date);
            Date now = new Date();
            if (parsedDate != null)
                pubDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                pubDate = currentItem.date;
        }

        TextView titleLabel = (TextView)findViewById(R.id.title_text);
        if (titleLabel != null)
            titleLabel.setText(title);

        TextView label = (TextView)findViewById(R.id.track_text);
        if (currentIndex != -1 && playlist != null) {
            // The position is 1-based: index 0 in a 12-item playlist reads with 1 and 12.
            String trackInfo = getString(R.string.x_of_y, currentIndex + 1, playlist.size());
            if (label != null) {
                label.setText(trackInfo);
                label.setVisibility(View.VISIBLE);
            }
        } else {
            if (label != null)
                label.setVisibility(View.GONE);
        }

        label = (TextView)findViewById(R.id.date_text);
        if (pubDate != null && pubDate.length() > 0) {
            if (label != null) {
                label.setText(pubDate);
                label.setVisibility(View.VISIBLE);
            }
        } else {
            if (label != null)
                label.setVisibility(View.GONE);
        }

        label = (TextView)findViewById(R.id.description_text);
        if (label != null) {
            // Only null is replaced with the no_description text; an empty description is shown as
            // it is.
            if (description == null)
                description = getString(R.string.no_description);
            label.setText(description);
        }

        TextView headingLabel = (TextView)findViewById(R.id.artist_heading);
        View labelLine = findViewById(R.id.artist_line);
        label = (TextView)findViewById(R.id.artist_text);
        // artistText is always empty here, so the artist heading, line and text are hidden.
        String artistText = "";

        if (artistText.length() > 0) {
            if (headingLabel != null)
                headingLabel.setVisibility(View.VISIBLE);
            if (labelLine != null)
                labelLine.setVisibility(View.VISIBLE);
            if (label != null) {
                label.setText(artistText);
                label.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingLabel != null)
                headingLabel.setVisibility(View.GONE);
            if (labelLine != null)
                labelLine.setVisibility(View.GONE);
            if (label != null)
                label.setVisibility(View.GONE);
        }

        String fileName = currentItem.fileName;
        refreshStatus(fileName);

        CacheItem.CacheState cacheState = getCacheState(fileName);
        // The download bar stays only while the file is DOWNLOADING; the downloader's progress
        // broadcasts make it visible again.
        if (cacheState != CacheItem.CacheState.DOWNLOADING)
            hideDownloadProgress();

        restoreProgress(fileName);

        // The item's duration is multiplied by 1000 for the bar's maximum, so 1800 gives 1800000.
        // A zero or negative duration leaves the previous maximum and total text unchanged.
        int duration = currentItem.duration;
        if (duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(duration));

            if (getSeekBar() != null)
                seekBar.setMax(duration * 1000);
        }

        updateOptionsMenu();
        updateMenuItems();

        syncWithService();

        getActivityTitleForAnalytics();
        String.format("Podcast (%s)", ActivityUtils.getActivityName(this, appLabelRes));
    }

    /**
     * Applies the same per-state handling as the STATE_CHANGED receiver, but driven by the
     * service's getPlaybackState instead of a broadcast. It returns at once while the player is
     * unbound.
     */
    private void syncWithService() {

        if (audioService == null)
            return;

        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);

        AudioService.PlaybackState newState = audioService.getPlaybackState();
        if (newState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            String currentFile = getCurrentFileName();
            CacheItem.CacheState cacheState = resolveCacheState(currentFile, CacheItem.CacheState.PLAYING);
            showStatus(cacheState);
        } else if (newState == AudioService.PlaybackState.Paused) {
            stopBlinking();
            showStatus(CacheItem.CacheState.PAUSED);
        } else if (newState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();
            String currentFile = getCurrentFileName();
            CacheItem.CacheState cacheState = resolveCacheState(currentFile, CacheItem.CacheState.STOPPED);
            showStatus(cacheState);
        } else if (newState == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(currentIndex);
                if (item != null && item.isDownloadable()) {
                    if (audioCacheService == null || !audioCacheService.isDownloaded(item.fileName))
                        setStatusText(getString(R.string.buffering));
                }
            }
        }

    }

    /**
     * Exactly one of play and pause is visible at a time. A tap on the buttons area pauses while
     * playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

        if (playing) {
            if (playButton != null)
                playButton.setVisibility(View.GONE);
            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        } else {
            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);
            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Always looks the bar up again. When the prepared player is on this track, the maximum,
     * position and total come from the player, and while it plays positionUpdater is posted one
     * second later. Otherwise the bar shows the cache's saved progress for the shown file, or 0.
     * Nothing happens while unbound or without a bar.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {

            boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == currentIndex;
            if (audioService.isPrepared() && isSameTrack) {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatPosition(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                // A duration of 0 or less shows "0:00" as the total.
                setTotalTime(duration > 0
                        ? TimeFormatter.formatPosition(duration)
                        : "0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(positionUpdater, 1000);

            } else {
                AudioItem currentItem = null;
                if (playlist != null)
                    currentItem = playlist.getItem(currentIndex);
                if (audioCacheService != null && currentItem != null) {
                    int progress = audioCacheService.getProgress(currentItem.fileName);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatPosition(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else
                    seekBar.setProgress(0);
            }

            // The listener is attached only after the progress is set, and its fromUser check
            // ignores these programmatic changes anyway.
            seekBar.setOnSeekBarChangeListener(seekChangeListener);

            // The pause button appears only when the player is on this exact track and playing.
            updatePlayPauseButtons(isSameTrack && audioService.isPlaying());
        }
    }

    /**
     * Refreshes the shown position once a second while the player plays. It updates the bar only
     * when the player is on the shown track, but keeps rescheduling as long as it plays, so
     * updates resume when the two line up again. A run that finds the player not playing does not
     * reschedule.
     */
    private Runnable positionUpdater = new Runnable()
    {
        public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {

                boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == currentIndex;
                if (isSameTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatPosition(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(positionUpdater, 1000);
            }
        }
    };

    /**
     * Stops the toggling and leaves the label visible, so it never stays hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkScheduler != null)
            blinkScheduler.stop();
        if (timeCurrentView != null)
            timeCurrentView.setVisibility(View.VISIBLE);
    }

    /**
     * Needs the label to have been looked up already. It is made visible now, and the scheduler's
     * runnable then toggles it.
     */
    private void startBlinking() {
        if (blinkScheduler != null && timeCurrentView != null) {
            blinkScheduler.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
}
