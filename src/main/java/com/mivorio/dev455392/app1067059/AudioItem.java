/*
 * Holds one playlist entry as plain public fields and carries it between components as a
 * Parcelable. TrackType decides where the player looks for the audio and travels by name. EMPTY
 * stands for no item and never matches any item in isSameAs.
 */
package com.mivorio.dev455392.app1067059;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One episode of a playlist: its texts, where its audio is (fileName: a URL, a path, or an asset
 * name under the playlist's folder), its date as the feed gave it, its duration in seconds and
 * its track type.
 */
public class AudioItem implements Parcelable {

    /**
     * Where an entry's audio comes from. The words of R.array.PodcastNNNNN_track_types are the
     * lower-case names: "remote", "asset", "file", "live" and "feed".
     */
    public enum TrackType {
        /** An audio file on a web server: streamed, or downloaded into the cache first. */
        REMOTE,
        /** An audio file shipped in the app's assets under the playlist's folder. */
        ASSET,
        /** An audio file on the device. */
        FILE,
        /** A live stream: only ever streamed. */
        LIVE,
        /** An RSS feed, expanded into its episodes when the playlist is built. */
        FEED;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * Trims and upper-cases in Locale.US, so " Remote " becomes REMOTE whatever the device
         * language; a word that names no constant throws IllegalArgumentException.
         */
        static TrackType fromWord(String word) {
            return valueOf(word.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Shared by every caller of empty(), so a write to its public fields is seen by all of them.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.REMOTE);

    public String title;
    public String description;
    public String fileName;
    public String date;
    public String artist;
    public String album;
    public int duration;
    public TrackType type;

    AudioItem(String fileName, String title, String description, TrackType type) {
        this.fileName = fileName;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared sentinel for "no item": it is the same track as nothing, itself included. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Only REMOTE items count as downloadable; LIVE streams never do.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    public boolean isLocal() {
        return type == TrackType.FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLiveStream() {
        return type == TrackType.LIVE;
    }

    /** The same audio: the same file name, and neither side the empty sentinel. */
    public boolean isSameAs(AudioItem other) {
        // Example: two distinct items with fileName "a.mp3" are the same. Two items with a null
        // fileName are not, and EMPTY matches nothing, not even itself.
        return other != null && this != EMPTY && other != EMPTY && fileName != null
                && fileName.equals(other.fileName);
    }

    /** isSameAs for two items either of which may be null. */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // A null first argument gives false; a null second one is handled by isSameAs.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in the order createFromParcel reads them, so changing one side alone
        // shifts every later field.
        out.writeString(fileName);
        out.writeString(title);
        out.writeString(description);
        // The type travels as its constant name and comes back through valueOf; a null type cannot
        // be written.
        out.writeString(type.name());
        out.writeString(date);
        out.writeString(artist);
        out.writeString(album);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads fill fileName,
            // title and description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.date = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
