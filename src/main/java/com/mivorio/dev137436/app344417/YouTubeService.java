/*
 * Refreshes one channel's videos on IntentService's worker thread, one intent at a time. Each run
 * downloads the feed, parses its entries into ContentValues, stamps each with the channel id and
 * one refresh date, and inserts it through the provider. With REMOVE_ITEMS_NOT_IN_FEED set, it
 * then deletes the channel's other videos. It records the date under REFRESH_DATES only when
 * fetching and parsing succeed. Start and end broadcasts carry the feed URL so listeners can pair
 * them.
 */
package com.mivorio.dev137436.app344417;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fetches a YouTube channel's video feed (Atom with yt:videoId and media:group) and writes its
 * videos into YouTubeProvider under the channel it is given; with REMOVE_ITEMS_NOT_IN_FEED the
 * channel's other videos are deleted. It broadcasts FEED_STARTING when it begins and
 * FEED_PROCESSED when it ends, whether or not the feed could be read.
 */
public class YouTubeService extends IntentService {
    /** Per channel id, the date of the last refresh; the videos of that refresh carry it as last_update. */
    static final String REFRESH_DATES = "com.mivorio.dev137436.app344417.YouTubeRefreshDates";

    /**
     * Namespace processing is on, so elements are matched by these namespace URIs, not by the
     * prefixes a feed happens to use.
     */
    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String YT = "http://www.youtube.com/xml/schemas/2015";
    private static final String MEDIA = "http://search.yahoo.com/mrss/";

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // -1 when the intent has no CHANNEL_ID.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        // Sent before any network work, so listeners learn of the refresh even if the fetch then
        // fails.
        sendBroadcast(new Intent(RssService.FEED_STARTING).putExtra("URL", url));
        // Taken once, so every video of this run and the saved refresh date carry the same string.
        String refreshDate = DateParser.getCurrentDateString();
        try {
            List<ContentValues> videos;
            // The stream is closed in the finally below even when parse throws.
            InputStream in = HttpUtils.openConnection(url, null, null, 15000, 15000).getInputStream();
            try {
                videos = parse(in);
            } finally {
                in.close();
            }
            ContentResolver resolver = getContentResolver();
            // Grows to "channel_id = ? AND video_id NOT IN (?, ?)" for a feed of two videos. The
            // arguments are then [channelId, id1, id2].
            StringBuilder notInFeed = new StringBuilder("channel_id = ? AND video_id NOT IN (");
            List<String> args = new ArrayList<String>();
            args.add(Long.toString(channelId));
            for (ContentValues values : videos) {
                values.put("channel_id", channelId);
                values.put("last_update", refreshDate);
                resolver.insert(YouTubeContract.Videos.CONTENT_URI, values);
                // args already holds the channel id, so the first video adds "?" and each later
                // one adds ", ?".
                notInFeed.append(args.size() > 1 ? ", ?" : "?");
                args.add(values.getAsString("video_id"));
            }
            // Off unless the intent sets it, so by default videos that left the feed stay stored.
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                resolver.delete(YouTubeContract.Videos.CONTENT_URI, notInFeed.append(')').toString(),
                        args.toArray(new String[args.size()]));
            }
            // Reached only after every insert, so a failed fetch leaves the previous refresh date
            // in place. Mode 0 is MODE_PRIVATE.
            getSharedPreferences(REFRESH_DATES, 0).edit()
                    .putString(Long.toString(channelId), refreshDate).apply();
        } catch (IOException | XmlPullParserException e) {
            Log.w("YouTubeService", "Could not read " + url, e);
        } finally {
            sendBroadcast(new Intent(RssService.FEED_PROCESSED).putExtra("URL", url));
        }
    }

    /**
     * Reads the feed's entries that carry a yt:videoId: the entry's title and published date, and
     * the description and thumbnail of its media:group. The date is stored in DateParser's format.
     */
    private static List<ContentValues> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // Without this, getNamespace would return an empty string and none of the namespace checks
        // below could match.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser detect the feed's charset itself.
        parser.setInput(in, null);
        List<ContentValues> videos = new ArrayList<ContentValues>();
        ContentValues video = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            String namespace = parser.getNamespace();
            // An entry is kept only if a yt:videoId was seen inside it. Entries without one are
            // dropped here.
            if (event == XmlPullParser.END_TAG && video != null && ATOM.equals(namespace) && name.equals("entry")) {
                if (video.containsKey("video_id")) {
                    videos.add(video);
                }
                video = null;
            } else if (event != XmlPullParser.START_TAG) {
                continue;
            } else if (ATOM.equals(namespace) && name.equals("entry")) {
                video = new ContentValues();
            } else if (video == null) {
                continue;
            } else if (YT.equals(namespace) && name.equals("videoId")) {
                video.put("video_id", parser.nextText().trim());
            } else if (ATOM.equals(namespace) && name.equals("title")) {
                video.put("title", parser.nextText().trim());
            } else if (ATOM.equals(namespace) && name.equals("published")) {
                // A date DateParser can't read leaves pubdate unset instead of storing the raw
                // text.
                Date published = DateParser.parse(parser.nextText());
                if (published != null) {
                    video.put("pubdate", DateParser.format(published));
                }
            } else if (MEDIA.equals(namespace) && name.equals("description")) {
                video.put("description", parser.nextText().trim());
            } else if (MEDIA.equals(namespace) && name.equals("thumbnail")) {
                // The url attribute is read with a null namespace, the form unprefixed attributes
                // have under namespace processing.
                video.put("thumb", parser.getAttributeValue(null, "url"));
            }
        }
        return videos;
    }
}
