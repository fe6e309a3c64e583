/*
 * Integration tests that walk the Videos section end to end against the local web server, which
 * the @Before step starts for every test. Each test opens the list through Robolectric and hands
 * the service intent the screen started to runStartedService. That helper handles the intent on
 * the test thread, then drains the main looper while watching the refresh indicator. Rows are read
 * through rows, which polls until the list's loader has delivered the expected count. Checks use
 * what a user would see: the rows, the toolbar indicator and the started intents, plus the stored
 * refresh dates.
 */
package com.mivorio.dev137436.app344417;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Videos section as the app joins it: the launcher, YouTube55102, YouTubeService and YouTubeProvider. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeListTest {
    /**
     * This is the feed URL the service is expected to report in its broadcast, and it points at
     * the local server's port.
     */
    private static final String FEED = "http://localhost:8137/youtube/videos.xml";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        // Starting again while a server is already up returns at once, so running this before
        // every test is harmless.
        stubs.WebServer.start();
    }

    private static MenuItem refreshItem(YouTubeActivityBase list) {
        // The refresh indicator is read as the expansion of this menu item's action view.
        return ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /** Runs the service that the screen started, as the system would; true if the refresh indicator showed meanwhile. */
    private boolean runStartedService(YouTubeActivityBase list) {
        // getNextStartedService removes the intent it returns, so a later call gives null unless
        // the screen starts the service again.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(YouTubeService.class.getName(), intent.getComponent().getClassName());
        // onHandleIntent runs on the test thread, so the whole fetch and its database writes
        // finish before the looper is drained.
        Robolectric.buildService(YouTubeService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        boolean shown = false;
        // Tasks run one at a time so the indicator can be checked between them, since idling the
        // looper in one go would hide a brief expansion.
        while (!looper.isIdle()) {
            looper.runOneTask();
            shown |= refreshItem(list).isActionViewExpanded();
        }
        // Whatever happened during the refresh, the indicator must be collapsed once every posted
        // task has run.
        assertFalse(refreshItem(list).isActionViewExpanded());
        return shown;
    }

    /**
     * A fixed size of 480 by 4000 pixels is large enough to lay out every row in these tests as a
     * child view.
     */
    private static RecyclerView layOut(YouTubeActivityBase list) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler;
    }

    /** The rows once the list's loader has delivered the given number of them. */
    private static List<String> rows(YouTubeActivityBase list, int count) throws InterruptedException {
        RecyclerView recycler = layOut(list);
        // The loader delivers off the main thread, so this polls up to 500 times with 10 ms
        // sleeps, about five seconds. If the count never matches, the rows as they stand are
        // returned and the caller's assertion fails.
        for (int i = 0; i < 500 && recycler.getAdapter().getItemCount() != count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A second layout turns newly delivered items into child views before they are read.
        layOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.description)).getText());
        }
        return rows;
    }

    /**
     * These are the three videos the served feed yields, as title / description rows, newest
     * first.
     */
    private static final String SERVED = "[Harbour at dawn / Boats leave the harbour as the sun comes up.,"
            + " A walk through the library / The new reading room opens at nine., Market day / Stalls fill the square on Sunday.]";

    @Test
    public void theLauncherOpensTheSectionThatListsTheServedVideosNewestFirst() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The fourth launcher entry is expected to open the Videos screen.
        shadowOf((ListView) main.findViewById(R.id.list)).performItemClick(3);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(YouTube55102.class.getName(), opened.getComponent().getClassName());
        YouTube55102 list = Robolectric.buildActivity(YouTube55102.class, opened).setup().get();
        assertEquals("Videos", list.getSupportActionBar().getTitle());

        // The first open must start a refresh, and the indicator must show while it runs.
        assertTrue(runStartedService(list));
        assertEquals(SERVED, rows(list, 3).toString());
        View first = layOut(list).getChildAt(0);
        assertFalse(((TextView) first.findViewById(R.id.date)).getText().toString().isEmpty());
        ImageView thumb = (ImageView) first.findViewById(R.id.thumb);
        // The thumbnail loads asynchronously, so it is polled the same way as the rows.
        for (int i = 0; i < 500 && thumb.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(thumb.getDrawable());
        // The first broadcast announces the start of the fetch, and the second carries the fetched
        // URL.
        assertTrue(shadowOf(app).getBroadcastIntents().get(0).getAction().endsWith("FEED_STARTING"));
        assertEquals(FEED, shadowOf(app).getBroadcastIntents().get(1).getStringExtra("URL"));
    }

    @Test
    public void aReopenWithinFiveMinutesKeepsTheListAndRefreshFetchesDroppingVideosGoneFromTheFeed() throws Exception {
        ActivityController<YouTube55102> first = Robolectric.buildActivity(YouTube55102.class).setup();
        runStartedService(first.get());
        // The first screen is fully destroyed, so the next one starts with no state but the
        // database and preferences.
        first.pause().stop().destroy();

        YouTube55102 list = Robolectric.buildActivity(YouTube55102.class).setup().get();
        // Reopening right after a refresh starts no service, because the stored refresh date is
        // recent enough to keep the list.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(3, rows(list, 3).size());

        // A video of the last refresh that the feed no longer holds.
        Map.Entry<String, ?> refresh = app.getSharedPreferences(YouTubeService.REFRESH_DATES, 0).getAll().entrySet().iterator().next();
        ContentValues gone = new ContentValues();
        gone.put("channel_id", Long.parseLong(refresh.getKey()));
        gone.put("video_id", "vidGone00000");
        gone.put("title", "Gone");
        // Sharing the last refresh's last_update makes the extra row look fetched in that refresh.
        // The next refresh must then drop it, because the feed no longer lists it.
        gone.put("last_update", (String) refresh.getValue());
        app.getContentResolver().insert(YouTubeContract.Videos.CONTENT_URI, gone);
        // Running the main looper lets the insert's change notice reach the loader, which then
        // delivers four rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, rows(list, 4).size());

        // The menu's refresh starts the service again, even inside the five-minute window.
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertTrue(runStartedService(list));
        assertEquals(SERVED, rows(list, 3).toString());
    }

    @Test
    public void tappingAVideoOpensItsWatchLink() throws Exception {
        YouTube55102 list = Robolectric.buildActivity(YouTube55102.class).setup().get();
        runStartedService(list);
        rows(list, 3);
        layOut(list).getChildAt(0).performClick();
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        // The first row is the newest video, and its link is the YouTube watch URL built from its
        // video id.
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=vidHarbour01"), sent.getData());
    }

    @Test
    public void anUnreachableFeedEndsTheRefreshWithTheListAsItWas() throws Exception {
        YouTube55102 list = Robolectric.buildActivity(YouTube55102.class).setup().get();
        runStartedService(list);
        assertEquals(SERVED, rows(list, 3).toString());
        // These dates are kept to show that a failed refresh records no new refresh date.
        Map<String, ?> refreshed = app.getSharedPreferences(YouTubeService.REFRESH_DATES, 0).getAll();

        // A proxy that nothing serves stands for a network that cannot reach the feed.
        ProxySelector direct = ProxySelector.getDefault();
        // Every connection is routed through a proxy on localhost port 9, where nothing is
        // expected to listen, so the fetch fails to connect.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 9)));
            }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            shadowOf(list).clickMenuItem(R.id.refresh);
            assertTrue(runStartedService(list));
        } finally {
            ProxySelector.setDefault(direct);
        }
        // The list still holds the three served videos after the failed fetch, and
        // runStartedService has already checked that the indicator collapsed.
        assertEquals(SERVED, rows(list, 3).toString());
        assertEquals(refreshed, app.getSharedPreferences(YouTubeService.REFRESH_DATES, 0).getAll());
    }
}
