/*
 * Drives the news list Rss83263 against the feed served on localhost:8137, then checks its rows,
 * share and open intents, refresh behaviour and the entry pages of RSSClassicContentActivity. No
 * fetch runs on its own. runStartedService first waits for the list's loader to register, then
 * takes the service intent the list queued and runs RssService on a worker thread. openList chains
 * server start, activity setup, that service run and a fixed layout so each row's view holder
 * exists. The shared field list must be set before runStartedService reads its loader.
 */
package com.mivorio.dev137436.app344417;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The RSS reader as the app joins it: Rss83263, RssService and the entry pages. */
@RunWith(RobolectricTestRunner.class)
public class RssScreensTest {
    static {
        // A connection kept from an earlier test may be one that the stand-in server has dropped.
        System.setProperty("http.keepAlive", "false");
    }

    /**
     * Used to read the services and activities that the app started and to reach the content
     * resolver that the entry pages observe.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A polled predicate for await; anonymous classes implement it because it is checked
     * repeatedly from the test thread.
     */
    interface Condition {
        boolean holds();
    }

    /**
     * Makes at most 2000 rounds, each running the main looper's queued work and then sleeping 10
     * ms, so it waits roughly 20 s at most. The condition is checked once more afterwards, and the
     * assertion fails the test if it never held.
     */
    static void await(Condition condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.holds());
    }

    /**
     * Runs the service that the screen started, as the system would, once the list's load has
     * registered for the changes that the service makes.
     */
    private Intent runStartedService() throws InterruptedException {
        // Loader id 1 is the list's load; this needs list to have been set by the caller, or it
        // throws a NullPointerException.
        final AsyncTaskLoader<?> loader = (AsyncTaskLoader<?>) list.getSupportLoaderManager().getLoader(1);
        // The load ends on the main thread, so it is waited for from another.
        final Thread waiter = new Thread(new Runnable() {
            public void run() { loader.waitForLoader(); }
        });
        waiter.start();
        // The main looper is idled here while the waiter thread blocks, so the load can deliver
        // and the waiter can end.
        await(new Condition() {
            public boolean holds() { return !waiter.isAlive(); }
        });
        // Taking the intent removes it from the queue, so a later call returns null unless the app
        // starts another service.
        final Intent intent = shadowOf(app).getNextStartedService();
        // create() alone does not deliver the intent through onStartCommand; it is handed to
        // onHandleIntent directly below.
        final RssService service = Robolectric.buildService(RssService.class, intent).create().get();
        // As IntentService does, the intent is handled on a worker thread, which has to end.
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        // Waits at most 30 s; the assertion turns a fetch that hangs into a failure instead of a
        // stuck test.
        worker.join(30000);
        assertFalse(worker.isAlive());
        // Lets the content-change notifications and loader results that the fetch posted reach the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private Rss83263 list;

    /** Opens the list on the served feed and returns its laid-out rows. */
    private RecyclerView openList() throws Exception {
        stubs.WebServer.start();
        list = Robolectric.buildActivity(Rss83263.class).setup().get();
        Intent service = runStartedService();
        assertEquals("http://localhost:8137/rss/feed.xml", service.getStringExtra("URL"));
        assertTrue(service.getBooleanExtra("MEDIA_SUPPORT", false));
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // The served feed has three items, so the adapter reaching three means the fetched rows
        // have been loaded.
        await(new Condition() {
            public boolean holds() { return recycler.getAdapter().getItemCount() == 3; }
        });
        // A fixed 480 by 4000 pixel layout is tall enough to lay out all three rows, so
        // findViewHolderForAdapterPosition returns a holder for each position.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler;
    }

    /**
     * Only works for a position that is laid out; otherwise the cast of a null holder fails with a
     * NullPointerException.
     */
    private static GridItemBinding row(RecyclerView recycler, int position) {
        return (GridItemBinding) ((ItemViewHolder) recycler.findViewHolderForAdapterPosition(position)).binding;
    }

    @Test
    public void listShowsTheServedFeedNewestFirst() throws Exception {
        RecyclerView recycler = openList();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            rows.add(row(recycler, i).secondView.getText() + " / " + row(recycler, i).thirdView.getText());
        }
        // Rows come out newest first, so Harbour reopens is at position 0 and Market day at
        // position 2.
        assertEquals("[Harbour reopens / The harbour is open again., Library hours change / The library now opens at nine.,"
                + " Market day / Stalls fill the square on Sunday.]", rows.toString());
        // firstView is shown on the first row and gone on the third, and the action bar shows the
        // title News.
        assertEquals(View.VISIBLE, row(recycler, 0).firstView.getVisibility());
        assertEquals(View.GONE, row(recycler, 2).firstView.getVisibility());
        assertEquals("News", list.getSupportActionBar().getTitle());
    }

    @Test
    public void aRowSharesItsLinkAndOpensTheEntryPagesAtItsPosition() throws Exception {
        RecyclerView recycler = openList();
        // fourthView sends a chooser that wraps a send intent whose text is the entry's title, a
        // colon and its link.
        row(recycler, 1).fourthView.performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Library hours change: http://localhost:8137/rss/library.html", send.getStringExtra(Intent.EXTRA_TEXT));

        // fifthView starts the entry pages at the tapped position and passes the list's title
        // along.
        row(recycler, 1).fifthView.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("POSITION", -1));
        assertEquals("News", open.getStringExtra("FEED_LIST_ACTIVITY_TITLE"));
    }

    @Test
    public void reopeningWithinFiveMinutesDoesNotRefetchWhileTheRefreshItemDoes() throws Exception {
        stubs.WebServer.start();
        list = Robolectric.buildActivity(Rss83263.class).setup().get();
        runStartedService();
        // A second instance of the list, opened right after a fetch; list now points at it, so the
        // refresh below runs this one's loader.
        list = Robolectric.buildActivity(Rss83263.class).setup().get();
        // Null because the earlier intent was taken and this reopening started no fetch.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertEquals("http://localhost:8137/rss/feed.xml", runStartedService().getStringExtra("URL"));
    }

    @Test
    public void anUnreachableOrCutOffFeedEndsTheRefreshWithTheListAsItWas() throws Exception {
        RecyclerView recycler = openList();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.swipe_container);
        // A proxy that nothing serves stands for a network that cannot reach the feed; one that
        // answers with half a feed, for a download that ended early.
        HttpServer cutOff = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cutOff.createContext("/", exchange -> {
            byte[] half = "<rss><channel><item><title>Half".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, half.length);
            exchange.getResponseBody().write(half);
            exchange.close();
        });
        cutOff.start();
        ProxySelector direct = ProxySelector.getDefault();
        // Each pass routes the fetch through a different proxy: first port 9, then the half-feed
        // server.
        for (final int port : new int[] {9, cutOff.getAddress().getPort()}) {
            // Refreshing is switched on first, so the later isRefreshing check shows that the
            // failed fetch ended it.
            swipe.setRefreshing(true);
            shadowOf(list).clickMenuItem(R.id.refresh);
            // The proxy is installed after the click but before the service runs, because the
            // fetch only happens in runStartedService. It is JVM-wide, so the finally block
            // restores direct connections for the next pass and for later tests.
            ProxySelector.setDefault(new ProxySelector() {
                @Override public List<Proxy> select(URI uri) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", port)));
                }
                @Override public void connectFailed(URI uri, SocketAddress address, IOException e) { }
            });
            try {
                runStartedService();
            } finally {
                ProxySelector.setDefault(direct);
            }
            assertFalse(swipe.isRefreshing());
            // Neither failure clears or replaces the three rows that were loaded before.
            assertEquals(3, recycler.getAdapter().getItemCount());
        }
        cutOff.stop(0);
        // The next refresh, of the whole feed, is taken.
        shadowOf(list).clickMenuItem(R.id.refresh);
        // After both failures the refresh still starts a fetch of the feed URL, and the rows
        // remain three.
        assertEquals("http://localhost:8137/rss/feed.xml", runStartedService().getStringExtra("URL"));
        assertEquals(3, recycler.getAdapter().getItemCount());
    }

    /**
     * Builds the pages from the list's open intent and waits until all three entries are in the
     * pager.
     */
    private static RSSClassicContentActivity openPages(Intent open) throws Exception {
        final RSSClassicContentActivity pages = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
        await(new Condition() {
            public boolean holds() { return pages.pagerAdapter.getCount() == 3; }
        });
        return pages;
    }

    /**
     * Idles first so pending fragment work is done, then instantiateItem returns the fragment for
     * the current page.
     */
    private static View page(RSSClassicContentActivity pages) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Fragment) pages.pagerAdapter.instantiateItem(pages.viewPager, pages.viewPager.getCurrentItem())).getView();
    }

    private static String pageTitle(RSSClassicContentActivity pages) {
        return ((TextView) page(pages).findViewById(R.id.title)).getText().toString();
    }

    private static ShadowWebView pageWeb(RSSClassicContentActivity pages) {
        return shadowOf((WebView) page(pages).findViewById(R.id.webview));
    }

    @Test
    public void entryPagesOpenAtTheTappedEntryFollowTheListShareAndGoUp() throws Exception {
        RecyclerView recycler = openList();
        row(recycler, 1).fifthView.performClick();
        final RSSClassicContentActivity pages = openPages(shadowOf(list).getNextStartedActivity());
        assertEquals("News", pages.getSupportActionBar().getTitle());
        assertEquals("Library hours change", pageTitle(pages));
        assertTrue(((TextView) page(pages).findViewById(R.id.date)).getText().length() > 0);
        // The entry's HTML content is shown through loadDataWithBaseURL rather than by loading its
        // link.
        assertEquals("<p>The library now opens at nine.</p>", pageWeb(pages).getLastLoadDataWithBaseURL().data);

        pages.viewPager.setCurrentItem(2);
        assertEquals("Market day", pageTitle(pages));
        shadowOf(pages).clickMenuItem(R.id.share);
        assertEquals("Market day: http://localhost:8137/rss/market.html",
                shadowOf(pages).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // A change to the feed's rows reloads the pages, which stay on the page being read.
        final Cursor shown = pages.pagerAdapter.getCursor();
        ContentValues read = new ContentValues();
        read.put("has_been_read", true);
        // A null selection updates every entry row, which notifies the cursor that the pages
        // watch.
        app.getContentResolver().update(FeedContract.Entry.CONTENT_URI, read, null, null);
        // A new cursor object shows the reload happened; the title check then shows the current
        // page was kept.
        await(new Condition() {
            public boolean holds() { return pages.pagerAdapter.getCursor() != shown; }
        });
        assertEquals("Market day", pageTitle(pages));

        // Because the pages were opened from the list, Up starts Rss83263 with the HomeAsUp extra
        // set.
        shadowOf(pages).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(pages).getNextStartedActivity();
        assertEquals(Rss83263.class.getName(), up.getComponent().getClassName());
        assertTrue(up.getBooleanExtra("HomeAsUp", false));
    }

    @Test
    public void linksOpenInThePageWhereRefreshReloadsThem() throws Exception {
        RecyclerView recycler = openList();
        // The click action is set on the list before the tap, so the pages are opened to show the
        // entry's link.
        list.contentMode = RSSActivityBase.ItemClickAction.OPEN_LINK_IN_APP;
        row(recycler, 0).fifthView.performClick();
        RSSClassicContentActivity pages = openPages(shadowOf(list).getNextStartedActivity());
        assertEquals("http://localhost:8137/rss/harbour.html", pageWeb(pages).getLastLoadedUrl());
        shadowOf(pages).clickMenuItem(R.id.refresh);
        // In this mode the refresh item reloads the web view exactly once.
        assertEquals(1, pageWeb(pages).getReloadInvocations());
    }

    @Test
    public void linksOpenInTheBrowserOrShowAnError() throws Exception {
        RecyclerView recycler = openList();
        list.contentMode = RSSActivityBase.ItemClickAction.OPEN_LINK_IN_BROWSER;
        // In browser mode the tap sends ACTION_VIEW for the link, started from the application.
        row(recycler, 2).fifthView.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:8137/rss/market.html", view.getDataString());
        // With activity checking on, the same intent finds no handler, and the tap shows a toast
        // instead.
        shadowOf(app).checkActivities(true);
        row(recycler, 2).fifthView.performClick();
        assertEquals("Unable to open the link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contentFallsBackToDescriptionThenSummary() {
        // Each row takes the first of content, description and summary that is neither null nor
        // empty. Row 2 skips an empty content and gives d, row 3 skips null and empty and gives s,
        // and row 4 has nothing, so it gives an empty string.
        MatrixCursor cursor = new MatrixCursor(new String[] {"content", "description", "summary"});
        cursor.addRow(new Object[] {"c", "d", "s"});
        cursor.addRow(new Object[] {"", "d", "s"});
        cursor.addRow(new Object[] {null, "", "s"});
        cursor.addRow(new Object[] {"", null, null});
        List<String> texts = new ArrayList<>();
        while (cursor.moveToNext()) {
            texts.add(RSSContentActivity.getContentText(cursor));
        }
        assertEquals("[c, d, s, ]", texts.toString());
    }

    @Test
    public void theRefreshMenuIsForLinksOpenedInTheApp() throws Exception {
        // A single entry is stored under channel 5, and the pages are opened on that channel with
        // links set to open in the app.
        ContentValues entry = new ContentValues();
        entry.put("channel_id", 5L);
        entry.put("title", "t");
        entry.put("link", "http://x");
        app.getContentResolver().insert(FeedContract.Entry.CONTENT_URI, entry);
        Intent intent = new Intent(app, RSSClassicContentActivity.class).putExtra("CHANNELID", 5L)
                .putExtra("OPEN_LINK_IN_APP", true);
        final RSSClassicContentActivity pages = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        await(new Condition() {
            public boolean holds() { return pages.pagerAdapter.getCount() == 1; }
        });
        // The menu with refresh is chosen only while links open in the app and the current entry
        // has a non-empty link. Clearing the flag, an empty link or a null cursor each select the
        // menu without refresh.
        assertEquals(R.menu.rss_content_options_menu, pages.getMenuResId());
        pages.openLinkInApp = false;
        assertEquals(R.menu.rss_content_options_menu_no_refresh, pages.getMenuResId());
        pages.openLinkInApp = true;
        MatrixCursor noLink = new MatrixCursor(new String[] {"title", "link", "content", "description", "summary", "pubdate"});
        noLink.addRow(new Object[] {"t", "", "", "", "", ""});
        pages.pagerAdapter.changeCursor(noLink);
        assertEquals(R.menu.rss_content_options_menu_no_refresh, pages.getMenuResId());
        pages.pagerAdapter.changeCursor(null);
        assertEquals(R.menu.rss_content_options_menu_no_refresh, pages.getMenuResId());

        // An entry with no title or no link stored: the first shares its link alone, the second
        // has the menu without refresh.
        MatrixCursor missing = new MatrixCursor(new String[] {"title", "link", "content", "description", "summary", "pubdate"});
        missing.addRow(new Object[] {null, "http://x", "", "", "", ""});
        missing.addRow(new Object[] {"t", null, "", "", "", ""});
        pages.pagerAdapter.changeCursor(missing);
        shadowOf(pages).clickMenuItem(R.id.share);
        assertEquals("http://x", shadowOf(pages).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The second page's entry has a null link, so it gets the menu without refresh.
        pages.viewPager.setCurrentItem(1);
        assertEquals(R.menu.rss_content_options_menu_no_refresh, pages.getMenuResId());

        // Opened without an up intent, Up goes back to the list, sharing nothing.
        shadowOf(pages).clickMenuItem(android.R.id.home);
        // With no up intent from a list, Up starts nothing and finishes the pages.
        assertNull(shadowOf(pages).getNextStartedActivity());
        assertTrue(pages.isFinishing());
    }
}
