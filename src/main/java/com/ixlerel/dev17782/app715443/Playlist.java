/*
 * Holds an ordered list of audio items with a current position and moves through it by the shuffle
 * and repeat modes. PlaylistBuilder turns track entries into that list on a worker thread,
 * fetching podcast feeds and station playlists over URL connections and parsing them into items.
 * Another thread may cancel it through the shared volatile state and connection. PlaylistLoader
 * writes a built playlist to an app file as JSON and reads it back, with its own volatile state
 * for cancelling.
 */
package com.ixlerel.dev17782.app715443;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import com.ixlerel.dev17782.app715443.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks a screen shows and the player plays, with the current track and the play modes. A screen makes one
 * with a {@link PlaylistBuilder}; its playlist manager expands the track entries (podcast feeds, station
 * playlists) into items and keeps the result in an app file through a {@link PlaylistLoader}.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { MANUAL, AUTOMATIC }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String author;
    public String description;
    public String subtitle;
    public String imageUrl;
    public String link;
    public String genre;
    public String category;
    /** The assets sub-folder that asset items are read from; null or empty for the assets root. */
    public String folder;
    /** The screen that shows one item of this playlist, "" when none. */
    public String className = "";
    /** The code of the screen the playlist belongs to (its id up to the first '/'); screens match it in their class names. */
    public String classNameSuffix = "";
    public PlaylistSource source = PlaylistSource.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not set by build() and not saved by PlaylistLoader, so built and loaded playlists start
     * Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** When the tracks were fetched, in ms; saving keeps it, so the saved copy ages from the fetch. */
    public long timestamp;

    /**
     * Kept as given, not copied, so the list made by the builder or loader becomes the playlist's
     * own.
     */
    final List<AudioItem> items;
    /**
     * Either -1 or a valid index: the constructor, setCurrentIndex, next and previous keep it so
     * while the list does not change size.
     */
    private int currentIndex;
    private final Random random = new Random();

    /**
     * The builder and the loader create playlists through this and then set the other fields.
     */
    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        this.classNameSuffix = codeOf(id);
        // An empty playlist starts with no current track, any other at its first item.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    private static String codeOf(String id) {
        if (id == null) {
            return "";
        }
        int slash = id.indexOf('/');
        // Example: "news/daily" gives "news"; an id without a slash, or starting with one, is kept
        // whole.
        return slash > 0 ? id.substring(0, slash) : id;
    }

    /** Whether any of the track entries in the two arrays is a podcast feed or a station playlist to fetch. */
    public static boolean isExpandable(Context context, int typesArray, int filesArray) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArray);
        String[] files = res.getStringArray(filesArray);
        for (int i = 0; i < types.length; i++) {
            // The types array sets the count; when the files array is shorter, the file passed is
            // null.
            if (TrackType.of(types[i], i < files.length ? files[i] : null).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** Whether the playlist code logs what it fetches and parses (adb shell setprop log.tag.Playlist DEBUG). */
    public static boolean isLoggingEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public int size() {
        return items.size();
    }

    /** The item at the index, or null when the index is outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The address of the item at the index, or null when the index is outside the list. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The current track's index, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the index current; -1 clears it, an index outside the list is ignored. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // False while there is no current track, even for -1.
        return isValidIndex(index) && index == currentIndex;
    }

    /** The index of this very item object, -1 when it is not in the list. */
    public int indexOf(AudioItem item) {
        // Compares references, so an equal copy of an item is not found.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this address, -1 when none has it. */
    public int indexOfUri(String uri) {
        // A null address matches nothing, not even an item whose uri is null.
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. A track that ended repeats when the repeat mode is ONE_TRACK; in shuffle mode the
     * next track is any other one; otherwise the list runs on and, past its end, starts again only with
     * ALL_TRACKS. Returns false, keeping the current index, when there is no next track.
     */
    public boolean next(AdvanceMode mode) {
        int count = items.size();
        // An empty list never moves, whatever the modes.
        if (count == 0) {
            return false;
        }
        // Repeat-one applies only to a track that ended, not to a user's skip, and only when some
        // track is current.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With a single item, shuffle falls through to the sequential rules below.
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            if (isValidIndex(currentIndex)) {
                // Draws from count - 1 slots and shifts those at or past the current one up by
                // one, so the current track is never picked and the others are equally likely:
                // with 5 items and current 2, draws 0..3 give 0, 1, 3 or 4.
                int index = random.nextInt(count - 1);
                currentIndex = index >= currentIndex ? index + 1 : index;
            } else {
                // With no current track any item may come first.
                currentIndex = random.nextInt(count);
            }
            return true;
        }
        // With currentIndex -1 this selects the first item.
        if (currentIndex + 1 < count) {
            currentIndex++;
            return true;
        }
        // At the end of the list; without ALL_TRACKS this returns false and the index stays where
        // it is.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the track before; from the first track to the last only with ALL_TRACKS. Returns false, keeping the
     * current index, when there is no track before.
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // Wraps to the last item; with no current track and ALL_TRACKS this also picks the last.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = count - 1;
            return true;
        }
        // Without ALL_TRACKS, a list with no current track starts at the first item.
        if (currentIndex < 0) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** The same playlist: the same id, though perhaps another copy with other tracks. Null is never the same. */
    public boolean isSame(Playlist other) {
        if (other == null) {
            return false;
        }
        // Two distinct playlists with null ids are never the same.
        return other == this || (id != null && id.equals(other.id));
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean isIdentical(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist list = (Playlist) other;
        // Compares id and length first, then each item through AudioItem.isSameAs, so a reordered
        // copy differs.
        if (!isSame(list) || list.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(list.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return id + " (" + items.size() + " tracks)";
    }

    /**
     * Makes a playlist from track entries. Each entry (file, title, description, type) becomes items by its type:
     * a podcast feed gives one item per RSS item with an enclosure, a station playlist (.pls or .m3u) one item per
     * stream in it, a stream, file or asset entry one item. Feeds and station playlists are fetched in
     * {@link #build()}, which blocks; {@link #cancel()} stops it from another thread.
     */
    public static class PlaylistBuilder {
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        /**
         * Connect and read timeouts in ms for every source that open() connects to.
         */
        private static final int CONNECT_TIMEOUT = 15000;
        private static final int READ_TIMEOUT = 30000;

        public String id;
        public String title;
        public String author;
        public String description;
        public String subtitle;
        public String imageUrl;
        public String link;
        public String genre;
        public String category;
        public String folder;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The class name of the screen that shows one item; it becomes the playlist's className. */
        public String detailActivityClass;

        /**
         * Each entry is {file, title, description, type}, the order in which build() reads them by
         * index.
         */
        private final List<String[]> entries = new ArrayList<>();
        /**
         * Volatile because cancel() writes it from another thread while build() checks it between
         * entries and parser events.
         */
        private volatile PlaylistLoader.FetchState state = PlaylistLoader.FetchState.PENDING;
        /**
         * The connection open() made last, published so cancel() can disconnect it; build() clears
         * it when done.
         */
        private volatile URLConnection connection;

        /** A builder for a playlist of this screen; the id defaults to the screen's class name. */
        public PlaylistBuilder(Context context) {
            // Java class names contain no '/', so codeOf later keeps this whole id as the
            // playlist's classNameSuffix.
            this.id = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the entries of four parallel arrays; a missing title, description or type counts as empty. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // The files array sets the count; a shorter or null titles, descriptions or types
                // array gives "" for the missing places.
                entries.add(new String[] {files[i], at(titles, i), at(descriptions, i), at(types, i)});
            }
            return this;
        }

        /** Adds the entries of four parallel string-array resources. */
        public PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            // The four resources must be string arrays; files sets the entry count, as in the
            // array version.
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        public boolean isPending() {
            // PENDING until build() starts, RUNNING during it, then DONE, FAILED or CANCELLED.
            return state == PlaylistLoader.FetchState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.FetchState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.FetchState.CANCELLED;
        }

        /** Stops a build: the fetch in progress is cut off and build() returns null. */
        public void cancel() {
            // The state is set before disconnecting, so when the cut connection makes build()
            // fail, build() sees CANCELLED and returns null instead of recording FAILED or
            // throwing.
            state = PlaylistLoader.FetchState.CANCELLED;
            URLConnection current = connection;
            // Other connections are not cut off; the build then stops at its next cancel check.
            if (current instanceof HttpURLConnection) {
                ((HttpURLConnection) current).disconnect();
            }
        }

        /**
         * Turns the entries into the playlist, fetching the feeds and station playlists among them. Returns null
         * when cancelled or when a source cannot be fetched or read.
         */
        public Playlist build() {
            // A builder cancelled before it started never fetches.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.FetchState.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            try {
                for (String[] entry : entries) {
                    // Checked per entry, so a cancel between fetches stops before the next source
                    // opens.
                    if (isCancelled()) {
                        return null;
                    }
                    // TrackType.of gets both the type text and the file to decide how the entry
                    // expands.
                    TrackType type = TrackType.of(entry[3], entry[0]);
                    if (type == TrackType.PODCAST) {
                        InputStream in = open(entry[0]);
                        try {
                            // The builder is passed in so the feed's channel title, image and
                            // similar values fill builder fields that are still empty. They are
                            // copied into the playlist only after all entries, so an earlier
                            // feed's values win over a later one's.
                            parseFeed(in, this, items);
                        } finally {
                            in.close();
                        }
                    } else if (type == TrackType.PLAYLIST) {
                        InputStream in = open(entry[0]);
                        try {
                            // A station playlist with no streams throws, which fails the whole
                            // build.
                            items.addAll(parseStationPlaylist(readText(in), entry[0], entry[1], entry[2]));
                        } finally {
                            in.close();
                        }
                    } else {
                        // Streams, files and assets become one item each, with the entry's own
                        // title and description.
                        items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                    }
                }
            } catch (IOException e) {
                // A cancel cuts the connection and surfaces here as an IOException; the state then
                // stays CANCELLED, and only a failure without a cancel becomes FAILED.
                if (!isCancelled()) {
                    state = PlaylistLoader.FetchState.FAILED;
                    Log.w(TAG, "Cannot expand playlist " + id + ": " + e);
                }
                return null;
            } catch (RuntimeException e) {
                // A connection cut off by cancel() may fail in any way.
                if (!isCancelled()) {
                    throw e;
                }
                return null;
            } finally {
                // Cleared so a cancel() after the build cannot disconnect a connection that is no
                // longer in use.
                connection = null;
            }
            // A cancel after the last entry still discards the result.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.FetchState.DONE;
            if (isLoggingEnabled()) {
                Log.d(TAG, "Built playlist " + id + " with " + items.size() + " items");
            }
            Playlist playlist = new Playlist(id, items);
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.genre = genre;
            playlist.category = category;
            playlist.folder = folder;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = detailActivityClass != null ? detailActivityClass : "";
            // The fetch time, which save() keeps and PlaylistLoader reads back.
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        private InputStream open(String address) throws IOException {
            URLConnection c = new URL(address).openConnection();
            c.setConnectTimeout(CONNECT_TIMEOUT);
            c.setReadTimeout(READ_TIMEOUT);
            // Published before the cancel check: a cancel() just before this line is caught by the
            // check, and one just after disconnects this connection.
            connection = c;
            if (isCancelled()) {
                throw new IOException("cancelled");
            }
            if (c instanceof HttpURLConnection) {
                // For HTTP this connects and reads the status; a status of 400 or more fails the
                // build, and other schemes skip the check.
                int code = ((HttpURLConnection) c).getResponseCode();
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
            }
            if (isLoggingEnabled()) {
                Log.d(TAG, "Fetching " + address);
            }
            // The caller closes the returned stream; build() does so in a finally block.
            return c.getInputStream();
        }

        /**
         * Reads an RSS 2.0 podcast feed: the channel's fields go to the builder where it has none yet, and each
         * item with an enclosure becomes a FILE item.
         */
        static void parseFeed(InputStream in, PlaylistBuilder builder, List<AudioItem> items) throws IOException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces on, keyOf can tell iTunes tags from plain ones of the same name.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                // Stack of the open elements' keys; its size is the current depth, with rss at 1,
                // channel at 2 and items at 3.
                List<String> path = new ArrayList<>();
                Map<String, String> channel = new HashMap<>();
                // Non-null only inside an item element at depth 3; depth-4 values go into it.
                Map<String, String> item = null;
                List<Map<String, String>> feedItems = new ArrayList<>();
                StringBuilder text = new StringBuilder();
                boolean sawChannel = false;
                // The cancel check runs for every parser event, so a cancelled parse stops between
                // events.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (builder.isCancelled()) {
                        throw new IOException("cancelled");
                    }
                    if (event == XmlPullParser.START_TAG) {
                        String key = keyOf(parser);
                        path.add(key);
                        // Text is cleared at every start and end tag, so an element's value is
                        // only the text after its last child tag; for a leaf that is its whole
                        // content.
                        text.setLength(0);
                        // Example: a document whose root is <feed> is rejected at once.
                        if (path.size() == 1 && !"rss".equals(key)) {
                            throw new IOException("not an RSS feed: <" + key + ">");
                        }
                        if (path.size() == 2 && "channel".equals(key)) {
                            sawChannel = true;
                        } else if (path.size() == 3 && "item".equals(key)) {
                            item = new HashMap<>();
                        } else if (path.size() == 3 && "itunes:image".equals(key)) {
                            // These two carry their value in an attribute, not in text, so they
                            // are read at the start tag.
                            putFirst(channel, "itunes:image", parser.getAttributeValue(null, "href"));
                        } else if (path.size() == 3 && "itunes:category".equals(key)) {
                            putFirst(channel, "itunes:category", parser.getAttributeValue(null, "text"));
                        } else if (path.size() == 4 && item != null && "enclosure".equals(key)) {
                            putFirst(item, "enclosure", parser.getAttributeValue(null, "url"));
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text.append(parser.getText());
                    } else if (event == XmlPullParser.END_TAG) {
                        // After the pop, size 2 means a depth-3 element closed (a channel field or
                        // an item) and size 3 means a depth-4 one. Example: on </title> in
                        // rss/channel/item the path is [rss, channel, item], so the item gets its
                        // title.
                        String key = path.remove(path.size() - 1);
                        String value = text.toString().trim();
                        text.setLength(0);
                        if (path.size() == 2 && "item".equals(key)) {
                            feedItems.add(item);
                            item = null;
                        } else if (path.size() == 2) {
                            // Any other depth-3 element under the channel, such as title or
                            // itunes:author, is stored by its key; nested ones like image leave
                            // empty text and are dropped by putFirst.
                            putFirst(channel, key, value);
                        } else if (path.size() == 3 && item != null) {
                            putFirst(item, key, value);
                        } else if (path.size() == 3 && "image".equals(path.get(2)) && "url".equals(key)) {
                            putFirst(channel, "image/url", value);
                        }
                    }
                }
                // Rejects a document that never opened a channel at depth 2, or that ends with
                // elements still open.
                if (!sawChannel || !path.isEmpty()) {
                    throw new IOException(sawChannel ? "RSS feed cut off" : "RSS feed without a channel");
                }
                // Builder values set before the build win; the feed only fills gaps.
                builder.title = orElse(builder.title, channel.get("title"));
                builder.author = orElse(builder.author, channel.get("itunes:author"));
                builder.description = orElse(builder.description,
                        orElse(channel.get("description"), channel.get("itunes:summary")));
                builder.subtitle = orElse(builder.subtitle, channel.get("itunes:subtitle"));
                // The iTunes image wins over the RSS image url.
                builder.imageUrl = orElse(builder.imageUrl, orElse(channel.get("itunes:image"), channel.get("image/url")));
                builder.link = orElse(builder.link, channel.get("link"));
                builder.category = orElse(builder.category, channel.get("itunes:category"));
                // itunes:category fills category, and the plain RSS category fills genre.
                builder.genre = orElse(builder.genre, channel.get("category"));
                for (Map<String, String> values : feedItems) {
                    String uri = values.get("enclosure");
                    // An item without an enclosure url has nothing to play and gives no track.
                    if (uri == null || uri.isEmpty()) {
                        continue;
                    }
                    AudioItem audio = new AudioItem(uri, values.get("title"),
                            orElse(values.get("description"), values.get("itunes:summary")), TrackType.FILE);
                    audio.date = values.get("pubDate");
                    audio.duration = parseDuration(values.get("itunes:duration"));
                    // Artist falls back from the item's itunes:author to its author, then to the
                    // channel's itunes:author.
                    audio.artist = orElse(orElse(values.get("itunes:author"), values.get("author")),
                            channel.get("itunes:author"));
                    // album is the feed's channel title, even when the builder had its own title.
                    audio.album = channel.get("title");
                    items.add(audio);
                }
            } catch (XmlPullParserException e) {
                // Wrapped so build() handles malformed XML like any other fetch failure.
                throw new IOException("unreadable feed: " + e.getMessage(), e);
            }
        }

        private static String keyOf(XmlPullParser parser) {
            String namespace = parser.getNamespace();
            if (ITUNES.equals(namespace)) {
                return "itunes:" + parser.getName();
            }
            // Example: iTunes "duration" becomes "itunes:duration", an element with no namespace
            // keeps its name, and any other namespace is written in braces before the name.
            return namespace == null || namespace.isEmpty() ? parser.getName() : "{" + namespace + "}" + parser.getName();
        }

        private static void putFirst(Map<String, String> values, String key, String value) {
            // First non-empty value wins; later duplicates and empty values are ignored.
            if (value != null && !value.isEmpty() && !values.containsKey(key)) {
                values.put(key, value);
            }
        }

        private static String orElse(String value, String fallback) {
            // Empty counts as missing, like null.
            return value != null && !value.isEmpty() ? value : fallback;
        }

        /** An itunes:duration in seconds: "h:mm:ss", "m:ss" or plain seconds; 0 when it cannot be read. */
        static int parseDuration(String text) {
            if (text == null || text.trim().isEmpty()) {
                return 0;
            }
            // Each part multiplies the running total by 60: "1:02:03" gives (1*60+2)*60+3 = 3723,
            // "45:30" gives 2730, and "90.5" gives 90 after truncation. Parts are not range
            // checked, so "1:75" gives 135.
            String[] parts = text.trim().split(":");
            // More than three parts, as in "1:2:3:4", is unreadable.
            if (parts.length > 3) {
                return 0;
            }
            try {
                double seconds = 0;
                for (String part : parts) {
                    double value = Double.parseDouble(part.trim());
                    // A negative part makes the whole value unreadable.
                    if (value < 0) {
                        return 0;
                    }
                    seconds = seconds * 60 + value;
                }
                return (int) seconds;
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /**
         * The live streams of a station playlist, .pls ("[playlist]" with FileN and TitleN) or .m3u (addresses,
         * with #EXTINF titles). An entry's own title wins over the given one; relative addresses are taken from
         * the playlist's address.
         */
        static List<AudioItem> parseStationPlaylist(String text, String address, String title, String description)
                throws IOException {
            // Only a text starting with "[playlist]", in any case and after leading whitespace, is
            // read as .pls; everything else is read as .m3u.
            List<AudioItem> items = text.trim().toLowerCase().startsWith("[playlist]")
                    ? parsePls(text, address, title, description)
                    : parseM3u(text, address, title, description);
            // An empty result fails the build instead of adding no streams for this entry.
            if (items.isEmpty()) {
                throw new IOException("no streams in " + address);
            }
            return items;
        }

        private static List<AudioItem> parsePls(String text, String address, String title, String description)
                throws IOException {
            // TreeMap orders streams by their number, so File2 listed before File1 still comes
            // second.
            Map<Integer, String> files = new TreeMap<>();
            Map<Integer, String> titles = new HashMap<>();
            for (String line : text.split("\r?\n")) {
                int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                // Keys are lower-cased so File1 and file1 match; the value is everything after the
                // first '=', so a URL with '=' in its query stays whole.
                String key = line.substring(0, equals).trim().toLowerCase();
                String value = line.substring(equals + 1).trim();
                try {
                    if (key.startsWith("file")) {
                        // A bare "File" key with no number fails parseInt and is skipped; a
                        // repeated number keeps the last value.
                        files.put(Integer.parseInt(key.substring(4)), value);
                    } else if (key.startsWith("title")) {
                        titles.put(Integer.parseInt(key.substring(5)), value);
                    }
                } catch (NumberFormatException e) {
                    // Not a numbered entry, such as NumberOfEntries.
                }
            }
            List<AudioItem> items = new ArrayList<>();
            for (Map.Entry<Integer, String> file : files.entrySet()) {
                // Each stream takes its numbered TitleN, else the entry's title.
                items.add(new AudioItem(resolve(address, file.getValue()),
                        orElse(titles.get(file.getKey()), title), description, TrackType.STREAM));
            }
            return items;
        }

        private static List<AudioItem> parseM3u(String text, String address, String title, String description)
                throws IOException {
            List<AudioItem> items = new ArrayList<>();
            String entryTitle = null;
            for (String raw : text.split("\r?\n")) {
                // Lines are trimmed, so indented addresses still work; blank lines and other #
                // lines are skipped.
                String line = raw.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // Example: "#EXTINF:-1,Jazz Radio" names the next stream "Jazz Radio".
                    entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    items.add(new AudioItem(resolve(address, line), orElse(entryTitle, title), description,
                            TrackType.STREAM));
                    // An #EXTINF title applies only to the address line right after it.
                    entryTitle = null;
                }
            }
            return items;
        }

        private static String resolve(String base, String address) throws IOException {
            // Relative addresses resolve against the playlist's address, and absolute ones replace
            // it; a malformed one throws MalformedURLException, an IOException, which fails the
            // build.
            return new URL(new URL(base), address).toString();
        }
    }

    /**
     * Saves a playlist to an app file as JSON, with the time its tracks were fetched, and loads it back. A load
     * can be cancelled from another thread by setting {@link #state} to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum FetchState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED set by another thread is seen between the steps of load().
         */
        public volatile FetchState state = FetchState.PENDING;
        /** When the saved or loaded playlist's tracks were fetched, in ms. */
        public long timestamp;
        /**
         * The playlist given to the constructor, replaced by a successful load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == FetchState.PENDING;
        }

        public boolean isRunning() {
            return state == FetchState.RUNNING;
        }

        public boolean isCancelled() {
            return state == FetchState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FetchState.FAILED;
        }

        /** Reads the app file; FileNotFoundException when there is none, IOException when it cannot be read. */
        public void load(Context context, String fileName) throws IOException {
            // Cancelled before starting: nothing is read and the state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = FetchState.RUNNING;
            try {
                // openFileInput throws FileNotFoundException when the file is absent, which
                // reaches the caller after the state becomes FAILED.
                InputStream in = context.openFileInput(fileName);
                String text;
                try {
                    text = readText(in);
                } finally {
                    in.close();
                }
                // The cancel checks after reading and after parsing leave the earlier playlist and
                // timestamp untouched.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                if (isCancelled()) {
                    return;
                }
                playlist = loaded;
                timestamp = loaded.timestamp;
                state = FetchState.DONE;
            } catch (JSONException e) {
                // A cancel during the load keeps CANCELLED even when an error follows.
                failUnlessCancelled();
                throw new IOException("unreadable playlist file " + fileName + ": " + e.getMessage(), e);
            } catch (IOException e) {
                failUnlessCancelled();
                throw e;
            }
        }

        private void failUnlessCancelled() {
            if (!isCancelled()) {
                state = FetchState.FAILED;
            }
        }

        /** The loaded playlist, null before a load succeeded. */
        public Playlist getPlaylist(Context context) {
            // Also returns the constructor's playlist until a load replaces it.
            return playlist;
        }

        /**
         * Writes the playlist to the app file. It keeps the playlist's fetch time; a playlist that has none is
         * stamped with the present.
         */
        public void save(Context context, String fileName) throws IOException {
            // Needs a playlist from the constructor or an earlier load; a cancel does not stop the
            // write, it only keeps the state from becoming DONE.
            state = FetchState.RUNNING;
            // 0 means no fetch time was ever set.
            if (playlist.timestamp == 0) {
                playlist.timestamp = System.currentTimeMillis();
            }
            // Mirrors the playlist's fetch time, as load() does.
            timestamp = playlist.timestamp;
            try {
                JSONObject json = new JSONObject();
                // The version number sits beside the playlist object; load() does not read it.
                json.put("version", 1);
                json.put("playlist", toJson(playlist));
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                if (!isCancelled()) {
                    state = FetchState.DONE;
                }
            } catch (JSONException e) {
                failUnlessCancelled();
                throw new IOException("cannot write playlist " + playlist.id + ": " + e.getMessage(), e);
            } catch (IOException e) {
                failUnlessCancelled();
                throw e;
            }
        }

        static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json's put removes the key for a null value, so null fields are left out and
            // read back as null by string().
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("subtitle", playlist.subtitle);
            json.put("imageUrl", playlist.imageUrl);
            json.put("link", playlist.link);
            json.put("genre", playlist.genre);
            json.put("category", playlist.category);
            json.put("folder", playlist.folder);
            json.put("className", playlist.className);
            json.put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // classNameSuffix and playerState are not written; the suffix is rebuilt from the id
            // on load.
            json.put("currentIndex", playlist.currentIndex);
            json.put("timestamp", playlist.timestamp);
            JSONArray items = new JSONArray();
            // Items keep only these fields; nothing else on an AudioItem is stored.
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("date", item.date);
                entry.put("duration", item.duration);
                entry.put("type", item.type.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        static Playlist fromJson(JSONObject json) throws JSONException {
            // items is required; a file without it fails the load.
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(string(entry, "uri"), string(entry, "title"),
                        string(entry, "description"), TrackType.valueOf(entry.getString("type")));
                item.artist = string(entry, "artist");
                item.album = string(entry, "album");
                item.date = string(entry, "date");
                // A missing duration reads as 0.
                item.duration = entry.optInt("duration");
                items.add(item);
            }
            Playlist playlist = new Playlist(string(json, "id"), items);
            playlist.title = string(json, "title");
            playlist.author = string(json, "author");
            playlist.description = string(json, "description");
            playlist.subtitle = string(json, "subtitle");
            playlist.imageUrl = string(json, "imageUrl");
            playlist.link = string(json, "link");
            playlist.genre = string(json, "genre");
            playlist.category = string(json, "category");
            playlist.folder = string(json, "folder");
            // A missing className reads as "", matching the field's default.
            playlist.className = json.optString("className");
            // The three mode names must match the enum constants.
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Goes through setCurrentIndex, so a saved index outside the loaded list leaves the
            // constructor's 0, or -1 for an empty list.
            playlist.setCurrentIndex(json.optInt("currentIndex", playlist.currentIndex));
            // timestamp is required; a file without it fails with JSONException.
            playlist.timestamp = json.getLong("timestamp");
            return playlist;
        }

        private static String string(JSONObject json, String key) {
            // isNull is true for a missing key and for a JSON null, so both read back as null.
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /**
     * Reads the stream to its end and decodes all bytes at once as UTF-8, so a character split
     * across two 8192-byte reads still decodes whole; the caller closes the stream.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
