/*
 * Binds a Playlist to a RecyclerView for the radio screen, one row per item. The adapter reads the
 * playlist it was given or last set, so a null playlist shows an empty list, and every swap
 * rebinds all rows. Each RowHolder connects its own row to the adapter's click and menu listeners.
 * It reports the row's adapter position, which the listeners use as the index into that same
 * playlist.
 */
package com.ixlerel.dev17782.app715443;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The radio screen's list adapter: one row per item of the playlist (its title and description), the
 * playlist's current item marked as activated. A tap goes to the click listener; a long press opens the
 * row's context menu, which the menu listener fills. Its listener interfaces share their method names with
 * {@link PlaylistAdapter2}'s, since every list screen implements all four.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** A row was tapped. */
    public interface ItemClickListener {
        void openEpisode(int position);
    }

    /** A row was long-pressed: fill its context menu (group = action, item id = position). */
    public interface ItemMenuListener {
        void buildContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener,
            Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /** Shows this playlist (null: none) instead. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound because the old and new playlists may differ in any row.
        notifyDataSetChanged();
    }

    /** The item shown at the position, null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent but not attached to it, because the RecyclerView
        // attaches rows itself.
        return new RowHolder(inflater.inflate(R.layout.radio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A position with no item shows an empty title rather than one left over from a recycled
        // row.
        holder.title.setText(item != null ? item.title : "");
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a row without a description takes no space. An item whose
        // description is "" shows its title alone.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // The playlist cannot be null here: rows are bound only for positions below getItemCount,
        // which is 0 when there is no playlist.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            // The holder is its own listener, so one object per row serves both the tap and the
            // long press.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.openEpisode(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.buildContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
