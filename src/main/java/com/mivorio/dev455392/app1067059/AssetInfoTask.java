/*
 * Reads an asset's tags in two steps. doInBackground points a MediaMetadataRetriever at the
 * descriptor's slice and lets MetadataTask.read collect the tags. onPostExecute then hands the
 * result to the listener, which gets null when reading failed.
 */
package com.mivorio.dev455392.app1067059;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, given its AssetFileDescriptor (which it closes), and hands them to
 * its TrackInfoListener.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used, and it must not be null.
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick the asset's bytes out of the file the descriptor opens, which
            // can hold other data as well.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return MetadataTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release and close run on success and failure alike, so neither the retriever nor the
            // descriptor outlives one call.
            MetadataTask.release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
