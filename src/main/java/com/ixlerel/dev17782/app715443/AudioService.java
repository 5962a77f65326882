package com.ixlerel.dev17782.app715443;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player every audio screen binds to. So far it only takes the playlists the playlist managers load and
 * expand; the player itself comes later.
 */
public class AudioService extends Service {

    /** The player's state; its name travels in the STATE extra. */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /** The playlist a playlist manager loaded last, so that a play request can pick it up by id. */
    static volatile Playlist loadedPlaylist;
    /** The playlist a playlist manager handed over when it finished an expansion. */
    static volatile Playlist expandedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
