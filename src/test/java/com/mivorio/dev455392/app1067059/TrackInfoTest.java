/*
 * Tests the background tasks that read stream and track information, and the service that sets a
 * default sound from an asset. Each task is run through finish, which waits for its background
 * work and then drains the main looper, so callbacks land in the shared results list in the order
 * tasks were finished. Stream info comes from a local HttpServer status page. Tags come from
 * metadata registered on ShadowMediaMetadataRetriever. The sound test listens to the service's
 * local broadcasts.
 */
package com.mivorio.dev455392.app1067059;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Robolectric's application context, used for assets, the content resolver and local
     * broadcasts.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every callback, listener and receiver appends here, and each test asserts by index in call
     * order.
     */
    private final List<Object> results = new ArrayList<>();

    /**
     * get blocks until the background work ends; the idle then runs the main-thread half that
     * AsyncTask posted, without which results would still be empty.
     */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageBecomesStreamInfoAndAnyOtherPageEndsInTheErrorCallback() throws Exception {
        // A one-element array lets the handler lambda see the page the test swaps in later. The
        // body has six numbers and then a title that itself contains a comma.
        final String[] page = {"<html><body>3,1,9,100,5,128,Band - Song, live</body></html>"};
        // Port 0 lets the system choose a free port, which is read back from getAddress to build
        // the stream URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only "/7.html" is served, yet the task is given ".../live", so the task must derive that
        // page from the stream's host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        MetadataTask.PlaylistCallback callback = new MetadataTask.PlaylistCallback() {
            @Override
            public void onError(String playlistUrl, int httpStatusCode) {
                results.add(playlistUrl + " " + httpStatusCode);
            }

            @Override
            public void onStreamInfo(StreamInfo info) {
                results.add(info);
            }
        };
        try {
            finish(new ShoutcastTask(callback).execute(stream));
            StreamInfo info = (StreamInfo) results.get(0);
            // Traced: 3 current, 1 online, 9 peak, 100 max, 5 unique, 128 bitrate. The title keeps
            // everything after the sixth comma, "Band - Song, live", so its own comma survives.
            assertEquals("3 1 9 100 5 128 Band - Song, live", info.currentListeners + " " + info.online + " "
                    + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " "
                    + info.bitrate + " " + info.getSongTitle());

            // A page without the comma fields makes the task report onError with the URL it was
            // given and -3.
            page[0] = "<html><body>Not found</body></html>";
            finish(new ShoutcastTask(callback).execute(stream));
            assertEquals(stream + " -3", results.get(1));
        } finally {
            // Stopping in finally frees the port even when an assert fails.
            server.stop(0);
        }
    }

    @Test
    public void tagsOfAnAssetOrAFileReachTheListenerAndAFileWithoutTagsGivesNull() throws Exception {
        // Flattens each result to title/artist/album/year, or stores null itself when the task
        // reports no info.
        TrackInfoListener listener = trackInfo -> results.add(trackInfo == null ? null
                : trackInfo.title + "/" + trackInfo.artist + "/" + trackInfo.album + "/" + trackInfo.year);
        AssetFileDescriptor afd = context.getAssets().openFd("Podcast39751/welcome.wav");
        // The shadow matches metadata by DataSource, so the key is built from the same descriptor,
        // offset and length that AssetInfoTask receives.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Welcome");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2012");
        String remote = "http://127.0.0.1:9/tagged.mp3";
        // For a URL, the key is the string with an empty header map; the second result shows
        // MetadataTask finds these tags through it.
        DataSource file = DataSource.toDataSource(remote, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");

        finish(new AssetInfoTask(listener).execute(afd));
        finish(new MetadataTask(listener).execute(remote));
        // Nothing is registered for this path, so the listener gets null.
        finish(new MetadataTask(listener).execute("/sdcard/untagged.mp3"));
        // Tags that were never registered come back null, and concatenation prints them as "null".
        assertEquals("Welcome/null/null/2012", results.get(0));
        assertEquals("null/Ann/Talks/null", results.get(1));
        assertNull(results.get(2));
    }

    @Test
    public void assetEpisodeBecomesTheDefaultSoundAndUnreadableAudioEndsInError() throws Exception {
        // Keeps only the part of each action after the service's prefix, so results reads
        // RINGTONE_SET or ERROR.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction().replace("com.mivorio.dev455392.app1067059.SetRingtoneService.", ""));
            }
        }, new IntentFilter("com.mivorio.dev455392.app1067059.SetRingtoneService.RINGTONE_SET") {{
                // The anonymous subclass's initializer adds the second action to the same filter.
                addAction("com.mivorio.dev455392.app1067059.SetRingtoneService.ERROR");
            }});
        // onHandleIntent is called directly, so each intent is handled on the test thread, one
        // after the other.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        // The first name is present in the asset folder and the second is not. The idle after each
        // call delivers the queued broadcast before the next intent.
        for (String name : new String[] {"welcome.wav", "missing.wav"}) {
            // Same asset folder as the metadata test; the sound requested is the alarm type.
            Intent intent = new Intent(context, SetRingtoneService.class)
                    .putExtra("com.mivorio.dev455392.app1067059.SetRingtoneService.AUDIO_ITEM",
                            new AudioItem(name, "Welcome", "", AudioItem.TrackType.ASSET))
                    .putExtra("com.mivorio.dev455392.app1067059.SetRingtoneService.AUDIO_FOLDER", "Podcast39751")
                    .putExtra("com.mivorio.dev455392.app1067059.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
            service.onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[RINGTONE_SET, ERROR]", results.toString());
        // The default alarm is the registered copy of the asset.
        InputStream in = context.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        int size = 0;
        for (int n; (n = in.read(new byte[4096])) != -1; )
            size += n;
        in.close();
        assertEquals(2044, size);
    }
}
