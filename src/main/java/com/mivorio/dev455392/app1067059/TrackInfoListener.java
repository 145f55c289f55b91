/*
 * Single-method callback that hands back a file's tags, or null.
 */
package com.mivorio.dev455392.app1067059;

/**
 * Receives the tags read by MetadataTask or AssetInfoTask, on the main thread: null when the
 * file has no tags or can't be read.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);
}
