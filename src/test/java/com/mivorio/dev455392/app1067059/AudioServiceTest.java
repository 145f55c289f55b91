/*
 * Tests AudioService by sending it action intents through onStartCommand, then reading its
 * getters, the Playlist it was given and the local broadcasts it sends. setUp records every
 * STATE_CHANGED, TRACK_CHANGED, POSITION_CHANGED and ERROR broadcast and every MediaPlayer the
 * shadow creates. It also gives the three track URLs a 60-second length and hands a freshly
 * created service a three-track playlist. Each send runs the main looper dry afterwards, so
 * asserts see the state after the player's callbacks have run. idleFor moves the shadow clock so
 * that playback position and track completion can be tested. tearDown destroys the service,
 * unregisters the receiver and clears the registered cache so that no test's state reaches the
 * next.
 */
package com.mivorio.dev455392.app1067059;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev455392.app1067059.CacheItem.CacheState;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** AudioService under Robolectric: ShadowMediaPlayer plays the media the test registers. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the action, extra and broadcast names the tests build, as in P +
     * "extra.TRACK_INDEX".
     */
    private static final String P = "com.mivorio.dev455392.app1067059.";
    private static final String URL = "http://127.0.0.1:9/"; // never fetched: the shadow player plays it

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast, in arrival order; last() picks the latest with a given action.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Each MediaPlayer the shadow creates is appended here, so its size shows whether a command
     * reused the player or made a new one.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // An intent's categories must all be in the filter, so this lets broadcasts carrying
        // CATEGORY_DEFAULT through; broadcasts with no category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3"}) {
            // Each track lasts 60000 ms and prepares with no delay, so a track ends after 60 s of
            // shadow clock; the 61-second idles in the repeat test rely on this.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + name), new MediaInfo(60000, 0));
        }
        playlist = new Playlist.PlaylistBuilder("show", "Show")
                .addTracks(new String[] {URL + "a.mp3", URL + "b.mp3", URL + "c.mp3"}, new String[] {"A", "B", "C"},
                        new String[] {"", "", ""}, new String[] {"remote", "remote", "remote"})
                .build();
        // The service is only created, not started: send() calls onStartCommand itself for each
        // command.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Clears any cache map a test registered under this name, so later tests start with none.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void send(String action, int trackIndex, int seekTo) {
        // Every command carries PLAYER_TYPE 2, and the first test checks that the STATE_CHANGED
        // broadcast echoes it back.
        Intent intent = new Intent(P + "audio.action." + action).putExtra(P + "extra.PLAYER_TYPE", 2);
        // A negative trackIndex sends neither TRACK_INDEX nor SEEK_TO, which is how PAUSE, STOP,
        // NEXT and PREVIOUS are sent.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex).putExtra(P + "extra.SEEK_TO", seekTo);
        }
        service.onStartCommand(intent, 0, 1);
        // Runs the work the command posted, such as player callbacks and broadcasts, without
        // advancing the clock.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the latest broadcast with the action, or null if none came; each later match
     * overwrites the earlier one.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if ((P + "broadcast." + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private DataSource playedSource() {
        // The data source of the newest player, which is the source the last command played.
        return shadowOf(players.get(players.size() - 1)).getDataSource();
    }

    @Test
    public void playPausesResumesAtThePositionAndStops() {
        send("PLAY", 1, 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(1, playlist.getCurrentIndex());
        Intent state = last("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(P + "extra.STATE"));
        assertEquals(2, state.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertEquals(URL + "b.mp3", ((AudioItem) state.getParcelableExtra(P + "extra.CURRENT_ITEM")).fileName);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("audio_cache", shadowOf(service).getLastForegroundNotification().getChannelId());

        // Five seconds of playback move the shadow player's position to 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        send("PAUSE", -1, 0);
        assertEquals("Paused", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        // Five more seconds pass while paused; the resume below must still report 5000, not 10000,
        // because the position stays put during the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        send("PLAY", 1, 0);
        assertTrue(service.isPlaying());
        assertEquals(5000, service.getPosition());
        assertEquals(1, players.size()); // resumed, not restarted

        send("STOP", -1, 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // After STOP the position reads -1 rather than 0.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowTheRepeatMode() {
        send("PLAY", 0, 0);
        send("NEXT", -1, 0);
        assertEquals(1, service.currentTrackIndex);
        assertEquals(URL + "b.mp3", service.getCurrentItem().fileName);
        send("PREVIOUS", -1, 0);
        assertEquals(0, service.currentTrackIndex);
        send("PREVIOUS", -1, 0); // OFF stops at the first
        assertEquals(0, service.currentTrackIndex);

        // With ONE_TRACK, running 61 s past the 60-second track completes it and restarts the same
        // index 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        send("PLAY", 1, 0);
        send("PREVIOUS", -1, 0); // ONE_TRACK stays
        assertEquals(1, service.currentTrackIndex);

        // Index 2 is the last track: under ALL_TRACKS its completion wraps to index 0, and
        // PREVIOUS from 0 wraps back to 2.
        send("PLAY", 2, 0);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(0, service.currentTrackIndex); // wrapped
        assertTrue(service.isPlaying());
        send("PREVIOUS", -1, 0);
        assertEquals(2, service.currentTrackIndex); // wrapped back

        // Under OFF, completing the last track stops playback and leaves the index on it instead
        // of moving on.
        send("PLAY", 2, 0);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(2, service.currentTrackIndex);
    }

    @Test
    public void seekToStartsTheTrackThereAndPositionChangedReportsIt() {
        // SEEK_TO 30000 starts track 0 at 30 s, and POSITION_CHANGED reports both the file and
        // that offset.
        send("PLAY", 0, 30000);
        assertEquals(30000, service.getPosition());
        Intent position = last("POSITION_CHANGED");
        assertEquals(URL + "a.mp3", position.getStringExtra(P + "extra.FILE"));
        assertEquals(30000, position.getIntExtra(P + "extra.SEEK_POSITION", 0));
    }

    @Test
    public void aDownloadedItemPlaysFromItsCachedFileAndARemoteOneStreams() throws IOException {
        // A cache map in which only b.mp3 is marked DOWNLOADED, with an empty local file; the
        // shadow player never reads the file's contents.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        File file = new File(cache.getDirectory(), "b.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setFilePath(URL + "b.mp3", file.getPath());
        cache.setState(URL + "b.mp3", CacheState.DOWNLOADED);
        // Registering the map under this name is how the service finds it; tearDown registers null
        // again.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        // The shadow player knows media per data source, so the local path needs its own entry
        // beside the URL's.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(60000, 0));
        service.setUseCache(true);

        send("PLAY", 1, 0);
        assertEquals(DataSource.toDataSource(file.getPath()), playedSource());
        assertTrue(service.isPlayingFromCache());

        // a.mp3 has no cache entry, so the same service streams its URL instead.
        send("PLAY", 0, 0);
        assertEquals(DataSource.toDataSource(URL + "a.mp3"), playedSource());
        assertTrue(service.isStreaming());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aSourceThatFailsEndsInErrorWithItsMessage() {
        // Setting this data source throws, and the service must turn the failure into an ERROR
        // broadcast and a Stopped state.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "gone.mp3"), new IOException("404 Not Found"));
        playlist = new Playlist.PlaylistBuilder("other", "Other")
                .addTracks(new String[] {URL + "gone.mp3"}, new String[] {"Gone"}, new String[] {""}, new String[] {"live"})
                .build();
        service.setPlaylist(playlist);

        send("PLAY", 0, 0);
        // The message joins the track's title and the exception's message in the form "Unable to
        // play <title>: <message>".
        assertEquals("Unable to play Gone: 404 Not Found", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void playOfAnotherPlaylistHasItLoadedAndPlaysItWhenTheManagerHandsItOver() {
        // The load request goes out as an immutable PendingIntent that starts AudioCacheLoader
        // with the LOAD action.
        Intent load = new Intent(app, AudioCacheLoader.class).setAction("LOAD");
        Intent play = new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", "saved")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The service holds the "show" playlist, not "saved", so PLAY only fires the load intent;
        // no STATE_CHANGED is sent yet.
        service.onStartCommand(play, 0, 1);
        assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
        assertNull(last("STATE_CHANGED"));

        Playlist saved = new Playlist.PlaylistBuilder("saved", "Saved")
                .addTracks(new String[] {URL + "a.mp3", URL + "b.mp3", URL + "c.mp3"}, new String[] {"A", "B", "C"},
                        new String[] {"", "", ""}, new String[] {"remote", "remote", "remote"})
                .build();
        // setQueue hands over the loaded playlist, and the idle lets the service switch to it and
        // play the pending index 2, which is c.mp3.
        AudioService.setQueue(saved);
        idle();
        assertEquals(saved, service.getPlaylist());
        assertEquals(URL + "c.mp3", service.getCurrentItem().fileName);
        assertNotNull(last("STATE_CHANGED"));
        assertTrue(service.isPlaying());
    }
}
