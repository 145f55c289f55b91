/*
 * Drives one podcast page end to end inside Robolectric, from the launcher's list through the
 * episode screen to the row and options menus, and checks the audio and cache services' state
 * afterwards. setUp starts a local HTTP server that serves a generated RSS feed and one large
 * audio file, and points the HTTP proxy at it so the app's plain HTTP requests land there. The two
 * services are created once and registered as binders, and pump plays the system's part by handing
 * every started-service intent to its service until none is queued. Pages must be opened through
 * start or openList so that tearDown closes them before the services are destroyed and the static
 * playlist and cache registration are reset.
 */
package com.mivorio.dev455392.app1067059;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev455392.app1067059.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Podcast39752 from the launcher: its list, episode screen and playlist manager, with the audio
 * and cache services bound as the app binds them. The data's hosts reach the test's own server
 * on 127.0.0.1 through the http.proxyHost setting.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39752Test {
    /**
     * Prefix of the app's intent actions and extra keys, so the test can build and compare the
     * exact strings the services use.
     */
    private static final String P = "com.mivorio.dev455392.app1067059.";
    private static final String MEDIA = "http://media.mivorio.test/podcast39752/";
    private static final String INTRO = MEDIA + "intro.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service controller the test creates, including IntentService workers made in deliver,
     * so tearDown destroys them all.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Activities opened through start; close removes entries, so loops over this list iterate a
     * copy.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();
    private HttpServer server;
    /**
     * Episodes that the next feed request will contain; tests raise it between loads to tell a
     * reloaded list from a fresh expansion.
     */
    private int feedEpisodes = 2;
    /**
     * Counts feed requests, which shows whether a page loaded its saved list or fetched the feed
     * again.
     */
    private int feedHits;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Runs every AsyncTask on the calling thread, so a feed load or expansion finishes before
        // the click or lifecycle call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Any data source the player opens reports a 60000 ms duration and no preparation delay,
        // which is where the seek bar's maximum of 60000 comes from.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; the chosen port is read back below for the
        // proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/podcast39752/feed.xml", x -> {
            feedHits++;
            TestHttp.send(x, "application/rss+xml", feed().getBytes("UTF-8"));
        });
        // The intro is 2200000 zero bytes, large enough to cross the downloader's first progress
        // report at 2097152 bytes without finishing inside it.
        server.createContext("/podcast39752/intro.mp3", x -> TestHttp.send(x, "audio/mpeg", new byte[2200000]));
        server.start();
        // The contexts match on path alone, so requests to the feed's real host name reach this
        // server once the proxy points here.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Both services must be registered before any page opens, because the pages bind to them
        // while being set up.
        audio = bind(AudioService.class, P + "audio.action.START");
        cache = bind(AudioCacheService.class, P + "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : new ArrayList<>(open)) {
            close(controller);
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        // The loaded playlist and the registered cache are static, so clearing them stops one
        // test's list or cache states from carrying into the next.
        Podcast39752_PlaylistManager.setLoadedPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /**
     * Builds an RSS 2.0 feed with feedEpisodes items numbered from 1, each with a 12:34 duration
     * and an ep<i>.mp3 enclosure under MEDIA; with feedEpisodes at 2 it yields Episode 1 and
     * Episode 2.
     */
    private String feed() {
        StringBuilder rss = new StringBuilder("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Mivorio Weekly</title>");
        for (int i = 1; i <= feedEpisodes; i++) {
            rss.append("<item><title>Episode ").append(i).append("</title><description>About ").append(i)
                    .append("</description><pubDate>Mon, 06 Jan 2025 10:00:00 GMT</pubDate><itunes:duration>12:34</itunes:duration>")
                    .append("<enclosure url=\"").append(MEDIA).append("ep").append(i).append(".mp3\" type=\"audio/mpeg\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    /** A running service that the pages' bindService calls with this action reach. */
    private <T extends Service> T bind(Class<T> type, String action) {
        // The service is created but never started; its onStartCommand is called later by deliver.
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.add(controller);
        ComponentName name = new ComponentName(app, type);
        // Registers the binder returned by onBind for an intent with this action and component, so
        // a page's bindService with that intent receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type), name,
                controller.get().onBind(null));
        return controller.get();
    }

    /** Hands each started service request to its service, as the system would, until none is left. */
    private void pump() throws Exception {
        // Each call to next idles the main looper first, so work that a delivered intent posts,
        // including further service starts, is processed before the queue is checked again.
        for (Intent intent = next(); intent != null; intent = next()) {
            deliver(intent);
        }
    }

    /** The two bound services take the request in onStartCommand; the others are IntentServices. */
    private void deliver(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // Flags 0 and start id 1 stand for a plain first delivery; the same long-lived
            // instance takes every request, which keeps its state across the test.
            audio.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, 1);
        } else {
            // Any other component is treated as an IntentService: a fresh instance is built for
            // this one intent and kept in services so tearDown destroys it.
            ServiceController<?> worker = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.add(worker);
            // onHandleIntent is protected, so it is reached by reflection; it runs synchronously
            // on the test thread, and the work is done when deliver returns.
            java.lang.reflect.Method handle = worker.get().getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(worker.get(), intent);
        }
    }

    private Intent next() {
        idle();
        return shadowOf(app).getNextStartedService();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        // setup drives the activity through create, start, post-create and resume before the pump
        // hands the services whatever the page started while opening.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        open.add(controller);
        pump();
        return controller.get();
    }

    private void close(ActivityController<?> controller) {
        // Runs the remaining lifecycle steps in the order the system would; anything started
        // during them stays queued until the next pump.
        controller.pause().stop().destroy();
        open.remove(controller);
    }

    private void closeAll() throws Exception {
        for (ActivityController<?> controller : new ArrayList<>(open)) {
            close(controller);
        }
        // Pumps after closing, so requests that pages send while pausing or being destroyed, such
        // as saving or a late feed expansion, reach the services.
        pump();
    }

    /** Podcast39752 as the launcher opens it. */
    private Podcast39752 openList() throws Exception {
        // Goes through the launcher so that the page receives the same intent the launcher builds
        // for it, not one made by the test.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) shadowOf(launcher).getContentView();
        String[] pages = app.getResources().getStringArray(R.array.activity_000_classes);
        // The row to click is found by the page's class name in the launcher's class array, so its
        // position in that array doesn't matter.
        shadowOf(list).performItemClick(Arrays.asList(pages).indexOf(Podcast39752.class.getName()));
        return start(Podcast39752.class, shadowOf(launcher).getNextStartedActivity());
    }

    /** The episode screen a tap on the row opens. */
    private Podcast39752_Episode openEpisode(Podcast39752 list, int position) throws Exception {
        row(list, position).performClick();
        return start(Podcast39752_Episode.class, shadowOf(list).getNextStartedActivity());
    }

    private static RecyclerView recycler(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // A RecyclerView creates no view holders until it is measured and laid out, so every
        // lookup lays it out at a fixed 480 by 800 first.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static View row(Activity activity, int position) {
        RecyclerView recycler = recycler(activity);
        // After scrolling, the second recycler call lays the list out again so the holder for the
        // target position is bound; without it findViewHolderForAdapterPosition returns null for
        // rows off screen.
        recycler.scrollToPosition(position);
        return recycler(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The options menu as the page builds and prepares it. */
    private ContextMenuBuilder optionsMenu(Activity activity) {
        // Calls create and then prepare on a fresh menu, so the visibility of each item reflects
        // what the page's prepare step decided for the current state.
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private String sharedText(Activity activity) {
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Fails when the last started activity was not a share, so a wrong menu action cannot pass
        // by returning another intent's extra.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The context menu the view's long press opens. */
    private ContextMenuBuilder contextMenu(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        // Goes through the view's own context-menu path, which calls the listener the page
        // registered for the row.
        view.createContextMenu(menu);
        return menu;
    }

    /** The actions of a row's menu: its items' group ids. */
    private static List<Integer> groups(Menu menu) {
        // Rows' menu actions are told apart by group id, so the list of group ids in menu order
        // stands for which actions a row offers.
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private MenuItem group(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Fails with the groups the menu does hold, so a test shows which actions were offered
        // instead.
        throw new AssertionError("no item of group " + group + " in " + groups(menu));
    }

    private void select(Podcast39752 list, int position, int group) throws Exception {
        // Builds the row's menu afresh each time, so the item chosen reflects the row's current
        // state, then pumps so the service carries the action out.
        list.onContextItemSelected(group(contextMenu(row(list, position)), group));
        pump();
    }

    @Test
    public void listShowsTheExpandedFeedSavesItReloadsItAndRefreshes() throws Exception {
        Podcast39752 list = openList();
        RecyclerView recycler = recycler(list);
        // The three fixed entries are rows 0 to 2, so feed episode i sits at row i + 2; Episode 2
        // is row 4.
        assertEquals(5, recycler.getAdapter().getItemCount()); // asset, remote, live, two feed episodes
        assertEquals("Welcome", text(row(list, 0), R.id.row_title));
        View episode = row(list, 4);
        assertEquals("Episode 2", text(episode, R.id.row_title));
        assertEquals("12:34", text(episode, R.id.row_duration));
        assertEquals(android.text.format.DateFormat.getDateFormat(app).format(DateParser.parse("Mon, 06 Jan 2025 10:00:00 GMT")),
                text(episode, R.id.row_date));
        assertTrue(app.getFileStreamPath("Podcast39752_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Podcast39752_PlaylistManager.readStatus(app));
        // Closing the page leaves the expanded list saved for the next open.
        closeAll();

        // The feed now has three items, but the reopened page must show the saved five rows and
        // make no second request.
        feedEpisodes = 3;
        list = openList(); // the saved list is under a day old: loaded, not expanded
        assertEquals(1, feedHits);
        assertEquals(5, recycler(list).getAdapter().getItemCount());

        // Refresh fetches the feed again whatever the saved list's age: two hits and one more row,
        // Episode 3 at row 5.
        shadowOf(list).clickMenuItem(R.id.refresh);
        pump();
        assertEquals(2, feedHits);
        assertEquals(6, recycler(list).getAdapter().getItemCount());
        assertEquals("Episode 3", text(row(list, 5), R.id.row_title));

        // Starts playback so the service holds the playlist when the next expansion finishes.
        click(list, R.id.play);
        feedEpisodes = 4;
        shadowOf(list).clickMenuItem(R.id.refresh);
        closeAll(); // the expansion ends after the page has gone: the playing service takes it
        // Four feed episodes plus three fixed entries make seven tracks in the service's playlist,
        // while it keeps playing.
        assertEquals(7, audio.getPlaylist().size());
        assertTrue(audio.isPlaying());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreenAndUpReturns() throws Exception {
        // Row 3 is the first feed episode; the screen counts tracks from 1, so index 3 of 5 rows
        // reads 4 of 5.
        Podcast39752_Episode episode = openEpisode(openList(), 3);
        assertEquals("Episode 1", text(episode, R.id.title_text));
        assertEquals("About 1", text(episode, R.id.description_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
        assertEquals("4 of 5", text(episode, R.id.track_text));

        shadowOf(episode).clickMenuItem(android.R.id.home);
        // Up on the episode screen only finishes it; no new list page is started.
        assertTrue(episode.isFinishing());
    }

    @Test
    public void controlsOnBothScreensDriveTheServiceAndTheEpisodeScreenFollowsIt() throws Exception {
        Podcast39752 list = openList();
        // The list's transport buttons act on the service's current track, starting at track 0,
        // with next and prev moving the index by one.
        click(list, R.id.play);
        pump();
        assertEquals(0, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());
        click(list, R.id.next);
        pump();
        assertEquals(1, audio.currentTrackIndex);
        click(list, R.id.prev);
        pump();
        assertEquals(0, audio.currentTrackIndex);
        click(list, R.id.pause);
        pump();
        assertTrue(audio.isPaused());
        click(list, R.id.stop);
        pump();
        assertTrue(audio.isStopped());

        // Row 1 is the remote intro, so playing it from its screen streams it instead of playing a
        // local file.
        Podcast39752_Episode episode = openEpisode(list, 1);
        View play = episode.findViewById(R.id.play);
        View pause = episode.findViewById(R.id.pause);
        play.performClick();
        pump();
        assertTrue(audio.isStreaming());
        // Play and pause share one place on the screen: while playing, play is gone and pause
        // shows.
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertStatus(list, episode, R.string.status_streaming, R.string.status_streaming);
        assertFalse(groups(contextMenu(row(list, 1))).contains(14)); // no Stream while it streams
        // Five seconds of main-looper time let the screen's periodic update move the seek bar to
        // at least 4000 ms.
        idleFor(5);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 4000);

        // A user change of 20000 ms makes the service seek to 20 seconds, and the time label shows
        // 0:20.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        pump();
        assertEquals(20, audio.getPosition() / 1000);
        assertEquals("0:20", text(episode, R.id.time_current));
        View timeCurrent = episode.findViewById(R.id.time_current);
        // While playing, the time label turns invisible within two 500 ms steps; the loop stops
        // early once it does, and pausing shows it again.
        for (int i = 0; i < 2 && timeCurrent.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(View.INVISIBLE, timeCurrent.getVisibility());
        pause.performClick();
        pump();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.VISIBLE, timeCurrent.getVisibility());
        assertStatus(list, episode, R.string.status_paused, R.string.status_paused);
        play.performClick();
        pump();
        assertStatus(list, episode, R.string.status_streaming, R.string.status_streaming);
        shadowOf(episode).clickMenuItem(R.id.stop);
        pump();
        // After stop the row still reads Stopped while the episode screen's status text is empty.
        assertStatus(list, episode, 0, R.string.status_stopped); // the episode screen shows no text for Stopped
    }

    /** The episode screen's status text and the list row's (row 1); 0 for an empty text. */
    private void assertStatus(Podcast39752 list, Podcast39752_Episode episode, int screenText, int rowText) {
        assertEquals(screenText == 0 ? "" : app.getString(screenText), text(episode, R.id.status_text));
        assertEquals(app.getString(rowText), text(row(list, 1), R.id.row_status));
    }

    @Test
    public void downloadModeDownloadsWithProgressThenPlaysTheFileAndStreamModeStreams() throws Exception {
        Podcast39752 list = openList();
        Podcast39752_Episode episode = openEpisode(list, 3);
        // Default mode streams the intro; the pages are then closed before the play-mode
        // preference changes.
        click(episode, R.id.play);
        pump();
        assertTrue(audio.isStreaming());
        closeAll();

        // DOWNLOAD mode makes play fetch the file first; delete stays hidden until a download
        // exists.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        episode = openEpisode(openList(), 1);
        assertFalse(optionsMenu(episode).findItem(R.id.delete).isVisible());
        click(episode, R.id.play);
        pump();
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        // The bar's maximum is the file length in KiB, 2200000 / 1024 = 2148, and its value is at
        // least 2097152 / 1024 = 2048, so it stops below the maximum.
        assertEquals(2200000 / 1024, progress.getMax()); // one progress report once 2097152 bytes are in
        assertTrue(progress.getProgress() >= 2097152 / 1024 && progress.getProgress() < progress.getMax());
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertTrue(cache.isDownloaded(INTRO));
        Menu menu = optionsMenu(episode);
        assertTrue(menu.findItem(R.id.delete).isVisible());
        assertFalse(menu.findItem(R.id.download).isVisible());

        // Once downloaded, play uses the cached file for track 1 instead of streaming it.
        click(episode, R.id.play);
        pump();
        assertTrue(audio.isPlayingFromCache());
        assertEquals(1, audio.currentTrackIndex);
    }

    @Test
    public void rowMenusOfferDownloadsForRemoteEpisodesOnlyAndDownloadCancelDeleteAndDownloadAndPlay() throws Exception {
        Podcast39752 list = openList();
        // Asset and live-stream rows offer only play and share, with no download actions.
        assertEquals(Arrays.asList(15, 4), groups(contextMenu(row(list, 0)))); // asset: play, share
        assertEquals(Arrays.asList(15, 4), groups(contextMenu(row(list, 2)))); // live stream
        // The remote intro offers 11, 12, 14 and share; the steps below show 12 starts a download,
        // 11 downloads then plays, and 14 streams.
        assertEquals(Arrays.asList(11, 12, 14, 4), groups(contextMenu(row(list, 1))));

        list.onContextItemSelected(group(contextMenu(row(list, 1)), 12));
        // The download request is taken off the queue without being run, so the cancel can be
        // chosen while it is still pending.
        Intent download = next();
        assertEquals(INTRO, download.getStringExtra(P + "extra.FROM_URI"));
        // With the state set to DOWNLOADING the row offers 13, and choosing it sends a cancel for
        // the same URI.
        cache.setState(INTRO, CacheState.DOWNLOADING); // as the downloader reports once it runs
        list.onContextItemSelected(group(contextMenu(row(list, 1)), 13));
        Intent cancel = next();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(INTRO, cancel.getStringExtra(P + "extra.FROM_URI"));

        // The download queued earlier is run anyway, so after it the file is cached and the row
        // offers play, delete (19) and share.
        deliver(download);
        pump();
        assertTrue(cache.isDownloaded(INTRO));
        assertEquals("Downloaded", text(row(list, 1), R.id.row_status));
        assertEquals(Arrays.asList(15, 19, 4), groups(contextMenu(row(list, 1))));
        // Group 19 deletes the cached file and shows the deletion toast.
        select(list, 1, 19);
        assertFalse(cache.isDownloaded(INTRO));
        assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());

        // Group 11 downloads the file and starts playing it as track 1.
        select(list, 1, 11);
        assertTrue(cache.isDownloaded(INTRO));
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.currentTrackIndex);
    }

    @Test
    public void rowMenusStreamPauseRewindStopPlayAndShare() throws Exception {
        Podcast39752 list = openList();
        // The group actions on row 1 are 14 to stream, 16 to pause, 18 to rewind to position 0 and
        // 17 to stop.
        select(list, 1, 14);
        assertTrue(audio.isStreaming());
        assertEquals(1, audio.currentTrackIndex);
        idleFor(5);
        select(list, 1, 16);
        assertTrue(audio.isPaused());
        select(list, 1, 18);
        assertEquals(0, audio.getPosition());
        select(list, 1, 17);
        assertTrue(audio.isStopped());

        // Group 15 on the asset row plays it as track 0, and group 4 shares its title and file
        // name.
        select(list, 0, 15);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);
        select(list, 0, 4);
        assertEquals("Listening to Welcome welcome.wav", sharedText(list));
    }

    @Test
    public void optionsMenusShareGoToTheCurrentTrackOpenPreferencesSetRepeatAndStop() throws Exception {
        Podcast39752 list = openList();
        // Streams Episode 1, track 3, so the options menus have a current track to share and go
        // to.
        select(list, 3, 14);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.share);
        assertEquals("Listening to Episode 1 " + MEDIA + "ep1.mp3", sharedText(list));
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Going to the current track from the list starts the episode screen with TRACK_INDEX set
        // to 3, the playing track.
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast39752_Episode.class.getName(), current.getComponent().getClassName());
        assertEquals(3, current.getIntExtra("TRACK_INDEX", -1));

        Podcast39752_Episode episode = openEpisode(list, 0);
        shadowOf(episode).clickMenuItem(R.id.share);
        assertEquals("Listening to Welcome welcome.wav", sharedText(episode));
        // On the episode screen, going to the current track replaces the shown episode in place:
        // the screen opened at row 0 now shows Episode 1.
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 1", text(episode, R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.stop);
        pump();
        assertTrue(audio.isStopped());
    }

    @Test
    public void repeatIndicatorCyclesTheModesAndALoadOrAnExpandKeepsTheStoredMode() throws Exception {
        Podcast39752 list = openList();
        click(list, R.id.play);
        pump();
        // Each tap on the indicator moves one step through ONE_TRACK, ALL_TRACKS and OFF, and
        // shows a matching toast.
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // Two more taps leave the mode at ALL_TRACKS; that mode is saved with the list when the
        // pages close.
        click(list, R.id.indicator_repeat);
        click(list, R.id.indicator_repeat);
        closeAll();

        list = openList(); // the saved list is loaded
        click(list, R.id.play);
        pump();
        // The saved repeat mode returns with the loaded list, and the refresh that grows it to six
        // tracks keeps it.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        feedEpisodes = 3;
        shadowOf(list).clickMenuItem(R.id.refresh);
        pump();
        assertEquals(6, audio.getPlaylist().size());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    }

    @Test
    public void leavingAndComingBackKeepsTheListPositionThePlayPositionAndTheCacheStates() throws Exception {
        // Thirty episodes give 33 rows, enough that row 20 lies well below the first screen.
        feedEpisodes = 30;
        AudioCacheMap pageCache = new AudioCacheMap(8, null);
        // A page cache file written before the page opens, holding Episode 2 paused at 12000 ms,
        // shows up as row 4's state.
        pageCache.setProgressAndState(MEDIA + "ep2.mp3", 12000, CacheState.PAUSED);
        pageCache.save(app.getFileStreamPath("Podcast39752_cache.dat"));
        Podcast39752 list = openList();
        assertEquals("Paused", text(row(list, 4), R.id.row_status)); // merged into audio_cache.dat
        // Opening row 20 scrolls the list there, so the first fully visible row is above 10; the
        // seek to 30000 ms sets a play position to restore.
        Podcast39752_Episode episode = openEpisode(list, 20);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        LinearLayoutManager layout = (LinearLayoutManager) recycler(list).getLayoutManager();
        int top = layout.findFirstCompletelyVisibleItemPosition();
        assertTrue(top > 10);
        closeAll();

        // Index 1 is the cache service, because setUp binds audio first and cache second and
        // workers are only appended after them.
        services.remove(1).destroy(); // the cache service bound in setUp
        pump();
        // Clearing the registration makes the rebound cache service start from its saved file, not
        // from state left in memory.
        AudioCacheService.registerCache("audio_cache.dat", null); // a new process
        cache = bind(AudioCacheService.class, P + "AudioCache.action.START");
        list = openList();
        layout = (LinearLayoutManager) recycler(list).getLayoutManager();
        // The reopened list returns to the same first row, row 4 still reads Paused, and row 20's
        // screen restores the 30000 ms position as 0:30.
        assertEquals(top, layout.findFirstCompletelyVisibleItemPosition());
        assertEquals("Paused", text(row(list, 4), R.id.row_status));
        episode = openEpisode(list, 20);
        assertEquals(30000, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:30", text(episode, R.id.time_current));
    }
}
