/*
 * Downloads one feed on the IntentService's worker thread and stores its entries. onHandleIntent
 * reads the URL, CHANNEL_ID, MEDIA_SUPPORT and REMOVE_ITEMS_NOT_IN_FEED extras and opens the
 * address. parse, readEntry and readText turn each item or entry into ContentValues, which are
 * then inserted with the channel and this run's refresh date. When media support is asked for,
 * each inserted entry's thumbnail is downloaded. Entries left out of the feed can then be deleted,
 * and the refresh date is saved under the channel in the REFRESH_DATES preferences.
 */
package com.mivorio.dev137436.app344417;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fetches one RSS 2.0 or Atom feed and writes its entries into RSSFeedProvider under the channel
 * it is given. It broadcasts FEED_STARTING when it begins and FEED_PROCESSED when it ends, whether
 * or not the feed could be read; the list screen stamps the channel when the latter arrives.
 */
public class RssService extends IntentService {
    /**
     * Both broadcasts carry the feed's address as the URL extra, so a listener can tell feeds
     * apart.
     */
    static final String FEED_STARTING = "com.mivorio.dev137436.app344417.intent.action.FEED_STARTING";
    static final String FEED_PROCESSED = "com.mivorio.dev137436.app344417.intent.action.FEED_PROCESSED";
    /** Per channel id, the date of the last refresh; entries of that refresh carry it as last_update. */
    static final String REFRESH_DATES = "com.mivorio.dev137436.app344417.RssRefreshDates";

    /**
     * Elements in this namespace (thumbnail, content) keep their address in a url attribute; all
     * other elements are read from href.
     */
    private static final String MEDIA = "http://search.yahoo.com/mrss/";
    /**
     * Used only to tell an Atom author, whose name is in a child element, from an author whose
     * text is the name.
     */
    private static final String ATOM = "http://www.w3.org/2005/Atom";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // The value is -1 when the extra is missing, and the entries are then stored and stamped
        // under channel -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        sendBroadcast(new Intent(FEED_STARTING).putExtra("URL", url));
        // One date serves the whole run, taken before the download. Every entry of this refresh
        // therefore carries the same last_update, and the delete below compares against that same
        // value.
        String refreshDate = DateParser.getCurrentDateString();
        try {
            List<ContentValues> entries;
            // If open throws, no stream exists and nothing is stored, but the finally block still
            // sends FEED_PROCESSED.
            InputStream in = open(url);
            try {
                // The whole feed is parsed before any insert, so a feed that breaks off partway
                // stores no entries at all.
                entries = parse(in);
            } finally {
                in.close();
            }
            ContentResolver resolver = getContentResolver();
            for (ContentValues values : entries) {
                values.put("channel_id", channelId);
                values.put("last_update", refreshDate);
                // When insert returns null, no thumbnail is tried for that entry and the loop
                // moves on.
                Uri entryUri = resolver.insert(FeedContract.Entry.CONTENT_URI, values);
                if (entryUri != null && intent.getBooleanExtra("MEDIA_SUPPORT", false)) {
                    saveThumbnail(resolver, entryUri);
                }
            }
            // Every entry still in the feed was stamped with this refresh's date above.
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                // Only this channel's rows are affected, namely those whose last_update is below
                // this run's date.
                resolver.delete(FeedContract.Entry.CONTENT_URI, "channel_id = ? AND last_update < ?",
                        new String[] {Long.toString(channelId), refreshDate});
            }
            // This is reached only when download, parse and inserts all succeeded. A failed run
            // leaves the previously saved date in place.
            getSharedPreferences(REFRESH_DATES, 0).edit()
                    .putString(Long.toString(channelId), refreshDate).apply();
        } catch (IOException | XmlPullParserException e) {
            // Other exceptions, such as a RuntimeException from the provider, are not caught here.
            // The finally block still sends FEED_PROCESSED before they propagate.
            Log.w("RssService", "Could not read " + url, e);
        } finally {
            sendBroadcast(new Intent(FEED_PROCESSED).putExtra("URL", url));
        }
    }

    private static InputStream open(String url) throws IOException {
        // Both timeout arguments are 15000 ms.
        return HttpUtils.openConnection(url, null, null, 15000, 15000).getInputStream();
    }

    /**
     * Downloads the entry's thumbnail to the file the provider named in _data, unless it is there.
     */
    private static void saveThumbnail(ContentResolver resolver, Uri entryUri) {
        // Column 0 is the thumbnail's address and column 1 the file path the provider chose for
        // it.
        Cursor cursor = resolver.query(entryUri, new String[] {"thumb", "_data"}, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            // With no row or no path there is nowhere to store the image, so nothing is
            // downloaded.
            if (!cursor.moveToFirst() || cursor.getString(1) == null || cursor.getString(1).equals("")) {
                return;
            }
            File file = new File(cursor.getString(1));
            // length() is 0 for a missing file as well as an empty one, so both are fetched and
            // any file with content is kept.
            if (file.length() > 0) {
                return;
            }
            InputStream in = open(cursor.getString(0));
            try {
                // The file is created, or overwritten if it already exists.
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    // The data is copied in 8 KB chunks until read reports no more bytes.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // The list shows the thumbnail once it is there.
            resolver.notifyChange(entryUri, null);
        } catch (IOException e) {
            // A failed thumbnail is only logged, and the remaining entries of the feed are still
            // inserted.
            Log.w("RssService", "Could not fetch a thumbnail", e);
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the items of an RSS feed or the entries of an Atom feed as provider values. A date
     * that parses is stored in DateParser's format; one that does not is left out, with has_date
     * false. The thumbnail is media:thumbnail, else the first image among media:content,
     * enclosures and itunes:image; a non-image enclosure becomes media_link.
     */
    static List<ContentValues> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName gives local names such as thumbnail or encoded, and
        // getNamespace gives the URI. The MEDIA and ATOM checks in readEntry rely on this.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser take the encoding from the XML declaration.
        parser.setInput(in, null);
        List<ContentValues> entries = new ArrayList<ContentValues>();
        // item and entry are matched at any depth. readEntry consumes the whole element, so tags
        // inside an entry are never seen by this loop.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG
                    && (parser.getName().equals("item") || parser.getName().equals("entry"))) {
                entries.add(readEntry(parser));
            }
        }
        return entries;
    }

    /**
     * The parser must be on the entry's start tag. It returns with the parser on the matching end
     * tag, so parse resumes after the entry.
     */
    private static ContentValues readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        ContentValues values = new ContentValues();
        String published = null;
        String updated = null;
        String thumbnail = null;
        String image = null;
        // The entry's own depth tells its end tag apart from the end tags of its children.
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("The feed ends inside an entry");
            }
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // isImage is true when medium is "image" or the type starts with "image/", for example
            // type "image/jpeg" on an enclosure.
            boolean media = MEDIA.equals(parser.getNamespace());
            String url = parser.getAttributeValue(null, media ? "url" : "href");
            String type = parser.getAttributeValue(null, "type");
            boolean isImage = "image".equals(parser.getAttributeValue(null, "medium"))
                    || (type != null && type.startsWith("image/"));
            switch (parser.getName()) {
                case "title":
                case "description":
                case "summary":
                    // media:title and media:description are skipped so they cannot overwrite the
                    // entry's own title or description.
                    if (!media) {
                        values.put(parser.getName(), readText(parser));
                    }
                    break;
                // encoded matches in any namespace, for example content:encoded, and fills the
                // same content column as Atom content.
                case "encoded":
                    values.put("content", readText(parser));
                    break;
                case "content":
                    if (!media) {
                        values.put("content", readText(parser));
                    } else if (isImage && image == null) {
                        image = url;
                    }
                    break;
                case "link":
                    String rel = parser.getAttributeValue(null, "rel");
                    // An RSS link holds its address as text, while an Atom link has href. An href
                    // link whose rel is neither alternate, missing nor enclosure is ignored.
                    if (url == null) {
                        values.put("link", readText(parser));
                    } else if (rel == null || rel.equals("alternate")) {
                        values.put("link", url);
                    } else if (rel.equals("enclosure")) {
                        if (!isImage) {
                            values.put("media_link", url);
                        } else if (image == null) {
                            image = url;
                        }
                    }
                    break;
                case "enclosure":
                    // An RSS enclosure keeps its address in url, so the href value read above is
                    // replaced.
                    url = parser.getAttributeValue(null, "url");
                    if (!isImage) {
                        values.put("media_link", url);
                    } else if (image == null) {
                        image = url;
                    }
                    break;
                case "thumbnail":
                    // Only the first media:thumbnail counts; any thumbnail outside the media
                    // namespace is ignored.
                    if (media && thumbnail == null) {
                        thumbnail = url;
                    }
                    break;
                // This matches image in any namespace, such as itunes:image, whose address is read
                // from href. The first image found wins.
                case "image":
                    if (image == null) {
                        image = url;
                    }
                    break;
                case "pubDate":
                case "published":
                case "date":
                    // pubDate, published and date share one slot, so the last of them met in the
                    // entry wins.
                    published = readText(parser);
                    break;
                case "updated":
                    updated = readText(parser);
                    break;
                case "guid":
                case "id":
                    // guid and id both fill the guid column.
                    values.put("guid", readText(parser));
                    break;
                case "author":
                    // An Atom author holds its name in a child element, read on the next turn.
                    if (!ATOM.equals(parser.getNamespace())) {
                        values.put("author", readText(parser));
                    }
                    break;
                case "creator":
                // creator and the Atom author's name child both fill author. A later one
                // overwrites an earlier one.
                case "name":
                    values.put("author", readText(parser));
                    break;
                default:
                    break;
            }
        }
        // published wins over updated. For example, an Atom entry with only updated gets that date
        // as pubdate too.
        Date pubDate = DateParser.parse(published != null ? published : updated);
        values.put("has_date", pubDate != null);
        if (pubDate != null) {
            values.put("pubdate", DateParser.format(pubDate));
        }
        if (updated != null) {
            Date updatedDate = DateParser.parse(updated);
            // An updated value that does not parse is kept as its raw text.
            values.put("updated", updatedDate != null ? DateParser.format(updatedDate) : updated);
        }
        // media:thumbnail beats any image found. For example, an item with both an image enclosure
        // and a media:thumbnail gets the thumbnail's address.
        String thumb = thumbnail != null ? thumbnail : image;
        if (thumb != null) {
            values.put("thumb", thumb);
        }
        return values;
    }

    /** The text inside the current element, child elements left out; the parser ends on its end tag. */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        // TEXT events at every depth below the element are appended, so only the child tags are
        // dropped. For example, "a" followed by a child holding "c" gives "ac".
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("The feed ends inside an element");
            }
            if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        // trim removes surrounding whitespace, such as the feed's indentation around the text.
        return text.toString().trim();
    }
}
