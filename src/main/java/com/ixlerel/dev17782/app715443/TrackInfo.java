/*
 * Plain holder filled field by field by the code that reads stream or file information. The
 * numbers start at 0 and the texts at empty strings, so readers never need null checks.
 */
package com.ixlerel.dev17782.app715443;

/**
 * What a track-info task found out about an item. For a live stream these are the SHOUTcast v1
 * server's statistics from its /7.html status line; for a file, the tags read from it. empty() is
 * the shared "nothing known" instance, compared by reference.
 */
public class TrackInfo {
    /**
     * This instance must never be filled in: every caller of empty() shares it, so a change would
     * show up everywhere.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    /** Stream status: 0 means the source is offline. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Package-private, so code outside this package reads it only through getSongTitle.
     */
    String songTitle = "";
    public String artist = "";
    public String album = "";
    public String year = "";

    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The song now on air, or the file's title tag; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
