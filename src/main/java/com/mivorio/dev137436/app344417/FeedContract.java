/*
 * Names the content provider's authority and builds the two collection URIs from it; the authority
 * string must match the provider's declared authority for these URIs to resolve.
 */
package com.mivorio.dev137436.app344417;

import android.net.Uri;

/**
 * URIs of RSSFeedProvider: its channels and their entries. The entries URI lists every entry,
 * newest pubdate first unless a sort order is given.
 */
public final class FeedContract {
    public static final String AUTHORITY = "com.mivorio.dev137436.app344417.provider.RSSFeed";

    public static final class Channel {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class Entry {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");
    }
}
