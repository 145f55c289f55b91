/*
 * Tests Playlist, its builder and loader, and the TimeFormatter and DateParser helpers without any
 * service. The builder helper turns pairs of file and type into a playlist. A feed-typed entry is
 * fetched from a local HttpServer and replaced by the feed's audio episodes, and bad feeds,
 * refused connections and cancellation must give null rather than throw. A saved playlist is
 * opened, read back and compared through its JSON form.
 */
package com.mivorio.dev455392.app1067059;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {

    /**
     * Three items: two audio episodes with durations "1:02:03" and "95", and a PDF enclosure in
     * between that the expansion is expected to skip.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" "
            + "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>The Show</title>"
            + "<item><title>Two</title><description>Second</description><pubDate>Tue, 03 Jun 2008 11:05:30 GMT</pubDate>"
            + "<itunes:author>Ann</itunes:author><itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"http://media.test/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Notes</title><enclosure url=\"http://media.test/n.pdf\" type=\"application/pdf\"/></item>"
            + "<item><title>One</title><itunes:duration>95</itunes:duration>"
            + "<enclosure url=\"http://media.test/1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Arguments alternate file, type, file, type; each track is titled "T" plus its index, and the
     * titles array is passed as the third array too.
     */
    private static Playlist.PlaylistBuilder builder(String... filesAndTypes) {
        int n = filesAndTypes.length / 2;
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = filesAndTypes[2 * i];
            titles[i] = "T" + i;
            types[i] = filesAndTypes[2 * i + 1];
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Show/list", "list");
        return builder.addTracks(files, titles, titles, types);
    }

    @Test
    public void arraysBuildAStaticPlaylistInOrderAndOnlyAFeedMakesItExpandable() {
        // One track of each of the four types, so each type's predicate can be checked.
        Playlist playlist = builder("a.wav", "asset", "http://m.test/r.mp3", "remote",
                "/sdcard/f.mp3", "file", "http://m.test/live", "live").build();
        assertEquals(4, playlist.size());
        assertEquals("a.wav", playlist.getItem(0).fileName);
        assertEquals("T3", playlist.getItem(3).title);
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).isDownloadable());
        assertTrue(playlist.getItem(2).isLocal());
        assertTrue(playlist.getItem(3).isLiveStream() && playlist.getItem(3).type.isLiveStream());
        // A live stream is not downloadable, even though it is a remote URL.
        assertFalse(playlist.getItem(3).isDownloadable());
        // Asking past the last index returns null instead of throwing.
        assertNull(playlist.getItem(4));
        assertEquals(1, playlist.indexOfUri("http://m.test/r.mp3"));
        assertFalse(AudioItem.areSameTrack(playlist.getItem(0), AudioItem.empty()));

        assertTrue(Playlist.isExpandable(context, R.array.Podcast39751_track_types, R.array.Podcast39751_track_files));
        // The titles array stands for a types array without the word "feed".
        assertFalse(Playlist.isExpandable(context, R.array.Podcast39751_track_titles, R.array.Podcast39751_track_files));
    }

    @Test
    public void feedExpandsIntoItsEpisodesAndAFailingFeedEndsInNullNotAThrow() throws Exception {
        // Port 0 lets the system pick a free port; the base URL is read back from the server after
        // it starts.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /feed.xml gets the RSS; any other path gets an HTML fragment that is not a
            // feed.
            byte[] body = (exchange.getRequestURI().getPath().equals("/feed.xml") ? FEED : "<html><p>not a feed").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // build() fetches the feed synchronously and puts its episodes in place of the feed
            // entry.
            Playlist playlist = builder("a.wav", "asset", base + "/feed.xml", "feed").build();
            // The asset plus the two audio episodes make 3; the PDF item adds nothing.
            assertEquals(3, playlist.size());
            AudioItem two = playlist.getItem(1);
            assertEquals("Two", two.title);
            assertEquals("Second", two.description);
            assertEquals("http://media.test/2.mp3", two.fileName);
            assertEquals("Tue, 03 Jun 2008 11:05:30 GMT", two.date);
            // "1:02:03" parses as 1 × 3600 + 2 × 60 + 3 = 3723 seconds; a bare "95" is taken as 95
            // seconds.
            assertEquals(3723, two.duration);
            assertEquals("Ann", two.artist);
            // The album comes from the channel's title, not from the item.
            assertEquals("The Show", two.album);
            assertTrue(two.isDownloadable());
            assertEquals(95, playlist.getItem(2).duration);

            assertNull(builder(base + "/bad.xml", "feed").build());
            int closedPort;
            // Binding and then closing a socket yields a port with no listener, so the fetch fails
            // with a refused connection.
            try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
                closedPort = socket.getLocalPort();
            }
            assertNull(builder("http://127.0.0.1:" + closedPort + "/feed.xml", "feed").build());
            // Cancelling before build() makes build() return null and leaves isCancelled() true.
            Playlist.PlaylistBuilder cancelled = builder(base + "/feed.xml", "feed");
            cancelled.cancel();
            assertNull(cancelled.build());
            assertTrue(cancelled.isCancelled());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void savedPlaylistLoadsBackEqualAndKeepsItsExpansionTime() throws Exception {
        Playlist.PlaylistBuilder builder = builder("a.wav", "asset", "http://m.test/r.mp3", "remote");
        // From the path, loading keeps the part before the slash as the folder; from the activity
        // class name it keeps the part after the last dot.
        builder.path = "Podcast39751/list";
        builder.activityClassName = "com.example.Podcast39751_Episode";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = builder.build();
        playlist.getItem(1).duration = 42;
        playlist.setCurrentIndex(1);
        // expandedTime is what open() later reports as the timestamp.
        playlist.expandedTime = 1000L;
        new Playlist.PlaylistLoader(playlist).save(context, "t.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open() reads the timestamp before any read(), so a caller can check how old the saved
        // list is without building it.
        loader.open(context, "t.json");
        assertEquals(1000L, loader.timestamp);
        Playlist loaded = loader.read(context);
        // Equal JSON shows that the items, the edited duration, the repeat mode and the current
        // index all survived the round trip.
        assertEquals(playlist.toJson().toString(), loaded.toJson().toString());
        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals("Podcast39751", loaded.folder);
        assertEquals("Podcast39751_Episode", loaded.activityClassSuffix);
        assertEquals(1, loaded.getCurrentIndex());

        // Saving the loaded copy must keep expandedTime at 1000 rather than reset it to the time
        // of saving.
        new Playlist.PlaylistLoader(loaded).save(context, "t.json");
        Playlist.PlaylistLoader again = new Playlist.PlaylistLoader();
        again.open(context, "t.json");
        assertEquals(1000L, again.timestamp);

        // A file holding only "{" is not valid JSON: open() flags an error on the loader, while a
        // missing file makes open() throw FileNotFoundException.
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath("bad.json"))) {
            out.write("{".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.open(context, "bad.json");
        assertTrue(bad.hasError());
        try {
            new Playlist.PlaylistLoader().open(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void timeFormatterAndDateParserGiveTheScreensTexts() {
        // formatPosition takes milliseconds and drops the remainder: 61500 gives 1:01, and a
        // negative value gives 0:00.
        assertEquals("0:00", TimeFormatter.formatPosition(0));
        assertEquals("0:00", TimeFormatter.formatPosition(-1));
        assertEquals("1:01", TimeFormatter.formatPosition(61500));
        // formatDuration takes seconds and never shows hours: 3723 gives 62 minutes and 3 seconds.
        assertEquals("62:03", TimeFormatter.formatDuration(3723));
        assertEquals(2, TimeFormatter.toKilobytes(2048));
        // The byte texts show 2000 and 4000 bytes as 2.00 kB and 4.00 kB, while toKilobytes
        // divides by 1024, turning 2048 into 2.
        assertEquals("Downloading 2.00 kB of 4.00 kB", TimeFormatter.formatBytesProgress(context, 2000, 4000,
                context.getString(R.string.downloading_x_of_y_bytesize)));
        assertEquals("Downloading 0 B", TimeFormatter.formatBytes(context, 0,
                context.getString(R.string.downloading_x_bytesize)));

        assertEquals(1212491130000L, DateParser.parse("Tue, 03 Jun 2008 11:05:30 GMT").getTime());
        // A +0200 offset at 13:05:30 is the same instant as 11:05:30 GMT, and leaving out the
        // weekday is accepted.
        assertEquals(1212491130000L, DateParser.parse("3 Jun 2008 13:05:30 +0200").getTime());
        // Without seconds the time reads 30000 ms earlier than the first two.
        assertEquals(1212491100000L, DateParser.parse("Tue, 03 Jun 2008 11:05 +0000").getTime());
        assertTrue(DateParser.parse("2008") != null);
        // Empty, null and free-text input all give null rather than throw.
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse(null));
        assertNull(DateParser.parse("yesterday"));
    }
}
