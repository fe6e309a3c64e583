/*
 * Binds a Playlist to a RecyclerView. Each ViewHolder inflates track_list_item, and
 * onBindViewHolder fills title and description from the playlist's item at that position and marks
 * the playlist's current index as activated. Taps and context-menu creation go, with the holder's
 * adapter position, to the two listeners given at construction. setPlaylist swaps the data and
 * redraws every row. The adapter does not watch the playlist, so changes to its items or current
 * index appear only after the caller notifies the adapter.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current track marked. A tap reports the row's
 * position; a long press builds the row's context menu through the menu listener.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    /**
     * This may be null, which shows an empty list. Use setPlaylist so that the rows are redrawn.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemMenuListener menuListener;

    public TrackListAdapter(Context context, OnItemClickListener clickListener, OnItemMenuListener menuListener,
            Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.track_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // This is only called for positions below getItemCount, so playlist is non-null here. A
        // null item still gives a row with an empty title and no description.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE rather than INVISIBLE lets the row shrink when there is no description.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // Exactly one row, the playlist's current index, is activated, and that state drives any
        // activated-state drawables in the row's layout.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_list_title);
            description = (TextView) view.findViewById(R.id.track_list_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being
                // removed or data changes are pending. The listener then receives -1.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            if (menuListener != null) {
                // The position follows the same rule as in onClick and can be -1.
                menuListener.onCreateItemMenu(menu, getAdapterPosition());
            }
        }
    }
}
