/*
 * Holds an ordered list of AudioItem episodes and a current index, which advance() and previous()
 * move according to the repeat and shuffle modes. PlaylistBuilder turns parallel string arrays
 * into items, fetching and parsing an RSS document over HTTP for each feed entry, and derives id,
 * title and folder from path when they are not given. PlaylistLoader writes a playlist through
 * toJson() into the app's private files and reads it back with open() and then read(), which calls
 * fromJson(). The builder's and loader's state fields are volatile, so another thread may cancel
 * or poll them while work runs.
 */
package com.mivorio.dev455392.app1067059;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The episodes of one podcast page in order, with the place and modes of playback. A playlist is
 * made by PlaylistBuilder (from the page's resource arrays, expanding feed entries into their
 * episodes) and kept as JSON by PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: MANUAL is the user's Next. */
    public enum AdvanceMode { MANUAL }

    /** When feed entries are expanded: MANUAL is when the page asks its playlist manager. */
    public enum ExpandMode { MANUAL }

    /**
     * One generator shared by every playlist, used only by shuffle in advance().
     */
    private static final Random random = new Random();

    /** Identifies the playlist: two playlists with the same id are the same playlist. */
    public String id;
    public String title;
    /** The storage key, "folder/name". */
    public String path;
    /** The folder of the playlist's assets, under the app's assets. */
    public String folder;
    /** The class name of the episode screen that shows this playlist's items. */
    public String activityClassName;
    /** The simple class name of activityClassName. */
    public String activityClassSuffix;
    public ExpandMode expandMode = ExpandMode.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not written by toJson(), so a reloaded playlist always starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the entries were built or expanded (ms since the epoch); saved with the playlist. */
    long expandedTime;

    /**
     * Fixed at construction; no method adds or removes items, so indexes stay meaningful for the
     * playlist's lifetime.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no track is current. setCurrentIndex does not check the range, so getCurrentItem()
     * may return null for any value.
     */
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Whether the types array names a feed for one of the entries of the files array. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only pairs present in both arrays are checked; a type beyond the end of files is
        // ignored. The word is trimmed and compared ignoring case, so " Feed " counts.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("feed".equalsIgnoreCase(types[i].trim()))
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The item at the index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getFileName(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.fileName : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The current index, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the first item that is the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /** The index of the first item with this file name or URL, or -1. */
    public int indexOfUri(String fileName) {
        for (int i = 0; i < items.size(); i++) {
            // Items without a file name are skipped. A null argument never matches, so it gives
            // -1.
            if (items.get(i).fileName != null && items.get(i).fileName.equals(fileName))
                return i;
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** Whether the other is this very list, not merely a playlist with the same id. */
    public boolean contains(Playlist other) {
        return other == this;
    }

    /**
     * Moves to the next track as the modes say: ONE_TRACK stays on the current track, SHUFFLE
     * picks another track at random, otherwise the next one, where ALL_TRACKS wraps to the first
     * and OFF stops at the end. Returns false, leaving the index alone, when there is no track to
     * move to.
     */
    public boolean advance(AdvanceMode mode) {
        int size = items.size();
        if (size == 0)
            return false;
        // Repeating one track returns true without touching the index, so the caller replays the
        // same item.
        if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int next = currentIndex + 1;
        // Shuffle never reaches the end of the list, so with OFF it goes on forever. A single-item
        // list falls through to the sequential branch.
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            if (!isValidIndex(currentIndex)) {
                next = random.nextInt(size);
            } else {
                // Drawing from size - 1 values and stepping over the current index never repeats
                // the current track. With size 4 and current 2, nextInt(3) gives 0, 1 or 2, and 2
                // becomes 3, so the result is 0, 1 or 3.
                next = random.nextInt(size - 1);
                if (next >= currentIndex)
                    next++;
            }
        } else if (next >= size) {
            // With OFF, the last track, or an index already past the end, ends playback and leaves
            // the index unchanged.
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves to the previous track: ONE_TRACK stays, ALL_TRACKS wraps from the first to the last,
     * OFF stops at the first (returning false).
     */
    public boolean previous() {
        int size = items.size();
        if (size == 0)
            return false;
        if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // An index of -1 or 0 is at the start. With ALL_TRACKS both wrap to the last item.
        if (currentIndex <= 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            currentIndex = size - 1;
        } else {
            // An index past the end is first clamped to size: with current 7 and size 5 the result
            // is 4, the last item.
            currentIndex = Math.min(currentIndex, size) - 1;
        }
        return true;
    }

    JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value leaves the key out. A null field is therefore stored as
        // a missing key, and optString below reads it back as null.
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("path", path);
        json.put("folder", folder);
        json.put("activityClassName", activityClassName);
        json.put("expandMode", expandMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("currentIndex", currentIndex);
        json.put("expandedTime", expandedTime);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject entry = new JSONObject();
            // Only these item fields are saved; anything else on AudioItem comes back at its
            // constructor value.
            entry.put("fileName", item.fileName);
            entry.put("title", item.title);
            entry.put("description", item.description);
            entry.put("type", item.type.name());
            entry.put("date", item.date);
            entry.put("artist", item.artist);
            entry.put("album", item.album);
            entry.put("duration", item.duration);
            array.put(entry);
        }
        json.put("items", array);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        // items, type and the three modes are required. getString throws JSONException when one is
        // missing, and valueOf throws IllegalArgumentException for an unknown name.
        // PlaylistLoader.read catches both.
        JSONArray array = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            AudioItem item = new AudioItem(optString(entry, "fileName"), optString(entry, "title"),
                    optString(entry, "description"), AudioItem.TrackType.valueOf(entry.getString("type")));
            item.date = optString(entry, "date");
            item.artist = optString(entry, "artist");
            item.album = optString(entry, "album");
            item.duration = entry.optInt("duration");
            items.add(item);
        }
        Playlist playlist = new Playlist(items);
        playlist.id = optString(json, "id");
        playlist.title = optString(json, "title");
        playlist.path = optString(json, "path");
        playlist.folder = optString(json, "folder");
        // Going through the setter recomputes activityClassSuffix, which is not stored.
        playlist.setActivityClassName(optString(json, "activityClassName"));
        playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        // A file without currentIndex loads with no current track.
        playlist.currentIndex = json.optInt("currentIndex", -1);
        playlist.expandedTime = json.optLong("expandedTime");
        return playlist;
    }

    /** JSONObject.optString gives "null" for a stored null; this gives null. */
    private static String optString(JSONObject json, String key) {
        // isNull is also true for a missing key, so an absent field and a stored null both give
        // null.
        return json.isNull(key) ? null : json.optString(key);
    }

    private void setActivityClassName(String className) {
        activityClassName = className;
        // Example: "a.b.EpisodeActivity" gives "EpisodeActivity". A name without a dot gives the
        // whole name, because lastIndexOf returns -1.
        activityClassSuffix = className != null ? className.substring(className.lastIndexOf('.') + 1) : null;
    }

    /**
     * Makes a playlist from entries (file, title, description, track type word). build() turns
     * each entry into an item, except that a feed entry is fetched over HTTP and becomes the
     * episodes of its RSS items that have an audio enclosure. build() runs on the caller's thread
     * and can be cancelled from another one.
     */
    public static class PlaylistBuilder {

        /**
         * Moves PENDING to RUNNING to DONE or ERROR. CANCELLED can be set from another thread at
         * any point before DONE and always wins.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final int READ_TIMEOUT_MILLIS = 30000;
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        private static final String DUBLIN_CORE = "http://purl.org/dc/elements/1.1/";

        public String path;
        public String folder;
        public String activityClassName;
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final String id;
        private final String title;
        /**
         * Each entry is {file, title, description, type word}, the order build() reads them in.
         */
        private final List<String[]> entries = new ArrayList<String[]>();
        /**
         * Volatile so that cancel() and the isX() methods on another thread see changes made by
         * build(). The transitions themselves happen under the builder's lock.
         */
        private volatile State state = State.PENDING;
        /**
         * The feed connection being read, if any, published so that cancel() can disconnect it
         * from another thread.
         */
        private volatile HttpURLConnection connection;

        /** A builder whose id, title and folder come from path. */
        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /** Adds one entry per element of files; the other arrays run in step with it. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // titles, descriptions and types must be at least as long as files, or this throws
            // ArrayIndexOutOfBoundsException. Extra elements in them are ignored.
            for (int i = 0; i < files.length; i++)
                entries.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
            return this;
        }

        /**
         * The playlist, or null when a feed could not be fetched or read (the builder is then in
         * its error state) or when the builder was cancelled.
         */
        public Playlist build() {
            // The lock makes checking for cancellation and entering RUNNING one step, so a
            // cancel() cannot fall between them.
            synchronized (this) {
                if (state == State.CANCELLED)
                    return null;
                state = State.RUNNING;
            }
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (String[] entry : entries) {
                // The fourth element is the type word. Everything but a feed becomes one item
                // built straight from the entry.
                AudioItem.TrackType type = AudioItem.TrackType.fromWord(entry[3]);
                if (type != AudioItem.TrackType.FEED) {
                    items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                    continue;
                }
                try {
                    items.addAll(fetchFeed(entry[0]));
                } catch (IOException | XmlPullParserException e) {
                    synchronized (this) {
                        // A fetch that fails because cancel() disconnected it keeps CANCELLED
                        // rather than being reported as an error.
                        if (state != State.CANCELLED)
                            state = State.ERROR;
                    }
                    return null;
                }
                // parseFeed returns the episodes read so far when it sees a cancel. This check
                // drops them instead of returning a partial playlist.
                if (state == State.CANCELLED)
                    return null;
            }

            Playlist playlist = new Playlist(items);
            // Example: path "news/daily" gives id "news/daily", title "daily" and folder "news". A
            // path that starts with "/" gives cut 0 and so no folder.
            int cut = path != null ? path.indexOf('/') : -1;
            playlist.path = path;
            playlist.id = id != null ? id : path;
            playlist.title = title != null ? title : path != null ? path.substring(path.lastIndexOf('/') + 1) : null;
            playlist.folder = folder != null ? folder : cut > 0 ? path.substring(0, cut) : null;
            playlist.setActivityClassName(activityClassName);
            playlist.expandMode = expandMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.expandedTime = System.currentTimeMillis();
            synchronized (this) {
                // A cancel() that arrived after the last feed still discards the finished
                // playlist. After DONE, cancel() has no effect.
                if (state == State.CANCELLED)
                    return null;
                state = State.DONE;
            }
            return playlist;
        }

        /** Stops build(): a feed being fetched is disconnected and build() returns null. */
        public void cancel() {
            synchronized (this) {
                if (state == State.DONE)
                    return;
                state = State.CANCELLED;
            }
            // The field is read once into a local, because fetchFeed may set it to null at the
            // same moment.
            HttpURLConnection current = connection;
            if (current != null)
                current.disconnect();
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Whether build() is under way. */
        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** Whether build() has not been called yet. */
        public boolean isPending() {
            return state == State.PENDING;
        }

        private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException {
            // Unlike HttpTransfer.openConnection, this follows only redirects that
            // HttpURLConnection handles itself. Anything but 200, including an unfollowed 3xx,
            // fails the build.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            conn.setReadTimeout(READ_TIMEOUT_MILLIS);
            conn.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml");
            // The connection is published before the cancel check. A cancel() before this line is
            // caught by the check, and one after it can disconnect this connection.
            connection = conn;
            try {
                if (state == State.CANCELLED)
                    throw new IOException("cancelled");
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                InputStream in = conn.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                connection = null;
                conn.disconnect();
            }
        }

        /** The episodes of an RSS document: items with an audio enclosure, in the feed's order. */
        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getNamespace() is "" for unprefixed tags. That lets the iTunes
            // and Dublin Core elements be told apart from plain RSS ones.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            boolean isRss = false;
            String channelTitle = null;
            AudioItem episode = null;
            String itunesAuthor = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // A cancel stops reading at the next event and hands back what was collected;
                // build() then discards it.
                if (state == State.CANCELLED)
                    return episodes;
                String name = parser.getName();
                String namespace = parser.getNamespace();
                if (event == XmlPullParser.START_TAG) {
                    // Only the document's root element decides isRss. Its namespace is not
                    // checked.
                    if (parser.getDepth() == 1) {
                        isRss = "rss".equals(name);
                    } else if ("item".equals(name)) {
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                        itunesAuthor = null;
                    } else if (episode == null) {
                        // Outside an item, only the first unprefixed title, the channel's, is
                        // kept. It becomes every episode's album.
                        if ("title".equals(name) && namespace.isEmpty() && channelTitle == null)
                            channelTitle = parser.nextText().trim();
                    } else if (ITUNES.equals(namespace)) {
                        if ("duration".equals(name))
                            episode.duration = parseDuration(parser.nextText());
                        else if ("author".equals(name))
                            itunesAuthor = parser.nextText().trim();
                    } else if ("enclosure".equals(name)) {
                        String type = parser.getAttributeValue(null, "type");
                        // Only an enclosure whose type starts with "audio/" sets the file. A later
                        // audio enclosure in the same item replaces an earlier one.
                        if (type != null && type.startsWith("audio/"))
                            episode.fileName = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        episode.title = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        episode.description = parser.nextText().trim();
                    } else if ("pubDate".equals(name)) {
                        episode.date = parser.nextText().trim();
                    } else if ("author".equals(name) || ("creator".equals(name) && DUBLIN_CORE.equals(namespace))) {
                        episode.artist = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name) && episode != null) {
                    // itunes:author is applied at the end of the item, so it wins over author or
                    // dc:creator whatever order they appear in.
                    if (itunesAuthor != null)
                        episode.artist = itunesAuthor;
                    episode.album = channelTitle;
                    // Items without an audio enclosure are dropped.
                    if (episode.fileName != null)
                        episodes.add(episode);
                    episode = null;
                }
            }
            // Thrown only after reading the whole document, so a non-RSS file is read to its end
            // before being refused.
            if (!isRss)
                throw new XmlPullParserException("not an RSS document");
            return episodes;
        }

        /** itunes:duration as seconds: "SS", "MM:SS" or "HH:MM:SS"; 0 when unreadable. */
        private static int parseDuration(String text) {
            int seconds = 0;
            // Each part shifts the running total by 60. "1:02:03" gives ((1 × 60) + 2) × 60 + 3 =
            // 3723, and "12:30" gives 750. An empty string splits to one empty part, which fails
            // to parse and gives 0.
            for (String part : text.trim().split(":")) {
                try {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            return seconds;
        }
    }

    /**
     * Keeps a playlist as JSON in the app's private files. open() reads a saved file and its
     * timestamp, the time the playlist was built or expanded, which later saves keep; read() then
     * makes the playlist. state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

        /**
         * Volatile so that a CANCELLED set from another thread is seen by open(), and so that
         * polling threads see progress.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** The saved playlist's build or expansion time, set by open(). */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set only by a successful open() and turned into a Playlist by read(). It stays from an
         * earlier open when a later one fails or is cancelled.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a saved
         * playlist leaves the loader in its error state.
         */
        public void open(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            // getFileStreamPath resolves the name inside the app's private files directory, the
            // same place save() writes through openFileOutput.
            File file = context.getFileStreamPath(filename);
            String text;
            try {
                // readText closes the stream itself. A missing file throws FileNotFoundException
                // from the FileInputStream constructor, which is caught and rethrown here after
                // state is set to ERROR.
                text = readText(new FileInputStream(file));
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            }
            // A cancel during the read leaves state CANCELLED and skips parsing, so json and
            // timestamp keep their earlier values.
            if (state == LoadState.CANCELLED)
                return;
            try {
                json = new JSONObject(text);
                // A file without expandedTime throws here and counts as not a saved playlist.
                timestamp = json.getLong("expandedTime");
                state = LoadState.LOADED;
            } catch (JSONException e) {
                state = LoadState.ERROR;
            }
        }

        /** The playlist of the file that open() read. */
        public Playlist read(Context context) throws IOException {
            if (json == null)
                throw new IOException("no playlist has been opened");
            try {
                return fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                // Every JSON or enum-name failure from fromJson becomes an IOException, so a
                // caller has a single failure type to handle.
                state = LoadState.ERROR;
                throw new IOException("not a saved playlist", e);
            }
        }

        /** Writes the playlist to the file, replacing it. */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            byte[] bytes;
            try {
                // The JSON is built before the file is opened. openFileOutput in MODE_PRIVATE
                // empties an existing file, so a JSONException here leaves the old file untouched.
                bytes = playlist.toJson().toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            } finally {
                // The stream is closed on both paths. SAVED is set only when the write has
                // succeeded.
                out.close();
            }
            state = LoadState.SAVED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoadState.ERROR;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer))
                    out.write(buffer, 0, n);
                // The bytes are decoded as UTF-8, the same encoding save() writes.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }
}
