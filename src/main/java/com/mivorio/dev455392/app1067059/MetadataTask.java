/*
 * Runs MediaMetadataRetriever in TrackInfoTask's background step. It reads from a local path when
 * the argument starts with "/" and from a URL otherwise. The retriever is released in every case,
 * and the result, possibly null, goes to the listener on the main thread. The nested
 * PlaylistCallback interface is the listener type ShoutcastTask reports a live stream's status to.
 */
package com.mivorio.dev455392.app1067059;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file (its URL) or of a file on the device (its path) for the
 * track-info dialog and hands them to its TrackInfoListener.
 */
public class MetadataTask extends TrackInfoTask<String, TrackInfo> {

    /**
     * Receives a live stream's status from ShoutcastTask, on the main thread: the StreamInfo,
     * or the stream's URL with the reason it has none (the HTTP status code, -1 when the
     * status page can't be fetched, -3 when the page is not a status page).
     */
    public interface PlaylistCallback {

        void onError(String playlistUrl, int httpStatusCode);

        void onStreamInfo(StreamInfo info);
    }

    private final TrackInfoListener listener;

    public MetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only a leading "/" marks a local file. Any other string, including a relative path,
            // goes to the URL overload.
            if (urls[0].startsWith("/"))
                retriever.setDataSource(urls[0]);
            else
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a source it
            // cannot open. The listener then gets null, the same value it gets when a file has no
            // tags.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }

    /** The retriever's title, artist, album and year; null when it has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A track with at least one of the four tags still gets a TrackInfo, with null for the
        // tags it lacks.
        if (title == null && artist == null && album == null && year == null)
            return null;
        return new TrackInfo(title, artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release() declares IOException. It is dropped because the retriever is done with
            // either way.
            retriever.release();
        } catch (IOException ignored) {
        }
    }
}
