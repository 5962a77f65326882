package com.ixlerel.dev17782.app715443;

import android.view.ContextMenu;

/**
 * The radio screen's list adapter. Its listener interfaces share their method names with
 * {@link PlaylistAdapter2}'s, since every list screen implements all four.
 */
public class PlaylistAdapter {

    /** A row was tapped. */
    public interface ItemClickListener {
        void openEpisode(int position);
    }

    /** A row was long-pressed: fill its context menu (group = action, item id = position). */
    public interface ItemMenuListener {
        void buildContextMenu(ContextMenu menu, int position);
    }
}
