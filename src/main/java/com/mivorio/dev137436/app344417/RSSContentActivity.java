/*
 * The base for screens that page through the items of one channel. onCreate reads the extras that
 * RSSActivityBase.onItemClick puts in the intent, sets the toolbar title, and gets the pager and
 * adapter from subclass hooks. It then starts loader 1. onCreateLoader queries that channel's
 * entries, optionally limited to those since a stored refresh date. onLoadFinished gives the
 * cursor to the pager adapter and moves once to the requested position. The share menu item sends
 * the current item's title and link.
 */
package com.mivorio.dev137436.app344417;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity
        implements LoaderManager.LoaderCallbacks<Cursor>,
        ViewPager.OnPageChangeListener {

    /**
     * Filled from FEED_LIST_ACTIVITY_TITLE and never null after onCreate; it is shown in the
     * toolbar and reported as the analytics title.
     */
    String activityTitle = "";
    /**
     * Package-visible so that subclasses can read it, for example to pick the menu and build
     * fragments.
     */
    boolean openLinkInApp = false;
    protected ContentPagerAdapter pagerAdapter;
    protected ViewPager viewPager;
    int reserved5 = -1;
    /**
     * Stays 0 if the intent has no extras; it becomes -1 if extras exist but CHANNELID is missing,
     * which matches no channel.
     */
    private long channelId = 0;
    /**
     * -1 means no jump is pending; when extras exist, POSITION defaults to 0.
     */
    private int startPosition = -1;
    private boolean suppressAdmob;
    private boolean suppressAds;
    private Intent upIntent;
    private boolean onlyShowItemsInFeed = false;

    /**
     * For example, content "" and description "Body" give "Body"; if all three columns are null
     * the result is "".
     */
    protected static String getContentText(Cursor cursor) {
        // Get content, else get description, else get summary, else use empty string
        String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        if (content == null || content.equals("")) {
            content = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        }
        if (content == null || content.equals("")) {
            content = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            if (content == null) {
                content = "";
            }
        }
        return content;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the parameters passed in
        Bundle params = getIntent().getExtras();
        if (params != null) {
            startPosition = params.getInt("POSITION", 0);
            channelId = params.getLong("CHANNELID", -1);
            activityTitle = params.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = params.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdmob = params.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = params.getBoolean("SUPPRESS_ADS", false);
            upIntent = params.getParcelable("UP_INTENT");
            onlyShowItemsInFeed = params.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        // getString returns null when the extra is missing, so this keeps the toolbar title and
        // analytics title non-null.
        if (activityTitle == null) {
            activityTitle = "";
        }

        // Show the feed title in the toolbar
        setToolbarTitle(activityTitle);

        viewPager = getPager();
        // Keeps two built pages on each side of the current page, so nearby items appear without
        // rebuilding their fragments.
        viewPager.setOffscreenPageLimit(2);

        // The pager must exist before the adapter is created and attached, so getPager runs first.
        pagerAdapter = createPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // Loader id 1 is the only id that onLoadFinished handles.
        getSupportLoaderManager().initLoader(1, null, this);

        // Load ads unless they are suppressed for this activity
        if (!suppressAds) {

            LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdLoader.loadAds(this, adLayout, AdConfig.AdPosition.NONE, suppressAdmob);
        }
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

        String selectionClause = "channel_id = ?";
        // The channel id is bound as a string argument, for example "42" for channel 42.
        String[] selectionArgs = new String[]{Long.toString(channelId)};

        // When only items in the feed are shown, limit to items since the stored refresh date
        if (onlyShowItemsInFeed) {
            // Refresh dates are stored in a separate private preferences file (mode 0), keyed by
            // the channel id as a string.
            SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app344417.RssRefreshDates", 0);
            String lastUpdate = null;
            if (prefs != null) {
                lastUpdate = prefs.getString(selectionArgs[0], null);
            }
            if (lastUpdate != null) {
                // For example, channel 42 with a stored date D gives "channel_id = ? AND
                // last_update >= ?" with the arguments {"42", D}. With no stored date, every item
                // in the channel is shown.
                selectionClause += " AND last_update >= ?";
                selectionArgs = new String[]{selectionArgs[0], lastUpdate};
            }
        }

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
        // The subclass's menu is inflated first, and the share item is then added in code under
        // R.id.share.
        getMenuInflater().inflate(getMenuResId(), menu);

        MenuItem menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Put the result Cursor in the adapter for display
        switch (loader.getId()) {
            case 1:
                if (pagerAdapter != null) {
                    // Swaps in the new cursor before the jump below, so the start position is read
                    // against the rows the pager now shows.
                    pagerAdapter.changeCursor(cursor);
                }
                // Only the first delivered cursor moves the pager to startPosition. Later reloads
                // keep the page being read.
                if (viewPager != null && startPosition >= 0) {
                    // The view pager index is set based on which position in
                    // the list that the app selected.
                    // Here we set it after the new cursor is being displayed
                    // so that the position is for the correct cursor
                    viewPager.setCurrentItem(startPosition, false);
                    startPosition = -1;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Delete the reference to the existing Cursor
        pagerAdapter.changeCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // upIntent comes from the UP_INTENT extra and is null when that extra was not
                // supplied.
                if (upIntent != null) {
                    NavigationHandler.navigateTo(this, upIntent);
                    return true;
                }
                // Without an up intent the default Up handling applies
                return super.onOptionsItemSelected(item);

            case R.id.share: {
                int currentItem = viewPager.getCurrentItem();
                String subject = "";
                String link = "";
                Intent sendIntent = null;
                Cursor cursor = pagerAdapter.getCursor();
                // With no cursor, an empty cursor or no current page, nothing is sent, but the
                // item still counts as handled.
                if (currentItem >= 0 && cursor != null && cursor.getCount() > 0) {
                    cursor.moveToPosition(currentItem);
                    subject = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
                    sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    String message = link;
                    // A title of "News" and a link "x" give "News: x". An empty or missing title
                    // sends the link alone.
                    if (subject != null && !subject.equals("")) {
                        message = subject + ": " + link;
                    }
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                }
                if (sendIntent != null) {
                    // The share intent is started directly, without the chooser that
                    // RSSActivityBase.onItemShare wraps around its share intent.
                    startActivity(sendIntent);
                }
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Page change callbacks are not used
    @Override
    public final void onPageSelected(int position) {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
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
    protected String getActivityTitleForAnalytics() {
        // The feed list title passed in, or "" when none was given.
        return activityTitle;
    }

    /**
     * Called once in onCreate, after getPager, to build the adapter that receives every loaded
     * cursor.
     */
    protected abstract ContentPagerAdapter createPagerAdapter();

    protected abstract ViewPager getPager();

    /**
     * Called on each onCreateOptionsMenu, so the menu can depend on the page being shown at that
     * moment.
     */
    protected abstract int getMenuResId();
}
