/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download or
 * delete it. onStart takes the playlist from Podcast39753_PlaylistManager, shows the saved or
 * requested track, binds the player and cache services, and registers three local broadcast
 * receivers; onStop undoes each of these and resets the flags. The fields playlist, trackIndex,
 * audioService and audioCacheService are shared by the service connections, the receivers and the
 * UI helpers, and each helper checks them for null. showTrack fills the views for one index and
 * then calls syncWithPlayer and the menu helpers, so most events end by calling showTrack or one
 * of those helpers.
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

import com.mivorio.dev455392.app1067059.CacheItem.CacheState;

import java.util.Date;

/**
 * Hook methods such as setContentView, isDetailActivity and getActivityTitleForAnalytics are
 * overridden for the MivorioActivity base. Every other member works on the shared fields below, so
 * a new path that reads audioService or audioCacheService must allow for null, because both stay
 * null until their connection callback runs and are cleared again in onStop.
 */
public class Podcast39753_Episode extends MivorioActivity {
  /**
   * -1 means the id has not been looked up yet; onCreate resolves it once, and showTrack passes it
   * to ActivityUtils.getActivityName.
   */
  int activityId = -1;

  /**
   * Set by playerConnection and cleared on disconnect or in onStop; every use is guarded, because
   * it is null before binding completes.
   */
  private AudioService audioService;
  /**
   * True only once onServiceConnected has a non-null service; onStart and startPlayerService check
   * it to avoid binding twice.
   */
  private boolean serviceBound;
  /**
   * Set as soon as bindService is called, so a second onStart or play tap does not bind again
   * while the connection is still pending; onStop uses it to decide whether to unbind.
   */
  private boolean serviceBindRequested;
  private AudioCacheService audioCacheService;
  /**
   * Set in cacheConnection and cleared on disconnect or in onStop.
   */
  private boolean cacheServiceBound;
  /**
   * Marks that the cache service was started and a bind requested, so onStart does not repeat it
   * before the connection arrives.
   */
  private boolean cacheServiceStarted;
  /**
   * The playlist on screen; it can be replaced by the service's own instance when both describe
   * the same playlist, so the two share the current index.
   */
  private Playlist playlist;
  /**
   * Index into playlist of the episode being shown, -1 when none; showTrack sets it only for an
   * item that exists, and it is saved under "Track".
   */
  private int trackIndex = -1;

  /**
   * Flipped by the blinker runnable on each run to alternate the current time between visible and
   * invisible.
   */
  private boolean blinkVisible;

  /**
   * Menu items captured in onCreateOptionsMenu; they stay null until the options menu is first
   * created, which is why updateMenuItems and updateGotoItemVisibility test them.
   */
  private MenuItem gotoCurrentItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;

  /**
   * Views fetched lazily by findViewById; onStop nulls statusText and seekBar so that the next use
   * looks them up again.
   */
  private SeekBar seekBar;
  private TextView statusText;
  private TextView timeCurrent;
  private TextView timeTotal;
  private ProgressBar downloadProgress;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;

  private LocalBroadcastManager localBroadcastManager;
  private int toolbarSwatch;
  /**
   * Colour for the control icons and header text; setToolbarTextColor replaces it with a theme
   * colour or the colour it is given.
   */
  private int toolbarTint = -536870913;
  /**
   * Used only to restore the status text a few seconds after a delete broadcast.
   */
  private final Handler handler = new Handler();
  /**
   * Chooses in onCreateOptionsMenu between showing the share item as an action and removing it.
   */
  private boolean shareEnabled = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
   */
  private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

  /**
   * Static switch that, when false, hides the download, cancel and delete items in
   * onPrepareOptionsMenu and drops the download entries from the context menu.
   */
  private static boolean downloadEnabled = true;

  /**
   * Mode used by the play button and the context Play entry; onStart replaces it with the user's
   * preference, and STREAM is used until then.
   */
  private PlayMode playMode = PlayMode.STREAM;

  /**
   * Receivers are non-null only while registered with localBroadcastManager; onStart creates and
   * registers them, and onStop unregisters them and sets them back to null.
   */
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;

  /**
   * Click handler for the play button and, while not playing, for the whole buttons area.
   */
  final class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      // Starts the shown track in the preferred mode (stream, or download when the file is not yet
      // cached).
      startPlayback(playMode);
      getActivityTitleForAnalytics();
    }
  }

  /**
   * One shared instance, so that updatePlaybackButtons can swap the buttons-area listener between
   * play and pause without allocating.
   */
  private PlayClickListener playClickListener = new PlayClickListener();

  /**
   * Click handler for the pause button and, while playing, for the buttons area.
   */
  final class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      pausePlayback();
    }
  }

  private PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * Called when the player service binds; reconciles this screen's playlist with the one the
   * service already holds, so that opening an episode does not interrupt audio from another
   * playlist.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries a reference to the service; when it yields null, the connection is
      // ignored and serviceBound stays false.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      if (audioService == null) {
        return;
      }
      // Marked bound before refreshPlayerUi, which reads audioService to choose between the live
      // position and the saved one.
      serviceBound = true;
      refreshPlayerUi();

      if (playlist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // The service has nothing loaded, so it takes this playlist; player type 2 is the same
        // value every other call in this class sets.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
        } else {
          // A different playlist is replaced only when it is not preparing, playing or paused;
          // otherwise the service keeps it and this screen just shows its own track.
          AudioService.PlaybackState playerState = servicePlaylist.playbackState;
          if (playerState != AudioService.PlaybackState.Preparing && playerState != AudioService.PlaybackState.Playing &&
              playerState != AudioService.PlaybackState.Paused) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
        }
        // The goto item and the download items depend on whether the playlists now match, so the
        // menu is rebuilt.
        supportInvalidateOptionsMenu();

        if (audioService != null) {
          // When the shown track is the paused current item, the blinking time display is stopped
          // so the paused position stays visible.
          if (playlist.getCurrentIndex() == trackIndex && audioService.currentState == AudioService.PlaybackState.Paused) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              if (currentItem.isSameAs(audioService.getCurrentItem())) {
                stopBlink();
              }
            }
          }
        }

      } else {
        // Without a playlist of its own, the screen adopts the service's playlist when it came
        // from player type 2 and names this activity, either by full class name or by a suffix
        // contained in it, then shows that playlist's current track.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() > 0) {
          if (audioService.getPlayerType() == 2) {
            String activityClassName = getClass().getName();
            String servicePlaylistActivityClassName = servicePlaylist.activityClassName;
            String servicePlaylistActivityClassSuffix = servicePlaylist.activityClassSuffix;
            if (activityClassName.equals(servicePlaylistActivityClassName) ||
                activityClassName.contains(servicePlaylistActivityClassSuffix)) {
              playlist = servicePlaylist;
              showTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    // The service dropped unexpectedly; clearing the reference makes every guarded call skip it
    // until a new bind.
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
      audioService = null;
    }
  };

  /**
   * Called when the cache service binds; selects the cache files and then brings the status, saved
   * position and menu for the shown track up to date.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      if (audioCacheService != null) {
        // Selects the shared cache file and asks for this podcast's own cache file to be merged
        // in; the LOADED broadcast for either name later refreshes the menu.
        audioCacheService.selectFile("audio_cache.dat");
        audioCacheService.requestMerge("Podcast39753_cache.dat");
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            updateCacheStatus(audioItem.fileName);

            // True when the player is already on this exact track, in which case refreshPlayerUi
            // shows the live position instead.
            boolean servicePlaylistMatchesWithCurrentPlaylist = false;
            if (audioService != null) {
              if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  audioService.currentTrackIndex == trackIndex) {
                servicePlaylistMatchesWithCurrentPlaylist = true;
              }
            }

            // Only when the player is elsewhere does the seek bar get the position saved in the
            // cache, so a live position is never overwritten by an older saved one.
            if (!servicePlaylistMatchesWithCurrentPlaylist) {
              restoreCachedProgress(audioItem.fileName);
            }
          }
          // Download, cancel and delete visibility all need the cache service, so they can only be
          // settled now.
          updateMenuItems();
        }
      }
    }

    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      audioCacheService = null;
    }
  };

  /**
   * -1 means no swatch was found; then the backgrounds keep their layout colour, but the text
   * colour is still applied.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarTextColor) {
    if (toolbarSwatch != -1) {
      this.toolbarSwatch = toolbarSwatch;
      LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlsLayout != null) {
        musicControlsLayout.setBackgroundColor(this.toolbarSwatch);
      }
      LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
      if (episodeHeaderLayout != null) {
        episodeHeaderLayout.setBackgroundColor(this.toolbarSwatch);
      }
    }
    setToolbarTextColor(toolbarTextColor);
  }

  /**
   * Applies one tint to the play and pause icons and the header texts. Given -1, it reads the
   * primary colour of the toolbar_theme attribute; if that attribute resolves to 0, toolbarTint
   * keeps its previous value. onCreate calls it with -1, so the theme colour is used until
   * onToolbarSwatchReady supplies another.
   */
  private void setToolbarTextColor(int color) {
    if (color == -1) {
      int toolbarThemeAttrId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeAttrId != 0) {
        color = ThemeAttrs.getPrimaryColor(ThemeAttrs.obtainAttributes(this, toolbarThemeAttrId));
        toolbarTint = color;
      }
    } else {
      toolbarTint = color;
    }
    ImageView playHeader = (ImageView) findViewById(R.id.play);
    if (playHeader != null) {
      playHeader.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseHeader = (ImageView) findViewById(R.id.pause);
    if (pauseHeader != null) {
      pauseHeader.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
    TextView timeCurrentHeader = (TextView) findViewById(R.id.time_current);
    if (timeCurrentHeader != null) {
      timeCurrentHeader.setTextColor(toolbarTint);
    }
    TextView statusHeader = (TextView) findViewById(R.id.status_text);
    if (statusHeader != null) {
      statusHeader.setTextColor(toolbarTint);
    }
    TextView timeTotalHeader = (TextView) findViewById(R.id.time_total);
    if (timeTotalHeader != null) {
      timeTotalHeader.setTextColor(toolbarTint);
    }
    TextView titleText = (TextView) findViewById(R.id.track_text);
    if (titleText != null) {
      titleText.setTextColor(toolbarTint);
    }
    TextView dateText = (TextView) findViewById(R.id.date_text);
    if (dateText != null) {
      dateText.setTextColor(toolbarTint);
    }
  }

  // Start and bind to the player service
  private void startPlayerService(Intent startIntent) {
    // startService comes first so the player keeps running after onStop unbinds; binding alone
    // would let it stop when the screen goes away.
    startService(startIntent);
    if (!serviceBound) {
      serviceBindRequested = true;
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    } else {
      refreshPlayerUi();
    }
  }

  /**
   * The context menu is built on each long press; checking the id first keeps an entry from
   * appearing twice when it is already in the menu.
   */
  private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResourceId) {
    MenuItem menuItem;
    menuItem = menu.findItem(itemId);
    if (menuItem == null) {
      menu.add(0, itemId, 0, titleResourceId);
    }
  }

  /**
   * STOPPED and READY clear the status line, and every other state shows its display text; the
   * text view is looked up again after onStop nulls it.
   */
  private void showCacheStatus(CacheState status) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      if (status == CacheState.STOPPED || status == CacheState.READY) {
        statusText.setText("");
      } else {
        statusText.setText(status.getDisplayText(this));
      }
    }
  }

  /**
   * Plays the shown track, choosing a route by item kind. It needs a valid trackIndex, and the
   * service gets this playlist first so the PLAY intent's index refers to it. Local files and
   * assets play directly; remote downloadable items that are not live play from the cache when
   * downloaded, stream in STREAM mode, and otherwise are queued for download. Remote items that
   * are live streams or not downloadable start nothing here.
   */
  private void startPlayback(PlayMode playMode) {
    if (playlist != null) {
      if (playlist.isValidIndex(trackIndex)) {

        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          // Lets the player pick the cached copy of a track when one exists.
          audioService.setUseCache(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        PlayMode selectedPlayType = playMode;
        if (audioItem != null) {
          if (!audioItem.isLocal() && !audioItem.isAsset()) {
            if (!audioItem.isLiveStream() && audioItem.isDownloadable()) {
              if (audioCacheService != null) {
                if (audioCacheService.isDownloaded(audioItem.fileName)) {
                  Intent cacheIntent = new Intent("com.mivorio.dev455392.app1067059.audio.action.PLAY", null,
                      getApplicationContext(), AudioService.class);
                  cacheIntent.putExtra("com.mivorio.dev455392.app1067059.extra.TRACK_INDEX", trackIndex);
                  cacheIntent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 2);
                  // The seek bar position is sent as the start position and also stored in the
                  // cache, so the same point is used if playback is started again later. For
                  // example, a bar at 95000 sends SEEK_TO 95000.
                  int progress = getSeekPosition();
                  cacheIntent.putExtra("com.mivorio.dev455392.app1067059.extra.SEEK_TO", progress);
                  audioCacheService.setProgress(audioItem.fileName, progress);
                  // The status reads PLAYING unless the player is already streaming this same
                  // file, in which case it keeps showing STREAMING.
                  CacheState cacheState = CacheState.PLAYING;
                  if (audioService != null) {
                    boolean saveCurrentTrack = isCurrentFile(audioService.getCurrentItem().fileName);
                    if (saveCurrentTrack) {
                      if (audioService.isStreaming()) {
                        cacheState = CacheState.STREAMING;
                      }
                    }
                  }
                  showCacheStatus(cacheState);
                  startPlayerService(cacheIntent);

                } else if (selectedPlayType == PlayMode.STREAM) {
                  Intent cacheIntent = new Intent("com.mivorio.dev455392.app1067059.audio.action.PLAY", null,
                      getApplicationContext(), AudioService.class);
                  cacheIntent.putExtra("com.mivorio.dev455392.app1067059.extra.TRACK_INDEX", trackIndex);
                  cacheIntent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 2);
                  int progress = getSeekPosition();
                  cacheIntent.putExtra("com.mivorio.dev455392.app1067059.extra.SEEK_TO", progress);
                  audioCacheService.setProgress(audioItem.fileName, progress);
                  // Mirror of the cached case: STREAMING unless the player is already playing this
                  // file from the cache.
                  CacheState cacheState = CacheState.STREAMING;
                  if (audioService != null) {
                    boolean currentTrack = isCurrentFile(audioService.getCurrentItem().fileName);
                    if (currentTrack) {
                      if (audioService.isPlayingFromCache()) {
                        cacheState = CacheState.PLAYING;
                      }
                    }
                  }
                  showCacheStatus(cacheState);
                  startPlayerService(cacheIntent);

                } else {
                  // Download mode: canDownload rejects files that are queued, downloading,
                  // downloaded or playing, so a second tap does not queue the file again.
                  if (canDownload(audioItem.fileName)) {
                    String fileName = audioItem.fileName;
                    if (fileName != null && fileName.length() > 0) {
                      // Storage is checked before anything is queued, so the user gets a specific
                      // message instead of a failed download.
                      if (CacheSettings.isStorageAvailable()) {
                        int progress = getSeekPosition();
                        audioCacheService.setProgress(audioItem.fileName, progress);
                        // requestDownload reports false when the download could not be queued, and
                        // the user is told with a toast.
                        boolean started = audioCacheService.requestDownload(fileName, true);
                        if (!started) {
                          Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                      } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                      }
                    }
                  }
                }
              } else {
                // A remote downloadable item cannot be handled without the cache service, so the
                // user is told instead.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
              }
            }
          } else {
            // Local and asset items need no cache, so they play straight away; the start position
            // is still saved when the cache service is bound.
            Intent cacheIntent = new Intent("com.mivorio.dev455392.app1067059.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            cacheIntent.putExtra("com.mivorio.dev455392.app1067059.extra.TRACK_INDEX", trackIndex);
            cacheIntent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 2);
            int progress = getSeekPosition();
            cacheIntent.putExtra("com.mivorio.dev455392.app1067059.extra.SEEK_TO", progress);
            if (audioCacheService != null) {
              audioCacheService.setProgress(audioItem.fileName, progress);
            }
            CacheState cacheState = CacheState.PLAYING;
            showCacheStatus(cacheState);
            startPlayerService(cacheIntent);
          }
        }
      }
    }
  }

  /**
   * Exactly one of play and pause is visible, and a tap on the buttons area does the opposite of
   * the current state: pause while playing, play otherwise.
   */
  private void updatePlaybackButtons(boolean playing) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }

    if (buttonsView != null) {
      buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
    }

    if (playButton != null) {
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * False without a bound cache service, or while the file is queued, downloading, downloaded or
   * playing; every other state, NONE included, allows a download.
   */
  private boolean canDownload(String fileName) {
    if (audioCacheService == null) {
      return false;
    }

    CacheState status = audioCacheService.getState(fileName);
    if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING || status == CacheState.DOWNLOADED || status == CacheState.PLAYING) {
      return false;
    }

    return true;
  }

  /**
   * Central refresh for one episode: sets trackIndex, fills the header, position text, date and
   * description, then brings cache status, seek bar, menu items and player state up to date. If
   * the playlist is null or has no item at the index, nothing changes, and trackIndex keeps its
   * old value.
   */
  private void showTrack(int index) {
    String title;
    String description;
    Date date;
    String dateText = "";
    AudioItem audioItem;

    if (playlist != null) {
      audioItem = playlist.getItem(index);
      if (audioItem != null) {
        this.trackIndex = index;
        title = audioItem.title;
        description = audioItem.description;
        // Parsed dates are shown relative to now at minute resolution with abbreviated units; a
        // date that does not parse is shown as the raw string.
        if (audioItem.date != null && audioItem.date.length() > 0) {
          date = DateParser.parse(audioItem.date);
          Date now = new Date();
          if (date != null) {
            dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          } else {
            dateText = audioItem.date;
          }
        }
        String artist = "";

        TextView header = (TextView) findViewById(R.id.title_text);
        if (header != null) {
          header.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        // Position shown one-based: index 0 in a 12-item playlist gives the x_of_y string with 1
        // and 12.
        if (trackIndex != -1 && playlist != null) {
          String trackTextString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
          if (trackText != null) {
            trackText.setText(trackTextString);
            trackText.setVisibility(View.VISIBLE);
          }

        } else {
          if (trackText != null) {
            trackText.setVisibility(View.GONE);
          }
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        // An empty date string hides the date row instead of leaving a blank line.
        if (dateText != null && dateText.length() > 0) {
          if (dateTextView != null) {
            dateTextView.setText(dateText);
            dateTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (dateTextView != null) {
            dateTextView.setVisibility(View.GONE);
          }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
          // A null description shows the no_description text; an empty one is shown as is.
          if (description == null) {
            descriptionText.setText(getString(R.string.no_description));
          } else {
            descriptionText.setText(description);
          }
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(artist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        String fileName = audioItem.fileName;
        updateCacheStatus(fileName);

        // The progress bar stays only while this file is downloading; FileDownloaderReceiver shows
        // and updates it.
        CacheState status = getCacheStatus(fileName);
        if (status != CacheState.DOWNLOADING) {
          hideDownloadProgress();
        }

        // The saved position is shown first; syncWithPlayer and refreshPlayerUi then replace it
        // when the player is on this track.
        restoreCachedProgress(fileName);

        // The duration is multiplied by 1000 so the seek bar shares a unit with player positions;
        // a duration of 1800 gives a maximum of 1,800,000. A zero or negative duration leaves the
        // total and the maximum unchanged.
        if (audioItem.duration > 0) {
          String durationText = TimeFormatter.formatDuration(audioItem.duration);
          setTotalTimeText(durationText);
          if (getSeekBar() != null) {
            seekBar.setMax(audioItem.duration * 1000);
          }
        }

        // Showing another index can make the goto-current item needed or unneeded.
        updateGotoItemVisibility();

        updateMenuItems();

        syncWithPlayer();

        String screenName = getActivityTitleForAnalytics();

        String activityName = ActivityUtils.getActivityName(this, activityId);

        String label = "Podcast (" + activityName + ")";
      }
    }
  }

  /**
   * Looks the seek bar up only when the cached reference is null, for example after onStop.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /** Returns true if the player service holds this playlist. */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * True only for DOWNLOADING; a queued file returns false here.
   */
  private boolean isDownloading(String fileName) {
    if (audioCacheService == null) {
      return false;
    }

    return audioCacheService.getState(fileName) == CacheState.DOWNLOADING;
  }

  /**
   * Compares with the playlist's own current index, not the service's, so it can be true when no
   * player is bound.
   */
  private boolean isCurrentTrack() {
    return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }

  /**
   * Used for cancel entries, which apply to both waiting and active downloads.
   */
  private boolean isQueuedOrDownloading(String fileName) {
    if (audioCacheService == null) {
      return false;
    }

    CacheState status = audioCacheService.getState(fileName);
    return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
  }

  /**
   * True only when the service holds this playlist and its current index is the shown track;
   * pause, stop and the play state in the context menu depend on it.
   */
  private boolean isPlayingCurrentTrack() {
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist()) &&
        audioService.currentTrackIndex == trackIndex;
  }

  /**
   * Null or empty names never match, so broadcasts without a file name do not touch this screen.
   */
  private boolean isCurrentFile(String fileName) {
    return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName());
  }

  /**
   * NONE stands in for an unbound cache service, and resolveCacheStatus then falls back to its
   * default.
   */
  private CacheState getCacheStatus(String fileName) {
    if (audioCacheService == null) {
      return CacheState.NONE;
    }

    return audioCacheService.getState(fileName);
  }

  /**
   * Pauses only when the player is on this exact track, so pausing here cannot pause another
   * episode; the cache state is set to PAUSED before the PAUSE action is sent.
   */
  private void pausePlayback() {
    if (audioService != null && playlist != null) {
      boolean servicePlaylistMatchesWithCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
      if (servicePlaylistMatchesWithCurrentPlaylist) {
        if (audioCacheService != null) {
          audioCacheService.setState(getCurrentFileName(), CacheState.PAUSED);
        }
        Intent pauseIntent = new Intent("com.mivorio.dev455392.app1067059.audio.action.PAUSE", null,
            getApplicationContext(), AudioService.class);
        startService(pauseIntent);
      }
    }
  }

  /**
   * 0 when the seek bar cannot be found, so playback then starts from the beginning.
   */
  private int getSeekPosition() {
    return getSeekBar() != null ? seekBar.getProgress() : 0;
  }

  /**
   * Handles cache service broadcasts; apart from LOADED, each one acts only when its file name
   * equals the shown track's file.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // LOADED names a cache file, not a track, so the menu is refreshed only for the two files
      // selected and merged on connection.
      if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FILENAME");
        if (fileName != null) {
          if (fileName.equals("audio_cache.dat") ||
              fileName.equals("Podcast39753_cache.dat")) {
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        // The FROM_URI extra carries the item file name, which is compared with
        // getCurrentFileName.
        String fileName = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
        if (fileName != null && fileName.length() > 0 &&
            fileName.equals(getCurrentFileName())) {
          updateMenuItems();
        }
      } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "com.mivorio.dev455392.app1067059.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
        if (fileName != null && fileName.length() > 0 &&
            fileName.equals(getCurrentFileName())) {
          hideDownloadProgress();
          updateMenuItems();

          showCacheStatus(CacheState.DOWNLOADED);

          // Store the downloaded state, with the player position when one is known
          if (audioCacheService != null && playlist != null) {
            // -1 stands for no bound player; then only the state is stored, which leaves the saved
            // position as it was.
            int position = audioService != null ? audioService.getPosition() : -1;
            if (position != -1) {
              audioCacheService.setProgressAndState(fileName, position, CacheState.DOWNLOADED);
            } else {
              audioCacheService.setState(fileName, CacheState.DOWNLOADED);
            }
          }
        }
      } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DELETED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
        if (fileName != null && fileName.length() > 0 &&
            fileName.equals(getCurrentFileName())) {
          // The deleted message stays for 4500 ms, after which the status is rebuilt from the
          // player's state or, failing that, from the cache.
          showStatusMessage(context.getString(R.string.status_deleted));
          // Restore status
          if (handler != null) {
            handler.postDelayed(new Runnable() {
              public void run() {
                // The service is read again when the runnable runs, because it may have been
                // unbound during the delay.
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    showCacheStatus(CacheState.PLAYING);
                  } else if (audioService.isPaused()) {
                    showCacheStatus(CacheState.PAUSED);
                  } else {
                    if (audioCacheService != null) {
                      CacheState status = audioCacheService.getState(getCurrentFileName());
                      showCacheStatus(status);
                    }
                  }
                } else {
                  if (audioCacheService != null) {
                    CacheState status = audioCacheService.getState(getCurrentFileName());
                    showCacheStatus(status);
                  }
                }
                updateMenuItems();
              }
            }, 4500);
          }
          // Built on Podcast39753_Episode.this so the toast uses the activity, not the receiver's
          // context.
          Toast.makeText(Podcast39753_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
        if (fileName != null && fileName.length() > 0 &&
            fileName.equals(getCurrentFileName())) {
          showCacheStatus(CacheState.CANCELLED);
          updateMenuItems();
        }
      } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
        if (fileName != null && fileName.length() > 0 &&
            fileName.equals(getCurrentFileName())) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            showStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            showCacheStatus(CacheState.ERROR);
          }
          updateMenuItems();
        }
      } else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // STATUS_CHANGE uses the FILE extra instead of FROM_URI for the file name.
        String fileName = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FILE");
        if (fileName != null && fileName.length() > 0 &&
            fileName.equals(getCurrentFileName())) {
          String statusString = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.STATUS");
          if (statusString != null) {
            // STATUS must be the name of a CacheState constant, or valueOf throws
            // IllegalArgumentException.
            CacheState status = CacheState.valueOf(statusString);
            showCacheStatus(status);
            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Only a positive saved position is applied; 0 leaves the seek bar and time text as they are.
   */
  private void restoreCachedProgress(String fileName) {
    if (audioCacheService != null) {
      int progress = audioCacheService.getProgress(fileName);
      if (progress > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(progress);
          setCurrentTimeText(TimeFormatter.formatPosition(progress));
        }
      }
    }
  }

  /**
   * Returns "" when there is no playlist or item, and isCurrentFile never matches "", so
   * broadcasts are ignored until a track is shown.
   */
  private String getCurrentFileName() {
    String result = "";
    AudioItem item;

    if (playlist != null) {
      item = playlist.getItem(trackIndex);
      if (item != null) {
        result = item.fileName;
      }
    }
    return result;
  }

  /**
   * Nothing is shown until the cache service is bound, because the state lives there.
   */
  private void updateCacheStatus(String fileName) {
    if (audioCacheService != null) {
      CacheState status = audioCacheService.getState(fileName);
      showCacheStatus(status);
    }
  }

  /**
   * Brings the download, cancel and delete items into line with the cache state and invalidates
   * the menu once, only when some visibility really changed; without a cache service or playlist
   * all three are hidden.
   */
  private void updateMenuItems() {
    boolean invalidate = false;
    if (audioCacheService != null && playlist != null) {
      String fileName = getCurrentFileName();
      AudioItem item = playlist.getItem(trackIndex);
      // True for a downloadable item not yet in the cache; download and cancel are shown only
      // then.
      boolean downloadFile = item != null &&
          item.isDownloadable() &&
          !audioCacheService.isDownloaded(fileName);

      if (downloadItem != null) {
        boolean visible = downloadItem.isVisible();
        // Download is offered only when the file is missing and not already queued, downloading or
        // playing.
        boolean visibleFlag = downloadFile && canDownload(fileName);

        if (visible != visibleFlag) {
          downloadItem.setVisible(visibleFlag);
          invalidate = true;
        }
      }

      if (cancelDownloadItem != null) {
        boolean visible = cancelDownloadItem.isVisible();
        // Cancel appears while the file is actively downloading.
        boolean visibleFlag = downloadFile && isDownloading(fileName);
        if (visible != visibleFlag) {
          cancelDownloadItem.setVisible(visibleFlag);
          invalidate = true;
        }
      }

      if (deleteItem != null) {
        boolean visible = deleteItem.isVisible();
        // Delete is offered once the file of a downloadable item is in the cache.
        boolean visibleFlag = item != null && item.isDownloadable() &&
            audioCacheService.isDownloaded(getCurrentFileName());
        if (visible != visibleFlag) {
          deleteItem.setVisible(visibleFlag);
          invalidate = true;
        }
      }
    } else {
      if (downloadItem != null) {
        if (downloadItem.isVisible()) {
          downloadItem.setVisible(false);
          invalidate = true;
        }
      }

      if (cancelDownloadItem != null) {
        if (cancelDownloadItem.isVisible()) {
          cancelDownloadItem.setVisible(false);
          invalidate = true;
        }
      }

      if (deleteItem != null) {
        if (deleteItem.isVisible()) {
          deleteItem.setVisible(false);
          invalidate = true;
        }
      }
    }
    if (invalidate) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Shows free text, such as byte progress or an error, in the same line that showCacheStatus
   * uses, so the next status change replaces it.
   */
  private void showStatusMessage(String text) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(text);
    }
  }

  /**
   * Shows goto-current when the player holds this playlist and its current index is not the track
   * on screen; the menu is invalidated only on a real change.
   */
  private void updateGotoItemVisibility() {
    if (gotoCurrentItem != null) {
      boolean visible = gotoCurrentItem.isVisible();
      boolean playlistPlaying = audioService != null &&
          trackIndex != -1 &&
          isPlaylistPlaying() &&
          !isCurrentTrack();
      boolean visibleFlag = playlistPlaying;
      if (visible != visibleFlag) {
        gotoCurrentItem.setVisible(visibleFlag);
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (timeCurrent == null) {
      timeCurrent = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrent != null) {
      timeCurrent.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (timeTotal == null) {
      timeTotal = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotal != null) {
      timeTotal.setText(text);
    }
  }

  /**
   * Used when the player stops, or when it plays a different playlist, so a stale position is not
   * left on screen.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Applies the service's current state as if a STATE_CHANGED broadcast had arrived, so the screen
   * is right after showTrack even without a new broadcast.
   */
  private void syncWithPlayer() {
    if (audioService != null) {
      updatePlaybackButtons(audioService.isPlaying());
      AudioService.PlaybackState playerState = audioService.getPlaybackState();
      // Playing: live position, blinking time, and the cache state when known, else PLAYING.
      if (playerState == AudioService.PlaybackState.Playing) {
        refreshPlayerUi();
        startBlink();

        String fileName = getCurrentFileName();
        CacheState status = resolveCacheStatus(fileName, CacheState.PLAYING);
        showCacheStatus(status);

      } else if (playerState == AudioService.PlaybackState.Paused) {
        stopBlink();

        showCacheStatus(CacheState.PAUSED);

      } else if (playerState == AudioService.PlaybackState.Stopped) {
        resetSeekBar();
        startBlink();

        String fileName = getCurrentFileName();
        CacheState status = resolveCacheStatus(fileName, CacheState.STOPPED);
        showCacheStatus(status);

      } else if (playerState == AudioService.PlaybackState.Preparing) {
        startBlink();
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            // The buffering text is shown only when the file will be fetched over the network,
            // that is when it is downloadable and not cached or the cache is unbound.
            if (item.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(item.fileName))) {
              showStatusMessage(getString(R.string.buffering));
            }
          }
        }
      }
    }
  }

  /**
   * Gives the cache state but replaces NONE with the default: NONE with default PLAYING gives
   * PLAYING, while DOWNLOADED stays DOWNLOADED.
   */
  private CacheState resolveCacheStatus(String fileName, CacheState defaultValue) {
    CacheState status = CacheState.NONE;
    if (audioCacheService != null) {
      status = audioCacheService.getState(fileName);
    }
    if (status == CacheState.NONE) {
      status = defaultValue;
    }
    return status;
  }

  /**
   * Fills the seek bar and time texts, using the player's live values when it is prepared on this
   * exact track and the cache's saved position otherwise. It also installs the seek listener and
   * sets the buttons, and it starts the once-a-second progressUpdater while playing.
   */
  private void refreshPlayerUi() {
    // Update UI using information from AudioService
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null) {
        boolean servicePlaylistMatchesWithThisPlaylist = false;
        boolean servicePlaylistMatchesWithCurrentPlaylist = false;

        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
          servicePlaylistMatchesWithThisPlaylist = true;
        }
        if (servicePlaylistMatchesWithThisPlaylist) {
          if (audioService.currentTrackIndex == trackIndex) {
            servicePlaylistMatchesWithCurrentPlaylist = true;
          }
        }

        if (audioService.isPrepared() && servicePlaylistMatchesWithCurrentPlaylist) {
          // In live mode the maximum comes from the player's duration, replacing the one showTrack
          // set.
          seekBar.setMax(audioService.getDuration());
          int pos = audioService.getPosition();
          if (pos > 0) {
            seekBar.setProgress(pos);
            String currentTimeText = TimeFormatter.formatPosition(pos);
            setCurrentTimeText(currentTimeText);
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          setTotalTimeText(duration > 0 ? TimeFormatter.formatPosition(duration) : "0:00");
          if (audioService.isPlaying()) {
            // Starts the one-second update loop; progressUpdater keeps posting itself while the
            // player is playing.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          AudioItem item = null;
          if (playlist != null) {
            item = playlist.getItem(trackIndex);
          }
          // Not on this track: the position saved in the cache is shown, or 0:00 without one.
          if (audioCacheService != null && item != null) {
            int progress = audioCacheService.getProgress(item.fileName);
            String progressString = "";
            if (progress > 0) {
              seekBar.setProgress(progress);
              progressString = TimeFormatter.formatPosition(progress);
            } else {
              seekBar.setProgress(0);
              progressString = "0:00";
            }
            setCurrentTimeText(progressString);
          } else {
            seekBar.setProgress(0);
          }
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          public void onStartTrackingTouch(SeekBar bar) {
          }

          public void onStopTrackingTouch(SeekBar bar) {
          }

          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags are handled; the seek is sent to the player only when it is on this
            // track, but the position is always saved in the cache, so a later play starts there
            // through getSeekPosition.
            if (fromUser && audioService != null) {
              boolean servicePlaylistMatchesWithCurrentPlaylist = false;
              if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (audioService.currentTrackIndex == trackIndex) {
                  servicePlaylistMatchesWithCurrentPlaylist = true;
                }
              }
              if (servicePlaylistMatchesWithCurrentPlaylist) {
                audioService.seekTo(progress);
              }
              String positionString = TimeFormatter.formatPosition(progress);
              setCurrentTimeText(positionString);
              if (audioCacheService != null) {
                audioCacheService.setProgress(getCurrentFileName(), progress);
              }
            }
          }
        });

        // The pause button appears only when the player is playing this exact track; playback of
        // another track shows play.
        boolean servicePlaying = false;
        if (audioService.isPlaying() && servicePlaylistMatchesWithCurrentPlaylist) {
          servicePlaying = true;
        }
        updatePlaybackButtons(servicePlaying);
      }
    }
  }

  /**
   * The time is made visible again, because the blinker may have stopped on its invisible phase.
   */
  private void stopBlink() {
    if (blinker != null) {
      blinker.stop();
    }
    if (timeCurrent != null) {
      timeCurrent.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The blinker starts only once the time view has been found, because each run toggles that view.
   */
  private void startBlink() {
    if (blinker != null) {
      if (timeCurrent != null) {
        blinker.start();
        timeCurrent.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Updates the seek bar and time from the player once a second. It posts itself again only while
   * playing, so it ends on pause or stop, and onStop ends it by nulling seekBar and audioService.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      String positionString;
      if (seekBar == null || audioService == null) {
        return;
      }

      if (audioService.isPlaying() || audioService.isPaused()) {
        boolean servicePlaylistMatchesWithCurrentPlaylist = false;
        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
          if (audioService.currentTrackIndex == trackIndex) {
            servicePlaylistMatchesWithCurrentPlaylist = true;
          }
        }
        // A position from another track or playlist is never shown on this seek bar.
        if (servicePlaylistMatchesWithCurrentPlaylist) {
          int pos = audioService.getPosition();
          if (pos > 0) {
            seekBar.setProgress(pos);
            positionString = TimeFormatter.formatPosition(pos);
            setCurrentTimeText(positionString);
          } else {
            seekBar.setProgress(0);
            positionString = "0:00";
            setCurrentTimeText(positionString);
          }
        }
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast39753_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  /**
   * Passes the "material" key to the shared navigation helper.
   */
  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activity class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  /**
   * Sets up the views and listeners that do not need services; the playlist, the services and the
   * receivers are handled in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Receivers are registered with the app-local manager, so only broadcasts sent through it
    // reach them.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast39753_activity_title);

    // An inflated id of View.NO_ID keeps the root id of the inflated controls layout rather
    // than giving it the stub's id.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // The stub may already have been inflated, in which case findViewById no longer returns it and
    // this step is skipped.
    if (stub != null) {
      stub.setLayoutResource(R.layout.episode_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Each control gets its click listener and a context menu, so a long press opens the menu
    // built in onCreateContextMenu.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    if (activityId == -1) {
      activityId = ActivityUtils.getActivityId(this, "com.mivorio.dev455392.app1067059.Podcast39753");
    }

    // The saved track index is restored here, and onStart shows it once the playlist is loaded.
    if (savedInstanceState != null) {
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }

    if (playlist != null) {
      if (trackIndex == -1) {
        Intent intent = getIntent();
        if (intent != null) {
          // TRACK_INDEX in the launch intent chooses the episode, -1 when absent.
          int index = intent.getIntExtra("TRACK_INDEX", -1);
          playlist = Podcast39753_PlaylistManager.getCurrentPlaylist();
          showTrack(index);
        }
      }
    }

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    // Loads the content ad into the content layout; onDelayedAdLoad repeats this for the same
    // layout.
    ActivityTracker.loadAd(this, adLayout, AdSettings.AdPlacement.CONTENT);

    // The hardware volume keys then adjust music volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 asks for the toolbar theme's primary colour until a swatch is supplied.
    setToolbarTextColor(-1);
  }

  /**
   * Reuses the screen for a new episode: takes the manager's current playlist when it has one, and
   * shows the index only when the intent carries one, keeping the current track otherwise.
   */
  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);
      Playlist currentPlaylist = Podcast39753_PlaylistManager.getCurrentPlaylist();
      if (currentPlaylist != null) {
        playlist = currentPlaylist;
      }
      int index = intent.getIntExtra("TRACK_INDEX", -1);
      if (index != -1) {
        showTrack(index);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back in onCreate, so rotation or recreation returns to the same episode.
    outState.putInt("Track", trackIndex);
  }

  @Override
  public void onPause() {
    super.onPause();

  }

  @Override
  public void onResume() {
    super.onResume();

  }

  @Override
  public void onDestroy() {
    super.onDestroy();

  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    ActivityTracker.loadAd(this, adLayout, AdSettings.AdPlacement.CONTENT);
  }
  
  /**
   * Order matters: the playlist and track are loaded before binding, so the connection callbacks
   * can compare playlists and look up the shown file; refreshPlayerUi runs last with whatever is
   * bound by then.
   */
  @Override
  public void onStart() {
    super.onStart();

    if (playlist == null) {
      playlist = Podcast39753_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      if (trackIndex != -1) {
        // A track already chosen, for example restored from saved state, wins over the launch
        // intent.
        showTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1) {
            showTrack(index);
          }
        }
      }
    }

    // Read on each start, so a preference change takes effect on return from the settings screen.
    playMode = PodcastPreferences.getDefaultPlayMode(this);

    // Bind to the player service
    if (!serviceBound && !serviceBindRequested) {
      // The player is only bound here, not started; startPlayerService starts it when the user
      // plays.
      serviceBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev455392.app1067059.audio.action.START", null,
          getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 2);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Start and bind to the audio cache service
    if (!cacheServiceBound && !cacheServiceStarted) {
      // The cache service is started as well as bound, so downloads continue after onStop unbinds.
      cacheServiceStarted = true;
      Intent intent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    } else if (cacheServiceBound) {
      if (audioCacheService != null) {
        audioCacheService.selectFile("audio_cache.dat");
        audioCacheService.requestMerge("Podcast39753_cache.dat");
      }
    }

    // Player broadcasts: state, now playing text, position, track change and error, all handled by
    // AudioServiceReceiver.
    if (audioServiceReceiver == null) {
      IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev455392.app1067059.broadcast.STATE_CHANGED");
      serviceFilter.addAction("com.mivorio.dev455392.app1067059.broadcast.NOW_PLAYING_TEXT_CHANGED");
      serviceFilter.addAction("com.mivorio.dev455392.app1067059.broadcast.POSITION_CHANGED");
      serviceFilter.addAction("com.mivorio.dev455392.app1067059.broadcast.TRACK_CHANGED");
      serviceFilter.addAction("com.mivorio.dev455392.app1067059.broadcast.ERROR");
      serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
      }
    }

    // Download progress, completion, cancel and error from the file downloader;
    // FileDownloaderReceiver handles all but DOWNLOADED.
    if (fileDownloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null) {
        localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
      }
    }

    // Cache broadcasts: download results, status changes, deletions, cache file loads and download
    // start.
    if (audioCacheServiceReceiver == null) {
      IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DOWNLOADED");
      receiverFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.STATUS_CHANGE");
      receiverFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ALREADY_IN_CACHE");
      receiverFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DELETED");
      receiverFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.CANCELLED");
      receiverFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ERROR");
      receiverFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.LOADED");
      receiverFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DOWNLOADING");

      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (audioCacheServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheServiceReceiver, receiverFilter);
      }
    }

    refreshPlayerUi();
  }

  /**
   * Saves the cache, unbinds both services, unregisters the three receivers and resets each flag,
   * so the next onStart binds and registers again from scratch.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Saving happens before unbinding, while audioCacheService is still set.
    AudioCacheService.requestSaveCache(this, audioCacheService);

    if (serviceBound || serviceBindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
      audioService = null;
    }
    if (cacheServiceBound || cacheServiceStarted) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheServiceStarted = false;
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
    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    // Nulling these forces a fresh lookup on the next start, and stops progressUpdater, which
    // returns when seekBar is null.
    statusText = null;
    seekBar = null;
  }

  /**
   * Keeps references to the items whose visibility changes later; the share item becomes an action
   * with its own icon, or is removed when sharing is off.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    gotoCurrentItem = menu.findItem(R.id.goto_current_track);

    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (shareEnabled) {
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

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Runs on each invalidate: goto-current is shown when the player holds this playlist and its
   * current index is set and differs from the shown track. The download items follow the cache
   * state, or are all hidden when downloading is off, the cache is unbound or there is no
   * playlist.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (gotoCurrentItem != null) {
      if (playlist != null && audioService != null) {
        boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        gotoCurrentItem.setVisible(playlistMatches && currentIndex != -1 && currentIndex != trackIndex);
      } else {
        gotoCurrentItem.setVisible(false);
      }
    }

    if (downloadEnabled && audioCacheService != null && playlist != null) {
      String fileName = getCurrentFileName();
      AudioItem item = playlist.getItem(trackIndex);
      boolean downloadFile = item != null &&
          item.isDownloadable() &&
          !audioCacheService.isDownloaded(fileName);
      if (downloadItem != null) {
        downloadItem.setVisible(downloadFile && canDownload(fileName));
      }
      if (cancelDownloadItem != null) {
        // Cancel here covers a queued file as well as one downloading.
        cancelDownloadItem.setVisible(downloadFile && isQueuedOrDownloading(fileName));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileName()));
      }
    } else {
      if (downloadItem != null) {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Builds the long-press menu from the current cache and player state; the numeric ids 11 to 19
   * are the ones onContextItemSelected handles.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);

    if (menu == null) {
      return;
    }
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (audioCacheService != null && playlist != null) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      // True for a downloadable item whose file is not yet cached; these items get download,
      // cancel and stream entries.
      boolean downloadable = audioItem != null && audioItem.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFileName());
      if (downloadable) {
        if (downloadEnabled) {
          if (canDownload(getCurrentFileName())) {
            // 11: download and play, 12: download
            addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
            addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
          }
        }
        if (isQueuedOrDownloading(getCurrentFileName())) {
          addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
        }

        String fileName = getCurrentFileName();
        CacheState status = getCacheStatus(fileName);
        // Stream is offered only in states not already streaming, downloading, downloaded, playing
        // or paused; NONE, QUEUED or CANCELLED, for example, allow it.
        boolean canStream = status != CacheState.STREAMING &&
            status != CacheState.DOWNLOADING &&
            status != CacheState.DOWNLOADED &&
            status != CacheState.PLAYING &&
            status != CacheState.PAUSED;
        if (canStream) {
          addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
        }

        if (isPlayingCurrentTrack()) {
          if (audioService.isPlaying()) {
            addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
          }
        }
        if (isPlayingCurrentTrack()) {
          if (audioService.isPlaying() || audioService.isPaused()) {
            addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
          }
        }
      } else {
        // With no player bound, isPlayingCurrentTrack is false, so Play is always offered in this
        // branch.
        if (audioService == null) {
          boolean playing = false;
          if (isPlayingCurrentTrack()) {
            if (audioService.isPlaying()) {
              playing = true;
            }
          }
          if (!playing) {
            addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
          }
        } else {
          boolean playing = false;
          if (isPlayingCurrentTrack()) {
            if (audioService.isPlaying()) {
              playing = true;
            }
          }
          if (!playing) {
            addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
          }
          if (isPlayingCurrentTrack()) {
            if (audioService.isPlaying()) {
              addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            }
          }
          if (isPlayingCurrentTrack()) {
            if (audioService.isPlaying() || audioService.isPaused()) {
              addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
          }
        }
      }

      // Rewind is offered only when the seek bar is past the start.
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
      }

      // Delete is offered for any cached file, whether or not the download entries were shown.
      if (audioCacheService.isDownloaded(getCurrentFileName())) {
        addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Carries out context entries 11 to 19; download and delete fall back to intents for the cache
   * service when it is not bound, while cancel does nothing until it is bound.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    switch (menuItem.getItemId()) {

      case 12: // download
        if (audioCacheService != null) {
          audioCacheService.requestDownload(getCurrentFileName(), false);
        } else {
          Intent downloadIntent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", getCurrentFileName());
          downloadIntent.putExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        return true;

      case 13: // cancel download
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFileName());
        }
        return true;

      case 19: // delete
        if (audioCacheService != null) {
          audioCacheService.deleteFile(getCurrentFileName());
        } else {
          Intent deleteIntent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", getCurrentFileName());
          startService(deleteIntent);
        }
        return true;

      case 11: { // download and play
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            // A fresh request code keeps this PendingIntent from being treated as the same one as
            // an earlier download-and-play request.
            int newRequestId = RequestCodes.next();
            PendingIntent pendingIntent = Podcast39753.createPlayPendingIntent(this,
                playlist, trackIndex, item.title, newRequestId);
            if (audioCacheService != null) {
              // Same request as the intent fallback below, which sends AUTOPLAY true and the
              // pending intent that starts playback when the download ends.
              audioCacheService.startDownload(getCurrentFileName(), false,
                  true, pendingIntent);
            } else {
              Intent downloadIntent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", getCurrentFileName());
              downloadIntent.putExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(downloadIntent);
            }
            getActivityTitleForAnalytics();
          }
        }
      }
      return true;

      case 14: { // stream
        startPlayback(PlayMode.STREAM);
        getActivityTitleForAnalytics();
      }
      return true;

      case 15: { // play
        startPlayback(playMode);
        getActivityTitleForAnalytics();
      }
      return true;

      case 16: { // pause
        // Pause acts only when the player is on the shown track.
        if (isPlayingCurrentTrack()) {
          pausePlayback();
        }
      }
      return true;

      case 17: { // stop
        // Stop needs only the player to hold this playlist, so it also stops another track of the
        // same playlist.
        if (isPlaylistPlaying()) {
          Intent stopIntent = new Intent("com.mivorio.dev455392.app1067059.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(stopIntent);
        }
      }
      return true;

      case 18: { // rewind
        // Rewinds the player and clears the saved position of the playlist's current item; the
        // seek bar is reset only when that item is the shown track.
        if (isPlaylistPlaying()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              audioCacheService.setProgress(currentItem.fileName, 0);
            }
          }
          if (getSeekBar() != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Handles the options menu; download, cancel, delete, stop and rewind mirror the context menu
   * entries with the same guards.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    Intent intent;

    switch (menuItem.getItemId()) {
      case R.id.download:
        if (audioCacheService != null) {
          audioCacheService.requestDownload(getCurrentFileName(), false);
        } else {
          Intent downloadIntent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", getCurrentFileName());
          downloadIntent.putExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        return true;

      case R.id.cancel_download:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFileName());
        }
        return true;

      case R.id.delete:
        if (audioCacheService != null) {
          audioCacheService.deleteFile(getCurrentFileName());
        } else {
          Intent deleteIntent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", getCurrentFileName());
          startService(deleteIntent);
        }
        return true;

      // Builds share text from the item: title, then any of artist, album and date in brackets,
      // separated by commas, then the file name. For example, artist A, album B and a parsed date
      // give "Title (A, B, date) file"; only an album gives "Title (B) file"; no metadata gives
      // "Title file".
      case R.id.share:
        String shareText = "";
        String artist;
        String album;
        String title = getTitle().toString();

        if (playlist != null) {
          boolean haveArtist = false;
          boolean haveAlbum = false;
          boolean haveDate = false;

          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            title = item.title;
            artist = item.artist;
            album = item.album;

            Date date = null;
            String dateString = item.date;

            haveArtist = artist != null && artist.length() > 0;
            haveAlbum = album != null && album.length() > 0;
            haveDate = dateString != null && dateString.length() > 0;

            if (haveArtist || haveAlbum || haveDate) {
              title += " (";
              if (haveArtist) {
                title += artist;
                if (haveAlbum) {
                  title += ", " + album;
                }
                if (haveDate) {
                  // A date that does not parse is left out, not shown raw.
                  date = DateParser.parse(dateString);
                  if (date != null) {
                    title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (haveAlbum) {
                title += album;
                if (haveDate) {
                  date = DateParser.parse(dateString);
                  if (date != null) {
                    title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (haveDate) {
                date = DateParser.parse(dateString);
                if (date != null) {
                  title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              title += ")";
            }

            title += " ";
            title += item.fileName;
            shareText = title;
          }
          title = shareText;
        }

        // Plain text is sent through the system chooser for ACTION_SEND, wrapped in the
        // listening_to string.
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
        startActivity(intent);
        return true;

      case R.id.goto_current_track:
        int messageId;

        // Jumps to the playlist's current track; -1 or no playlist shows a toast instead.
        if (playlist != null) {
          int currentTrack = playlist.getCurrentIndex();
          if (currentTrack != -1) {
            showTrack(currentTrack);
            return true;
          }
          messageId = R.string.no_current_track;
        } else {
          messageId = R.string.error_no_playlist;
        }
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        return true;

      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        return true;

      case R.id.stop:
        if (isPlaylistPlaying()) {
          intent = new Intent("com.mivorio.dev455392.app1067059.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;

      case R.id.rewind:
        if (isPlaylistPlaying()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              audioCacheService.setProgress(currentItem.fileName, 0);
            }
          }

          if (getSeekBar() != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        return true;

      default:
        return super.onOptionsItemSelected(menuItem);
    }
  }

  /**
   * Looks the progress bar up once and hides it; used when a download ends, fails or is cancelled,
   * and by showTrack.
   */
  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Handles player broadcasts; state changes apply only when they concern the track on screen, and
   * other playlists reset the controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev455392.app1067059.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 0);

        AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev455392.app1067059.extra.CURRENT_ITEM");

        // The state is for this screen only when it comes from player type 2 and the playlist's
        // current index and item are the ones shown; otherwise the else branch treats it as
        // another playlist.
        if (playerType == 2 &&
            playlist != null &&
            currentItem != null &&
            playlist.getCurrentIndex() == trackIndex &&
            currentItem.isSameAs(playlist.getCurrentItem())) {
          // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
          // IllegalArgumentException otherwise.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
          boolean showPauseButton = false;
          // The pause button shows only in the Playing state; Preparing still shows play.
          showPauseButton = state == AudioService.PlaybackState.Playing;
          updatePlaybackButtons(showPauseButton);

          if (state == AudioService.PlaybackState.Playing) {
            refreshPlayerUi();
            startBlink();

            String fileName = getCurrentFileName();
            CacheState status = resolveCacheStatus(fileName, CacheState.PLAYING);
            showCacheStatus(status);

          } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();
            showCacheStatus(CacheState.PAUSED);

          } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlink();

            String fileName = getCurrentFileName();
            CacheState status = resolveCacheStatus(fileName, CacheState.STOPPED);
            showCacheStatus(status);

          } else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();

            if (playlist != null) {
              AudioItem item = playlist.getItem(trackIndex);
              if (item != null) {
                if (item.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(item.fileName))) {
                  showStatusMessage(getString(R.string.buffering));
                }
              }
            }
          }

          // STATE is parsed again; goto-current is refreshed only when playback begins.
          state = AudioService.PlaybackState.valueOf(stateString);
          if (state == AudioService.PlaybackState.Playing) {
            updateGotoItemVisibility();
          }

        } else {
          // The player is playing a different playlist
          resetSeekBar();

          // Play button, zeroed position and blinking time tell the user this episode is not the
          // one playing.
          boolean showPauseButton = false;
          updatePlaybackButtons(showPauseButton);

          startBlink();
        }
      } else if ("com.mivorio.dev455392.app1067059.broadcast.POSITION_CHANGED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FILE");
        // Ignored unless the FILE extra names the shown track; the position is also saved so it is
        // restored next time.
        if (isCurrentFile(fileName)) {
          int position = intent.getIntExtra("com.mivorio.dev455392.app1067059.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(position);
            String positionString = TimeFormatter.formatPosition(position);
            setCurrentTimeText(positionString);
          }
          if (audioCacheService != null) {
            audioCacheService.setProgress(fileName, position);
          }
        }

      } else if ("com.mivorio.dev455392.app1067059.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

      } else if ("com.mivorio.dev455392.app1067059.broadcast.TRACK_CHANGED".equals(action)) {
        // Follows the player to its new track; -1 or an index with no item leaves the screen
        // unchanged, because showTrack needs an item.
        int currentTrackIndex = intent.getIntExtra("com.mivorio.dev455392.app1067059.extra.TRACK_INDEX", -1);
        if (currentTrackIndex != trackIndex) {
          showTrack(currentTrackIndex);
        }

      } else if ("com.mivorio.dev455392.app1067059.broadcast.ERROR".equals(action)) {
        // Shown only while bound, because the status then refers to this screen's player.
        if (audioService != null) {
          showCacheStatus(CacheState.ERROR);
        }
      }
    }
  }

  /**
   * Handles file downloader broadcasts for the shown file: byte progress, cancellation and errors.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
        if (fileName != null && fileName.length() > 0) {
          if (fileName.equals(getCurrentFileName())) {
            long progressBytes = intent.getLongExtra("com.mivorio.dev455392.app1067059.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.mivorio.dev455392.app1067059.extra.TOTAL_BYTES", 0);
            // With a known total, both the text and the bar show progress; the bar hides once
            // progress reaches the total.
            if (totalBytes > 0) {
              String message = TimeFormatter.formatBytesProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
              showStatusMessage(message);

              // ProgressBar takes int values, so both byte counts go through toKilobytes and share
              // one unit.
              int progressKb = TimeFormatter.toKilobytes(progressBytes);
              int totalKb = TimeFormatter.toKilobytes(totalBytes);
              if (downloadProgress == null) {
                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
              }
              if (downloadProgress != null) {
                downloadProgress.setMax(totalKb);
                downloadProgress.setProgress(progressKb);
                downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
              }

            } else {
              // An unknown total of 0 or less shows only the bytes received so far, without the
              // bar.
              String message = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
              showStatusMessage(message);
            }
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
        if (fileName != null && fileName.length() > 0) {
          if (fileName.equals(getCurrentFileName())) {
            showCacheStatus(CacheState.CANCELLED);
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
        if (fileName != null && fileName.length() > 0) {
          if (fileName.equals(getCurrentFileName())) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              showStatusMessage(context.getString(R.string.error_message, errorMessage));
            } else {
              showCacheStatus(CacheState.ERROR);
            }
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * The runnable toggles the current time between visible and invisible on each run; startBlink
   * and stopBlink control the scheduler, and stopBlink makes the text visible again.
   */
  private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {
    public void run() {
      if (timeCurrent != null) {
        timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
}
