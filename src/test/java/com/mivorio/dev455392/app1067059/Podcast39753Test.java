/*
 * Robolectric tests that drive the podcast list page and its episode page the way a user would,
 * against a local HTTP server that serves either an RSS feed or a block of zero bytes for any
 * media path. setUp starts that server, routes plain http traffic to it through the proxy system
 * properties, and creates the player and cache services so that pages which bind to them get these
 * same instances. Tests open pages through the launcher, then call pump to deliver every service
 * start the app queued and to idle the main looper until nothing is left. The server thread and
 * the test thread share feed and feedFetches. tearDown leaves the pages before it destroys the
 * services.
 */
package com.mivorio.dev455392.app1067059;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev455392.app1067059.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast39753 opened from the launcher, with the app's services run as the app runs them; its
 * feed and media hosts reach the test's own HTTP server on 127.0.0.1 through the http proxy
 * setting.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39753Test {
    /**
     * Prefix for the app's intent actions and extras, used to build filters and to compare actions
     * such as the download cancel.
     */
    private static final String P = "com.mivorio.dev455392.app1067059.";
    /**
     * Base URL of every enclosure in the feed; requests to this host reach the local server only
     * because of the proxy properties set in setUp.
     */
    private static final String MEDIA = "http://media.mivorio.test/podcast39753/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of every service built by service(), kept so stopServices can destroy them all,
     * including the IntentService workers that pump creates.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Pages opened by openList and openEpisode, in opening order; leave pauses, stops and destroys
     * them and then empties this list.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private HttpServer server;
    /**
     * Replaced by tests to change what the next refresh fetches; volatile because the server's
     * handler thread reads it.
     */
    private volatile String feed;
    /**
     * Counts only requests whose path ends in feed.xml, so tests can tell a freshly fetched list
     * from a saved one that was reloaded.
     */
    private volatile int feedFetches;
    /**
     * The single player instance; pump sends AudioService start commands here instead of building
     * a new service.
     */
    private AudioService audio;
    /**
     * The single cache instance; pump sends AudioCacheService commands here as well.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Makes AsyncTask work run at once on the calling thread, so a fetch or download finishes
        // before pump returns and its results can be asserted right away.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Code that checks the external storage state sees it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        feed = feed(8);
        // Port 0 lets the OS choose a free port, which the proxy port property then reads back
        // from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Any request that is not for the feed is answered as audio, so every episode URL and
            // the trailer get the same body.
            boolean isFeed = x.getRequestURI().getPath().endsWith("feed.xml");
            byte[] body = isFeed ? feed.getBytes("UTF-8") : new byte[2200000]; // past one progress step
            feedFetches += isFeed ? 1 : 0;
            x.getResponseHeaders().add("Content-Type", isFeed ? "application/rss+xml" : "audio/mpeg");
            // The length is sent up front, so clients see a fixed content length; a downloader can
            // use it to work out its progress.
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // With these properties set, java.net http connections go to the local server, whatever
        // host the URL names; tearDown clears them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // A 60000 ms duration, so a seek to 30000 lands halfway through the track; the second
        // argument is the preparation delay, here zero.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0)); // every URL, asset and cached file
        startServices();
    }

    /** The player and the cache as a new process has them; the pages bind these. */
    private void startServices() {
        // Called with the same arguments before the services exist and again in tearDown, so each
        // test starts from the same registration.
        AudioCacheService.registerCache("audio_cache.dat", null);
        audio = service(AudioService.class, null);
        cache = service(AudioCacheService.class, null);
        // Any bind to AudioService now returns this instance's binder, so a page and the test see
        // one player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        // The cache service is bound through its START action intent; a bind made with another
        // intent does not get this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        // Pages stop first, and their onStop work, such as saving the list, still finds the
        // services alive.
        leave();
        stopServices();
        AudioCacheService.registerCache("audio_cache.dat", null);
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** An RSS feed of episodes n down to 1, newest first. */
    private static String feed(int n) {
        // The itunes namespace is declared because every item carries an itunes:duration element.
        StringBuilder rss = new StringBuilder("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>");
        // Counts down, so feed(2) yields Episode 2 and then Episode 1; every item has the same
        // pubDate and a 1:05 duration, and its enclosure is MEDIA plus epN.mp3.
        for (int i = n; i > 0; i--) {
            rss.append("<item><title>Episode ").append(i).append("</title><description>About Episode ").append(i)
                    .append("</description><pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate><itunes:duration>1:05</itunes:duration>")
                    .append("<enclosure type=\"audio/mpeg\" url=\"").append(MEDIA).append("ep").append(i).append(".mp3\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // IntentFilter rejects an intent that carries a category the filter lacks, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private void stopServices() throws Exception {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        services.clear();
        // pump runs afterwards, so services started from onDestroy are handled too.
        pump();
    }

    private <T extends Service> T service(Class<T> type, Intent intent) {
        // Only create() runs, so onCreate has happened but no start command; pump delivers start
        // commands later.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        services.add(controller);
        return controller.get();
    }

    private static void idle() {
        // Runs every main-looper task already due; tasks posted with a delay wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the app has started: the bound services take their commands, the IntentServices their work. */
    private void pump() throws Exception {
        idle();
        // After each intent is handled the looper is idled again, so messages it posted and
        // services it started are drained before the loop stops on an empty queue.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // startId 1 and flags 0 for every command; the long-lived instances handle the
                // intent directly.
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                // Any other started service is taken to be an IntentService and is built fresh
                // with its intent.
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                Service worker = service(type, intent);
                // getDeclaredMethod finds only a method declared on that exact class, so each such
                // worker must declare onHandleIntent itself; setAccessible lets the protected
                // method be called.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker, intent);
            }
        }
    }

    /** The user leaves the pages opened so far. */
    private void leave() throws Exception {
        for (ActivityController<?> activity : activities) {
            // Full teardown in opening order, so each page's pause and stop callbacks run before
            // it is destroyed.
            activity.pause().stop().destroy();
        }
        activities.clear();
        pump();
    }

    private Podcast39753 openList() throws Exception {
        // Closes earlier pages first, so only the new page and the pages opened after it are live.
        leave();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) shadowOf(launcher).getContentView();
        int row = 0;
        // The launcher must list this title; the search has no other way to stop.
        while (!"Mivorio Podcast 3".equals(list.getAdapter().getItem(row))) {
            row++;
        }
        shadowOf(list).performItemClick(row);
        // The page is built from the intent the row click started, so it gets the same extras the
        // launcher sets.
        ActivityController<Podcast39753> page = Robolectric.buildActivity(Podcast39753.class, shadowOf(launcher).getNextStartedActivity());
        activities.add(page);
        page.setup();
        // Setup may start services, such as the feed fetch; pump runs them, so the list is filled
        // on return.
        pump();
        return page.get();
    }

    private Podcast39753_Episode openEpisode(Podcast39753 page, int row) throws Exception {
        // The row must already be laid out; findViewByPosition returns null for an off-screen row.
        page.recyclerView.getLayoutManager().findViewByPosition(row).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        ActivityController<Podcast39753_Episode> episode = Robolectric.buildActivity(Podcast39753_Episode.class, intent);
        activities.add(episode);
        episode.setup();
        pump();
        return episode.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowText(Podcast39753 page, int row, int id) {
        return ((TextView) page.recyclerView.getLayoutManager().findViewByPosition(row).findViewById(id)).getText().toString();
    }

    /** The row's context menu, built as a long-press builds it. */
    private static ContextMenuBuilder menu(Podcast39753 page, int row) {
        // Scrolling and then idling lays the row out, so findViewByPosition can find rows further
        // down, such as row 9.
        page.recyclerView.scrollToPosition(row);
        idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        // Fills the builder through the row view's own context-menu creation, as a long press
        // would.
        page.recyclerView.getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        return menu;
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void choose(Podcast39753 page, int row, String title) throws Exception {
        Menu menu = menu(page, row);
        int i = titles(menu).indexOf(title);
        // The failure message lists the titles the menu did offer.
        assertTrue(title + " in " + titles(menu), i >= 0);
        page.onContextItemSelected(menu.getItem(i));
        // Dispatches the chosen item, then runs any service work it started.
        pump();
    }

    private static String sentText(Activity activity) {
        // The next started activity must be a send intent; its text extra is the shared text.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsTheExpandedFeedSavesItReloadsItUnderADayOldAndRefreshes() throws Exception {
        Podcast39753 page = openList();
        // Ten rows for eight episodes: row 0 is Welcome and row 1 is the trailer, so episode n
        // sits at row 10 - n, giving Episode 8 at row 2.
        assertEquals(10, page.recyclerView.getAdapter().getItemCount());
        assertEquals("Welcome", rowText(page, 0, R.id.row_title));
        assertEquals("Episode 8", rowText(page, 2, R.id.row_title));
        assertEquals("1:05", rowText(page, 2, R.id.row_duration));
        assertFalse(rowText(page, 2, R.id.row_date).isEmpty());
        assertEquals(1, feedFetches);
        File saved = app.getFileStreamPath("Podcast39753_playlist.json");
        assertTrue(saved.exists());

        // The server now offers nine episodes, but the next open must not fetch them.
        feed = feed(9);
        page = openList();
        assertEquals(10, page.recyclerView.getAdapter().getItemCount()); // the saved list, not the feed
        assertEquals(1, feedFetches);

        // A refresh fetches again, and the new newest episode takes row 2.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        pump();
        assertEquals(2, feedFetches);
        assertEquals("Episode 9", rowText(page, 2, R.id.row_title));

        leave(); // its stop saves the list
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // 25 × 3600 × 1000 = 90,000,000 ms back, an hour past one day, so the next open treats the
        // saved list as stale and fetches.
        json.put("expandedTime", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
        openList();
        assertEquals(3, feedFetches); // over a day old: expanded again
    }

    @Test
    public void aSavedListThatIsNotAPlaylistIsReportedAsALoadErrorAndExpandedAgain() throws Exception {
        // A saved file that is not JSON at all.
        Files.write(app.getFileStreamPath("Podcast39753_playlist.json").toPath(), "not a playlist".getBytes("UTF-8"));
        List<String> statuses = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the status extra of every not-loaded broadcast.
                statuses.add(intent.getStringExtra(P + "PlaylistManager.extra.STATUS"));
            }
        }, filter(P + "Podcast39753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
        Podcast39753 page = openList();
        // Exactly one broadcast, with ERROR_LOADING, after which the list is still built from a
        // single feed fetch.
        assertEquals("[ERROR_LOADING]", statuses.toString());
        assertEquals(10, page.recyclerView.getAdapter().getItemCount());
        assertEquals(1, feedFetches);
    }

    @Test
    public void aRefreshFinishedAfterLeavingGivesThePlayerTheExpandedListOnTheSameTrack() throws Exception {
        Podcast39753 page = openList();
        // The trailer (row 1) is playing before the refresh, so the current index is 1.
        choose(page, 1, "Stream");
        feed = feed(9);
        page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        leave(); // the manager expands the list after the page has stopped
        assertEquals(2, feedFetches);
        // Nine episodes plus the two leading rows give 11; the player keeps index 1 and keeps
        // playing the trailer.
        assertEquals(11, audio.getPlaylist().size());
        assertEquals("Episode 9", audio.getPlaylist().getItem(2).title);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertTrue(audio.isPlaying());
        assertEquals(MEDIA + "trailer.mp3", audio.getCurrentItem().fileName);
    }

    @Test
    public void tappingAnEpisodeShowsItAndUpReturns() throws Exception {
        // Row 2 opens Episode 8, so its title and description come from the feed.
        Podcast39753_Episode episode = openEpisode(openList(), 2);
        assertEquals("Episode 8", text(episode, R.id.title_text));
        assertEquals("About Episode 8", text(episode, R.id.description_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(episode.isFinishing());
    }

    @Test
    public void controlsOnBothScreensDriveThePlayerAndFollowIt() throws Exception {
        // Setting ep8 as a data source throws this exception; Next then moves to a track that
        // cannot play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MEDIA + "ep8.mp3"), new IOException("404"));
        Podcast39753 page = openList();
        // Row 1 is the trailer, which streams from MEDIA.
        Podcast39753_Episode episode = openEpisode(page, 1);
        View play = episode.findViewById(R.id.play);
        View pause = episode.findViewById(R.id.pause);

        play.performClick();
        pump();
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(MEDIA + "trailer.mp3", audio.getCurrentItem().fileName);
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.GONE, play.getVisibility());
        assertStatus(page, episode, R.string.status_streaming, R.string.status_streaming);
        // While streaming, the row menu no longer offers Stream.
        assertFalse(titles(menu(page, 1)).contains("Stream"));
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Acts as a user drag to 30000 ms, half the 60000 ms length set in setUp.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30, audio.getPosition() / 1000);
        assertEquals("0:30", text(episode, R.id.time_current));
        View timeCurrent = episode.findViewById(R.id.time_current);
        // Moves the clock in half-second steps, at most twice, until the current-time text turns
        // invisible; after the pause it must be visible again.
        for (int i = 0; i < 2 && timeCurrent.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(View.INVISIBLE, timeCurrent.getVisibility());
        pause.performClick();
        pump();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.VISIBLE, timeCurrent.getVisibility());
        assertStatus(page, episode, R.string.status_paused, R.string.status_paused);

        // Next moves to Episode 8; the episode screen follows the player, and the list page shows
        // the play error with the exception message.
        page.findViewById(R.id.next).performClick();
        pump();
        assertEquals("Episode 8", text(episode, R.id.title_text));
        assertEquals("Unable to play Episode 8: 404", text(page, R.id.track_title));
        // Prev returns to the trailer, which plays again.
        page.findViewById(R.id.prev).performClick();
        pump();
        assertTrue(audio.isPlaying());
        assertEquals("Trailer", text(episode, R.id.title_text));
        page.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(audio.isPaused());
        page.findViewById(R.id.play).performClick();
        pump();
        assertTrue(audio.isPlaying());
        assertStatus(page, episode, R.string.status_streaming, R.string.status_streaming);
        page.findViewById(R.id.stop).performClick();
        pump();
        assertTrue(audio.isStopped());
        assertStatus(page, episode, 0, R.string.status_stopped); // the episode screen shows no text for Stopped
    }

    /** The episode screen's status text and the list row's (row 1); 0 for an empty text. */
    private void assertStatus(Podcast39753 page, Podcast39753_Episode episode, int screenText, int rowText) {
        // 0 stands for an empty status text on the episode screen.
        assertEquals(screenText == 0 ? "" : app.getString(screenText), text(episode, R.id.status_text));
        assertEquals(app.getString(rowText), rowText(page, 1, R.id.row_status));
    }

    @Test
    public void inDownloadModePlayDownloadsWithProgressThenPlaysTheFile() throws Exception {
        // Written before the page opens, so Play downloads instead of streaming.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(PodcastPreferences.DEFAULT_PLAY_MODE, "DOWNLOAD").commit();
        Podcast39753_Episode episode = openEpisode(openList(), 1);
        // Delete stays hidden until a file is cached.
        assertFalse(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        List<String> shown = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A snapshot at each progress broadcast: the status text, then the bar's
                // visibility (View.VISIBLE is 0, so a match ends in " 0").
                shown.add(text(episode, R.id.status_text) + " " + episode.findViewById(R.id.download_progress).getVisibility());
            }
        }, filter(P + "FileDownloader.broadcast.PROGRESS"));

        episode.findViewById(R.id.play).performClick();
        pump();
        assertTrue(shown.get(0), shown.get(0).startsWith("Downloading ") && shown.get(0).endsWith(" " + View.VISIBLE));
        assertTrue(cache.isDownloaded(MEDIA + "trailer.mp3"));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        // The first Play only downloads; playback starts only with the second.
        assertFalse(audio.isPlaying());

        episode.findViewById(R.id.play).performClick();
        pump();
        assertTrue(audio.isPlaying() && audio.isPlayingFromCache());
    }

    @Test
    public void rowContextMenuActionsDoWhatTheySay() throws Exception {
        Podcast39753 page = openList();
        String trailer = MEDIA + "trailer.mp3";
        assertEquals("[Play, Share]", titles(menu(page, 0)).toString()); // an asset: nothing to download
        assertEquals("[Download and play, Download, Stream, Share]", titles(menu(page, 1)).toString());

        choose(page, 1, "Stream");
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(trailer, audio.getCurrentItem().fileName);
        // Five seconds of play before the pause, so the Rewind that follows changes the position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        choose(page, 1, "Pause");
        assertTrue(audio.isPaused());
        choose(page, 1, "Rewind");
        assertEquals(0, audio.getPosition());
        // Rewind also clears the progress stored in the cache.
        assertEquals(0, cache.getProgress(trailer));
        choose(page, 1, "Stop");
        assertTrue(audio.isStopped());

        choose(page, 1, "Download");
        assertTrue(cache.isDownloaded(trailer));
        assertEquals("[Play, Delete, Share]", titles(menu(page, 1)).toString());
        choose(page, 1, "Play");
        assertTrue(audio.isPlaying() && audio.isPlayingFromCache());
        choose(page, 1, "Stop");
        // The path is read before Delete, because after it the cache has no entry to ask about.
        File file = new File(cache.getFilePath(trailer));
        choose(page, 1, "Delete");
        assertFalse(file.exists() || cache.isDownloaded(trailer));

        // Row 2 is Episode 8, so its file is downloaded and then played from the cache.
        choose(page, 2, "Download and play");
        assertTrue(cache.isDownloaded(MEDIA + "ep8.mp3"));
        assertTrue(audio.isPlaying() && audio.isPlayingFromCache());
        assertEquals(MEDIA + "ep8.mp3", audio.getCurrentItem().fileName);

        // Row 3 (ep7) is marked as downloading without starting a download, so its menu is the one
        // for that state.
        cache.setState(MEDIA + "ep7.mp3", CacheState.DOWNLOADING);
        page.onContextItemSelected(menu(page, 3).findItem(3)); // the row's items carry its position
        // No pump here, so the cancel intent is still queued and can be read back.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(MEDIA + "ep7.mp3", cancel.getStringExtra(P + "extra.FROM_URI"));

        choose(page, 1, "Share");
        // For a row, the shared text is the title followed by its URL.
        assertEquals("Listening to Trailer " + trailer, sentText(page));
    }

    @Test
    public void optionsMenusShareGoToTheCurrentTrackOpenPreferencesSetRepeatAndStop() throws Exception {
        Podcast39753 page = openList();
        page.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Mivorio Podcast 3", sentText(page)); // nothing playing yet
        choose(page, 1, "Stream");
        page.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Trailer " + MEDIA + "trailer.mp3", sentText(page));
        page.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        Intent current = shadowOf(page).getNextStartedActivity();
        assertEquals(Podcast39753_Episode.class.getName(), current.getComponent().getClassName());
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
        page.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // Each pick sets values()[(i + 1) % 3]: single gives index 1, all gives 2 and off gives 0,
        // which matches the order OFF, ONE_TRACK, ALL_TRACKS.
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < items.length; i++) {
            page.onOptionsItemSelected(new RoboMenuItem(items[i]));
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], audio.getPlaylist().repeatMode);
        }

        Podcast39753_Episode episode = openEpisode(page, 2);
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // The episode screen adds the channel title and the formatted pubDate before the URL.
        assertEquals("Listening to Episode 8 (Show, Jan 2, 2024) " + MEDIA + "ep8.mp3", sentText(episode));
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // On the episode screen, going to the current track switches the shown episode to the
        // playing trailer.
        assertEquals("Trailer", text(episode, R.id.title_text));
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        pump();
        assertTrue(audio.isStopped());
        // Streams again, so the page's own Stop has something to stop.
        choose(page, 1, "Stream");
        page.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        pump();
        assertTrue(audio.isStopped());
    }

    @Test
    public void repeatIndicatorCyclesTheModesAndAReloadKeepsTheStoredOne() throws Exception {
        Podcast39753 page = openList();
        choose(page, 1, "Stream");
        // From OFF, each tap moves on one mode and shows a toast that names it.
        page.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals("Repeating all episodes", ShadowToast.getTextOfLatestToast());

        // Reopening loads the saved list, which keeps ALL_TRACKS, so the next tap wraps round to
        // OFF.
        page = openList(); // the saved list is loaded again
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        page.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingAndComingBackKeepsListPositionPlayPositionAndCacheStates() throws Exception {
        String ep1 = MEDIA + "ep1.mp3";
        AudioCacheMap pageCache = new AudioCacheMap(8, null);
        // Episode 1 (row 9) is paused at 42000 ms in a page-level cache file written before the
        // page opens.
        pageCache.setProgressAndState(ep1, 42000, CacheState.PAUSED);
        File pageFile = app.getFileStreamPath("Podcast39753_cache.dat");
        pageCache.save(pageFile);
        Podcast39753 page = openList();
        assertFalse(pageFile.exists()); // merged into audio_cache.dat
        page.recyclerView.scrollToPosition(9);
        idle();
        // Records a scroll position past the top, which must come back after the restart.
        int listPosition = ((LinearLayoutManager) page.recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(listPosition > 0);
        assertEquals("Paused", rowText(page, 9, R.id.row_status));
        Podcast39753_Episode episode = openEpisode(page, 9);
        // The saved 42000 ms shows as 0:42 before playback starts.
        assertEquals("0:42", text(episode, R.id.time_current));
        episode.findViewById(R.id.play).performClick();
        pump();
        assertEquals(42, audio.getPosition() / 1000);
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Seeks to 30 s and then pauses, so the restart must resume at 30, not at the saved 42.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        episode.findViewById(R.id.pause).performClick();
        pump();

        leave();
        stopServices(); // as when the process goes
        // Destroying the services left the merged cache on disk, and the new services read it
        // back.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        startServices();
        page = openList();
        assertEquals(listPosition, ((LinearLayoutManager) page.recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals("Paused", rowText(page, 9, R.id.row_status));
        choose(page, 9, "Stream");
        assertEquals(30, audio.getPosition() / 1000);
    }

    @Test
    public void trackInfoShowsTheEpisodesOwnTextsWhenItHasNoTagsAndToastsWhenThereIsNothingToLookUp() throws Exception {
        Podcast39753 page = openList();
        List<Runnable> lookups = new ArrayList<>();
        // Queues AsyncTasks instead of running them, so the progress dialog can be seen before the
        // lookup finishes.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        page.onContextItemSelected(new ContextMenuBuilder(page).add(6, 0, 0, "Track info")); // the asset
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Runs the queued lookup; idling delivers its result, which replaces the progress dialog
        // with the info dialog.
        lookups.remove(0).run();
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Welcome", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short greeting from the show.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // With no tags found, the artist line is hidden and the title and description come from
        // the episode itself.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // Dialog 3 with no lookup behind it ends in the unable-to-get-track-info toast instead of
        // a dialog.
        page.showDialog(3);
        idle();
        assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
