/*
 * Describes one playable track and classifies it. TrackType.of maps a type token and address to a
 * type, isWebAddress decides remote or local, and the predicates built on both (downloadable,
 * stream-only, shareable) steer the player and the cache. Two items count as the same track by
 * address and type alone, never by title. writeToParcel and CREATOR must keep the same field
 * order.
 */
package com.ixlerel.dev17782.app715443;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: a podcast episode, a live stream, a remote or local audio file or a bundled
 * asset. It travels in intents and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track entry. The values are the tokens of the {@code *_track_types} arrays. PODCAST and
     * PLAYLIST entries are expanded into the items they list; the items themselves are STREAM, FILE or ASSET.
     */
    public enum TrackType {
        PODCAST("podcast"), PLAYLIST("playlist"), STREAM("stream"), FILE("file"), ASSET("asset");

        /**
         * The token matched, case-insensitively, by of().
         */
        final String value;

        TrackType(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PODCAST || this == PLAYLIST;
        }

        /**
         * The type of one track entry. A stream entry that names a .pls or .m3u file is a station playlist; an
         * unknown token counts as a file when the entry is a web address and as an asset otherwise.
         */
        static TrackType of(String value, String file) {
            for (TrackType type : values()) {
                if (type.value.equalsIgnoreCase(value)) {
                    if (type == STREAM && isStationPlaylist(file)) {
                        return PLAYLIST;
                    }
                    return type;
                }
            }
            return isWebAddress(file) ? FILE : ASSET;
        }

        private static boolean isStationPlaylist(String file) {
            if (file == null) {
                return false;
            }
            // Lower-casing lets ".PLS" match, and cutting the query lets "list.m3u?token=1" match
            // as well.
            String path = file.toLowerCase();
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            return path.endsWith(".pls") || path.endsWith(".m3u") || path.endsWith(".m3u8");
        }
    }

    /**
     * empty() hands out this one shared instance, so its public fields are shared by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** The publication date as the source gives it (an RSS pubDate), parsed where it is shown. */
    public String date;
    /** The length in seconds, 0 when unknown. */
    public int duration;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for "no track"; it is the same as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are the same track, or both are null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers both being null; when only one is null the result is false.
        return a == b || (a != null && a.isSameAs(b));
    }

    /** Same media: the same address and type. */
    public boolean isSameAs(AudioItem other) {
        // Titles, dates and the other fields are ignored; the address comparison also holds when
        // both addresses are null.
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    /** Fetched over the network. */
    public boolean isRemote() {
        // Only http and https count; a content: or file: address, or a plain path, is local.
        return isWebAddress(uri);
    }

    /** Played from the device: a file on it or a bundled asset. */
    public boolean isLocal() {
        return !isRemote();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that can be saved to the cache; live streams cannot. */
    public boolean isDownloadable() {
        // For example a remote FILE or PODCAST episode is downloadable, a remote STREAM is not,
        // and nothing local is.
        return isRemote() && !type.isLiveStream();
    }

    /** Can only be streamed, never downloaded or sought: a live stream. */
    public boolean isStreamOnly() {
        return type.isLiveStream();
    }

    /** Whether the address means something to others, so that sharing may include it. */
    public boolean shouldShareUri() {
        return isRemote();
    }

    static boolean isWebAddress(String uri) {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public String toString() {
        return title + " <" + uri + ">";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
        // type must be set before parcelling, since its name is read here; the name goes back
        // through TrackType.valueOf.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // uri, title and description are read in the order they were written; type is filled
            // in from the parcel below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
