/*
 * Binds a Playlist and a CacheSnapshot to a RecyclerView for the podcast screens, in a row layout
 * the caller chooses. Each row reads its episode from the playlist and its download state and
 * saved position from the cache. Swapping either one through its setter rebinds every row. While
 * the adapter is attached it adds a SelectiveDividerItemDecoration, which is created once and
 * kept, and it removes that decoration on detach. Holders report their adapter position to the
 * item and menu listeners, which index the same playlist.
 */
package com.ixlerel.dev17782.app715443;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The podcast screens' list adapter: one row per episode of the playlist, in the screen's row layout. A row
 * shows the episode's title, date and length, its download state and saved position from the cache snapshot,
 * and is marked (activated, with its now_playing view shown) while it is the player's current track. A tap calls
 * the item listener, a long press builds the row's context menu through the menu listener.
 * <p>
 * The row layout may hold any of the views {@code title}, {@code date}, {@code duration}, {@code status} and
 * {@code now_playing}. Its listener interfaces share their method names with {@link PlaylistAdapter}'s, since
 * every list screen implements all four.
 */
public class PlaylistAdapter2 extends RecyclerView.Adapter<PlaylistAdapter2.RowHolder> {

    /** A row was tapped. */
    public interface AdapterItemListener {
        void openEpisode(int position);
    }

    /** A row was long-pressed: fill its context menu (group = action, item id = position). */
    public interface AdapterMenuListener {
        void buildContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final AdapterItemListener itemListener;
    private final AdapterMenuListener menuListener;
    /**
     * A layout resource id. RowHolder looks up its views in it by id and tolerates any that are
     * missing.
     */
    private final int rowLayout;
    private Playlist playlist;
    private CacheSnapshot cache;
    /**
     * Created on first attach and then reused, so detach removes the same object that attach
     * added.
     */
    private SelectiveDividerItemDecoration divider;

    public PlaylistAdapter2(Context context, AdapterItemListener itemListener, AdapterMenuListener menuListener,
            Playlist playlist, CacheSnapshot cache, int rowLayout) {
        this.context = context;
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The cache the rows read their state from; null shows no download state. */
    public void setCache(CacheSnapshot cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** The episode at the position, null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (divider == null) {
            divider = new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        }
        // Added on every attach and removed in onDetachedFromRecyclerView, so a detach before each
        // reattach keeps it to a single divider.
        recyclerView.addItemDecoration(divider);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeItemDecoration(divider);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent's context rather than the stored one, so the row uses the
        // parent's context and its theme.
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // With no episode at this position the holder's views are left as they are.
        if (item == null) {
            return;
        }
        setText(holder.title, item.title);
        setText(holder.date, formatDate(context, item.date));
        // A duration of 0 or less gives "", which setText turns into a hidden view.
        setText(holder.duration, item.duration > 0 ? TimeFormatter.formatDuration(item.duration) : "");
        setText(holder.status, cache != null ? describeState(context, cache, item.uri) : "");
        // A row is marked only while the player is not Stopped. For example, with index 2 current
        // and the player Stopped, row 2 is neither activated nor shows now_playing.
        boolean playing = playlist.isCurrentIndex(position)
                && playlist.playerState != AudioService.PlayerState.Stopped;
        holder.itemView.setActivated(playing);
        if (holder.nowPlaying != null) {
            // INVISIBLE, not GONE, so the indicator keeps its space and the row does not shift as
            // playback starts and stops.
            holder.nowPlaying.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Sets a view the row layout may lack. Text that is null or "" hides the view with GONE, so it
     * takes no space.
     */
    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /** A feed date as a short date ("Dec 9, 2026"); the raw text when it cannot be read, "" when none. */
    static String formatDate(Context context, String date) {
        if (date == null || date.length() == 0) {
            return "";
        }
        // DateParser gives null for text it cannot read, and that text is then shown as it stands.
        Date parsed = DateParser.parse(date);
        if (parsed == null) {
            return date;
        }
        // Formatted in the device's locale as a date with abbreviated month and year, without the
        // time of day.
        return DateUtils.formatDateTime(context, parsed.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /** The download state's label and the saved position, e.g. "Downloaded · 1:05"; "" when there is neither. */
    static String describeState(Context context, CacheSnapshot cache, String uri) {
        // The label may be empty, and then only the position, or "", comes back.
        String label = cache.getStatus(uri).getLabel(context);
        int progress = cache.getProgress(uri);
        // With the label "Downloaded" and progress p > 0 the result is "Downloaded · " plus
        // formatTime(p). An empty label gives formatTime(p) alone, and progress 0 gives just the
        // label.
        if (progress > 0) {
            String position = TimeFormatter.formatTime(progress);
            return label.length() > 0 ? label + " · " + position : position;
        }
        return label;
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener, SelectiveDividerItemDecoration.DividerAware {
        final TextView title;
        final TextView date;
        final TextView duration;
        final TextView status;
        final View nowPlaying;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            date = (TextView) itemView.findViewById(R.id.date);
            duration = (TextView) itemView.findViewById(R.id.duration);
            status = (TextView) itemView.findViewById(R.id.status);
            nowPlaying = itemView.findViewById(R.id.now_playing);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION means the row is no longer bound to a position, as during its removal,
            // so the tap is dropped.
            if (itemListener != null && position != RecyclerView.NO_POSITION) {
                itemListener.openEpisode(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (menuListener != null && position != RecyclerView.NO_POSITION) {
                menuListener.buildContextMenu(menu, position);
            }
        }

        /** Every episode row is set off from the one above it. */
        @Override
        public boolean isDividerVisible() {
            return true;
        }
    }
}
