/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads, ringtone
 * setting, sharing and a track-info dialog for those episodes. The playlist is either built
 * directly from resource arrays or supplied by the Podcast39751_PlaylistManager service, whose
 * LOADED and EXPANDED broadcasts swap in a new Playlist that is then pushed to the bound
 * AudioService. onStart binds AudioService and AudioCacheService and registers four local
 * broadcast receivers. onStop saves the playlist, unbinds both services and unregisters the
 * receivers. Both connection callbacks restart a CacheSyncTask, which reconciles cache entries
 * with files on disk and with the track the service is playing. Permission flows park their
 * request in pendingRequestType and pendingRequestIndex until a result arrives.
 */
package com.mivorio.dev455392.app1067059;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener and also the adapter's item-click and context-menu
 * listener, so refreshList passes this for those roles when it builds the PlaylistAdapter.
 */
public class Podcast39751 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * When false, onCreateItemContextMenu offers no download or download-and-play entries.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent can be reached.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy; onStop
     * unbinds without clearing it, so most uses check audioServiceBound-independent conditions
     * such as null only.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until its onServiceDisconnected or
     * onStop.
     */
    private boolean audioCacheBound;
    /**
     * Set in onStart right before the cache service is started and bound, and cleared in onStop
     * after unbinding, so onStart starts and binds the cache service at most once per start/stop
     * cycle.
     */
    private boolean audioCacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: every place that starts a new CacheSyncTask first cancels
     * the previous one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo values below feed dialog 2 in onPrepareDialog and are written to and read back
     * from the saved instance state, so the dialog can be refilled after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; saved under "GettingTrackInfo", and a restored value
     * makes onCreate treat the dialog as showing.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for pendingItem; the progress dialog's cancel listener and onDestroy cancel
     * it, and completion callbacks set it back to null.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Restored from the "LastBad7Html" state key; isNewHtml compares a live stream's file name
     * against it, and a match skips the Shoutcast fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager has to expand; it gates saving
     * in onStop and reloading in onRestart, and survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the playlist are ready; both
     * service-connected and refreshList clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean activityRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh item's action view should be expanded once onCreateOptionsMenu
     * has supplied refreshMenuItem.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen; its OK and cancel listeners clear it, and it is saved so
     * recreation can rebuild the dialog.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheSource pendingCacheSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate fills it from ActivityUtils.getActivityId, and the share
     * paths pass it to getActivityName as the fallback share text.
     */
    int sharedTitleRes = -1;
    /**
     * The request type doubles as the runtime-permission request code: 1 is ringtone, 2
     * notification and 3 alarm, and onRequestPermissionsResult switches on the same values. -1
     * means no request is parked.
     */
    private int pendingRequestType = -1;
    /**
     * Track index parked with pendingRequestType, so it survives the trip through a permission
     * dialog or the system settings screen.
     */
    private int pendingRequestIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created once and reused by setRepeatMode, so repeated taps replace the text of one toast
     * instead of queuing several.
     */
    private Toast toast = null;
    private int unsetInt = -0x20000001;
    private int unsetIntAlt = -0x20000001;
    /**
     * True only while the audio connection is live; onServiceDisconnected and onStop clear it.
     */
    private boolean audioServiceBound = false;
    /**
     * Set before bindService is called and cleared after unbindService in onStop, so a second
     * onStart or playTrack before the connection arrives does not bind again, and onStop unbinds
     * only what was bound.
     */
    private boolean audioBindRequested = false;
    /**
     * These three flags gate context-menu groups 1, 2 and 3 in onContextItemSelected; while a flag
     * is false the choice is consumed but nothing happens.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates both the share entry in the track context menu and the share action for group 4.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped by statusBlinker on every run, so consecutive runs alternate the current-time view
     * between visible and invisible.
     */
    private boolean statusVisible = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread, so runnables posted from fetch callbacks touch dialogs and toasts on that
     * thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display read in onCreate; -1 until then or when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * consumed once by whichever of onServiceConnected or refreshList acts first.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Once the service is bound, decides which playlist both sides use, restarts cache syncing
        // and carries out any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference yields the service; the get()
            // result can be null, which is why the next check tests audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An absent or empty service playlist is replaced with ours and cache use is
                // switched on, so the first play needs no extra setup.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);

                }

                // Restarted here because the sync marks the service's current track as playing,
                // streaming or paused, which it can only do once audioService is set.
                if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) cacheSyncTask.execute();
                // An explicit track wins over the generic auto-play request, and both are cleared
                // so a later reconnect does not start playback again; for example, an intent with
                // AutoPlayTrack 3 plays index 3 and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        // Once the cache service is bound, points it at its data files, hands it to the adapter
        // and restarts cache syncing.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // Selects the shared cache file and then asks for this podcast's own cache file to be
            // merged into it; onStart repeats the same two calls when the service is already
            // bound.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestMerge("Podcast39751_cache.dat");
            // Cache use is switched on only when the service is playing this very playlist, so
            // another screen's playback is not altered.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            // The adapter reads download state from this source to draw each row.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource(audioCacheService);

            // The sync needs audioCacheService, so a run started before the binding found no cache
            // and must be replaced.
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Removing the adapter's cache source keeps rows from querying a service that has gone
            // away.
            audioCacheBound = false;
            pendingCacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource((CacheSource) null);

        }
    };
    /**
     * Each run shows the current-time view if statusVisible is true and hides it otherwise, then
     * flips the flag; runs starting from false go invisible, visible, invisible and so on.
     */
    private BlinkScheduler statusBlinker = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {
            if (Podcast39751.this.currentTimeView != null) {
                if (statusVisible) {
                    Podcast39751.this.currentTimeView.setVisibility(View.VISIBLE);
                } else
                    Podcast39751.this.currentTimeView.setVisibility(View.INVISIBLE);

                statusVisible = !statusVisible;
            }
        }
    });
    /**
     * Polls the service position into the seek bar and time label and reposts itself after 1000 ms
     * only while the service reports playing, so the loop ends by itself when playback stops or
     * pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 is the service's "no position" value: it still goes to the seek bar, but
                    // the label shows "0:00" instead of a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatPosition(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(Podcast39751.this.progressUpdater, 1000L);

                }
            }
        }
    };

    /**
     * PendingIntent.getService with flags 0 hands back an existing PendingIntent when the request
     * code and intent match. Extras are not part of that match, so callers pass a fresh code from
     * RequestCodes.next() to make sure this call's track index and title are the ones
     * delivered.
     */
    static PendingIntent buildServicePendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        // The track index, title, player type and the nested playlist-load PendingIntent all come
        // from buildPlayIntent.
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        // The explicit (Uri) null selects the constructor that takes an action, data, context and
        // class, so the intent names both the PLAY action and AudioService.
        Intent playIntent = new Intent("com.mivorio.dev455392.app1067059.audio.action.PLAY", (Uri) null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev455392.app1067059.extra.TRACK_INDEX", index);
        // Player type 2 is the same value this activity assigns to audioService.playerType
        // everywhere else.
        playIntent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            playIntent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYLIST_ID", playlist.id);

        // Gives the service the manager prefix so it can address this podcast's playlist manager.
        playIntent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYLIST_MANAGER_PREFIX", Podcast39751_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty())
            playIntent.putExtra("com.mivorio.dev455392.app1067059.extra.TITLE", title);

        // Nested PendingIntent that, when sent, asks the playlist manager to load
        // "Podcast39751_playlist.json", so a service started from the outer intent can rebuild the
        // playlist; it takes a fresh request code for the same reason described above.
        Intent fileIntent = Podcast39751_PlaylistManager.buildFileIntent(context, "Podcast39751_playlist.json");
        PendingIntent loadIntent = PendingIntent.getService(context, RequestCodes.next(), fileIntent, 0);
        playIntent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYLIST_LOAD_INTENT", loadIntent);
        return playIntent;
    }

    /**
     * Builds the shared text as the title, an optional parenthesised list of artist, album and
     * formatted date, then the file name, all wrapped by R.string.listening_to; for title "Ep 5",
     * artist "Ann", album "Live" and no date the inner text is "Ep 5 (Ann, Live) " plus the file
     * name.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Each present field is joined with ", " after the first; with only an album and a
            // date the parentheses hold the album, a comma and the date.
            if (hasArtist || hasAlbum || hasYear) {
                title = title + " (";
                if (hasArtist) {
                    title = title + artist;
                    if (hasAlbum)
                        title = title + ", " + album;

                    if (hasYear) {
                        Date date = DateParser.parse(year);
                        // DateParser turns the stored date string into a Date, which DateUtils
                        // prints as a date with abbreviated month and weekday names in the device
                        // locale.
                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    title = title + album;
                    if (hasYear) {
                        Date date = DateParser.parse(year);
                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasYear) {
                    Date date = DateParser.parse(year);
                    title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }

                title = title + ")";
            }

            if (title.length() > 0)
                title = title + " ";

            title = title + item.fileName;
            text = title;
        } else if (item != null && item.fileName != null && item.fileName.length() > 0)
            text = item.fileName;

        return getString(R.string.listening_to, text);
    }

    /**
     * Despite its name, this checks the external-storage write permission and then hands a parked
     * ringtone, notification or alarm request to setRingtone. Without the permission it either
     * shows a rationale dialog or requests it at once and returns, leaving the request parked for
     * onRequestPermissionsResult.
     */
    private void downloadWithPermission(final int requestType, final int index) {
        pendingRequestType = requestType;
        pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // showConfirmDialog installs this listener on both buttons, so the button
                        // id is what tells OK from Cancel.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked type is reused as the permission request code, so the
                                // result lands in the matching case of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Podcast39751.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }

            return;
        }

        // Any type other than 1, 2 or 3 does nothing here except clear the parked request below.
        switch (requestType) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Cleared only on the granted path; the denied paths above leave the request parked for
        // the permission result or the dialog listeners to clear.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this podcast's saved JSON playlist with the given
     * MAX_AGE_MILLISECS; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev455392.app1067059.Podcast39751.PlaylistManager.action.LOAD", null, this, Podcast39751_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.FILENAME", "Podcast39751_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fetch callbacks may call this off the main thread, so the pending fields are cleared right
     * away and all dialog work is posted to mainHandler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingInfoTask = null;
        pendingItem = null;
        if (mainHandler != null)
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so onCreateDialog builds
                    // a fresh one for the next request.
                    removeDialog(3);
                    final String cr = System.getProperty("line.separator");
                    // StreamInfo.empty() is compared by identity as the "no stream info" marker,
                    // so only a real result adds the song title and listener statistics.
                    if (info != null && info != StreamInfo.empty()) {
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + cr + cr + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        String shoutcastInfo = "";
                        shoutcastInfo += getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += cr;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastInfo += cr;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastInfo += cr;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastInfo += cr;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcastInfo;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are reset to empty on every call, so dialog 2 hides
                    // those rows; only the title, Shoutcast block and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resetting the scroll offset makes a newly opened dialog start at the top;
                    // only a restored dialog reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which reads the fields above, so
                    // they must all be set before this call.
                    showDialog(2);
                    isNewHtml(item.fileName);
                }
            });
    }

    /**
     * Both buttons share one listener; callers tell them apart by the button id, and a back-press
     * cancel goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Podcast39751.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Resolves the cached copy's path through the cache service and checks that the file exists; a
     * null service or a null or empty path returns false without touching the disk. The parameter
     * shadows the field so CacheSyncTask can pass the service it captured.
     */
    private boolean isCachedFileAvailable(AudioCacheService audioCacheService, String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * False for a null name and for one equal to lastBadHtml; every other name counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Parks the request and asks the user to open the system screen that grants this package
     * permission to modify system settings; the screen is started with request code 50, which
     * onActivityResult handles.
     */
    private void requestWriteSettingsPermission(final int requestType, final int index) {
        pendingRequestType = requestType;
        pendingRequestIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app1067059"));
                        // The parked type and index stay set during the trip so onActivityResult
                        // can continue with them.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's place in it. If
     * the service holds a different playlist that does not contain the current one, the method
     * returns without changing the service at all.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.contains(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's own index is trusted only when it still points at the item the
                    // service is playing; otherwise that item is searched for in the new list,
                    // first by equality and then by URI.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1 ||
                            !AudioItem.areSameTrack(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // For example, if the service is on index 4 but its current item sits
                            // at index 6 in the reloaded list, indexOf returns 6 and the new
                            // playlist's current index becomes 6.
                            servicePlaylistIndex = newPlaylist.indexOf(serviceItem);
                            if (servicePlaylistIndex == -1)
                                servicePlaylistIndex = newPlaylist.indexOfUri(serviceItem.fileName);

                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }

                    // An index of -1 or one past the end leaves the new playlist's current index
                    // as loaded.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex))
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);

                }

                // The playback state is copied whenever the service has a playlist, so the list
                // shows the right play or pause state after a reload.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies the mode to the service and the playlist, persists it under "REPEAT_MODE" in the
     * shared preferences file that storedRepeatMode reads, and shows the message if one is given;
     * the menu handlers pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev455392.app1067059.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next storedRepeatMode call, such as the next
                // indicator tap, already sees the new mode.
                prefEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** The mode setRepeatMode stored, OFF when none is stored. */
    private Playlist.RepeatMode storedRepeatMode() {
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev455392.app1067059.SoundBoardActivity", MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // constant name.
        return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Remembers the text for onSaveInstanceState and looks up the title view lazily; onStop and
     * playTrack reset the cached view so it is looked up again.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);

    }

    /**
     * Looks up the time label lazily, so progressUpdater and the position broadcast can both call
     * this before the view has been found.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);

    }

    /**
     * Sets the current index, gives the service this playlist and starts the service's play action
     * for that index. Nothing is started when the adapter or service is missing, though the
     * playlist's current index has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            // The action string comes from the service itself, so this intent stays in step with
            // whatever play action AudioService handles.
            Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev455392.app1067059.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // A stored progress of 0 or more becomes a SEEK_TO extra, so a half-heard episode
                // resumes; for example, a progress of 120000 is sent as SEEK_TO 120000, and a
                // negative value adds nothing.
                int seek = audioCacheService.getProgress(item.fileName);
                if (seek >= 0)
                    intent.putExtra("com.mivorio.dev455392.app1067059.extra.SEEK_TO", seek);

            }
            startService(intent);
            // Dropped so the next setStatusText looks the title view up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioBindRequested = true;
                // Binding with the same intent reaches the service that startService just
                // addressed, and audioBindRequested is set first so onStop knows to unbind.
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and the ringtone rule below passes, then asks
     * SetRingtoneService to do the work; each failed check shows a long toast naming the reason.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type is refused, and only when isNotCellularPhone
                        // returns false, which happens when a TelephonyManager exists and reports
                        // PHONE_TYPE_NONE; notification and alarm sounds are not affected.
                        if (!isNotCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev455392.app1067059.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev455392.app1067059.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev455392.app1067059.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, and setRingtone is only ever reached with those three types.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        int resId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    private static String buildEventName() {
        // Evaluates to "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild this podcast's playlist from the resource arrays and
     * save it to the JSON file. The template playlist travels through the static stashPlaylist
     * slot because the intent carries only resource ids, and the result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // The application context is used as the intent's context, so the service start is not
        // tied to this activity instance.
        Intent intent = new Intent("com.mivorio.dev455392.app1067059.Podcast39751.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast39751_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast39751/podcast_playlist_1067059_455392_39751";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev455392.app1067059.Podcast39751_Episode";
        Podcast39751_PlaylistManager.stashPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39751_track_files);
        intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39751_track_titles);
        intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39751_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39751_track_types);
        intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.FILENAME", "Podcast39751_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Expands the refresh item's action view now, or records that it should be expanded once
        // the menu exists; the EXPANDED or ERROR_EXPANDING broadcast collapses it again.
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use or updates the existing one, restores the saved scroll
     * position and then carries out a pending auto-play request. Without a RecyclerView nothing at
     * all happens.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        } else if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast39751);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service is not pushed here, so an adapter that already has a source
                // keeps it until the cache connection drops.
                if (audioCacheService != null)
                    adapter.setCacheSource(audioCacheService);

            }
        }

        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is preparing, or
                // is paused on a different playlist; a service already playing or paused on this
                // same playlist is not interrupted. The request is dropped either way.
                if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);

            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition under "listIndex" in this
     * activity's private preferences, defaulting to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                layoutManager.scrollToPosition(index);

        }
    }

    /**
     * Stores the first fully visible row under "listIndex" along with the playlist's playback
     * state name and current track. When no row is fully visible,
     * findFirstCompletelyVisibleItemPosition returns -1, which is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound to this very playlist; it gates the prev and next
     * buttons and every broadcast AudioServiceReceiver handles.
     */
    private boolean isServicePlayingThis() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android M, modifying system settings needed no runtime grant, so the check there is
     * just true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true
                : Settings.System.canWrite(this);
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything but
     * PHONE_TYPE_NONE, so it is false only for a device that reports no telephony radio.
     */
    private boolean isNotCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu has not been built yet, the expansion is deferred through
     * startProgressWhenReady, which onCreateOptionsMenu checks once the item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;

    }

    /**
     * Clears the deferred flag as well, so a menu built later does not expand the item again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Hands the current playlist to the manager through the static stash and asks it to write
     * "Podcast39751_playlist.json"; the PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app1067059.Podcast39751.PlaylistManager.action.SAVE", null, this, Podcast39751_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.FILENAME", "Podcast39751_playlist.json");
        Podcast39751_PlaylistManager.stashPlaylist(playlist);
        this.startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen started by
     * requestWriteSettingsPermission. The grant is checked again with canWriteSettings instead of
     * reading resultCode, and on success the parked request moves on to the storage permission
     * step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestIndex != -1)
                    this.downloadWithPermission(pendingRequestType, pendingRequestIndex);

            } else {
                this.pendingRequestType = -1;
                this.pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons. Play, pause and stop always go to the service, while prev and
     * next go to the service only when it plays this playlist, otherwise they just move this
     * playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            (Uri) null, this, this.audioService.getClass());
                    // The service plays the playlist's current index, or index 0 when there is no
                    // playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev455392.app1067059.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }

                return;
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), (Uri) null,
                            this, this.audioService.getClass());
                    this.startService(intent);
                }

                return;
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                            (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                return;
            } else if (id == R.id.prev) {
                if (isServicePlayingThis()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                } else if (playlist != null) {
                    // Moving the local cursor only changes which row is highlighted; nothing is
                    // played until the user starts playback.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                    return;
                } else {
                    Toast.makeText(Podcast39751.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isServicePlayingThis()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                    return;
                } else {
                    Toast.makeText(Podcast39751.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                // Only the message is looked up; the shuffle mode is not changed here.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    getString(R.string.audio_shuffle_is_on);
                else
                    getString(R.string.audio_shuffle_is_off);

                return;
            } else if (id == R.id.indicator_repeat) {
                // The cycle reads the stored mode rather than the playlist field, so it continues
                // correctly after a restart: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS back to OFF, each with a toast.
                Playlist.RepeatMode repeatMode = storedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }

                return;
            }
        }

    }

    /**
     * The menu item id carries the track index and the group id carries the action. Both must
     * match the ids used in onCreateItemContextMenu. Handled groups return true even when they end up
     * doing nothing. Other group ids fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        int trackIndex = item.getItemId();
        // The context menu never adds -1 as an item id, so -1 skips straight to the superclass.
        if (trackIndex != -1) {

            int groupId = item.getGroupId();
            switch (groupId) {
                // The ringtone, notification and alarm groups first need permission to modify
                // system settings, then the storage permission, and only then reach setRingtone;
                // each step can pause on a user dialog.
                case 1: // set as ringtone
                    if (ringtoneAllowed)
                        if (canWriteSettings())
                            downloadWithPermission(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);

                    return true;
                case 2: // set as notification sound
                    if (notificationAllowed)
                        if (canWriteSettings())
                            downloadWithPermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);

                    return true;
                case 3: // set as alarm sound
                    if (alarmAllowed)
                        if (canWriteSettings())
                            downloadWithPermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);

                    return true;
                case 4: // share
                    if (shareEnabled) {
                        intent = null;
                        AudioItem audioItem;
                        if (playlist != null) {
                            // The share text comes from buildShareText for the chosen row, and the
                            // chooser receives it as a plain-text ACTION_SEND.
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to,
                                            ActivityUtils.getActivityName(this, sharedTitleRes));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);

                    }
                    return true;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The item is parked before showDialog(3), because onPrepareDialog for
                            // dialog 3 reads pendingItem to decide which fetch to start.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    return true;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Live streams and items that are not downloadable are ignored without a
                        // message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent from being merged with
                            // one built for another track.
                            int requestCode = RequestCodes.next();
                            PendingIntent autoPlayIntent = buildServicePendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    // When the cache service is bound it is called directly;
                                    // otherwise the same download is requested through a
                                    // started-service intent carrying the URI, the autoplay flag
                                    // and the autoplay intent.
                                    audioCacheService.startDownload(audioItem.fileName, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", audioItem.fileName);
                                    intent.putExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    return true;
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Plain download: same two routes as download-and-play, with
                                // AUTOPLAY false and no autoplay intent.
                                audioCacheService.requestDownload(audioItem.fileName, false);
                            } else {
                                intent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", audioItem.fileName);
                                intent.putExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    return true;
                case 13: // cancel download
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.fileName);

                    }

                    return true;
                case 14: // stream
                case 15: // play
                    // Stream and play differ only in their menu labels; both start the track
                    // through playTrack.
                    playTrack(trackIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16: // pause
                    // Pause and stop act only when the chosen row is the track the service is
                    // playing from this playlist, so a stale menu cannot pause another podcast.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 2;
                        this.audioService.setUseCache(true);
                        intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(intent);
                    }

                    return true;
                case 17: // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 2;
                        this.audioService.setUseCache(true);
                        intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(intent);
                    }

                    return true;
                case 18: // rewind
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.playerType = 2;
                            this.audioService.setUseCache(true);
                            // The current track is rewound in the service and its stored cache
                            // progress reset; for any other track only the stored progress is
                            // reset, which makes the next playTrack send SEEK_TO 0 instead of
                            // resuming.
                            this.audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getFileName(trackIndex), 0);
                            }

                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getFileName(trackIndex), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();

                        }
                    }

                    return true;
                case 19: // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletion goes straight to the bound cache service or, when it is
                                // not bound, through a DELETE intent to the started service; the
                                // DELETED broadcast then shows a toast.
                                audioCacheService.deleteFile(audioItem.fileName);
                            } else {
                                intent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", audioItem.fileName);
                                startService(intent);
                            }
                        }
                    }

                    return true;
            }
        }

        // Every handled group returns above, so this line is reached by track index -1 and by
        // group ids this method does not know.
        return (handled || super.onContextItemSelected(item));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the content view, so the RecyclerView and other views exist once it
        // returns.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // This local shadows the field: it also becomes true when a track-info fetch was pending,
        // and it decides below whether the playlist load may use a stale file.
        boolean showingTrackInfo = false;
        setToolbarTitle(R.string.Podcast39751_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sharedTitleRes == -1)
            sharedTitleRes = ActivityUtils.getActivityId(this, getClass().getName());

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Every key read here must match the one written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the track title view.
            if (statusText != null) setStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // An "AutoPlayTrack" extra of -1 or none means no track is started automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the playlist manager reports it is not initialized, an expandable playlist is
        // requested from it, while a fixed one is built straight from the resource arrays and
        // shown at once.
        if (!Podcast39751_PlaylistManager.isInitialized(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39751_track_types, R.array.Podcast39751_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // ?: binds looser than ||, so a showing or pending track-info dialog requests a
                // max age of 0 and otherwise 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, one
                // day.
                refreshPlaylist(this.showingTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast39751/podcast_playlist_1067059_455392_39751";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Podcast39751_track_files, R.array.Podcast39751_track_titles, R.array.Podcast39751_track_descriptions, R.array.Podcast39751_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.mivorio.dev455392.app1067059.Podcast39751_Episode";
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is recomputed from the resources; after
            // recreation the values restored from the saved state are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39751_track_types, R.array.Podcast39751_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Podcast39751_PlaylistManager.hasStoredPlaylist(this)) {
                showRefreshAction();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        ActivityTracker.loadAd(this, contentAdLayout, AdSettings.AdPlacement.CONTENT);
        // getDefaultDisplay can return null, so displayRotation keeps -1 in that case.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

    }

    /**
     * Builds the two dialogs used for track info: 3 is an indeterminate progress dialog shown
     * while fetching, and 2 shows the results. showDialog caches each dialog, so this runs once
     * per id until removeDialog, while onPrepareDialog fills it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3: // getting track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only has work to do while a fetch is running; when there is
                        // no task the dialog simply closes.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            // Removing the dialog instead of keeping it forces onCreateDialog and
                            // onPrepareDialog to start clean on the next request.
                            removeDialog(3);
                        }

                    }
                });
                dialog = progress;
                break;
            case 2: // track info
                // Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }

                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setOnCancelListener(cancelListener).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the list menu, forces the share action into the toolbar with its icon or removes
     * it, and keeps the refresh item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item must be stored before showRefreshAction runs, because that method expands
            // refreshMenuItem and otherwise only sets the deferred flag again.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout as onCreate.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        ActivityTracker.loadAd(this, contentAdLayout, AdSettings.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch keeps its callbacks from posting dialog work after the activity is
        // gone.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar menu; items that are not handled, including the repeat options without a
     * playlist and both shuffle options, fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // When the service has a track, the share text is its title inside
                // R.string.listening_to, skipped when the title equals the no_track placeholder,
                // followed by the current item's file name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) shareText = shareText + " ";
                        shareText = shareText + currentItem.fileName;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildShareText(currentItem);
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to,
                            ActivityUtils.getActivityName(this, sharedTitleRes));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    // The episode screen opens only when the service plays this playlist and it
                    // has a current index; CLEAR_TOP reuses an episode screen already on the
                    // stack, which picks the playlist up from the static stash.
                    if (samePlaylist && trackIndex != -1) {
                        intent = new Intent(this, Podcast39751_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast39751_PlaylistManager.stashPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshList can restore it after the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // The repeat options need a loaded playlist; without one handled stays false and
                // the superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here, not in onStop, keeps the list position and playback state even if the
        // process is killed while in the background.
        saveListPosition();
        this.activityRetained = false;
    }

    /**
     * Dialog 3 starts the fetch that fills dialog 2. For a live stream it uses ShoutcastTask,
     * unless the file name equals lastBadHtml, in which case dialog 2 opens at once with empty
     * info. For other items it uses AssetInfoTask for assets and MetadataTask for everything
     * else. Every failure path clears pendingItem and removes dialog 3 on the main thread.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String titleText;
        if (id == 3) {
            // Copied into a final local so the callbacks below still hold the item after
            // pendingItem is cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.fileName)) {
                        pendingItem = item;
                        // The callbacks can run off the main thread, so UI work goes through
                        // mainHandler; a successful result goes to showTrackInfo, which posts for
                        // itself.
                        MetadataTask.PlaylistCallback listener = new MetadataTask.PlaylistCallback() {
                            @Override
                            public void onStreamInfo(final StreamInfo info) {
                                pendingInfoTask = null;
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String source, int httpStatusCode) {
                                pendingInfoTask = null;
                                pendingItem = null;
                                if (mainHandler != null)
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Podcast39751.this, R.string.error_unable_to_get_stream_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        };

                        ShoutcastTask task = new ShoutcastTask(listener);
                        // The task is stored before execute so the progress dialog's cancel
                        // listener can cancel it while it runs.
                        pendingInfoTask = task;
                        task.execute(item.fileName);
                    } else {
                        // With a null or matching file name, dialog 2 opens straight away with
                        // only the item's title and description.
                        showTrackInfo(item, StreamInfo.empty());
                    }

                    return;
                }

                pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        pendingInfoTask = null;
                        // Unlike the live-stream listener, this one treats a file without tags as
                        // a failure and routes it to onTrackInfoError.
                        if (trackInfo != null)
                            showTrackInfo(item, StreamInfo.empty());
                        else
                            onTrackInfoError();

                    }

                    private void onTrackInfoError() {
                        pendingInfoTask = null;
                        pendingItem = null;
                        if (mainHandler != null)
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Podcast39751.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                    }
                };
                if (item.isAsset()) {
                    // Bundled assets are read through a file descriptor; a non-empty playlist
                    // folder prefixes the name, so folder "Podcast39751" and file "ep1.mp3" open
                    // "Podcast39751/ep1.mp3".
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingInfoTask = task;

                    try {
                        String name = item.fileName;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder))
                            name = folder + "/" + name;

                        // openFd throws IOException when the asset cannot be opened, which lands
                        // in the catch below.
                        task.execute(this.getAssets().openFd(name));
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingInfoTask = null;
                        pendingItem = null;
                        if (mainHandler != null)
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Podcast39751.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                    }
                } else {
                    // Every other item is fetched from its file name by MetadataTask with the same
                    // listener.
                    MetadataTask task = new MetadataTask(listener);
                    pendingInfoTask = task;
                    task.execute(item.fileName);
                }
            } else if (mainHandler != null)
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Podcast39751.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });

        } else if (id == 2) {
            // Each section's heading, divider and text are shown only when its text is non-empty;
            // GONE is used rather than INVISIBLE so empty sections leave no gap.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText = trackInfoTitle;
                    else
                        titleText = getString(R.string.track_has_no_title);

                    textView.setText(titleText);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });

                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Shows goto_current_track under the same rule onOptionsItemSelected applies: the service
     * plays this playlist and it has a current index. supportInvalidateOptionsMenu re-runs this
     * check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                visible = samePlaylist && trackIndex != -1;
            }

            gotoCurrentTrackItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the parked request types passed to requestPermissions, so
        // each grant goes to setRingtone with the matching type and the parked index.
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which an interrupted request produces, is treated
                // as a denial.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);

                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared whatever the outcome, so a later result cannot act on a stale track index.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on return: a manager status of EXPANDED triggers
        // a new expansion, and SAVED triggers a load with a max age of one day.
        if (playlistExpandable) {
            ActivityTracker.notifyRestart();
            PlaylistStatus status = Podcast39751_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that this instance is being kept across a configuration change; onPause resets
        // the flag.
        this.activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back; the dialog scroll position is taken live from the view
     * only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service and registers four receivers;
     * each step is guarded so a repeated onStart does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioBindRequested) {
            // Marked before binding so a second onStart that arrives before the connection does
            // not bind again.
            audioBindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev455392.app1067059.audio.action.START", (Uri) null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 2);
            this.bindService(audioIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // When the cache service is already started or bound, it only needs its data files
        // selected again.
        if (audioCacheBound || audioCacheStarted) {
            if (audioCacheBound && audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.requestMerge("Podcast39751_cache.dat");
            }
        } else {
            audioCacheStarted = true;
            Intent cacheIntent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.START",
                    (Uri) null, this.getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds;
            // BIND_IMPORTANT raises its priority while this activity is bound.
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }

        // Each receiver field is null only before the first registration or after onStop, which
        // pairs every registration here with one unregistration there.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);

        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1067059.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1067059.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1067059.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1067059.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1067059.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);

        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1067059.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app1067059.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);

        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1067059.Podcast39751.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app1067059.Podcast39751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app1067059.Podcast39751.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app1067059.Podcast39751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app1067059.Podcast39751.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);

        }

    }

    /**
     * Tears down in dependency order: saves the playlist, stops the sync that reads the services,
     * unbinds audio, detaches the cache source from the adapter before the cache service goes
     * away, saves the cache, unbinds it, and finally unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        // A busy manager is not given a save request.
        if (playlistExpandable && !Podcast39751_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheSource((CacheSource) null);

        // Called while audioCacheService is still set, since it is cleared just below; it may
        // still be null if the cache connection never arrived.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheStarted) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so later calls look them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A color of -1 means no swatch was found, and the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyColor) {
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Offers entries per track. Remote, downloadable items not yet downloaded get download,
     * cancel, stream, pause, stop and rewind entries driven by cache state; other items get play,
     * pause, stop, rewind and delete driven by the playlist's playback state. Without a bound
     * cache service only share is added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                contextMenu.setHeaderTitle(item.title);
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null) {
                // True only when the service plays this playlist and this row is its current
                // index; it also guarantees audioService is non-null wherever it is tested below.
                boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isDownloaded(item.fileName)) {
                    if (downloadsEnabled) {
                        CacheItem.CacheState cacheState = audioCacheService.getState(item.fileName);
                        // Downloading is offered only when the file is not already queued,
                        // downloading, downloaded or playing; download-and-play is also withheld
                        // while streaming. A file in state NONE gets both, one in STREAMING only
                        // "Download".
                        boolean alreadyCaching = cacheState == CacheItem.CacheState.QUEUED ||
                                cacheState == CacheItem.CacheState.DOWNLOADING ||
                                cacheState == CacheItem.CacheState.DOWNLOADED ||
                                cacheState == CacheItem.CacheState.PLAYING;
                        if (!alreadyCaching) {
                            if (audioCacheService.getState(item.fileName) != CacheItem.CacheState.STREAMING)
                                contextMenu.add(11,
                                        trackIndex, 0, R.string.audio_context_menu_download_and_play);

                            contextMenu.add(12,
                                    trackIndex,
                                    0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService.getState(item.fileName) == CacheItem.CacheState.DOWNLOADING) {
                        contextMenu.add(13,
                                trackIndex,
                                0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState cacheState = audioCacheService.getState(item.fileName);
                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded or playing; a row in state DOWNLOADING therefore gets "Cancel
                    // download" but no "Stream".
                    boolean notStreamable = cacheState == CacheItem.CacheState.STREAMING ||
                            cacheState == CacheItem.CacheState.DOWNLOADING ||
                            cacheState == CacheItem.CacheState.DOWNLOADED ||
                            cacheState == CacheItem.CacheState.PLAYING;
                    if (!notStreamable)
                        contextMenu.add(14,
                                trackIndex, 0, R.string.audio_context_menu_stream);

                    if (isCurrentTrack && audioService.isPlaying()) {
                        contextMenu.add(16,
                                trackIndex,
                                0,
                                R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(17,
                                trackIndex,
                                0,
                                R.string.audio_context_menu_stop);
                        // Rewind for the current track needs a service position above 0; other
                        // rows need a stored cache progress above 0.
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18,
                                    trackIndex,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.fileName) > 0) {
                        contextMenu.add(18,
                                trackIndex,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered for every row except the current track while the playlist
                    // says Playing.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15,
                                trackIndex,
                                0,
                                R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        // Pause also covers Preparing, and stop is shown for every state except
                        // Stopped, all read from the playlist's playbackState rather than the
                        // service.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16,
                                    trackIndex,
                                    0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17,
                                    trackIndex,
                                    0,
                                    R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18,
                                    trackIndex,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.fileName) > 0) {
                        contextMenu.add(18,
                                trackIndex,
                                0,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for files the cache reports as downloaded.
                    if (item != null && audioCacheService.isDownloaded(item.fileName)) {
                        contextMenu.add(19,
                                trackIndex,
                                0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled)
                contextMenu.add(4,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_share);

        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indices are ignored; otherwise the episode screen opens after the interstitial
        // ad step, reading the playlist from the static stash set just before.
        if (trackIndex >= 0) {
            Intent intent = new Intent(this, Podcast39751_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast39751_PlaylistManager.stashPlaylist(playlist);
            ActivityTracker.runAfterInterstitial(this, new AdLoadAction(this, intent));
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39751_activity_title);
    }

    /**
     * Receives the playlist manager's broadcasts: LOADED and EXPANDED install the new playlist,
     * NOT_LOADED falls back to expanding, and ERROR_EXPANDING stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1067059.Podcast39751.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service
                // against the old playlist: true when the service has none or holds that same one.
                boolean needsToResumePlayback = audioService != null &&
                        (
                                audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)
                        );

                // The loaded playlist takes the stored repeat mode and the current shuffle mode,
                // since the file's own values are overwritten here.
                Playlist.RepeatMode repeatMode = storedRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast39751_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // A loaded playlist is saved again straight away; the EXPANDED branch does not
                    // save, because the expand request already asked the manager to save.
                    savePlaylist();
                    if (needsToResumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev455392.app1067059.Podcast39751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app1067059.Podcast39751.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needsToResumePlayback = audioService != null &&
                        (
                                audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)
                        );

                Playlist.RepeatMode repeatMode = storedRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast39751_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (needsToResumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The refresh indicator stops whether or not a playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev455392.app1067059.Podcast39751.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev455392.app1067059.Podcast39751.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }

    }

    /**
     * Updates the list and the player controls from AudioService broadcasts, ignoring every
     * broadcast unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlayingThis()) {
                if ("com.mivorio.dev455392.app1067059.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 0);
                    // A state change redraws all rows so the playing indicator moves to the right
                    // track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else if ("com.mivorio.dev455392.app1067059.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra defaults to 0, shown as the start of the track.
                        int position = intent.getIntExtra("com.mivorio.dev455392.app1067059.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatPosition(position));
                    }
                } else if ("com.mivorio.dev455392.app1067059.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev455392.app1067059.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev455392.app1067059.broadcast.ERROR".equals(action)) {
                    // Service errors replace the status text shown in the track title view.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setStatusText(errorMessage);

                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev455392.app1067059.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev455392.app1067059.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to cache service broadcasts by redrawing rows, confirming deletions and restarting
     * the cache sync once either cache file has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev455392.app1067059.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fileName);
                }
            } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
                // The deletion toast appears only for files that belong to this playlist, so
                // deletions made from other screens stay silent.
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast39751.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FILENAME");
                // Only the two cache files this activity selects and merges trigger a new sync,
                // because only they change the entries the list shows.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39751_cache.dat"))) {
                    if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) cacheSyncTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                }
            } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.ERROR_MESSAGE");
                // A null or empty message shows no toast.
                if (message != null && message.length() > 0)
                    Toast.makeText(Podcast39751.this, message, Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Reconciles the cache's records with the files on disk and with what the service is playing.
     * It runs off the main thread and reads activity fields directly, except the cache service: it
     * keeps the one set when it was created, since onStop nulls the activity's field. isCancelled()
     * is checked on each iteration, so the cancel in onStop ends the loop early. The result is a
     * Boolean, true when any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Field initializers run in the constructor, on the main thread where every CacheSyncTask
         * is created, so this captures the service before doInBackground starts.
         */
        private final AudioCacheService audioCacheService = Podcast39751.this.audioCacheService;

        @Override
        protected final void onCancelled() {
        }

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean hasUpdate = false;
            AudioItem trackItem;
            String fileName;
            if (playlist != null && audioCacheService != null) {
                // Both settings are read once per run, so one pass applies one consistent policy
                // to all tracks.
                boolean cacheEnabled = CacheSettings.isAllowed();
                boolean autoQueueEnabled = CacheSettings.isAutoQueueEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for its
                    // track so isSameAs matches no row.
                    AudioItem serviceTrack = samePlaylist ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();

                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            fileName = trackItem.fileName;
                            boolean isServiceTrack = trackItem.isSameAs(serviceTrack);

                            if (audioCacheService.containsFile(fileName)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileName);
                                // A locked entry is unlocked when caching is not allowed or its
                                // file is missing on disk.
                                if (cacheItem.locked) {
                                    if (!(cacheEnabled && isCachedFileAvailable(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setLocked(fileName, false);
                                        hasUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unlocked entry is locked when its file is
                                    // present and caching is allowed, otherwise reset to NONE;
                                    // either way the list needs redrawing.
                                    if (cacheEnabled && isCachedFileAvailable(audioCacheService, cacheItem.fileName))
                                        audioCacheService.setLocked(fileName, true);
                                    else
                                        audioCacheService.setState(fileName, CacheItem.CacheState.NONE);

                                    hasUpdate = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-queue on, queued downloadable non-live tracks are sent
                                // to the downloader; otherwise an entry marked playing or
                                // streaming that is not the service's current track is set to
                                // STOPPED, so a row left showing PLAYING after the service moved
                                // on is corrected.
                                if (autoQueueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                        audioCacheService.requestDownload(trackItem.fileName, false);
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        if (!samePlaylist || !isServiceTrack) {
                                            audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                            hasUpdate = true;
                                        }
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused, whether or not the cache already held
                            // an entry for it; in any other service state the row is left
                            // unchanged.
                            if (samePlaylist && isServiceTrack) {
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        playState = CacheItem.CacheState.STREAMING;
                                    else
                                        playState = CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    playState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                audioCacheService.setState(fileName, playState);
                                hasUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the lock and download reconciliation runs; rows that
                    // need no change continue early and do not set hasUpdate.
                    int n = playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String trackFileName = trackItem.fileName;
                            if (audioCacheService.containsFile(trackFileName)) {
                                CacheItem cacheItem = audioCacheService.getItem(trackFileName);
                                if (cacheItem.locked) {
                                    if (cacheEnabled && isCachedFileAvailable(audioCacheService, cacheItem.fileName))
                                        continue;

                                    audioCacheService.setLocked(trackFileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (cacheEnabled && isCachedFileAvailable(audioCacheService, cacheItem.fileName))
                                        audioCacheService.setLocked(trackFileName, true);
                                    else
                                        audioCacheService.setState(trackFileName, CacheItem.CacheState.NONE);

                                }

                                hasUpdate = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }

            return hasUpdate;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only when the pass changed something
            // and the task was not cancelled.
            Boolean hasUpdate = (Boolean) result;
            if (!isCancelled() && hasUpdate && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
        }
    }
}
