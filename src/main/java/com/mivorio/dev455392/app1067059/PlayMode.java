/*
 * Chooses whether an episode is streamed or downloaded first.
 */
package com.mivorio.dev455392.app1067059;

/**
 * How an episode is played: streamed from its URL, or downloaded into the audio cache first.
 */
public enum PlayMode
{
    STREAM,
    DOWNLOAD
}
