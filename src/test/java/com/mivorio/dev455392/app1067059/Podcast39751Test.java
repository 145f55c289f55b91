/*
 * Runs the Podcast39751 list and episode screens end to end, opened from LauncherActivity, with
 * real AudioService and AudioCacheService instances that the screens bind to. Robolectric only
 * records started services, so run() delivers them. Intents for AudioService and AudioCacheService
 * go to the bound instances; any other service is built and its onHandleIntent is called,
 * repeating until no request is left. Tests click views and menus, move the seek bar, and read
 * state back from the services, the views and the saved files. Static state such as the registered
 * cache and the stashed playlist is cleared in setUp, and tearDown destroys every screen and
 * service.
 */
package com.mivorio.dev455392.app1067059;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev455392.app1067059.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Podcast39751's jobs, each run from the launcher: the page's own services get what it starts,
 * the feed and the audio come from the test's server on 127.0.0.1 (the data's host names reach it
 * through the http.proxyHost setting), and the shadow media player plays every source.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39751Test {
    private static final String P = "com.mivorio.dev455392.app1067059.";
    /**
     * Row 1's remote track, which the tests stream, download, play from the cache and share.
     */
    private static final String TRAILER = "http://media.mivorio.test/podcast39751/trailer.mp3";
    private static final String EP1 = "http://media.mivorio.test/podcast39751/ep1.mp3";
    private static final String PUB_DATE = "Mon, 01 Jan 2024 10:00:00 GMT";
    /**
     * Two episodes; the first has a description, a publication date and a "1:05" duration, which
     * the rows and the episode screen are checked against.
     */
    private static final String FEED = "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Show</title>"
            + "<item><title>Episode one</title><description>First of the show.</description><pubDate>" + PUB_DATE
            + "</pubDate><itunes:duration>1:05</itunes:duration><enclosure url=\"" + EP1 + "\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode two</title><enclosure url=\"http://media.mivorio.test/podcast39751/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Counts feed fetches, which tells a saved list apart from one fetched again.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    private HttpServer server;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server sends each request to the longest matching context path, so the feed is
        // served here and every other file under /podcast39751/ goes to the handler below.
        server.createContext("/podcast39751/feed.xml", x -> {
            feedRequests.incrementAndGet();
            TestHttp.send(x, "application/rss+xml", FEED.getBytes("UTF-8"));
        });
        // Each audio file is 2,200,000 zero bytes, which the download test's progress numbers are
        // worked from.
        server.createContext("/podcast39751/", x -> TestHttp.send(x, "audio/mpeg", new byte[2200000])); // past one progress chunk
        server.start();
        // JVM-wide settings: tearDown clears them so other test classes connect directly again.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once on the calling thread, so a click's background work is done when
        // the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Any data source gets a 60-second track with no preparation delay, so no test has to
        // register its URLs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        // Removes the cache and the stashed playlist that an earlier test may have left in static
        // fields.
        AudioCacheService.registerCache("audio_cache.dat", null);
        Podcast39751_PlaylistManager.stashPlaylist(null);
        // Both services are bound before any screen opens, so the screens' bindService calls find
        // these instances.
        audio = bound(AudioService.class, "audio.action.START");
        cache = bound(AudioCacheService.class, "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        // Their receivers would outlive the test in the local broadcasts, and so would the services'.
        for (ActivityController<?> screen : screens) {
            // Some tests destroy screens themselves; those are skipped here.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** A service the pages bind with the given action gets this instance's binder. */
    private <T extends Service> T bound(Class<T> type, String action) {
        ServiceController<T> service = Robolectric.buildService(type).create();
        services.add(service);
        // A bind intent with the P-prefixed action, aimed at the service class, gets this
        // instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + action, null, app, type),
                new ComponentName(app, type), service.get().onBind(null));
        return service.get();
    }

    /** Destroys the service instance, as a process ending would. */
    private void drop(Service instance) {
        // Iterates over a copy, because the matching controller is removed from the list inside
        // the loop.
        for (ServiceController<?> service : new ArrayList<>(services)) {
            if (service.get() == instance) {
                services.remove(service);
                service.destroy();
            }
        }
    }

    /** Hands every started service request to its service, as the system would, until none is left. */
    private void run() throws Exception {
        // onHandleIntent is protected, so reflection calls it.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Runs posted work first, since that work may be what starts the services.
        idle();
        // Idles after each intent, because handling one can post work or start more services, and
        // the loop only ends when nothing is queued.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                // Other services are built with their intent, and onHandleIntent runs on this
                // thread, so their work is done before the loop goes on.
                ServiceController<?> service = Robolectric.buildService(type.asSubclass(Service.class), intent).create();
                services.add(service);
                handle.invoke(service.get(), intent);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<Podcast39751> openPage() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) shadowOf(launcher).getContentView();
        // Clicks the launcher row whose text is the page's title; the page is then built from the
        // intent that click started.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (app.getString(R.string.Podcast39751_activity_title).equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        ActivityController<Podcast39751> page = Robolectric.buildActivity(Podcast39751.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        screens.add(page);
        // Delivers the services the page started, such as the playlist load and feed expansion,
        // before the test looks at it.
        run();
        return page;
    }

    /** Taps the row, then opens the episode screen the tap started. */
    private ActivityController<Podcast39751_Episode> openEpisode(Podcast39751 page, int row) throws Exception {
        // Lays out the list first, since a RecyclerView has no child rows to click until it is
        // laid out.
        rows(page, 2000).getChildAt(row).performClick();
        ActivityController<Podcast39751_Episode> episode = Robolectric.buildActivity(Podcast39751_Episode.class,
                shadowOf(page).getNextStartedActivity()).setup();
        screens.add(episode);
        run();
        return episode;
    }

    /** The page's list laid out at the given height. */
    private static RecyclerView rows(Podcast39751 page, int height) {
        // At 480 wide and 2000 high all five rows are children; a smaller height leaves only the
        // rows that fit.
        RecyclerView recycler = (RecyclerView) page.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, height);
        return recycler;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The row's long-press menu: its group ids, which name the actions. */
    private static ContextMenuBuilder menu(Podcast39751 page, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        rows(page, 2000).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private static Set<Integer> groups(ContextMenuBuilder menu) {
        Set<Integer> groups = new HashSet<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void choose(Podcast39751 page, int row, int group) throws Exception {
        // choose() also delivers the services the action started; select() leaves them queued so a
        // test can inspect the intent.
        select(page, row, group);
        run();
    }

    private static void select(Podcast39751 page, int row, int group) {
        ContextMenuBuilder menu = menu(page, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Each item in the group must report it was handled.
                assertTrue(page.onContextItemSelected(item));
            }
        }
    }

    @Test
    public void listShowsTheExpandedFeedSavesItReloadsItWithinADayAndRefreshes() throws Exception {
        ActivityController<Podcast39751> first = openPage();
        RecyclerView rows = rows(first.get(), 2000);
        assertEquals(5, rows.getChildCount()); // asset, remote, the feed's two episodes, live
        assertEquals("Welcome", text(rows.getChildAt(0), R.id.row_title));
        assertEquals("Episode one", text(rows.getChildAt(2), R.id.row_title));
        // The date row shows the feed's pubDate parsed and then formatted in the app's locale date
        // format.
        assertEquals(DateFormat.getDateFormat(app).format(DateParser.parse(PUB_DATE)), text(rows.getChildAt(2), R.id.row_date));
        assertEquals("1:05", text(rows.getChildAt(2), R.id.row_duration));
        assertEquals(1, feedRequests.get());
        assertEquals(PlaylistStatus.SAVED, Podcast39751_PlaylistManager.getStatus(app));
        // Destroying the page and running its services leaves the saved list on disk for the next
        // open.
        first.pause().stop().destroy();
        run();

        ActivityController<Podcast39751> again = openPage();
        assertEquals(5, rows(again.get(), 2000).getChildCount());
        assertEquals(1, feedRequests.get()); // the saved list, under a day old
        // Refresh fetches the feed again even though the saved list is fresh.
        shadowOf(again.get()).clickMenuItem(R.id.refresh);
        run();
        assertEquals(2, feedRequests.get());
        again.pause().stop().destroy();
        run();

        File saved = app.getFileStreamPath("Podcast39751_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // expandedTime is set 25 × 3600 × 1000 = 90,000,000 ms back, past a day, so the next open
        // must fetch the feed again.
        Files.write(saved.toPath(), json.put("expandedTime", System.currentTimeMillis() - 25 * 3600 * 1000L).toString().getBytes("UTF-8"));
        assertEquals(5, rows(openPage().get(), 2000).getChildCount());
        assertEquals(3, feedRequests.get()); // stale: expanded again
    }

    @Test
    public void tappingAnEpisodeShowsItAndUpReturnsToTheList() throws Exception {
        Podcast39751_Episode episode = openEpisode(openPage().get(), 2).get();
        assertEquals("Episode one", text(episode.getWindow().getDecorView(), R.id.title_text));
        assertEquals("First of the show.", text(episode.getWindow().getDecorView(), R.id.description_text));
        assertTrue(text(episode.getWindow().getDecorView(), R.id.date_text).length() > 0);
        // Row 2 is the third of the five tracks.
        assertEquals("3 of 5", text(episode.getWindow().getDecorView(), R.id.track_text));
        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(episode.isFinishing());
    }

    @Test
    public void bothScreensDriveAudioServiceAndFollowItsBroadcasts() throws Exception {
        Podcast39751 page = openPage().get();
        // The page's play button starts track 0, the asset titled Welcome.
        page.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Welcome", audio.getCurrentItem().title);
        page.findViewById(R.id.next).performClick();
        run();
        assertEquals(TRAILER, audio.getCurrentItem().fileName);
        page.findViewById(R.id.prev).performClick();
        run();
        assertEquals(0, audio.currentTrackIndex);
        page.findViewById(R.id.pause).performClick();
        run();
        assertTrue(audio.isPaused());
        page.findViewById(R.id.stop).performClick();
        run();
        assertTrue(audio.isStopped());

        // Row 1 is the remote trailer, which is not cached, so playing it streams.
        Podcast39751_Episode episode = openEpisode(page, 1).get();
        View play = episode.findViewById(R.id.play);
        View pause = episode.findViewById(R.id.pause);
        play.performClick();
        run();
        assertTrue(audio.isStreaming());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.GONE, play.getVisibility());
        assertStatus(page, episode, R.string.status_streaming, R.string.status_streaming);
        assertFalse(groups(menu(page, 1)).contains(14)); // no Stream while it streams
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 30000 ms; the checks compare whole seconds because
        // playback moves on meanwhile.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30, audio.getPosition() / 1000);
        assertEquals(30, seekBar.getProgress() / 1000);
        assertEquals("0:30", text(episode.getWindow().getDecorView(), R.id.time_current));
        View timeCurrent = episode.findViewById(R.id.time_current);
        // At most two 500 ms blink steps, stopping as soon as the current-time text is hidden.
        for (int i = 0; i < 2 && timeCurrent.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // a blink step
        }
        assertEquals(View.INVISIBLE, timeCurrent.getVisibility());
        pause.performClick();
        run();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.VISIBLE, timeCurrent.getVisibility()); // not left hidden by the blink
        assertStatus(page, episode, R.string.status_paused, R.string.status_paused);
        play.performClick();
        run();
        assertStatus(page, episode, R.string.status_streaming, R.string.status_streaming);
        shadowOf(episode).clickMenuItem(R.id.stop);
        run();
        assertStatus(page, episode, 0, R.string.status_stopped); // the episode screen shows no text for Stopped
    }

    /** The episode screen's status text and the list row's (row 1); 0 for an empty text. */
    private void assertStatus(Podcast39751 page, Podcast39751_Episode episode, int screenText, int rowText) {
        assertEquals(screenText == 0 ? "" : app.getString(screenText), text(episode.getWindow().getDecorView(), R.id.status_text));
        assertEquals(app.getString(rowText), text(rows(page, 2000).getChildAt(1), R.id.row_status));
    }

    @Test
    public void backOnTheListAfterPlayingFromAnEpisodeScreenTheServiceKeepsThePlayedTrack() throws Exception {
        ActivityController<Podcast39751> page = openPage();
        ActivityController<Podcast39751_Episode> episode = openEpisode(page.get(), 1);
        // The list is paused and stopped while the episode screen plays, as when it sits in the
        // back stack.
        page.pause().stop();
        episode.get().findViewById(R.id.play).performClick();
        run();
        assertEquals(TRAILER, audio.getCurrentItem().fileName);
        assertTrue(episode.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        episode.pause().stop().destroy();
        page.restart().start().resume();
        run();
        // On coming back, the list leaves the service on the track the episode screen played
        // instead of resetting it.
        assertEquals(1, audio.currentTrackIndex);
        shadowOf(page.get()).clickMenuItem(R.id.goto_current_track);
        assertEquals(1, shadowOf(page.get()).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void downloadModeDownloadsWithProgressThenPlaysAndStreamModeStreams() throws Exception {
        ActivityController<Podcast39751_Episode> controller = openEpisode(openPage().get(), 1);
        Podcast39751_Episode episode = controller.get();
        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.isStreaming());
        assertEquals(TRAILER, audio.getCurrentItem().fileName);
        shadowOf(episode).clickMenuItem(R.id.stop);
        run();

        // Switches the default play mode to DOWNLOAD; the screen is then taken through stop and
        // start before the next click.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        controller.pause().stop().start().resume();
        run();
        assertFalse(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible()); // not downloaded yet
        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(cache.isDownloaded(TRAILER));
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        // The maximum is the size in kB: 2,200,000 / 1024 = 2148.
        assertEquals(2200000 / 1024, progress.getMax());
        // The last progress is at least 2,097,152 / 1024 = 2048 kB, one full progress chunk, but
        // below the maximum.
        assertTrue(progress.getProgress() >= 2097152 / 1024 && progress.getProgress() < progress.getMax());
        assertEquals(app.getString(R.string.status_downloaded), text(episode.getWindow().getDecorView(), R.id.status_text));
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        // In DOWNLOAD mode the first click only downloads; the second click plays from the cache.
        assertTrue(audio.isStopped());

        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.isPlayingFromCache());
        assertEquals(TRAILER, audio.getCurrentItem().fileName);
    }

    @Test
    public void everyRowMenuActionDoesWhatItSays() throws Exception {
        Podcast39751 page = openPage().get();
        // Group 15 is play and group 4 is share, the only actions for rows with nothing to
        // download.
        Set<Integer> playAndShare = new HashSet<>(Arrays.asList(15, 4));
        assertEquals(playAndShare, groups(menu(page, 0))); // asset: nothing to download
        assertEquals(playAndShare, groups(menu(page, 4))); // live stream
        // A remote, not yet downloaded track offers download-and-play (11), download (12), stream
        // (14) and share (4).
        assertEquals(new HashSet<>(Arrays.asList(11, 12, 14, 4)), groups(menu(page, 1)));

        cache.setState(TRAILER, CacheState.DOWNLOADING);
        // While downloading, only cancel (13) and share are offered.
        assertEquals(new HashSet<>(Arrays.asList(13, 4)), groups(menu(page, 1)));
        select(page, 1, 13); // cancel download: the downloader is told
        // select() left the cancel request queued, so it can be read here instead of being
        // delivered.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(TRAILER, cancel.getStringExtra(P + "extra.FROM_URI"));
        // No downloader ran, so the test marks the download cancelled itself before downloading
        // again.
        cache.setState(TRAILER, CacheState.CANCELLED);

        choose(page, 1, 12); // download
        assertTrue(cache.isDownloaded(TRAILER));
        choose(page, 1, 19); // delete
        assertFalse(cache.isDownloaded(TRAILER));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        choose(page, 1, 11); // download and play
        assertTrue(cache.isDownloaded(TRAILER));
        assertTrue(audio.isPlaying());
        assertEquals(TRAILER, audio.getCurrentItem().fileName);
        assertTrue(audio.isPlayingFromCache());
        // Moves playback to 20 s, so that the rewind below has a position to reset.
        audio.seekTo(20000);
        run();
        choose(page, 1, 16); // pause
        assertTrue(audio.isPaused());
        choose(page, 1, 18); // rewind
        assertEquals(0, audio.getPosition());
        // Rewind resets both the player position and the cache's stored progress for the track to
        // 0.
        assertEquals(0, cache.getProgress(TRAILER));
        choose(page, 1, 17); // stop
        assertTrue(audio.isStopped());

        // Deletes the download again, so that stream (14) plays from the network.
        choose(page, 1, 19);
        choose(page, 1, 14); // stream
        assertTrue(audio.isStreaming());
        choose(page, 0, 15); // play
        assertEquals("Welcome", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());

        choose(page, 2, 4); // share
        String shared = shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The shared text names the episode and then the show, and ends with the enclosure URL;
        // what sits between them is not checked.
        assertTrue(shared, shared.startsWith("Listening to Episode one (Show, ") && shared.endsWith(") " + EP1));
    }

    @Test
    public void optionsMenusShareGoToTheTrackOpenPreferencesSetRepeatAndStop() throws Exception {
        Podcast39751 page = openPage().get();
        page.findViewById(R.id.play).performClick();
        run();
        shadowOf(page).clickMenuItem(R.id.share);
        // The text names the current track and its file, since Welcome is playing.
        assertEquals("Listening to Welcome welcome.wav", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(page).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // The repeat items set the mode on the service's playlist, not on a copy kept by the page.
        shadowOf(page).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        shadowOf(page).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        shadowOf(page).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        shadowOf(page).clickMenuItem(R.id.goto_current_track);
        Intent current = shadowOf(page).getNextStartedActivity();
        assertEquals(Podcast39751_Episode.class.getName(), current.getComponent().getClassName());
        // Track 0 is playing, so go-to-current opens the episode screen at index 0.
        assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));

        Podcast39751_Episode episode = openEpisode(page, 2).get();
        // The episode screen shows row 2, and go-to-current switches it to the playing Welcome
        // track.
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Welcome", text(episode.getWindow().getDecorView(), R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.share);
        assertEquals("Listening to Welcome welcome.wav", shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(episode).clickMenuItem(R.id.stop);
        run();
        assertTrue(audio.isStopped());
        // Stop from the list while already stopped leaves the service stopped.
        shadowOf(page).clickMenuItem(R.id.stop);
        run();
        assertTrue(audio.isStopped());
    }

    @Test
    public void repeatIndicatorCyclesTheModesAndANewStartKeepsTheStoredOne() throws Exception {
        ActivityController<Podcast39751> first = openPage();
        View repeat = first.get().findViewById(R.id.indicator_repeat);
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        // Four clicks cycle ONE_TRACK, ALL_TRACKS, OFF and ONE_TRACK again, each with its own
        // toast, ending on ONE_TRACK.
        for (int i = 0; i < 4; i++) {
            repeat.performClick();
            assertEquals(modes[i % 3], audio.getPlaylist().repeatMode);
            assertEquals(app.getString(toasts[i % 3]), ShadowToast.getTextOfLatestToast());
        }
        first.pause().stop().destroy();
        run();

        drop(audio); // a new process: a new audio service holds no playlist
        audio = bound(AudioService.class, "audio.action.START");
        openPage();
        // The new service gets the repeat mode back from what the page stored, not from the old
        // service.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
    }

    @Test
    public void leavingAndComingBackKeepsListPositionPlayPositionAndCacheStates() throws Exception {
        // A page-specific cache file in which the trailer is paused at 12000 ms.
        AudioCacheMap pageCache = new AudioCacheMap(8, null);
        pageCache.setProgressAndState(TRAILER, 12000, CacheState.PAUSED);
        pageCache.save(app.getFileStreamPath("Podcast39751_cache.dat"));
        ActivityController<Podcast39751> first = openPage();
        assertFalse(app.getFileStreamPath("Podcast39751_cache.dat").exists()); // merged into audio_cache.dat
        int rowHeight = rows(first.get(), 2000).getChildAt(0).getHeight();
        first.get().layoutManager.scrollToPosition(2);
        // Scrolled to row 2 and laid out one and a half rows high, so row 2 is the only row fully
        // visible.
        rows(first.get(), rowHeight * 3 / 2);
        first.pause().stop().destroy();
        run();

        // The cache name is cleared before binding the new service, so it must read
        // audio_cache.dat, which now holds the merged entry.
        drop(cache); // a new process: a new cache service reads audio_cache.dat
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache = bound(AudioCacheService.class, "AudioCache.action.START");
        Podcast39751 page = openPage().get();
        rows(page, rowHeight * 3 / 2);
        assertEquals(2, page.layoutManager.findFirstCompletelyVisibleItemPosition());
        assertEquals(app.getString(R.string.status_paused), text(rows(page, 2000).getChildAt(1), R.id.row_status));
        choose(page, 1, 14); // stream, from where it was left
        // Streaming resumes at the stored 12000 ms, which is 12 seconds.
        assertEquals(12, audio.getPosition() / 1000);
    }
}
