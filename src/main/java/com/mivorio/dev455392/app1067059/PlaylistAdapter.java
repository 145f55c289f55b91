/*
 * Shows a playlist as RecyclerView rows and routes row input back to the page. The adapter holds
 * the current Playlist and CacheSource, and each setter swaps one in and redraws every row.
 * getItemCount and onBindViewHolder read the playlist, and getItem lets the listeners turn a
 * position back into its AudioItem. Each RowHolder finds its four text views once, then forwards
 * taps and context-menu requests, with the row's current adapter position, to the two listeners
 * given at construction.
 */
package com.mivorio.dev455392.app1067059;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a podcast page: one per episode of the playlist, in the row layout the page gives
 * (ids row_title, row_date, row_duration, row_status), with the episode's title, date, duration
 * and cache state. A tap goes to the click listener; a long-press opens the activity's context
 * menu, filled by the context listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayoutId;
    /**
     * Not final because setPlaylist and setCacheSource replace these after construction; either
     * may be null.
     */
    private Playlist playlist;
    private CacheSource cacheSource;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
                           Playlist playlist, CacheSource cacheSource, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is replaced, so every row is rebound rather than tracking individual
        // changes.
        notifyDataSetChanged();
    }

    public void setCacheSource(CacheSource cacheSource) {
        this.cacheSource = cacheSource;
        // Every row shows a cache state, so a new source affects all rows.
        notifyDataSetChanged();
    }

    /** The episode at the position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist there are zero rows, so onBindViewHolder never runs then and can read
        // the playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // When the date can't be parsed, the raw string is shown instead of the locale's short
        // date format.
        Date date = DateParser.parse(item.date);
        holder.date.setText(date != null ? DateFormat.getDateFormat(context).format(date) : item.date);
        // A duration of zero or less leaves the cell blank.
        holder.duration.setText(item.duration > 0 ? TimeFormatter.formatDuration(item.duration) : "");
        holder.status.setText(cacheSource != null ? cacheSource.getState(item.fileName).getDisplayText(context) : "");
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView duration;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            date = (TextView) row.findViewById(R.id.row_date);
            duration = (TextView) row.findViewById(R.id.row_duration);
            status = (TextView) row.findViewById(R.id.row_status);
            // Registered once per holder; the holder is reused across binds, and the position is
            // looked up at event time.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition reflects updates made since the last bind, so a tap after an
            // insertion still names the right episode; during a pending update it can be
            // RecyclerView.NO_POSITION (-1), which is passed on as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
