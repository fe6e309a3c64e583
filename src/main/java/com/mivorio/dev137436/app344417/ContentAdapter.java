/*
 * Binds the list screen's cursor to recycled rows. onCreateViewHolder inflates a grid or list
 * binding, sizes the thumbnail and wires the click and share handlers once per holder.
 * onBindViewHolder then moves the shared cursor to the row and fills the text, tint and image.
 * Binding and both handlers read the same cursor field, so changeCursor swaps every row's data at
 * once, and a null cursor means zero rows.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.database.Cursor;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.io.File;
import java.util.Date;

/**
 * Rows of a feed's entries from the cursor of the list screen: thumbnail, title, summary (else
 * description, else date) and a share button. The rows are grid items when the list's
 * ViewProvider is a GridItemViewProvider, list items otherwise.
 */
public class ContentAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    /**
     * Besides clicks, this listener supplies the ViewProvider that maps a binding to its title,
     * summary, image, share and content views; it is asked anew on every create and bind.
     */
    public interface ItemClickListener {
        /** The cursor is at the clicked row. */
        void onItemClick(Cursor cursor, int position);

        /** The views of the list's row bindings. */
        ViewProvider getItemViewProvider();
    }

    public interface ItemShareListener {
        /** The cursor is at the row whose share button was pressed. */
        void onItemShare(Cursor cursor, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemShareListener shareListener;
    private final boolean mediaSupport;
    private final int ratioWidth;
    private final int ratioHeight;
    /**
     * Shared by all rows: binding and both click handlers move this one cursor, so it sits at
     * whichever row was used last.
     */
    private Cursor cursor;
    private int toolbarColor = -1;

    /**
     * With mediaSupport the thumbnails come from the files the refresh saved (_data), else from
     * their links. aspectRatio ("16:9") sets the thumbnail's height from its width.
     */
    public ContentAdapter(Context context, ItemClickListener clickListener, ItemShareListener shareListener,
                          boolean mediaSupport, String aspectRatio) {
        this.context = context;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        this.mediaSupport = mediaSupport;
        // For "16:9", ratioWidth is 16 and ratioHeight is 9; a text without a colon, or with
        // non-numeric parts, throws here at construction.
        String[] ratio = aspectRatio.split(":");
        ratioWidth = Integer.parseInt(ratio[0]);
        ratioHeight = Integer.parseInt(ratio[1]);
    }

    /** Shows the rows of the given cursor, or none; the loader that made the cursor closes it. */
    public void changeCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    /** Tints the rows' share buttons with the toolbar's colour; -1 for none. */
    public void setToolbarColor(int color) {
        toolbarColor = color;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewProvider views = clickListener.getItemViewProvider();
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The layout is chosen when the holder is made, and the holder keeps it whenever it is
        // rebound.
        ViewDataBinding binding = views instanceof GridItemViewProvider
                ? GridItemBinding.inflate(inflater, parent, false)
                : ListItemBinding.inflate(inflater, parent, false);
        final ItemViewHolder holder = new ItemViewHolder(binding);
        ViewGroup.LayoutParams params = views.getImageView(binding).getLayoutParams();
        // A thumbnail 320 px wide at 16:9 gets 320 * 9 / 16 = 180 px. A width that isn't positive,
        // as for match_parent or wrap_content, is replaced by the parent's width. Multiplying
        // before dividing keeps the integer result from losing more than the final fraction.
        params.height = (params.width > 0 ? params.width : parent.getWidth()) * ratioHeight / ratioWidth;
        views.getContentView(binding).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not bind time, so a row that moved since
                // binding reports its current entry. The cursor is moved first because the
                // listener reads the row from it.
                if (cursor != null) {
                    cursor.moveToPosition(holder.getAdapterPosition());
                    clickListener.onItemClick(cursor, holder.getAdapterPosition());
                }
            }
        });
        views.getShareView(binding).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cursor != null) {
                    cursor.moveToPosition(holder.getAdapterPosition());
                    shareListener.onItemShare(cursor, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        ViewProvider views = clickListener.getItemViewProvider();
        // This must come before the column reads, which all read the cursor's current row.
        cursor.moveToPosition(position);
        ((TextView) views.getTitleView(holder.binding)).setText(column("title"));
        // The text falls back from summary to description to a relative date. An entry with an
        // empty summary and description but a readable pubdate shows, say, "5 min. ago"; with none
        // of them the summary stays empty.
        String text = plainText(column("summary"));
        if (text.equals("")) {
            text = plainText(column("description"));
        }
        Date pubDate = DateParser.parse(column("pubdate"));
        if (text.equals("") && pubDate != null) {
            text = DateParser.getDisplayDate(pubDate, new Date());
        }
        ((TextView) views.getSummaryView(holder.binding)).setText(text);

        ImageView share = (ImageView) views.getShareView(holder.binding);
        // Both branches are needed, or a recycled row would keep the tint from its former binding.
        if (toolbarColor != -1) {
            share.setColorFilter(toolbarColor);
        } else {
            share.clearColorFilter();
        }

        ImageView image = (ImageView) views.getImageView(holder.binding);
        // With mediaSupport the source is a local file path, else a link; an empty string means
        // the row has no thumbnail.
        String source = mediaSupport ? column("_data") : column("thumb");
        image.setVisibility(source.equals("") ? View.GONE : View.VISIBLE);
        // The row keeps the request, so a rebound row drops the load of its former entry.
        GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(image) {
            @Override
            public void setRequest(Request request) {
                holder.setModel(request);
            }

            @Override
            public Request getRequest() {
                return holder.getModel();
            }
        };
        if (source.equals("")) {
            // Clearing cancels the row's former load and empties the view, so a recycled row shows
            // no stale picture.
            Glide.clear(target);
        } else {
            // A File makes Glide load from disk and a String from the link; the cast gives the
            // ternary a common Object type.
            Glide.with(context).load(mediaSupport ? new File(source) : (Object) source).centerCrop().into(target);
        }
    }

    private String column(String name) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks the column. A
        // null value becomes "", so the callers' equals tests never meet null.
        String value = cursor.getString(cursor.getColumnIndexOrThrow(name));
        return value == null ? "" : value;
    }

    private static String plainText(String html) {
        // Html.fromHtml drops tags and decodes entities, and each embedded object such as an image
        // becomes U+FFFC. Replacing that with a space before trimming makes a summary that is only
        // an image read as empty.
        return Html.fromHtml(html).toString().replace('\uFFFC', ' ').trim();
    }
}
