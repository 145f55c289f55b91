/*
 * Robolectric tests for AudioCacheService, its FileDownloader, AudioCacheLoader and
 * AudioCacheSaver services, and AudioCacheMap. Started services never run on their own. Each test
 * takes the next started intent from the shadow application and runs onHandleIntent itself. It
 * then idles the main looper so that queued callbacks and local broadcasts reach the received
 * list. AsyncTasks run inline, and tearDown destroys every service a test starts. The server
 * answers with a redirect, a normal file, an HTML page, and a body that stalls halfway until it is
 * released.
 */
package com.mivorio.dev455392.app1067059;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev455392.app1067059.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

/** Downloads and the audio cache, against an HTTP server of the test's own on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name the app uses; filter and receivedOf prepend it.
     */
    private static final String P = "com.mivorio.dev455392.app1067059.";
    /**
     * The bytes are all zeros, since only the length is checked.
     */
    private static final byte[] AUDIO = new byte[2200000]; // past one progress chunk (2097152)

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * receiver fills this list on the main looper, so entries appear only after idle().
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * The /slow.mp3 handler counts this down once the first megabyte is flushed, and the cancel
     * test waits on it before cancelling.
     */
    private final CountDownLatch slowFirstPart = new CountDownLatch(1);
    /**
     * Holds the /slow.mp3 handler until the cancel is sent; tearDown also releases it, so no
     * server thread is left waiting.
     */
    private final CountDownLatch slowRest = new CountDownLatch(1);
    /**
     * Every controller that start creates is recorded here so tearDown can destroy it.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks then run on whichever thread executes them, so only their main-thread
        // callbacks wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One thread per request, so the stalled /slow.mp3 handler can't block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // Answers 302 with a relative Location, so a download has to follow the redirect to get
        // the file.
        server.createContext("/a.mp3", x -> {
            x.getResponseHeaders().add("Location", "/files/a.mp3");
            // -1 means the response has no body.
            x.sendResponseHeaders(302, -1);
            x.close();
        });
        server.createContext("/files/a.mp3", x -> TestHttp.send(x, "audio/mpeg", AUDIO));
        // The path ends in .mp3 like the audio files, but the content type is HTML, which
        // exercises the content-type check.
        server.createContext("/page.mp3", x -> TestHttp.send(x, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/slow.mp3", x -> {
            x.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Announces 3000000 bytes but sends only 1000000 at first, and the rest after slowRest
            // is released or 10 seconds pass.
            x.sendResponseHeaders(200, 3000000);
            try (OutputStream body = x.getResponseBody()) {
                body.write(new byte[1000000]);
                body.flush();
                slowFirstPart.countDown();
                slowRest.await(10, TimeUnit.SECONDS);
                body.write(new byte[2000000]);
            } catch (Exception e) {
                // the client hung up after the cancel
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Registered on the same LocalBroadcastManager the app uses, for the five actions the
        // tests inspect.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter("FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED"));
    }

    /** The local broadcasts outlive a test, so do its services' receivers unless destroyed. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        // Releases a handler still waiting on slowRest; stop(0) then closes the server without
        // waiting for open exchanges.
        slowRest.countDown();
        server.stop(0);
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(P + action);
        }
        // IntentFilter.match accepts an intent that carries no categories even when the filter
        // lists some, so adding this does not block the app's broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Returns the first matching broadcast received, or null; later broadcasts with the same
     * action are ignored.
     */
    private Intent receivedOf(String action) {
        for (Intent intent : received) {
            if ((P + action).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private static void idle() {
        // Runs everything queued on the paused main looper, such as broadcasts and AsyncTask
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Class<?> service) {
        // Pops the next startService intent and checks that it targets the expected class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next started request of an IntentService, as its worker thread would. */
    private <T extends Service> T handleNext(Class<T> type) throws Exception {
        Intent intent = nextStarted(type);
        T service = start(type, intent);
        // Looked up by reflection because T is only known to be a Service, so the protected method
        // can't be called directly.
        java.lang.reflect.Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // Delivers whatever the handler posted or broadcast.
        idle();
        return service;
    }

    private <T extends Service> T start(Class<T> type, Intent intent) {
        // Builds and creates the service without calling onStartCommand; intent may be null.
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        services.add(service);
        return service.get();
    }

    /**
     * Starts a cache service, queues url and runs the FileDownloader request this starts, leaving
     * the outcome for the caller to check.
     */
    private AudioCacheService downloaded(String url, boolean autoPlay, PendingIntent autoplayIntent) throws Exception {
        AudioCacheService cache = start(AudioCacheService.class, null);
        assertTrue(cache.startDownload(url, false, autoPlay, autoplayIntent));
        // The entry is already QUEUED before the downloader runs.
        assertEquals(CacheState.QUEUED, cache.getState(url));
        handleNext(FileDownloader.class);
        return cache;
    }

    /**
     * Follows the redirect, reports progress, ends DOWNLOADED with the full file, then answers a
     * second request from cache without starting a new download.
     */
    @Test
    public void downloadFetchesTheFileWithProgressThenAnswersAlreadyInCache() throws Exception {
        AudioCacheService cache = start(AudioCacheService.class, null);
        String url = base + "/a.mp3"; // redirected to /files/a.mp3
        // Drives the download through the DOWNLOAD intent path, not through startDownload.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url), 0, 1);
        handleNext(FileDownloader.class);

        Intent progress = receivedOf("FileDownloader.broadcast.PROGRESS"); // one per 2097152 bytes
        // AUDIO is 2200000 bytes, which passes one 2097152-byte progress step, so the reported
        // count is at least that.
        assertTrue(progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0) >= 2097152);
        assertEquals(AUDIO.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(CacheState.DOWNLOADED, cache.getState(url));
        assertTrue(cache.isDownloaded(url));
        File file = new File(cache.getFilePath(url));
        // The file holds every byte even though the request was redirected.
        assertEquals(AUDIO.length, file.length());
        assertEquals(file.getPath(), receivedOf("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        ShadowService shadow = shadowOf(cache);
        // Once the download is done, the service has left the foreground and removed its
        // notification.
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.getNotificationShouldRemoved());

        assertTrue(cache.requestDownload(url, false));
        idle();
        assertEquals(file.getPath(), receivedOf("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // No FileDownloader was started for the cached URL.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void requestsThatQueueNoDownloadLeaveNoDownloadNotification() throws Exception {
        String url = base + "/files/a.mp3";
        AudioCacheService cache = downloaded(url, false, null);
        assertTrue(shadowOf(cache).isForegroundStopped());

        assertTrue(cache.requestDownload(url, false)); // already in cache
        // An empty URL is refused with false and starts nothing.
        assertFalse(cache.requestDownload("", false));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Rejects a text/html answer: ERROR carries the URL and message, the state becomes ERROR, and
     * no file or DOWNLOADED broadcast is left.
     */
    @Test
    public void htmlAnswerIsRefusedWithItsMessage() throws Exception {
        String url = base + "/page.mp3";
        AudioCacheService cache = downloaded(url, false, null);

        Intent error = receivedOf("AudioCache.broadcast.ERROR");
        assertEquals(url, error.getStringExtra(P + "extra.FROM_URI"));
        assertEquals("Unacceptable content-type.", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(CacheState.ERROR, cache.getState(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertNull(receivedOf("AudioCache.broadcast.DOWNLOADED"));
    }

    /**
     * Cancels while the stalled body is half sent and expects CANCELLED, no file and no ERROR
     * broadcast.
     */
    @Test
    public void cancelDuringDownloadLeavesNoPartialFile() throws Exception {
        String url = base + "/slow.mp3";
        AudioCacheService cache = start(AudioCacheService.class, null);
        cache.startDownload(url, false, false, null);
        Intent request = nextStarted(FileDownloader.class);
        FileDownloader downloader = start(FileDownloader.class, request);
        // onHandleIntent runs on its own thread because it blocks on the stalled body, which keeps
        // the test thread free to cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits until a megabyte has arrived, so the download really is in progress.
        assertTrue(slowFirstPart.await(10, TimeUnit.SECONDS));
        // Delivers the queued progress so that the state reads DOWNLOADING.
        idle();
        assertEquals(CacheState.DOWNLOADING, cache.getState(url));

        // cancelDownload starts a FileDownloader request of its own, which is fetched next.
        cache.cancelDownload(url);
        // That cancel reaches onStartCommand of the downloader still busy on the worker thread,
        // the way the system would deliver it.
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // Releases the server so the worker's blocked read can return and see the cancel.
        slowRest.countDown();
        // The wait is bounded at 10 seconds, so a stuck worker fails the asserts instead of
        // hanging the run.
        worker.join(10000);
        idle();

        assertEquals(CacheState.CANCELLED, cache.getState(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertNull(receivedOf("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void cancelWithOnlyItsActionIsTaken() {
        FileDownloader downloader = start(FileDownloader.class, null);
        // The intent has an action and a component but no URI extra, yet the downloader still
        // stops itself.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, 1);
        idle();
        assertTrue(shadowOf(downloader).isStoppedBySelf());
    }

    /**
     * Deleting removes the file, broadcasts DELETED with the URL, and returns the entry to READY.
     */
    @Test
    public void deletingADownloadedFileBroadcastsDeleted() throws Exception {
        String url = base + "/files/a.mp3";
        AudioCacheService cache = downloaded(url, false, null);
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        assertTrue(cache.deleteFile(url));
        idle();

        assertFalse(file.exists());
        assertEquals(url, receivedOf("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(cache.isDownloaded(url));
        assertEquals(CacheState.READY, cache.getState(url));
    }

    @Test
    public void cacheIsSavedLoadedByANewServiceAndMergesAPageCacheFile() throws Exception {
        String kept = base + "/kept.mp3";
        String fromPage = base + "/page-cached.mp3";
        // Registers the cache file name before any service exists, as happens in a fresh process.
        AudioCacheService.registerCache("audio_cache.dat", null);
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        first.get().selectFile("audio_cache.dat");
        // The first loader runs while no file has been saved yet.
        handleNext(AudioCacheLoader.class); // nothing saved yet
        first.get().setProgressAndState(kept, 42, CacheState.PAUSED);
        // Destroying the service starts a saver, which handleNext runs next.
        first.destroy();
        handleNext(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        AudioCacheService.registerCache("audio_cache.dat", null); // as in a new process
        AudioCacheService second = start(AudioCacheService.class, null);
        second.selectFile("audio_cache.dat");
        handleNext(AudioCacheLoader.class);
        assertEquals(CacheState.PAUSED, second.getState(kept));
        assertEquals(42, second.getProgress(kept));

        // A separate map, saved under another name, stands in for a page's own cache file.
        AudioCacheMap pageCache = new AudioCacheMap(8, null);
        pageCache.setState(fromPage, CacheState.DOWNLOADED);
        File pageFile = app.getFileStreamPath("Podcast39751_cache.dat");
        pageCache.save(pageFile);
        // Merging starts a loader for that file; once it runs, both entries are present and the
        // merged file is gone.
        second.requestMerge("Podcast39751_cache.dat");
        handleNext(AudioCacheLoader.class);

        assertEquals(CacheState.DOWNLOADED, second.getState(fromPage));
        assertEquals(CacheState.PAUSED, second.getState(kept));
        assertFalse(pageFile.exists());
    }

    /**
     * Changes made before the first selectFile survive the load: loaded entries are added, and the
     * earlier entry keeps its state and progress.
     */
    @Test
    public void firstSelectedFileTakesOverTheChangesMadeBefore() throws Exception {
        String kept = base + "/kept.mp3";
        String before = base + "/before.mp3";
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setState(kept, CacheState.DOWNLOADED);
        saved.save(app.getFileStreamPath("first_select.dat"));
        AudioCacheService.registerCache("first_select.dat", null);
        AudioCacheService cache = start(AudioCacheService.class, null);
        cache.setProgressAndState(before, 7, CacheState.PAUSED);

        cache.selectFile("first_select.dat");
        // Selecting only starts the loader, so nothing is replaced until the loader runs.
        assertEquals(CacheState.PAUSED, cache.getState(before));
        handleNext(AudioCacheLoader.class);
        assertEquals(CacheState.DOWNLOADED, cache.getState(kept));
        assertEquals(CacheState.PAUSED, cache.getState(before));
        assertEquals(7, cache.getProgress(before));
    }

    /**
     * A change made after a save has started, but before the save's result reaches the main
     * thread, must still be written by the final save.
     */
    @Test
    public void changeMadeWhileASaveIsInFlightIsSavedLater() throws Exception {
        String before = base + "/before.mp3";
        String during = base + "/during.mp3";
        AudioCacheService.registerCache("in_flight.dat", null);
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        first.get().selectFile("in_flight.dat");
        handleNext(AudioCacheLoader.class); // nothing saved yet
        first.get().setProgressAndState(before, 1, CacheState.PAUSED);
        // Starts a save; its intent is run at once, while its result stays queued on the main
        // looper.
        AudioCacheService.requestSaveCache(app, first.get());
        Intent save = nextStarted(AudioCacheSaver.class);
        start(AudioCacheSaver.class, save).onHandleIntent(save);
        // Lets a little time pass between the save and the next change.
        Thread.sleep(5);
        first.get().setProgressAndState(during, 2, CacheState.PAUSED);
        idle(); // SAVED arrives after the change
        first.destroy();
        // The save on destroy must include the during entry.
        handleNext(AudioCacheSaver.class);

        AudioCacheService.registerCache("in_flight.dat", null);
        AudioCacheService second = start(AudioCacheService.class, null);
        second.selectFile("in_flight.dat");
        handleNext(AudioCacheLoader.class);
        assertEquals(CacheState.PAUSED, second.getState(before));
        assertEquals(CacheState.PAUSED, second.getState(during));
    }

    /**
     * The autoplay PendingIntent is sent once the download completes.
     */
    @Test
    public void downloadAndPlaySendsTheAutoplayIntentWhenTheFileIsIn() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        downloaded(base + "/files/a.mp3", true, play);

        boolean sent = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            sent |= "test.PLAY".equals(intent.getAction());
        }
        assertTrue(sent);
    }

    /**
     * With a limit of 2, adding a third entry evicts the eldest, u1, even though it is locked; its
     * file is deleted and the callback gets the URL with true.
     */
    @Test
    public void fullMapDropsItsEldestEntryAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> deleted.add(url + " " + success));
        // The parent folder is created before an empty file is written there to stand in for a
        // download.
        File file = new File(map.newFilePath("u1"));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        map.setFilePath("u1", file.getPath());
        map.setLocked("u1", true);
        map.setState("u2", CacheState.READY);
        map.setState("u3", CacheState.QUEUED);
        idle();

        assertFalse(map.containsFile("u1"));
        assertTrue(map.containsFile("u2") && map.containsFile("u3"));
        assertFalse(file.exists());
        assertEquals("[u1 true]", deleted.toString());
    }
}
