/*
 * Binds rows of a videos cursor to item views. Text columns come in through column, which turns
 * null into an empty string, the date is shown relative to now, and the thumbnail is loaded with
 * Glide. The click listener is attached once per holder and reads the video id stored at bind
 * time.
 */
package com.mivorio.dev137436.app344417;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.Date;

/**
 * Rows of a channel's videos: thumbnail, title, date and description. Tapping a row opens the
 * video's watch page.
 */
public class YouTubeVideoAdapter extends CursorRecyclerAdapter<YouTubeVideoAdapter.VideoHolder> {
    static final String WATCH_URL = "https://www.youtube.com/watch?v=";

    /**
     * Used for every bind and click, both to open the browser and as Glide's context.
     */
    private final Context context;

    public YouTubeVideoAdapter(Context context) {
        this.context = context;
    }

    static class VideoHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView title;
        final TextView date;
        final TextView description;
        /**
         * Rewritten on each bind, so a recycled holder's single listener always opens the video it
         * currently shows.
         */
        String videoId;

        VideoHolder(View row) {
            super(row);
            thumb = (ImageView) row.findViewById(R.id.thumb);
            title = (TextView) row.findViewById(R.id.title);
            date = (TextView) row.findViewById(R.id.date);
            description = (TextView) row.findViewById(R.id.description);
        }
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final VideoHolder holder = new VideoHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_video_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // When no activity can open the URL, the ActivityNotFoundException below is
                    // shown as a short toast instead of crashing.
                    MarketUtils.openInBrowser(context, WATCH_URL + holder.videoId);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, Cursor cursor) {
        // A null video_id becomes "", and a tap then opens WATCH_URL with no id.
        holder.videoId = column(cursor, "video_id");
        holder.title.setText(column(cursor, "title"));
        holder.description.setText(column(cursor, "description"));
        Date pubDate = DateParser.parse(column(cursor, "pubdate"));
        // Formatted against the current time at bind. An empty or unreadable pubdate shows
        // nothing.
        holder.date.setText(pubDate != null ? DateParser.getDisplayDate(pubDate, new Date()) : "");
        // Binding a new URL into the same ImageView replaces any load still pending for the row it
        // showed before.
        Glide.with(context).load(column(cursor, "thumb")).centerCrop().into(holder.thumb);
    }

    private static String column(Cursor cursor, String name) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so the
        // cursor must include video_id, title, description, pubdate and thumb.
        String value = cursor.getString(cursor.getColumnIndexOrThrow(name));
        return value == null ? "" : value;
    }
}
