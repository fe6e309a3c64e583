/*
 * Tests the feed side of the RSS reader: RssService.parse turning RSS or Atom XML into one
 * ContentValues per item, the insert and update rules of the provider behind FeedContract's URIs,
 * and a full service run against the local web server. Parser tests pass in-memory XML; provider
 * tests insert through the application's ContentResolver and read single columns back; service
 * tests call onHandleIntent directly and inspect the recorded broadcasts, the stored rows and the
 * refresh-date preferences.
 */
package com.mivorio.dev137436.app344417;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feed side of the RSS reader: RssService's parser, RSSFeedProvider's rules, the service's run. */
@RunWith(RobolectricTestRunner.class)
public class RssFeedTest {
    static {
        // A connection kept from an earlier test may be one that the stand-in server has dropped.
        System.setProperty("http.keepAlive", "false");
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private static List<ContentValues> parse(String xml) throws Exception {
        // The string is encoded to UTF-8 bytes, so the parser reads a raw stream as it would from
        // the network.
        return RssService.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void readsRssItems() throws Exception {
        // Item A has an image enclosure, a media:title and a media:thumbnail; the asserts show the
        // thumbnail becomes thumb and the channel's and media titles do not replace the item
        // title. Item B has an unparseable date, an audio enclosure and a media:content image.
        List<ContentValues> items = parse("<rss xmlns:content='http://purl.org/rss/1.0/modules/content/'"
                + " xmlns:media='http://search.yahoo.com/mrss/'><channel><title>Feed</title>"
                + "<item><title>A</title><link>http://a</link><guid>g1</guid>"
                + "<pubDate>Tue, 03 Mar 2026 09:30:00 +0100</pubDate><description>d</description>"
                + "<content:encoded><![CDATA[<p>c</p>]]></content:encoded>"
                + "<enclosure url='http://a.png' type='image/png'/><media:title>not this</media:title>"
                + "<media:thumbnail url='http://t.jpg'/></item>"
                + "<item><title>B</title><pubDate>someday</pubDate>"
                + "<enclosure url='http://b.mp3' type='audio/mpeg'/><media:content url='http://b.jpg' medium='image'/></item>"
                + "</channel></rss>");
        assertEquals(2, items.size());
        ContentValues a = items.get(0);
        assertEquals("A", a.getAsString("title"));
        assertEquals("http://a", a.getAsString("link"));
        assertEquals("g1", a.getAsString("guid"));
        // 09:30 at +0100 is stored as 08:30, the UTC time in "yyyy-MM-dd HH:mm:ss" form.
        assertEquals("2026-03-03 08:30:00", a.getAsString("pubdate"));
        assertTrue(a.getAsBoolean("has_date"));
        assertEquals("d", a.getAsString("description"));
        // The CDATA body of content:encoded is kept as HTML text.
        assertEquals("<p>c</p>", a.getAsString("content"));
        assertEquals("http://t.jpg", a.getAsString("thumb"));
        ContentValues b = items.get(1);
        assertFalse(b.getAsBoolean("has_date"));
        assertFalse(b.containsKey("pubdate"));
        assertEquals("http://b.mp3", b.getAsString("media_link"));
        assertEquals("http://b.jpg", b.getAsString("thumb"));
    }

    @Test
    public void readsAtomEntries() throws Exception {
        // Atom mapping: id becomes guid, the alternate link becomes link, the image enclosure
        // becomes thumb, escaped HTML content is unescaped, and only the author's name is kept.
        List<ContentValues> entries = parse("<feed xmlns='http://www.w3.org/2005/Atom'><title>F</title>"
                + "<entry><title type='html'>E</title><id>urn:e</id><link rel='alternate' href='http://e'/>"
                + "<link rel='enclosure' type='image/jpeg' href='http://e.jpg'/>"
                + "<updated>2026-03-04T10:00:00Z</updated><published>2026-03-03T10:00:00+02:00</published>"
                + "<summary>s</summary><content type='html'>&lt;b&gt;c&lt;/b&gt;</content>"
                + "<author><name>Ann</name><email>a@x</email></author></entry>"
                + "<entry><title>F</title><updated>2026-03-05T00:00:00Z</updated></entry></feed>");
        ContentValues e = entries.get(0);
        assertEquals("E", e.getAsString("title"));
        assertEquals("urn:e", e.getAsString("guid"));
        assertEquals("http://e", e.getAsString("link"));
        assertEquals("http://e.jpg", e.getAsString("thumb"));
        // The published time is preferred over updated for pubdate: 10:00 at +02:00 is 08:00 UTC.
        assertEquals("2026-03-03 08:00:00", e.getAsString("pubdate"));
        assertEquals("2026-03-04 10:00:00", e.getAsString("updated"));
        assertEquals("s", e.getAsString("summary"));
        assertEquals("<b>c</b>", e.getAsString("content"));
        assertEquals("Ann", e.getAsString("author"));
        // Without a published date the entry is dated by its update.
        assertEquals("2026-03-05 00:00:00", entries.get(1).getAsString("pubdate"));
    }

    /**
     * pairs alternates column name and value; an odd count throws at pairs[i + 1].
     */
    private Uri insertEntry(long channel, String... pairs) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channel);
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return resolver.insert(FeedContract.Entry.CONTENT_URI, values);
    }

    private String column(Uri uri, String name) {
        // Reads only the first row, so the URI must name an existing row.
        Cursor c = resolver.query(uri, null, null, null, null);
        c.moveToFirst();
        String value = c.getString(c.getColumnIndexOrThrow(name));
        c.close();
        return value;
    }

    @Test
    public void channelInsertReturnsTheExistingRow() {
        ContentValues values = new ContentValues();
        values.put("title", "http://f");
        values.put("link", "http://f");
        Uri first = resolver.insert(FeedContract.Channel.CONTENT_URI, values);
        Uri second = resolver.insert(FeedContract.Channel.CONTENT_URI, values);
        // Repeating the same values returns the first row's URI instead of a second row.
        assertEquals(first, second);
        // A new channel starts with an empty last_update, not null.
        assertEquals("", column(second, "last_update"));
        // Title and link are each unique: a channel repeating either one is the existing row.
        values.put("link", "http://g");
        assertEquals(first, resolver.insert(FeedContract.Channel.CONTENT_URI, values));
        values.put("title", "http://h");
        values.put("link", "http://f");
        assertEquals(first, resolver.insert(FeedContract.Channel.CONTENT_URI, values));
    }

    @Test
    public void entriesAreMatchedByGuidThenByTitleThumbAndDate() {
        // Same channel, same guid, same title and date: every variant below is compared to this
        // row.
        Uri byGuid = insertEntry(1, "guid", "g", "title", "T", "pubdate", "2026-01-01 00:00:00");
        assertEquals(byGuid, insertEntry(1, "guid", "g", "title", "T", "pubdate", "2026-01-01 00:00:00"));
        // Without a guid the entry still matches on title and date in the same channel.
        assertEquals(byGuid, insertEntry(1, "title", "T", "pubdate", "2026-01-01 00:00:00"));
        // Another channel, another date, another title: new rows.
        assertFalse(byGuid.equals(insertEntry(2, "guid", "g", "title", "T")));
        assertFalse(byGuid.equals(insertEntry(1, "title", "T", "pubdate", "2026-01-02 00:00:00")));
        assertFalse(byGuid.equals(insertEntry(1, "guid", "g", "title", "U")));
        // A date that did not parse is left out of the match; a missing channel is channel 0.
        ContentValues undated = new ContentValues();
        undated.put("title", "N");
        undated.put("has_date", false);
        // has_date false makes the date count as unparsed, so adding a pubdate below still finds
        // this row.
        Uri first = resolver.insert(FeedContract.Entry.CONTENT_URI, undated);
        undated.put("pubdate", "2030-01-01 00:00:00");
        assertEquals(first, resolver.insert(FeedContract.Entry.CONTENT_URI, undated));
        assertEquals("0", column(first, "channel_id"));
    }

    @Test
    public void existingEntriesAreUpdatedByTheirRules() {
        Uri uri = insertEntry(1, "guid", "g", "title", "T", "description", "old", "thumb", "http://t");
        // On insert the provider gives each entry a _data path ending in thumb_<id>.bmp.
        assertTrue(column(uri, "_data").endsWith("thumb_" + ContentUris.parseId(uri) + ".bmp"));
        ContentValues read = new ContentValues();
        read.put("has_been_read", true);
        resolver.update(uri, read, null, null);
        // Cleared so that the counts below come only from the following re-inserts.
        shadowOf(resolver).getNotifiedUris().clear();
        // Only the description differs: the row is rewritten and nothing is notified.
        insertEntry(1, "guid", "g", "title", "T", "description", "new", "thumb", "http://t");
        assertEquals("new", column(uri, "description"));
        // A rewrite keeps the entry's read state.
        assertEquals("1", column(uri, "has_been_read"));
        assertTrue(shadowOf(resolver).getNotifiedUris().isEmpty());
        // A changed thumb is the case that notifies, once.
        insertEntry(1, "guid", "g", "title", "T", "description", "new", "thumb", "http://t2");
        assertEquals("http://t2", column(uri, "thumb"));
        assertEquals(1, shadowOf(resolver).getNotifiedUris().size());
        // An update stamp rewrites the row, and notifies only when the stamp changes.
        insertEntry(1, "guid", "g", "title", "T", "updated", "u1", "description", "x");
        insertEntry(1, "guid", "g", "title", "T", "updated", "u1", "description", "y");
        assertEquals("y", column(uri, "description"));
        assertEquals("1", column(uri, "has_been_read"));
        assertEquals(2, shadowOf(resolver).getNotifiedUris().size());
    }

    private Intent serviceIntent(String url, long channelId) {
        // URL, CHANNEL_ID and MEDIA_SUPPORT are the extras the service reads for one feed refresh.
        return new Intent(context, RssService.class).putExtra("URL", url)
                .putExtra("CHANNEL_ID", channelId).putExtra("MEDIA_SUPPORT", true);
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Strips the shared action prefix and appends the URL extra, giving entries such as
            // "FEED_STARTING " plus the URL.
            actions.add(intent.getAction().replace("com.mivorio.dev137436.app344417.intent.action.", "")
                    + " " + intent.getStringExtra("URL"));
        }
        return actions;
    }

    @Test
    public void serviceStoresTheServedFeedAndItsThumbnails() throws Exception {
        stubs.WebServer.start();
        String url = "http://localhost:8137/rss/feed.xml";
        Intent intent = serviceIntent(url, 7);
        // onHandleIntent runs on the test thread, so all work and broadcasts are done when it
        // returns.
        Robolectric.buildService(RssService.class, intent).create().get().onHandleIntent(intent);
        assertEquals("[FEED_STARTING " + url + ", FEED_PROCESSED " + url + "]", broadcasts().toString());
        Cursor c = resolver.query(FeedContract.Entry.CONTENT_URI, new String[] {"title", "_data", "last_update"},
                "channel_id = ?", new String[] {"7"}, null);
        // All three served items are stored under channel 7; the first row's thumbnail was
        // downloaded to a non-empty file.
        assertEquals(3, c.getCount());
        c.moveToFirst();
        assertEquals("Harbour reopens", c.getString(0));
        assertTrue(new File(c.getString(1)).length() > 0);
        // The entry's last_update equals the refresh date saved under the channel id "7".
        assertEquals(context.getSharedPreferences("com.mivorio.dev137436.app344417.RssRefreshDates", 0)
                .getString("7", null), c.getString(2));
        c.close();
    }

    @Test
    public void anUnreadableFeedStillEndsTheRefresh() throws Exception {
        stubs.WebServer.start();
        String url = "http://localhost:8137/rss/missing.xml";
        Intent intent = serviceIntent(url, 8);
        // A feed that cannot be read still sends both broadcasts, so listeners waiting for
        // FEED_PROCESSED are released.
        Robolectric.buildService(RssService.class, intent).create().get().onHandleIntent(intent);
        assertEquals("[FEED_STARTING " + url + ", FEED_PROCESSED " + url + "]", broadcasts().toString());
        // No refresh date is stored for a failed read.
        assertNull(context.getSharedPreferences("com.mivorio.dev137436.app344417.RssRefreshDates", 0)
                .getString("8", null));
    }
}
