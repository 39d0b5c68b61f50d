/*
 * Backs a RecyclerView with the rows of one Playlist, which can be swapped at any time through
 * setPlaylist. Each row shows the item's title and description, and the row at the playlist's
 * current index gets a highlight colour chosen from the playlist's player state. Row holders pass
 * taps and context-menu requests to the two listeners, together with the row's position. What
 * happens next is up to those listeners.
 */
package com.EvteVex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, a row each, with the current track marked. A tap plays the row's
 * track; a long press opens the row's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    /** Receives taps on a row. */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of a row. */
    public interface ItemMenuListener {
        void onCreateItemMenu(ContextMenu contextMenu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null. getItem then gives null and getItemCount gives 0, so no row is bound without a
     * playlist.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener, ItemMenuListener menuListener,
                            Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist can differ in every row, so all rows are rebound rather than a range.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText((item != null) ? item.title : "");
        holder.description.setText((item != null) ? item.description : "");
        // 0 is a transparent colour. Resetting it on every bind clears a highlight left on a
        // recycled holder that now shows another row.
        int background = 0;
        if (playlist.currentIndex() == position) {
            // row_playing is used only while playerState is Playing. Preparing, Paused and Stopped
            // all give row_current.
            background = context.getResources().getColor(
                    (playlist.playerState == AudioService.PlaybackState.Playing) ?
                            R.color.row_playing : R.color.row_current);
        }
        holder.itemView.setBackgroundColor(background);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read at tap time, so the listener gets the row's present
            // position even when rows have moved since it was bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemMenu(menu, getAdapterPosition());
        }
    }
}
