/*
 * Shows a playlist's episodes as RecyclerView rows with the title, the publication date and the
 * episode's cache status, and activates the row at the playlist's current index. The playlist and
 * cache store can be swapped after construction, and each swap rebinds every row. Taps and long
 * presses are handled in the row holder and forwarded with the row's adapter position to the two
 * listeners, either of which may be null.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Rows of a podcast's episodes: title, date and the episode's cache status, the current episode
 * marked. A tap reports the row's index; a long press builds the row's context menu through the
 * menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onEpisodeSelected(int index);
    }

    public interface ItemMenuListener {
        void onCreateEpisodeMenu(ContextMenu menu, int index);
    }

    /**
     * May be null; the adapter then reports zero rows.
     */
    Playlist playlist;
    private CacheStore cacheStore;
    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener,
            Playlist playlist, CacheStore cacheStore) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheStore = cacheStore;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** null while no cache is bound: the rows then show no status. */
    public void setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives an empty list, so onBindViewHolder is never reached while playlist
        // is null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but without attaching lets the row get the parent's layout
        // params while RecyclerView adds the view itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.podcast_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // The raw pubDate goes through DateParser; a null item leaves the date null.
        Date date = item != null ? DateParser.parse(item.pubDate) : null;
        // A parsed date shows as an abbreviated date; an unparsable pubDate shows as its raw text,
        // and a null item leaves the text null.
        holder.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : item != null ? item.pubDate : null);
        // As on the episode screen, a stopped or ready episode shows no status.
        CacheItem.Type type = cacheStore != null && item != null ? cacheStore.getType(item.uri) : CacheItem.Type.NONE;
        // With a cache store bound but a null item, the type is NONE and its label is shown.
        holder.status.setText(cacheStore == null || type == CacheItem.Type.READY || type == CacheItem.Type.STOPPED
                ? "" : type.getLabel(context));
        // The activated state is set only on bind, so a change of current index shows only after
        // the rows are rebound.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView status;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.episode_title);
            date = (TextView) view.findViewById(R.id.episode_date);
            status = (TextView) view.findViewById(R.id.episode_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition may be RecyclerView.NO_POSITION (-1) while the row is being
                // removed or a layout is pending, and it is passed on as is.
                clickListener.onEpisodeSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            if (menuListener != null) {
                // Same position rule as a tap: the menu listener gets the adapter position at the
                // moment of the long press.
                menuListener.onCreateEpisodeMenu(menu, getAdapterPosition());
            }
        }
    }
}
