/*
 * Binds a Playlist's items into RecyclerView rows inflated from a layout the caller chooses, fills
 * each row's title and description, and marks the playlist's current index as activated. The
 * screen supplies two callbacks when it builds the adapter. Each row holder registers itself as
 * its row's click and context-menu listener and passes the row's adapter position to those
 * callbacks. setPlaylist replaces the data and rebinds every row, while getItemCount and getItem
 * treat a null playlist as empty.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the rows of a playlist in the row layout the screen names. The row of the playlist's
 * current track is activated; a tap and a long-press (context menu) are handed to the screen
 * with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuCreator contextMenuCreator;
    /**
     * Layout resource inflated for every row; it must contain R.id.row_title and
     * R.id.row_description, which the holder looks up.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuCreator contextMenuCreator, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuCreator = contextMenuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Swaps the rows' playlist, keeping the listeners. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the count, the items and the current index may all differ in
        // the new playlist.
        notifyDataSetChanged();
    }

    /** The item of the adapter's own playlist at index, or null. */
    public AudioItem getItem(int index) {
        // An index out of range gives null rather than an exception, e.g. index 5 in a two-item
        // playlist.
        return ((playlist != null) && playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params are read.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText((item != null) ? item.title : "");
        holder.description.setText((item != null) ? item.description : "");
        // Rows are bound only while getItemCount is above zero, which needs a non-null playlist;
        // the activated state lets the row layout highlight the current track.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The adapter position can be RecyclerView.NO_POSITION (-1) while the data is
            // changing, and it reaches the listener unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            contextMenuCreator.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
