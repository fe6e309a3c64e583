package com.mivorio.dev137436.app344417;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * Base list screen for one RSS feed. It finds or creates the channel row, decides whether
 * RssService must refresh it, follows the start and processed broadcasts, and lists that channel's
 * entries through loader 1. Subclasses supply the URL, adapter, click action and detail screen.
 */
public abstract class RSSActivityBase extends MivorioActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, ContentAdapter.ItemClickListener,
        ContentAdapter.ItemShareListener {

    public enum ItemClickAction {
        SHOW_RSS_CONTENT,
        OPEN_LINK_IN_APP,
        OPEN_LINK_IN_BROWSER
    }

    /**
     * Each instance keeps its own URL, which both receivers compare broadcasts against.
     */
    private String feedUrl;
    int feedIndex = -1;
    /**
     * This stays -1 until loadFeed reads the channel row. The loader and the last_update writes
     * use whatever value it holds at that moment.
     */
    private long channelId = -1;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected ContentAdapter adapter;

    private RSSResponseReceiver responseReceiver;
    public class RSSResponseReceiver extends BroadcastReceiver {

        public RSSResponseReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean firstRefresh = intent.getBooleanExtra("STARTING", false);
            String action = intent.getAction();
            if (action.equals("com.mivorio.dev137436.app344417.intent.action.FEED_STARTING")) {
                beginRefreshing();
            } else if (url != null && url.equals(feedUrl)) {
                // The "STARTING" extra marks a start report sent on this action. Without it the
                // broadcast means the refresh has finished.
                if (firstRefresh) {
                    beginRefreshing();
                } else {
                    endRefreshing();

                    // Dropping the receiver clears the guard in loadFeed, so a later load or a
                    // menu refresh can start a new refresh.
                    unregisterResponseReceiver();

                    // Store the time of this update for the channel
                    String currentDate = DateParser.getCurrentDateString();
                    ContentResolver resolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", currentDate);
                    // This stamp is what loadFeed compares against to skip refreshes within 5
                    // minutes. It stays empty if the refresh never completes.
                    resolver.update(FeedContract.Channel.CONTENT_URI, values, "_id=?",
                            new String[] {"" + channelId});
                }
            }
        }
    }

    private RSSStartReceiver startReceiver;

    public class RSSStartReceiver extends BroadcastReceiver {

        public RSSStartReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            // Broadcasts for other feeds are ignored.
            if (url != null && url.equals(feedUrl)) {
                beginRefreshing();
            }
        }
    }

    private void registerStartReceiver() {
        // onCreate and onResume both call this, so the null check prevents a second registration.
        // onPause unregisters it and clears the field.
        if (startReceiver == null) {
            IntentFilter startingFilter = new IntentFilter("com.mivorio.dev137436.app344417.intent.action.FEED_STARTING");
            startingFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();

            registerReceiver(startReceiver, startingFilter);
        }
    }

    private MenuItem refreshItem;

    private int reserved1 = 0;

    private boolean refreshPending;

    private int reserved2 = 0;

    private int reserved3 = 0;
    private int reserved4 = 0;

    protected final void unregisterResponseReceiver() {
        // If responseReceiver is still running, then unregister it
        // (if responseReceiver is null don't try to unregister it as that would be an error)
        if (responseReceiver != null) {
            // No longer need to be notified of messages from the service
            this.unregisterReceiver(responseReceiver);
            // Once unregister is called, reset the pointer to null
            responseReceiver = null;
        }
    }

    protected final void beginRefreshing() {
        // The menu item does not exist until onCreateOptionsMenu runs, which can come after the
        // first start broadcast. refreshPending carries the request over to that point.
        if (refreshItem != null) {
            // We already have the item. Show the refresh state on it.
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            // Not created. We will know later. Use pending flag
            refreshPending = true;
        }
    }

    protected final void endRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // The subclass hook runs even when there is no menu item. onPause also calls it through
        // endRefreshing.
        onRefreshComplete();
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The current layout must contain R.id.recycler by the time super.onCreate returns, since
        // it is used without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = createAdapter();
        // A null adapter leaves the list without one. onLoadFinished and onLoaderReset call the
        // adapter directly, so a feed URL requires a non-null adapter.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }

        // Use the toolbar colors from the theme when no automatic background color is used
        if (!isAutomaticBackgroundColorEnabled(this) || usingToolbarColorsFromTheme()) {
            onToolbarColorsFromTheme();
        }

        // feedUrl is set before registerStartReceiver and loadFeed, which both read it.
        feedUrl = getFeedUrl();
        feedIndex = ActivityUtils.getActivityIndex(this);

        // Register to be notified when a feed refresh starts
        registerStartReceiver();

        // Load our content
        loadFeed(false);

        // loadFeed above runs first, so channelId already comes from the channel row when
        // onCreateLoader reads it. Id 1 is the case handled in onLoadFinished.
        if (feedUrl != null && !feedUrl.equals("")) {
            getSupportLoaderManager().initLoader(1, null, this);
        }

        // Load ads into the content layout
        AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String[] projection = new String[]{
                "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"
        };

        // RSSContentActivity runs the same selection with the same default order and opens at the
        // POSITION sent from here. The two queries must yield the same rows in the same order for
        // the right entry to open.
        String selectionClause = "channel_id = ?";
        String[] selectionArgs = new String[]{Long.toString(channelId)};

        // Starts the query
        return new CursorLoader(
                this,
                FeedContract.Entry.CONTENT_URI,
                projection,
                selectionClause,
                selectionArgs,
                null
        );

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshItem = menu.findItem(R.id.refresh);
        // This replays a refresh start that arrived before the menu existed.
        if (refreshPending) {
            beginRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onItemClick(Cursor cursor, int position) {

        Intent intent = null;
        // Negative positions do nothing.
        if (position >= 0) {
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

            switch (getItemClickAction()) {
                // This case never sets intent, so nothing is navigated below. A missing browser
                // only shows a toast.
                case OPEN_LINK_IN_BROWSER:
                    // Always open link in the default browser app
                    try {
                        MarketUtils.openInBrowser(this, link);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;

                // The extras must use the keys RSSContentActivity.onCreate reads. The two in-app
                // cases differ only in OPEN_LINK_IN_APP.
                case OPEN_LINK_IN_APP:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("CHANNELID", channelId);
                    intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActivityUtils.getActivityTitle(this, feedIndex));
                    intent.putExtra("SUPPRESS_ADMOB", false);
                    intent.putExtra("SUPPRESS_ADS", false);
                    intent.putExtra("UP_INTENT", getUpIntent());
                    intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83263);
                    break;

                case SHOW_RSS_CONTENT:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("CHANNELID", channelId);
                    intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActivityUtils.getActivityTitle(this, feedIndex));
                    intent.putExtra("SUPPRESS_ADMOB", false);
                    intent.putExtra("SUPPRESS_ADS", false);
                    intent.putExtra("UP_INTENT", getUpIntent());
                    intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83263);
                    break;
            }
        }

        // A missing detail activity is ignored silently.
        if (intent != null) {
            try {
                NavigationHandler.navigateTo(this, intent);
            } catch (ActivityNotFoundException e) {
                // Not found
            }
        }
    }

    @Override
    public final void onItemShare(Cursor cursor, int position) {

        if (position >= 0) {
            // Share the link of the selected item
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String message = link;
            if (title != null && !title.equals("")) {
                message = title + ": " + link;
            }
            intent.putExtra(Intent.EXTRA_TEXT, message);
            // Since we won't capture the result it is OK to use startActivity
            startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Put the result Cursor in the adapter for display

        switch (loader.getId()) {
            // Only loader 1, started in onCreate, feeds the adapter.
            case 1:
                adapter.changeCursor(cursor);
                break;
            default:
                break;
        }
    }

    /**
     * The adapter drops the cursor here, before the loader closes it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Delete the reference to the existing Cursor
        adapter.changeCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // A forced refresh skips the 5-minute check but still does nothing while a refresh is
            // awaiting its completion broadcast.
            case R.id.refresh:
                // Go fetch the latest updates
                loadFeed(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Reset the start receiver
        if (startReceiver != null) {
            // Clearing the field lets registerStartReceiver create a fresh receiver in onResume.
            this.unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        // Once the response receiver is gone, no completion stamp is written. A refresh cut short
        // by stopService therefore leaves last_update empty, and the next loadFeed refreshes
        // again.
        unregisterResponseReceiver();

        // Stop showing the refresh state
        endRefreshing();

        // Stop the feed service
        Intent intent = new Intent(this, RssService.class);
        stopService(intent);
    }

    /**
     * onCreate has already called loadFeed. On the first resume the 5-minute window, or the
     * pending response receiver, prevents a second refresh.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Register again for the start broadcasts
        registerStartReceiver();

        // Load our content
        loadFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarColorsReady(int backgroundColor, int foregroundColor) {
        // The colors may arrive when there is no adapter.
        if (adapter != null) {
            adapter.setToolbarColor(backgroundColor);
        }
    }

    protected abstract ContentAdapter createAdapter();

    /**
     * Returns the URL of the feed to show
     */
    protected abstract String getFeedUrl();

    /**
     * Returns the activity type used for analytics
     */
    protected abstract String getAnalyticsType();

    /**
     * Returns the activity title used for analytics
     */
    protected abstract String getAnalyticsTitle();

    /**
     * Determine the action to take when the item is clicked
     * @return One of the ItemClickAction values
     */
    protected abstract ItemClickAction getItemClickAction();

    protected abstract Intent getUpIntent();

    /**
     * Return the Activity class that shows the details of an item
     */
    protected abstract Class<?> getDetailActivityClass();

    protected abstract boolean supportsMedia();

    protected abstract void showProgress();

    protected abstract void onRefreshComplete();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getAnalyticsTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Ensures a channel row exists for feedUrl and sets channelId from it. It starts RssService
     * when forced, when no valid stamp exists, or when the stamp is at least 5 minutes old. It
     * does nothing while a refresh is pending or when there is no URL.
     */
    public final void loadFeed(boolean forceRefresh) {
        boolean needToRefresh = false;

        // If we have a responseReceiver do not call this again as we already have one pending
        if (responseReceiver == null) {

            // If there is no feed URL then do not try to load it
            if (feedUrl != null && !feedUrl.equals("")) {

                ContentResolver resolver = getContentResolver();

                // Inserts a row into the channel table
                ContentValues values = new ContentValues();
                values.put("title", feedUrl);
                values.put("link", feedUrl);
                // The last segment of the returned URI becomes channelId, and the row it names is
                // read back below.
                Uri channelUri = resolver.insert(
                        FeedContract.Channel.CONTENT_URI,   // The content URI of the channel table
                        values                              // The values for the new row
                );

                String currentDate = DateParser.getCurrentDateString();
                Cursor cursor = resolver.query(
                        channelUri,        // Use the full ID URI that we got from our insert
                        null,              // Get all columns in the table
                        null,              // Get all the rows matching the Uri ID
                        null,              // No selection args are needed (no ?'s in selection clause)
                        null               // Default Sort
                );
                // If the row cannot be read, needToRefresh stays false and channelId keeps its
                // earlier value, so no refresh starts.
                if (cursor != null && cursor.moveToFirst()) {
                    String lastUpdate;
                    Date lastUpdateDate;
                    Calendar cal;
                    // Get the ID by parsing the ContentUris
                    // We will use this ID to query the content table to get the list of items
                    channelId = ContentUris.parseId(channelUri);
                    // Refresh unless the last update is less than 5 minutes old
                    needToRefresh = true;
                    // Example: a stamp of 10:00 gives needDate 10:05. At 10:04 or 10:05 the
                    // comparison is not negative, so nothing happens. At 10:06 a refresh starts.
                    if (!forceRefresh) {
                        lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                        // An empty stamp, either never set or cleared by a refresh that did not
                        // finish, forces a refresh.
                        if (lastUpdate != null && !lastUpdate.equals("")) {
                            lastUpdateDate = DateParser.parse(lastUpdate);
                            if (lastUpdateDate != null) {
                                cal = Calendar.getInstance();
                                cal.setTime(lastUpdateDate);
                                cal.add(Calendar.MINUTE, 5);
                                Date needDate = cal.getTime();
                                Date now = DateParser.parse(currentDate);
                                // If either date fails to parse, the comparison stays -1, so the
                                // refresh still runs.
                                int compareVsNow = -1;
                                if (needDate != null && now != null) {
                                    compareVsNow = needDate.compareTo(now);
                                }
                                needToRefresh = compareVsNow < 0;
                            }
                        }
                    }
                    cursor.close();
                }

                if (needToRefresh) {

                    // Show the progress bar
                    if (!forceRefresh) {
                        showProgress();
                    }

                    // Listen for the processed feed broadcast
                    IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app344417.intent.action.FEED_PROCESSED");
                    // Sets the filter's category to DEFAULT
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    // Instantiates our new receiver
                    responseReceiver = new RSSResponseReceiver();
                    // The receiver is registered before startService so the completion broadcast
                    // cannot arrive unheard.
                    registerReceiver(responseReceiver, filter);

                    // Reset the last update so we know we are refreshing
                    ContentValues clearDate = new ContentValues();
                    // The empty stamp marks a refresh in progress. Only a completion broadcast
                    // writes a new one.
                    clearDate.put("last_update", "");
                    resolver.update(FeedContract.Channel.CONTENT_URI, clearDate, "_id=?",
                            new String[]{"" + channelId});

                    // Getting the channel saved, start the service
                    Intent intent = new Intent(this, RssService.class);
                    intent.putExtra("URL", feedUrl);
                    intent.putExtra("CHANNEL_ID", channelId);
                    intent.putExtra("MEDIA_SUPPORT", supportsMedia());
                    intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
                    startService(intent);
                } else {
                    // Because the service was not started, it can't notify us of its completion
                    unregisterResponseReceiver();
                }
            }
        }
    }
}
