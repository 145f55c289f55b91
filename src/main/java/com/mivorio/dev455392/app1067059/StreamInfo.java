/*
 * Immutable holder for the six counters and the title read from a status page; the constructor is
 * package-private, so only code in this package can build one.
 */
package com.mivorio.dev455392.app1067059;

/**
 * A live stream's status as its SHOUTCAST server reports it. online is the stream status (0 is
 * offline). empty() is one shared instance meaning "no stream info", compared by identity.
 */
public class StreamInfo {

    /**
     * Its values equal those of an offline stream with no title, so only an identity check tells
     * the two apart.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * The parameters follow the order of the fields in the status page text.
     */
    StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The title now playing; "" when the server gives none. */
    public String getSongTitle() {
        return songTitle;
    }
}
