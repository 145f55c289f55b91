/*
 * Shows one podcast's episodes in a RecyclerView and drives playback and downloads for them
 * through two bound services: an audio playback service and an audio cache service. On create, a
 * playlist that can be expanded is requested from the playlist manager service as a saved file,
 * and a fixed playlist is built at once from resource arrays. The manager hands its result back
 * through the static getLoadedPlaylist and a local broadcast; the receiver then lines it up with
 * the playback service's playlist and redraws the list. onStart binds both services and registers
 * four local broadcast receivers, and onStop saves, cancels the cache sync, unbinds and
 * unregisters them in that order. Row context menus encode the action in the group id and the
 * track index in the item id. Setting a ringtone passes through the write-settings screen and the
 * storage permission, with pendingRequestCode and pendingRequestIndex carrying the request across
 * both steps.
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
import android.content.res.AssetManager;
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

public class Podcast39752 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
	/**
	 * Resource id of this screen's label, or -1 until onCreate resolves it through
	 * ActivityUtils.getActivityId; share labels fall back to the name it points at.
	 */
	int appLabelRes = -1;
	/**
	 * Static switch that decides whether the download entries (groups 11 and 12) can appear in a
	 * row's context menu.
	 */
	private static boolean cacheDownloadEnabled = true;
	private static final String AUDIO_FOLDER = "Podcast39752";
	private static final String AUDIO_PLAYLIST_NAME = "podcast_playlist_1067059_455392_39752";

	/**
	 * The cache file this screen selects on the cache service. The LOADED broadcast starts a new
	 * sync only when its filename equals this name or the merge file name.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Cache file merged into the selected one each time the cache service connects or onStart
	 * finds it already bound.
	 */
	private static final String AUDIO_CACHE_MERGE_FILENAME = "Podcast39752_cache.dat";
	/**
	 * Playlist file name used by the load, save and expand intents, and by the load intent placed
	 * inside every play intent.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast39752_playlist.json";

	/**
	 * Class name stored as activityClassName on every playlist built here.
	 */
	private static final String AUDIO_EPISODE_CLASS_NAME = "com.mivorio.dev455392.app1067059.Podcast39752_Episode";

	/**
	 * Ids for showDialog and removeDialog. Dialog 3 is the progress dialog shown while metadata
	 * loads, and dialog 2 replaces it with the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Action on the service intents that buildPlayIntent makes.
	 */
	private static final String AUDIO_PLAY_ACTION = "com.mivorio.dev455392.app1067059.audio.action.PLAY";
	/**
	 * Written to audioService.playerType each time a playlist is handed to the service, and sent
	 * as the PLAYER_TYPE extra on play and start intents.
	 */
	private static final int PLAYER_TYPE = 2;
	private Playlist playlist;
	private AudioService audioService;
	private int toolbarColor;
	/**
	 * cacheServiceBinding is set in onStart just before binding and cacheServiceBound when the
	 * connection arrives. onStart binds only when both are false, and onStop clears both.
	 */
	private boolean cacheServiceBinding;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * At most one sync task is kept. Every place that makes a new one first cancels the one held
	 * here.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheSource trackSource;

	private static final int REQUEST_MODIFY_SETTINGS = 50;

	/**
	 * True while dialog 2 is open. It is saved across recreation, and the dialog's OK button and
	 * cancel clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from the live
	 * view, and onPrepareDialog applies it after the text is set.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched, and the task fetching it. Both are cleared when a result
	 * is shown or the progress dialog is cancelled. The item is also saved so that a recreated
	 * activity restarts the lookup.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask pendingMetadataTask;
	/**
	 * URL of the last live stream whose status lookup failed with -1 or -3. hasNewStatusText
	 * compares against it so that such a stream skips the network lookup next time.
	 */
	volatile String lastBadHtml;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Last text given to setStatusText, saved with the instance state and written back to the
	 * title view on recreation.
	 */
	private String statusText;

	/**
	 * True when the playlist comes from the manager service (load or expand) rather than being
	 * built from resource arrays in onCreate. It is saved with the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and no explicit autoPlayTrack is waiting, the service connection and
	 * refreshPlaylistView play track 0.
	 */
	private boolean autoPlayPending;
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Display rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	private boolean activityPaused;
	private int customColor = -536870913;
	private int customTextColor = -536870913;
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * These flags gate context-menu groups 1, 2 and 3 in onContextItemSelected. A group whose flag
	 * is false does nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareEnabled gates the share context entry (group 4). shareVisible decides whether the
	 * toolbar share action is kept as an always-shown icon or removed.
	 */
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshMenuItem is non-null only after onCreateOptionsMenu has kept the refresh item.
	 * actionProgressPending records a spinner start requested before that item existed, so the
	 * menu can start it later. needRefreshAction decides whether the item is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean actionProgressPending;
	private boolean needRefreshAction;

	/**
	 * Handles result broadcasts from the playlist manager service. The loaded or expanded playlist
	 * itself is taken from the manager's static getLoadedPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because it compares the service's playlist
				// with the old one. It is also true when the service has no playlist yet.
				boolean ownPlaylistWasPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Every load takes the stored repeat mode and the shuffle mode from
				// currentShuffleMode(), whatever the saved file held.
				Playlist.RepeatMode repeatMode = storedRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Podcast39752_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist == null) {
					return;
				}

				playlist = newPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				syncWithServicePlaylist(playlist);
				refreshPlaylistView();
				// Only a load writes the playlist back here; an expansion is saved by the manager
				// itself because expandPlaylist sends SAVE_AFTER_EXPANDING.
				savePlaylist();

				// syncWithServicePlaylist returns without handing over when the service holds some
				// other playlist object. This hand-over covers the case where the old own playlist
				// was the service's or the service had none.
				if (ownPlaylistWasPlaying) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
				}

				supportInvalidateOptionsMenu();
			} else if ("com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved yet, so expand the playlist
				expandPlaylist();
			} else if ("com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean ownPlaylistWasPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = storedRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Podcast39752_PlaylistManager.getLoadedPlaylist();
				// expandPlaylist started the spinner, so a missing result must still stop it.
				if (newPlaylist == null) {
					stopRefreshAnimation();
					return;
				}

				playlist = newPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				syncWithServicePlaylist(playlist);

				refreshPlaylistView();

				if (ownPlaylistWasPlaying) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
				}

				supportInvalidateOptionsMenu();
				stopRefreshAnimation();
			} else if ("com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name and is turned back with valueOf. A name that
				// is not a PlaylistStatus constant would throw IllegalArgumentException.
				String statusName = intent.getStringExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
					// Only a failed expansion needs handling here, to stop the spinner that
					// expandPlaylist started. Other statuses are ignored.
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Handles broadcasts from the audio playback service, but only while the service's playlist is
	 * this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// No point processing these if own playlist is not current one
			if (!isOwnPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev455392.app1067059.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.mivorio.dev455392.app1067059.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", 0);

				// Any state change redraws the whole list, so each row's play, pause and stop
				// indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev455392.app1067059.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Ignored
			} else if ("com.mivorio.dev455392.app1067059.broadcast.POSITION_CHANGED".equals(action)) {
				// Update progress bar and current time
				if (seekBar != null) {
					// The position extra goes straight into the seek bar progress and, formatted
					// by TimeFormatter, into the current-time view. Both steps happen only while a
					// seek bar is attached.
					int currentPosition = intent.getIntExtra(
							"com.mivorio.dev455392.app1067059.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);

					// The view is looked up lazily and kept. onStop clears the related view fields
					// so that the next use looks them up again.
					if (timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}

					if (timeCurrentView != null) {
						String positionStr = TimeFormatter.formatPosition(currentPosition);
						timeCurrentView.setText(positionStr);
					}
				}
			} else if ("com.mivorio.dev455392.app1067059.broadcast.TRACK_CHANGED".equals(action)) {
				// Ignored
			} else if ("com.mivorio.dev455392.app1067059.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.ERROR_MESSAGE");
				if (error != null) {
					// Errors go into the title view through setStatusText, which also stores the
					// text for saving with the instance state.
					setStatusText(error);
				}
			}
		}
	}

	/**
	 * Handles broadcasts from the audio cache service. Status changes and cache loads redraw the
	 * list so that download indicators stay current.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DOWNLOADED".equals(action))
					|| ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
				String fileURI = intent
						.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
				if ((fileURI != null) && (fileURI.length() > 0)) {
					if (playlist != null) {
						playlist.indexOfUri(fileURI);
					}
				}
			} else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DELETED".equals(action)) {
				String fileURI = intent
						.getStringExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI");
				if ((fileURI != null) && (fileURI.length() > 0)) {
					// The deletion toast appears only when the deleted file's URI belongs to this
					// playlist; indexOfUri returns -1 for any other file.
					if (playlist != null && playlist.indexOfUri(fileURI) != -1) {

						Toast.makeText(Podcast39752.this,
								R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if ("com.mivorio.dev455392.app1067059.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.FILENAME");
				if (filename != null) {
					// Only this screen's two cache files matter. Once either has loaded, a fresh
					// CacheSyncTask replaces any running one and re-checks every row against the
					// loaded cache.
					if (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals(AUDIO_CACHE_MERGE_FILENAME)) {
						if (cacheSyncTask != null) {
							cacheSyncTask.cancel(true);
						}
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (("com.mivorio.dev455392.app1067059.AudioCache.broadcast.CANCELLED".equals(action))) {
			} else if (("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ERROR".equals(action))) {
				String error = intent.getStringExtra("com.mivorio.dev455392.app1067059.extra.ERROR_MESSAGE");
				if ((error != null) && (error.length() > 0)) {
					// Non-empty error messages from the cache service are shown as a long toast.
					Toast.makeText(Podcast39752.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Registered in onStart for the two ringtone-service results; neither branch takes any
			// action.
			if ("com.mivorio.dev455392.app1067059.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev455392.app1067059.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Static helper shared by every instance of this activity. isParentReachable asks it whether
	 * the parent screen named "material" can be reached.
	 */
	private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

	/**
	 * Parent activity class names come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	/**
	 * Wraps buildPlayIntent in a service PendingIntent with flags 0. PendingIntents that match on
	 * action, component and request code (extras are ignored) reuse the existing one, so callers
	 * pass a fresh code from RequestCodes.next() for each download so that one track's extras do
	 * not replace another's.
	 */
	static PendingIntent buildPlayPendingIntent(Context context,
													   Playlist playlist, int trackIndex, String title,
													   int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context,
				requestCode, intent, 0);
	}

	/**
	 * The play intent carries the track index, the player type, the playlist id when there is a
	 * playlist, the manager's action prefix, an optional title, and a PendingIntent for the
	 * manager's load intent on PLAYLIST_FILENAME.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist,
										 int trackIndex, String title) {
		Intent intent;
		intent = new Intent(AUDIO_PLAY_ACTION, null, context,
				AudioService.class);

		intent.putExtra("com.mivorio.dev455392.app1067059.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", PLAYER_TYPE);

		if (playlist != null) {
			intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast39752_PlaylistManager.getActionPrefix());

		// A null or empty title leaves the TITLE extra out entirely.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev455392.app1067059.extra.TITLE", title);
		}

		Intent serviceIntent = Podcast39752_PlaylistManager.buildLoadIntent(
				context, PLAYLIST_FILENAME);
		// The nested load PendingIntent also gets a fresh request code, for the same matching
		// reason as the outer one.
		int finalRequestCode = RequestCodes.next();
		PendingIntent pendingServiceIntent = PendingIntent.getService(context,
				finalRequestCode, serviceIntent, 0);
		intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYLIST_LOAD_INTENT",
				pendingServiceIntent);

		return intent;
	}

	/**
	 * Builds the share text for one item: the title followed by whichever tags exist in
	 * parentheses, then the file name, all wrapped in listening_to. Example: title "T", artist
	 * "A", album "B" and no date give "T (A, B) " plus the file name. With no title, only the file
	 * name is used. A null item passes an empty string into listening_to.
	 */
	private String buildTrackLabel(AudioItem item) {
		String labelText = "";

		if (item != null && item.title != null && item.title.length() > 0) {
			String trackTitle = item.title;
			String artistName = item.artist;
			String albumName = item.album;
			String dateText = item.date;
			boolean hasArtistName = (artistName != null)
					&& (artistName.length() > 0);
			boolean hasAlbumName = (albumName != null)
					&& (albumName.length() > 0);
			boolean hasDateText = (dateText != null) && (dateText.length() > 0);

			// Show tags, if present
			String taggedTitle = trackTitle;
			// The date is formatted with DateUtils as an abbreviated date. A separating comma
			// appears only when an artist or album comes before it.
			if (hasArtistName || hasAlbumName || hasDateText) {
				taggedTitle += " (";

				if (hasArtistName) {
					taggedTitle += artistName;
					if (hasAlbumName) {
						taggedTitle += ", " + albumName;
					}

					if (hasDateText) {
						Date date = DateParser.parse(dateText);
						taggedTitle += ", "
								+ DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
					}
				} else {
					if (hasAlbumName) {
						taggedTitle += albumName;
						if (hasDateText) {
							Date date = DateParser.parse(dateText);
							taggedTitle += ", "
									+ DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasDateText) {
							Date date = DateParser.parse(dateText);
							taggedTitle += DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					}
				}

				taggedTitle += ")";
			}
			// If we got to this point without any tags, taggedTitle
			// still contains the track title, so copy that to
			// labelText.
			labelText = taggedTitle;

			if (labelText.length() > 0) {
				labelText += " ";
			}
			labelText += item.fileName;
		}
		else if (item != null && item.fileName != null && item.fileName.length() > 0) {
			labelText = item.fileName;
		}

		// Every path, including a null item, ends up wrapped in the listening_to format string.
		labelText = getString(R.string.listening_to, labelText);

		return labelText;
	}

	/**
	 * -1 means no pending request. The code holds 1, 2 or 3 (ringtone, notification, alarm) and
	 * the index holds the track index. Both are kept across the settings screen and the permission
	 * dialog.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestIndex = -1;

	/**
	 * Stores the pending type and track first, because the rationale dialog and the permission
	 * result arrive later and read them from the fields. When the permission is already granted,
	 * the ringtone is set at once and the pair is cleared.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		pendingRequestCode = requestCode;
		pendingRequestIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted. Should we show a rationale?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
				// With a rationale, the positive button requests the permission using
				// pendingRequestCode as the request code, so onRequestPermissionsResult can map 1,
				// 2 and 3 back to a ringtone type. Negative, other buttons and cancel drop the
				// request.
				String prompt = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast39752.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingRequestIndex = -1;
					}
				};
				showPermissionDialog(prompt, onClickListener, onCancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Code 1 maps to a ringtone, 2 to a notification sound and 3 to an alarm sound. Any
			// other code sets nothing but still clears the pending pair.
			switch (requestCode) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRequestIndex = -1;
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the button id. The cancel
	 * listener covers back presses and outside taps.
	 */
	private void showPermissionDialog(final String prompt,
									  final DialogInterface.OnClickListener onClickListener,
									  final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Sets the ringtone for pendingRequestIndex, the stored track, when the first result is
	 * granted. An empty grantResults array means the request was cancelled, so nothing happens.
	 * The pending pair is cleared after every result, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
									   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}

		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, canWriteSettings decides the outcome, not
		// resultCode. If writing is now allowed, the stored pair moves on to the
		// storage-permission step; otherwise it is dropped.
		if (requestCode == REQUEST_MODIFY_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingRequestIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMilliseconds.
	 * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * triggers an expansion.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds) {
		Intent intent = new Intent(
				"com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.action.LOAD", null, this,
				Podcast39752_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Clears the pending lookup first, so that a later cancel of the progress dialog has no task
	 * to cancel. The dialog work is posted to the Handler, which was created with the activity, so
	 * callbacks from other threads reach the UI through it.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingMetadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String titleText;
					String description = "";
					// Null info or info equal by reference to StreamInfo.empty() shows only the
					// item's title with empty status text.
					if (info == null || info == StreamInfo.empty()) {
						titleText = item.title;
						description = "";
					} else {
						String lineSeparator = System
								.getProperty("line.separator");
						String songTitle = info.getSongTitle();
						// A non-zero online field selects the online string. Listener counts,
						// peak, maximum and bitrate follow, each on its own line.
						String shoutcastString = getString(info.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator;

						shoutcastString += getString(
								R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + lineSeparator;
						shoutcastString += getString(
								R.string.metadata_peak_listeners, info.peakListeners)
								+ lineSeparator;
						shoutcastString += getString(
								R.string.metadata_max_listeners, info.maxListeners)
								+ lineSeparator;
						shoutcastString += getString(R.string.metadata_bitrate,
								info.bitrate);

						titleText = item.title;
						// A non-empty song title is added below the item title after a blank line.
						if (songTitle.length() > 0) {
							titleText += lineSeparator + lineSeparator
									+ songTitle;
						}

						description = shoutcastString;
					}
					trackInfoTitle = titleText;
					trackInfoShoutcast = description;
					// For streams, artist, album and year are emptied so that onPrepareDialog
					// hides those rows and shows the status text instead.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewStatusText(item.fileName);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE in
	 * the named preference file. storedRepeatMode reads it back there, and every later load uses
	 * it. One Toast instance is reused, so a fast run of taps replaces the text rather than
	 * queuing toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev455392.app1067059.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so a load broadcast that follows at once reads the
				// new mode.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * The repeat mode that setRepeatMode last stored, OFF when none is stored.
	 */
	private Playlist.RepeatMode storedRepeatMode() {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev455392.app1067059.SoundBoardActivity", Context.MODE_PRIVATE);
		return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * True for a non-null URI other than the last failed stream URL. Example: after a failed
	 * lookup on URL u, hasNewStatusText(u) is false and the dialog shows empty stream info without
	 * fetching.
	 */
	private boolean hasNewStatusText(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Stores the text for saving with the instance state and shows it in the track title view,
	 * which is looked up again when the field is null.
	 */
	private void setStatusText(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// Keeps the loaded playlist in step with the one the audio service is using
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Nothing to sync without a bound service or a new playlist.
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			if (!servicePlaylist.contains(playlist)) {
				// The service's playlist differs from the new one, so the service keeps its own
				// and nothing is handed over.
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}

				// The service's index is kept only if its item still matches the service's current
				// item. Otherwise the current item is looked up in the new playlist, first by
				// identity and then by file name. Example: service index 4 holds a different track
				// than the one playing, and the playing track sits at 6 in the new playlist, so
				// index becomes 6.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = newPlaylist.indexOfUri(currentItem.fileName);
						}
					} else {
						index = -1;
					}
				}

				// An index of -1, or one outside the new playlist, leaves the new playlist's own
				// current index unchanged.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// Copying the service's playback state lets the context menu and rows read Playing,
			// Paused or Stopped from the playlist itself.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		// When the service has no playlist, the new one is handed over directly.
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = PLAYER_TYPE;
	}

	/**
	 * Plays one track by moving the playlist's current index, handing the playlist to the service
	 * and starting the service's play action for that index. The index is set before the adapter
	 * check, so it stays moved even when the adapter has no item there.
	 */
	private void playTrack(int trackNumber) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackNumber);
		}
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setUseCache(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev455392.app1067059.extra.TRACK_INDEX", trackNumber);
			if (audioCacheService != null) {
				int position = audioCacheService.getProgress(item.fileName);
				// A saved position of 0 or more from the cache is sent as SEEK_TO so that playback
				// resumes there. Negative values are not sent.
				if (position >= 0) {
					intent.putExtra("com.mivorio.dev455392.app1067059.extra.SEEK_TO", position);
				}
			}
			startService(intent);

			// Clearing the cached view makes the next setStatusText look up the title view again.
			trackTitleView = null;

			// startService alone does not give this activity a reference to the service, so a bind
			// follows when none exists yet.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks, in order: external storage mounted, a playlist exists, the index is valid, the item
	 * is not a live stream, and for the ringtone type a phone is present. Each failed check shows
	 * a toast and stops. The item, folder and type then go to SetRingtoneService.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			return;
		}

		AudioItem item = playlist.isValidIndex(trackIndex)
				? playlist.getItem(trackIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// hasPhone also reports true when no TelephonyManager is available, so only a device that
		// reports PHONE_TYPE_NONE is refused a ringtone.
		if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(
					this,
					R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev455392.app1067059.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev455392.app1067059.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev455392.app1067059.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	// type is one of
	// {RingtoneManager.TYPE_RINGTONE,RingtoneManager.TYPE_NOTIFICATION,RingtoneManager.TYPE_ALARM}

	private String ringtoneTypeName(int type) {
		// Any type other than the three RingtoneManager types throws IllegalArgumentException.
		int nameResID;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameResID = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameResID = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameResID = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameResID);
	}

	/**
	 * Created with the activity on the main thread; showTrackInfo and the dialog-3 fallbacks post
	 * their UI work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Updates the seek bar and current time from the service once, then reposts itself on the seek
	 * bar every 1000 ms while the service reports playing. A -1 position sets the progress to -1
	 * and shows "0:00". It stops when the service or the seek bar is null or playback has stopped.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						String positionStr = TimeFormatter
								.formatPosition(currentPosition);
						timeCurrentView.setText(positionStr);
					}
				} else {
					seekBar.setProgress(currentPosition);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Each tick of the scheduler shows or hides the current-time view and flips blinkVisible.
	 * Without the view, nothing flips.
	 */
	private boolean blinkVisible = false;
	private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable() {
			@Override
			public void run() {
				if (timeCurrentView != null) {
					timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			} }
		);

	/**
	 * Receives the bound audio service through the ServiceBinder's reference. When the service has
	 * no playlist or an empty one, this screen's playlist is given to it. When it already holds
	 * the same playlist, this screen adopts the service's object so both share one index and
	 * playback state. A different playlist is left playing.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is taken as free to replace.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setUseCache(true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Adopting the service's instance means later index changes from either side
					// show up in this screen's rows.
					playlist = servicePlaylist;
					audioService.playerType = PLAYER_TYPE;
					audioService.setUseCache(true);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				// Playback state has just become known, so cache rows are re-checked with a fresh
				// task.
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// An explicit autoPlayTrack from the launch intent wins over autoPlayPending. Both
				// are consumed, so refreshPlaylistView will not start the same track again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		// Only the bound flag is cleared; the audioService reference is kept until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioServiceBound = false;
		}
	};

	/**
	 * Background pass that reconciles each playlist row's cache entry with the files on disk and
	 * with the playback service, then redraws the list if anything changed. It reads the
	 * activity's playlist and audioService fields, and uses its own copy of the cache service.
	 */
	final class CacheSyncTask extends AsyncTask {
		// Taken on the main thread when the task is made, so onStop nulling the activity's field
		// cannot reach the background pass.
		private final AudioCacheService audioCacheService = Podcast39752.this.audioCacheService;

		public CacheSyncTask() {

		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean modified = false;
			// With no playlist or no cache service there is nothing to reconcile, and false is
			// returned.
			if (playlist == null || audioCacheService == null) {
				if (playlist != null && audioCacheService == null) {
					modified =false;
				}
				return modified;
			}

			// When CacheSettings.isAllowed() is false, every exists check below is false, so
			// locked entries are unlocked and DOWNLOADED entries are reset to NONE.
			boolean hasConnectivity = CacheSettings.isAllowed();
			boolean wifiEnabled = CacheSettings.isAutoQueueEnabled();

			if (audioService != null) {
				boolean usingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// When the service is playing another playlist, curItem is AudioItem.empty(), so
				// no row is treated as the current item.
				AudioItem curItem = usingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
				int len = playlist.size();
				for (int i = 0; i < len && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item == null) {
						continue;
					}

					// Sync download status with audio cache
					String fileURI = item.fileName;
					boolean isCurrentItem = item.isSameAs(curItem);
					if (audioCacheService.containsFile(fileURI)) {
						CacheItem file = audioCacheService.getItem(fileURI);
						// A locked entry whose file is missing, or that fails the isAllowed check,
						// is unlocked.
						if (file.locked) {
							// It's locked
							boolean exists = hasConnectivity && audioCacheService != null
								&& file.fileName != null && file.fileName.length() > 0
								&& new File(audioCacheService.getFilePath(file.fileName)).exists();
							if (!exists) {
								audioCacheService.setLocked(fileURI, false);
								modified = true;
							}
						}
						else if (file.state == CacheItem.CacheState.DOWNLOADED) {
							// Not locked yet
							boolean exists = hasConnectivity && audioCacheService != null
								&& file.fileName != null && file.fileName.length() > 0
								&& new File(audioCacheService.getFilePath(file.fileName)).exists();
							// An unlocked DOWNLOADED entry is locked when its file exists and
							// reset to NONE otherwise. Either way the row changes, so modified is
							// set.
							if (exists) {
								audioCacheService.setLocked(fileURI, true);
							}
							else {
								audioCacheService.setState(fileURI, CacheItem.CacheState.NONE);
							}

							modified = true;
						}

						// Replace queued items with a download
						CacheItem.CacheState state = file.state;
						// Queued entries start downloading only while auto-queue is on, and only for
						// remote items that are not live streams.
						if (wifiEnabled && state == CacheItem.CacheState.QUEUED) {
							// Queued entries start downloading only while auto-queue is on, and
							// only for downloadable items that are not live streams.
							boolean startDownload = item.isDownloadable() && !item.type.isLiveStream();
							if (startDownload) {
								audioCacheService.requestDownload(item.fileName, false);
							}
						}
						// Replace any items where play/stream is no longer happening with 'Stopped'
						else if ((state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING)
								&& (!usingCurrentPlaylist || !isCurrentItem)) {
							// Leftover PLAYING or STREAMING marks on rows other than the service's
							// current item become STOPPED.
							audioCacheService.setState(fileURI, CacheItem.CacheState.STOPPED);
							modified = true;
						}
					}

					// The current row gets STREAMING or PLAYING while the service plays, or PAUSED
					// while paused. A stopped service leaves the row's state as it is.
					if (usingCurrentPlaylist && isCurrentItem) {
						if (audioService.isPlaying()) {
							if (audioService.isStreaming()) {
								audioCacheService.setState(fileURI, CacheItem.CacheState.STREAMING);
							}
							else {
								audioCacheService.setState(fileURI, CacheItem.CacheState.PLAYING);
							}
							modified = true;
						}
						else if (audioService.isPaused()) {
							audioCacheService.setState(fileURI, CacheItem.CacheState.PAUSED);
							modified = true;
						}
					}
				}
			}
			else {
				// Without a playback service, only the lock and file checks run, and no play
				// states change.
				int len = playlist.size();
				for (int i = 0; i < len && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item == null) {
						continue;
					}

					// Sync download status with audio cache
					String fileURI = item.fileName;
					if (audioCacheService.containsFile(fileURI)) {
						CacheItem file = audioCacheService.getItem(fileURI);
						if (file.locked) {
							// It's locked
							boolean exists = hasConnectivity && audioCacheService != null
								&& file.fileName != null && file.fileName.length() > 0
								&& new File(audioCacheService.getFilePath(file.fileName)).exists();
							if (!exists) {
								audioCacheService.setLocked(fileURI, false);
								modified = true;
							}
						}
						else if (file.state == CacheItem.CacheState.DOWNLOADED) {
							// Not locked yet
							boolean exists = hasConnectivity && audioCacheService != null
								&& file.fileName != null && file.fileName.length() > 0
								&& new File(audioCacheService.getFilePath(file.fileName)).exists();
							if (exists) {
								audioCacheService.setLocked(fileURI, true);
							}
							else {
								audioCacheService.setState(fileURI, CacheItem.CacheState.NONE);
							}

							modified = true;
						}
					}
				}
			}
			return modified;
		}

		@Override
		protected final void onPostExecute(Object obj) {
			// doInBackground returns a boxed boolean on every path. Cancelled tasks and unchanged
			// results skip the redraw.
			Boolean modified = (Boolean)obj;
			if (!isCancelled() && modified && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Keeps the share item as an always-shown icon or removes it, depending on shareVisible. Keeps
	 * the refresh item only when needRefreshAction is set. A spinner start requested before the
	 * menu existed is carried out now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareVisible) {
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
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (actionProgressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's variant takes the inflater and a flag and finishes the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Track to play once the service is bound, taken from the launch intent's "AutoPlayTrack"
	 * extra. -1 means none. It is consumed by the service connection or refreshPlaylistView,
	 * whichever runs first with a bound service.
	 */
	private int autoPlayTrack = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts are used for every receiver this activity registers in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Apply toolbar display name
		setToolbarTitle(R.string.Podcast39752_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once per instance.
		if (appLabelRes == -1) {
			appLabelRes = ActivityUtils.getActivityId(this, getClass().getName());
		}

		boolean showTrackInfoDialog = false;

		// Restores dialog, status and spinner state. A saved pending track item forces the
		// info-dialog flag, which restarts the lookup and also makes the load below ignore file
		// age.
		if (savedInstanceState != null) {
			showTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfoDialog;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showTrackInfoDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			actionProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The launch intent may ask for a track to play as soon as the service and playlist are
		// ready.
		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Load or expand?
		if (!Podcast39752_PlaylistManager.isLoadingOrExpanding(this)) {
			// When the manager is not already busy, the resource arrays decide whether the
			// playlist can be expanded. If so, the saved file is loaded; if not, the playlist is
			// built from the arrays on the spot.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast39752_track_types, R.array.Podcast39752_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Playlist last saved within the last day
				long maxAgeMilliseconds = (!showingTrackInfo && !showTrackInfoDialog) ? DateUtils.DAY_IN_MILLIS : 0L;
				startPlaylistLoad(maxAgeMilliseconds);
			} else {
				// Build the playlist from resources if it is static
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The path joins AUDIO_FOLDER and AUDIO_PLAYLIST_NAME with "/", the same path
				// expandPlaylist uses.
				builder.path = AUDIO_FOLDER + "/" + AUDIO_PLAYLIST_NAME;
				builder = builder.withResources(this, R.array.Podcast39752_track_files,
						R.array.Podcast39752_track_titles, R.array.Podcast39752_track_descriptions, R.array.Podcast39752_track_types);
				builder.expandMode = Playlist.ExpandMode.MANUAL;
				builder.shuffleMode = currentShuffleMode();
				// A built playlist starts with repeat OFF; the stored mode is applied only when a
				// playlist is loaded or expanded.
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = AUDIO_EPISODE_CLASS_NAME;
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// playlistExpandable is part of the save instance state bundle,
			// so we only need to recalculate on initial start
			if (savedInstanceState == null) {
				// While the manager is busy, its result broadcast arrives after onStart. The
				// expandable flag is recomputed only on a fresh start, because a recreated
				// activity has it from the saved state.
				needRefreshAction = playlistExpandable = Playlist
						.isExpandable(this, R.array.Podcast39752_track_types,
								R.array.Podcast39752_track_files);
			}

			// Spins the refresh indicator, or marks it as pending until the menu exists.
			if (Podcast39752_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);

		// The rotation is read from the default display once.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Keys must match the ones onCreate reads. The scroll offset is read from the live dialog view
	 * only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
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

		outState.putBoolean("StartProgressWhenActionReady", actionProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Runs on every showDialog call. For dialog 2, it fills in the title, using a placeholder when
	 * empty, and shows or hides each section's heading, divider and text depending on whether its
	 * text is empty. For dialog 3, it starts the lookup for pendingTrackItem.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					String titleText = trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title);
					textView.setText(titleText);
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				// Empty or null fields hide all three views of their section with GONE, so no
				// blank rows remain.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; before that, the ScrollView's content may be too short to reach
							// the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// Live streams use ShoutcastTask unless their URL is the last one that failed. Assets
			// are opened from the app's assets, and any other file goes to MetadataTask. Every
			// result returns through a callback that removes dialog 3 and shows dialog 2.
			if (pendingTrackItem != null) {
				final AudioItem item = pendingTrackItem;
				if (item.type.isLiveStream()) {
					if (hasNewStatusText(item.fileName)) {
						pendingTrackItem = item;

						StreamInfoCallback trackInfoTaskCallbacks = new StreamInfoCallback(this, item);
						ShoutcastTask task = new ShoutcastTask(trackInfoTaskCallbacks);
						pendingMetadataTask = task;
						task.execute(item.fileName);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackItem = item;

					TagsLoadedCallback trackInfoTaskCallbacks = new TagsLoadedCallback(this, item);
					// Asset paths are prefixed with the playlist folder when it is set. Example:
					// folder "f" and file name "a.mp3" open "f/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(trackInfoTaskCallbacks);
						pendingMetadataTask = task;

						try {
							String assetPath = item.fileName;

							String playlistFolder = playlist.folder;

							if (playlistFolder != null && !"".equals(playlistFolder)) {
								assetPath = playlistFolder + "/" + assetPath;
							}

							AssetManager assetManager = getAssets();
							AssetFileDescriptor fd = assetManager.openFd(assetPath);
							task.execute(fd);
						} catch (IOException ex) {
							// If the asset cannot be opened, the pending lookup is dropped and the
							// item's own title and description are shown through ShowItemInfoTask.
							ex.printStackTrace();
							pendingMetadataTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new ShowItemInfoTask(this, item));
							}
						}
					} else {
						MetadataTask task = new MetadataTask(
								trackInfoTaskCallbacks);
						pendingMetadataTask = task;
						task.execute(item.fileName);
					}
				}
			} else {
				// Dialog 3 shown with no pending item is removed and a failure toast appears.
				if (handler != null) {
					handler.post(new NoTrackInfoTask(this));
				}
			}
		}
	}

	/**
	 * The inflated info view is kept in trackInfoView so that onPrepareDialog and
	 * onSaveInstanceState can reach its children.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog;
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
			// next showDialog builds a fresh one and prepares it again.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (pendingMetadataTask != null) {
						pendingMetadataTask.cancel(true);
						pendingMetadataTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * The "go to current track" item is visible only when the service holds this playlist and the
	 * playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				visible = isPlaying && trackIndex != -1;
			}
			item.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		ActivityTracker.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
		// Saves the scroll position and playback state first, then rebuilds the playlist through
		// the manager.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			String eventName = buildEventName();
			String activityName = getActivityTitleForAnalytics();
			handled = true;
			break;
		// Opens the episode screen at the current index, handing the playlist over through
		// setLoadedPlaylist. Each case without a current track shows the no_current_track toast
		// instead. The item counts as handled either way.
		case R.id.goto_current_track:
			int currentIndex = -1;

			if (playlist == null || audioService == null) {
			} else if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
			} else if ((currentIndex = playlist.getCurrentIndex()) == -1) {
			} else {
				intent = new Intent(this, Podcast39752_Episode.class);
				if (intent != null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX",
							currentIndex);
					Podcast39752_PlaylistManager.setLoadedPlaylist(playlist);
					startActivity(intent);

					handled = true;
				}
			}

			if (!handled) {
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
			}

			handled = true;
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			if (intent != null) {
				startActivity(intent);

				handled = true;
			} else {
				handled = true;
			}
			break;
		// Repeat items act only when a playlist exists. Otherwise handled stays false and the base
		// class gets the item.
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
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Both shuffle items leave handled false, so they reach the base class.
		case R.id.shuffle_mode_off:
			break;
		case R.id.shuffle_mode_on:
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			handled = true;
			break;
		// The share text comes from the service's track title and file when it has a track. If
		// not, buildTrackLabel runs on the playlist's current item. If the label is still empty,
		// listening_to is filled with the screen's name.
		case R.id.share:
			String trackLabel = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getTrackTitle();
				if (nowPlayingText != null && nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
					// A title equal to the no_track placeholder is not shared.
					trackLabel = getString(
							R.string.listening_to, nowPlayingText);
				}
				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += playingItem.fileName;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				trackLabel = buildTrackLabel(currentItem);
			}

			if (trackLabel.length() == 0) {
				trackLabel = getString(
						R.string.listening_to, ActivityUtils.getActivityName(this, appLabelRes));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
			startActivity(shareIntent);

			handled = true;
			break;
		default:
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Context entries are added with the row position as item id and the action as group id, so
	 * the track index comes from getItemId and the action from getGroupId.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		Intent intent;
		AudioItem item;

		switch (menuItem.getGroupId()) {
		// Groups 1 to 3 first need permission to write system settings; only after that is the
		// storage permission requested.
		case 1:
			// Set as ringtone
			if (ringtoneAllowed) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(1, trackIndex);
				}
				else {
					requestStoragePermission(1, trackIndex);
				}
			}
			break;
		case 2:
			// Set as notification sound
			if (notificationAllowed) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(2, trackIndex);
				}
				else {
					requestStoragePermission(2, trackIndex);
				}
			}
			break;
		case 3:
			// Set as alarm sound
			if (alarmAllowed) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(3, trackIndex);
				}
				else {
					requestStoragePermission(3, trackIndex);
				}
			}
			break;
		// Shares one row's label, built with buildTrackLabel, as plain text.
		case 4:
			// Share
			if (shareEnabled) {
				item = null;
				intent = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if (item != null) {
						String labelText = buildTrackLabel(item);
						if (labelText.length() == 0) {
							labelText = getString(
									R.string.listening_to,
									ActivityUtils.getActivityName(Podcast39752.this,
											appLabelRes));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, labelText);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Group 6 starts an info lookup: showDialog runs onPrepareDialog, which reads
		// pendingTrackItem.
		case 6:
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
				if (item != null) {
					pendingTrackItem = item;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			break;
		// Download and play: the play PendingIntent gets a fresh request code and goes to the
		// bound cache service. Without the bound service, it goes on a DOWNLOAD intent with the
		// AUTOPLAY extras.
		case 11:
			// Download and play
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = buildPlayPendingIntent(
							this, playlist, trackIndex, item.title, requestCode);
					if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(item.fileName, false, true, pendingIntent);
						} else {
							intent = new Intent(
									"com.mivorio.dev455392.app1067059.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", item.fileName);
							intent.putExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY_INTENT", pendingIntent);

							startService(intent);
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Download only, through the bound cache service or, without it, a DOWNLOAD intent with
		// AUTOPLAY false.
		case 12:
			// Download only
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.requestDownload(item.fileName, false);
					} else {
						intent = new Intent(
								"com.mivorio.dev455392.app1067059.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);

						intent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", item.fileName);
						intent.putExtra("com.mivorio.dev455392.app1067059.extra.AUTOPLAY", false);

						startService(intent);
					}
				}
			}
			break;
		case 13:
			// Cancel download
			if (playlist != null && audioCacheService != null) {
				item = playlist.getItem(trackIndex);
				if (item != null) {
					audioCacheService.cancelDownload(item.fileName);
				}
			}
			break;
		// Groups 14 (stream) and 15 (play) both go through playTrack.
		case 14:
		case 15:
			// Stream (play)
			playTrack(trackIndex);
			break;
		// Pause and stop act only on the current track of this playlist while the service holds
		// it.
		case 16:
			// Pause
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = PLAYER_TYPE;
				audioService.setUseCache(true);

				intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			// Stop
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = PLAYER_TYPE;
				audioService.setUseCache(true);

				intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// Rewind seeks the service to 0 when the row is the current track of this playlist. The
		// saved progress is reset to 0 whenever the cache service is bound, so rows that are not
		// playing restart from the beginning next time.
		case 18:
			// Rewind
			if (audioService != null && playlist != null) {
				boolean updatePlaylist = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = PLAYER_TYPE;
					audioService.setUseCache(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getFileName(trackIndex), 0);
					}
					updatePlaylist = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getFileName(trackIndex), 0);
					updatePlaylist = true;
				}
				if (updatePlaylist) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file through the bound cache service, or with a DELETE intent when it
		// is not bound.
		case 19:
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
				if (item != null) {
					if (audioCacheService == null) {
						intent = new Intent(
								"com.mivorio.dev455392.app1067059.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);

						String fileURI = item.fileName;
						intent.putExtra("com.mivorio.dev455392.app1067059.extra.FROM_URI", fileURI);

						startService(intent);
					}
					else {
						audioCacheService.deleteFile(item.fileName);
					}

				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}

		String eventName = buildEventName();
		String activityName = getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Stores the pending type and track, then asks the user. The positive button opens the system
	 * write-settings screen for this package, and the answer returns to onActivityResult under
	 * REQUEST_MODIFY_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
												final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRequestIndex = trackIndex;

		String prompt = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRequestIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.mivorio.dev455392.app1067059"));
						startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingRequestIndex = -1;
			}
		};

		showPermissionDialog(prompt, onClickListener, onCancelListener);
	}

	/**
	 * Before API 23 (M), writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone.
	 */
	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount returns false.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Expands the refresh item's action view when the item exists. Otherwise the start is recorded
	 * in actionProgressPending for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			actionProgressPending = false;
		} else {
			actionProgressPending = true;
		}
	}

	/**
	 * Also clears a deferred start, so a menu built later shows no spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		actionProgressPending = false;
	}

	/**
	 * The SAVE intent carries only the file name; the playlist itself is published through
	 * setLoadedPlaylist before the service starts.
	 */
	private void savePlaylist() {
		// Store playlist changes to file
		Intent intent = new Intent(
				"com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.action.SAVE", null, this,
				Podcast39752_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast39752_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions are ignored. A tap opens the episode screen for that index after
	 * ActivityTracker's interstitial step, with the playlist handed over through
	 * setLoadedPlaylist.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast39752_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast39752_PlaylistManager.setLoadedPlaylist(playlist);
		ActivityTracker.runAfterInterstitial(this, new AdLoadAction(this, intent));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39752_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Views looked up lazily and cached here. onStop clears trackTitleView and seekBar.
	 */
	private Toast toast = null;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;

	/**
	 * Play starts the service's play action at the playlist's current index, or 0 without a
	 * playlist. Prev and next go to the service when it holds this playlist. Otherwise they move
	 * the local index and redraw, or show a toast when there is no playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			switch (id) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
						Intent intent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.mivorio.dev455392.app1067059.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", PLAYER_TYPE);
						startService(intent);

						String eventName = buildEventName();
						String activityName = getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}

					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}

					break;
				case R.id.prev:
					if (isOwnPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					break;
				case R.id.next:
					if (isOwnPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getNextAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					break;
				case R.id.indicator_shuffle:
					String prompt;
					Playlist.ShuffleMode shuffleMode = currentShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						prompt = getString(R.string.audio_shuffle_is_on);
					} else {
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						prompt = getString(R.string.audio_shuffle_is_off);
					}

					break;
				// Repeat cycles through the stored mode: OFF to ONE_TRACK, ONE_TRACK to
				// ALL_TRACKS, ALL_TRACKS to OFF, showing a toast for each step.
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = storedRepeatMode();
					switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}

					break;
			}
		}
	}

	/**
	 * mode starts as SEQUENTIAL and is non-null, so SEQUENTIAL is what every caller gets. Playlist
	 * builds, loads and expansions all take their shuffle mode from here.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Yields "podcast_event".
	 */
	private String buildEventName() {
		return "Podcast".toLowerCase() + "_event";
	}


	/**
	 * Publishes an empty template playlist with this screen's path, manual expand mode, shuffle
	 * mode, repeat OFF and episode class. The manager then gets the resource array ids, the file
	 * name and SAVE_AFTER_EXPANDING. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast,
	 * and both stop the spinner started here.
	 */
	private void expandPlaylist() {
		// Set repeat, shuffle and expand mode when expanding playlist

		Intent intent = new Intent(
				"com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast39752_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = AUDIO_FOLDER + "/" + AUDIO_PLAYLIST_NAME;
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = AUDIO_EPISODE_CLASS_NAME;
		Playlist newPlaylist = builder.build();
		Podcast39752_PlaylistManager.setLoadedPlaylist(newPlaylist);

		intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39752_track_files);
		intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39752_track_titles);
		intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39752_track_descriptions);
		intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39752_track_types);
		intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev455392.app1067059.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * On connection, selects this screen's cache file and requests a merge of the second one. It
	 * turns on cache use in the playback service only if that service holds this playlist, gives
	 * the adapter the cache as its source, and starts a fresh sync.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
			audioCacheService.requestMerge(AUDIO_CACHE_MERGE_FILENAME);

			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setUseCache(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}

			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		// Drops the cache source from the adapter. The audioCacheService field itself is cleared
		// only in onStop.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			trackSource = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	/**
	 * Stores the first fully visible row (0 when none is fully visible), the playlist's playback
	 * state name and its current index in this activity's private preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}

		int currentFirstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (currentFirstVisibleItem == RecyclerView.NO_POSITION) {
			currentFirstVisibleItem = 0;
		}

		// Store song playback values
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", currentFirstVisibleItem);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// Commit preference changes
				editor.commit();
			}
		}
	}

	/**
	 * Scrolls back to the stored first row, 0 when none was stored.
	 */
	private void restoreScrollPosition() {
		int lastFirstVisibleItem;
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			lastFirstVisibleItem = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastFirstVisibleItem);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * onPause clears activityPaused, and onRetainCustomNonConfigurationInstance sets it when the
	 * activity is kept across a configuration change.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlaybackState();

		activityPaused = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		activityPaused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A vibrant colour of -1 leaves the toolbar colour unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
		}
	}

	/**
	 * Creates the adapter the first time, with whatever cache service is bound (possibly null);
	 * later calls pass the new playlist and the cache source. The scroll position is then
	 * restored, and a waiting autoplay is attempted.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, audioCacheService, R.layout.podcast_list_row_podcast39752));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheSource(audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		// Autoplay needs both a playlist and a bound service; without them the request waits for
		// the service connection.
		if (playlist == null || audioService == null) {
			return;
		}

		// Plays only when the service is stopped, or paused on another playlist, so a paused own
		// track is not restarted. autoPlayTrack is consumed even when nothing plays.
		if (autoPlayTrack >= 0) {
			boolean usingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused()
					&& !usingCurrentPlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			if (!autoPlayPending) {
				return;
			}

			boolean usingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused()
					&& !usingCurrentPlaylist)) {
				playTrack(0);
			}
		}
		autoPlayPending = false;
	}

	/**
	 * On return to the screen, an expandable playlist is expanded again if the manager's last
	 * status is EXPANDED, or reloaded with a one-day age limit if it is SAVED. Other statuses
	 * leave the playlist alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			ActivityTracker.notifyRestart();

			PlaylistStatus status = Podcast39752_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Reads the default play mode, binds the playback service and the cache service unless they
	 * are bound or binding, and registers the four receivers. Each receiver field is checked for
	 * null first, so repeated starts register each one only once.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The binding flag blocks a second bind while the first connection is still pending.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;

			Intent intent = new Intent(
					"com.mivorio.dev455392.app1067059.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev455392.app1067059.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, with BIND_IMPORTANT, so it runs on its own
		// as well as while bound.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev455392.app1067059.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			// Already bound: reselecting the files brings the cache service back to this screen's
			// cache.
			audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
			audioCacheService.requestMerge(AUDIO_CACHE_MERGE_FILENAME);
		}

		if (audioCacheReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter(
					"com.mivorio.dev455392.app1067059.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev455392.app1067059.AudioCache.broadcast.ERROR");
			// Each filter also carries CATEGORY_DEFAULT.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter(
					"com.mivorio.dev455392.app1067059.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app1067059.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app1067059.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app1067059.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app1067059.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter(
					"com.mivorio.dev455392.app1067059.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev455392.app1067059.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter(
					"com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev455392.app1067059.Podcast39752.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, and cancels the sync
	 * task. It then unbinds the playback service, detaches the cache from the adapter, asks the
	 * cache service to save, unbinds it, unregisters all four receivers and stops the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Podcast39752_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}

		// The save request runs before the cache reference is cleared a few lines below, so it
		// still receives the bound instance.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Unbinding also covers a bind still in progress, which clears both flags so that onStart
		// binds again.
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Cancels any running metadata lookup and drops the playback service reference before the base
	 * class tears down.
	 */
	@Override
	public void onDestroy() {
		if (pendingMetadataTask != null) {
			pendingMetadataTask.cancel(true);
			pendingMetadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds a row's context menu. Group ids match onContextItemSelected, and the row position is
	 * used as the item id. Without a bound cache service, only the share entry can appear.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				boolean isSong = item != null && item.isDownloadable() && !item.isLocal()
						&& !audioCacheService.isDownloaded(item.fileName);
				// Downloadable, non-local items not yet downloaded get the download-related
				// entries. Example: cache state NONE, not the current track, saved progress 30
				// gives download and play (11), download (12), stream (14), rewind (18) and share
				// (4).
				if (isSong) {
					if (cacheDownloadEnabled) {
						boolean downloadEnabled = canStartDownload(item.fileName);
						if (downloadEnabled) {
							CacheItem.CacheState state = audioCacheService
									.getState(item.fileName);
							boolean hasPlayOption = state != CacheItem.CacheState.STREAMING;
							if (hasPlayOption) {
								contextMenu
										.add(11,
												position,
												0,
												R.string.audio_context_menu_download_and_play);
							}
							contextMenu
									.add(12, position, 0,
											R.string.audio_context_menu_download);
						}
					}

					// Cancel appears only while the file is downloading.
					if (audioCacheService.getState(item.fileName) == CacheItem.CacheState.DOWNLOADING) {
						contextMenu
								.add(13, position, 0,
										R.string.audio_context_menu_cancel_download);
					}

					// Stream is offered unless the file is already streaming, downloading,
					// downloaded or playing.
					CacheItem.CacheState state = audioCacheService.getState(item.fileName);
					if (state == CacheItem.CacheState.STREAMING
							|| state == CacheItem.CacheState.DOWNLOADING
							|| state == CacheItem.CacheState.DOWNLOADED
							|| state == CacheItem.CacheState.PLAYING) {
					} else {
						contextMenu.add(14, position, 0,
								R.string.audio_context_menu_stream);
					}

					// Pause, stop and rewind for the current track follow the live service state.
					// Other rows offer rewind when their saved progress is above 0.
					boolean hasService = audioService != null;
					boolean isCurrentPlaylist = hasService
							&& playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);

					if (isCurrentTrack && audioService.isPlaying()) {
						contextMenu.add(16, position, 0,
								R.string.audio_context_menu_pause);
					}

					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						contextMenu.add(17, position, 0,
								R.string.audio_context_menu_stop);

						int currentPosition = audioService != null ? audioService
								.getPosition() : -1;
						boolean rewindNeeded = currentPosition > 0;
						if (rewindNeeded) {
							contextMenu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						int currentPosition = audioCacheService != null ? audioCacheService
								.getProgress(item.fileName) : -1;
						boolean rewindNeeded = currentPosition > 0;
						if (rewindNeeded) {
							contextMenu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
				} else {
					// Items that are local or already downloaded read Playing, Preparing and
					// Stopped from the playlist's playbackState rather than from the service.
					boolean hasService = audioService != null;
					boolean isCurrentPlaylist = hasService
							&& playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
					AudioService.PlaybackState state = playlist.playbackState;

					boolean isPlaying = state == AudioService.PlaybackState.Playing;
					if (!isCurrentTrack || !isPlaying) {
						contextMenu.add(15, position, 0,
								R.string.audio_context_menu_play);
					}

					if (isCurrentTrack) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing) {
							contextMenu.add(16, position, 0,
									R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							contextMenu.add(17, position, 0,
								R.string.audio_context_menu_stop);
						}
						int currentPosition = audioService != null ? audioService
								.getPosition() : -1;
						boolean rewindNeeded = currentPosition > 0;
						if (rewindNeeded) {
							contextMenu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						int currentPosition = audioCacheService != null ? audioCacheService
								.getProgress(item.fileName) : -1;
						boolean rewindNeeded = currentPosition > 0;
						if (rewindNeeded) {
							contextMenu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					}

					// Delete is offered only for items the cache reports as downloaded.
					boolean deleteNeeded = item != null
							&& audioCacheService.isDownloaded(item.fileName);
					if (deleteNeeded) {
						contextMenu.add(19, position, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled) {
				contextMenu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * "Playing" here means the service holds this playlist, whatever its play state.
	 */
	private boolean isOwnPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * False without a cache service, and false while the file is queued, downloading, downloaded
	 * or playing; any other state allows a download.
	 */
	private boolean canStartDownload(String filename) {
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getState(filename);
			return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING
					|| state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING ? false : true;
		}
		else {
			return false;
		}
	}

	/**
	 * A live stream's status for dialog 2. A stream whose status page could not be fetched (-1)
	 * or was not a status page (-3) is remembered in lastBadHtml, so the next lookup skips it.
	 */
	static final class StreamInfoCallback implements MetadataTask.PlaylistCallback {
		final Podcast39752 owner;
		final AudioItem item;

		StreamInfoCallback(Podcast39752 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public void onError(String playlistUrl, int httpStatusCode) {
			// Other error codes show empty stream info too, but are not remembered, so the next
			// lookup tries the network again.
			if (httpStatusCode == -3 || httpStatusCode == -1) {
				owner.lastBadHtml = playlistUrl;
			}
			owner.showTrackInfo(item, StreamInfo.empty());
		}

		@Override
		public void onStreamInfo(StreamInfo info) {
			owner.showTrackInfo(item, info);
		}
	}

	/**
	 * The tags of a file or asset in dialog 2, after dialog 3 is removed. A file without tags
	 * shows the item's title and description alone.
	 */
	static final class TagsLoadedCallback implements TrackInfoListener {
		final Podcast39752 owner;
		final AudioItem item;

		TagsLoadedCallback(Podcast39752 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
			// Clearing the pending task first keeps a late cancel of the progress dialog from
			// acting on a finished lookup.
			owner.pendingMetadataTask = null;
			owner.pendingTrackItem = null;
			showTags(owner, item, trackInfo);
		}

		/** Replaces dialog 3 by dialog 2 with the item's texts and the tags, if any. */
		static void showTags(Podcast39752 owner, AudioItem item, TrackInfo trackInfo) {
			owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
			owner.trackInfoTitle = item.title;
			// A null trackInfo, from ShowItemInfoTask, leaves artist, album and year empty, so
			// onPrepareDialog hides their rows.
			owner.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
			owner.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
			owner.trackInfoYear = trackInfo != null ? trackInfo.year : "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Dialog 2 with the item's own title and description, when its asset can't be opened.
	 */
	static final class ShowItemInfoTask implements Runnable {
		final Podcast39752 owner;
		final AudioItem item;

		ShowItemInfoTask(Podcast39752 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public void run() {
			TagsLoadedCallback.showTags(owner, item, null);
		}
	}

	/**
	 * Dialog 3 with nothing to look up: it is removed and the lookup reported as failed.
	 */
	static final class NoTrackInfoTask implements Runnable {
		final Podcast39752 owner;

		NoTrackInfoTask(Podcast39752 owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
