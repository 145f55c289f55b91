/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, rewind or delete its audio. In onStart it binds to AudioService for playback and
 * AudioCacheService for download state and saved positions, registers three local broadcast
 * receivers, and in onStop it undoes all of this. Both bindings finish asynchronously, so
 * audioService, audioCacheService and playlist may each be null at any time, and every helper
 * checks them before use. Display updates flow through loadTrack, refreshProgress, syncWithService
 * and updateMenuItems, all keyed on trackIndex. The seek bar position is written back to the cache
 * service so each episode resumes where it was left.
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

/**
 * Most methods below override hooks of MivorioActivity (content view, toolbar swatch, analytics
 * titles, parent navigation); the rest are private helpers and the three receivers that drive the
 * episode screen.
 */
public class Podcast39751_Episode extends MivorioActivity {
	// Service binding
	private AudioService audioService;
	/**
	 * True only after onServiceConnected obtained a non-null service; cleared on disconnect and in
	 * onStop.
	 */
	private boolean audioServiceBound = false;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set whenever bindService is issued for the audio service. onStop tests this flag, not
	 * audioServiceBound, so a bind that has not yet connected is still released; onStart tests
	 * both so it never binds twice.
	 */
	private boolean audioServiceStarting;
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound = false;
	/**
	 * Cache-service counterpart of audioServiceStarting: set when the cache service is started and
	 * bound in onStart, and cleared in onStop after unbinding.
	 */
	private boolean audioCacheStarted;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Visibility the next blink tick applies to the current-time text; each tick flips it.
	 */
	private boolean statusBlinking;
	/**
	 * Background color taken from the toolbar swatch; only set when a swatch supplies a color
	 * other than -1.
	 */
	private int toolbarColor;

	// Display elements
	private SeekBar seekBar;
    /**
     * View fields are looked up lazily on first use. statusText and seekBar are nulled in onStop,
     * so they are found again after a restart.
     */
    private TextView timeCurrentText;
    private TextView timeTotalText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	// Menu items we might update
    private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * -1 means not yet resolved; onCreate looks it up once from the activity registry.
	 */
	int activityId = -1;
	/**
	 * Index of the episode shown, or -1 when none is selected. It is saved under "Track" in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;
	private boolean showShareItem = true;
	/**
	 * Once it matches the service's playlist, the service's own object is adopted, so current
	 * index and playback state are read from the same instance the service uses.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on every onStart and used by the play button and play menu
	 * item when the file is not cached.
	 */
	private PlayMode playerMode = PlayMode.STREAM; // Default to streaming
	/**
	 * Static, so it applies to every instance; it gates the download items in the context and
	 * options menus.
	 */
	private static boolean downloadsEnabled = true;

	// Support functions
    private static MivorioActivity.NavigationHelper parentNavHelper = new MivorioActivity.NavigationHelper();
	/**
	 * Used to delay restoring the status text after a file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Default tint for the controls until applyToolbarColor replaces it with a theme or swatch
	 * color.
	 */
	private int themeColor = 0xDFFFFFFF;
	
	/**
	 * Reconciles this screen's playlist with the one the service holds, then refreshes the display
	 * and menus.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioServiceBound = false;
			audioService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service) {
			// cast the IBinder and get the AudioService instance
			ServiceBinder binder = (ServiceBinder)service;
			// The binder only holds a reference to the service; if it yields null the connection
			// is ignored and audioServiceBound stays false.
			audioService = (AudioService)binder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			
			audioServiceBound = true;
			
			// Runs before the playlist reconciliation, so the first refresh uses whatever playlist
			// the activity already had.
			refreshProgress();
			if (playlist != null) {
				// First check if the service already has a playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is simply replaced by this one, tagged with
				// player type 2.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Nope, so set it from the activity
					audioService.setPlaylist(playlist);
					// Player type 2 is the value this screen writes on every PLAY intent and
					// checks in broadcasts and on reconnect.
					audioService.playerType = 2;
				} else {
					// If we have a playlist OK that's cool. However, 
					// it could be from any zone. Check that it's actually 
					// this zone
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Same playlist: switch to the service's instance so getCurrentIndex and
						// playbackState reflect live playback.
						playlist = servicePlaylist;
					} else if (!(servicePlaylist.playbackState == AudioService.PlaybackState.Preparing
							|| servicePlaylist.playbackState == AudioService.PlaybackState.Playing
							|| servicePlaylist.playbackState == AudioService.PlaybackState.Paused)) {
						// Nothing active in the service, so set our playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				
				// The goto-current-track item depends on the service state, so the options menu is
				// rebuilt now that the service is known.
				supportInvalidateOptionsMenu();

				// If we're paused on the item the service holds, update the blink display
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.currentState == AudioService.PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isSameAs(audioService.getCurrentItem())) {
							stopBlink();
						}
					}
				}
			} else if (audioService != null) {
				// See if the audio player has something playing in this zone
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					String className = Podcast39751_Episode.this.getClass().getName();
					// Matches either the exact class name recorded in the playlist or a name
					// containing its recorded suffix.
					if (className.equals(servicePlaylist.activityClassName)
							|| className.contains(servicePlaylist.activityClassSuffix)) {
						playlist = servicePlaylist;
						// Shows the episode the service is currently on.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
	};

	/**
	 * Points the cache service at its data files, then shows status, saved position and menu items
	 * for the selected episode.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioCacheBound = false;
			audioCacheService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service) {
			// cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			audioCacheBound = true;
			if (audioCacheService != null) {
				// Select the shared data file
				audioCacheService.selectFile("audio_cache.dat");
				// Explicitly request a merge of the data file for this app
				audioCacheService.requestMerge("Podcast39751_cache.dat");

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// Set the status text
						updateStatusFor(currentItem.fileName);
						// If the audio service isn't prepared for this item
						// then show the last set position for this item
						if (audioService == null 
								|| (!(playlist.isSamePlaylist(audioService.getPlaylist()) 
										&& audioService.currentTrackIndex == trackIndex))) {
							restoreProgress(currentItem.fileName);
						}
					}
					updateMenuItems();
				}
			}
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible. With statusBlinking
	 * false the first tick hides the text and sets the flag to true, so the next tick shows it
	 * again.
	 */
	private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
		
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(statusBlinking 
						? View.VISIBLE : View.INVISIBLE);
				statusBlinking = !statusBlinking;
			}
		}
	});

	/**
	 * Return the seek bar, looking it up as necessary.
	 *
	 * @return The {@link SeekBar}.
	 */
	private SeekBar getSeekBar() {
		// Lazily found; onStop nulls the field so the next call looks it up again.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * The cache service's state wins whenever it is not NONE; otherwise, or with no cache service,
	 * the caller's playback state is used. For example while playing, a DOWNLOADED file shows
	 * DOWNLOADED, an unknown one shows PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState nowPlayingState) {
		// Prefer the audio cache state, since that's the final arbiter
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getState(file);
		}
		if (cacheState == CacheItem.CacheState.NONE) {
			cacheState = nowPlayingState;
		}
		return cacheState;
	}

	/**
	 * A color of -1 means take the primary color of the theme's toolbar_theme; if the theme has
	 * none, the previous themeColor is kept. The chosen color then tints both play buttons and
	 * five text views. onCreate passes -1 and onToolbarSwatchReady passes the title color.
	 */
	private void applyToolbarColor(int themeColor) {
		if (themeColor == -1) {
			// see if the theme supplies a primary theme color
	        int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
	        if (toolbarThemeId != 0) {
	        	themeColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.obtainAttributes(this, toolbarThemeId));
	        	// Both the parameter and the field are updated; everything below reads the field.
	        	this.themeColor = themeColor;
	        }
		} else {
        	this.themeColor = themeColor;
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN replaces the icon's own colors with themeColor while keeping its shape.
			playButton.setColorFilter(this.themeColor, 
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.themeColor, 
					PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
	    	textView.setTextColor(this.themeColor);
		}

		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null) {
	    	textView.setTextColor(this.themeColor);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
	    	textView.setTextColor(this.themeColor);
		}

		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null) {
	    	textView.setTextColor(this.themeColor);
		}

		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null) {
	    	textView.setTextColor(this.themeColor);
		}
	}
	
	/**
	 * Polls the service once a second while this activity's track is playing, moving the seek bar
	 * and time text. The loop only reposts itself while the service is playing, so a pause or stop
	 * ends it; refreshProgress starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// onStop nulls seekBar, so a tick still queued after stopping finds it null and ends
			// the loop.
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean current = playlist != null 
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.currentTrackIndex == trackIndex;

					// Another track or playlist playing in the service leaves this screen's seek
					// bar where it is.
					if (current) {
						// Update the seek bar
						int progress = audioService.getPosition();
						// A position of zero or less is shown as 0:00 rather than formatted.
						if (progress > 0) {
							seekBar.setProgress(progress);
							// Update the time indicator
							setTimeCurrent(TimeFormatter.formatPosition(progress));
						} else {
		                    seekBar.setProgress(0);
		                    setTimeCurrent("0:00");
						}
					}
				}

				// Only reschedule if we're playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Start and bind to the service.
	 * 
	 * @param startAndBindIntent
	 */
	private void startAndBindService(Intent startAndBindIntent) {
		// Start the audio service first, in a separate step, so it keeps
		// playing after we exit
		startService(startAndBindIntent);
		// Now bind to it
		if (!audioServiceBound) {
			audioServiceStarting = true;
			bindService(startAndBindIntent, audioServiceConnection,
					BIND_AUTO_CREATE);
		} else {
			refreshProgress();
		}
	}

	/**
	 * Skips ids already present, so building the context menu never lists an entry twice. All
	 * items go in group 0 with order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, stringId);
		}
	}
	
	/**
	 * Update the status text.
	 *
	 * @param cacheState
	 *            The status to show
	 */
	private void updateStatusText(CacheItem.CacheState cacheState) {
		// STOPPED and READY clear the status line; every other state shows its display text.
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
	    	if (cacheState == CacheItem.CacheState.STOPPED
	    			|| cacheState == CacheItem.CacheState.READY) {
	    		statusText.setText("");
	    	} else {
		        statusText.setText(cacheState.getDisplayText(this));
	    	}
		}
	}

	/**
	 * The bar stays visible while progress is below max and disappears once it reaches max; for
	 * example 512 of 1024 is shown, 1024 of 1024 is hidden, and 0 of 0 is hidden too.
	 */
	private void updateDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Update the display for a playback state reported by the service.
	 *
	 * @param playbackState
	 *            The new state
	 */
	private void onPlaybackStateChanged(AudioService.PlaybackState playbackState) {
		// The pause button shows only for Playing. Playing and Stopped also rewrite the status
		// line through resolveCacheState and start blinking; Paused stops blinking and shows
		// PAUSED; Preparing and any other state return early and leave the status line untouched
		// unless buffering is shown.
		setPlayPauseVisibility(playbackState == AudioService.PlaybackState.Playing);
		CacheItem.CacheState cacheState;
		if (playbackState == AudioService.PlaybackState.Playing) {
			refreshProgress();
			startBlink();
			cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			stopBlink();
			cacheState = CacheItem.CacheState.PAUSED;
		} else if (playbackState == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startBlink();
			cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
		} else {
			if (playbackState == AudioService.PlaybackState.Preparing) {
				startBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					// Only show buffering if the file isn't in the cache
					if (item != null && item.isDownloadable()
							&& (audioCacheService == null || !audioCacheService.isDownloaded(item.fileName))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
			return;
		}
		updateStatusText(cacheState);
	}

	/**
	 * Store the cache state for a file, with the current playback position if known.
	 */
	private void saveCacheState(String url, CacheItem.CacheState cacheState) {
		// Needs a URL, the cache service and a playlist, otherwise nothing is stored. Without the
		// audio service the position is -1, so only the state is saved; with a position of, say,
		// 95000 both position and state are saved in one call.
		if (url != null && audioCacheService != null && playlist != null) {
			int position;
			if (audioService != null) {
				position = audioService.getPosition();
			} else {
				position = -1;
			}
			if (position != -1) {
				audioCacheService.setProgressAndState(url, position, cacheState);
				return;
			}
			audioCacheService.setState(url, cacheState);
		}
	}

	/**
	 * Play the selected track, streaming, playing from the cache or
	 * downloading first depending on the mode and cache state.
	 *
	 * @param mode
	 *            The play mode to use when the file isn't cached
	 */
	private void playCurrent(PlayMode mode) {
		// Sends the selected track to the service. Local and asset items always play directly.
		// Remote, non-live, downloadable items play from the cache if downloaded, otherwise stream
		// in STREAM mode, otherwise start a download that plays when ready. Remote items that are
		// live streams or not downloadable start nothing here.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Before the service is bound the PLAY intent alone carries the track index and player
			// type; the playlist is handed over later in onServiceConnected.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (!item.isLocal() && !item.isAsset()) {
					if (!item.isLiveStream() && item.isDownloadable()) {
						if (audioCacheService != null) {
							if (audioCacheService.isDownloaded(item.fileName)) {
								// Play from the cache
								Intent intent = new Intent("com.mivorio.dev455392.app1067059.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								// The seek position comes from the seek bar, which holds the
								// restored or last dragged progress, and is also stored as the
								// file's saved progress.
								intent.putExtra("com.mivorio.dev455392.app1067059.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev455392.app1067059.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.fileName, seekPosition);
								// A cached file is labelled STREAMING only while the service is
								// already streaming this same file; otherwise PLAYING.
								updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().fileName)
										&& audioService.isStreaming()
										? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								startAndBindService(intent);
								return;
							}
							if (mode == PlayMode.STREAM) {
								Intent intent = new Intent("com.mivorio.dev455392.app1067059.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev455392.app1067059.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev455392.app1067059.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.fileName, seekPosition);
								// The reverse of the cached case: labelled PLAYING only if the
								// service is already playing this file from the cache, otherwise
								// STREAMING.
								updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().fileName)
										&& audioService.isPlayingFromCache()
										? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
								startAndBindService(intent);
								return;
							}
							// Skipped when the file is already queued, downloading, downloaded or
							// playing, so no second download is requested.
							if (isDownloadable(item.fileName)) {
								// Download first and play when ready
								String url = item.fileName;
								if (url != null && url.length() > 0) {
									// Without available storage a toast is shown and no download
									// is requested.
									if (CacheSettings.isStorageAvailable()) {
										audioCacheService.setProgress(item.fileName, getSeekPosition());
										// Passes true here, where the plain Download actions pass
										// false; a false result shows an error toast.
										if (!audioCacheService.requestDownload(url, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
								return;
							}
						} else {
							// Downloadable remote items cannot be played without the cache
							// service, so the user is told instead.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Local or asset items skip every cache check; the saved progress is still
					// updated when the cache service is bound.
					Intent intent = new Intent("com.mivorio.dev455392.app1067059.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev455392.app1067059.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev455392.app1067059.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.fileName, seekPosition);
					}
					updateStatusText(CacheItem.CacheState.PLAYING);
					startAndBindService(intent);
				}
			}
		}
	}
	
    /**
     * show means playing: the pause button is shown and tapping the buttons container pauses;
     * otherwise the play button is shown and tapping the container plays.
     */
    private void setPlayPauseVisibility(boolean show) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
        	buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(show ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

	/**
	 * Helper to check if a file can still be downloaded.
	 * 
	 * @param uri
	 * @return
	 */
	private boolean isDownloadable(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = audioCacheService.getState(uri);
		return !(cacheState == CacheItem.CacheState.QUEUED
				|| cacheState == CacheItem.CacheState.DOWNLOADING
				|| cacheState == CacheItem.CacheState.DOWNLOADED
				|| cacheState == CacheItem.CacheState.PLAYING);
	}
	
	/**
	 * Does nothing when the playlist has no item at index, leaving trackIndex and the display
	 * unchanged. trackIndex is set before anything else because the later helpers find the file
	 * through getCurrentFile.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				
    			String title = item.title;
    			String description = item.description;
    			String date = "";
    			if (item.date != null && item.date.length() > 0) {
    				// A parseable date becomes a relative span against now with one-minute
    				// resolution and abbreviated units and month; an unparseable date is shown as
    				// stored.
    				Date parsedDate = DateParser.parse(item.date);
    				Date now = new Date();
    				if (parsedDate != null) {
        				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), 1000 * 60,
        						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    				} else {
    					date = item.date;
    				}
    			}
    			
				// OK we're ready
		        TextView textView = (TextView) findViewById(R.id.title_text);
		        if (textView != null) {
		            textView.setText(title);
		        }
				textView = (TextView) findViewById(R.id.track_text);
				// Set track text or hide if we don't have anything to show
				if (trackIndex != -1 && playlist != null) {
					// The label is one-based: index 0 in a five-item playlist is passed as 1 and
					// 5.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				} else if (textView != null) {
					textView.setVisibility(View.GONE);
				}
				textView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				} else if (textView != null) {
					textView.setVisibility(View.GONE);
				}
		        textView = (TextView) findViewById(R.id.description_text);
		        if (textView != null) {
			        // Only a null description falls back to the no_description string; an empty
			        // one is shown as is.
			        textView.setText(description != null 
			        		? description 
			        		: getString(R.string.no_description));
		        }

				// Update the artist
				TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				String artistString = "";
				if (artistString.length() > 0) {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artistString);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				// Status comes from the cache service; the download bar stays only while this file
				// is downloading.
				updateStatusFor(item.fileName);
				// Hide the download progress bar if it's not appropriate
				if (getCacheState(item.fileName) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				// Try reading the saved time for this file
				restoreProgress(item.fileName);
				// Set the maximum value and total time so we have an update
				// sent
				if (item.duration > 0) {
					// Update the time indicator
					setTimeTotal(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						// Duration is multiplied by 1000 for the seek bar; for example 1800
						// becomes 1800000. refreshProgress later replaces the maximum with the
						// service's duration when this track is prepared.
						seekBar.setMax(item.duration * 1000);
					}
				}
				updateGotoItem();
				updateMenuItems();
				syncWithService();
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityUtils.getActivityName(this, activityId)).append(")");
			}
		}
	}

	/**
	 * Helper to see if the current playlist is playing
	 *
	 * @return boolean
	 */
	private boolean isPlaylistActive() {
	    // True whenever the service holds this playlist, whatever track it is on.
	    return audioService != null && playlist != null &&
	            playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Only DOWNLOADING counts; a QUEUED file returns false here, unlike isQueuedOrDownloading.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		return audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
	}
	
	/**
	 * Helper for whether the currently selected track is loaded into the audio player.
	 *
	 * @return boolean
	 */
	private boolean isCurrentTrack() {
		// Compares against the playlist's own current index, which follows the service once the
		// playlist object is shared with it.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * 
	 * Helper to check if a file is queued or downloading.
	 * 
	 * @param uri
	 * @return
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = audioCacheService.getState(uri);
		return cacheState == CacheItem.CacheState.QUEUED
				|| cacheState == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Helper for whether the currently selected track is playing.
	 *
	 * @return boolean
	 */
	private boolean isCurrentPlaying() {
		// True when the service's current track is this one, whether it is playing, paused or
		// stopped.
		return audioService != null && playlist != null 
	            && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * 
	 * Helper to see if the file at the given uri is the current one chosen.
	 * 
	 * @param uri
	 * @return
	 */
	private boolean isCurrentFile(String uri) {
		// Null or empty URIs never match, so an empty current file cannot match a broadcast.
		if (uri != null && uri.length() > 0) {
			return uri.equals(getCurrentFile());
		}
		return false;
	}
	
	/**
	 * NONE when the cache service is not bound.
	 */
	private CacheItem.CacheState getCacheState(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getState(uri);
		}
		return CacheItem.CacheState.NONE;
	}
	
	/**
	 * Acts only when the selected track is the service's current one. The cache state is marked
	 * PAUSED before the PAUSE intent is delivered to the running service.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null 
                && playlist.isSamePlaylist(audioService.getPlaylist()) 
                && audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			Intent pauseIntent = new Intent("com.mivorio.dev455392.app1067059.audio.action.PAUSE", null, 
					getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	
	/**
	 * Zero when the seek bar cannot be found.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	
	private void setStatusText(String statusString) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
	        statusText.setText(statusString);
		}
	}
	
	/**
	 * Returns an empty string, not null, when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.fileName;
			}
		}
		return "";
	}
	
	/**
	 * Does nothing until the cache service is bound; the cache connection calls it again once
	 * bound.
	 */
	private void updateStatusFor(String uri) {
		if (audioCacheService != null) {
			updateStatusText(audioCacheService.getState(uri));
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only a positive saved position is applied; zero or a missing value leaves the seek bar and
	 * time text as they were.
	 */
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				// Update the time indicator to this point
				setTimeCurrent(TimeFormatter.formatPosition(progress));
			}
		}
	}

	/**
	 * Helper to update the enabled state of the menu item.
	 *
	 */
	private void updateGotoItem() {
	    // Visible when the service holds this playlist but the selected episode is not its current
	    // one. The menu is only invalidated when visibility actually changes.
	    if (gotoCurrentTrackItem != null) {
	        boolean wasVisible = gotoCurrentTrackItem.isVisible();
	        boolean isVisible = audioService != null && trackIndex != -1
	        		&& isPlaylistActive() && !isCurrentTrack();
	        if (wasVisible != isVisible) {
	            gotoCurrentTrackItem.setVisible(isVisible);
	            supportInvalidateOptionsMenu();
	        }
	    }
	}
	
	/**
	 * Set text for the total time to show.
	 *
	 * @param timeTotal
	 *            Text to show
	 */
	private void setTimeTotal(String timeTotal) {
		if (timeTotalText == null) {
			timeTotalText = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
	        timeTotalText.setText(timeTotal);
		}
	}

	/**
	 * Helper to update the visibility of the download related menu items.
	 *
	 */
	private void updateMenuItems() {
		// Recomputes the download, cancel and delete items and invalidates the menu once if any
		// changed. For a downloadable file not yet cached with state NONE, download is shown and
		// cancel and delete are hidden; once downloaded only delete is shown.
		boolean invalidateRequired = false;
		if (audioCacheService != null && playlist != null) {
			String url = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null ? item.isDownloadable() : false;
			// This local shadows the method name: it means the item is downloadable and not yet
			// cached, while isDownloadable(url) below checks the cache state.
			isDownloadable = isDownloadable && !audioCacheService.isDownloaded(url);
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean isVisible = isDownloadable && isDownloadable(url);// can download file?
				if (wasVisible != isVisible) {
					downloadItem.setVisible(isVisible);
					invalidateRequired = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				// Shown only in the DOWNLOADING state; onPrepareOptionsMenu shows it for QUEUED as
				// well.
				boolean isVisible = isDownloadable
						&& isDownloading(url);
				if (wasVisible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					invalidateRequired = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean isVisible = item != null && item.isDownloadable()
						&& audioCacheService.isDownloaded(getCurrentFile());
				if (wasVisible != isVisible) {
					deleteItem.setVisible(isVisible);
					invalidateRequired = true;
				}
			}
		} else {
			// No cache service or playlist available, so hide the items
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateRequired = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateRequired = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateRequired = true;
			}
		}
		if (invalidateRequired) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Set text for the current time.
	 *
	 * @param timeCurrent
	 *            Text to show
	 */
	private void setTimeCurrent(String timeCurrent) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
	        timeCurrentText.setText(timeCurrent);
		}
	}

	/**
	 * Synchronise our display with what the service is now doing
	 *
	 */
	private void syncWithService() {
		// Reads the state from the bound service instead of a broadcast and mirrors
		// onPlaybackStateChanged; states other than the four handled leave the status line as it
		// is.
		if (audioService != null) {
			setPlayPauseVisibility(audioService.isPlaying());
			// Update the state
			AudioService.PlaybackState newState = audioService.getPlaybackState();
			CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
			if (newState == AudioService.PlaybackState.Playing) {
				refreshProgress();
				startBlink();
				cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
				updateStatusText(cacheState);
			} else if (newState == AudioService.PlaybackState.Paused) {
				stopBlink();
				cacheState = CacheItem.CacheState.PAUSED;
				updateStatusText(cacheState);
			} else if (newState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlink();
				cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
				updateStatusText(cacheState);
			} else if (newState == AudioService.PlaybackState.Preparing) {
				startBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable()) {
						// Only show buffering if the file isn't in the cache
						if (audioCacheService == null
								|| !audioCacheService.isDownloaded(item.fileName)) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Looks the seek bar up directly rather than through getSeekBar, then sets position and time
	 * text to zero.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
	}
	
	/**
	 * Refresh the display from the service.
	 * 
	 */
	private void refreshProgress() {
		// Look up the seek bar again
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
			boolean active = playlist != null 
					&& playlist.isSamePlaylist(audioService.getPlaylist());
			boolean current = active && audioService.currentTrackIndex == trackIndex;

			// If we're prepared then try to update the position
			if (audioService.isPrepared() && current) {
				seekBar.setMax(audioService.getDuration());
				int progress = audioService.getPosition();
				String timeCurrent = "0:00";
				if (progress > 0) {
					seekBar.setProgress(progress);
					// Update the time indicator
					timeCurrent = TimeFormatter.formatPosition(progress);
				} else {
                    seekBar.setProgress(0);
				}
				setTimeCurrent(timeCurrent);
				int duration = audioService.getDuration();
				// The service's duration is formatted with formatPosition, the same unit as
				// positions, while loadTrack formats the item duration with formatDuration.
				setTimeTotal(duration > 0 ? TimeFormatter.formatPosition(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Try reading the saved time for this file
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && currentItem != null) {
					int progress = audioCacheService.getProgress(currentItem.fileName);
					String timeCurrent = "0:00";
					if (progress > 0) {
						seekBar.setProgress(progress);
						timeCurrent = TimeFormatter.formatPosition(progress);
					} else {
                        seekBar.setProgress(0);
                    }
					setTimeCurrent(timeCurrent);
				} else {
					seekBar.setProgress(0);
				}
			}
			// Only drags by the user have any effect, so setProgress calls made in code never
			// trigger seeks.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
				}

				@Override
				public void onProgressChanged(SeekBar arg0, int progress,
						boolean fromTouch) {
					// Only seek if the touch has come from a user (not if
                    // setProgress has been called in code), and if it's the current audio track
					if (fromTouch && audioService != null) {
						boolean active = playlist != null 
								&& playlist.isSamePlaylist(audioService.getPlaylist());
						boolean current = active && audioService.currentTrackIndex == trackIndex;
						
						// If it's the current file then actually seek
						if (current) {
							// Only seeks when this track is the service's current one; otherwise
							// the drag just changes the saved position, which getSeekPosition
							// passes as SEEK_TO on the next play.
							audioService.seekTo(progress);
						}
						// Update the time indicator regardless
						setTimeCurrent(TimeFormatter.formatPosition(progress));
						// Update the saved progress
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}
			});
			
			// Shows the pause button only when the service is playing this very track.
			setPlayPauseVisibility(
					audioService.isPlaying() && current);
		}
	}

	/**
	 * Stop the blinking of the current time text and show it.
	 */
	private void stopBlink() {
		// Stops first, then forces the text visible so it is not left hidden mid-blink.
		if (blinkScheduler != null) {
			blinkScheduler.stop();
		}
		if (timeCurrentText != null) {
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Start the blink scheduler and show the current time text.
	 */
	private void startBlink() {
		// Does nothing until timeCurrentText has been found, which setTimeCurrent does on first
		// use.
		if (blinkScheduler != null && timeCurrentText != null) {
			blinkScheduler.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Plays with the mode from preferences, the same path as context item 15.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			playCurrent(playerMode);
			getActivityTitleForAnalytics();
		}
	}
	
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			pausePlayback();
		}
	}
	
	/**
	 * Single instances reused by setPlayPauseVisibility when it swaps the buttons container's
	 * click listener.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	
    /**
     * Return the title of the activity mapped in the manifest in an override
     * of this function.
     *
     * @return Activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39751_activity_title);
    }

	/**
	 * Return the category string for the activity mapped in the manifest in an
	 * override of this function
	 * 
	 * @return Activity type
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" key.
		return parentNavHelper.isReachable(this, "material");
	}

	/*
	 * Return the array of parent classes
	 */
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activities are listed in the activity_000_classes string array.
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

    @Override
    public void onBackPressed() {
		// Close this activity
		finish();
        super.onBackPressed();
    }

	/**
	 * Handles the ids added in onCreateContextMenu: 11 download and play, 12 download, 13 cancel,
	 * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Handled ids return true;
	 * anything else goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent	intent;
		switch (item.getItemId()) {
			case 15:
				playCurrent(playerMode);
				getActivityTitleForAnalytics();
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code keeps this PendingIntent distinct from ones built
						// earlier.
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast39751
								.buildServicePendingIntent(this, playlist,
										trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null) {
							// With the cache service bound the download starts directly; otherwise
							// a DOWNLOAD intent carrying the URI, AUTOPLAY true and the same
							// pending intent starts the service.
							audioCacheService.startDownload(getCurrentFile(),
									false, true, autoplayIntent);
						} else {
							// Nothing so far has started, so do everything from
							// scratch
							Intent downloadIntent = new Intent(
									"com.mivorio.dev455392.app1067059.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.mivorio.dev455392.app1067059.extra.FROM_URI",
									getCurrentFile());
							downloadIntent.putExtra(
									"com.mivorio.dev455392.app1067059.extra.AUTOPLAY",
									true);
							downloadIntent.putExtra(
									"com.mivorio.dev455392.app1067059.extra.AUTOPLAY_INTENT",
									autoplayIntent);
							startService(downloadIntent);
						}
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (audioCacheService != null) {
					// Plain download without autoplay; the unbound fallback sends AUTOPLAY false.
					audioCacheService.requestDownload(getCurrentFile(), false);
				} else {
					// Nothing so far has started, so do everything from scratch
					intent = new Intent(
							"com.mivorio.dev455392.app1067059.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra(
							"com.mivorio.dev455392.app1067059.extra.FROM_URI",
							getCurrentFile());
					intent.putExtra(
							"com.mivorio.dev455392.app1067059.extra.AUTOPLAY",
							false);
					startService(intent);
				}
				break;
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				break;
			// Forces STREAM mode regardless of preferences; a file already in the cache still
			// plays from the cache because playCurrent checks that first.
			case 14:
				// Force stream if it's not cached
				playCurrent(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pauses only when the selected track is the service's current one.
				if (isCurrentPlaying()) {
					pausePlayback();
				}
				break;
			case 17:
				// Stop button
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev455392.app1067059.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			case 18:
				// Rewind to the beginning
				if (isPlaylistActive()) {
					// Clears the saved progress of the playlist's current item, the one the
					// service is on, which may differ from the selected episode; the display is
					// reset only when they are the same.
					audioService.seekTo(0);
					// Reset the rewind position for this item to 0
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.fileName, 0);
						}
					}
					// Update the display if it's the current item
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
				break;
			case 19:
				if (audioCacheService != null) {
					// Without the cache service a DELETE intent carrying the URI starts it to do
					// the deletion.
					audioCacheService.deleteFile(getCurrentFile());
				} else {
					// Nothing so far has started, so do everything from scratch
					Intent deleteIntent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI",
							getCurrentFile());
					startService(deleteIntent);
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the controls, wires the play and pause buttons for taps and long-press menus,
	 * resolves activityId and reads the saved track index. The playlist itself is loaded in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast39751_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
            // The stub gets the episode_controls layout, and NO_ID lets the inflated view keep the
            // id from that layout.
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);

            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
		}

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the buttons container opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
			activityId = ActivityUtils.getActivityId(this, "com.mivorio.dev455392.app1067059.Podcast39751");
		}
		
		if (savedInstanceState != null) {
			// onStart prefers this restored index over the intent extra when loading the episode.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int startTrack = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39751_PlaylistManager.getPlaylist();
				// Now show the track
				loadTrack(startTrack);
			}
		}
		
		ActivityTracker.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);

		// Allow changing the volume when this activity is
        // active.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes the controls take the theme's toolbar color until a swatch arrives.
		applyToolbarColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Items are added only when both the cache service and the playlist are available;
		// otherwise the menu has just its header. Items are split by whether the file must still
		// be fetched.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Now selectively add menu items
		if (audioCacheService != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isDownloadable = currentItem != null
					? currentItem.isDownloadable() : false;
			boolean isDownloaded = audioCacheService.isDownloaded(getCurrentFile());

			CacheItem.CacheState cacheState;
			// A file that is not downloadable, or already downloaded, gets only play, pause and
			// stop.
			if (!isDownloadable || isDownloaded) {
				if (audioService == null) {
					// With no service isCurrentPlaying is false, so the condition short-circuits
					// and Play is always offered.
					if (!(isCurrentPlaying() && audioService.isPlaying())) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					// Play from cache
					if (!(isCurrentPlaying() && audioService.isPlaying())) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					// Pause playback
					if (isCurrentPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					// Stop playback
					if (isCurrentPlaying()
							&& (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			} else {
				// Download items appear only when downloads are enabled and the cache state still
				// allows a download.
				if (downloadsEnabled && isDownloadable(getCurrentFile())) {
					// Download and play menu item
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					// Download menu item
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFile())) {
					// Cancel download menu item
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// Stream menu item
				boolean showStream = false;
				if (audioCacheService != null) {
					cacheState = audioCacheService.getState(getCurrentFile());
					// Streaming is offered unless the file is STREAMING, DOWNLOADING, DOWNLOADED,
					// PLAYING or PAUSED; a QUEUED file therefore shows both stream and cancel.
					showStream = !(cacheState == CacheItem.CacheState.STREAMING
							|| cacheState == CacheItem.CacheState.DOWNLOADING
							|| cacheState == CacheItem.CacheState.DOWNLOADED
							|| cacheState == CacheItem.CacheState.PLAYING
							|| cacheState == CacheItem.CacheState.PAUSED);
				}
				if (showStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				// Pause playback
				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				
				// Stop playback
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// The seek bar also holds restored progress, so rewind is offered for a partly heard
			// episode that is not playing.
			if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete is offered for any downloaded file, in either branch.
			if (audioCacheService.isDownloaded(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Captured for updateMenuItems, updateGotoItem and onPrepareOptionsMenu, which toggle
        // their visibility.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
	 	downloadItem = menu.findItem(R.id.download);
	 	cancelDownloadItem = menu.findItem(R.id.cancel_download);
	 	deleteItem = menu.findItem(R.id.delete);

		// The share item is pinned to the toolbar with its icon, or removed when sharing is turned
		// off.
		if (showShareItem) {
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

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		ActivityTracker.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Called when intent arrives and we're already running.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast39751_PlaylistManager.getPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null) {
					// Loads the playlist's current index; -1 means nothing is current and a toast
					// says so.
					int selection = playlist.getCurrentIndex();
					if (selection != -1) {
						loadTrack(selection);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				
			// Activity menu items
			case R.id.download:
				// Same action as context item 12.
				if (audioCacheService != null) {
					audioCacheService.requestDownload(getCurrentFile(), false);
				} else {
					// Nothing so far has started, so do everything from scratch
					intent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI",
							getCurrentFile());
					intent.putExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				break;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFile());
				} else {
					// Nothing so far has started, so do everything from scratch
					intent = new Intent(
							"com.mivorio.dev455392.app1067059.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;

			case R.id.rewind:
				// Same action as context item 18.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.fileName, 0);
						}
					}
					// Update the display if playing this item
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
				break;
			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev455392.app1067059.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
				
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            // Builds a share line from the title, then in parentheses the author, album and a
            // parseable date joined by commas, and the episode's file URL last. For example title
            // T with album B and no author gives "T (B, date) url"; with none of the three it is
            // just "T url".
            case R.id.share:
				String linkText = "";
				String subject = getTitle().toString();
				if (playlist != null) {
					AudioItem episodeItem = playlist.getItem(trackIndex);
					if (episodeItem != null) {
						String titleText = episodeItem.title;
						String author = episodeItem.artist;
						String album = episodeItem.album;
						String dateString = episodeItem.date;
						boolean hasAuthor = author != null ? (author.length() > 0) : false;
						boolean hasAlbum = album != null ? (album.length() > 0) : false;
						boolean hasDate = dateString != null ? (dateString.length() > 0) : false;
						if (hasAuthor || hasAlbum || hasDate) {
							titleText += " (";
							if (hasAuthor) {
								titleText += author;
								if (hasAlbum) {
									titleText += ", " + album;
								}
								if (hasDate) {
									Date date = DateParser.parse(dateString);
									if (date != null) {
										titleText += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								titleText += album;
								if (hasDate) {
									Date date = DateParser.parse(dateString);
									if (date != null) {
										titleText += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(dateString);
								if (date != null) {
									titleText += DateUtils.formatDateTime(this, date.getTime(), 
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							titleText += ")";
						}
						titleText += " ";
						titleText = titleText + episodeItem.fileName;
						linkText = titleText;
					}
					subject = linkText;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The final text is the listening_to string with the line above substituted, sent
				// as EXTRA_TEXT of a plain-text ACTION_SEND.
				subject = getString(R.string.listening_to, subject);
				intent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(intent);
				break;
				
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
	public void onPause() {
		super.onPause();
	}

    /**
     * Recomputed each time the menu is shown, which keeps item visibility right even when the
     * incremental updates were missed.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Update this in either case
        if (gotoCurrentTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoCurrentTrackItem.setVisible(false);
            } else {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int selectedItem = playlist.getCurrentIndex();
                // Visible when the service holds this playlist, the playlist has a current index,
                // and it differs from the selected episode.
                gotoCurrentTrackItem.setVisible(samePlaylist && selectedItem != -1 &&
                        selectedItem != trackIndex);
			}
        }
		// Update the visibility of the download menu items
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String url = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isDownloadable = currentItem != null
					? currentItem.isDownloadable() : false;
			isDownloadable = isDownloadable
					&& !audioCacheService.isDownloaded(url);
            // Download
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable
                		&& isDownloadable(getCurrentFile()));
            }
            // Cancel download
            if (cancelDownloadItem != null) {
                // Cancel is shown while the file is queued as well as downloading.
                cancelDownloadItem.setVisible(isDownloadable
                		&& isQueuedOrDownloading(getCurrentFile()));
            }
            // Delete
            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isDownloadable()
                		&& audioCacheService.isDownloaded(getCurrentFile()));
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so onStart reloads the same episode after recreation.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Order matters: the playlist and episode load first, then the play mode is read, the services
	 * are bound, the receivers registered, and finally the display refreshed. The connection
	 * callbacks refresh again once each service arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Populate the in-memory playlist if it isn't set
		if (playlist == null) {
			// The playlist comes from Podcast39751_PlaylistManager; a saved trackIndex wins over
			// the intent's TRACK_INDEX extra.
			playlist = Podcast39751_PlaylistManager.getPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int startTrack = intent.getIntExtra("TRACK_INDEX", -1);
					if (startTrack != -1) {
						loadTrack(startTrack);
					}
				}
			}
		}
		// Set current playerMode in case it's been changed by preferences
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started; playCurrent starts it when playback
		// begins so it survives unbinding.
		if (!audioServiceBound && !audioServiceStarting) {
			// Nothing bound so try to bind
			audioServiceStarting = true;
			Intent intent = new Intent("com.mivorio.dev455392.app1067059.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection,
					BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheStarted) {
			// The cache service is both started and bound; BIND_IMPORTANT raises its priority
			// while this screen is bound.
			audioCacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev455392.app1067059.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// Bind with BIND_IMPORTANT to give the service a boost in priority
			bindService(intent, audioCacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			// Select the shared data file again
			audioCacheService.selectFile("audio_cache.dat");
			// Explicitly request a merge for this app
			audioCacheService.requestMerge("Podcast39751_cache.dat");
		}

		// Set up the receiver from the service and receivers for the new
		// service types
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.mivorio.dev455392.app1067059.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev455392.app1067059.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev455392.app1067059.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev455392.app1067059.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev455392.app1067059.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        audioServiceFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter(
					"com.mivorio.dev455392.app1067059.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter
					.addAction("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter
					.addAction("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver,
						fileDownloaderFilter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter audioCacheFilter = new IntentFilter(
					"com.mivorio.dev455392.app1067059.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter
					.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter
					.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DELETED");
			audioCacheFilter
					.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ERROR");
			audioCacheFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DOWNLOADING");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver,
						audioCacheFilter);
			}
		}

		// Update current status
		refreshProgress();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Force save state
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		// Unbind from the services
		if (audioServiceStarting) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
			audioService = null;
		}
		if (audioCacheStarted) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}
		// Unregister the broadcast receivers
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

		// Nulling these forces a fresh lookup on the next start and ends any queued progress
		// ticks.
		statusText = null;
		seekBar = null;
	}

	/**
	 * A button color of -1 leaves the backgrounds untouched; the title color is always passed on,
	 * where -1 means use the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int buttonColor, int titleColor) {
		// Set the background color of the controls and header
		if (buttonColor != -1) {
			toolbarColor = buttonColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
			linearLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(titleColor);
	}
	
	@Override
	protected void setContentView() {
		// Supplies the layout through the parameterless hook instead of calling setContentView in
		// onCreate.
		setContentView(R.layout.audio_episode_main);
	}


	/**
	 * Applies playback broadcasts from the audio service to the selected episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev455392.app1067059.broadcast.STATE_CHANGED".equals(action)) {
	            String newState = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.STATE");
	            int playerType = intent
	                    .getIntExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 0);
	            AudioItem currentItem = (AudioItem) intent
	                    .getParcelableExtra("com.mivorio.dev455392.app1067059.extra.CURRENT_ITEM");
	            // Only update if the new track is on this activity
				if (playerType == 2
						&& playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())
						) {
					onPlaybackStateChanged(AudioService.PlaybackState.valueOf(newState));
					if (AudioService.PlaybackState.valueOf(newState) 
							== AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					// Any other track or player resets this screen to a not-playing look with 0:00
					// blinking.
					resetProgress();
					setPlayPauseVisibility(false);
					startBlink();
				}
	        } else if ("com.mivorio.dev455392.app1067059.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FILE");
				// Only do something if it's the currently selected one
				if (filename != null && isCurrentFile(filename)) {
					int position = intent.getIntExtra(
							"com.mivorio.dev455392.app1067059.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.formatPosition(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, position);
					}
				}
	        } else if ("com.mivorio.dev455392.app1067059.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	// Now playing text is not shown on this screen
	        } else if ("com.mivorio.dev455392.app1067059.broadcast.TRACK_CHANGED".equals(action)) {
	            int newTrackIndex = intent.getIntExtra("com.mivorio.dev455392.app1067059.extra.TRACK_INDEX", -1);
	            // loadTrack ignores indexes with no item, so -1 leaves the screen as it was.
	            if (newTrackIndex != trackIndex) {
	                loadTrack(newTrackIndex);
	            }
	        } else if ("com.mivorio.dev455392.app1067059.broadcast.ERROR".equals(action)) {
	        	if (audioService != null) {
					// Shown only while bound to the service.
					updateStatusText(CacheItem.CacheState.ERROR);
	        	}
	        }
	    }
	}

	/**
	 * Applies cache-service broadcasts to the selected episode; all but LOADED are ignored unless
	 * FROM_URI or FILE equals the current file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Fires when either data file selected in the cache connection has loaded, so menu
			// visibility can use the loaded state.
			if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev455392.app1067059.extra.FILENAME");
				if (filename != null) {
					// This is either the data file or the Activity file so
					// update the status
					if (filename.equals("audio_cache.dat")
							|| filename.equals("Podcast39751_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 
						&& fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev455392.app1067059.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 
						&& fromUri.equals(getCurrentFile())) {
					// Hides the bar, updates menus and status, and stores DOWNLOADED with the
					// current playback position when known.
					hideDownloadProgress();
					updateMenuItems();
					updateStatusText(CacheItem.CacheState.DOWNLOADED);
					saveCacheState(fromUri, CacheItem.CacheState.DOWNLOADED);
				}
			} else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 
						&& fromUri.equals(getCurrentFile())) {
					// Shows a deleted status, then after 4.5 seconds replaces it with PLAYING or
					// PAUSED from the service, or the cache state, and rechecks the menu items.
					setStatusText(context.getString(R.string.status_deleted));
					// Timed removal of the status text
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatusText(CacheItem.CacheState.PAUSED);
	                                } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getState(getCurrentFile()));
	                                }
								} else {
									// Without the audio service the status falls back to the cache
									// state; with neither service nothing is restored, though the
									// menu items are still rechecked and hidden.
									if (audioCacheService != null) {
	                                    updateStatusText(audioCacheService.getState(getCurrentFile()));
									}
								}
								// In any case show or hide the download button
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast39751_Episode.this,
							context.getString(R.string.downloaded_file_deleted), 
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 
						&& fromUri.equals(getCurrentFile())) {
					updateStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 
						&& fromUri.equals(getCurrentFile())) {
					String error = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						// A non-empty error message is shown in the error_message string;
						// otherwise the generic ERROR state text.
						setStatusText(context.getString(R.string.error_message, error));
					} else {
						updateStatusText(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String url = intent
						.getStringExtra("com.mivorio.dev455392.app1067059.extra.FILE");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					String statusString = intent
							.getStringExtra("com.mivorio.dev455392.app1067059.extra.STATUS");
					if (statusString != null) {
						// The STATUS extra must name a CacheState constant, since valueOf throws
						// otherwise.
						CacheItem.CacheState cacheState = CacheItem.CacheState
								.valueOf(statusString);
						updateStatusText(cacheState);
						// In any case show or hide the download button
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Shows download progress, cancellation and errors from the file downloader for the selected
	 * episode only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.PROGRESS".equals(action)) {
	        	String url = intent
	        			.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
	        	if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					long written = intent.getLongExtra(
							"com.mivorio.dev455392.app1067059.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra(
							"com.mivorio.dev455392.app1067059.extra.TOTAL_BYTES", 0);
					// With a known total the text shows bytes written of total and the bar is
					// driven in kilobytes; for 5242880 of 10485760 bytes the bar is half full. An
					// unknown total of 0 shows only the bytes written and leaves the bar alone.
					if (totalBytes > 0) {
						String progress = context
								.getString(R.string.downloading_x_of_y_bytesize);
						progress = TimeFormatter.formatBytesProgress(context, written,
								totalBytes, progress);
						setStatusText(progress);

						// Both values are converted by TimeFormatter.toKilobytes into the int
						// values ProgressBar takes; the bar hides itself once progress reaches
						// max.
						updateDownloadProgress(TimeFormatter.toKilobytes(written),
								TimeFormatter.toKilobytes(totalBytes));
                    } else {
                    	String progress = context
                    			.getString(R.string.downloading_x_bytesize);
                        progress = TimeFormatter.formatBytes(context, written, progress);
                        setStatusText(progress);
                    }
					updateMenuItems();
	        	}
	        } else if ("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        	String url = intent
	        			.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
	        	if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					// Set the status text
	        		updateStatusText(CacheItem.CacheState.CANCELLED);
	        		hideDownloadProgress();
					updateMenuItems();
	        	}
	        } else if ("com.mivorio.dev455392.app1067059.FileDownloader.broadcast.ERROR".equals(action)) {
	        	String url = intent
	        			.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					String error = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						// Same message handling as the cache service's ERROR broadcast, plus
						// hiding the download bar.
						setStatusText(context.getString(R.string.error_message, error));
	        		} else {
	        			updateStatusText(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
	        	}
	        }
	    }
	}
}
