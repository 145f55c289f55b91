/*
 * Shows a podcast episode list and drives its playback through two bound services: an audio
 * service that plays tracks and a cache service that downloads them and tracks their state. The
 * playlist is either built directly from resource arrays or loaded and expanded by a playlist
 * manager service, which answers through local broadcasts. PlaylistManagerReceiver installs each
 * result, reconciles it with the audio service and redraws the list. onStart binds both services
 * and registers four local receivers, and onStop undoes all of it and saves the playlist and
 * cache. A per-item context menu offers download, stream, play, pause, stop, rewind, delete and
 * share, and a background CacheSyncTask keeps the cache states of the items in step with the files
 * on disk and the player. The track info dialog is filled by background lookups, and its contents
 * survive activity recreation through the saved instance state.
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
import android.content.res.AssetFileDescriptor;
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
 * Handles the transport buttons through View.OnClickListener, and receives row taps and row
 * context-menu requests from PlaylistAdapter through its two listener interfaces.
 */
public class Podcast39753 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Static, so it is shared by every instance of this activity. When it is false,
     * onCreateItemContextMenu offers neither of the two download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * navigated to.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    /**
     * These three codes do several jobs at once. They are passed to requestPermissions, matched
     * again in onRequestPermissionsResult, parked in pendingRequestCode and switched on in
     * handleStoragePermission, so each must stay distinct from the others.
     */
    private static final int REQUEST_PERMISSION_TO_SAVE_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_TO_SAVE_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_TO_SAVE_ALARM = 3;
    /**
     * Passed to startActivityForResult when opening the system write-settings screen;
     * onActivityResult matches it to resume the pending sound request.
     */
    private static final int REQUEST_CODE_CHANGE_SETTINGS = 50;
    /**
     * IDs for the managed dialogs used by showDialog, onCreateDialog and onPrepareDialog. They
     * share numeric values with the permission codes, but the two sets are never compared with
     * each other.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context-menu items carry one of these group IDs as the action and the list position as the
     * item ID. onContextItemSelected switches on the group and reads the position back from the
     * item ID.
     */
    private static final int AUDIO_MENU_ITEM_GROUP_SET_RINGTONE = 1;
    private static final int AUDIO_MENU_ITEM_GROUP_SET_NOTIFICATION = 2;
    private static final int AUDIO_MENU_ITEM_GROUP_SET_ALARM = 3;
    private static final int AUDIO_MENU_ITEM_GROUP_SHARE = 4;
    private static final int AUDIO_MENU_ITEM_GROUP_TRACK_INFO = 6;
    private static final int AUDIO_MENU_ITEM_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int AUDIO_MENU_ITEM_GROUP_DOWNLOAD = 12;
    private static final int AUDIO_MENU_ITEM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_MENU_ITEM_GROUP_STREAM = 14;
    private static final int AUDIO_MENU_ITEM_GROUP_PLAY = 15;
    private static final int AUDIO_MENU_ITEM_GROUP_PAUSE = 16;
    private static final int AUDIO_MENU_ITEM_GROUP_STOP = 17;
    private static final int AUDIO_MENU_ITEM_GROUP_REWIND = 18;
    private static final int AUDIO_MENU_ITEM_GROUP_DELETE = 19;
    /**
     * Set from the binder in audioConnection and cleared in onDestroy. Most methods test it for
     * null, because the binding is asynchronous.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound becomes true only in onServiceConnected. cacheBindPending is set as soon as
     * bindService is called, so onStart does not bind twice and onStop unbinds even when no
     * connection has arrived yet.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds only the newest sync task, so startCacheSync and onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it in, and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved in the bundle and applied again
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings are the contents of the track info dialog. They are written by showTrackInfo
     * and by the lookup callbacks, saved in onSaveInstanceState and restored in onCreate, so the
     * dialog can be redrawn after recreation without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up. It is saved as the
     * "GettingTrackInfo" parcelable, so a recreated activity starts the lookup again.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. The progress dialog's cancel listener cancels it, and onDestroy
     * cancels it too.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares a URI with this value. A live stream whose URI equals it skips the
     * network lookup and shows empty stream info. It persists across recreation as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays hold entries that the playlist manager must expand. It makes
     * onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When it is true and no autoPlayIndex is pending, the first track is played once the service
     * connects or the adapter is refreshed; it is then cleared, so this happens once.
     */
    private boolean playFirstOnConnect;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, captured in onCreateOptionsMenu so that the progress indicator can
     * be expanded and collapsed on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the indicator should start before the menu exists. onCreateOptionsMenu honours it
     * once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu. It is true for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK button and its
     * cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this activity shows. It can be the same instance the audio service holds, once
     * audioConnection or syncServicePlaylist hands it over or adopts it.
     */
    private Playlist playlist;
    private CacheSource cacheSnapshot;
    /**
     * These views are looked up lazily and dropped in onStop, so they are looked up again after
     * the layout may have changed.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    /**
     * The last status line shown in the track title view. It is saved in the bundle and reapplied
     * in onCreate.
     */
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate looks the label up.
     */
    int activityId = -1;
    /**
     * Together these record a sound-setting request that is waiting on a permission dialog or a
     * settings screen; -1 means no request is waiting. They are set by the handle*Permission
     * methods and reset on denial, cancel or result.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode streamingMode = PlayMode.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text of the one already showing
     * instead of queueing behind it.
     */
    private Toast toast = null;
    private int unsetSeekMarker = -536870913;
    private int unsetPositionMarker = -536870913;
    /**
     * These follow the same bound and pending pattern as the cache flags: pending is set at
     * bindService time, and onStop unbinds when either flag is set.
     */
    private boolean audioBound = false;
    private boolean audioBindPending = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted by
     * background lookups run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, or -1 for none. It is consumed once, by
     * whichever of audioConnection or refreshAdapter runs first with both a playlist and a
     * service.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            // The binder carries a reference to the service. If that reference yields null, the
            // check below skips all playlist work but still refreshes the menu.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // If the service has no playlist, this activity's playlist becomes the service's
                // playlist.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioPlaylist);
                }
                // A sync runs here because the current item and the playback state are known only
                // once the service is bound.
                startCacheSync();
                // A requested track index takes precedence over playFirstOnConnect, and both
                // requests are cleared, so neither is played again when the service reconnects.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }
            // Makes onPrepareOptionsMenu run again, so goto_current_track reflects the new service
            // state.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected and this activity's own cache file is merged into
            // it. onStart repeats the same pair when the service is already bound, and the LOADED
            // broadcast for either file name triggers a sync.
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestMerge("Podcast39753_cache.dat");
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            // The adapter reads download states from the cache service to draw each row.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }
            // The sync needs the cache service, so it runs again now that the binding exists.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            // Disconnecting detaches the adapter from the cache so that rows stop querying a
            // service that is gone.
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };
    /**
     * Each tick shows or hides the current-time text and then flips blinkVisible. Starting from
     * false, the first tick hides the text, the second shows it, and so on.
     */
    private BlinkScheduler statusBlinker = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the player and reschedules itself on the seek bar every 1000 ms only while the service
     * reports playing, so after a pause or stop it stops rescheduling itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the player has no position. The bar still receives
                    // -1, which ProgressBar clamps into its range, and the text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatPosition(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps buildPlayIntent for the audio service. Android treats PendingIntents that differ only
     * in extras as the same intent, so callers pass a fresh request code to keep each track's
     * intent separate.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int itemIndex, String itemTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, itemIndex, itemTitle), 0);
    }

    /**
     * The play request carries the track index, player type 2, the playlist ID when there is one,
     * and the playlist manager's preferences name. It also nests a second PendingIntent that asks
     * the playlist manager to load this activity's playlist file, with its own fresh request code.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int itemIndex, String itemTitle) {
        Intent intent = new Intent("com.mivorio.dev455392.app1067059.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev455392.app1067059.extra.TRACK_INDEX", itemIndex);
        intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYLIST_MANAGER_PREFIX", Podcast39753_PlaylistManager.getPreferencesName());
        if (itemTitle != null && !itemTitle.isEmpty())
            intent.putExtra("com.mivorio.dev455392.app1067059.extra.TITLE", itemTitle);
        Intent loadIntent = Podcast39753_PlaylistManager.createLoadIntent(context, "Podcast39753_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text. A title becomes "title (artist, album, date) fileName", where each
     * part inside the parentheses is included only if it is non-empty. Example: title "Ep 5",
     * artist "A", no album and a date give "Ep 5 (A, <short formatted date>) ep5.mp3". With no
     * title, only the fileName is used, or an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveDate = date != null && date.length() > 0;
                // The parentheses are added only when at least one of artist, album or date is
                // present, so a bare title is followed directly by the fileName.
                if (haveArtist || haveAlbum || haveDate) {
                    String track = itemTitle;
                    track += " (";
                    if (haveArtist) {
                        track += artist;
                        if (haveAlbum) {
                            track += ", ";
                            track += album;
                        }
                        if (haveDate) {
                            track += ", ";
                            // The date string goes through DateParser, and the result is formatted
                            // as an abbreviated locale date.
                            Date parsedDate = DateParser.parse(date);
                            track += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        track += album;
                        if (haveDate) {
                            track += ", ";
                            Date parsedDate = DateParser.parse(date);
                            track += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveDate) {
                        Date parsedDate = DateParser.parse(date);
                        track += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    track += ")";
                    itemTitle = track;
                }
                title = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.fileName;
            } else {
                String uri = item.fileName;
                if (uri != null && uri.length() > 0) {
                    title = item.fileName;
                }
            }
        }
        // The result is wrapped in the listening_to format string, even when the title is empty.
        return getString(R.string.listening_to, title);
    }

    /**
     * The request code and index are stored first, because the rationale dialog and
     * onRequestPermissionsResult both continue from these fields. There are three outcomes: a
     * rationale dialog, a direct permission request, or, when the permission is already granted,
     * setting the sound at once and clearing the pending state.
     */
    private void handleStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Re-requests with the stored code, so onRequestPermissionsResult
                                // dispatches to the right sound type.
                                ActivityCompat.requestPermissions(Podcast39753.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            default:
                                // Both the negative button and a cancel drop the pending request,
                                // so a later result cannot act on a stale index.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // The answer arrives in onRequestPermissionsResult under this same request code.
            ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
            return;
        }
        // The permission is already held: the stored request maps to its RingtoneManager type and
        // runs immediately.
        switch (requestCode) {
            case REQUEST_PERMISSION_TO_SAVE_RINGTONE:
                setSoundFor(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_PERMISSION_TO_SAVE_NOTIFICATION:
                setSoundFor(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_PERMISSION_TO_SAVE_ALARM:
                setSoundFor(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * cacheMaxAgeMS. PlaylistManagerReceiver handles the reply, and PLAYLIST_NOT_LOADED falls back
     * to expanding from resources.
     */
    private void requestPlaylistLoad(long cacheMaxAgeMS) {
        Intent intent = new Intent("com.mivorio.dev455392.app1067059.Podcast39753.PlaylistManager.action.LOAD", null, this, Podcast39753_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.FILENAME", "Podcast39753_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAgeMS);
        startService(intent);
    }

    /**
     * The lookup callbacks may call this off the main thread, so the dialog work is posted to
     * handler. The task and item are cleared first, so a recreation in between does not restart
     * the lookup.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        clearTrackInfoTask();
        clearTrackInfoItem();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo;
                    // Compared by reference with the shared empty instance, which is what callers
                    // pass when there is no stream info.
                    if (info != null && info != StreamInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        // With stream info, the title becomes the item title, two line separators
                        // and the current song. Example: "Morning Show" and song "Intro" give
                        // "Morning Show", a blank line, then "Intro".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Builds the five-line stream status block from the online flag, listener
                        // counts and bitrate, joined by the platform line separator.
                        shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + sep;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + sep;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // The artist, album and year sections are blanked, so onPrepareDialog hides
                    // them for this kind of lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The DIALOG_GETTING_TRACK_INFO progress dialog is removed before the scroll
                    // is reset and the result dialog is shown in its place.
                    resetTrackInfoScroll();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.fileName);
                }
            });
        }
    }

    /**
     * The lookup is over: there is no task left for the progress dialog to cancel.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /**
     * No item is being looked up any more, so onSaveInstanceState no longer saves one and a
     * recreated activity does not reopen the progress dialog.
     */
    void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    /**
     * The track info dialog opens scrolled to its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies the mode in three places: the service, the shown playlist and the preferences, where
     * storedRepeatMode reads it back. commit writes synchronously before the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        if (playlist != null)
            playlist.repeatMode = repeat;
        // This preferences file name must match the one in storedRepeatMode.
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev455392.app1067059.SoundBoardActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", repeat.name());
                spe.commit();
            }
        }
        if (message != null && message.length() > 0)
            toastMessage(message);
    }

    /**
     * The mode setRepeatMode stored, or OFF when none is stored.
     */
    private Playlist.RepeatMode storedRepeatMode() {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev455392.app1067059.SoundBoardActivity", MODE_PRIVATE);
        // Enum.valueOf throws IllegalArgumentException if the stored text is not the name of a
        // RepeatMode constant.
        return Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private void toastMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument.
     * Dismissing the dialog without a button goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClicked, DialogInterface.OnCancelListener canceled) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClicked).setNegativeButton(android.R.string.cancel, buttonClicked).setOnCancelListener(canceled).create().show();
    }

    /**
     * Runs on CacheSyncTask's background thread. It is true only when a cache service is given,
     * the name is non-empty and the cache's file path exists on disk.
     */
    private boolean isCachedFilePresent(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URI, so a live stream without a URI takes the empty-info path in
     * onPrepareDialog.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * On API 23 and above, writing system sounds needs the user to grant write-settings on the
     * system screen. onActivityResult resumes from the pending fields and then goes on to the
     * storage permission step.
     */
    private void handleSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The screen is opened for this app's own package.
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app1067059"));
                        startActivityForResult(intent, REQUEST_CODE_CHANGE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Brings a newly loaded playlist in line with the one the audio service is playing and hands it to the service.
    private void syncServicePlaylist(Playlist loaded) {
        // Decides which track the loaded playlist should mark as current before the service
        // receives it. If the service holds an unrelated playlist, the method returns early and
        // the service keeps it.
        if (audioService != null && loaded != null) {
            Playlist other = audioService.getPlaylist();
            if (other != null) {
                // When the service's playlist already contains the shown one, index resolution is
                // skipped, but the playback state is still copied and the hand-over still happens.
                if (!other.contains(playlist)) {
                    if (!other.isSamePlaylist(loaded))
                        return;
                    // The service's own index is used when its item is the track the service is
                    // playing. Otherwise the playing item is looked up in the loaded list, first
                    // by identity and then by URI. Example: the service is at index 4 but playing
                    // a different item; that item sits at URI index 2 in the loaded list, so index
                    // 2 is used.
                    int index = other.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(other.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.fileName);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not resolved (-1) or is out of range leaves the loaded
                    // playlist's own current index in place.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist at all, so a first load is handed over
            // as it is.
            audioService.setPlaylist(loaded);
            audioService.playerType = 2;
        }
    }

    /**
     * The text is stored before it is shown, so onSaveInstanceState can keep it even when the view
     * is missing.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Moves the shown playlist's cursor first, so the playlist given to the service already points
     * at the requested track. If the adapter has no item at the index, the cursor still moves but
     * nothing is played.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev455392.app1067059.extra.TRACK_INDEX", index);
            // A saved listening position of 0 or more from the cache is passed as SEEK_TO, so
            // playback resumes where it stopped; a negative value starts at the beginning.
            if (cacheService != null) {
                int progress = cacheService.getProgress(item.fileName);
                if (progress >= 0)
                    intent.putExtra("com.mivorio.dev455392.app1067059.extra.SEEK_TO", progress);
            }
            // startService delivers the play command now. The bind that follows only runs if no
            // binding exists yet, with the pending flag guarding against a second bind from
            // onStart.
            startService(intent);
            // Forces setStatusText to look up the title view again.
            trackTitleView = null;
            if (!audioBound) {
                audioBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The checks run in a fixed order: storage mounted, playlist present, item at the position,
     * not a live stream, and a cellular radio for ringtones. Each failure shows its own toast. On
     * success SetRingtoneService receives the item, the playlist folder and the type, and reports
     * back through SetRingtoneReceiver's actions.
     */
    private void setSoundFor(int position, int sound) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && sound == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev455392.app1067059.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev455392.app1067059.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev455392.app1067059.SetRingtoneService.RINGTONE_TYPE", sound);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager types; the callers in this class
     * pass only those three.
     */
    private String getSoundTypeName(int sound) {
        switch (sound) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(sound)));
        }
    }

    private static String getAnalyticsEventName() {
        // Gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * The manager is given a playlist template (path, manual expand, play order, repeat off,
     * episode activity) through the static setCurrentPlaylist before the service starts, together
     * with the four resource arrays to expand. The refresh indicator is stopped by
     * PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev455392.app1067059.Podcast39753.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39753_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast39753/podcast_playlist_1067059_455392_39753";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev455392.app1067059.Podcast39753_Episode";
        Podcast39753_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39753_track_files);
        intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39753_track_titles);
        intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39753_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39753_track_types);
        intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.FILENAME", "Podcast39753_playlist.json");
        // Makes the manager save the expanded result, so a later load can reuse it within the
        // maximum age.
        intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshIndicator();
    }

    /**
     * On the first call, the adapter is created with the current playlist and cache service; later
     * calls swap both in. Either way, the saved scroll position is restored and any pending
     * autoplay request is resolved.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast39753));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setCacheSource(cacheService);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                // A requested track plays only when the service is preparing, or is paused on a
                // different playlist. autoPlayIndex is cleared either way. Example: index 3
                // requested while the service is paused on this same playlist, so nothing plays
                // and the request is dropped.
                if (audioService.isPreparing() || (audioService.isPaused() && !playlistMatches))
                    playTrackAt(autoPlayIndex);
                autoPlayIndex = -1;
            } else {
                // Without a request, the method returns here and leaves playFirstOnConnect as it
                // is for a later call.
                if (!playFirstOnConnect)
                    return;
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !playlistMatches))
                    playTrackAt(0);
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Returns SEQUENTIAL, which every caller uses as the play order for new and loaded playlists.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (playlist != null)
                order = playlist.shuffleMode;
            else if (audioService != null)
                order = audioService.getShuffleMode();
            else
                order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    /**
     * getPreferences is this activity's private preferences file. The position defaults to 0, the
     * top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible. It also saves the
     * playlist's playback state and current track next to it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and it holds the same playlist as the one shown. Transport
     * buttons and AudioServiceReceiver use this to decide whether the service or the local list
     * acts.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings grant, so the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private void startCacheSync() {
        // An AsyncTask can run only once, so each sync creates a new task. An older one is
        // cancelled, as onStop can reach only the newest.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        // A new task is created for each sync, because an AsyncTask can be executed only once.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute(new Void[0]);
    }

    /**
     * A missing TelephonyManager counts as having a radio, so only a device that reports
     * PHONE_TYPE_NONE is refused a ringtone.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu has not been created yet, the request is deferred through
     * startProgressWhenReady, and onCreateOptionsMenu starts the indicator later.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Like requestPlaylistExpand, this passes the playlist through the manager's static slot
     * before starting the service, so the slot must be set first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app1067059.Podcast39753.PlaylistManager.action.SAVE", null, this, Podcast39753_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.FILENAME", "Podcast39753_playlist.json");
        Podcast39753_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions (for example, RecyclerView.NO_POSITION) are ignored.
        if (index < 0)
            return;
        Intent intent = new Intent(this, Podcast39753_Episode.class);
        // CLEAR_TOP reuses an existing episode screen in the task instead of stacking another one.
        // The episode screen reads the playlist from the manager's static slot.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast39753_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch goes through ActivityTracker.runAfterInterstitial, so the episode screen may
        // open only after that step finishes.
        ActivityTracker.runAfterInterstitial(this, new AdLoadAction(this, intent));
    }

    /**
     * Each entry uses the list position as its item ID. Without a bound cache service, only the
     * header and Share are added. A downloadable remote item that is not yet downloaded gets the
     * download and stream set; any other item gets the play, pause, stop, rewind and delete set.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null) {
            if (item != null && item.isDownloadable() && !item.isLocal() && !cacheService.isDownloaded(item.fileName)) {
                if (downloadEnabled) {
                    String itemUri = item.fileName;
                    boolean addDownload = false;
                    if (cacheService != null) {
                        CacheItem.CacheState itemState = cacheService.getState(itemUri);
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. Example: a streaming item gets Download but not
                        // Download-and-play, because the check below excludes the streaming state.
                        addDownload = itemState != CacheItem.CacheState.QUEUED && itemState != CacheItem.CacheState.DOWNLOADING && itemState != CacheItem.CacheState.DOWNLOADED && itemState != CacheItem.CacheState.PLAYING;
                    }
                    if (addDownload) {
                        if (cacheService.getState(item.fileName) != CacheItem.CacheState.STREAMING) {
                            menu.add(AUDIO_MENU_ITEM_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(AUDIO_MENU_ITEM_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }
                String uri = item.fileName;
                // Cancel is offered only while the cache reports the item as downloading.
                boolean canCancelDownload = cacheService != null && cacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
                if (canCancelDownload)
                    menu.add(AUDIO_MENU_ITEM_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                String itemUri = item.fileName;
                boolean addStream = false;
                if (cacheService != null) {
                    CacheItem.CacheState itemState = cacheService.getState(itemUri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    addStream = itemState != CacheItem.CacheState.STREAMING && itemState != CacheItem.CacheState.DOWNLOADING && itemState != CacheItem.CacheState.DOWNLOADED && itemState != CacheItem.CacheState.PLAYING;
                }
                if (addStream)
                    menu.add(AUDIO_MENU_ITEM_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                // Active means the service holds this playlist and this row is its current index.
                boolean active = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (active && audioService.isPlaying())
                    menu.add(AUDIO_MENU_ITEM_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                // Stop and Rewind follow the live player when the row is active; Rewind needs a
                // position above 0. An inactive row offers Rewind only if the cache saved a
                // listening position above 0.
                if (active && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(AUDIO_MENU_ITEM_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(AUDIO_MENU_ITEM_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                } else if (cacheService.getProgress(item.fileName) > 0) {
                    menu.add(AUDIO_MENU_ITEM_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // This branch reads the playback state from the shown playlist rather than from
                // the service. That state is kept in step by syncServicePlaylist and by adopting
                // the service's instance.
                boolean active = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is offered unless this row is active and playing.
                if (!active || state != AudioService.PlaybackState.Playing)
                    menu.add(AUDIO_MENU_ITEM_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                if (active) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        menu.add(AUDIO_MENU_ITEM_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    if (state != AudioService.PlaybackState.Stopped)
                        menu.add(AUDIO_MENU_ITEM_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(AUDIO_MENU_ITEM_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                } else if (cacheService.getProgress(item.fileName) > 0) {
                    menu.add(AUDIO_MENU_ITEM_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only for items the cache reports as downloaded.
                if (item != null && cacheService.isDownloaded(item.fileName)) {
                    menu.add(AUDIO_MENU_ITEM_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled)
            menu.add(AUDIO_MENU_ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39753_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the shared helper says so for the "material" style.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reached when the user comes back from the write-settings screen. If the grant is now held
     * and a request is pending, the method continues to the storage permission step; otherwise the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CHANGE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the playlist's current index (0 when there is no playlist) to the service. Prev
     * and Next go to the service while it plays this playlist. Otherwise they only move the local
     * cursor and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The playlist is handed to the service first, so the index refers to the list
                    // the service now holds.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev455392.app1067059.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode order = getPlayOrder();
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    order = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    order = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = storedRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Items without an adapter position (ID -1) and unknown groups go to the superclass. Every
     * handled group returns true, even when a guard inside skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        int group = item.getGroupId();
        switch (group) {
            case AUDIO_MENU_ITEM_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // The item is stored before showDialog, because onPrepareDialog for the
                        // progress dialog reads it to choose a lookup.
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case AUDIO_MENU_ITEM_GROUP_SET_RINGTONE:
                // Write-settings must be granted before the storage permission is checked;
                // handleSettingsPermission goes on to the storage step once the grant arrives.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        handleStoragePermission(REQUEST_PERMISSION_TO_SAVE_RINGTONE, index);
                    else
                        handleSettingsPermission(REQUEST_PERMISSION_TO_SAVE_RINGTONE, index);
                }
                break;
            case AUDIO_MENU_ITEM_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        handleStoragePermission(REQUEST_PERMISSION_TO_SAVE_NOTIFICATION, index);
                    else
                        handleSettingsPermission(REQUEST_PERMISSION_TO_SAVE_NOTIFICATION, index);
                }
                break;
            case AUDIO_MENU_ITEM_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        handleStoragePermission(REQUEST_PERMISSION_TO_SAVE_ALARM, index);
                    else
                        handleSettingsPermission(REQUEST_PERMISSION_TO_SAVE_ALARM, index);
                }
                break;
            case AUDIO_MENU_ITEM_GROUP_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // The share text is built from the chosen row, not from the track that
                            // is playing.
                            String trackText = buildNowPlayingText(selectedItem);
                            if (trackText.length() == 0)
                                trackText = getString(R.string.listening_to, ActivityUtils.getActivityName(this, activityId));
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            case AUDIO_MENU_ITEM_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // A fresh request code keeps this track's autoplay PendingIntent separate
                        // from others that differ only in extras.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, index, selectedItem.title, requestCode);
                        if (pendingIntent != null) {
                            // When the cache service is bound, it is called directly. Otherwise a
                            // DOWNLOAD intent starts it with the URI, the autoplay flag and the
                            // play intent to fire when the download finishes.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.fileName, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", selectedItem.fileName);
                                downloadIntent.putExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case AUDIO_MENU_ITEM_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // The same bound-or-intent split as Download-and-play, but without
                        // autoplay.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", selectedItem.fileName);
                            intent.putExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.requestDownload(selectedItem.fileName, false);
                        }
                    }
                }
                break;
            case AUDIO_MENU_ITEM_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                        cacheService.cancelDownload(selectedItem.fileName);
                }
                break;
            // Stream and Play both go through playTrackAt. Whether the track streams or plays from
            // the cache is left to the service, which is told to use the cache.
            case AUDIO_MENU_ITEM_GROUP_STREAM:
            case AUDIO_MENU_ITEM_GROUP_PLAY:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case AUDIO_MENU_ITEM_GROUP_PAUSE:
                // Pause and Stop act only on the service's current track of this same playlist; a
                // request for any other row is ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case AUDIO_MENU_ITEM_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case AUDIO_MENU_ITEM_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the active row, the player seeks to 0 and the saved position is cleared.
                    // For any other row, only the saved position is cleared. The list is redrawn
                    // only if something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getFileName(index), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getFileName(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case AUDIO_MENU_ITEM_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        // Deleting uses the same bound-or-intent split as downloading; the
                        // resulting DELETED broadcast shows a toast.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", currentItem.fileName);
                            startService(intent);
                        } else {
                            cacheService.deleteFile(currentItem.fileName);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The local broadcast manager must exist before onStart registers receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast39753_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once per instance, by looking up this class name.
        if (activityId == -1)
            activityId = ActivityUtils.getActivityId(this, getClass().getName());
        boolean needTrackInfoUpdate = false;
        // Restores the dialog and menu state saved by onSaveInstanceState. A restored lookup item
        // or an open dialog sets needTrackInfoUpdate, which shortens the playlist cache age below.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            needTrackInfoUpdate = showingTrackInfo;
            // This key must match the one written in onSaveInstanceState.
            lastBadHtml = savedState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                needTrackInfoUpdate = true;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A track to play as soon as both the playlist and the service are ready.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // When the manager is idle, an expandable playlist is loaded through it, while a plain one
        // is built from the resource arrays here and shown at once. When the manager is busy, its
        // pending broadcast will deliver the playlist.
        if (!Podcast39753_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39753_track_types, R.array.Podcast39753_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // When a track info dialog is being restored, the maximum age drops to 0.
                long cacheMaxAgeMS = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || needTrackInfoUpdate)
                    cacheMaxAgeMS = 0L;
                // Uses a day-old saved copy when available; a restored track info view forces a
                // reload (maximum age 0).
                requestPlaylistLoad(cacheMaxAgeMS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast39753/podcast_playlist_1067059_455392_39753";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Podcast39753_track_files,
                        R.array.Podcast39753_track_titles,
                        R.array.Podcast39753_track_descriptions,
                        R.array.Podcast39753_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.mivorio.dev455392.app1067059.Podcast39753_Episode";
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start, the flags are computed from the resources; after recreation they
            // are already restored from the bundle.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39753_track_types, R.array.Podcast39753_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If an expansion is already in progress, the indicator is shown again so the user
            // sees it.
            if (Podcast39753_PlaylistManager.isExpanding(this))
                startRefreshIndicator();
        }
        // The hardware volume keys adjust music volume while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The track info view is kept in a field so onPrepareDialog can fill it each time the
        // dialog is shown. Closing it by OK or cancel clears showingTrackInfo, so a saved state
        // does not reopen it.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup, forgets the item and
                        // removes the dialog, so it is rebuilt fresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share is pinned to the toolbar with its own icon when visible, and removed from the menu
        // otherwise.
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
        // The refresh item exists only for expandable playlists. Its reference is captured here,
        // and any indicator start that was deferred before the menu existed is carried out now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ActivityTracker.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen for the service's current track when the service plays
                // this playlist; otherwise the break inside is skipped and the no_current_track
                // toast shows.
                if (playlist != null && audioService != null) {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (playlistMatches && index != -1) {
                        intent = new Intent(this, Podcast39753_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast39753_PlaylistManager.setCurrentPlaylist(playlist);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                requestPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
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
            case R.id.share:
                String trackText = "";
                // Prefers the service's track title unless it is the no_track placeholder, and
                // appends the playing fileName after a space. Without a service track, the
                // playlist's current item is used; as a last resort, the activity name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (trackText.length() > 0)
                            trackText += " ";
                        trackText += currentItem.fileName;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackText.length() == 0)
                    trackText = getString(R.string.listening_to, ActivityUtils.getActivityName(this, activityId));
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        // Any screen chosen above is started after the switch, once.
        if (intent != null)
            startActivity(intent);
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position here, so onCreate and refresh can restore it even if the
        // activity is killed after pausing.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections shows its heading, divider and text only when its string is
        // non-empty, and is set to GONE otherwise, so empty fields leave no gap.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or missing title falls back to the track_has_no_title text.
                if (title != null)
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artist != null)
                        artist.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (album != null)
                        album.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (year != null)
                        year.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null)
                        shoutcast.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is applied from a post, because the new text has not been
                            // laid out yet and scrolling now would be clamped.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (description != null)
                        description.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // For the progress dialog, the lookup depends on the item kind: a live stream gets a
            // metadata request (or empty info for the lastBadHtml URI), a packaged asset is read
            // from an asset descriptor, and anything else is read from its URI. Each path stores
            // its task, so the cancel listener can stop it.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.fileName)) {
                        trackInfoItem = item;
                        ShoutcastTask task = new ShoutcastTask(new MetadataCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.fileName });
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoListener callback = new TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String trackUri = item.fileName;
                        String audioFolder = playlist.folder;
                        // The asset path is the playlist folder and file name joined with "/"; an
                        // empty or null folder leaves the bare name. Example: folder "audio" and
                        // "ep1.mp3" give "audio/ep1.mp3".
                        String path = (audioFolder != null && !"".equals(audioFolder)) ? audioFolder + "/" + trackUri : trackUri;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        clearTrackInfoTask();
                        clearTrackInfoItem();
                        if (handler != null) {
                            handler.post(new ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                MetadataTask task = new MetadataTask(callback);
                trackInfoTask = task;
                task.execute(new String[] { item.fileName });
                return;
            }
            // With no item to look up, the progress dialog is closed from a posted runnable, with the
            // unable_to_get_track_info toast.
            if (handler != null) {
                handler.post(new TrackInfoFailedTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only when the service plays this playlist and has a
        // current index.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (playlistMatches && index != -1)
                    enabled = true;
            }
            gotoItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The parked item index is used for the request. Pending state is cleared for every code,
        // including ones passed to the superclass.
        switch (requestCode) {
            case REQUEST_PERMISSION_TO_SAVE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFor(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_TO_SAVE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFor(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_TO_SAVE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFor(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, a status of EXPANDED expands again, and a status of SAVED
        // reloads a copy no older than a day. Other statuses leave the current list in place.
        if (playlistExpandable) {
            ActivityTracker.notifyRestart();
            PlaylistStatus status = Podcast39753_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The in-flight item is saved only while a lookup is running, so a recreated activity
        // reopens the progress dialog only in that case.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // offset is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The default play mode is read from preferences each time the screen becomes visible.
        streamingMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binding starts the audio service if it is not running. The pending flag prevents a
        // second bind until onStop clears it.
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("com.mivorio.dev455392.app1067059.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 2);
            // The same flag playTrackAt uses when binding.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent intent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. When it is already bound, only the file selection and merge are repeated.
            startService(intent);
            bindService(intent, cacheConnection, 65);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestMerge("Podcast39753_cache.dat");
        }
        // Each receiver is registered only if its field is null, and onStop nulls the fields, so a
        // receiver is never registered twice.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev455392.app1067059.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev455392.app1067059.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev455392.app1067059.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev455392.app1067059.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev455392.app1067059.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev455392.app1067059.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev455392.app1067059.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev455392.app1067059.Podcast39753.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev455392.app1067059.Podcast39753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev455392.app1067059.Podcast39753.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev455392.app1067059.Podcast39753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev455392.app1067059.Podcast39753.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding, which would
        // write the file itself.
        if (playlistExpandable && !Podcast39753_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // The running sync is cancelled before the services it uses are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound || audioBindPending) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
        }
        // The adapter is detached from the cache before unbinding, so rows do not query a released
        // service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheSource((CacheSource) null);
        // The save request receives the cache service before the field is nulled below.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped views are looked up again on the next use.
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int currentColour, int currentTextColour) {
        // A colour of -1 is ignored and leaves the previous swatch in place.
        if (currentColour != -1) {
            toolbarSwatch = currentColour;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionReceived = intent.getAction();
            if (!"com.mivorio.dev455392.app1067059.SetRingtoneService.RINGTONE_SET".equals(actionReceived)) {
                "com.mivorio.dev455392.app1067059.SetRingtoneService.ERROR".equals(actionReceived);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The match is checked against the old playlist before it is replaced; it is true when
            // a service exists and either holds no playlist or holds the same one.
            if ("com.mivorio.dev455392.app1067059.Podcast39753.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistMatches = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = storedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loaded = Podcast39753_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // A loaded playlist gets the stored repeat mode and the shuffle mode from
                    // getPlayOrder.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Only a loaded playlist is saved again here; an expanded one was saved by the
                    // manager, as requestPlaylistExpand asked.
                    savePlaylist();
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev455392.app1067059.Podcast39753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so the manager is asked to expand the resource arrays
                // instead.
                requestPlaylistExpand();
            } else if ("com.mivorio.dev455392.app1067059.Podcast39753.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatches = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = storedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loaded = Podcast39753_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The indicator is stopped even when no playlist came back.
                stopRefreshIndicator();
            } else if ("com.mivorio.dev455392.app1067059.Podcast39753.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev455392.app1067059.Podcast39753.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // PlaylistStatus.valueOf throws if the extra is not the name of a constant.
                    // Only an expansion error changes the screen, by stopping the indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any cache status change redraws the whole list, since the rows show download states.
            if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev455392.app1067059.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
                // The toast appears only for files that belong to this playlist.
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast39753.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FILENAME");
                // Either of the two cache files finishing loading triggers a new sync, so item
                // states reflect the merged data.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast39753_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast39753.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isPlayingPlaylist())
                return;
            if ("com.mivorio.dev455392.app1067059.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev455392.app1067059.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates the position only when a seek bar is attached.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev455392.app1067059.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatPosition(seekPosition));
                }
            } else if ("com.mivorio.dev455392.app1067059.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev455392.app1067059.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev455392.app1067059.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.ERROR_MESSAGE");
                // Errors from the player replace the status text under the title.
                if (error != null)
                    setStatusText(error);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        // The task's own reference, taken on the main thread, hides the activity's field, which
        // onStop nulls while the background loop may still run.
        private final AudioCacheService cacheService = Podcast39753.this.cacheService;

        @Override
        protected Object doInBackground(Object[] params) {
            // The loop that runs with a service bound also writes the current item's player state;
            // the other loop only reconciles locks against the disk. The modified flag tells
            // onPostExecute whether a redraw is needed.
            boolean modified = false;
            if (playlist != null && cacheService != null) {
                // The cache settings are read once per run, so a setting changed mid-run takes
                // effect on the next sync.
                boolean isCacheEnabled = CacheSettings.isAllowed();
                boolean isAutoDownload = CacheSettings.isAutoQueueEnabled();
                if (audioService != null) {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item is compared, and
                    // the player-state step below is also guarded by playlistMatches.
                    AudioItem currentItem = playlistMatches ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // A cancelled task stops between items and returns what it changed so far.
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.fileName;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.containsFile(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A locked entry is unlocked when caching is off or its file is
                                // gone. An unlocked DOWNLOADED entry is locked if its file is
                                // present and caching is allowed, and reset to NONE otherwise.
                                if (cacheItem.locked) {
                                    if (!(isCacheEnabled && isCachedFilePresent(cacheService, cacheItem.fileName))) {
                                        cacheService.setLocked(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && isCachedFilePresent(cacheService, cacheItem.fileName))
                                        cacheService.setLocked(uri, true);
                                    else
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued downloadable non-live item is
                                // requested again. A PLAYING or STREAMING entry that is not the
                                // service's current item is set to STOPPED.
                                if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        cacheService.requestDownload(item.fileName, false);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(playlistMatches && isCurrentItem)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current item's state follows the player. Example: the service is
                            // playing the current item as a stream, so it is set to STREAMING; a
                            // different item left as PLAYING from before was set to STOPPED above.
                            if (playlistMatches && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the lock reconciliation runs; continue skips
                    // entries that need no change, so they do not set modified.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.fileName;
                            if (cacheService.containsFile(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.locked) {
                                    if (isCacheEnabled && isCachedFilePresent(cacheService, cacheItem.fileName))
                                        continue;
                                    cacheService.setLocked(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (isCacheEnabled && isCachedFilePresent(cacheService, cacheItem.fileName))
                                        cacheService.setLocked(uri, true);
                                    else
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return modified;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread, and redraws only for a finished, uncancelled run that changed
            // something.
            boolean modified = (Boolean) result;
            if (!isCancelled() && modified && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
