package com.mivorio.dev455392.app1067059;

/**
 * What the audio player is doing with a playlist. The names are stored and broadcast as text and
 * read back with valueOf.
 */
public enum PlaybackState {
    Playing, Preparing, Paused, Stopped
}
