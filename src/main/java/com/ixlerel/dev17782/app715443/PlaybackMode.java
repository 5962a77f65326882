/*
 * Lists the two ways of playing an uncached episode.
 */
package com.ixlerel.dev17782.app715443;

/**
 * How an episode that is not in the cache is played: streamed, or downloaded first and played
 * when the download is done. Chosen in {@link PodcastPreferences}.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
