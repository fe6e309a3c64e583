/*
 * Holds the authority and the two collection URIs that YouTubeProvider's matcher is built from. A
 * single channel is addressed by appending its _id to Channels.CONTENT_URI, which is the form
 * channel inserts return.
 */
package com.mivorio.dev137436.app344417;

import android.net.Uri;

/**
 * URIs of YouTubeProvider: the channels (_id, title, link, last_update) and their videos (_id,
 * channel_id, video_id, title, description, pubdate, thumb, last_update). The videos URI lists
 * the newest pubdate first unless a sort order is given.
 */
public final class YouTubeContract {
    /**
     * Both URIs and the provider's UriMatcher derive from this string, so it has to match the
     * authority the provider is registered under.
     */
    public static final String AUTHORITY = "com.mivorio.dev137436.app344417.provider.YouTube";

    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class Videos {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");
    }
}
