package com.ixlerel.dev17782.app715443;

import android.view.ContextMenu;

/**
 * The podcast screens' list adapter. Its listener interfaces share their method names with
 * {@link PlaylistAdapter}'s, since every list screen implements all four.
 */
public class PlaylistAdapter2 {

    /** A row was tapped. */
    public interface AdapterItemListener {
        void openEpisode(int position);
    }

    /** A row was long-pressed: fill its context menu (group = action, item id = position). */
    public interface AdapterMenuListener {
        void buildContextMenu(ContextMenu menu, int position);
    }
}
